/*
 * Adds a "setdefault" list action for quota categories. The handler accepts exactly one selected
 * row that is not already the default, then setDefaultQuotaCategory rewrites the default flag
 * across the table in one transaction, and the list is refreshed so the change shows.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuotaCategoryListPlugin extends AbstractListPlugin
{
    public void itemClick(ItemClickEvent evt)
    {
        String itemKey = evt.getItemKey();
        if("setdefault".equals(itemKey))
        {
            setDefaultTpl();
            // The list is refreshed even when setDefaultTpl returned early without changing
            // anything.
            refreshList();
        }
    }

    private void setDefaultTpl()
    {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection returns quietly, with no tip.
        if (selectedRows.isEmpty())
        {
            // 未选中数据，直接退出
            return;
        }
        else if (selectedRows.size() > 1)
        {
            // 多条数据，不允许
            this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条数据。", "QuotaCategoryListPlugin_0", "scmc-pm-formplugin"));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        // The list's primary key is cast to Long, the type setDefaultQuotaCategory takes.
        Long categoryId = (Long) listSelectedRow.getPrimaryKeyValue();
        DynamicObject categoryObj = BusinessDataServiceHelper.loadSingle(categoryId, "pm_quotacategory");
        // A category that cannot be loaded skips the already-default check and still goes on to be
        // set as default.
        if (categoryObj != null && categoryObj.getBoolean("isdefault"))
        {
            this.getView().showTipNotification(ResManager.loadKDString("选中行已为默认配额类型。", "QuotaCategoryListPlugin_1", "scmc-pm-formplugin"));
            return;
        }
        // 设置为默认行
        setDefaultQuotaCategory(categoryId);
    }

    /**
     * 将指定配额类型设为默认，其余配额类型取消默认。
     *
     * @param billTypeId 配额类型id
     */
    public static void setDefaultQuotaCategory(Long billTypeId)
    {
        String defaultSql = "UPDATE t_pm_quotacategory SET fisdefault = 1 WHERE fid = ? ";
        String otherSql = "UPDATE t_pm_quotacategory SET fisdefault = 0 WHERE fid <> ? ";
        // Both statements share this one parameter. For id 5, the first sets row 5 to 1 and the
        // second sets every other row to 0, leaving a single default; an id matching no row leaves
        // every row at 0.
        SqlParameter[] params = {
                new SqlParameter("fid", Types.BIGINT, billTypeId)
        };
        try
        {
            // Both updates run in one required transaction, so the new default and the cleared
            // flags are committed together.
            try(TXHandle txHandle = TX.required()) {
                DB.execute(DBRoute.of("scm"), defaultSql, params);
                DB.execute(DBRoute.of("scm"), otherSql, params);
            }
        }
        catch (Throwable ex)
        {
            // KDException and OrmException are rethrown unchanged; any other Throwable, including
            // Errors, is wrapped as a KDException with the SQL error code and its message.
            if (ex instanceof KDException)
            {
                throw (KDException) ex;
            }
            if (ex instanceof OrmException)
            {
                throw (OrmException) ex;
            }
            throw new KDException(ex, BosErrorCode.sQL, String.format("Error:%s.", ex.getMessage()));
        }
    }

    private void refreshList()
    {
        ListView view = (ListView)this.getView();
        view.refresh();
    }
}
