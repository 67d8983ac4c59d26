/*
 * Opens a list page for a review activity's operation-column link, but only after the query
 * permission check and, on collaboration pages, the collaborator check. It reuses an already
 * opened tab by caching the tab's page id under a per-activity key. The key is kept in the custom
 * params of both the current view and the nearest app-home ancestor view. The class also hides
 * some column actions for activities waiting to start. It decides whether buttons are hidden when
 * the user lacks query permission and a system parameter turns hiding on.
 */
package kd.tdc.oatr.formplugin.web.formservice;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;

/**
 * 考核任务表单辅助类
 */
public class ReviewActivityFormService {

	private static final Log LOGGER = LogFactory.getLog(ReviewActivityFormService.class);

	/**
	 * Used here only to load the activity whose name fills the tab caption and whose create org is
	 * passed to the opened page.
	 */
	private final ReviewActivityQueryService activityQueryService = (ReviewActivityQueryService) ServiceFactory
			.getService(ReviewActivityQueryService.class);

	/**
	 * These are the only operation keys checkPermAndShowView handles; any other key returns before
	 * any check or page opening.
	 */
	public static final List<String> opColumnList = Lists.newArrayList("openreviewgroup", "openreviewprocess",
			"opencalibratesession");

	public void checkPermAndShowView(String opKey, Object activityId, String entityId, AbstractFormPlugin formPlugin) {
		IFormView view = formPlugin.getView();
		if (!opColumnList.contains(opKey)) {
			return;
		}
		String billFormId = "";
		String checkPermFormId = "";
		String caption = "";
		// Example: openreviewgroup on the collaboration page checks oatr_colreviewgroup and
		// otherwise checks oatr_reviewgroup. Both cases list oatr_reviewobject bills. Each caption
		// keeps a %s that is filled with the activity name later.
		switch (opKey) {
			case "openreviewgroup":
				boolean isColPage = "oatr_colreviewactivity".equals(entityId);
				if (isColPage) {
					checkPermFormId = "oatr_colreviewgroup";
				} else {
					checkPermFormId = "oatr_reviewgroup";
				}
				billFormId = "oatr_reviewobject";
				caption = ResManager.loadKDString("%s-盘点对象及分组", "ReviewActivityFormService_0", "tdc-oatr-formplugin");
				break;
			case "openreviewprocess":
				checkPermFormId = "oatr_reviewobject";
				billFormId = "oatr_reviewobject";
				caption = ResManager.loadKDString("%s-盘点过程", "ReviewActivityFormService_1", "tdc-oatr-formplugin");
				break;
			case "opencalibratesession":
				checkPermFormId = "oatr_calibratesession";
				billFormId = "oatr_calibratesession";
				caption = ResManager.loadKDString("%s-校准会", "ReviewActivityFormService_2", "tdc-oatr-formplugin");
				break;
			default:
				break;
		}
		ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
		boolean hasQueryPerm = permUtils.hasPerm(checkPermFormId);
		// The metadata is needed only for its display name in the no-permission tip.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(checkPermFormId);
		if (!hasQueryPerm) {
			String noPermTip = permUtils.getNoPermTip(dataEntityType.getDisplayName().toString(),
					PermItemName.QUERY.getName());
			view.showErrorNotification(noPermTip);
			return;
		}
		// Non-collaboration pages pass straight through. On failure the check shows its own
		// confirm box, so nothing more is shown here.
		boolean isColPage = "oatr_colreviewactivity".equals(entityId);
		// 协同处理人权限检查：无权限时不允许操作
		if (!checkCollaboratorPerm(activityId, isColPage, view)) {
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		String pageType = "oatr_reviewactivity";
		if (isColPage) {
			pageType = "oatr_colreviewactivity";
		}

		// 获取已缓存的页面id
		String paramKey = pageType + opKey + activityId;
		String openedPageId = (String) view.getFormShowParameter().getCustomParam(paramKey);

		IFormView appHomeView = getAppHomeView(view);
		// Falls back to the app-home view, so a tab opened from a different view under the same
		// home is still found.
		if (HRStringUtils.isEmpty(openedPageId) && appHomeView != null) {
			openedPageId = (String) appHomeView.getFormShowParameter().getCustomParam(paramKey);
		}

		if (!HRStringUtils.isEmpty(openedPageId)) {// 如果页面已打开，则复用该页面
			// Setting the cached page id makes showForm target the existing tab instead of
			// creating a new one.
			showParameter.setPageId(openedPageId);
		} else {
			// 否则更新缓存的pageId
			view.getFormShowParameter().setCustomParam(paramKey, showParameter.getPageId());
			view.cacheFormShowParameter();
			if (appHomeView != null) {
				appHomeView.getFormShowParameter().setCustomParam(paramKey, showParameter.getPageId());
				appHomeView.cacheFormShowParameter();
			}
		}
		DynamicObject activity = activityQueryService.getReviewActivity(activityId);
		if (activity == null) { // 考核任务不存在时不打开页面
			return;
		}
		// Example: the caption "%s-盘点过程" with activity name "Q1" becomes "Q1-盘点过程".
		showParameter.setCaption(String.format(caption, HRDyObjectPropUtil.getName(activity)));
		// The list form follows the checked entity: group pages get the object tree list, review
		// objects get the template tree list, and calibration sessions get the plain list.
		if (HRStringUtils.equals("oatr_reviewgroup", checkPermFormId)
				|| HRStringUtils.equals("oatr_colreviewgroup", checkPermFormId)) {
			showParameter.setFormId("oatr_reviewobjecttreelist");
		} else if (HRStringUtils.equals("oatr_reviewobject", checkPermFormId)) {
			showParameter.setFormId("bos_templatetreelist");
		} else {
			showParameter.setFormId("bos_list");
		}
		showParameter.setBillFormId(billFormId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("activityId", activityId);
		showParameter.setCustomParam("collaboration_flag", isColPage ? "1" : "0");
		showParameter.setCustomParam("openKey", checkPermFormId);
		showParameter.setCustomParam("createorg", activity.getLong("createorg.id"));
		// Query permission for checkPermFormId was already verified above before this flag is set.
		showParameter.setHasRight(true);
		view.showForm(showParameter);
	}

	private IFormView getAppHomeView(IFormView view) {
		IFormView parentView = view.getParentView();
		// Walks up at most five ancestors and stops at the first whose form id contains "apphome".
		// The check after the loop is needed because the loop can also end by its counter on a
		// non-matching view.
		for (int i = 5; i > 0 && parentView != null; i--) {
			if (parentView.getFormShowParameter().getFormId().contains("apphome")) {
				break;
			}
			parentView = parentView.getParentView();
		}
		if (parentView != null && parentView.getFormShowParameter().getFormId().contains("apphome")) {
			return parentView;
		}
		return null;
	}

	public void setOpColVisible(DynamicObject rowData, List<OperationColItem> operationColItems) {
		// Only rows in the waiting-to-start status hide the calibration-session and review-process
		// actions. Other items and other statuses are left unchanged, and nothing is made visible
		// again.
		for (OperationColItem operationColItem : operationColItems) {
			String activityStatus = rowData.getString("activitystatus");
			if (HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus)) {
				String operationKey = operationColItem.getOperationKey();
				if (!"opencalibratesession".equalsIgnoreCase(operationKey)
						&& !"openreviewprocess".equalsIgnoreCase(operationKey)) {
					continue;
				}
				operationColItem.setVisible(false);
			}
		}
	}

	/**
	 * 判断无权限操作的按钮是否隐藏
	 * 
	 * @param operationKey 按钮标识
	 * @return 是否隐藏无权限点击的按钮
	 */
	public boolean isHideBtnByPagePerm(String operationKey) {
		boolean noPermHideBtn = false;
		// Unknown keys return false. Note that openreviewgroup always checks oatr_reviewgroup,
		// even for collaboration pages.
		switch (operationKey) {
			case "openreviewgroup":
				noPermHideBtn = isNoPermHideBtn("oatr_reviewgroup");
				break;
			case "openreviewprocess":
				noPermHideBtn = isNoPermHideBtn("oatr_reviewobject");
				break;
			case "opencalibratesession":
				noPermHideBtn = isNoPermHideBtn("oatr_calibratesession");
				break;
			default:
				break;

		}
		LOGGER.info("ReviewActivityFormService#operationKey:{}, noPermHideBtn:{}", operationKey, noPermHideBtn);
		return noPermHideBtn;
	}

	public boolean isNoPermHideBtn(String pageKey) {
		boolean hasQueryPerm = ReviewPermUtils.getInstance().hasPerm(pageKey);
		LOGGER.info("ReviewActivityFormService#pageKey:{}, hasQueryPerm:{}", pageKey, hasQueryPerm);
		// 读取系统参数，获取无权限时是否需要隐藏按钮
		String appId = AppMetadataCache.getAppInfo("base").getId();
		AppParam appParam = new AppParam(appId, "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
		Boolean paramNoPermBtnHide = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam,
				"enable_nopermbtnhide");
		LOGGER.info("ReviewActivityFormService#paramNoPermBtnHide:{}", paramNoPermBtnHide);
		return !hasQueryPerm && paramNoPermBtnHide != null && paramNoPermBtnHide;
	}

	/**
	 * 检查协同处理人权限
	 * 无权限时不允许操作
	 * 
	 * @param activityId   考核任务ID
	 * @param isColPage    是否是协同处理页面
	 * @param view         表单视图
	 * @return true-有权限可以继续操作；false-无权限不允许操作
	 */
	private boolean checkCollaboratorPerm(Object activityId, boolean isColPage, IFormView view) {
		// 非协同页面无需校验
		if(!isColPage){
			return true;
		}
		// 校验协同处理人权限，无权限直接弹框提示
		if (!ManagerItemUtil.checkPermByManagerItem(null, activityId)) {
			view.showConfirm(
					ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
							"ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"),
					MessageBoxOptions.OK);
			return false;
		}
		return true;
	}
}
