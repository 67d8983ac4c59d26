/*
 * Serves the online calibration page. Each call re-reads the session and activity using ids from
 * the page's custom parameters, and reads the person-to-calibration-row mapping from JSON in the
 * page cache, so no per-page state is held in fields. Validation methods only return messages, and
 * the caller decides whether to show them or go on to write. Writes save calibration rows one at a
 * time; a separate call then stamps the session's modify time and sets a modifier on adjusted
 * review objects that have none.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 在线校准页面的表单服务：整页规则校验（决定可编辑/只读）、人员校验、写入调整结果。
 * 页面参数 activityId/calSessionId，页面缓存 personIdToOnlineCalId（卡片视图写入的人员id到在线校准id的映射）。
 */
public class OnlineCalibrationFormService {
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Provides the admin-or-organizer check and the conversion from card path to stored position.
     */
    private final OnlineCalibrationApplicationService applicationService = ServiceFactory.getService(OnlineCalibrationApplicationService.class);

    /**
     * 整页校准规则：校准会与活动都存在且进行中，当前用户是活动管理员或校准会组织者；返回不满足的提示
     */
    public List<String> validateCalibrate(AbstractFormPlugin plugin) {
        List<String> errors = new ArrayList<>(3);
        DynamicObject session = getSession(plugin);
        DynamicObject activity = getActivity(plugin);
        // A missing session or activity returns that single message at once. Otherwise all three
        // checks run and their messages add up.
        if (session == null || activity == null) {
            errors.add(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationFormService_0", "tdc-oatr-business"));
            return errors;
        }
        if (!CalibrateSessionStatusEnum.GOING.getCode().equals(session.getString("calibratestatus"))) {
            errors.add(ResManager.loadKDString("校准会状态不是“进行中”。", "OnlineCalibrationFormService_1", "tdc-oatr-business"));
        }
        if (!ActivityStatusEnum.GOING.getCode().equals(activity.getString("activitystatus"))) {
            errors.add(ResManager.loadKDString("盘点活动状态不是“进行中”。", "OnlineCalibrationFormService_2", "tdc-oatr-business"));
        }
        if (!applicationService.isAdminOrOrganizer(activity, session)) {
            errors.add(ResManager.loadKDString("只有活动管理员及校准会组织者可操作。", "OnlineCalibrationFormService_3", "tdc-oatr-business"));
        }
        return errors;
    }

    /**
     * 提示整页校验不通过：“{操作}失败：”加各条提示
     */
    public void showCalibrateErrorMsg(List<String> msgs, String opName, AbstractFormPlugin plugin) {
        String title = ResManager.loadKDString("%s失败：", "OnlineCalibrationFormService_4", "tdc-oatr-business");
        // The operation name fills the title's placeholder, and the messages are appended with no
        // separator between them.
        plugin.getView().showErrorNotification(String.format(title, opName) + String.join("", msgs));
    }

    /**
     * 人员校验：人员须在本校准会中；校准会要求填写原因时，调整了落位的人员须有原因。返回人员id到提示，只含不通过的人员
     */
    public Map<String, String> validateCalibratePerson(Map<String, PersonCardInfo> cards, AbstractFormPlugin plugin) {
        Map<String, String> msgOfPerson = new LinkedHashMap<>(cards.size());
        // With no cached mapping, every card is reported as not in the session.
        Map<String, String> personIdToCalId = getPersonIdToOnlineCalId(plugin);
        DynamicObject session = getSession(plugin);
        boolean requireReason = session != null && "1".equals(session.getString("calibratereason"));
        for (Map.Entry<String, PersonCardInfo> card : cards.entrySet()) {
            PersonCardInfo info = card.getValue();
            // A person missing from the mapping, or whose calibration row was deleted, is reported
            // as not in this session.
            DynamicObject row = personIdToCalId.containsKey(card.getKey())
                    ? CALIBRATION_HELPER.queryOne(Long.valueOf(personIdToCalId.get(card.getKey()))) : null;
            String name = row == null ? info.getPersonName() : row.getString("person.name");
            if (row == null) {
                msgOfPerson.put(card.getKey(), String.format(ResManager.loadKDString("%s不在本校准会中。", "OnlineCalibrationFormService_5", "tdc-oatr-business"), name));
                // Skipping here means a person outside the session never gets the reason message
                // as well.
                continue;
            }
            // A move means a non-null after card that differs from the before card. A card without
            // a calibrate path is never treated as moved.
            boolean moved = info.getCalibratePath() != null && info.getCalibratePath().getAfterCard() != null
                    && !info.getCalibratePath().getAfterCard().equals(info.getCalibratePath().getBeforeCard());
            if (requireReason && moved && (info.getReason() == null || info.getReason().trim().isEmpty())) {
                msgOfPerson.put(card.getKey(), String.format(ResManager.loadKDString("请填写%s的校准原因。", "OnlineCalibrationFormService_6", "tdc-oatr-business"), name));
            }
        }
        return msgOfPerson;
    }

    /**
     * 提示人员校验结果
     */
    public void showValidateResult(Map<String, String> msgOfPerson, AbstractFormPlugin plugin) {
        // One line per failing person, joined with CRLF.
        plugin.getView().showErrorNotification(String.join("\r\n", msgOfPerson.values()));
    }

    /**
     * 写入调整结果：校准后落位与原因
     */
    public void updateCalibrationInfo(Map<String, PersonCardInfo> cards, AbstractFormPlugin plugin) {
        updateDBOnlineCalibrationInfo(cards, plugin);
    }

    /**
     * 写入调整结果；返回写入的在线校准id（逗号分隔），没有写入时为空串
     */
    public String updateDBOnlineCalibrationInfo(Map<String, PersonCardInfo> cards, AbstractFormPlugin plugin) {
        Map<String, String> personIdToCalId = getPersonIdToOnlineCalId(plugin);
        DynamicObject session = getSession(plugin);
        OnlineCalibrationApplicationService.showTalentMap(session == null ? null : session.getString("talentmapconfig_tag"));
        List<String> updated = new ArrayList<>(cards.size());
        for (Map.Entry<String, PersonCardInfo> card : cards.entrySet()) {
            String calId = personIdToCalId.get(card.getKey());
            // Cards with no mapping, a deleted row, or no calibrate path are skipped without any
            // message.
            DynamicObject row = calId == null ? null : CALIBRATION_HELPER.queryOne(Long.valueOf(calId));
            if (row == null || card.getValue().getCalibratePath() == null) {
                continue;
            }
            row.set("calibrateresult", applicationService.transCalibratePathToPosition(card.getValue().getCalibratePath().getAfterCard()));
            // The reason is overwritten even when the card's reason is null.
            row.set("calibratereason", card.getValue().getReason());
            CALIBRATION_HELPER.save(row);
            updated.add(calId);
        }
        // Two saved rows with ids 101 and 102 give "101,102"; nothing saved gives "".
        return String.join(",", updated);
    }

    /**
     * 记录协同业务数据：当前用户调整过的盘点对象记下其修改人（尚未记录时），校准会记下修改时间
     */
    public void recordCollaborationBusinessData(AbstractFormPlugin plugin) {
        DynamicObject session = getSession(plugin);
        if (session == null) {
            return;
        }
        // The modify time is stamped whether or not any row below changes.
        session.set("modifytime", new Date());
        SESSION_HELPER.save(session);
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : CALIBRATION_HELPER.query("reviewobject,calibratebefore,calibrateresult",
                new QFilter[] {new QFilter("calibratesession.id", "=", session.getPkValue())})) {
            String result = row.getString("calibrateresult");
            DynamicObject reviewObject = REVIEW_OBJECT_HELPER.queryOne(row.getLong("reviewobject.id"));
            // Skipped rows are those whose review object is gone, whose result is empty, whose
            // result equals the before position exactly with no trimming, or whose review object
            // already has a modifier. That last case keeps the first recorded modifier.
            if (reviewObject == null || result == null || result.isEmpty() || result.equals(row.getString("calibratebefore"))
                    || reviewObject.getDynamicObject("modifier") != null) {
                continue;
            }
            // Every adjusted row whose review object has no modifier gets the current user.
            reviewObject.set("modifier", userId);
            REVIEW_OBJECT_HELPER.save(reviewObject);
        }
    }

    /**
     * 页面上的校准会信息：已调整人数
     */
    public void setReviewActivityInfo(AbstractFormPlugin plugin) {
        DynamicObject session = getSession(plugin);
        Label adjustNum = plugin.getView().getControl("adjustnum");
        // With no session or no adjustnum label on the page, nothing is shown.
        if (session == null || adjustNum == null) {
            return;
        }
        Long sessionId = session.getLong("id");
        Integer num = ServiceFactory.getService(OnlineCalibrationQueryService.class)
                .queryCalibrationSessionAdjustNum(Collections.singletonList(sessionId)).get(sessionId);
        adjustNum.setText(String.valueOf(num));
    }

    private static DynamicObject getSession(AbstractFormPlugin plugin) {
        // The value is converted to a string first, so Long and String parameter values both work.
        Object sessionId = plugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        return sessionId == null ? null : SESSION_HELPER.queryOne(Long.valueOf(sessionId.toString()));
    }

    private static DynamicObject getActivity(AbstractFormPlugin plugin) {
        Object activityId = plugin.getView().getFormShowParameter().getCustomParam("activityId");
        return activityId == null ? null : ACTIVITY_HELPER.queryOne(Long.valueOf(activityId.toString()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getPersonIdToOnlineCalId(AbstractFormPlugin plugin) {
        String cached = plugin.getPageCache().get("personIdToOnlineCalId");
        // A missing or empty cache entry gives an immutable empty map. Otherwise the cached JSON
        // is read as a map from person id to calibration id.
        return cached == null || cached.isEmpty() ? Collections.emptyMap() : SerializationUtils.fromJsonString(cached, Map.class);
    }
}
