/*
 * Shows a read-only preview of a talent map in a custom front-end control. afterBindData resolves
 * a TalentMapConfigInfo from the form's custom parameters activityId, calibrateSessionId and
 * mapEntryId, turns off map settings, and sends the config to the control. When a calibrate
 * session is given, its status decides whether the config stored on the session is used or a map
 * config is looked up under the activity. Every lookup path can return null, and null is still
 * sent to the control as the data value. The outgoing payload also carries fixed status fields
 * that describe the page to the front end.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;

/**
 * <p>@Description: 预览人才地图</p>
 */
public class PreviewTalentMapPlugin extends HRDynamicFormBasePlugin {

    /**
     * Both query services come from ServiceFactory; the session service is used only when a
     * non-zero calibrateSessionId is passed.
     */
    private final ReviewTalentMapQueryService talentMapQueryService = (ReviewTalentMapQueryService) ServiceFactory.getService(ReviewTalentMapQueryService.class);
    private final CalibrateSessionQueryService calSessionQueryService = (CalibrateSessionQueryService) ServiceFactory.getService(CalibrateSessionQueryService.class);

    private static final String CONTROL_TALENTMAP = "talentmapcontrol";

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 获取校准人才地图配置详情
        TalentMapConfigInfo mapConfigInfo = getTalentMapConfigInfo();

        // 关闭地图设置等
        if (mapConfigInfo != null) {
            // Settings are closed only when a config was found; when it is null, the control still
            // receives a payload whose data entry is null.
            mapConfigInfo.setCloseSettings(true);
        }

        // 加载初始化的维度人才地图
        loadTalentMapView(mapConfigInfo);
    }

    /**
     * 获取校准人才地图配置详情
     */
    private TalentMapConfigInfo getTalentMapConfigInfo() {
        // The parameters come from the form's show parameter; any of them may be absent.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object activityIdObj = customParams.get("activityId");
        Object sessionIdObj = customParams.get("calibrateSessionId");
        Object mapIdObj = customParams.get("mapEntryId");
        // A session id of 0 counts as no session. Long.parseLong throws NumberFormatException on
        // non-numeric text.
        if (sessionIdObj != null && Long.parseLong(sessionIdObj.toString()) != 0L) {
            // 查询校准版本，并返回校准版本人才地图
            Long sessionId = Long.valueOf(sessionIdObj.toString());
            DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
            if (calibrateSession == null) {
                return null;
            }
            String talentMapId = calibrateSession.getString("talentmap");
            // 校准版本当前状态
            String calibrateStatus = calibrateSession.getString("calibratestatus");
            // Only GOING and END sessions use the config JSON stored on the session itself. Other
            // statuses, or an empty stored config, fall through to a lookup by map id.
            if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode()) ||
                    HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
                // 校准中或结束状态的校准版本，由于地图有可能已删除或停用，所以校准维度信息存放在校准版本，此时维度信息取值校准版本
                String mapConfigData = calibrateSession.getString("talentmapconfig_tag");
                if (HRStringUtils.isNotEmpty(mapConfigData)) {
                    // The axis names come from the session's xaxisdim and yaxisdim references and
                    // replace the names in the deserialized JSON. This requires both axis infos in
                    // the JSON to be non-null.
                    String xAxisDimName = calibrateSession.getString("xaxisdim.name");
                    String yAxisDimName = calibrateSession.getString("yaxisdim.name");
                    TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
                    mapConfigInfo.getxAxisInfo().setName(xAxisDimName);
                    mapConfigInfo.getyAxisInfo().setName(yAxisDimName);
                    return mapConfigInfo;
                }
            }
            // An explicit mapEntryId takes priority over the session's own talentmap. For example,
            // a session in another status with mapEntryId "123" resolves map 123 under activityId.
            if (mapIdObj != null && HRStringUtils.isNotEmpty(mapIdObj.toString())) {
                // 如存在地图ID，则获取地图配置，否则取校准版本地图配置
                return getTalentMapConfigInfoByMapId(activityIdObj, mapIdObj);
            }
            // 当前人才地图值
            return getTalentMapConfigInfoByMapId(activityIdObj, talentMapId);
        } else {
            // 根据传递过来的地图ID取参
            return getTalentMapConfigInfoByMapId(activityIdObj, mapIdObj);
        }
    }

    private TalentMapConfigInfo getTalentMapConfigInfoByMapId(Object activityIdObj, Object mapIdObj) {
        // Missing ids give null rather than an exception, but a non-numeric id still throws in
        // Long.valueOf.
        if (activityIdObj == null || mapIdObj == null || HRStringUtils.isEmpty(mapIdObj.toString())) {
            return null;
        }
        Long activityId = Long.valueOf(activityIdObj.toString());
        Long mapId = Long.valueOf(mapIdObj.toString());
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, mapId);
        if (HRObjectUtils.isEmpty(talentMapConfig)) {
            return null;
        }
        // Only the first entry of the returned config is used; an empty entry collection gives
        // null.
        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()) {
            return null;
        }
        DynamicObject talentMap = talentMapEntry.get(0);
        String mapConfigData = talentMap.getString("talentmapconfig_tag");
        // An entry with no stored config JSON gives null instead of an empty config.
        if (HRStringUtils.isEmpty(mapConfigData)) {
            return null;
        }
        // As with the session path, the axis names are taken from the dimension references rather
        // than from the JSON.
        String xAxisDimName = talentMap.getString("xaxisdim.name");
        String yAxisDimName = talentMap.getString("yaxisdim.name");
        TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        mapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        mapConfigInfo.getyAxisInfo().setName(yAxisDimName);
        return mapConfigInfo;
    }

    /**
     * 加载人才地图
     */
    private void loadTalentMapView(TalentMapConfigInfo mapConfigInfo) {
        // 发送人才地图详情
        CustomControl gridControl = getView().getControl(CONTROL_TALENTMAP);
        // A fresh payload is built on each call, so the status fields are never shared between
        // sends.
        Map<String, Object> mapData = getCustomEventParams();
        // 人才地图详情
        mapData.put("data", mapConfigInfo);
        // 发送人才地图
        gridControl.setData(mapData);
    }

    private Map<String, Object> getCustomEventParams() {
        // 用于前端判断页面当前处于什么状态
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", "loadData");
        mapData.put("eventStatus", "init");
        // times holds the current time in milliseconds, so each payload differs even when the
        // config is the same.
        mapData.put("times", System.currentTimeMillis());
        // 当前页面状态。视图状态
        mapData.put("pageStatus", "view");
        // 当前处于哪个页面
        mapData.put("pageSource", TalentMapPageSourceTypeEnum.ACTIVITY.getNumber());

        return mapData;
    }
}
