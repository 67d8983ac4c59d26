/*
 * Drives the list of calibration sessions for one review activity, whose id and collaboration flag
 * arrive as custom parameters of the list form. Rows are filtered to that activity, and in
 * collaborator mode to sessions the user organizes. Operations and opening a session are gated by
 * activity status, session status and a recheck that the user is still an active collaborator.
 * Talent map names are cached per packaging pass and read per cell, and an inner provider adds an
 * adjustment count to each page. A page-cache map from session id to page id lets repeated online
 * calibration requests reuse one open tab.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * 校准会界面
 */
public class CalibrateSessionList extends HRDataBaseList implements ReviewActivityDetailCommon {

    /** 盘点活动查询服务 */
    private final static ReviewActivityQueryService reviewActivityQueryService = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);

    /**
     * Review group records are queried to confirm that the current user is still an active
     * collaborator of the activity.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    /**
     * Reads a session's name, status and organizers before its bill form is opened.
     */
    private static final HRBaseServiceHelper CALIBRATE_SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /** 人才地图服务 **/
    private final ReviewTalentMapConfigApplicationService mapService =
            (ReviewTalentMapConfigApplicationService) ServiceFactory.getService(ReviewTalentMapConfigApplicationService.class);
    /** 校准会应用服务 **/
    private final CalibrateSessionApplicationService sessionApplicationService =
            (CalibrateSessionApplicationService) ServiceFactory.getService(CalibrateSessionApplicationService.class);
    /** 校准会查询服务 **/
    private final CalibrateSessionQueryService calSessionQueryService =
            (CalibrateSessionQueryService) ServiceFactory.getService(CalibrateSessionQueryService.class);

    /** 在线校准查询服务 */
    private final OnlineCalibrationQueryService onlineCalibrationQueryService =
            (OnlineCalibrationQueryService) ServiceFactory.getService(OnlineCalibrationQueryService.class);

    /**
     * Toolbar items hidden once the review activity has ended, so sessions can no longer be
     * deleted or added from the list.
     */
    private final static String[] tblArray = {"tbldel", "tblnew"};

    /**
     * Operations that are refused when a collaborator has lost active collaborator status. Opening
     * a bill is checked separately in beforeShowBill.
     */
    private static final Set<String> permitOpKey = Sets.newHashSet("onlinecalibratese", "new", "delete");


    /**
     * Every query is limited to the activity in the form's parameters, newest modifications first.
     * In collaborator mode (flag "1") it is further limited to sessions whose organizers include
     * the current user.
     */
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(new QFilter("reviewactivity.id", "=", getActivityId(this.getView())));
        String isCollaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        //活动协同人过滤
        if (HRStringUtils.equals(isCollaborationFlag, "1")) {
            qFilters.add(new QFilter("organizers.fbasedataid.id", "in", RequestContext.get().getCurrUserId()));
        }
        setFilterEvent.setOrderBy("modifytime desc");
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        // Hiding the buttons here covers the first display, and beforeDoOperation repeats the
        // delete and new checks in case an operation is still triggered.
        if(reviewActivityQueryService.getReviewActivityEnd(activityId)){
            this.getView().setVisible(false, tblArray);
        }
    }

    /**
     * The checks run in order, and the first failing one shows a message, cancels the operation
     * and returns. Delete needs an activity that has not ended, new needs an activity whose status
     * is GOING, online calibration needs the object permission, and in collaborator mode the three
     * listed operations need an active collaborator entry.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        if(HRStringUtils.equals(operateKey, "delete") && Objects.nonNull(activityId)){
            ReviewActivityQueryService service = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);
            if(service.getReviewActivityEnd(activityId)){
                getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能删除校准会。", "CalibrateSessionList_0", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // A null activity id skips this check, as it does for delete.
        if (HRStringUtils.equals(operateKey, "new") && Objects.nonNull(activityId)) {
            ReviewActivityQueryService service = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);
            DynamicObject reviewActivity = service.getReviewActivity(activityId);
            if (!HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), reviewActivity.getString("activitystatus"))) {
                getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能新增校准会。", "CalibrateSessionList_1", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (HRStringUtils.equals("onlinecalibratese", operateKey)) {
            boolean hasObjectPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration");
            if (!hasObjectPerm) {
                String entityName = ResManager.loadKDString("在线校准","ReviewActivityColList_5", "tdc-oatr-formplugin", new Object[0]);
                String noPermTip = ReviewPermUtils.getInstance().getNoPermTip(entityName, PermItemName.QUERY.getName());
                getView().showErrorNotification(noPermTip);
                args.setCancel(true);
                return;
            }
        }
        //设置参数供删除时，校准会状态的操作
        if(HRStringUtils.equals("delete", operateKey) || HRStringUtils.equals("onlinecalibratese", operateKey)){
            // Both operations receive the flag as an operation variable, so handling after this
            // plugin can see whether the user acted as a collaborator.
            operate.getOption().setVariableValue("collaboration_flag", (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
        }
        String isCollaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        //活动协同人权限校验
        if(HRStringUtils.equals(isCollaborationFlag, "1")) {
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            // All three filters must match one review group row: this user, collaborator status
            // "1", this activity. An operation outside permitOpKey passes even without such a row.
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[]{userQFilter, statusQFilter, activityQF}) && permitOpKey.contains(operateKey)) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Opens the online calibration tab only after the operation reports success. A null or failed
     * result leaves the list as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(opKey,"onlinecalibratese")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            showOnlineCalibrationListView();
        }
    }


    /**
     * Before a session's bill opens, this repeats the collaborator check for every open, then
     * enforces organizer rights and read-only rules, and passes the list's parameters on to the
     * bill.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        BillShowParameter billShowParameter = event.getParameter();
        Long activityId = getActivityLongId(getView());
        super.beforeShowBill(event);

        //活动协同人权限校验
        String isCollaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        if(HRStringUtils.equals(isCollaborationFlag, "1")) {
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            // Unlike beforeDoOperation, this check does not depend on an operation key, so a
            // collaborator without an active entry cannot open any session, including a new one.
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[]{userQFilter, statusQFilter, activityQF})) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                event.setCancel(true);
                return;
            }
        }
        // The session lookups apply only to existing records, because a new bill has no primary
        // key to query.
        if (!billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            //获取校准会数据
            Object calibrateSessionId = billShowParameter.getPkId();
            DynamicObject calibrateSession = CALIBRATE_SESSION_HELPER.queryOne("name,calibratestatus,organizers", calibrateSessionId);
            //校准会组织者校验
            DynamicObjectCollection organizerColl = calibrateSession.getDynamicObjectCollection("organizers");
            // Organizers are stored as a multi-select collection, so the user ids are read from
            // fbasedataid.id of each entry.
            Set<Long> organizers = organizerColl.stream().map(organizer -> organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if (HRStringUtils.equals(isCollaborationFlag, "1") && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理用户及校准会组织者可进入详情页。", "CalibrateSessionList_2", "tdc-oatr-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                event.setCancel(true);
                return;
            }
            String name = calibrateSession.getString("name");
            billShowParameter.setCaption(name);
            // A session in END status, or any session of an ended activity, opens in VIEW status.
            // Either condition alone is enough to make it read-only.
            if (HRStringUtils.equals(calibrateSession.getString("calibratestatus"), CalibrateSessionStatusEnum.END.getCode())) {
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
            boolean reviewActivityEnd = reviewActivityQueryService.getReviewActivityEnd(activityId);
            if(reviewActivityEnd){
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        BillShowParameter parameter = event.getParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Every custom parameter of the list, such as activityId and collaboration_flag, is copied
        // onto the bill so the detail form sees the same context.
        customParams.forEach(parameter::setCustomParam);
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that each page of rows carries the computed adjustnum
        // value.
        CalibrateSessionListDataProvider listDataProvider = new CalibrateSessionListDataProvider(this);
        args.setListDataProvider(listDataProvider);
    }

    /**
     * Formats two columns. For talentmap, a name stored for the session itself, keyed by the row
     * id, wins. Otherwise the activity-level name keyed by the row's talentmap value is used. For
     * example, row "101" with a session entry shows that name, and a row without one falls back to
     * the activity-level name.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        // Both maps were written to the page cache by beforePackageData. After the JSON round trip
        // their keys are strings, which is why row values are read with getString.
        Map<String, String> talentMapName = JSON.parseObject(this.getPageCache().get("talentMapName"), Map.class);
        Map<String, String> sessionTalentMapName = JSON.parseObject(this.getPageCache().get("sessionTalentMapName"), Map.class);
        if (HRStringUtils.equals(key, "talentmap")) {
            String pkId = evt.getRowData().getString("id");
            String mapName = sessionTalentMapName.get(pkId);
            if (HRStringUtils.isNotEmpty(mapName)) {
                evt.setFormatValue(mapName);
                return;
            }
            evt.setFormatValue(talentMapName.get(evt.getRowData().getString("talentmap")));
        }
        if (HRStringUtils.equals(key, "adjustnum")) {
            DynamicObject rowData = evt.getRowData();
            // The property exists only on rows prepared by the custom data provider. Rows without
            // it show "0".
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            } else {
                evt.setFormatValue("0");
            }
        }
    }

    /**
     * Loads both talent map name maps once for the activity and stores them in the page cache, so
     * packageData does not query services for every cell.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        Long activityId = getActivityLongId(getView());
        Map<String, String> talentMapName = mapService.getTalentMapName(activityId);
        Map<String, String> sessionTalentMapName = sessionApplicationService.getSessionTalentMapName(activityId);
        this.getPageCache().put("talentMapName", JSONObject.toJSONString(talentMapName));
        this.getPageCache().put("sessionTalentMapName", JSONObject.toJSONString(sessionTalentMapName));
    }

    /**
     * The online calibration tab returns its page id when it closes. That id is removed from the
     * open-page map so that a later request opens a fresh tab.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("onlineCalClose", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String pageId = returnData.toString();
                removeOpenViewPageIdCache(pageId);
            }
        }
    }

    /**
     * Opens the online calibration detail as a new main tab for the selected session, captioned
     * "activity-session". If the cache already holds a page id for that session, the same page id
     * is reused so the existing tab is shown again. Otherwise the new page id is recorded. The
     * close callback later clears the entry.
     */
    private void showOnlineCalibrationListView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_onlinecaldetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = this.getCustomParams();
        showParameter.setCustomParams(customParams);
        showParameter.setCaption(getOnlineCaption());
        //打开后的界面添加到缓存,校准会id为键
        Map<String, String> pageIdMap = getHasOpenViewPageIdFormCache();
        //判断是否已经打开了界面, 有则打开相同页面
        String pageIdCache = pageIdMap.get(getCalibrateSessionId());
        if (HRStringUtils.isNotEmpty(pageIdCache)) {
            showParameter.setPageId(pageIdCache);
        } else {
            addOpenViewPageIdCache(showParameter.getPageId());
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "onlineCalClose"));
        this.getView().showForm(showParameter);
    }

    /**
     * @description 获取在线校准活动页面名称
     */
    private String getOnlineCaption(){
        String calibrateSessionId = getCalibrateSessionId();
        // The selected session id was turned into a string by getCalibrateSessionId and is parsed
        // back to a long for the query.
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calibrateSessionId));
        String activityName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("reviewactivity"));
        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        return MessageFormat.format("{0}-{1}", activityName, sessionName);
    }

    /**
     * activityId is copied only when present, while collaboration_flag is always put, even when it
     * is null. calSessionId comes from the currently selected list row.
     */
    private Map<String, Object> getCustomParams() {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(5);
        Object flag = this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
        if (activityId != null) {
            customParams.put("activityId", activityId);
        }
        //此处是校准session-主键
        customParams.put("calSessionId", getCalibrateSessionId());
        customParams.put("collaboration_flag", flag);
        return customParams;
    }

    //key:校准会id, value:在线页面打开页面的Id
    private Map<String, String> getHasOpenViewPageIdFormCache() {
        // Returns an empty map when nothing is cached, so callers can look up without a null
        // check.
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        if (HRStringUtils.isEmpty(hasOpenViewPageIdStr)) {
            return new HashMap<>(0);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> pageIdMap = (Map<String, String>) SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
        return pageIdMap;
    }

    /**
     * Reads the existing map, adds or replaces the entry for the selected session, and writes the
     * whole map back as JSON. An empty session id leaves the map unchanged but still rewrites it.
     */
    private void addOpenViewPageIdCache(String pageId) {
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        Map<String, String> pageIdMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(hasOpenViewPageIdStr)) {
            @SuppressWarnings("unchecked")
            Map<String, String> castMap = (Map<String, String>) SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
            pageIdMap = castMap;
        }
        String calibrateSessionId = getCalibrateSessionId();
        if (HRStringUtils.isNotEmpty(calibrateSessionId)) {
            pageIdMap.put(calibrateSessionId, pageId);
        }
        this.getPageCache().put("hasOpenViewPageId", SerializationUtils.toJsonString(pageIdMap));
    }

    private void removeOpenViewPageIdCache(String pageId) {
        String hasOpenViewPageIdStr = this.getPageCache().get("hasOpenViewPageId");
        if (HRStringUtils.isEmpty(hasOpenViewPageIdStr)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> pageIdMap = (Map<String, String>) SerializationUtils.fromJsonString(hasOpenViewPageIdStr, Map.class);
        // Removal is by value because the close callback supplies only the page id, not the
        // session id it was opened for.
        pageIdMap.values().removeIf(value -> value.equals(pageId));
        this.getPageCache().put("hasOpenViewPageId", SerializationUtils.toJsonString(pageIdMap));
    }

    private String getCalibrateSessionId() {
        BillList billList = (BillList) this.getControl("billlistap");
        // The key comes from the selected row of the billlistap list. It is returned as a string
        // because the open-page cache is keyed by strings.
        long arrangeRecordId = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return String.valueOf(arrangeRecordId);
    }

    /**
     * Adds a non-persisted adjustnum text value to each row of every page the list loads.
     */
    private class CalibrateSessionListDataProvider extends ListDataProvider {

        private final AbstractFormPlugin plugin;

        public CalibrateSessionListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);
            List<Long> sessionIds = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            // One batch query returns the adjustment counts for all session ids on the page,
            // rather than one query per row.
            Map<Long, Integer> sessionAdjustNumMap = onlineCalibrationQueryService.queryCalibrationSessionAdjustNum(sessionIds);
            String propertyKey = "adjustnum";

            for (DynamicObject pageDataRow : pageData) {
                // The property is registered on the row's dynamic type and ignored by the
                // database, so it only carries display data. Once registered, later rows sharing
                // that type skip registration.
                if (!pageDataRow.getDataEntityType().getProperties().containsKey(propertyKey)) {
                    TextProp prop = new TextProp();
                    prop.setName(propertyKey);
                    prop.setDbIgnore(true);
                    pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                }
                Long sessionId = pageDataRow.getLong("id");
                Integer adjustNum = sessionAdjustNumMap.get(sessionId);
                // Sessions absent from the count map get "0". For example, with counts {101→3},
                // rows 101 and 102 become "3" and "0".
                pageDataRow.set(propertyKey, adjustNum == null ? "0" : String.valueOf(adjustNum));
            }
            return pageData;
        }

    }

}
