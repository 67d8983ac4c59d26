/*
 * Popup that lists review-object/superior pairs so the user can pick which superiors to invite.
 * beforeBindData takes the review object ids passed by the list and loads the review objects and
 * their latest evaluation questions per evaluator. It builds one row per superior, or one
 * superior-less row for an object with none. A pair whose latest question has status "A" gets no
 * row; other pairs keep their status, defaulting to "D". Rows are written to "entryentity" in one
 * batch. On the confirm operation, the selected rows are grouped by review object, returned to the
 * parent as JSON, and the popup closes. Any operation is blocked if the parent view's data rights
 * were cancelled.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 邀请上级提交弹窗表单插件
 */
public class ReviewObjectInviteSuperiorFillEvalPopPlugin extends HRDynamicFormBasePlugin {

	/**
	 * Key of the popup's confirm operation, handled in afterDoOperation.
	 */
	public static final String DONOTHING_CHANGEEVAL = "donothing_changeeval";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Ids put there by the list plugin before it opened this popup.
		List<Long> reviewObjIds = (List<Long>) formShowParameter.getCustomParam("list_select_review_objs");
		// Keyed first by review object id, then by evaluator id.
		Map<Long, Map<Long, Set<DynamicObject>>> reviewObjectLastQuestion = ServiceFactory.getService(
				ReviewSuperiorEvalQueryService.class).getReviewObjectEvalLastQuestion(reviewObjIds);

		//考核对象数据
		DynamicObject[] reviewObjects = ServiceFactory.getService(ReviewObjectService.class).listReviewObject(reviewObjIds);
		LinkedList<QuestionEntryData> questionEntryDataList = Lists.newLinkedList();
		for(DynamicObject reviewObject : reviewObjects) {
			long reviewObjId = reviewObject.getLong("id");
			DynamicObjectCollection superiorEvalCol = reviewObject.getDynamicObjectCollection("supereval");
			if(CollectionUtils.isEmpty(superiorEvalCol)) {
				// An object without superiors still shows one row, with superior id 0 and status
				// "D" from the getter.
				questionEntryDataList.add(new QuestionEntryData(reviewObject.getPkValue()));
				continue;
			}
			for(DynamicObject superiorObj : superiorEvalCol) {
				long superiorId = superiorObj.getLong("fbasedataid_id");
				// Entries whose referenced person id is 0 are skipped.
				if(superiorId == 0L) {
					continue;
				}
				QuestionEntryData questionEntryData = new QuestionEntryData(reviewObject.getPkValue(), superiorId);
				// The row is added before the status lookup, so removeLast below drops exactly
				// this row.
				questionEntryDataList.add(questionEntryData);
				Map<Long, Set<DynamicObject>> evaluatorQuestions = reviewObjectLastQuestion.get(reviewObjId);
				if (MapUtils.isNotEmpty(evaluatorQuestions)) {
					Set<DynamicObject> questionObjs = evaluatorQuestions.get(superiorId);
					if (CollectionUtils.isNotEmpty(questionObjs)) {
						// Only the first question whose evaluator matches this superior decides
						// the status.
						questionObjs.stream().filter(obj -> obj.getLong("evaluator.id") == superiorId).findFirst()
								.ifPresent(obj -> {
									String evalStatus = obj.getString("evalstatus");
									questionEntryData.setDataStatus(evalStatus);
									// Status "A" removes the pair just added; any other status is
									// kept on the row.
									if ("A".equals(evalStatus)) {
										questionEntryDataList.removeLast();
									}
								});
					}
				}
			}
		}
		paddingEntryData(questionEntryDataList);
	}

	private void paddingEntryData(LinkedList<QuestionEntryData> questionEntryDataList) {
		// An empty list creates no rows at all.
		if (CollectionUtils.isNotEmpty(questionEntryDataList)) {
			TableValueSetter tableValueSetter = new TableValueSetter();
			for (QuestionEntryData questionEntryData : questionEntryDataList) {
				// Each pass of three addField calls forms one row, in list order.
				tableValueSetter.addField("reviewobject", questionEntryData.getPk());
				tableValueSetter.addField("personfield", questionEntryData.getSuperiorId());
				tableValueSetter.addField("superiorevalstatus", questionEntryData.getDataStatus());
			}
			FormDataModel model = (FormDataModel) getModel();
			model.batchCreateNewEntryRow("entryentity", tableValueSetter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The flag is read from the parent list's show parameter, not from this popup.
		boolean cancelDataRight = this.getView().getParentView().getFormShowParameter().isCancelDataRight();
		if (cancelDataRight) {
			this.getView().showConfirm(ResManager.loadKDString(
					"你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。","ReviewActivityColList_1", "tdc-oatr-formplugin",
					new Object[0]), MessageBoxOptions.None);
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (DONOTHING_CHANGEEVAL.equals(operateKey)){
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// With nothing selected, the popup stays open and only a tip is shown.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"ReviewObjectInviteSuperiorFillEvalPopPlugin_0", "tdc-oatr-formplugin", new Object[0]));
				return;
			}
			// Selected indexes point into this array of entry entities.
			DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
			Map<Long, Set<Long>> objSuperior = Maps.newHashMapWithExpectedSize(selectRows.length);
			for (int selectRow : selectRows) {
				DynamicObject selectDataEntity = dataEntities[selectRow];
				long reviewObjId = selectDataEntity.getLong("reviewobject.id");
				// Groups superiors per object, e.g. rows (101,7), (101,8), (102,9) give
				// {101:[7,8], 102:[9]}.
				Set<Long> superiors = objSuperior.get(reviewObjId);
				if(CollectionUtils.isEmpty(superiors)) {
					objSuperior.put(reviewObjId, Sets.newHashSet(selectDataEntity.getLong("personfield.id")));
				} else {
					superiors.add(selectDataEntity.getLong("personfield.id"));
				}
			}
			// The parent's closedCallBack parses this string back as a map of Long to Long sets.
			String selReviewObjIds = JsonUtils.toString(objSuperior);
			this.getView().returnDataToParent(selReviewObjIds);
			this.getView().close();
		}
	}

	/**
	 * Holds one popup row: review object pk, superior id (0 when none) and evaluation status.
	 */
	static class QuestionEntryData {
		private Object pk;

		private long superiorId;

		private String dataStatus;

		public QuestionEntryData() {
		}

		public QuestionEntryData(Object pk, long superiorId) {
			this.pk = pk;
			this.superiorId = superiorId;
		}

		public QuestionEntryData(Object pk) {
			this.pk = pk;
		}

		public QuestionEntryData(Object pk, long superiorId, String dataStatus) {
			this.pk = pk;
			this.superiorId = superiorId;
			this.dataStatus = dataStatus;
		}

		public Object getPk() {
			return pk;
		}

		public void setPk(Object pk) {
			this.pk = pk;
		}

		public long getSuperiorId() {
			return superiorId;
		}

		public void setSuperiorId(long superiorId) {
			this.superiorId = superiorId;
		}

		public String getDataStatus() {
			// A null or empty status is reported as "D".
			return StringUtils.isEmpty(dataStatus) ? "D" : dataStatus;
		}

		public void setDataStatus(String dataStatus) {
			this.dataStatus = dataStatus;
		}
	}
}
