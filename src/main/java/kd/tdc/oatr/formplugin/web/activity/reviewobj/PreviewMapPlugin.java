/*
 * Renders a preview of an activity's talent grid map into a custom front-end control and places
 * the reviewed people into its grid blocks. On data binding, the talentmap combo is filled with
 * the activity's maps, each labelled by its two axis dimension names, and the default map is
 * selected and loaded. When the user picks another map, permissions and the data rule are checked
 * again before the map is reloaded. State is shared through the form show parameters: activityId,
 * selectReviewObjIds (the incoming selection) and successReviewObjIds, which checkPermission
 * writes and which getMapInfo and showDataRuleTip read. getMapInfo parses the map's stored JSON
 * config, groups review objects by block through getCalibrateDataMap, and builds one person card
 * per object.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 预览宫格地图
 */
public class PreviewMapPlugin extends HRDynamicFormBasePlugin  {

    /**
     * The services are fetched once per plugin instance. They serve map config reads, review
     * object reads, and the conversion of calibration positions into card paths.
     */
    private final ReviewTalentMapQueryService talentMapQueryService = (ReviewTalentMapQueryService)ServiceFactory.getService(ReviewTalentMapQueryService.class);
    private final ReviewObjectQueryService reviewObjectQueryService = (ReviewObjectQueryService)ServiceFactory.getService(ReviewObjectQueryService.class);
    private final OnlineCalibrationApplicationService calibrationApplicationService = (OnlineCalibrationApplicationService) ServiceFactory.getService(OnlineCalibrationApplicationService.class);

    /**
     * The order matters here. The combo is filled and its default id chosen first, then the map is
     * rendered for that id, then the tip lists the people filtered out. No permission check runs
     * on this path, so the first render uses whatever successReviewObjIds the show parameters
     * already hold.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This is 0 when there is no activityId or when no kept map entry is flagged as the
        // default.
        long defaultMapId = this.setDefaultTalentMap();
        this.loadMapInfo(String.valueOf(defaultMapId));
        this.showDataRuleTip();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only changes to the talentmap combo are handled. A blank new value, such as a cleared
        // combo, leaves the current map on screen.
        if (HRStringUtils.equals(name, "talentmap")) {
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = (String)changeSet[0].getNewValue();
            if (!StringUtils.isBlank(newValue)) {
                // A failed check returns before reloading, so the previously rendered map stays
                // visible behind the confirm box.
                if (!this.checkPermission()) {
                    return;
                }
                this.loadMapInfo(newValue);
            }
        }

    }

    /**
     * Returns true without any check when nothing was selected. Otherwise it first checks the
     * functional permission for the current user. If that passes, it narrows the selection to the
     * ids allowed by the user's data rule and stores them as successReviewObjIds, which getMapInfo
     * reads right after. Returns false only when the functional permission is missing.
     */
    private boolean checkPermission() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> reviewObjIds = (List)showParameter.getCustomParam("selectReviewObjIds");
        if (CollectionUtils.isEmpty(reviewObjIds)) {
            return true;
        } else {
            String appId = "32J2T2KEXE6T";
            String entityNumber = "oatr_reviewobject";
            String permItemId = "3P+/T5BZ+DAZ";
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
            if (!hasPerm) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "PreviewMapPlugin_0", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                return false;
            } else {
                QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
                QFilter selectObjIdFilter = new QFilter("id", "in", reviewObjIds);
                // The two filters are combined: only selected ids that also satisfy the data rule
                // come back.
                DynamicObject[] ruleReviewObjs = this.reviewObjectQueryService.listReviewObjectIdWithFilter(new QFilter[]{selectObjIdFilter, dataRuleFilter});
                if (ruleReviewObjs != null && ruleReviewObjs.length != 0) {
                    reviewObjIds = Arrays.stream(ruleReviewObjs).map((obj) -> {
                        return obj.getLong("id");
                    }).collect(Collectors.toList());
                    showParameter.setCustomParam("successReviewObjIds", reviewObjIds);
                } else {
                    // When no selected object passes the rule, the key is set to null rather than
                    // to an empty list. getMapInfo treats both cases the same and renders the map
                    // with no people.
                    showParameter.setCustomParam("successReviewObjIds", null);
                }

                // The changed custom parameter is cached with the view so that later requests on
                // this form read the same narrowed list.
                this.getView().cacheFormShowParameter();
                return true;
            }
        }
    }

    /**
     * Wraps the map in the envelope the custom control expects: a fixed status, event fields, a
     * fresh timestamp each call and the map under data. Nothing is sent when the control is
     * absent. A null map from getMapInfo is still sent as null data.
     */
    private void loadMapInfo(String mapId) {
        CustomControl gridControl = (CustomControl)this.getView().getControl("customcontrolap");
        if (gridControl == null) {
        } else {
            Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
            mapData.put("code", 200);
            mapData.put("success", true);
            mapData.put("eventName", "loadData");
            mapData.put("eventStatus", "init");
            mapData.put("times", System.currentTimeMillis());
            mapData.put("pageStatus", "view");
            TalentMapInfo talentMapInfo = this.getMapInfo(mapId);
            mapData.put("data", talentMapInfo);
            gridControl.setData(mapData);
        }
    }

    /**
     * Returns null when activityId is missing or 0, when the map entry has no rows, or when its
     * config tag is empty. When there are no allowed review objects, the map is returned without
     * person info.
     */
    private TalentMapInfo getMapInfo(String mapId) {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
        if (!Objects.isNull(activityId) && activityId != 0L) {
            DynamicObject activity = this.talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(mapId));
            // A map that has since been deleted falls back to the activity's default map config.
            // The combo is rebuilt and reset so that the selection matches what is shown.
            if (activity == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请重新选择数据。", "CalibrateSessionEdit_4", "tdc-oatr-formplugin"));
                activity = this.talentMapQueryService.getDefaultTalentMapConfig(activityId);
                this.setDefaultTalentMap();
            }

            // Only the first talentmapentry row is read; an activity without a map yields null data.
            DynamicObjectCollection talentMapEntryCollection = activity.getDynamicObjectCollection("talentmapentry");
            if (talentMapEntryCollection.isEmpty()) {
                return null;
            }
            DynamicObject talentMapEntry = (DynamicObject)talentMapEntryCollection.get(0);
            // mapId is replaced by the id of the entry actually loaded, so that the mapkey and
            // mapbeforekey lookups below match the fallback map too.
            mapId = talentMapEntry.getString("id");
            String talentMapConfig = talentMapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(talentMapConfig)) {
                return null;
            } else {
                TalentMapConfigInfo talentMapConfigInfo = (TalentMapConfigInfo)SerializationUtils.fromJsonString(talentMapConfig, TalentMapConfigInfo.class);
                String xAxisDimName = talentMapEntry.getString("xaxisdim.name");
                String yAxisDimName = talentMapEntry.getString("yaxisdim.name");
                // The axis names stored in the JSON are overwritten with the current names of the
                // entry's dimensions.
                talentMapConfigInfo.getxAxisInfo().setName(xAxisDimName);
                talentMapConfigInfo.getyAxisInfo().setName(yAxisDimName);
                TalentMapInfo talentMapInfo = new TalentMapInfo();
                talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
                talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
                talentMapInfo.setGridData(talentMapConfigInfo.getGridData());
                List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
                int gridSize = gridBlocks.size();
                GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];
                // Maps block custom numbers to display names. On duplicate numbers the first name
                // is kept; without the merge function, Collectors.toMap would throw
                // IllegalStateException.
                Map<String, String> gridNameMap = gridBlocks.stream().collect(Collectors.toMap(GridBlockInfo::getCustomNumber, (gridBlock) -> {
                    return gridBlock.getName().getText();
                }, (v1, v2) -> {
                    return v1;
                }));
                // This is the list narrowed by checkPermission, not the raw selection.
                List<Long> reviewObjIds = (List)this.getView().getFormShowParameter().getCustomParam("successReviewObjIds");
                if (CollectionUtils.isEmpty(reviewObjIds)) {
                    return talentMapInfo;
                } else {
                    DynamicObject[] reviewObjects = this.reviewObjectQueryService.getReviewObjectData(reviewObjIds);
                    if (reviewObjects != null && reviewObjects.length != 0) {
                        List<DynamicObject> reviewObjectList = new ArrayList(Arrays.asList(reviewObjects));
                        Map<String, List<DynamicObject>> calibrateDataMap = this.getCalibrateDataMap(mapId, gridSize, reviewObjectList);
                        List<String> customNumberList = gridBlocks.stream().map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());

                        // gridPersonInfos follows the block order of the config, so index i always
                        // describes gridBlocks[i].
                        for (int i = 0; i < gridSize; ++i) {
                            String gridNumber = (String) customNumberList.get(i);
                            GridPersonInfo gridPersonInfo = new GridPersonInfo();
                            gridPersonInfo.setGridNumber(gridNumber);
                            gridPersonInfo.setGridName((String) gridNameMap.get(gridNumber));
                            List<DynamicObject> calibrateDataList = calibrateDataMap.get(gridNumber);
                            // A block with nobody in it still gets an entry, with an empty person
                            // array.
                            if (CollectionUtils.isEmpty(calibrateDataList)) {
                                calibrateDataList = Lists.newArrayListWithCapacity(0);
                            }

                            List<PersonInfo> personInfoList = Lists.newArrayListWithExpectedSize(calibrateDataList.size());
                            for (DynamicObject reviewObject : calibrateDataList) {
                                PersonInfo personInfo = new PersonInfo();
                                personInfo.setPersonId(reviewObject.getString("person.id"));
                                personInfo.setPersonName(reviewObject.getString("person.name"));
                                personInfo.setPersonNumber(reviewObject.getString("person.number"));
                                personInfo.setHeadSculpture(HRImageUrlUtil.getImageFullUrl(reviewObject.getString("person.headsculpture")));
                                personInfo.setDepartment(reviewObject.getLocaleString("adminorg.name").getLocaleValue());
                                String jobName = this.getJobName(reviewObject);
                                personInfo.setJob(jobName);
                                DynamicObjectCollection superEvalCollection = reviewObject.getDynamicObjectCollection("supereval");
                                // All supervisor names are joined with a comma. An object with no
                                // supervisor entries gets an empty string.
                                String supervisor = (String)superEvalCollection.stream().map((superEval) -> HRDyObjectPropUtil.getName(superEval.getDynamicObject("fbasedataid"))).collect(Collectors.joining(","));
                                personInfo.setDirectSupervisor(supervisor);

                                // Both values stay empty when the object has no row for this map
                                // id.
                                String calibrateResult = "";
                                String calibrateBefore = "";

                                DynamicObjectCollection mapResults = reviewObject.getDynamicObjectCollection("entryentity_map");
                                for (DynamicObject mapResult : mapResults) {
                                    if (HRStringUtils.equals(mapId, mapResult.getString("mapkey"))) {
                                        calibrateResult = mapResult.getString("mapvalue");
                                        break;
                                    }
                                }

                                DynamicObjectCollection beforeMapResults = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                                for (DynamicObject mapResult : beforeMapResults) {
                                    if (HRStringUtils.equals(mapId, mapResult.getString("mapbeforekey"))) {
                                        calibrateBefore = mapResult.getString("mapbeforevalue");
                                        break;
                                    }
                                }

                                // The before card comes from the pre-calibration position. The
                                // after card comes from the calibrated position, or from the
                                // before one when nothing was calibrated. Example: before "3-2",
                                // result "" gives two cards from "3-2" with calibrated false.
                                // Result "5-1" gives an after card from "5-1" with calibrated
                                // true. A result equal to "3-2" gives calibrated false.
                                CalibratePath calibratePath = new CalibratePath();
                                calibratePath.setBeforeCard(this.calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
                                calibratePath.setAfterCard(this.calibrationApplicationService.transCalibratePositionToPath(HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore));
                                personInfo.setCalibrated(HRStringUtils.isNotEmpty(calibrateResult) && !HRStringUtils.equals(calibrateBefore, calibrateResult));
                                personInfo.setCalibratePath(calibratePath);
                                personInfoList.add(personInfo);
                            }

                            gridPersonInfo.setPersonInfo((PersonInfo[])personInfoList.toArray(new PersonInfo[0]));
                            gridPersonInfos[i] = gridPersonInfo;
                        }

                        talentMapInfo.setGridPersonInfo(gridPersonInfos);
                        return talentMapInfo;
                    } else {
                        return talentMapInfo;
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * 按校准后位置（无则取校准前位置）将盘点对象分组到对应宫格
     */
    private Map<String, List<DynamicObject>> getCalibrateDataMap(String mapId, int gridSize, List<DynamicObject> reviewObjectList) {
        // Objects with neither value for this map, or whose position has no single dash, are left
        // out and so never appear in the preview. Example: result "5-1" files the object under key
        // "5", whatever its before value is. Keys that match no block's customNumber are built but
        // never read, because getMapInfo looks up only block numbers.
        Map<String, List<DynamicObject>> calibrateDataMap = Maps.newHashMapWithExpectedSize(gridSize);
        for (DynamicObject reviewObject : reviewObjectList) {
            String calibrateBefore = "";
            String calibrateResult = "";
            DynamicObjectCollection beforeMapResults = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            for (DynamicObject mapResult : beforeMapResults) {
                if (HRStringUtils.equals(mapId, mapResult.getString("mapbeforekey"))) {
                    calibrateBefore = mapResult.getString("mapbeforevalue");
                    break;
                }
            }

            DynamicObjectCollection mapResults = reviewObject.getDynamicObjectCollection("entryentity_map");
            for (DynamicObject mapResult : mapResults) {
                if (HRStringUtils.equals(mapId, mapResult.getString("mapkey"))) {
                    calibrateResult = mapResult.getString("mapvalue");
                    break;
                }
            }

            if (HRStringUtils.isEmpty(calibrateBefore) && HRStringUtils.isEmpty(calibrateResult)) {
                continue;
            }

            String gridNumber = this.getCalibratePositionNumber(HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore);
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }

            List<DynamicObject> calibrateDataList = calibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = Lists.newArrayListWithExpectedSize(10);
                calibrateDataMap.put(gridNumber, calibrateDataList);
            }

            calibrateDataList.add(reviewObject);
        }

        return calibrateDataMap;
    }
    /**
     * pospattern chooses the source of the job text: "0" uses the standard position name, "1" the
     * position name, "2" the job name. Any other value, or a missing name, yields an empty string.
     */
    private String getJobName(DynamicObject reviewObject) {
        String posPattern = reviewObject.getString("pospattern");
        String jobName = "";
        switch (posPattern) {
            case "0":
                ILocaleString stdPosition = reviewObject.getLocaleString("stdposition.name");
                if (!Objects.isNull(stdPosition)) {
                    jobName = stdPosition.getLocaleValue();
                }
                break;
            case "1":
                ILocaleString position = reviewObject.getLocaleString("position.name");
                if (!Objects.isNull(position)) {
                    jobName = position.getLocaleValue();
                }
                break;
            case "2":
                ILocaleString job = reviewObject.getLocaleString("job.name");
                if (!Objects.isNull(job)) {
                    jobName = job.getLocaleValue();
                }
                break;
            default:
        }

        return jobName;
    }
    /**
     * Returns 0 without touching the combo when there is no activityId. The combo values are map
     * ids as strings, labelled "x+y". The model is then set to the default id found by
     * getTalentMapName.
     */
    private long setDefaultTalentMap() {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
        if (!Objects.isNull(activityId) && activityId != 0L) {
            Map<String, String> talentMapName = Maps.newHashMapWithExpectedSize(3);
            long defaultMapId = this.getTalentMapName(activityId, talentMapName);
            ComboEdit comboEdit = (ComboEdit)this.getView().getControl("talentmap");
            List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(talentMapName.size());
            // talentMapName is a HashMap, so the combo's item order is not tied to the entry
            // order.
            talentMapName.forEach((mapId, mapName) -> {
                comboItems.add(new ComboItem(new LocaleString(mapName), mapId));
            });
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue("talentmap", defaultMapId);
            return defaultMapId;
        } else {
            return 0L;
        }
    }

    /**
     * Fills talentMapName with id to "xName+yName" for each entry that has both axis names, for
     * example "Performance+Potential". Entries that lack either name are skipped and can never
     * become the default. If several kept entries are flagged as default, the last one in entry
     * order wins, because each flagged entry overwrites defaultMapId. Returns 0 when none is
     * flagged.
     */
    private long getTalentMapName(Long activityId, Map<String, String> talentMapName) {
        long defaultMapId = 0L;
        DynamicObject activity = this.talentMapQueryService.getReviewTalentMapActivity(activityId);
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");

        for (DynamicObject mapInfo : talentMapEntry) {
            long mapId = HRDyObjectPropUtil.getId(mapInfo);
            String xAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("yaxisdim"));
            if (!HRStringUtils.isEmpty(xAxisDimName) && !HRStringUtils.isEmpty(yAxisDimName)) {
                boolean isDefaultMap = mapInfo.getBoolean("isdefaultmap");
                if (isDefaultMap) {
                    defaultMapId = mapId;
                }

                talentMapName.put(String.valueOf(mapId), xAxisDimName + "+" + yAxisDimName);
            }
        }

        return defaultMapId;
    }

    /**
     * Example: "3-2" gives "3". Values such as "3", "3-2-1" or "" give an empty string, which
     * getCalibrateDataMap treats as no block.
     */
    private String getCalibratePositionNumber(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        } else {
            // 位置格式为“宫格编号-序号”，取宫格编号
            String[] split = calibratePosition.trim().split("-");
            if (split.length != 2) {
                return "";
            } else {
                return split[0];
            }
        }
    }

    /**
     * Shows nothing when no selection was passed in. Otherwise it reports the selected people who
     * are absent from successReviewObjIds. When successReviewObjIds is null, every selected object
     * counts as blocked.
     */
    private void showDataRuleTip() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> selectedIds = (List<Long>)showParameter.getCustomParam("selectReviewObjIds");
        if (selectedIds == null) {
            return;
        }
        List<Long> selectReviewObjIds = new ArrayList<>(selectedIds);
        List<Long> successReviewObjIds = (List)showParameter.getCustomParam("successReviewObjIds");
        // Leaves only the ids that were selected but did not pass the data rule (in a copy: the
        // form's selection is read again on every map switch).
        selectReviewObjIds.removeAll(successReviewObjIds == null ? Lists.newArrayListWithCapacity(0) : successReviewObjIds);
        // Loads the remaining ids so that person names can be shown. When no rows come back, no
        // tip is shown.
        DynamicObject[] reviewObjs = this.reviewObjectQueryService.listReviewObjectDataWithFilter(selectReviewObjIds, Lists.newArrayListWithCapacity(0));
        if (reviewObjs != null && reviewObjs.length != 0) {
            String msg = ResManager.loadKDString("{0}，共{1}人不能查看宫格分布。您没有【盘点对象】【查看宫格分布】的数据规则权限，请联系管理员。", "PreviewMapPlugin_1", "tdc-oatr-formplugin");
            String comma = ResManager.loadKDString("、", "PreviewMapPlugin_2", "tdc-oatr-formplugin");
            StringBuilder personTip = new StringBuilder();
            // At most three names are listed. Example: five blocked people give "A、B、C..."
            // together with the count 5.
            int maxIndex = Math.min(reviewObjs.length,3);
            for (int i = 0;i < maxIndex;i++) {
                personTip.append(reviewObjs[i].getString("person.name")).append(comma);
            }
            // Drops the trailing separator. At least one name was appended, because reviewObjs is
            // non-empty here.
            personTip = new StringBuilder(personTip.substring(0, personTip.length() - comma.length()));
            if (reviewObjs.length > 3) {
                personTip.append("...");
            }
            this.getView().showTipNotification(MessageFormat.format(msg, personTip.toString(), reviewObjs.length));
        }
    }
}
