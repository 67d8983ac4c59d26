/*
 * Runs an online calibration page in which a list of people sits beside a custom grid control, and
 * people are moved between the grid cells of a talent map. When the card view binds, or the
 * control asks to begin, it reads the session and activity ids from the form's custom parameters.
 * It then builds a board for a session that has not started, or for one that is running or ended,
 * caches a grid-to-person map and a person-to-card map in the page cache, and sends the board to
 * the control as a loadData message. Control events come in through customEvent. A card move is
 * replayed as the interact operation, so afterDoOperation can validate it and then either write it
 * to the database at once (when the auto-save parameter is on) or add it to a pending map that the
 * tempsave operation saves later. Refresh and close are intercepted while that pending map is
 * non-empty, and the filter pane embedded in the control feeds list filters through the dofilter
 * and resetfilter operations.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.tdc.oatr.onlinecalibrate.IOnlineCalibrationMapExtService;
import kd.sdk.tdc.oatr.onlinecalibrate.IValidateOnlineCalibration;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibrateBoardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibrateBoardItemInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathHis;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePerson;
import kd.tdc.oatr.common.bo.onlinecalibration.GridCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.OnlineCalibrationInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardDimension;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.ShowCustomIcon;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.utils.ReviewPermUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the HR list plugin. Almost every handler reads the ids from the form's custom parameters
 * "calSessionId" and "activityId", and the board paths log an error and stop when either is
 * missing, so the page has to be opened with both.
 */
public class OnlineCalibrationCalibrateList extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationCalibrateList.class);

    /**
     * Services are looked up from ServiceFactory once per plugin instance; per-page state such as
     * caches, pending moves and flags is kept in the page cache as strings, not in fields.
     */
    private final CalibrateSessionQueryService calSessionQueryService = ServiceFactory.getService(CalibrateSessionQueryService.class);

    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);

    private final ReviewTalentMapQueryService talentMapQueryService = ServiceFactory.getService(ReviewTalentMapQueryService.class);

    private final OnlineCalibrationQueryService onlineCalibrationQueryService = ServiceFactory.getService(OnlineCalibrationQueryService.class);

    private final ReviewObjectQueryService reviewObjectQueryService = ServiceFactory.getService(ReviewObjectQueryService.class);

    /**
     * Application service used to read pre-calibration positions and calibration history, and to
     * convert between stored positions and the path text shown on cards.
     */
    private final OnlineCalibrationApplicationService calibrationApplicationService = ServiceFactory.getService(OnlineCalibrationApplicationService.class);

    /**
     * Form service that receives this plugin itself; it does the whole-session validation, the
     * per-person validation, the database writes and the error display.
     */
    private final OnlineCalibrationFormService onlineCalibrationFormService = ServiceFactory.getService(OnlineCalibrationFormService.class);

    /**
     * Operation invoked to carry a card move from the control into afterDoOperation; the event
     * name and the moved card's JSON travel in the operate option.
     */
    private static final String OP_INTERACT = "interact";

    /**
     * Operation whose successful run rebuilds the list's client filter from the embedded filter
     * pane.
     */
    private static final String OP_DO_FILTER = "dofilter";

    /**
     * Operation whose successful run clears the filter pane fields and removes the list's client
     * filter.
     */
    private static final String OP_RESET_FILTER = "resetfilter";

    /**
     * Operation invoked for the checkViewPerm event; after it succeeds, the control receives a
     * checkViewPerm reply with no data.
     */
    private static final String OP_VIEW_FOR_PERM = "viewforperm";

    /**
     * Operation that persists every pending move stored under the temporary calibration cache key.
     */
    private static final String OP_TEMP_SAVE = "tempsave";

    /**
     * Keys of the operate option variables that carry the control's event name and event data into
     * afterDoOperation.
     */
    private static final String OPTION_PARAM_EVENT_NAME = "eventName";

    private static final String OPTION_PARAM_EVENT_DATA = "eventData";

    /**
     * Event names shared with the front-end control: customEvent dispatches on them, and replies
     * to the control are sent under the same names.
     */
    private static final String EVENT_NAME_GET_PERSON_CARD_INFO = "getPersonCardInfo";

    private static final String EVENT_NAME_GET_GRID_CARD_INFO = "getGridCardInfo";

    private static final String EVENT_NAME_SHOW_TALENT_MAP = "showTalentMap";

    private static final String EVENT_NAME_UPDATE_PERSON_CARD = "updatePersonCard";

    private static final String EVENT_NAME_LOAD_FILTER_CONTENT = "loadFilterContent";

    private static final String EVENT_NAME_CHECK_VIEW_PERM = "checkViewPerm";

    /**
     * JSON list of every person id in the session, written when the filter pane loads and turned
     * into the person picker filter.
     */
    private static final String CACHE_PERSON_ID_OF_CALIBRATION = "personIdOfCalibration";

    /**
     * JSON map of person id to online calibration row id, rebuilt each time the board loads.
     */
    private static final String CACHE_PERSON_ID_TO_ONLINE_CAL_ID = "personIdToOnlineCalId";

    /**
     * JSON map of grid number to an ordered list of person ids; a grid card lists people in this
     * order, and moved people are put at the front.
     */
    private static final String CACHE_GRID_PERSON_ID_MAP = "gridPersonIdMap";

    /**
     * JSON map of person id to PersonCardInfo for every person placed on the board.
     */
    private static final String CACHE_PERSON_CARD_INFO_MAP = "personCardInfoMap";

    /**
     * The auto-save system parameter kept as the string "true" or "false", so it is loaded only
     * once per page.
     */
    private static final String CACHE_IS_AUTO_SAVE_PARAM = "isAutoSaveParam";

    /**
     * Base64-serialized map of person id to PersonCardInfo holding moves not yet saved; while it
     * is non-empty, refresh and close ask for confirmation on an editable page.
     */
    private static final String CACHE_TEMP_CALIBRATION_INFO = "tempCalibrationInfo";

    /**
     * Callback id of the confirmation shown before a refresh that would discard pending moves.
     */
    private static final String CONFIRM_REFRESH = "confirmrefresh";

    /**
     * Used both as the callback id of the close confirmation and as a page-cache key whose value
     * "1" lets the next close pass without asking.
     */
    private static final String CONFIRM_CLOSE ="confirmclose";

    /**
     * After binding, loads the auto-save parameter if it is not cached yet, and rebuilds the board
     * when the list in card view is what was bound.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 初始化自动保存参数值
        if (this.getPageCache().get(CACHE_IS_AUTO_SAVE_PARAM) == null) {
            // Read only when the cache is empty, so the parameter is loaded once per page and not
            // again on every rebind.
            boolean isAutoSaveParam = this.getIsAutoSaveParam();
            this.getPageCache().put(CACHE_IS_AUTO_SAVE_PARAM, String.valueOf(isAutoSaveParam));
        }

        // Only a bind coming from the BillList while the card view is shown rebuilds the board;
        // other binds leave the control's content as it is.
        String currentView = this.getPageCache().get("currentView");
        if (HRStringUtils.equals(currentView, "cardview") && evt.getSource() instanceof BillList) {
            this.initOnlineCalibrationView();
        }
    }

    /**
     * Guards refresh when moves are pending, so that unsaved work is not silently lost.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 刷新的时候判断是否有未保存的数据
        String tempCalInfo = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
        // Only the refresh operation is checked, and only while the pending map holds something.
        if (StringUtils.equals(operateKey, "refresh") && HRStringUtils.isNotEmpty(tempCalInfo)) {
            // On an editable page the refresh is cancelled and a confirmation shown; after a Yes,
            // confirmCallBack clears the pending map and invokes refresh again, and that second
            // refresh passes this check.
            if (isEditable()) {
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接刷新？\r\n"
                        + "若不保存，将丢失这些更改。", "OnlineCalibrationCalibrateList_4", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_REFRESH));
                args.setCancel(true);
            } else {
                // A read-only page cannot save, so the pending moves are dropped without asking
                // and the refresh goes ahead.
                this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
            }
        }
    }

    /**
     * Post-processing for the operations this plugin triggers: a single card move (interact), the
     * permission check, filter, reset and temporary save. Every branch except interact needs a
     * successful operation result.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperateOption option = operate.getOption();
        // Event name and data default to empty strings for operations that were not started from
        // customEvent, so the interact branch is skipped for them.
        String eventName = option.getVariableValue(OPTION_PARAM_EVENT_NAME, "");
        String eventArgString = option.getVariableValue(OPTION_PARAM_EVENT_DATA, "");
        // 人员调整事件后端操作
        if (HRStringUtils.equals(operateKey, OP_INTERACT) && HRStringUtils.equals(eventName, EVENT_NAME_UPDATE_PERSON_CARD)) {
            // A move with no card data is ignored before any validation runs.
            if (HRStringUtils.isEmpty(eventArgString)) {
                return;
            }
            // isPass records whether the move may be kept; it is sent to the control as the
            // "verification" flag.
            boolean isPass = true;

            // 校验规则
            List<String> errorMsg = onlineCalibrationFormService.validateCalibrate(this);
            // Session-level rules run first; a failure shows the errors and clears every pending
            // move, not only this one.
            if (!errorMsg.isEmpty()) {
                onlineCalibrationFormService.showCalibrateErrorMsg(errorMsg, ResManager.loadKDString("校准", "OnlineCalibrationCalibrateList_9", "tdc-oatr-formplugin", new Object[0]), this);
                this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
                isPass = false;
            }
            // 对调整的员工做校验
            PersonCardInfo personCardInfo = SerializationUtils.fromJsonString(eventArgString, PersonCardInfo.class);

            // The card is put in a one-entry map keyed by its person id, which is the shape the
            // person validation expects, and the reply is looked up with the same id.
            Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(1);
            personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
            Map<String, String> msgOfPersonMap = onlineCalibrationFormService.validateCalibratePerson(personCardInfoMap, this);

            // The extension check adds its message only when the built-in person check returned
            // nothing, so at most one source supplies the message for this person.
            extendValidateCalibratePerson(msgOfPersonMap, personCardInfo.getPersonId());

            // 显示员工校验提示
            if (isPass && !CollectionUtils.isEmpty(msgOfPersonMap)) {
                // 不展示操作的默认提示
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                // Reached only when the session rules passed, so a session error and a person
                // error are never both shown for one move; the default operation message is hidden
                // in favour of this one.
                String msg = msgOfPersonMap.get(personCardInfo.getPersonId());
                if (HRStringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                }
                isPass = false;
            }

            // 校验信息同步到页面
            CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
            HashMap<Object, Object> data = new HashMap<>(16);
            data.put("verification", isPass);
            Map<String, Object> mapData = getCustomEventParams(EVENT_NAME_UPDATE_PERSON_CARD);
            mapData.put("data", data);
            gridControl.setData(mapData);

            // 如果调整不成功，这不做任何动作
            if (!isPass) {
                // A rejected move asks the client for the refreshData callback, which reloads the
                // list so it matches the stored data again.
                this.getView().addClientCallBack("refreshData");
                return;
            }
            //如果操作成功 且没有校验不通过信息 则做调整操作
            if (operationResult != null && operationResult.isSuccess()) {
                // The move is applied only when all checks passed and the interact operation
                // itself succeeded.
                calibrateSuccess(personCardInfo);
            }
        }

        if (operationResult != null && operationResult.isSuccess()) {
            // 校准权限校验
            if (HRStringUtils.equals(operateKey, OP_VIEW_FOR_PERM) && HRStringUtils.equals(eventName, EVENT_NAME_CHECK_VIEW_PERM)) {
                // Without the custom control there is nothing to answer, so the handler returns.
                CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
                if (gridControl == null) {
                    return;
                }
                Map<String, Object> mapData = getCustomEventParams(EVENT_NAME_CHECK_VIEW_PERM);
                // The reply carries no data; it is sent only when the viewforperm operation
                // succeeded.
                mapData.put("data", null);
                gridControl.setData(mapData);
            }
            // 过滤
            if (HRStringUtils.equals(operateKey, OP_DO_FILTER)) {
                // Filters are built from the embedded filter pane and replace the list's client
                // query filter before the list reloads.
                List<QFilter> filters = this.getListQueryFilters(OP_DO_FILTER);
                BillList list = (BillList)this.getView().getControl("billlistap");
                list.setClientQueryFilterParameter(new FilterParameter(filters, null));
                list.refresh();
            }
            // 重置
            if (HRStringUtils.equals(operateKey, OP_RESET_FILTER)) {
                // Reset clears the pane's mapped fields and returns an empty filter list, so the
                // list reloads without a client filter.
                List<QFilter> filters = this.getListQueryFilters(OP_RESET_FILTER);
                BillList list = (BillList)this.getView().getControl("billlistap");
                list.setClientQueryFilterParameter(new FilterParameter(filters, null));
                list.refresh();
            }
            // 保存
            if (HRStringUtils.equals(operateKey, OP_TEMP_SAVE)) {
                // 获取保存的缓存数据
                String tempCalInfoStr = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
                // Temporary save of all pending moves; with nothing pending it only shows the
                // success notice and reloads the list.
                Map<String, PersonCardInfo> tempCalInfoMap = null;
                String successMsg = ResManager.loadKDString("保存成功。", "OnlineCalibrationCalibrateList_8", "tdc-oatr-formplugin", new Object[0]);
                if (HRStringUtils.isEmpty(tempCalInfoStr)) {
                    this.getView().showSuccessNotification(successMsg);
                    BillList list = (BillList)this.getView().getControl("billlistap");
                    list.refresh();
                    return;
                }
                // The pending map is stored as Java-serialized base64 rather than JSON, so the
                // PersonCardInfo values come back already typed.
                tempCalInfoMap = (Map<String, PersonCardInfo>)SerializationUtils.deSerializeFromBase64(tempCalInfoStr);
                if (CollectionUtils.isEmpty(tempCalInfoMap)) {
                    this.getView().showSuccessNotification(successMsg);
                    BillList list = (BillList)this.getView().getControl("billlistap");
                    list.refresh();
                    return;
                }
                // 校验数据
                List<String> wholeMsgList = onlineCalibrationFormService.validateCalibrate(this);
                // A session-level failure discards every pending move, hides the default message
                // and refreshes instead of saving anything.
                if (!CollectionUtils.isEmpty(wholeMsgList)) {
                    // 不展示操作的默认提示
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    onlineCalibrationFormService.showCalibrateErrorMsg(wholeMsgList, ResManager.loadKDString("保存", "OnlineCalibrationOperateList_12", "tdc-oatr-formplugin", new Object[0]), this);
                    this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
                    this.getView().invokeOperation("refresh");
                    return;
                }
                // 查询校验结果
                Map<String, String> msgOfPersonMap = onlineCalibrationFormService.validateCalibratePerson(tempCalInfoMap, this);
                // 绩效校准结果记录数据
                onlineCalibrationFormService.updateCalibrationInfo(tempCalInfoMap, this);

                // 显示员工校验提示
                if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
                    // 不展示操作的默认提示
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    // The per-person messages were gathered before updateCalibrationInfo wrote the
                    // pending moves; the write happens whether or not there are messages, and the
                    // messages only replace the success notice.
                    onlineCalibrationFormService.showValidateResult(msgOfPersonMap, this);
                } else {
                    this.getView().showSuccessNotification(successMsg);
                }

                // The pending map is cleared only after the write; then the list reloads and the
                // adjusted-count label is recomputed from the card cache.
                this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
                BillList list = (BillList)this.getView().getControl("billlistap");
                list.refresh();
                updateAdjustNumLabel();
            }
        }
    }

    /**
     * 人员校验拓展插件
     * @param msgOfPersonMap 原验证返回map
     * @param personIdStr 人员id
     */
    private void extendValidateCalibratePerson(Map<String, String> msgOfPersonMap, String personIdStr) {
        // Runs only when the built-in person checks produced no message, so an extension message
        // never overwrites a built-in one.
        if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
            return;
        }
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            LOG.error("OnlineCalibrationCalibrateList.extendValidateCalibratePerson: param is error, activityIdObj={}, sessionIdObj={}", activityIdObj, sessionIdObj);
            return;
        }
        // The ids are parsed with Long.parseLong, so a non-numeric session, activity or person id
        // throws NumberFormatException.
        long calSessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        long personId = Long.parseLong(personIdStr);
        // 获取拓展插件
        HRPluginProxy<IValidateOnlineCalibration> pluginProxy = HRPlugInProxyFactory.create(null, IValidateOnlineCalibration.class, "kd.sdk.tdc.oatr.onlinecalibrate.IValidateOnlineCalibration", null);
        pluginProxy.callReplaceIfPresent(proxiedPlugin -> {
            IValidateOnlineCalibration plugin = (IValidateOnlineCalibration)proxiedPlugin;
            if (plugin != null) {
                // A non-empty result is stored under the person id; the caller then treats the
                // move as rejected and shows this text.
                String validateMsgResult = plugin.validateCalibrationPerson(activityId, calSessionId, personId);
                if (HRStringUtils.isNotEmpty(validateMsgResult)) {
                    msgOfPersonMap.put(personIdStr, validateMsgResult);
                }
            }
            return null;
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 关闭的时候判断是否有未保存的数据
        String tempCalInfo = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
        // The "1" flag is set by confirmCallBack after the user chose to exit, so the second close
        // call skips the prompt.
        String confirmClose = this.getPageCache().get(CONFIRM_CLOSE);
        // The prompt appears only when the page is editable, moves are pending and the user has
        // not already confirmed exiting.
        if (this.isEditable() && !StringUtils.equals(confirmClose,"1")  && HRStringUtils.isNotEmpty(tempCalInfo)) {
            evt.setCancel(true);
            // The Cancel result is relabelled to go back to editing and the Yes result to exit
            // directly; confirmCallBack closes the page again on Yes.
            Map<Integer, String> btnNameMap = Maps.newHashMapWithExpectedSize(2);
            btnNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "OnlineCalibrationCalibrateList_6", "tdc-oatr-formplugin", new Object[0]));
            btnNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "OnlineCalibrationCalibrateList_7", "tdc-oatr-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                + "若不保存，将丢失这些更改。", "OnlineCalibrationCalibrateList_5", "tdc-oatr-formplugin", new Object[0]), StringUtils.EMPTY, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_CLOSE), btnNameMap);
        } else {
            // 从在线校准详情页打开时，一并关闭父页面
            if (this.getView().getFormShowParameter().getParentFormId().equals("oatr_onlinecaldetail")) {
                // When this page was opened from the oatr_onlinecaldetail page, closing it also
                // closes that parent, and sendFormAction pushes the parent's close to the client.
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.close();
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Refresh confirmed: the pending map is cleared first, so beforeDoOperation lets the
        // re-invoked refresh through instead of asking again.
        if (StringUtils.equals(callBackId, CONFIRM_REFRESH) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
            this.getView().invokeOperation("refresh");
        }
        // Close confirmed: the flag is set before close so that beforeClosed does not show the
        // prompt a second time.
        if (StringUtils.equals(callBackId, CONFIRM_CLOSE) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getPageCache().put(CONFIRM_CLOSE, "1");
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        // Routes the control's events by name; event names not listed here are ignored.
        String eventName = eventArgs.getEventName();
        String eventArgString = eventArgs.getEventArgs();
        if (HRStringUtils.equals(eventName, EVENT_NAME_GET_PERSON_CARD_INFO)) {
            this.handleGetPersonCardInfoEvent(eventArgString);
        } else if (HRStringUtils.equals(eventName, EVENT_NAME_GET_GRID_CARD_INFO)) {
            this.handleGetGridCardInfoEvent(eventArgString);
        } else if (HRStringUtils.equals(eventName, EVENT_NAME_SHOW_TALENT_MAP)) {
            this.handleShowTalentMapEvent();
        } else if (HRStringUtils.equals(eventName, EVENT_NAME_UPDATE_PERSON_CARD)) {
            // Card moves and permission checks are turned into operations so they run through the
            // operation pipeline and reach afterDoOperation with their data in the option.
            this.handleUpdatePersonCardEvent(eventName, eventArgString);
        } else if (HRStringUtils.equals(eventName, EVENT_NAME_LOAD_FILTER_CONTENT)) {
            this.showFilterFlexView();
        } else if (HRStringUtils.equals(eventName, EVENT_NAME_CHECK_VIEW_PERM)) {
            // The event name and raw data are copied into the option so afterDoOperation can tell
            // this viewforperm call apart from others.
            OperateOption option = OperateOption.create();
            option.setVariableValue(OPTION_PARAM_EVENT_NAME, eventName);
            option.setVariableValue(OPTION_PARAM_EVENT_DATA, eventArgString);
            this.getView().invokeOperation(OP_VIEW_FOR_PERM, option);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        super.clientCallBack(evt);
        String name = evt.getName();
        // beginCalibrateAction rebuilds the whole board, while refreshData only reloads the list,
        // for example after a rejected move.
        if (HRStringUtils.equals(name, "beginCalibrateAction")) {
            this.initOnlineCalibrationView();
        }
        if (HRStringUtils.equals(name, "refreshData")) {
            BillList list = (BillList)this.getView().getControl("billlistap");
            list.refresh();
        }
    }

    /**
     * 初始化页面
     */
    private void initOnlineCalibrationView() {
        // 获取校准页初始化信息
        OnlineCalibrationInfo onlineCalibrationInfo = this.getOnlineCalibrationInfo();

        // 初始化校准页
        this.loadOnlineCalibrationView(onlineCalibrationInfo);
    }

    /**
     * 获取校准信息
     *
     * @return 校准信息
     */
    private OnlineCalibrationInfo getOnlineCalibrationInfo() {
        // Missing parameters, missing records or an unknown session status are logged, and the
        // method returns null instead of throwing.
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            LOG.error("OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: param is error, activityIdObj={}, sessionIdObj={}", activityIdObj, sessionIdObj);
            return null;
        }
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        Long activityId = Long.valueOf(activityIdObj.toString());
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (calibrateSession == null || reviewActivity == null) {
            LOG.error("OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: query activity or calibrate session is error, calibrateSession={}, reviewActivity={}", HRDyObjectPropUtil.getId(calibrateSession), HRDyObjectPropUtil.getId(reviewActivity));
            return null;
        }
        // Only rows currently held by the list control are loaded, so list filters also narrow who
        // appears on the board.
        List<Long> currentIds = this.getCurrentIdsFromList();
        DynamicObject[] onlineCalibrateData = onlineCalibrationQueryService.listOnlineCalibrationOriginalData(currentIds);
        // The person-to-row map is rebuilt from the same rows on each load.
        this.cachePersonIdToOnlineCalibrationId(onlineCalibrateData);

        // A WAIT_START session builds from the activity's talent map and pre-calibration
        // positions; GOING and END sessions build from the session's own map config and stored
        // results.
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // 待开始状态时，初始化
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            return this.getWaitStartOnlineCalibrationInfo(calibrateSession, reviewActivity, onlineCalibrateData);
        }
        // 进行中/已结束状态，初始化在线校准
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode()) || HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
            return this.getGoingOnlineCalibrationInfo(calibrateSession, onlineCalibrateData);
        }
        LOG.error("OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: calibrate session status is error, calibrateSessionId={}, activityId={}",
                calibrateSessionId, activityId);
        return null;
    }

    /**
     * 校准页初始化
     *
     * @param calibrationInfo 人才盘点端校准界面需要初始化的信息参数
     */
    private void loadOnlineCalibrationView(OnlineCalibrationInfo calibrationInfo) {
        // Nothing is sent when the page has no custom control.
        CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = getCustomEventParams("loadData");
        // A JSON round trip turns the info object into a plain map, so an extension can edit it by
        // key before it is sent.
        String dataJsonStr = SerializationUtils.toJsonString(calibrationInfo);
        mapData.put("data", SerializationUtils.fromJsonString(dataJsonStr, Map.class));
        // 获取拓展插件数据
        this.extendPluginModifyMapData(mapData);
        // The extension runs after every built-in field is in the map, and the edited map is what
        // the control receives.
        gridControl.setData(mapData);
    }

    /**
     * 拓展校准数据插件map
     *
     * @param mapData map
     *
     */
    private void extendPluginModifyMapData(Map<String, Object> mapData) {
        // 获取拓展插件
        HRPluginProxy<IOnlineCalibrationMapExtService> pluginProxy = HRPlugInProxyFactory.create(null, IOnlineCalibrationMapExtService.class, "kd.sdk.tdc.oatr.onlinecalibrate.IOnlineCalibrationMapExtService", null);
        // Any registered extension edits the map in place; when no plugin is registered the map is
        // sent unchanged.
        pluginProxy.callReplaceIfPresent(proxiedPlugin -> {
            IOnlineCalibrationMapExtService plugin = (IOnlineCalibrationMapExtService)proxiedPlugin;
            if (plugin != null) {
                plugin.modifyCalibrationMapData(mapData);
            }
            return null;
        });
    }

    /**
     * 将员工id与校准id缓存
     *
     * @param onlineCalibrateData 在线校准原始数据
     */
    private void cachePersonIdToOnlineCalibrationId(DynamicObject[] onlineCalibrateData) {
        // Maps person id to row id as strings; if a person appears in two rows, the later row's id
        // is kept.
        Map<String, String> personIdToOnlineCalIdMap = Arrays.stream(onlineCalibrateData)
                .collect(Collectors.toMap(onlineCalibrate -> String.valueOf(onlineCalibrate.getLong("person.id")),
                        onlineCalibrate -> String.valueOf(onlineCalibrate.getLong("id")),
                        (v1, v2) -> v2));
        this.getPageCache().put(CACHE_PERSON_ID_TO_ONLINE_CAL_ID, SerializationUtils.toJsonString(personIdToOnlineCalIdMap));
    }

    /**
     * 获取待开始状态下的校准信息
     *
     * @param calibrateSession 校准轮次单据
     * @param reviewActivity   盘点活动单据
     * @param onlineCalibrateData 在线校准数据
     *
     * @return 校准信息
     */
    private OnlineCalibrationInfo getWaitStartOnlineCalibrationInfo(DynamicObject calibrateSession, DynamicObject reviewActivity, DynamicObject[] onlineCalibrateData) {
        // A session with no talent map cannot be shown yet, so null is returned.
        Object talentMapId = calibrateSession.get("talentmap");
        if (talentMapId == null || HRStringUtils.isEmpty(talentMapId.toString())) {
            LOG.error("OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMapId is null");
            return null;
        }

        // The talent map config is read from the activity's copy for this map id, not from the
        // session record.
        Long activityId = HRDyObjectPropUtil.getId(reviewActivity);
        Long mapId = Long.valueOf(talentMapId.toString());
        // 从盘点实例中获取人才盘点地图
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, mapId);
        // An activity without a config for this map yields null.
        if (HRObjectUtils.isEmpty(talentMapConfig)) {
            LOG.error("OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMap of activity is null");
            return null;
        }

        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()) {
            LOG.error("OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMapEntry is null");
            return null;
        }
        // 获取人才盘点地图数据
        DynamicObject talentMap = talentMapEntry.get(0);
        // Only the first talent map entry is used; its JSON tag holds the grid layout and
        // distribution ratios.
        String mapConfigData = talentMap.getString("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(mapConfigData)) {
            LOG.error("OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMap data is null");
            return null;
        }
        TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        // 给定人才盘点地图的xy轴名字
        String xAxisDimName = talentMap.getString("xaxisdim.name");
        String yAxisDimName = talentMap.getString("yaxisdim.name");
        // The axis names are taken from the entry's x and y dimension names, replacing whatever
        // the JSON config contained.
        talentMapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        talentMapConfigInfo.getyAxisInfo().setName(yAxisDimName);

        // 获取参与校准人员的盘点对象
        List<Long> reviewObjIds = Arrays.stream(onlineCalibrateData).map(onlineCalibrate -> onlineCalibrate.getLong("reviewobject.id")).collect(Collectors.toList());
        // Review objects are fetched for every row, including people who have no pre-calibration
        // position.
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        String isRequireReason = calibrateSession.getString("calibratereason");
        String reasonWriteWay = calibrateSession.getString("writeway");

        // 盘点对象校准前的落位查询
        Map<Long, String> calibrateBeforeResultMap = calibrationApplicationService.getCalibrateResultBefore(reviewObjectData, String.valueOf(mapId));

        // 获取校准历史记录
        long sessionId = calibrateSession.getLong("id");
        // History is keyed by review object id and holds session name, before position, result and
        // reason for each past calibration.
        Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory = calibrationApplicationService.queryCalibrationHistory(sessionId, talentMapId.toString(), reviewObjIds);

        // The card cache call that follows must run before setWaitTalentMapInfo, which reads the
        // grid map that the call writes to the page cache.
        OnlineCalibrationInfo onlineCalibrationInfo = new OnlineCalibrationInfo();
        // 人员卡片可能有多种设置，将员工信息缓存
        Map<String, PersonCardInfo> personCardInfoMap = this.cacheWaitGridPersonCardInfo(onlineCalibrateData, talentMap, reviewObjectData, calibrateBeforeResultMap, reviewObjectCalibrationHistory);
        // A reason is required only when calibratereason is "1".
        onlineCalibrationInfo.setRequireReason(HRStringUtils.equals(isRequireReason, "1"));

        onlineCalibrationInfo.setMenu("card");
        // 自定义图标，默认不展示
        List<ShowCustomIcon> showCustomIconList = new ArrayList<>(10);
        // One hidden custom-icon entry per grid block, numbered by block index; for example, nine
        // blocks give numbers "0" to "8".
        int size = talentMapConfigInfo.getGridData().getGridBlocks().size();
        for (int i = 0; i < size; i++) {
            ShowCustomIcon showCustomIcon = new ShowCustomIcon();
            showCustomIcon.setShowCustomIcon(false);
            showCustomIcon.setSysGridNumber(String.valueOf(i));
            showCustomIcon.setCustomIconPath("");
            showCustomIconList.add(showCustomIcon);
        }
        onlineCalibrationInfo.setShowCustomIcon(showCustomIconList);

        // 设置看板信息
        this.setWaitCalibrateBoardInfo(onlineCalibrationInfo, talentMapConfigInfo, calibrateBeforeResultMap);
        // The calibrated order flag is true and the calibrated list is empty, since nobody has
        // been moved before the session starts.
        onlineCalibrationInfo.setCalibratedAscOrder(true);
        onlineCalibrationInfo.setCalibratedPerson(new CalibratePerson[0]);

        // 设置待校准人员
        this.setWaitTalentMapInfo(onlineCalibrationInfo, talentMapConfigInfo, personCardInfoMap);
        // set Reason reason Popup
        onlineCalibrationInfo.setShowPopup(HRStringUtils.equals(reasonWriteWay, "1"));
        // The reason popup is shown only when writeway is "1".
        return onlineCalibrationInfo;
    }

    /**
     * 获取进行中状态下的校准信息
     *
     * @param calibrateSession 校准轮次单据
     * @param onlineCalibrateData 在线校准数据
     *
     * @return 校准信息
     */
    private OnlineCalibrationInfo getGoingOnlineCalibrationInfo(DynamicObject calibrateSession, DynamicObject[] onlineCalibrateData) {
        // 获取人才盘点地图数据
        TalentMapConfigInfo talentMapConfigInfo = this.getTalentMapInfoData(HRDyObjectPropUtil.getId(calibrateSession));
        // The session's stored map config is required; without it the board is not built.
        if (talentMapConfigInfo == null) {
            LOG.error("OnlineCalibrationCalibrateList.getGoingOnlineCalibrationInfo: talent map is null");
            return null;
        }
        // The card cache call below must come before setCalibrateBoardInfo, setCalibratedPerson
        // and setTalentMapInfo: it writes the grid cache they read and overlays pending moves onto
        // the rows they scan.
        String isRequireReason = calibrateSession.getString("calibratereason");
        String reasonWriteWay = calibrateSession.getString("writeway");
        // 人员卡片可能有多种设置，将员工信息缓存
        Map<String, PersonCardInfo> personCardInfoMap = this.cacheGridPersonCardInfo(talentMapConfigInfo, calibrateSession, onlineCalibrateData);

        OnlineCalibrationInfo onlineCalibrationInfo = new OnlineCalibrationInfo();
        onlineCalibrationInfo.setRequireReason(HRStringUtils.equals(isRequireReason, "1"));
        onlineCalibrationInfo.setMenu("card");

        // 自定义图标，默认不展示
        List<ShowCustomIcon> showCustomIconList = new ArrayList<>(10);
        int size = talentMapConfigInfo.getGridData().getGridBlocks().size();
        for (int i = 0; i < size; i++) {
            ShowCustomIcon showCustomIcon = new ShowCustomIcon();
            showCustomIcon.setShowCustomIcon(false);
            showCustomIcon.setSysGridNumber(String.valueOf(i));
            showCustomIcon.setCustomIconPath("");
            showCustomIconList.add(showCustomIcon);
        }
        onlineCalibrationInfo.setShowCustomIcon(showCustomIconList);
        // 已校准人员排序
        onlineCalibrationInfo.setCalibratedAscOrder(false);

        // 设置看板信息
        this.setCalibrateBoardInfo(onlineCalibrationInfo, talentMapConfigInfo, onlineCalibrateData);

        // 设置已校准人员
        this.setCalibratedPerson(onlineCalibrationInfo, onlineCalibrateData, personCardInfoMap);

        // 设置待校准人员
        this.setTalentMapInfo(onlineCalibrationInfo, talentMapConfigInfo, onlineCalibrateData, personCardInfoMap);

        // set Reason reason Popup
        onlineCalibrationInfo.setShowPopup(HRStringUtils.equals(reasonWriteWay, "1"));
        return onlineCalibrationInfo;
    }

    /**
     * 处理更新人员卡片事件
     *
     * @param eventName     事件名称
     * @param eventArgString 事件参数
     */
    private void handleUpdatePersonCardEvent(String eventName, String eventArgString) {
        // An empty payload is dropped; otherwise the card JSON is passed unchanged to the interact
        // operation.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_PARAM_EVENT_NAME, eventName);
        option.setVariableValue(OPTION_PARAM_EVENT_DATA, eventArgString);
        this.getView().invokeOperation(OP_INTERACT, option);
    }

    /**
     * 处理预览视图事件
     */
    private void handleShowTalentMapEvent() {

        // Opens the modal talent map preview for this session and activity.
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        // The same notice, which says the data may have been deleted and asks for a refresh, is
        // shown for missing parameters and for missing records.
        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]);
        if (activityIdObj == null || sessionIdObj == null) {
            this.getView().showErrorNotification(msg);
            return;
        }

        // Both records are queried again, so a session or activity deleted since the page opened
        // shows the notice instead of opening the preview.
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(sessionIdObj.toString()));

        if (reviewActivity == null || calibrateSession == null) {
            this.getView().showErrorNotification(msg);
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_previewtalentmap");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The preview receives the session id under the key "calibrateSessionId", not
        // "calSessionId".
        formShowParameter.setCustomParam("calibrateSessionId", sessionIdObj);
        formShowParameter.setCustomParam("activityId", activityIdObj);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Answers a click on a grid: the event JSON carries the grid number under "number", and the
     * reply lists that grid's cached cards in cached order.
     */
    private void handleGetGridCardInfoEvent(String eventArgString) {
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        Map<String, String> params = SerializationUtils.fromJsonString(eventArgString, Map.class);
        String gridNumber = params.get("number");

        Map<String, List<String>> gridPersonIdMap = getGridPersonIdMapFormCache();
        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache();
        // With either cache empty the board was never built, so no reply is sent.
        if (gridPersonIdMap.isEmpty() || personCardInfoMap.isEmpty()) {
            return;
        }
        // A grid with no people gets no reply either.
        List<String> personIdList = gridPersonIdMap.get(gridNumber);
        if (CollectionUtils.isEmpty(personIdList)) {
            return;
        }
        GridCardInfo gridCardInfo = new GridCardInfo();
        gridCardInfo.setGridNumber(gridNumber);
        PersonCardInfo[] personCardInfos = new PersonCardInfo[personIdList.size()];
        int index = 0;
        for (String personId : personIdList) {
            personCardInfos[index] = personCardInfoMap.get(personId);
            index++;
        }
        // The grid name shown is the after-card path of the first card in the list.
        gridCardInfo.setGridName(personCardInfos[0].getCalibratePath().getAfterCard());
        gridCardInfo.setPersonInfo(personCardInfos);
        this.showGridCardInfoView(gridCardInfo);
    }

    /**
     * 获取人员卡片信息
     *
     * @param eventArgString 事件参数
     */
    private void handleGetPersonCardInfoEvent(String eventArgString) {
        // Answers a click on a person with the cached card for that person id.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        PersonCardInfo personCardInfoReq = SerializationUtils.fromJsonString(eventArgString, PersonCardInfo.class);

        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache();
        if (personCardInfoMap.isEmpty()) {
            return;
        }
        // Only the request's person id is used; when that id is not cached the control receives a
        // null data payload.
        PersonCardInfo personCardInfoResp = personCardInfoMap.get(String.valueOf(personCardInfoReq.getPersonId()));

        this.showPersonCardInfoView(personCardInfoResp);
    }

    /**
     * 校准成功调用
     *
     * @param personCardInfo 人员卡片信息
     */
    private void calibrateSuccess(PersonCardInfo personCardInfo) {
        // Applies an accepted move, either as a pending change or as an immediate database write,
        // depending on the auto-save parameter.
        if (personCardInfo == null) {
            return;
        }
        String personId = personCardInfo.getPersonId();
        // 获取是否自动保存
        String autoSaveString = this.getPageCache().get(CACHE_IS_AUTO_SAVE_PARAM);
        // A missing cache value counts as auto-save off.
        boolean autoSaveParam = HRStringUtils.isEmpty(autoSaveString) ? false : Boolean.parseBoolean(autoSaveString);
        if (!autoSaveParam) {
            // Manual mode: the move is merged into the pending map, replacing any earlier move of
            // the same person; for example, moving someone to grid 02 and then to 03 keeps only
            // the 03 move.
            String tempCalInfoStr = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
            Map<String, PersonCardInfo> tempCalInfoMap = HRStringUtils.isNotEmpty(tempCalInfoStr)
                    ? (Map)SerializationUtils.deSerializeFromBase64(tempCalInfoStr)
                    : Maps.newHashMapWithExpectedSize(16);
            tempCalInfoMap.put(personId, personCardInfo);
            this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, SerializationUtils.serializeToBase64(tempCalInfoMap));

            // The board caches are updated at once, so later grid and person clicks show the new
            // position before anything is saved.
            updateCachePersonInfo(personCardInfo);
        } else {
            // 自动保存
            String updateResult = "";
            // TX.required joins a surrounding transaction or starts one; any exception marks it
            // for rollback, and close in finally ends it either way.
            TXHandle txhandle = TX.required("OnlineCalibrationCalibrateList");
            try {
                Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(1);
                personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
                // 更新在线校准数据
                updateResult = onlineCalibrationFormService.updateDBOnlineCalibrationInfo(personCardInfoMap, this);
                // The collaboration record and the board caches are updated only when the service
                // returns a non-empty result; otherwise the caches keep the old position.
                if (HRStringUtils.isNotEmpty(updateResult)) {
                    // 记录业务数据
                    onlineCalibrationFormService.recordCollaborationBusinessData(this);

                    updateCachePersonInfo(personCardInfo);
                }
            } catch (Exception exception) {
                // On failure the user is told to refresh, and the refreshData callback reloads the
                // list.
                LOG.error("OnlineCalibrationCalibrateList calibrate update data error.", exception);
                txhandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("校准数据保存失败，请刷新页面后重试。",
                        "OnlineCalibrationCalibrateList_10", "tdc-oatr-formplugin", new Object[0]));
                this.getView().addClientCallBack("refreshData");
            } finally {
                txhandle.close();
            }
            // In auto-save mode the adjusted-count label is recomputed after every attempt; in
            // manual mode this happens after tempsave.
            this.updateAdjustNumLabel();
        }
    }

    /**
     * 更新看板调整人数标签
     */
    private void updateAdjustNumLabel() {
        // Counts cached cards whose after card is set and differs from the before card; for
        // example, before "A (01)" and after "B (02)" counts, while equal before and after cards
        // do not.
        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache();
        List<PersonCardInfo> calibratedPersonList = personCardInfoMap.values().stream().filter(personCardInfo -> {
            CalibratePath calibratePath = personCardInfo.getCalibratePath();
            return HRStringUtils.isNotEmpty(calibratePath.getAfterCard()) && !HRStringUtils.equals(calibratePath.getBeforeCard(), calibratePath.getAfterCard());
        }).collect(Collectors.toList());
        // The count is written into the "adjustnum" label as plain text.
        Label adjustNumLbl = (Label)this.getView().getControl("adjustnum");
        adjustNumLbl.setText(String.valueOf(calibratedPersonList.size()));
    }

    /**
     * 更新缓存人员信息
     *
     * @param personCardInfo 人员卡片信息
     */
    private void updateCachePersonInfo(PersonCardInfo personCardInfo) {
        // Moves a person within the grid cache to the grid named by the card's after path, and
        // copies the new path and reason into the cached card.
        String personId = personCardInfo.getPersonId();
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }
        // Without a grid cache the board was never built, so nothing changes.
        Map<String, List<String>> gridPersonIdMap = getGridPersonIdMapFormCache();
        if (gridPersonIdMap.isEmpty()) {
            return;
        }
        // The person is removed from the first grid list that contains them; they are expected to
        // be in at most one list.
        for (Map.Entry<String, List<String>> personIdEntry : gridPersonIdMap.entrySet()) {
            if (personIdEntry.getValue().contains(personId)) {
                personIdEntry.getValue().remove(personId);
                break;
            }
        }
        String afterCalibratePath = personCardInfo.getCalibratePath().getAfterCard();
        // The target key is the number in brackets of the after path, for example "02" from "X
        // (02)"; it must equal the position-derived key used when the map was built, or the person
        // lands under a new key.
        String gridNumberAft = this.getGridNumberFormCalibratePath(afterCalibratePath);
        List<String> personIdsAft = gridPersonIdMap.get(gridNumberAft);
        if (CollectionUtils.isEmpty(personIdsAft)) {
            personIdsAft = new ArrayList<>(10);
            gridPersonIdMap.put(gridNumberAft, personIdsAft);
        }
        // Moved people go to the front of their new grid's list, so a grid card shows them first.
        personIdsAft.add(0, personId);
        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache();
        // With no card cache the method returns before writing either cache, so the grid-list
        // change above is discarded too.
        if (personCardInfoMap.isEmpty()) {
            return;
        }
        PersonCardInfo personCardInfoCache = personCardInfoMap.get(personId);
        // Only the path and the reason are copied; the other card fields stay as they were first
        // cached.
        personCardInfoCache.setCalibratePath(personCardInfo.getCalibratePath());
        personCardInfoCache.setReason(personCardInfo.getReason());

        // Both caches are written back as JSON, since the maps read from the cache are fresh
        // copies.
        this.getPageCache().put(CACHE_GRID_PERSON_ID_MAP, SerializationUtils.toJsonString(gridPersonIdMap));
        this.getPageCache().put(CACHE_PERSON_CARD_INFO_MAP, SerializationUtils.toJsonString(personCardInfoMap));
    }

    /**
     * Reads the card cache; parsing JSON as a plain Map leaves the values untyped, so each value
     * is serialized again and parsed as PersonCardInfo. A missing cache gives an empty map.
     */
    private Map<String, PersonCardInfo> getPersonCardInfoMapFormCache() {
        String personCardInfoMapCacheStr = this.getPageCache().get(CACHE_PERSON_CARD_INFO_MAP);
        if (HRStringUtils.isEmpty(personCardInfoMapCacheStr)) {
            return new HashMap<>(0);
        }
        Map<String, Object> personCardObjMap = SerializationUtils.fromJsonString(personCardInfoMapCacheStr, Map.class);
        Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(personCardObjMap.size());
        for (Map.Entry<String, Object> perEntry : personCardObjMap.entrySet()) {
            String value = SerializationUtils.toJsonString(perEntry.getValue());
            personCardInfoMap.put(perEntry.getKey(), SerializationUtils.fromJsonString(value, PersonCardInfo.class));
        }
        return personCardInfoMap;
    }

    /**
     * Returns a map freshly parsed from the JSON cache on each call, so changes persist only when
     * put back into the cache; a missing cache gives an empty map.
     */
    private Map<String, List<String>> getGridPersonIdMapFormCache() {
        String gridPersonIdMapCacheStr = this.getPageCache().get(CACHE_GRID_PERSON_ID_MAP);
        if (HRStringUtils.isEmpty(gridPersonIdMapCacheStr)) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(gridPersonIdMapCacheStr, Map.class);
    }

    /**
     * 仅初始化时调用，缓存等待校准人员信息
     *
     * @param onlineCalibrateData        在线校准数据
     * @param talentMap                  人才盘点地图
     * @param reviewObjectData           盘点数据
     * @param calibrateBeforeResultMap   校准前结果集
     * @param reviewObjectCalibrationHistory 历史校准信息
     */
    private Map<String, PersonCardInfo> cacheWaitGridPersonCardInfo(DynamicObject[] onlineCalibrateData,
                                                                    DynamicObject talentMap, DynamicObject[] reviewObjectData,
                                                                    Map<Long, String> calibrateBeforeResultMap,
                                                                    Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory) {
        // 缓存人员卡片信息，key:gridNumber, value:personId 格 ->ids 关系
        Map<String, List<String>> gridPersonIdMap = Maps.newHashMapWithExpectedSize(16);
        // 缓存卡片信息，key:personId, value:PersonCardInfo
        Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(reviewObjectData.length);
        // 缓存盘点对象 key:personId, value:reviewObjectData
        Map<Long, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjectData)
                .collect(Collectors.toMap(reviewObj -> reviewObj.getLong("person.id"), reviewObj -> reviewObj, (v1, v2) -> v2));
        // Builds one card per session row whose person has a pre-calibration position that yields
        // a grid number.
        for (DynamicObject calibrateDatum : onlineCalibrateData) {
            long personId = calibrateDatum.getLong("person.id");
            // Rows are matched to review objects by person id; when two objects share a person,
            // the later one was kept in the lookup map.
            DynamicObject reviewObject = reviewObjectMap.get(personId);
            long reviewObjectId = reviewObject.getLong("id");
            String calibrateBefore = calibrateBeforeResultMap.get(reviewObjectId);
            // People whose pre-calibration position yields no grid number get neither a grid entry
            // nor a card, so they do not appear on the board.
            String gridNumber = getCalibratePositionNumber(calibrateBefore);

            if (!HRStringUtils.isEmpty(gridNumber)) {
                List<String> personIdList = gridPersonIdMap.get(gridNumber);
                if (CollectionUtils.isEmpty(personIdList)) {
                    personIdList = Lists.newArrayListWithExpectedSize(10);
                    gridPersonIdMap.put(gridNumber, personIdList);
                }
                personIdList.add(String.valueOf(personId));


                String personName = calibrateDatum.getString("person.name");
                String personNumber = calibrateDatum.getString("person.number");
                String personHeadSculpture = calibrateDatum.getString("person.headsculpture");

                PersonCardInfo personCardInfo = new PersonCardInfo();
                personCardInfo.setPersonId(String.valueOf(personId));
                personCardInfo.setPersonName(personName);
                personCardInfo.setPersonNumber(personNumber);
                personCardInfo.setHeadSculpture(HRImageUrlUtil.getImageFullUrl(personHeadSculpture));
                personCardInfo.setCalibrated(false);
                CalibratePath calibratePath = new CalibratePath();
                // Before and after cards start equal, which marks the person as not yet moved.
                calibratePath.setBeforeCard(calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
                calibratePath.setAfterCard(calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
                personCardInfo.setCalibratePath(calibratePath);
                personCardInfo.setReason("");
                // 获取校准人员与盘点对象对应的盘点数据
                String adminOrgName = reviewObject.getString("adminorg.name");
                personCardInfo.setDepartment(adminOrgName);

                String jobName = getJobName(reviewObject);
                personCardInfo.setJob(HRStringUtils.isEmpty(jobName) ? "" : jobName);

                String superEvalName = getSuperEvalName(reviewObject);
                personCardInfo.setDirectSupervisor(superEvalName);

                List<PersonCardDimension> personCardDimensionList = setPerCardDimInfo(talentMap, reviewObject);

                PersonCardDimension[] personCardDimensions = personCardDimensionList.toArray(new PersonCardDimension[0]);
                personCardInfo.setPerCardDims(personCardDimensions);

                // Past calibrations of this review object become the card's history; with no
                // history the array is empty.
                List<Map<String, String>> hisList = reviewObjectCalibrationHistory.get(reviewObjectId);

                List<CalibratePathHis> calibratePathHisList = new ArrayList<>(10);
                if (hisList != null) {
                    // 组装历史校准记录
                    for (Map<String, String> hisMap : hisList) {
                        String sessionName = getStringData(hisMap.get("sessionName"));
                        String beforeCalibrate = getStringData(hisMap.get("beforeCalibrate"));
                        String calibrateResult = getStringData(hisMap.get("calibrateResult"));
                        String calibrateReason = getStringData(hisMap.get("calibrateReason"));
                        CalibratePathHis calibratePathHis = new CalibratePathHis();
                        calibratePathHis.setTitle(sessionName);
                        CalibratePath caliPath = new CalibratePath();
                        // History paths hold only the grid number of each position, not the full
                        // path text used on the current card.
                        caliPath.setBeforeCard(getCalibratePositionNumber(beforeCalibrate));
                        caliPath.setAfterCard(getCalibratePositionNumber(calibrateResult));
                        calibratePathHis.setCalibratePath(caliPath);
                        calibratePathHis.setReason(calibrateReason);

                        calibratePathHisList.add(calibratePathHis);
                    }
                }

                personCardInfo.setHistory(calibratePathHisList.toArray(new CalibratePathHis[0]));
                // 校准附件，默认为空
                personCardInfo.setCalibrateImg(new String[0]);

                personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
            }

        }

        // Both caches are replaced wholesale, so a rebuild drops any earlier board state in the
        // page cache.
        this.getPageCache().put(CACHE_GRID_PERSON_ID_MAP, SerializationUtils.toJsonString(gridPersonIdMap));
        this.getPageCache().put(CACHE_PERSON_CARD_INFO_MAP, SerializationUtils.toJsonString(personCardInfoMap));

        return personCardInfoMap;
    }

    /**
     * Turns null or empty into "", so history fields never carry null.
     */
    private String getStringData(String data) {
        if (HRStringUtils.isEmpty(data)) {
            return "";
        }
        return data;
    }

    /**
     * 获取盘点对象上级人员名称
     *
     * @param reviewObject 盘点对象
     * @return 直接上级
     */
    private static String getSuperEvalName(DynamicObject reviewObject) {
        // Names of all direct-supervisor entries joined with commas; no entries give "".
        DynamicObjectCollection superEvalCollection = reviewObject.getDynamicObjectCollection("supereval");
        return superEvalCollection.stream().map(superEval -> HRDyObjectPropUtil.getName(superEval.getDynamicObject("fbasedataid"))).collect(Collectors.joining(","));
    }

    /**
     * 设置人员卡片上维度信息
     * @param perCardDimObj 盘点地图
     * @param reviewObject 盘点对象
     * @return 维度信息
     */
    private List<PersonCardDimension> setPerCardDimInfo(DynamicObject perCardDimObj, DynamicObject reviewObject) {
        // 人员卡片维度设置，包含名字和维度数据
        DynamicObjectCollection perCardDimCollection = perCardDimObj.getDynamicObjectCollection("percarddim");
        // Called with the talent map entry before the session starts and with the session record
        // afterwards; both hold the percarddim setting of chosen dimensions.
        List<PersonCardDimension> personCardDimensionList = Lists.newArrayListWithExpectedSize(perCardDimCollection.size());

        if (!CollectionUtils.isEmpty(perCardDimCollection)) {
            // 人员卡片设置的维度id列表
            List<Long> perCardDimIds = perCardDimCollection.stream().map(perCardDim -> perCardDim.getLong("fbasedataid_id")).collect(Collectors.toList());
            // 维度数据
            DynamicObjectCollection dimensionEntryCollection = reviewObject.getDynamicObjectCollection("entryentity_dimension");
            // Dimensions follow the review object's entry order, keeping only those chosen for the
            // card; an empty card setting gives an empty list.
            for (DynamicObject dimensionEntry : dimensionEntryCollection) {
                DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
                long dimId = HRDyObjectPropUtil.getId(dimension);
                if (!perCardDimIds.contains(dimId)) {
                    continue;
                }
                String dimName = HRDyObjectPropUtil.getName(dimension);
                String dimensionValue = dimensionEntry.getString("dimensionvalue");

                PersonCardDimension personCardDimension = new PersonCardDimension();
                personCardDimension.setDimName(dimName);
                personCardDimension.setDimValue(dimensionValue);
                personCardDimensionList.add(personCardDimension);
            }
        }
        return personCardDimensionList;
    }

    /**
     * 获取盘点对象的岗位
     * @param reviewObject 盘点对象
     * @return 岗位
     */
    private static String getJobName(DynamicObject reviewObject) {
        // pospattern picks where the job name comes from: "0" the standard position, "1" the
        // position, "2" the job; any other value gives "".
        String posPattern = reviewObject.getString("pospattern");
        String jobName = "";
        switch (posPattern) {
            // 标准岗位
            case "0":
                jobName = reviewObject.getString("stdposition.name");
                break;
            // 岗位
            case "1":
                jobName = reviewObject.getString("position.name");
                break;
            // 职务或职务体系模式
            case "2":
                jobName = reviewObject.getString("job.name");
                break;
            default:
                break;
        }
        return jobName;
    }

    /**
     * 设置等待校准页初始信息
     *
     * @param onlineCalibrationInfo    在线校准信息
     * @param talentMapConfigInfo      人才盘点地图配置信息
     * @param personCardInfoMap        人员卡片信息
     */
    private void setWaitTalentMapInfo(OnlineCalibrationInfo onlineCalibrationInfo,  TalentMapConfigInfo talentMapConfigInfo,
                                      Map<String, PersonCardInfo> personCardInfoMap) {

        // Builds the not-started map: the axes and grid layout from the config, plus each grid's
        // people taken from the grid cache.
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
        talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
        talentMapInfo.setGridData(talentMapConfigInfo.getGridData());

        // Grids are emitted in block order and keyed by custom number; each grid lists its people
        // in cached order.
        List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
        int gridSize = gridBlocks.size();
        GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];
        Map<String, List<String>> gridPersonIdMap = this.getGridPersonIdMapFormCache();
        // If two blocks share a custom number, the first block's name is kept.
        Map<String, String> gridNameMap = gridBlocks.stream().collect(Collectors.toMap(GridBlockInfo::getCustomNumber, gridBlock -> gridBlock.getName().getText(), (v1, v2) -> v1));
        List<String> customNumberList = gridBlocks.stream().map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());

        for (int i = 0; i < gridSize; i++) {
            String gridNumber = customNumberList.get(i);
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(gridNumber);
            gridPersonInfo.setGridName(gridNameMap.get(gridNumber));

            List<String> personIdList = gridPersonIdMap.get(gridNumber);
            if (CollectionUtils.isEmpty(personIdList)) {
                personIdList = new ArrayList<>(0);
            }
            int calibrateSize = personIdList.size();
            List<PersonInfo> personInfoList = Lists.newArrayListWithExpectedSize(calibrateSize);
            for (int j = 0; j < calibrateSize; j++) {
                String personId = personIdList.get(j);
                PersonCardInfo personCardInfo = personCardInfoMap.get(personId);
                // Ids without a cached card are skipped, so a grid can show fewer people than its
                // id list holds.
                if (personCardInfo == null) {
                    continue;
                }
                PersonInfo personInfo = new PersonInfo();
                personInfo.setPersonId(String.valueOf(personId));
                personInfo.setPersonName(personCardInfo.getPersonName());
                personInfo.setPersonNumber(personCardInfo.getPersonNumber());
                personInfo.setHeadSculpture(personCardInfo.getHeadSculpture());
                // Before the session starts, everyone is uncalibrated and has an empty reason.
                personInfo.setCalibrated(false);
                personInfo.setCalibratePath(personCardInfo.getCalibratePath());
                personInfo.setReason("");
                personInfo.setDepartment(personCardInfo.getDepartment());
                personInfo.setJob(personCardInfo.getJob());
                personInfo.setDirectSupervisor(personCardInfo.getDirectSupervisor());
                personInfo.setPerCardDims(personCardInfo.getPerCardDims());
                personInfo.setHistory(personCardInfo.getHistory());
                personInfo.setCalibrateImg(personCardInfo.getCalibrateImg());
                personInfoList.add(personInfo);
            }
            gridPersonInfo.setPersonInfo(personInfoList.toArray(new PersonInfo[0]));

            gridPersonInfos[i] = gridPersonInfo;
        }

        talentMapInfo.setGridPersonInfo(gridPersonInfos);

        onlineCalibrationInfo.setTalentMapInfo(talentMapInfo);
    }

    /**
     * 设置待校准页看板信息
     * @param onlineCalibrationInfo 在线校准信息
     * @param talentMapConfigInfo   人才盘点地图信息
     * @param calibrateBeforeResultMap   校准前结果集
     */
    private void setWaitCalibrateBoardInfo(OnlineCalibrationInfo onlineCalibrationInfo,
                                           TalentMapConfigInfo talentMapConfigInfo,
                                           Map<Long, String> calibrateBeforeResultMap) {
        // Computes suggested and pre-calibration ratios per grid for the not-started board; the
        // calibrated ratio is fixed at "0.00%".
        Collection<String> calibrateBeforeResult = calibrateBeforeResultMap.values();
        // Counts non-empty pre-calibration positions per grid number; empty positions are left out
        // of both the counts and the total.
        Map<String, List<String>> beforeResultSizeMap = calibrateBeforeResult.stream().
                filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(this::getCalibratePositionNumber));
        int allSize = (int)calibrateBeforeResult.stream().filter(HRStringUtils::isNotEmpty).count();

        CalibrateBoardInfo calibrateBoardInfo = new CalibrateBoardInfo();
        // 获取格子自定义编码
        Map<String, String> customNumberMap = talentMapConfigInfo.getGridData().getGridBlocks().stream()
                .collect(Collectors.toMap(GridBlockInfo::getNumber, GridBlockInfo::getCustomNumber, (v1, v2) -> v2));

        // The loop length comes from the ratio array, while grid numbers come from the block list
        // by index, so the ratio array is expected to have no more entries than there are blocks.
        MapBlockRatioInfo[] ratioInfos = talentMapConfigInfo.getDistributionRatio().getValues();
        int gridSize = ratioInfos.length;

        // 格子自定义编码 和 比例的map
        Map<String, String> radioInfoMap = Arrays.stream(ratioInfos).collect(Collectors
                .toMap(info -> customNumberMap.get(info.getGridBlockNo()), MapBlockRatioInfo::getRatio, (v1, v2) -> v1));
        // 获取格子自定义编码 的有序集合
        List<String> customNumberList = talentMapConfigInfo.getGridData().getGridBlocks().stream().map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());

        CalibrateBoardItemInfo[] data = new CalibrateBoardItemInfo[gridSize];
        for (int i = 0; i < gridSize; i++) {
            CalibrateBoardItemInfo boardItemInfo = new CalibrateBoardItemInfo();
            String gridNumber = customNumberList.get(i);
            boardItemInfo.setGridNumber(gridNumber);
            // 设置建议占比
            String adviseRatioStr = radioInfoMap.get(gridNumber);
            // The suggested ratio comes from the config string for this grid, for example "20%"
            // shown as "20.00%".
            boardItemInfo.setAdviseRatio(this.formatPercentData(adviseRatioStr));

            // 设置校准前占比
            BigDecimal beforeRadio = BigDecimal.ZERO;
            List<String> beforeSize = beforeResultSizeMap.get(gridNumber);
            if (!CollectionUtils.isEmpty(beforeSize)) {
                // For example, 3 of 9 positioned people in grid "01" gives 3/9, rounded half-up to
                // 0.3333 and shown as "33.33%"; a non-empty list means the total is at least 1.
                beforeRadio = new BigDecimal(beforeSize.size()).divide(new BigDecimal(allSize), 4, RoundingMode.HALF_UP);
            }
            boardItemInfo.setBeforeRatio(this.formatPercentData(beforeRadio));

            // 已校准得占比
            boardItemInfo.setAfterRatio("0.00%");

            data[i] = boardItemInfo;
        }
        calibrateBoardInfo.setData(data);
        onlineCalibrationInfo.setCalibrateBoard(calibrateBoardInfo);
    }

    /**
     * 获取人才盘点地图数据信息
     *
     * @param calibrateSessionId 校准轮次单据id
     *
     * @return 人才盘点地图信息
     */
    private TalentMapConfigInfo getTalentMapInfoData(Long calibrateSessionId) {
        // 获取人才盘点地图数据
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        // Returns null when the session has no stored map config; otherwise the axis names are
        // replaced by the session's x and y dimension names.
        String talentMapConfig = calibrateSession.getString("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(talentMapConfig)) {
            return null;
        }
        TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(talentMapConfig, TalentMapConfigInfo.class);
        String xAxisDimName = calibrateSession.getString("xaxisdim.name");
        String yAxisDimName = calibrateSession.getString("yaxisdim.name");
        mapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        mapConfigInfo.getyAxisInfo().setName(yAxisDimName);
        return mapConfigInfo;
    }

    /**
     * 获取左侧列表信息
     *
     * @return 当前列表在线校准的信息
     */
    private List<Long> getCurrentIdsFromList() {
        // Primary keys of all rows the list control currently holds, parsed as long.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        return currentListAllRowCollection.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
    }

    /**
     * 仅初始化时调用，缓存人员信息
     *
     * @param talentMapConfigInfo 人才盘点地图信息
     * @param calibrateSession   校准轮次
     * @param onlineCalibrateData 在线校准数据
     *
     * @return 人员卡片配置信息, key: personid, value:PersonCardInfo
     */
    private Map<String, PersonCardInfo> cacheGridPersonCardInfo(TalentMapConfigInfo talentMapConfigInfo,
                                                                DynamicObject calibrateSession, DynamicObject[] onlineCalibrateData) {
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        // Missing ids or no rows return an empty map without writing the caches, so any earlier
        // cache values stay in place.
        if (activityIdObj == null || sessionIdObj == null) {
            return new HashMap<>(0);
        }
        if (onlineCalibrateData.length == 0) {
            return new HashMap<>(0);
        }

        // Only rows with a pre-calibration position take part in the board.
        List<DynamicObject> calibratedData = Arrays.stream(onlineCalibrateData)
                .filter(calibrateData -> HRStringUtils.isNotEmpty(calibrateData.getString("calibratebefore")))
                .collect(Collectors.toList());
        List<Long> reviewObjectIds = calibratedData.stream().map(calibrated -> calibrated.getLong("reviewobject.id")).collect(Collectors.toList());
        Object talentMapId = calibrateSession.get("talentmap");
        // A session without a talent map passes an empty string to the history query.
        if (talentMapId == null) {
            talentMapId = "";
        }
        long sessionId = Long.parseLong(sessionIdObj.toString());

        // 获取校准历史记录
        Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory = calibrationApplicationService.queryCalibrationHistory(sessionId, talentMapId.toString(), reviewObjectIds);

        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjectIds);
        // Without review objects an empty map is returned, and again nothing is cached.
        if (HRArrayUtils.isEmpty(reviewObjectData)) {
            return new HashMap<>(0);
        }
        // 缓存盘点对象 key:personId, value:reviewObjectData
        Map<Long, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjectData)
                .collect(Collectors.toMap(reviewObj -> reviewObj.getLong("person.id"), reviewObj -> reviewObj, (v1, v2) -> v2));

        // 缓存人员卡片信息，key:gridNumber, value:personId 格 ->ids 关系
        int gridSize = talentMapConfigInfo.getGridData().getGridBlocks().size();
        Map<String, List<String>> gridPersonIdMap = Maps.newHashMapWithExpectedSize(gridSize);
        // 缓存卡片信息，key:personId, value:PersonCardInfo
        Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(calibratedData.size());

        for (DynamicObject calibrateDatum : calibratedData) {
            long reviewObjectId = calibrateDatum.getLong("reviewobject.id");
            long personId = calibrateDatum.getLong("person.id");
            String personIdStr = String.valueOf(personId);
            String calibrateResult = calibrateDatum.getString("calibrateresult");
            String calibrateBefore = calibrateDatum.getString("calibratebefore");

            // 判断是否有临时校准数据
            PersonCardInfo personCardInfo = null;
            // The pending map is read from the cache and deserialized again for each row.
            String tempCalInfoStr = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
            if (HRStringUtils.isNotEmpty(tempCalInfoStr)) {
                // A pending move overrides the stored result and before values and is written back
                // onto the row, so setCalibratedPerson and setTalentMapInfo, which run later on
                // the same rows, see the unsaved move.
                Map<String, PersonCardInfo> tempCalInfoMap = (Map)SerializationUtils.deSerializeFromBase64(tempCalInfoStr);
                personCardInfo = tempCalInfoMap.get(personIdStr);
                if (personCardInfo != null) {
                    calibrateResult = calibrationApplicationService.transCalibratePathToPosition(personCardInfo.getCalibratePath().getAfterCard());
                    calibrateBefore = calibrationApplicationService.transCalibratePathToPosition(personCardInfo.getCalibratePath().getBeforeCard());
                    calibrateDatum.set("calibrateresult", calibrateResult);
                    calibrateDatum.set("calibratebefore", calibrateBefore);
                }
            }

            // The grid comes from the result when one is set, otherwise from the pre-calibration
            // position; for example, before "01-1" and result "02-3" place the person in grid
            // "02".
            String calibrateGridNumber = HRStringUtils.isEmpty(calibrateResult) ? calibrateBefore : calibrateResult;
            String gridNumber = getCalibratePositionNumber(calibrateGridNumber);

            // 格子编码为空，则不展示
            if (HRStringUtils.isEmpty(gridNumber)) {
                // Rows whose position yields no grid number are not shown and get no card.
                continue;
            }

            List<String> personIdList = gridPersonIdMap.get(gridNumber);
            if (CollectionUtils.isEmpty(personIdList)) {
                personIdList = Lists.newArrayListWithExpectedSize(10);
                gridPersonIdMap.put(gridNumber, personIdList);
            }
            personIdList.add(personIdStr);
            // A pending card is cached exactly as it came from the control, without rebuilding its
            // other fields.
            if (personCardInfo != null) {
                personCardInfoMap.put(personIdStr, personCardInfo);
                continue;
            }

            String personName = calibrateDatum.getString("person.name");
            String personNumber = calibrateDatum.getString("person.number");
            String personHeadSculpture = calibrateDatum.getString("person.headsculpture");
            String calibrateReason = calibrateDatum.getString("calibratereason");

            personCardInfo = new PersonCardInfo();
            personCardInfo.setPersonId(personIdStr);
            personCardInfo.setPersonName(personName);
            personCardInfo.setPersonNumber(personNumber);
            personCardInfo.setHeadSculpture(HRImageUrlUtil.getImageFullUrl(personHeadSculpture));
            // A person counts as calibrated when a result exists and differs from the before
            // value.
            personCardInfo.setCalibrated(HRStringUtils.isNotEmpty(calibrateResult) && !HRStringUtils.equals(calibrateBefore, calibrateResult));
            CalibratePath calibratePath = new CalibratePath();
            calibratePath.setBeforeCard(calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
            // The after card falls back to the before position while no result is stored.
            calibratePath.setAfterCard(calibrationApplicationService.transCalibratePositionToPath(HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore));
            personCardInfo.setCalibratePath(calibratePath);
            personCardInfo.setReason(calibrateReason);

            // 获取校准人员与盘点对象对应的盘点数据
            DynamicObject reviewObject = reviewObjectMap.get(personId);
            String adminOrgName = reviewObject.getString("adminorg.name");

            String jobName = getJobName(reviewObject);
            personCardInfo.setDepartment(adminOrgName);
            personCardInfo.setJob(HRStringUtils.isEmpty(jobName) ? "" : jobName);

            String superEvalName = getSuperEvalName(reviewObject);
            personCardInfo.setDirectSupervisor(superEvalName);

            // On a running session the card dimensions come from the session's own percarddim
            // setting.
            List<PersonCardDimension> personCardDimensionList = setPerCardDimInfo(calibrateSession, reviewObject);

            PersonCardDimension[] personCardDimensions = personCardDimensionList.toArray(new PersonCardDimension[0]);
            personCardInfo.setPerCardDims(personCardDimensions);

            List<Map<String, String>> hisList = reviewObjectCalibrationHistory.get(reviewObjectId);

            List<CalibratePathHis> calibratePathHisList = new ArrayList<>(10);
            if (hisList != null) {
                // 组装历史校准记录
                for (Map<String, String> hisMap : hisList) {
                    String sessionName = getStringData(hisMap.get("sessionName"));
                    String beforeCalibrateHis = getStringData(hisMap.get("beforeCalibrate"));
                    String calibrateResultHis = getStringData(hisMap.get("calibrateResult"));
                    String calibrateReasonHis = getStringData(hisMap.get("calibrateReason"));
                    CalibratePathHis calibratePathHis = new CalibratePathHis();
                    calibratePathHis.setTitle(sessionName);
                    CalibratePath caliPath = new CalibratePath();
                    caliPath.setBeforeCard(getCalibratePositionNumber(beforeCalibrateHis));
                    caliPath.setAfterCard(getCalibratePositionNumber(calibrateResultHis));
                    calibratePathHis.setCalibratePath(caliPath);
                    calibratePathHis.setReason(calibrateReasonHis);

                    calibratePathHisList.add(calibratePathHis);
                }
            }

            personCardInfo.setHistory(calibratePathHisList.toArray(new CalibratePathHis[0]));
            // 校准附件，默认为空
            personCardInfo.setCalibrateImg(new String[0]);

            personCardInfoMap.put(personIdStr, personCardInfo);
        }

        // Both caches are replaced with what this build produced.
        this.getPageCache().put(CACHE_GRID_PERSON_ID_MAP, SerializationUtils.toJsonString(gridPersonIdMap));
        this.getPageCache().put(CACHE_PERSON_CARD_INFO_MAP, SerializationUtils.toJsonString(personCardInfoMap));

        return personCardInfoMap;
    }

    /**
     * 设置人才盘点图信息
     *
     * @param onlineCalibrationInfo 在线校准信息
     * @param talentMapConfigInfo   人才盘点地图配置信息
     * @param onlineCalibrateData   在线校准原始数据
     * @param personCardInfoMap     人员卡片map
     */
    private void setTalentMapInfo(OnlineCalibrationInfo onlineCalibrationInfo,
                                  TalentMapConfigInfo talentMapConfigInfo, DynamicObject[] onlineCalibrateData,
                                  Map<String, PersonCardInfo> personCardInfoMap) {

        // Builds the running map: the axes and grid layout from the config, plus each grid's
        // people grouped from the session rows.
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
        talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
        talentMapInfo.setGridData(talentMapConfigInfo.getGridData());

        List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
        int gridSize = gridBlocks.size();
        GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];

        // 缓存人员卡片信息，key:gridNumber, value:calibrateData 格子上 ->人员 关系
        Map<String, List<DynamicObject>> onlineCalibrateDataMap = Maps.newHashMapWithExpectedSize(gridSize);
        // Rows are grouped by the grid of result-or-before; after the pending overlay this
        // grouping reflects unsaved moves as well.
        for (DynamicObject calibrateDatum : onlineCalibrateData) {
            String calibrateBefore = calibrateDatum.getString("calibratebefore");

            if (!HRStringUtils.isEmpty(calibrateBefore)) {
                String calibrateResult = calibrateDatum.getString("calibrateresult");
                String calibrateGridNumber = HRStringUtils.isEmpty(calibrateResult) ? calibrateBefore : calibrateResult;
                String gridNumber = getCalibratePositionNumber(calibrateGridNumber);
                if (HRStringUtils.isEmpty(gridNumber)) {
                    continue;
                }
                List<DynamicObject> calibrateDataList = onlineCalibrateDataMap.get(gridNumber);
                if (CollectionUtils.isEmpty(calibrateDataList)) {
                    calibrateDataList = Lists.newArrayListWithExpectedSize(10);
                    onlineCalibrateDataMap.put(gridNumber, calibrateDataList);
                }
                calibrateDataList.add(calibrateDatum);
            }
        }


        // If two blocks share a custom number, the first block's name is kept.
        Map<String, String> gridNameMap = gridBlocks.stream().collect(Collectors.toMap(GridBlockInfo::getCustomNumber, gridBlock -> gridBlock.getName().getText(), (v1, v2) -> v1));
        List<String> customNumberList = gridBlocks.stream().map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());

        for (int i = 0; i < gridSize; i++) {
            String gridNumber = customNumberList.get(i);
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(gridNumber);
            gridPersonInfo.setGridName(gridNameMap.get(gridNumber));

            List<DynamicObject> calibrateDataList = onlineCalibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = new ArrayList<>(0);
            }
            int calibrateSize = calibrateDataList.size();
            List<PersonInfo> personInfoList = Lists.newArrayListWithExpectedSize(calibrateSize);
            // Within a grid, people follow the row order, not the order in the grid cache.
            for (DynamicObject calibrateData : calibrateDataList) {
                long personId = calibrateData.getLong("person.id");

                // Rows without a cached card, such as those whose review object was not found, are
                // skipped.
                PersonCardInfo personCardInfo = personCardInfoMap.get(String.valueOf(personId));
                if (personCardInfo == null) {
                    continue;
                }
                PersonInfo personInfo = new PersonInfo();
                personInfo.setPersonId(String.valueOf(personId));
                personInfo.setPersonName(personCardInfo.getPersonName());
                personInfo.setPersonNumber(personCardInfo.getPersonNumber());
                personInfo.setHeadSculpture(personCardInfo.getHeadSculpture());
                personInfo.setDepartment(personCardInfo.getDepartment());
                personInfo.setJob(personCardInfo.getJob());
                personInfo.setDirectSupervisor(personCardInfo.getDirectSupervisor());
                // Calibrated flag, path and reason are copied from the cached card, so pending
                // moves show as in the control.
                personInfo.setCalibrated(personCardInfo.isCalibrated());
                personInfo.setPerCardDims(personCardInfo.getPerCardDims());
                personInfo.setCalibratePath(personCardInfo.getCalibratePath());
                personInfo.setReason(personCardInfo.getReason());
                personInfo.setHistory(personCardInfo.getHistory());
                personInfo.setCalibrateImg(personCardInfo.getCalibrateImg());
                personInfoList.add(personInfo);
            }
            gridPersonInfo.setPersonInfo(personInfoList.toArray(new PersonInfo[0]));

            gridPersonInfos[i] = gridPersonInfo;
        }

        talentMapInfo.setGridPersonInfo(gridPersonInfos);

        onlineCalibrationInfo.setTalentMapInfo(talentMapInfo);
    }

    /**
     * 返回校准落位的格子编号 ‘01-2’ -> ‘01’
     *
     * @param calibratePosition 校准位置
     *
     * @return 格子编号
     */
    private String getCalibratePositionNumber(String calibratePosition) {
        // Returns the text before the single dash; for example "01-2" gives "01", while "01" or
        // "01-2-3" give "".
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        String[] split = calibratePosition.trim().split("-");
        if (split.length != 2) {
            return "";
        }
        return split[0];
    }

    /**
     * 返回格子编号 '职业稳定员工 (02)'-> 02
     *
     * @param calibratePath 格子路径
     *
     * @return 格子编号
     */
    private String getGridNumberFormCalibratePath(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        // Splits on either bracket; "X (02)" gives ["X ", "02"] because trailing empty pieces are
        // dropped, so "02" is returned, and text without exactly one bracketed part gives "".
        String[] split = calibratePath.trim().split("[()]");
        if (split.length != 2) {
            return "";
        }
        return split[1];
    }

    /**
     * 设置已校准人员信息
     *
     * @param onlineCalibrationInfo 在线校准信息
     * @param onlineCalibrateData   在线校准原始数据
     * @param personCardInfoMap     人员卡片map
     */
    private void setCalibratedPerson(OnlineCalibrationInfo onlineCalibrationInfo, DynamicObject[] onlineCalibrateData,
                                     Map<String, PersonCardInfo> personCardInfoMap) {
        // Calibrated rows are those whose trimmed result is non-empty and differs from the trimmed
        // before value; their order follows the rows.
        List<DynamicObject> calibratedData = Arrays.stream(onlineCalibrateData)
                .filter(calibrateData -> HRStringUtils.isNotEmpty(calibrateData.getString("calibrateresult").trim())
                        && !HRStringUtils.equals(calibrateData.getString("calibrateresult").trim(), calibrateData.getString("calibratebefore").trim()))
                .collect(Collectors.toList());
        // With no calibrated rows an empty array is set rather than leaving the field unset.
        if (calibratedData.isEmpty()) {
            onlineCalibrationInfo.setCalibratedPerson(new CalibratePerson[0]);
            return;
        }

        int size = calibratedData.size();
        List<CalibratePerson> calibratePersonList = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            DynamicObject onlineCalibrate = calibratedData.get(i);
            long personId = onlineCalibrate.getLong("person.id");

            PersonCardInfo personCardInfo = personCardInfoMap.get(String.valueOf(personId));
            // Rows without a cached card are left out of the calibrated list.
            if (personCardInfo == null) {
                continue;
            }
            CalibratePerson calibratePerson = new CalibratePerson();
            calibratePerson.setPersonId(String.valueOf(personId));
            calibratePerson.setPersonName(personCardInfo.getPersonName());
            calibratePerson.setPersonNumber(personCardInfo.getPersonNumber());
            calibratePerson.setHeadSculpture(personCardInfo.getHeadSculpture());
            calibratePerson.setDepartment(personCardInfo.getDepartment());
            calibratePerson.setJob(personCardInfo.getJob());
            calibratePerson.setDirectSupervisor(personCardInfo.getDirectSupervisor());
            calibratePerson.setCalibrated(personCardInfo.isCalibrated());
            calibratePerson.setPerCardDims(personCardInfo.getPerCardDims());
            calibratePerson.setCalibratePath(personCardInfo.getCalibratePath());
            calibratePerson.setReason(personCardInfo.getReason());
            calibratePerson.setHistory(personCardInfo.getHistory());
            calibratePersonList.add(calibratePerson);
        }

        onlineCalibrationInfo.setCalibratedPerson(calibratePersonList.toArray(new CalibratePerson[0]));
    }

    /**
     * 设置在线校准看板
     *
     * @param onlineCalibrationInfo 在线校准信息
     * @param talentMapConfigInfo   人才盘点地图信息
     * @param onlineCalibrateData   校准数据
     */
    private void setCalibrateBoardInfo(OnlineCalibrationInfo onlineCalibrationInfo,
                                       TalentMapConfigInfo talentMapConfigInfo,
                                       DynamicObject[] onlineCalibrateData) {
        // Computes the suggested, pre-calibration and current ratios per grid for the running
        // board, using the grid cache for the current placement.
        CalibrateBoardInfo calibrateBoardInfo = new CalibrateBoardInfo();
        // 获取格子自定义编码
        Map<String, String> customNumberMap = talentMapConfigInfo.getGridData().getGridBlocks().stream()
                .collect(Collectors.toMap(GridBlockInfo::getNumber, GridBlockInfo::getCustomNumber, (v1, v2) -> v2));

        MapBlockRatioInfo[] ratioInfos = talentMapConfigInfo.getDistributionRatio().getValues();
        int gridSize = ratioInfos.length;

        // 格子自定义编码 和 比例的map
        Map<String, String> radioInfoMap = Arrays.stream(ratioInfos).collect(Collectors
                .toMap(info -> customNumberMap.get(info.getGridBlockNo()), MapBlockRatioInfo::getRatio, (v1, v2) -> v1));
        // 获取格子自定义编码 至 校准前得有序集合
        Map<String, List<String>> beforeResultSizeMap = Arrays.stream(onlineCalibrateData)
                .map(calibrateData -> calibrateData.getString("calibratebefore"))
                .filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(this::getCalibratePositionNumber));

        // 从缓存中获取 格子 正在校准人员的比率
        Map<String, List<String>> gridPersonIdMap = getGridPersonIdMapFormCache();
        // The total is the number of person ids in the grid cache, that is the people placed on
        // the board, and it is the denominator of both ratios below.
        Collection<List<String>> personIdCollection = gridPersonIdMap.values();
        List<String> allIds = Lists.newArrayListWithExpectedSize(10);
        for (List<String> idList : personIdCollection) {
            allIds.addAll(idList);
        }

        int allPersonSize = allIds.size();

        // 获取格子自定义编码 的有序集合
        List<String> customNumberList = talentMapConfigInfo.getGridData().getGridBlocks().stream().map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());

        CalibrateBoardItemInfo[] data = new CalibrateBoardItemInfo[gridSize];
        for (int i = 0; i < gridSize; i++) {
            CalibrateBoardItemInfo boardItemInfo = new CalibrateBoardItemInfo();
            String gridNumber = customNumberList.get(i);
            boardItemInfo.setGridNumber(gridNumber);
            // 设置建议占比
            String adviseRatioStr = radioInfoMap.get(gridNumber);
            boardItemInfo.setAdviseRatio(this.formatPercentData(adviseRatioStr));

            // 设置校准前占比
            BigDecimal beforeRadio = BigDecimal.ZERO;
            List<String> beforeSize = beforeResultSizeMap.get(gridNumber);
            if (!CollectionUtils.isEmpty(beforeSize)) {
                // For example, with 10 people placed, 3 whose before position is in grid "01" and
                // 4 now in "01", the ratios are 30.00% before and 40.00% after.
                beforeRadio = new BigDecimal(beforeSize.size()).divide(new BigDecimal(allPersonSize), 4, RoundingMode.HALF_UP);
            }
            boardItemInfo.setBeforeRatio(this.formatPercentData(beforeRadio));

            // 从缓存中获取 母格子 正在校准人员的比较
            List<String> perIds = gridPersonIdMap.get(gridNumber);
            BigDecimal afterRadio = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(perIds)) {
                // The current ratio uses the cached grid lists, which already include pending
                // moves.
                afterRadio = new BigDecimal(perIds.size()).divide(new BigDecimal(allPersonSize), 4, RoundingMode.HALF_UP);
            }
            // 已校准得占比
            boardItemInfo.setAfterRatio(this.formatPercentData(afterRadio));

            data[i] = boardItemInfo;
        }
        calibrateBoardInfo.setData(data);
        onlineCalibrationInfo.setCalibrateBoard(calibrateBoardInfo);
    }

    /**
     * 格式化百分比数据 xx.xx%
     * @param percent 百分比数据
     *
     * @return 框式化的百分比数据
     */
    private String formatPercentData(String percent) {
        // Uses the default locale's percent format with exactly two decimals and no grouping; a
        // string such as "20%" parses to 0.2 and prints as "20.00%", and text the parser rejects
        // gives "".
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        String result;
        try {
            Number number = numberFormat.parse(percent);
            result = numberFormat.format(number.doubleValue());
        } catch (ParseException exp) {
            result = "";
        }
        return result;
    }

    /**
     * Same format for a fraction; for example 0.3333 prints as "33.33%" and zero as "0.00%".
     */
    private String formatPercentData(BigDecimal percent) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(percent.doubleValue());
    }

    /**
     * 展示人员卡片信息
     *
     * @param personCardInfo 人员卡片信息
     */
    private void showPersonCardInfoView(PersonCardInfo personCardInfo) {
        // The card is sent under the getPersonCardInfo event name; nothing is sent when the
        // control is absent.
        CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = getCustomEventParams(EVENT_NAME_GET_PERSON_CARD_INFO);
        mapData.put("data", personCardInfo);
        gridControl.setData(mapData);
    }

    /**
     * 展示格子卡片信息
     *
     * @param gridCardInfo 格子卡片信息
     */
    private void showGridCardInfoView(GridCardInfo gridCardInfo) {
        // The grid card is sent under the getGridCardInfo event name; nothing is sent when the
        // control is absent.
        CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = getCustomEventParams(EVENT_NAME_GET_GRID_CARD_INFO);
        mapData.put("data", gridCardInfo);
        gridControl.setData(mapData);
    }


    /**
     *  构建CustomEventArgs常用参数
     *
     * @param eventName 事件名字
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> getCustomEventParams(String eventName) {
        // Common envelope for every message this plugin sends to the control: a 200 code, a
        // success flag, the event name, an "init" status and the current time in milliseconds.
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", "init");
        mapData.put("times", System.currentTimeMillis());
        // 可编辑，显示保存；只读，不显示保存
        mapData.put("pageStatus", "edit");
        // The page status follows isEditable, so building each message runs the permission check
        // and the session rules again.
        if (!this.isEditable()) {
            mapData.put("pageStatus", "view");
        }
        return mapData;
    }

    /**
     * 是否可编辑
     * @return true:可编辑,false:不可编辑
     */
    private boolean isEditable() {
        // Editable only when the page was not opened with pageStatus "view", the user holds the
        // checked permission item on oatr_onlinecalibration, and the session rules report no
        // errors.
        String pageStatus = (String)this.getView().getFormShowParameter().getCustomParam("pageStatus");
        if (HRStringUtils.equals(pageStatus, "view")) {
            return false;
        }
        boolean hasObjectPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "4715a0df000000ac");
        if (!hasObjectPerm) {
            return false;
        }

        // 校验在线校准规则
        List<String> errorMsg = onlineCalibrationFormService.validateCalibrate(this);
        // Any session-rule error makes the page read-only, which also hides saving in the control.
        return errorMsg.isEmpty();
    }

    /**
     * 展示筛选部分
     */
    private void showFilterFlexView() {
        // Caches the person ids of the whole session, not just the list's current rows, to
        // restrict the person picker in the filter pane.
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj != null) {
            long sessionId = Long.parseLong(sessionIdObj.toString());
            DynamicObject[] onlineCalibrationData = onlineCalibrationQueryService.getOnlineCalibrationOriginalData(sessionId);
            List<Long> calibrationPersonIds = Arrays.stream(onlineCalibrationData).map(data -> data.getLong("person.id")).collect(Collectors.toList());
            this.getPageCache().put(CACHE_PERSON_ID_OF_CALIBRATION, SerializationUtils.toJsonString(calibrationPersonIds));
        }

        // The pane is created only once; later loads only refresh its fieldFilter parameter on the
        // existing view and cache it again.
        if (this.getPageCache().get("filterFlexPageId") != null) {
            String filterFlexPageId = this.getPageCache().get("filterFlexPageId");
            IFormView filterView = this.getView().getView(filterFlexPageId);
            if (filterView != null) {
                Map<String, List<QFilter>> fieldFilter = this.getFieldF7Filter();
                filterView.getFormShowParameter().setCustomParam("fieldFilter", SerializationUtils.serializeToBase64(fieldFilter));
                filterView.cacheFormShowParameter();
            }
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // The page id is taken and cached before the form is shown, so later calls and
        // getListQueryFilters can find the pane by that id.
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("filterFlexPageId", pageId);

        formShowParameter.setFormId("oatr_onlinecalfilter");
        formShowParameter.setShowTitle(false);
        // The pane opens inside the custom control without a title; the elementId carries this
        // page's id so the control can find its container.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("customcontrolap");
        Map<String, String> customParams = Maps.newHashMapWithExpectedSize(1);
        customParams.put("elementId", "calibrate-filter-container-" + this.getView().getPageId());

        formShowParameter.getOpenStyle().setCustParam(customParams);
        Map<String, List<QFilter>> fieldFilter = this.getFieldF7Filter();
        formShowParameter.setCustomParam("fieldFilter", SerializationUtils.serializeToBase64(fieldFilter));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取筛选部分字段的过滤条件
     * @return Map<String, List<QFilter>>
     */
    private Map<String, List<QFilter>> getFieldF7Filter() {
        // Only the person field gets a filter, limiting it to session people; with no cached ids
        // the map is empty.
        Map<String, List<QFilter>> fieldFilter = Maps.newHashMapWithExpectedSize(2);
        String personIdOfCalibrationString = this.getPageCache().get(CACHE_PERSON_ID_OF_CALIBRATION);
        if (HRStringUtils.isEmpty(personIdOfCalibrationString)) {
            return fieldFilter;
        }
        List<Long> personIds = SerializationUtils.fromJsonString(personIdOfCalibrationString, List.class);
        // The person filter is an "in" condition on id over the cached list.
        fieldFilter.computeIfAbsent("person", k -> Lists.newArrayListWithExpectedSize(1)).add(new QFilter("id", "in", personIds));
        return fieldFilter;
    }

    /**
     * 筛选部分为 过滤操作 或者 重置操作 提供 fieldFilter
     *
     * @param opName 操作名字
     *
     * @return list<QFilter>
     */
    private List<QFilter> getListQueryFilters(String opName) {
        // Turns the filter pane's values into list filters, or clears the pane when opName is the
        // reset operation.
        Map<String, String> filterFieldMapping = this.getFilterFieldMapping();
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(filterFieldMapping.size());
        String filterFlexPageId = this.getPageCache().get("filterFlexPageId");
        IFormView filterView = this.getView().getView(filterFlexPageId);
        // With no pane open there is nothing to read, so the list gets an empty filter list.
        if (HRStringUtils.isEmpty(filterFlexPageId) || filterView == null) {
            return filters;
        }
        IDataModel filterModel = filterView.getModel();
        for (Map.Entry<String, String> entry : filterFieldMapping.entrySet()) {
            String filterField = entry.getKey();
            String listField = entry.getValue();
            // Reset clears each mapped pane field and adds no filter.
            if (StringUtils.equals(opName, OP_RESET_FILTER)) {
                filterModel.setValue(filterField, null);
            } else {
                IDataEntityProperty property = filterModel.getProperty(filterField);
                // Only multi-select basedata fields produce filters, one "in" filter of the
                // selected ids per field; an empty selection is skipped, so an all-empty pane
                // gives no filters.
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection baseDataCollection = (DynamicObjectCollection)filterModel.getValue(filterField);
                    if (CollectionUtils.isEmpty(baseDataCollection)) {
                        continue;
                    }
                    List<Long> baseDataIdList = Lists.newArrayListWithExpectedSize(baseDataCollection.size());
                    for (DynamicObject baseData : baseDataCollection) {
                        DynamicObject baseDataValue = baseData.getDynamicObject("fbasedataid");
                        baseDataIdList.add(baseDataValue.getLong("id"));
                    }
                    filters.add(new QFilter(listField, "in", baseDataIdList));
                }
            }
        }
        return filters;
    }

    /**
     * 获取校准名册页面 和 筛选部分字段对应关系
     * @return Map<String, String> key：筛选部分字段，value ：校准名册页面字段
     */
    private Map<String, String> getFilterFieldMapping() {
        // Pane field to list field; the linked map keeps person before adminorg in the built
        // filter list.
        Map<String, String> filterFieldMapping = Maps.newLinkedHashMapWithExpectedSize(3);
        filterFieldMapping.put("person", "person.id");
        filterFieldMapping.put("adminorg", "reviewobject.adminorg.id");
        return filterFieldMapping;
    }

    /**
     * 获取在线校准自动保存参数
     * @return 在线校准自动保存参数
     */
    private boolean getIsAutoSaveParam() {
        // Reads the "isautosave" app parameter for the current request's org through the parameter
        // cache.
        AppParam appParam = new AppParam("32J2T2KEXE6T", RequestContext.get().getOrgId());
        Boolean paramIsAutoSave = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isautosave");
        // A missing parameter counts as auto-save off.
        return paramIsAutoSave == null ? false : paramIsAutoSave;
    }
}
