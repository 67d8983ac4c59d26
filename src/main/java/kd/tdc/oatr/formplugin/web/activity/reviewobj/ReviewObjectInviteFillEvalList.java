/*
 * Drives the two "invite to fill evaluation" operations on the review object list. Every operation
 * is first checked for collaborator permission, and both invite operations get their option
 * parameters from the view. Inviting superiors is a two-pass flow. The first pass opens the
 * superior-selection popup with the selected review object ids and cancels the operation. When the
 * popup closes with data, the selection is narrowed, "pop_submit" and the popup result are set,
 * and the operation is invoked again so it runs for real. After either invite operation succeeds,
 * even partly, the list is refreshed.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * @description 考核对象邀请员工/上级填写评价列表插件
 */
public class ReviewObjectInviteFillEvalList extends HRDataBaseList implements ReviewActivityDetailCommon {

	/**
	 * Key of the employee-invite operation; unlike the superior invite it opens no popup and runs
	 * directly.
	 */
	public static final String DO_NOTHING_INVITE_EMP_FILL_EVAL = "donothing_inviteempfilleval";
	public static final String DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL = "donothing_invitesuperiorfilleval";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String opKey = operate.getOperateKey();


		// 考核对象列表操作权限校验
		if (!reviewObjListOpCheckCollaboratorPerm(this.getView(), opKey)) {
			args.setCancel(true);
			return;
		}

		//设置操作参数
		if(DO_NOTHING_INVITE_EMP_FILL_EVAL.equals(opKey) || DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL.equals(opKey)){
			setOptionParam(this.getView(), operate.getOption());
		}

		// "pop_submit" is missing only on the first pass from the button; closedCallBack sets it
		// on the re-invocation, so the second pass skips this block and the operation proceeds.
		if(DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL.equals(opKey) && !operate.getOption().containsVariable("pop_submit")) {
			boolean allDataDelete = checkAllDataDelete(this.getView(), args, this.getSelectedRows());
			if (allDataDelete) {
				args.setCancel(true);
				return;
			}
			ListSelectedRowCollection listSelectedData = getSelectedRows();
			// 获取考核对象id
			List<Long> reviewObjIds = listSelectedData.stream()
					.map(obj -> (Long)obj.getPrimaryKeyValue()).collect(Collectors.toList());
			// 打开弹窗
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId( "oatr_invitsuperiorpopup");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The popup reads this parameter in its beforeBindData to build its rows.
			formShowParameter.setCustomParam("list_select_review_objs", reviewObjIds);
			getView().showForm(formShowParameter);
			// Cancels the original click; the real run starts from closedCallBack once the popup
			// returns.
			args.setCancel(true);
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Partial success also refreshes, e.g. three rows invited and one failed still leaves one
		// success pk.
		if ((DO_NOTHING_INVITE_EMP_FILL_EVAL.equals(operateKey) || DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL.equals(operateKey))
				&& (operationResult.isSuccess() || !operationResult.getSuccessPkIds().isEmpty())) {
			this.getView().invokeOperation("refresh");
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// The popup returns null when it closes without confirming, and then nothing is re-run.
		if (DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL.equals(closedCallBackEvent.getActionId()) && returnData != null) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("pop_submit", "1");
			String returnDataStr = String.valueOf(returnData);
			// The JSON maps review object id to chosen superior ids. Selected rows whose id is not
			// a key are then removed, e.g. selected 101 and 102 with only 101 returned leaves just
			// 101.
			Map<Long, Set<Long>> longSetMap = JsonUtils.toObject(returnDataStr, new TypeReference<Map<Long, Set<Long>>>() {});
			// 设置被选中的行,remove不在返回数据中的选中行
			getSelectedRows()
					.removeIf(id -> !longSetMap.containsKey((Long)id.getPrimaryKeyValue()));
			operateOption.setVariableValue("op_pop_data", returnDataStr);
			BillList billList = this.getView().getControl("billlistap");
			// Pushes the remaining rows' row keys to the grid so its visible selection matches the
			// narrowed selection.
			int[] selectRow = getSelectedRows().stream().filter(obj -> longSetMap.containsKey((Long) obj.getPrimaryKeyValue()))
					.map(ListSelectedRow::getRowKey).mapToInt(Integer::valueOf).toArray();
			billList.selectRows(selectRow);
			billList.refresh();
			// The option is new, so the view parameters set on the first pass must be applied
			// again.
			setOptionParam(this.getView(), operateOption);
			this.getView().invokeOperation(DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL, operateOption);
		}
	}
}
