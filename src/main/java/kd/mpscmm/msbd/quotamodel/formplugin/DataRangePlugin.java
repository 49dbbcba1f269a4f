/*
 * Runs a dialog for editing a filter condition on the entity named by the "entity" custom
 * parameter, and returns the result to the calling form. beforeBindData points the filter grid at
 * that entity, and afterBindData then loads any saved condition from the "filterJson" parameter.
 * On OK the parent gets a map holding the condition serialized as JSON and, when that JSON is not
 * empty, a readable description built from the entity metadata. Cancel simply closes the dialog.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class DataRangePlugin extends AbstractBillPlugIn implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnok = this.getView().getControl("btnok");
		btnok.addClickListener(this);
		Button btncancel = this.getView().getControl("btncancel");
		btncancel.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String entity = (String) formShowParameter.getCustomParam("entity");
		// Without an entity, the grid's entity number is never set.
		if (StringUtils.isNotEmpty(entity)) {
			FilterGrid filterGridAp = this.getView().getControl("filtergridap");
			filterGridAp.setEntityNumber(entity);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String filterJson = (String) formShowParameter.getCustomParam("filterJson");
		FilterCondition filterCondition = null;
		// A missing or blank filterJson leaves the grid empty.
		if (!StringUtils.isBlank(filterJson)) {
			filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
		}
		if (filterCondition != null) {
			FilterGrid filterGrid = this.getView().getControl("filtergridap");
			filterGrid.SetValue(filterCondition);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Keys are compared case-insensitively. When the grid holds no condition, "filterJson"
		// maps to null and "filterDesc" is left out.
		if ("btnok".equalsIgnoreCase(key)) {
			Map<String, String> map = new HashMap<>();

			String filterJsonString = getFilterJsonString();
			map.put("filterJson", filterJsonString);
			if (StringUtils.isNotEmpty(filterJsonString)) {
				map.put("filterDesc", getFilterExpr());
			}
			this.getView().returnDataToParent(map);
			getView().close();
		}
		if ("btncancel".equalsIgnoreCase(key)) {
			this.getView().close();
		}
	}

	/**
	 * Returns "" when there are no filter rows. Otherwise the second element of the built script
	 * array is the description, and joining a list that holds at most that one entry with the
	 * localized "and" just returns the entry.
	 */
	private String getFilterExpr() {
		String tranExpr = "";
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String entityNumber = (String) formShowParameter.getCustomParam("entity");
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterCondition filterCondition = getFilter();
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			String[] scripts = filterBuilder.buildFilterScript();
			List<String> descs = new ArrayList<String>();
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(scripts[1])) {
				descs.add(scripts[1]);
			}
			String joinStr = " " + ResManager.loadKDString("且","DataRangePlugin_0","mpscmm-msbd-quotamodel") + " ";
			tranExpr = kd.bos.dataentity.utils.StringUtils.join(descs.toArray(), joinStr);
		}
		return tranExpr;
	}

	/**
	 * Reads the grid's current client state, so edits made in the dialog are included rather than
	 * only the condition passed in.
	 */
	private FilterCondition getFilter() {
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		return filterGridState.getFilterCondition();
	}

	/**
	 * Returns null, not an empty string, when the grid has no condition.
	 */
	private String getFilterJsonString() {
		FilterCondition filterCondition = getFilter();
		String filter = null;
		if (filterCondition != null) {
			filter = SerializationUtils.toJsonString(filterCondition);
		}
		return filter;
	}
}
