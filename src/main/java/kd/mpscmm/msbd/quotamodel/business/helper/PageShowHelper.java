/*
 * Opens two modal forms on a caller's view: an attribute tree chooser for an entity and a data
 * range filter editor. Each method fills a FormShowParameter and stores its inputs in the custom
 * params: the selection settings and built tree as JSON strings, or the entity number and any
 * earlier filter. It then attaches the caller's close callback and shows the form, so the chosen
 * result reaches the caller only through that callback.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.mpscmm.msbd.quotamodel.common.pojo.FilterParams;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

/**
 * 页面显示UI界面辅助类
 *
 */
public class PageShowHelper {

    /**
     * 显示属性树选择界面
     * 
     * @param view
     * @param entityNumber
     * @param params
     * @param closeBack
     * @param caption
     */
    public static void showAttributeTreePage(IFormView view, String entityNumber, TreeNodeParams params,
            CloseCallBack closeBack, String caption) {

        // A null argument becomes an empty TreeNodeParams, so the tree build and the JSON
        // serialization below always receive an object.
        if (null == params) {
            params = new TreeNodeParams();
        }
        TreeNode tree = QuotaMetaHelper.buildTree(entityNumber, params);
        FormShowParameter fp = readyColsTreePage(tree, params, closeBack);
        // The caption is only overridden when non-empty; otherwise the form keeps its own title.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    /**
     * 显示数据过滤页面
     * 
     * @param view
     * @param entityNumber
     * @param filterParams
     * @param closeBack
     * @param caption
     */
    public static void showDataFilterPage(IFormView view, String entityNumber, FilterParams filterParams,
            CloseCallBack closeBack, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("entity", entityNumber);
        // Without filter params the filterDesc and filterJson keys are absent, so the form opens
        // with no earlier filter.
        if (null != filterParams) {
            customParams.put("filterDesc", filterParams.getFilterDesc());
            customParams.put("filterJson", filterParams.getFilterJson());
        }
        formShowParameter.setFormId("msbd_datarange");
        // Unlike the tree page, the caption is set here even when it is null or empty.
        formShowParameter.setCaption(caption);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        // set callback
        formShowParameter.setCloseCallBack(closeBack);
        view.showForm(formShowParameter);
    }

    private static FormShowParameter readyColsTreePage(TreeNode tree, TreeNodeParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msbd_attributetree");
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Both values travel as JSON strings, so the target form has to read them back into the
        // same types.
        customParams.put("selectParams", SerializationUtils.toJsonString(params));
        customParams.put("treeNodes", SerializationUtils.toJsonString(tree));
        // set callback
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
