/*
 * Lists the questions of one review object, given by the "reviewobject" custom parameter, and
 * opens each question bill read-only. Terminating questions is two-pass. The first click opens the
 * "oatr_terminatequestion" modal popup and cancels. When the popup returns a value, it is turned
 * into a locale map and sent as JSON in "op_pop_data" with "pop_submit" set, and the operation is
 * invoked again to run for real. After full or partial success the list is refreshed.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * @description 考核对象问题列表
 */
public class ReviewObjectQuestionList extends HRDataBaseList {

	public static final String DO_NOTHING_TERMINAL = "donothing_terminal";

	/**
	 * Copies each locale id and its text from an OrmLocaleValue into a new map; any other input,
	 * null included, gives an empty immutable map.
	 */
	public static Map<String, String> getLocaleStringMap(Object value) {
		if (value instanceof OrmLocaleValue) {
			Map<String, String> map = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) value).keySet()) {
				map.put(loId, ((OrmLocaleValue) value).get(loId));
			}
			return map;
		} else {
			return Collections.emptyMap();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object reviewObjectId = formShowParameter.getCustomParam("reviewobject");
		// Limits the list to questions whose review object id equals the value passed in by the
		// opener.
		e.getQFilters().add(new QFilter("reviewobject.id", "=", reviewObjectId));
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// Every bill opened from this list is shown in view status, whatever the opener asked for.
		e.getParameter().setStatus(OperationStatus.VIEW);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// The second pass, invoked from closedCallBack, carries "pop_submit" and so skips the
		// popup.
		if (DO_NOTHING_TERMINAL.equals(operateKey) && !source.getOption().containsVariable("pop_submit")) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("oatr_terminatequestion");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_TERMINAL));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			// Cancels the click; the termination runs only after the popup returns data.
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		String operateKey = args.getOperateKey();
		// Also refreshes when only some questions succeeded.
		if (DO_NOTHING_TERMINAL.equals(operateKey) && (operationResult.isSuccess() || !operationResult.getSuccessPkIds().isEmpty())) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (DO_NOTHING_TERMINAL.equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null result means the popup closed without confirming, so nothing is terminated.
			if (returnData != null) {
				// This empty map is always replaced by one of the branches below.
				Map<String, String> localeStringMap = Maps.newHashMapWithExpectedSize(16);
				if (returnData instanceof OrmLocaleValue) {
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) returnData;
					localeStringMap = getLocaleStringMap(ormLocaleValue);
				} else {
					// The cast assumes any non-OrmLocaleValue result is already a map of locale id
					// to text.
					localeStringMap = (Map<String, String>) returnData;
				}
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("pop_submit", "1");
				// The locale map travels to the operation as a JSON string under "op_pop_data".
				operateOption.setVariableValue("op_pop_data", JsonUtils.toString(localeStringMap));
				this.getView().invokeOperation(DO_NOTHING_TERMINAL, operateOption);
			}
		}
	}
}
