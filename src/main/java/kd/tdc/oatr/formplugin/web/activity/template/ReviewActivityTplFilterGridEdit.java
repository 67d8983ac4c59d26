/*
 * Edit plugin for an evaluation template's person scope. It loads the saved filter-grid condition
 * when data is bound, writes the grid's current condition back into the tag field before save or
 * submit, and refreshes the page after any successful entity operation. The two mixed-in
 * interfaces supply the grid and activity-list helpers, and this class gives them the control
 * keys, the container key and a list filter scoped to the current template.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import java.util.EventObject;

import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityBillList;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityFilterGridCommon;

/**
 * 功能说明：优养互动人员订制范围
 */
public class ReviewActivityTplFilterGridEdit extends HRDataBaseEdit implements ReviewActivityFilterGridCommon, ReviewActivityBillList {

	/**
	 * Key of the container that holds the embedded activity list; getContainerKey returns it to
	 * the list helper.
	 */
	public static final String ACTIVITY_LIST_FLEX = "yyhdqd_flex";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Restores the grid from the string stored in the tag field, so the order matters: the
		// grid must already be set up by beforeBindData, and the condition is applied before the
		// list is shown and the grid is disabled.
		String filterStr = this.getModel().getDataEntity().getString(getFilterGridStrTagKey());
		setFilterGridCondition(this.getView(), filterStr);
		showReviewActivityBillList(this.getView());
		disablePersonScopeFilterGrid(this.getView());
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Sets up the filter grid before data binding, so that afterBindData can fill it with the
		// saved condition.
		initReviewPersonScopeFilterGrid(this.getView());
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Only Save and Submit copy the grid's condition into the model, so the tag field is
		// current when it is persisted. The literal key here must match getFilterGridStrTagKey, or
		// the value saved and the value read back would differ.
		if (source instanceof Save || source instanceof Submit) {
			String filterStr = getFilterConditionStr(this.getView());
			this.getModel().setValue("perscopefilter_tag", filterStr);
		}
	}

	/**
	 *  功能说明： 操作成功后刷新页面
 	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		Object source = afterDoOperationEventArgs.getSource();
		super.afterDoOperation(afterDoOperationEventArgs);
		// Donothing operations are skipped even though they match DefaultEntityOperate; any other
		// entity operation that succeeds triggers a page refresh.
		if (!(source instanceof Donothing) && source instanceof DefaultEntityOperate) {
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			if (operationResult.isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/*获取控件的容器的key*/
	@Override
	public String getContainerKey() {
		return ACTIVITY_LIST_FLEX;
	}

	/*获取活动列表的前置过滤*/
	@Override
	public String getListFilter() {
		// A template with id 0 is filtered by template id -1 instead, so the list does not pick up
		// activities whose template id is 0.
		long pk  = this.getModel().getDataEntity().getLong("id");
		if(pk==0){
			pk=-1L;
		}
		QFilter qFilter=new QFilter("activitytemplate.id","=",pk);
		// The filter is returned in serialized form for the list helper to apply as its
		// pre-filter.
		return qFilter.toSerializedString();
	}

	/**
	 * 获取过滤表单控件的key
	 */
	@Override
	public String getFilterGridControlKey() {
		return "reviewperscopefilterconf";
	}

	/**
	 * 获取过滤表单的标记的key
	 */
	@Override
	public String getFilterGridStrTagKey() {
		return "perscopefilter_tag";
	}
}
