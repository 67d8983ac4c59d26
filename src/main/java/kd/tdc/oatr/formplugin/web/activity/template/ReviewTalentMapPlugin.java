/*
 * Edits a calibration talent map whose whole configuration is a `TalentMapConfigInfo` held as JSON
 * in the `talentmapconfig_tag` field and drawn by the custom control `customcontrolap`. On
 * opening, extension defaults go into the page cache, then `initTalentMap` copies the parent's
 * custom parameters into the model and sends the built config to the control as a `loadData`
 * event. Later edits come from two sides: model field changes through `propertyChanged`, and
 * control edits through `customEvent`. Each path patches or rebuilds the config, stores the JSON
 * back and calls `updateMapDataToParent`, which runs the parent view's `mapinteract` operation.
 * Confirm dialogs and one-shot page-cache flags coordinate re-entry: a programmatic `setValue`
 * raises a new change, and the flag lets that change skip its prompt. The `pageSource` custom
 * parameter (activity or template) selects which prompts, locks and visibility rules apply.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.tdc.oatr.activity.IReviewTalentMapExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.GridTemplateQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewDimensionQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisDivideScaleInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisValueTypeInfo;
import kd.tdc.oatr.common.bo.talentmap.CommonComboInfo;
import kd.tdc.oatr.common.bo.talentmap.DefaultMapInfo;
import kd.tdc.oatr.common.bo.talentmap.GridTemplateInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.MapDistributionRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.PersonCardDimInfo;
import kd.tdc.oatr.common.bo.talentmap.ReferStrategyInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;
import kd.tdc.oatr.common.constants.enums.TalentMapStrategyEnum;

/**
 * 校准人才地图插件
 *
 */
public class ReviewTalentMapPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Used only by `initTalentMapData`, to log a `gridtplselecttime` string that fails to parse as
     * a date.
     */
    private static final Log LOG = LogFactory.getLog(ReviewTalentMapPlugin.class);

    /**
     * Key of the custom control that renders the map. Every `setData` push goes to it, and
     * `isEditable` reads its lock string.
     */
    private static final String CONTROL_CUSTOM_CONTROL_AP = "customcontrolap";
    /**
     * Confirm callback id for a template switch where the new template has the same x and y scale
     * counts, so the existing map settings are merged rather than discarded.
     */
    private static final String CALLBACK_F7_UPDATE_GRID_TPL_DATA = "updateGridTplData";
    /**
     * Confirm callback id for a template switch where the scale counts differ; confirming rebuilds
     * the map from the new template.
     */
    private static final String CALLBACK_F7_COVER_GRID_TPL_DATA = "coverGridTplData";
    /**
     * Serves as the confirm callback id of the default-map prompt and also as the page-cache flag
     * key that `changeDefaultMap` consumes.
     */
    private static final String CALLBACK_CHANGE_DEFAULT_MAP = "changeDefaultMap";
    /**
     * Used only as a page-cache flag key. It marks that `gridtemplate` is being set back to the
     * previous template, so the change this causes must not prompt again.
     */
    private static final String CALLBACK_RESET_OLD_GRID_TPL_DATA = "resetOldGridTplData";
    /**
     * Page-cache key holding the primary key of the template that was selected before the latest
     * change. `pushResetOldGridTplEvent` reads it to restore that template.
     */
    private static final String CACHE_OLD_GRIDTPL_ID = "oldGridTplId";
    /**
     * Page-cache key holding the grid config JSON of the newly selected template.
     * `loadNewTalentMapData`, `showGridTemplateChangeConfirm` and `handleGridTemplateUpdateEvent`
     * read it.
     */
    private static final String CACHE_NEW_GRID_TPL_CONFIG_DATA = "gridTplConfigData";

    /**
     * Looks up templates by id and returns a template's grid config as a JSON string.
     */
    private final GridTemplateQueryService gridTemplateQueryService =
            ServiceFactory.getService(GridTemplateQueryService.class);
    /**
     * Loads review dimensions by id, singly or as a list, for the axis and person-card dimension
     * fields.
     */
    private final ReviewDimensionQueryService reviewDimensionQueryService =
            ServiceFactory.getService(ReviewDimensionQueryService.class);

    /**
     * 事件注册
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        // Only the `percarddim` control is registered here, so `beforeF7Select` filters the F7
        // list of that field. The x and y axis fields get their choices through the control's
        // combo options, built in the `beforeSelect` branch of `customEvent`.
        super.registerListener(evt);

        MulBasedataEdit perCardDim = this.getControl("percarddim");
        perCardDim.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> defaultValues = getExtendMapValues();
        // The defaults are serialised into the page cache before `initTalentMap` runs, because
        // `initTalentMapConfigInfo` reads them back from the `mapdefaultvalue` cache key rather
        // than from this local map.
        this.getPageCache().put("mapdefaultvalue", SerializationUtils.toJsonString(defaultValues));

        initTalentMap();
    }

    /**
     * Gathers default map values from `IReviewTalentMapExtendService` extensions. A null or empty
     * map from an extension adds nothing, and with no contribution the result is an empty map,
     * which `isDefaultValMatchSource` treats as "no defaults".
     */
    private Map<String, Object> getExtendMapValues() {
        Map<String, Object> defaultValues = Maps.newHashMapWithExpectedSize(16);
        HRPluginProxy<IReviewTalentMapExtendService> pluginProxy =
                HRPlugInProxyFactory.create(null, IReviewTalentMapExtendService.class,
                        "kd.sdk.tdc.oatr.activity.IReviewTalentMapExtendService", null);
        // The lambda returns null because its result is not used. Values are merged into the
        // enclosing `defaultValues` map, so if the lambda runs more than once, a later
        // contributor's keys overwrite an earlier one's.
        pluginProxy.callReplaceIfPresent(service -> {
            IReviewTalentMapExtendService plugin = (IReviewTalentMapExtendService) service;
            if (plugin != null) {
                Map<String, Object> mapDefaultValue = plugin.setTalentMapDefaultValue();
                if (mapDefaultValue != null && !mapDefaultValue.isEmpty()) {
                    defaultValues.putAll(mapDefaultValue);
                }
            }
            return null;
        });
        return defaultValues;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Both calls return at once unless the page source is activity. They run after binding
        // because they read `referstrategy` and the lock flags that `initTalentMapData` wrote into
        // the model.
        setVisibleFromActivity();
        setEnableFromActivity();
    }

    /**
     * 字段数据值改变处理
     *
     * @param e 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // The stored config JSON is read once before the branches. The strategy and person-card
        // handlers deserialise it, and both return without change when it is empty.
        String talentMapConfigString = (String) getModel().getValue("talentmapconfig_tag");
        if (propertyName.equals("isdefaultmap")) {
            // The first change-set entry carries the new checkbox state. `changeDefaultMap`
            // prompts when the box is ticked and refuses an untick.
            boolean isSelect = (boolean) e.getChangeSet()[0].getNewValue();
            changeDefaultMap(isSelect);
        }
        if (propertyName.equals("referstrategy")) {
            handleReferStrategyChangeEvent(talentMapConfigString);
        }
        if (propertyName.equals("gridtemplate")) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The template data is cached before either branch runs, because both the activity
            // prompt path and the template rebuild path read the new template's config and the old
            // id from the page cache.
            cacheGridTemplateData(oldValue, newValue);
            // The two source checks are independent; a page source that is neither activity nor
            // template only caches the data.
            if (isFromActivity()) {
                gridTemplateChangeFromActivity(oldValue, newValue);
            }
            if (isFromTemplate()) {
                gridTemplateChangeFromTemplate();
            }
        }
        if (propertyName.equals("percarddim")) {
            handlePerCardDimChangeEvent(talentMapConfigString);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        String talentMapConfigString = (String) getModel().getValue("talentmapconfig_tag");
        // A result other than Yes tells the control to switch its default-map state, then sets
        // `isdefaultmap` back to false with the flag raised. The change this raises is swallowed
        // by `changeDefaultMap`, and the parent is then notified. A Yes result does nothing here
        // and leaves the field as the user set it.
        if (callBackId.equals(CALLBACK_CHANGE_DEFAULT_MAP) &&
                !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            confirmChangeDefaultMap();
            pushDefaultMapChangeAction(false);
            updateMapDataToParent();
        }
        // 选择框
        if (callBackId.equals(CALLBACK_F7_UPDATE_GRID_TPL_DATA)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 确认更新
                handleGridTemplateUpdateEvent(talentMapConfigString);
            } else {
                // 取消选择或覆盖
                pushResetOldGridTplEvent();
            }
        }
        // Different-scale switch: confirming rebuilds the whole map from the new template; any
        // other answer restores the previous template.
        if (callBackId.equals(CALLBACK_F7_COVER_GRID_TPL_DATA)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 确认覆盖
                loadNewTalentMapData();
            } else {
                // 取消选择或覆盖
                pushResetOldGridTplEvent();
            }
        }
    }

    /**
     * 自定义控件事件处理
     *
     * @param eventArgs 事件
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);

        String eventName = eventArgs.getEventName();
        String eventDataString = eventArgs.getEventArgs();
        // A payload that is empty or the literal text "null" ends handling, so neither the config
        // nor the parent is touched.
        if (HRStringUtils.equals(eventDataString, "null") || HRStringUtils.isEmpty(eventDataString)) {
            return;
        }
        // The control reports one edited part of the config. Each case replaces that part in the
        // stored JSON and mirrors the lock and value flags into the model fields that
        // `setEnableFromActivity` and the F7 filters read.
        if (eventName.equals("propertyChange")) {
            String mapConfigData = (String) getModel().getValue("talentmapconfig_tag");
            TalentMapConfigInfo talentMapConfigInfo =
                    SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);

            JSONObject eventDataJson = SerializationUtils.fromJsonString(eventDataString, JSONObject.class);
            String field = eventDataJson.getObject("field", String.class);
            // The `field` value names the config part. An unknown name falls to `default`, and the
            // cache update and parent sync below still run.
            switch (field) {
                case "defaultMap":
                    // 默认地图状态改变
                    DefaultMapInfo defaultMapInfo = eventDataJson.getObject("data", DefaultMapInfo.class);
                    talentMapConfigInfo.setDefaultMap(defaultMapInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    getModel().setValue("isdefaultmap", defaultMapInfo.isValue());
                    getModel().setValue("isdefaultmaplock", defaultMapInfo.isLock());
                    break;
                case "referStrategy":
                    // 引用策略状态改变
                    ReferStrategyInfo referStrategyInfo = eventDataJson.getObject("data", ReferStrategyInfo.class);
                    talentMapConfigInfo.setReferStrategy(referStrategyInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    getModel().setValue("referstrategy", referStrategyInfo.getNumber());
                    break;
                case "gridTemplate":
                    // 网格模板修改默认值
                    GridTemplateInfo gridTemplateInfo = eventDataJson.getObject("data", GridTemplateInfo.class);
                    talentMapConfigInfo.setGridTemplate(gridTemplateInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    // The template field is only set when the control sends an id. An empty id
                    // leaves the current `gridtemplate` value unchanged while the JSON holds the
                    // empty template info.
                    if (HRStringUtils.isNotEmpty(gridTemplateInfo.getId())) {
                        DynamicObject gridTemplate =
                                gridTemplateQueryService.getGridTemplate(Long.valueOf(gridTemplateInfo.getId()));
                        getModel().setValue("gridtemplate", gridTemplate);
                    }
                    getModel().setValue("isgridtemplatelock", gridTemplateInfo.isLock());
                    break;
                case "perCardDim":
                    // 其他维度修改默认值
                    PersonCardDimInfo personCardDimInfo = eventDataJson.getObject("data", PersonCardDimInfo.class);
                    talentMapConfigInfo.setPerCardDim(personCardDimInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));

                    // The model field is cleared only when the control sends no dimensions. A
                    // non-empty list is kept in the JSON only; the model's selection is set
                    // through the F7.
                    if (personCardDimInfo.getDimensions() == null || personCardDimInfo.getDimensions().length == 0) {
                        getModel().setValue("percarddim", null);
                    }

                    getModel().setValue("ispercarddimlock", personCardDimInfo.isLock());
                    break;
                case "xAxisInfo":
                    // x轴修改默认值
                    AxisInfo xAxisInfo = eventDataJson.getObject("data", AxisInfo.class);
                    talentMapConfigInfo.setxAxisInfo(xAxisInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));

                    // An empty dimension id clears `xaxisdim`. Otherwise the dimension is loaded
                    // by parsing the id as a long.
                    String xAxisDimId = xAxisInfo.getId();
                    if (HRStringUtils.isNotEmpty(xAxisDimId)) {
                        DynamicObject xReviewDimension =
                                reviewDimensionQueryService.getReviewDimension(Long.valueOf(xAxisDimId));
                        getModel().setValue("xaxisdim", xReviewDimension);
                    } else {
                        getModel().setValue("xaxisdim", null);
                    }
                    getModel().setValue("isxaxisdimlock", xAxisInfo.isLock());
                    break;
                case "yAxisInfo":
                    // y轴修改默认值
                    AxisInfo yAxisInfo = eventDataJson.getObject("data", AxisInfo.class);
                    talentMapConfigInfo.setyAxisInfo(yAxisInfo);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));

                    // Mirrors the x-axis case for `yaxisdim` and its lock flag.
                    String yAxisDimId = yAxisInfo.getId();
                    if (HRStringUtils.isNotEmpty(yAxisDimId)) {
                        DynamicObject yReviewDimension =
                                reviewDimensionQueryService.getReviewDimension(Long.valueOf(yAxisDimId));
                        getModel().setValue("yaxisdim", yReviewDimension);
                    } else {
                        getModel().setValue("yaxisdim", null);
                    }
                    getModel().setValue("isyaxisdimlock", yAxisInfo.isLock());
                    break;
                // Distribution ratios and grid block states have no model fields, so only the JSON
                // changes for these two cases.
                case "distributionRatio":
                    // 地图人数分布修改默认值
                    MapDistributionRatioInfo distributionRatio = eventDataJson.getObject("data",
                            MapDistributionRatioInfo.class);
                    talentMapConfigInfo.setDistributionRatio(distributionRatio);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    break;
                case "gridData":
                    // 地图格子状态修改
                    GridConfigInfo gridData = eventDataJson.getObject("data", GridConfigInfo.class);
                    talentMapConfigInfo.setGridData(gridData);
                    getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                    break;
                default:
                    break;
            }
            // 更新表单缓存
            getModel().updateCache();
            // 更新父页面地图数据
            updateMapDataToParent();
        }
        // 单据头下拉选项选择
        if (eventName.equals("beforeSelect")) {
            // The control asks this plugin to open a choice for a header field. The chosen value
            // returns later through `propertyChanged` or a control event.
            JSONObject eventDataJson = SerializationUtils.fromJsonString(eventDataString, JSONObject.class);
            String field = eventDataJson.getObject("field", String.class);
            switch (field) {
                case "gridtemplate":
                    // 选取网格模板：触发f7选择
                    BasedataEdit gridTplEdit = this.getControl("gridtemplate");
                    gridTplEdit.click();
                    break;
                case "percarddim":
                    // 选取其他维度字段：触发f7事件，自动过滤指定维度内的维度id
                    BasedataEdit perCardDim = this.getControl("percarddim");
                    // The list keeps the field's own current values selectable and drops the ids
                    // chosen as x or y axis. When the parent lacks the dimension parameters, the
                    // filter is an `in` over an empty list.
                    List<Long> filterDimensionIds = getFilterDimensionIds("percarddim");
                    perCardDim.setQFilter(new QFilter("id", "in", filterDimensionIds));
                    perCardDim.click();
                    break;
                case "xaxisdim":
                case "yaxisdim":
                    // 选取x轴和y轴的维度字段：显示字段为组合框，过滤指定维度内的维度id
                    List<DynamicObject> reviewDimensions =
                            reviewDimensionQueryService.getReviewDimensions(getFilterDimensionIds(field));
                    CommonComboInfo[] axisDimOptions = new CommonComboInfo[reviewDimensions.size()];
                    for (int i = 0; i < reviewDimensions.size(); i++) {
                        CommonComboInfo comboInfo = new CommonComboInfo();
                        DynamicObject dimension = reviewDimensions.get(i);
                        comboInfo.setValue(dimension.getString("id"));
                        comboInfo.setName(dimension.getLocaleString("name").toString());
                        axisDimOptions[i] = comboInfo;
                    }

                    CustomControl gridControl = (CustomControl) getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
                    // Options are sent as an `updateOptions`/`init` event whose `data` names the
                    // field, so the control knows which combo to refill.
                    Map<String, Object> eventParams = getCustomEventParams("updateOptions", "init");
                    Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
                    dataMap.put("field", field);
                    dataMap.put("data", axisDimOptions);
                    eventParams.put("data", dataMap);
                    gridControl.setData(eventParams);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 维度选取过滤
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the three dimension fields are filtered; any other F7 opened through this listener
        // is left as it is.
        List<String> propertyNames = Lists.newArrayList();
        propertyNames.add("xaxisdim");
        propertyNames.add("yaxisdim");
        propertyNames.add("percarddim");
        if (propertyNames.contains(name)) {
            // 根据父页面维度过滤可选维度
            List<Long> filterDimensionIds = getFilterDimensionIds(name);
            // The filter limits the list to the parent's dimension ids minus those taken by the
            // other dimension fields; see `getFilterDimensionIds`.
            QFilter idFilter = new QFilter("id", "in", filterDimensionIds);
            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }
    }

    /**
     * Stores the old template's pk and the new template's grid config JSON in the page cache. A
     * null old side is skipped, so that key keeps whatever an earlier change left there; a null new
     * side removes the cached config, so a cleared template does not rebuild the previous grid.
     */
    private void cacheGridTemplateData(Object oldValue, Object newValue) {
        if (oldValue != null) {
            DynamicObject oldGridTpl = (DynamicObject) oldValue;
            getPageCache().put(CACHE_OLD_GRIDTPL_ID, oldGridTpl.getPkValue().toString());
        }
        if (newValue != null) {
            DynamicObject newGridTpl = (DynamicObject) newValue;
            // The config is fetched when the change happens, so a later confirm callback in
            // another round trip still sees the config of the template just picked.
            String gridTemplateData = gridTemplateQueryService.getGridConfigInfo(newGridTpl.getLong("id"));
            getPageCache().put(CACHE_NEW_GRID_TPL_CONFIG_DATA, gridTemplateData);
        } else {
            getPageCache().remove(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        }
    }

    /**
     * Enables or disables header fields on activity pages only. `referstrategy` is disabled there,
     * and `isdefaultmap` follows the `islockdefaultmap` parameter. The other fields depend on the
     * strategy. With `ADJUST_UNLOCK`, each field is enabled exactly when its lock flag is false;
     * for example, `isgridtemplatelock` = true disables `gridtemplate`. With `UN_ADJUST`, all five
     * fields are disabled. Any other or empty strategy leaves the four dimension and template
     * fields enabled.
     */
    private void setEnableFromActivity() {
        if (!isFromActivity()) {
            return;
        }
        getView().setEnable(Boolean.FALSE, "referstrategy");

        if (isDefaultMapEditable()) {
            getView().setEnable(Boolean.TRUE, "isdefaultmap");
        } else {
            getView().setEnable(Boolean.FALSE, "isdefaultmap");
        }
        // All four are enabled first, so the strategy branches below only need to narrow the
        // choice.
        getView().setEnable(Boolean.TRUE, "gridtemplate", "xaxisdim", "yaxisdim", "percarddim");
        String referStrategy = (String) getModel().getValue("referstrategy");
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber())) {
            // Under `ADJUST_UNLOCK` the default-map lock only applies when the parent has not
            // already locked the field. Otherwise it stays disabled from the step above.
            if (isDefaultMapEditable()) {
                Boolean isDefaultMapLock = (Boolean) getModel().getValue("isdefaultmaplock");
                getView().setEnable(!isDefaultMapLock, "isdefaultmap");
            }
            Boolean isGridTemplateLock = (Boolean) getModel().getValue("isgridtemplatelock");
            getView().setEnable(!isGridTemplateLock, "gridtemplate");
            Boolean isxAxisDimLock = (Boolean) getModel().getValue("isxaxisdimlock");
            getView().setEnable(!isxAxisDimLock, "xaxisdim");
            Boolean isyAxisDimLock = (Boolean) getModel().getValue("isyaxisdimlock");
            getView().setEnable(!isyAxisDimLock, "yaxisdim");
            Boolean isPerCardDimLock = (Boolean) getModel().getValue("ispercarddimlock");
            getView().setEnable(!isPerCardDimLock, "percarddim");
        }
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.UN_ADJUST.getNumber())) {
            getView().setEnable(Boolean.FALSE, "isdefaultmap", "gridtemplate", "xaxisdim",
                    "yaxisdim", "percarddim");
        }
    }

    /**
     * Restores the template that was selected before the rejected switch. The flag is raised
     * before `setValue`, so the change this causes is consumed by `gridTemplateChangeFromActivity`
     * instead of opening another prompt. That change also runs `cacheGridTemplateData`, which
     * leaves the restored template's config in the new-config cache key.
     */
    private void pushResetOldGridTplEvent() {
        publishCustomAction(CALLBACK_RESET_OLD_GRID_TPL_DATA);
        String oldGridTplId = this.getPageCache().get(CACHE_OLD_GRIDTPL_ID);
        DynamicObject gridTemplate = gridTemplateQueryService.getGridTemplate(Long.valueOf(oldGridTplId));
        getModel().setValue("gridtemplate", gridTemplate);
    }

    private void changeDefaultMap(boolean isSelect) {
        // The flag is set when `pushDefaultMapChangeAction` changes the field itself. Consuming it
        // here makes that programmatic change end without a dialog.
        if (consumeCustomAction(CALLBACK_CHANGE_DEFAULT_MAP)) {
            return;
        }
        // Ticking asks for confirmation before switching the default map.
        if (isSelect) {
            String showTips = ResManager.loadKDString("操作成功后，将切换默认宫格地图，" +
                    "确定要继续吗？", "ReviewTalentMapPlugin_0", "tdc-oatr-formplugin");
            getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_CHANGE_DEFAULT_MAP, this));
        } else {
            // Unticking is refused: a tip is shown and the field is set back to true under the
            // flag, so at least one default map is kept.
            String showTips = ResManager.loadKDString("需设置一个默认宫格地图。",
                    "ReviewTalentMapPlugin_5", "tdc-oatr-formplugin");
            getView().showTipNotification(showTips);
            pushDefaultMapChangeAction(true);
        }
    }

    private void gridTemplateChangeFromTemplate() {
        // 直接更新无需提示
        loadNewTalentMapData();
    }

    /**
     * The checks run in this order. With no previous template, the new one is applied directly.
     * When the template is cleared, the map view is emptied. A restore raised by
     * `pushResetOldGridTplEvent` consumes its flag and stops. Only a switch between two real
     * templates reaches the confirm dialog. The flag check comes after the null checks, so it is
     * consumed only when both values are set, which is the case when restoring.
     */
    private void gridTemplateChangeFromActivity(Object oldValue, Object newValue) {
        if (oldValue == null) {
            // 从无网格模板到新建直接应用
            loadNewTalentMapData();
            return;
        }
        if (newValue == null) {
            // 从网格模板更新为无直接清空地图
            clearTalentMapView();
            return;
        }
        if (consumeCustomAction(CALLBACK_RESET_OLD_GRID_TPL_DATA)) {
            return;
        }
        // 覆盖提示操作：
        // 1、切换的网格模板引用的宫格数一致：切换只更新网格地图相关配置；
        // 2、切换的网格模板引用的宫格数不一致：切换将清空网格地图相关配置。
        showGridTemplateChangeConfirm();
    }

    /**
     * A flag is the value "1" stored in the page cache under the action name. It stays there until
     * consumed.
     */
    private void publishCustomAction(String actionName) {
        this.getPageCache().put(actionName, "1");
    }

    private boolean isCustomActionProcessing(String actionName) {
        String actionValue = this.getPageCache().get(actionName);
        return HRStringUtils.equals(actionValue, "1");
    }

    /**
     * Returns true at most once per publish: the first caller that finds "1" removes it, and later
     * checks return false until it is published again.
     */
    private boolean consumeCustomAction(String actionName) {
        if (isCustomActionProcessing(actionName)) {
            this.getPageCache().remove(actionName);
            return true;
        }
        return false;
    }

    /**
     * Chooses the prompt by comparing scale counts. Example: the current map is 3 by 3 and the new
     * template is 3 by 3, so the update prompt offers to merge; a 4 by 3 template gets the cover
     * prompt, which rebuilds. With no stored config or no cached template config, the view is
     * cleared without asking.
     */
    private void showGridTemplateChangeConfirm() {
        String gridTemplateData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        String talentMapConfigData = (String) getModel().getValue("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(talentMapConfigData) || HRStringUtils.isEmpty(gridTemplateData)) {
            clearTalentMapView();
            return;
        }
        GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class);
        int xAxisScales = gridConfigInfo.getxAxisScales();
        int yAxisScales = gridConfigInfo.getyAxisScales();
        TalentMapConfigInfo talentMapConfigInfo =
                SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
        if (talentMapConfigInfo.getGridData().getxAxisScales() == xAxisScales &&
                talentMapConfigInfo.getGridData().getyAxisScales() == yAxisScales) {
            String showTips = ResManager.loadKDString("切换将更新宫格地图相关配置，是否确认切换？",
                    "ReviewTalentMapPlugin_6",
                    "tdc-oatr-formplugin");
            getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_F7_UPDATE_GRID_TPL_DATA, this));
        } else {
            String showTips = ResManager.loadKDString("切换将清空宫格地图相关配置，是否确认切换？",
                    "ReviewTalentMapPlugin_7",
                    "tdc-oatr-formplugin");
            getView().showConfirm(showTips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_F7_COVER_GRID_TPL_DATA, this));
        }
    }

    /**
     * The JSON is written first, so the parent notification goes out after the tag holds the new
     * configuration.
     */
    private void updateTalentMapDataAndReturnParent(String talentMapData) {
        getModel().setValue("talentmapconfig_tag", talentMapData);
        updateMapDataToParent();
    }

    /**
     * Merges a same-scale template into the current map. The grid blocks are replaced by the new
     * template's, while axes, distribution ratios and person-card dimensions are kept. Because the
     * scale counts match, `setAxisNameAndValue` keeps the axis divide values unless an axis
     * dimension has an empty name. Returns without change when either JSON string is empty.
     */
    private void handleGridTemplateUpdateEvent(String mapConfigData) {
        String gridConfigData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        if (HRStringUtils.isEmpty(mapConfigData) || HRStringUtils.isEmpty(gridConfigData)) {
            return;
        }
        GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridConfigData, GridConfigInfo.class);
        gridConfigInfo.getGridBlocks().forEach(
                (block) -> block.setCustomNumber((HRStringUtils.isEmpty(block.getCustomNumber())) ? "" : block.getCustomNumber()));
        TalentMapConfigInfo mapConfigInfo =
                SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        mapConfigInfo.setGridData(gridConfigInfo);
        // As a rebuild does: the config names the new template and its selection time is stamped.
        setGridTemplateInfo(mapConfigInfo);
        setAxisNameAndValue(mapConfigInfo);
        // The selection time is stamped and `isupdatetpl` cleared on this merge path, as on the
        // rebuild path.
        getModel().setValue("gridtplselecttime", new Date());
        getModel().setValue("isupdatetpl", false);
        updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        loadTalentMapView(mapConfigInfo);
    }

    /**
     * Rebuilds only the person-card part of the stored config from the model's current
     * `percarddim` selection, then saves, notifies the parent and redraws.
     */
    private void handlePerCardDimChangeEvent(String mapConfigData) {
        if (HRStringUtils.isEmpty(mapConfigData)) {
            return;
        }
        TalentMapConfigInfo mapConfigInfo =
                SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        setPerCardDimInfo(mapConfigInfo);
        updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        loadTalentMapView(mapConfigInfo);
    }

    /**
     * Changing the strategy shows the lock icons only for `ADJUST_UNLOCK` and stores the strategy
     * number, with an empty string when none is set. It then clears every lock in both the JSON
     * and the model.
     */
    private void handleReferStrategyChangeEvent(String mapConfigData) {
        if (HRStringUtils.isEmpty(mapConfigData)) {
            return;
        }

        TalentMapConfigInfo mapConfigInfo =
                SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
        String referStrategy = (String) getModel().getValue("referstrategy");
        boolean isLockIconVisible = HRStringUtils.equals(referStrategy,
                TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber());
        mapConfigInfo.setLockIconVisible(isLockIconVisible);
        mapConfigInfo.getReferStrategy().setNumber(HRStringUtils.isEmpty(referStrategy) ? "" : referStrategy);

        // 切换策略，重置所有锁定配置
        mapConfigInfo.getDefaultMap().setLock(false);
        mapConfigInfo.getGridTemplate().setLock(false);
        mapConfigInfo.getPerCardDim().setLock(false);
        mapConfigInfo.getxAxisInfo().setLock(false);
        mapConfigInfo.getyAxisInfo().setLock(false);
        mapConfigInfo.getxAxisInfo().getDivideScale().setLock(false);
        mapConfigInfo.getxAxisInfo().getValueType().setLock(false);
        mapConfigInfo.getyAxisInfo().getDivideScale().setLock(false);
        mapConfigInfo.getyAxisInfo().getValueType().setLock(false);
        mapConfigInfo.getDistributionRatio().setLock(false);

        getModel().setValue("isdefaultmaplock", false);
        getModel().setValue("isgridtemplatelock", false);
        getModel().setValue("isxaxisdimlock", false);
        getModel().setValue("isyaxisdimlock", false);
        getModel().setValue("ispercarddimlock", false);

        updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
        loadTalentMapView(mapConfigInfo);
    }

    /**
     * The flag must be published before `setValue`, because the change that `setValue` raises
     * reaches `changeDefaultMap`, which consumes the flag and skips its prompt.
     */
    private void pushDefaultMapChangeAction(boolean value) {
        publishCustomAction(CALLBACK_CHANGE_DEFAULT_MAP);
        getModel().setValue("isdefaultmap", value);
    }

    private void setVisibleFromActivity() {
        if (!isFromActivity()) {
            return;
        }
        // On activity pages the strategy field is shown only when a strategy value is set.
        String referStrategy = (String) getModel().getValue("referstrategy");
        if (HRStringUtils.isEmpty(referStrategy)) {
            // 未设置引用策略时隐藏
            getView().setVisible(Boolean.FALSE, "referstrategy");
        } else {
            getView().setVisible(Boolean.TRUE, "referstrategy");
        }
    }

    /**
     * Returns false when the parent passed `islockdefaultmap` = true. The value is unboxed from
     * the custom parameters, so the parameter has to be present.
     */
    private boolean isDefaultMapEditable() {
        boolean isEditable = true;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean isLock = (boolean) customParams.get("islockdefaultmap");
        if (isLock) {
            isEditable = false;
        }
        return isEditable;
    }

    /**
     * Rebuilds the map for a newly chosen template. It starts from the cached template config,
     * adds the template, person-card and axis details from the current model, draws the view,
     * stamps the selection time, then stores the JSON and notifies the parent. With no cached
     * config, or when `createNewTalentMap` returns null, it only clears the view.
     */
    private void loadNewTalentMapData() {
        String gridConfigData = this.getPageCache().get(CACHE_NEW_GRID_TPL_CONFIG_DATA);
        if (HRStringUtils.isEmpty(gridConfigData)) {
            clearTalentMapView();
            return;
        }
        // 创建一个新的地图配置
        TalentMapConfigInfo mapConfigInfo = createNewTalentMap(gridConfigData);
        // `createNewTalentMap` returns null only for an empty config string, which the check above
        // already handles.
        if (mapConfigInfo == null) {
            clearTalentMapView();
            return;
        }
        // 设置网格模板相关配置
        setGridTemplateInfo(mapConfigInfo);
        // 设置其他维度相关配置
        setPerCardDimInfo(mapConfigInfo);
        // 设置X/Y轴相关配置
        setAxisNameAndValue(mapConfigInfo);
        // 加载地图视图
        loadTalentMapView(mapConfigInfo);
        // 更新网格模板选取时间
        getModel().setValue("gridtplselecttime", new Date());
        // Cleared because the map now matches the template just applied.
        getModel().setValue("isupdatetpl", false);
        // 通知父页面更新地图数据
        updateTalentMapDataAndReturnParent(SerializationUtils.toJsonString(mapConfigInfo));
    }

    /**
     * Flushes the model cache, then runs the parent view's `mapinteract` operation with
     * `interactAction` = `actionUpdateTalentMapData`. `sendFormAction` then sends the parent
     * view's pending actions to the client, so the parent's changes are shown.
     */
    private void updateMapDataToParent() {
        getModel().updateCache();
        OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", "actionUpdateTalentMapData");
        getView().getParentView().invokeOperation("mapinteract", option);
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Takes the default-map value and lock from the model's data entity, not from the stored JSON,
     * so the model is the source of truth when the config is rebuilt.
     */
    private void setDefaultMap(TalentMapConfigInfo mapConfigInfo) {
        DynamicObject mapInfo = this.getModel().getDataEntity();
        boolean isDefaultMap = mapInfo.getBoolean("isdefaultmap");
        boolean isDefaultMapLock = mapInfo.getBoolean("isdefaultmaplock");
        DefaultMapInfo defaultMapInfo = new DefaultMapInfo();
        defaultMapInfo.setValue(isDefaultMap);
        defaultMapInfo.setLock(isDefaultMapLock);
        mapConfigInfo.setDefaultMap(defaultMapInfo);
    }

    private void setReferStrategy(TalentMapConfigInfo mapConfigInfo) {
        DynamicObject mapInfo = this.getModel().getDataEntity();
        String referStrategy = mapInfo.getString("referstrategy");
        // Lock icons are shown only for the `ADJUST_UNLOCK` strategy. An empty strategy hides them
        // and is stored as an empty string.
        boolean isLockIconVisible = HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber());
        mapConfigInfo.setLockIconVisible(isLockIconVisible);
        ReferStrategyInfo referStrategyInfo = new ReferStrategyInfo();
        referStrategyInfo.setNumber(HRStringUtils.isEmpty(referStrategy) ? "" : referStrategy);
        referStrategyInfo.setName(TalentMapStrategyEnum.getValueByNumber(referStrategy));
        // The strategy selector is visible only on template pages. `initTalentMapView` also hides
        // it again for activity pages.
        referStrategyInfo.setVisible(isFromTemplate());
        referStrategyInfo.setHelpText(ResManager.loadKDString("允许调整：活动引用后，可基于模板自由调整参数。\r\n" +
                                "仅可调整未锁定条件：活动引用后，仅可基于模板调整未锁定参数。\r\n" + "不允许调整：活动完全引用模板配置，不可调整。",
                                "ReviewTalentMapPlugin_8", "tdc-oatr-formplugin"));
        // The options list every `TalentMapStrategyEnum` constant in declaration order, with the
        // number as value and the enum text as name.
        TalentMapStrategyEnum[] strategyEnums = TalentMapStrategyEnum.values();
        CommonComboInfo[] strategyTypeInfos = new CommonComboInfo[strategyEnums.length];
        for (int i = 0; i < strategyEnums.length; i++) {
            TalentMapStrategyEnum strategyEnum = strategyEnums[i];
            CommonComboInfo strategyInfo = new CommonComboInfo();
            strategyInfo.setValue(strategyEnum.getNumber());
            strategyInfo.setName(strategyEnum.getValue());
            strategyTypeInfos[i] = strategyInfo;
        }
        referStrategyInfo.setStrategyTypeInfos(strategyTypeInfos);
        mapConfigInfo.setReferStrategy(referStrategyInfo);
    }

    /**
     * Rebuilds the person-card dimension list from the model's `percarddim` selection and its lock
     * flag. No selection gives a zero-length array, not null, so the control always receives an
     * array.
     */
    private void setPerCardDimInfo(TalentMapConfigInfo mapConfigInfo) {
        DynamicObjectCollection perCardDims =
                (DynamicObjectCollection) this.getModel().getValue("percarddim");
        boolean isPerCardDimLock = (boolean) this.getModel().getValue("ispercarddimlock");
        PersonCardDimInfo personCardDimInfo = new PersonCardDimInfo();
        CommonComboInfo[] dimensions = new CommonComboInfo[0];
        if (!CollectionUtils.isEmpty(perCardDims)) {
            dimensions = new CommonComboInfo[perCardDims.size()];
            // Each row of the multi-select field holds the referenced dimension's id in
            // `fbasedataid_id`. The output keeps the selection order, and each dimension is loaded
            // by id to get its id and name.
            List<Long> perCardDimIds =
                    perCardDims.stream().map(perCardDim -> perCardDim.getLong("fbasedataid_id")).collect(Collectors.toList());
            for (int i = 0; i < perCardDimIds.size(); i++) {
                DynamicObject perCardDim = reviewDimensionQueryService.getReviewDimension(perCardDimIds.get(i));
                CommonComboInfo perDimension = new CommonComboInfo();
                perDimension.setValue(String.valueOf(HRDyObjectPropUtil.getId(perCardDim)));
                perDimension.setName(HRDyObjectPropUtil.getName(perCardDim));
                dimensions[i] = perDimension;
            }
        }
        personCardDimInfo.setDimensions(dimensions);
        personCardDimInfo.setLock(isPerCardDimLock);
        personCardDimInfo.setHelpText(ResManager.loadKDString("其他维度将作为标签呈现在校准人员卡片。",
                "ReviewTalentMapPlugin_9",
                "tdc-oatr-formplugin"));
        mapConfigInfo.setPerCardDim(personCardDimInfo);
    }

    private void setGridTemplateInfo(TalentMapConfigInfo mapConfigInfo) {
        DynamicObject gridTemplate = (DynamicObject) this.getModel().getValue("gridtemplate");
        boolean isGridTemplateLock = (boolean) this.getModel().getValue("isgridtemplatelock");

        // An existing `GridTemplateInfo` object is reused, so its other properties survive. Only
        // id, name and lock are taken from the model, with empty strings when no template is
        // selected.
        GridTemplateInfo gridTemplateInfo = mapConfigInfo.getGridTemplate() == null ? new GridTemplateInfo() :
                mapConfigInfo.getGridTemplate();
        String gridTplId = HRDyObjectPropUtil.getString(gridTemplate, "id");
        gridTemplateInfo.setId(HRStringUtils.isEmpty(gridTplId) ? "" : gridTplId);
        String gridName = HRDyObjectPropUtil.getName(gridTemplate);
        gridTemplateInfo.setName(HRStringUtils.isEmpty(gridName) ? "" : gridName);
        gridTemplateInfo.setLock(isGridTemplateLock);

        mapConfigInfo.setGridTemplate(gridTemplateInfo);
    }

    /**
     * Syncs each axis with its model dimension field. With a dimension set, the id and name are
     * taken from it and the axis options are emptied. The divide values are reset to blanks when
     * missing, when their count differs from the grid's scale count, or when the name is empty.
     * Example: 3 stored values and `xAxisScales` = 4 give 4 empty strings; 3 values with 3 scales
     * are kept. Without a dimension, a missing axis gets the default axis, while an existing one
     * only loses its id and name.
     */
    private void setAxisNameAndValue(TalentMapConfigInfo mapConfigInfo) {
        if (mapConfigInfo == null) {
            return;
        }
        // With no grid data, a fresh `GridConfigInfo` supplies the scale counts used to size the
        // divide values.
        GridConfigInfo gridData = mapConfigInfo.getGridData() == null ? new GridConfigInfo() :
                mapConfigInfo.getGridData();

        AxisInfo xAxisInfo = mapConfigInfo.getxAxisInfo() == null ? new AxisInfo() : mapConfigInfo.getxAxisInfo();
        DynamicObject xAxisDim = (DynamicObject) this.getModel().getValue("xaxisdim");
        if (xAxisDim != null) {
            xAxisInfo.setId(String.valueOf(xAxisDim.getPkValue()));
            String xAxisDimName = HRObjectUtils.isEmpty(xAxisDim) ? "" : HRDyObjectPropUtil.getName(xAxisDim);
            xAxisInfo.setName(xAxisDimName);
            xAxisInfo.setAxisInfos(new CommonComboInfo[0]);
            int xAxisScales = gridData.getxAxisScales();
            AxisDivideScaleInfo xDivideScale = xAxisInfo.getDivideScale();
            xDivideScale = xDivideScale == null ? new AxisDivideScaleInfo() : xDivideScale;
            if (xDivideScale.getValues() == null || xAxisScales != xDivideScale.getValues().length || HRStringUtils.isEmpty(xAxisDimName)) {
                String[] xAxisValues = new String[xAxisScales];
                Arrays.fill(xAxisValues, "");
                xDivideScale.setValues(xAxisValues);
            }
            xAxisInfo.setDivideScale(xDivideScale);
            // An existing value type is kept. Otherwise the default from `getInitAxisInfo` (score
            // type, unlocked) is used.
            xAxisInfo.setValueType(xAxisInfo.getValueType() == null ? getInitAxisInfo(xAxisScales).getValueType() : xAxisInfo.getValueType());
        } else {
            if (mapConfigInfo.getxAxisInfo() == null) {
                xAxisInfo = getInitAxisInfo(gridData.getxAxisScales());
            } else {
                xAxisInfo.setId("");
                xAxisInfo.setName("");
            }
        }
        mapConfigInfo.setxAxisInfo(xAxisInfo);

        // Mirrors the x-axis handling for the y axis, sized by `getyAxisScales`.
        AxisInfo yAxisInfo = mapConfigInfo.getyAxisInfo() == null ? new AxisInfo() : mapConfigInfo.getyAxisInfo();
        DynamicObject yAxisDim = (DynamicObject) this.getModel().getValue("yaxisdim");
        if (yAxisDim != null) {
            String yAxisDimName = HRObjectUtils.isEmpty(yAxisDim) ? "" : HRDyObjectPropUtil.getName(yAxisDim);
            yAxisInfo.setId(String.valueOf(yAxisDim.getPkValue()));
            yAxisInfo.setName(yAxisDimName);
            yAxisInfo.setAxisInfos(new CommonComboInfo[0]);
            int yAxisScales = gridData.getyAxisScales();
            AxisDivideScaleInfo yDivideScale = yAxisInfo.getDivideScale();
            yDivideScale = yDivideScale == null ? new AxisDivideScaleInfo() : yDivideScale;
            if (yDivideScale.getValues() == null || yAxisScales != yDivideScale.getValues().length || HRStringUtils.isEmpty(yAxisDimName)) {
                String[] yAxisValues = new String[yAxisScales];
                Arrays.fill(yAxisValues, "");
                yDivideScale.setValues(yAxisValues);
            }
            yAxisInfo.setDivideScale(yDivideScale);
            yAxisInfo.setValueType(yAxisInfo.getValueType() == null ? getInitAxisInfo(yAxisScales).getValueType() : yAxisInfo.getValueType());
        } else {
            if (mapConfigInfo.getyAxisInfo() == null) {
                yAxisInfo = getInitAxisInfo(gridData.getyAxisScales());
            } else {
                yAxisInfo.setId("");
                yAxisInfo.setName("");
            }
        }
        mapConfigInfo.setyAxisInfo(yAxisInfo);
    }

    private void loadTalentMapView(TalentMapConfigInfo mapConfigInfo) {
        // The lock icons are hidden on activity pages by changing the passed object itself, so a
        // caller that serialises that object afterwards stores `lockIconVisible` = false.
        if (isFromActivity() && mapConfigInfo != null) {
            mapConfigInfo.setLockIconVisible(false);
        }
        CustomControl gridControl = (CustomControl) getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
        // Every push to the control uses the common event envelope from `getCustomEventParams`.
        // Here it is `loadData`/`init` with the full config as `data`.
        Map<String, Object> mapData = getCustomEventParams("loadData", "init");
        mapData.put("data", mapConfigInfo);
        gridControl.setData(mapData);
    }

    private void confirmChangeDefaultMap() {
        CustomControl gridControl = (CustomControl) this.getControl(CONTROL_CUSTOM_CONTROL_AP);
        // Sends a `changeDefaultMap`/`update` event with no data; only the event name and envelope
        // reach the control.
        Map<String, Object> mapData = getCustomEventParams("changeDefaultMap", "update");
        gridControl.setData(mapData);
    }

    /**
     * Draws an empty map built from the current model without extension defaults. It neither
     * writes `talentmapconfig_tag` nor notifies the parent.
     */
    private void clearTalentMapView() {
        TalentMapConfigInfo talentMapConfigInfo = initTalentMapConfigInfo(false);
        loadTalentMapView(talentMapConfigInfo);
    }

    private void initTalentMap() {
        // The data is loaded before the view, because building the view reads the model fields
        // that `initTalentMapData` sets.
        initTalentMapData();
        initTalentMapView();
    }

    /**
     * Copies the parent's custom parameters into the model, and only when a `referstrategy`
     * parameter exists. The ids arrive as strings and are parsed to longs, with "0" meaning no
     * value (see `setBaseDataFieldValue`). The person-card ids arrive as a JSON array of id
     * strings.
     */
    private void initTalentMapData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams) || !customParams.containsKey("referstrategy")) {
            return;
        }

        String referStrategy = (String) customParams.get("referstrategy");
        boolean isDefaultMap = (boolean) customParams.get("isdefaultmap");
        boolean isDefaultMapLock = (boolean) customParams.get("isdefaultmaplock");

        Long gridTemplateId = Long.valueOf((String) customParams.get("gridtemplate"));
        boolean isGridTemplateLock = (boolean) customParams.get("isgridtemplatelock");

        Long xAxisDimId = Long.valueOf((String) customParams.get("xaxisdim"));
        boolean isXAxisDimLock = (boolean) customParams.get("isxaxisdimlock");
        Long yAxisDimId = Long.valueOf((String) customParams.get("yaxisdim"));
        boolean isYAxisDimLock = (boolean) customParams.get("isyaxisdimlock");

        String perCardDimJsonStr = (String) customParams.get("percarddim");
        if (HRStringUtils.isEmpty(perCardDimJsonStr)) {
            // A null or empty person-card parameter is normalised to an empty string before it is
            // deserialised.
            perCardDimJsonStr = "";
        }
        String[] perCardDimIdArray = SerializationUtils.fromJsonString(perCardDimJsonStr, String[].class);
        Long[] perCardDimIds =
                Arrays.stream(perCardDimIdArray).map(Long::valueOf).toArray(Long[]::new);
        boolean isPerCardDimLock = (boolean) customParams.get("ispercarddimlock");

        boolean isUpdateTpl = (boolean) customParams.get("isupdatetpl");
        String mapConfigData = (String) customParams.get("talentmapconfig_tag");
        String gridUpdateTimeStr = (String) customParams.get("gridtplselecttime");
        Date gridTplSelectTime = null;
        try {
            // A parse failure is logged, and `gridtplselecttime` is then set to null.
            gridTplSelectTime = HRDateTimeUtils.parseDate(gridUpdateTimeStr);
        } catch (ParseException e) {
            LOG.error("ReviewTalentMapPlugin.initTalentMapData: the String value of {} parse to Date error!",
                    gridUpdateTimeStr, e);
        }

        // The assignments run between `beginInit` and `endInit`, so this initial load does not run
        // the change handlers of this plugin, such as the default-map prompt.
        getModel().beginInit();

        getModel().setValue("referstrategy", referStrategy);
        getModel().setValue("isdefaultmap", isDefaultMap);
        getModel().setValue("isdefaultmaplock", isDefaultMapLock);
        setBaseDataFieldValue("gridtemplate", gridTemplateId);
        getModel().setValue("isgridtemplatelock", isGridTemplateLock);
        setBaseDataFieldValue("xaxisdim", xAxisDimId);
        getModel().setValue("isxaxisdimlock", isXAxisDimLock);
        setBaseDataFieldValue("yaxisdim", yAxisDimId);
        getModel().setValue("isyaxisdimlock", isYAxisDimLock);
        // An empty id array is stored as null, so the multi-select field is left empty.
        perCardDimIds = HRArrayUtils.isEmpty(perCardDimIds) ? null : perCardDimIds;
        getModel().setValue("percarddim", perCardDimIds);
        getModel().setValue("ispercarddimlock", isPerCardDimLock);
        getModel().setValue("isupdatetpl", isUpdateTpl);
        getModel().setValue("talentmapconfig_tag", mapConfigData);
        getModel().setValue("gridtplselecttime", gridTplSelectTime);

        getModel().endInit();
    }

    /**
     * Builds the first config sent to the control. Stored JSON is refreshed from the model fields
     * for strategy, template, default map, axes and person-card dimensions. Without stored JSON, a
     * new config with extension defaults is built. Returns early under the same `referstrategy`
     * check as `initTalentMapData`.
     */
    private void initTalentMapView() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams) || !customParams.containsKey("referstrategy")) {
            return;
        }
        String mapConfigData = (String) customParams.get("talentmapconfig_tag");
        TalentMapConfigInfo mapConfigInfo;
        if (!HRStringUtils.isEmpty(mapConfigData)) {
            mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
            setReferStrategy(mapConfigInfo);
            setGridTemplateInfo(mapConfigInfo);
            setDefaultMap(mapConfigInfo);
            setAxisNameAndValue(mapConfigInfo);
            setPerCardDimInfo(mapConfigInfo);
        } else {
            mapConfigInfo = initTalentMapConfigInfo(true);
        }
        // Activity pages hide the strategy selector, whatever `setReferStrategy` set.
        if (isFromActivity()) {
            mapConfigInfo.getReferStrategy().setVisible(false);
        }
        // The refreshed JSON is written back to the model before drawing, so later handlers start
        // from this merged config.
        getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(mapConfigInfo));
        loadTalentMapView(mapConfigInfo);
    }

    private void setBaseDataFieldValue(String fieldName, Long pkId) {
        // A parsed id of 0 clears the field. Example: "0" becomes 0L, so the field is set to null;
        // "1234" sets the field to the record with that primary key.
        if (pkId == 0L) {
            getModel().setValue(fieldName, null);
        } else {
            getModel().setValue(fieldName, pkId);
        }
    }

    /**
     * Builds the envelope for every event sent to the control. `times` holds the current
     * milliseconds, so each payload differs from the previous one. `pageStatus` becomes "view"
     * when `isEditable` is false. `pageSource` is passed through from the custom parameters.
     */
    private Map<String, Object> getCustomEventParams(String eventName, String eventStatus) {
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", eventStatus);
        mapData.put("times", System.currentTimeMillis());
        mapData.put("pageStatus", "edit");
        if (!isEditable()) {
            mapData.put("pageStatus", "view");
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        mapData.put("pageSource", customParams.get("pageSource"));
        return mapData;
    }

    private boolean isEditable() {
        if (isFromActivity()) {
            String referStrategy = (String) getModel().getValue("referstrategy");
            // An activity page using the `UN_ADJUST` strategy is read-only for the map, whatever
            // the control's lock string says.
            if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.UN_ADJUST.getNumber())) {
                return false;
            }
        }

        CustomControl gridControl = (CustomControl) getView().getControl(CONTROL_CUSTOM_CONTROL_AP);
        // The control's lock string names the bill states in which it is locked; it is checked
        // against the status passed by the parent.
        String lock = gridControl.getLock();
        int statusValue = getBillStatusValue();
        return !isLock(statusValue, lock);
    }

    private int getBillStatusValue() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String billStatusValue = (String) customParams.get("billStatusValue");
        // A missing status parameter gives 0. A value that is not a number makes
        // `Integer.parseInt` throw `NumberFormatException`.
        if (HRStringUtils.isEmpty(billStatusValue)) {
            return 0;
        }
        return Integer.parseInt(billStatusValue);
    }

    /**
     * True when the lock string contains the word for the current bill status, using a substring
     * match. Example: lock "new,edit" with status EDIT gives true, and with status VIEW gives
     * false. An empty lock string never locks.
     */
    boolean isLock(int status, String lock) {
        if (HRStringUtils.isEmpty(lock)) {
            return false;
        }
        return BillOperationStatus.ADDNEW.getValue() == status && lock.contains("new")
                || BillOperationStatus.EDIT.getValue() == status && lock.contains("edit")
                || BillOperationStatus.VIEW.getValue() == status && lock.contains("view")
                || BillOperationStatus.SUBMIT.getValue() == status && lock.contains("submit")
                || BillOperationStatus.AUDIT.getValue() == status && lock.contains("audit");
    }

    /**
     * Keeps the current config, or a new default one when none is stored, and replaces its axes,
     * distribution ratio and grid with fresh values sized to the new template. Example: a 3 by 3
     * template gives two axes with 3 blank divide values each and 9 ratio cells numbered "1" to
     * "9".
     */
    private TalentMapConfigInfo createNewTalentMap(String gridTemplateData) {
        if (HRStringUtils.isEmpty(gridTemplateData)) {
            return null;
        }
        GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class);
        int xAxisScales = gridConfigInfo.getxAxisScales();
        int yAxisScales = gridConfigInfo.getyAxisScales();
        // An empty block custom number becomes an empty string, as in
        // `handleGridTemplateUpdateEvent`.
        gridConfigInfo.getGridBlocks().forEach(
                (block) -> block.setCustomNumber((HRStringUtils.isEmpty(block.getCustomNumber()))
                        ? "" : block.getCustomNumber()));
        String talentMapConfig = (String) getModel().getValue("talentmapconfig_tag");
        TalentMapConfigInfo mapConfigInfo;
        // With no stored config, a default config with extension defaults is built first; its axes
        // and ratios are replaced below.
        if (HRStringUtils.isEmpty(talentMapConfig)) {
            mapConfigInfo = initTalentMapConfigInfo(true);
        } else {
            mapConfigInfo = SerializationUtils.fromJsonString(talentMapConfig, TalentMapConfigInfo.class);
        }

        AxisInfo xAxisInfo = getInitAxisInfo(xAxisScales);
        mapConfigInfo.setxAxisInfo(xAxisInfo);
        AxisInfo yAxisInfo = getInitAxisInfo(yAxisScales);
        mapConfigInfo.setyAxisInfo(yAxisInfo);
        MapDistributionRatioInfo distributionRatioInfo = getInitDistributionRatioInfo(xAxisScales, yAxisScales);
        mapConfigInfo.setDistributionRatio(distributionRatioInfo);
        mapConfigInfo.setGridData(gridConfigInfo);
        return mapConfigInfo;
    }

    /**
     * Default axis: no dimension, score value type, `LEFT` range, unlocked, and `scaleNumbers`
     * empty divide values. Example: 4 gives four empty strings.
     */
    private AxisInfo getInitAxisInfo(int scaleNumbers) {
        AxisInfo axisInfo = new AxisInfo();
        axisInfo.setId("");
        axisInfo.setName("");
        AxisValueTypeInfo valueTypeInfo = new AxisValueTypeInfo();
        valueTypeInfo.setType(MapAxisValueTypeEnum.SCORE.getValue());
        valueTypeInfo.setLock(false);
        axisInfo.setValueType(valueTypeInfo);
        AxisDivideScaleInfo divideScale = new AxisDivideScaleInfo();
        divideScale.setRange(MapRangeEnum.LEFT.getValue());
        String[] values = new String[scaleNumbers];
        Arrays.fill(values, "");
        divideScale.setValues(values);
        divideScale.setLock(false);
        axisInfo.setDivideScale(divideScale);
        axisInfo.setAxisInfos(new CommonComboInfo[0]);
        return axisInfo;
    }

    private MapDistributionRatioInfo getInitDistributionRatioInfo(int xScaleNumbers, int yScaleNumbers) {
        MapDistributionRatioInfo distributionRatioInfo = new MapDistributionRatioInfo();
        distributionRatioInfo.setLock(false);
        // One cell per grid block, numbered from 1 in row-major count. Example: 3 by 2 gives "1"
        // to "6" with empty ratios. Passing 0 and 0 gives an empty array.
        int mapNum = xScaleNumbers * yScaleNumbers;
        MapBlockRatioInfo[] values = new MapBlockRatioInfo[mapNum];
        for (int i = 0; i < mapNum; i++) {
            MapBlockRatioInfo mapBlockRatioInfo = new MapBlockRatioInfo();
            mapBlockRatioInfo.setGridBlockNo(String.valueOf(i + 1));
            mapBlockRatioInfo.setRatio("");
            values[i] = mapBlockRatioInfo;
        }
        distributionRatioInfo.setValues(values);
        return distributionRatioInfo;
    }

    /**
     * Returns the ids of the dimensions listed in the parent's entry entity and field named by the
     * `dimEntityName` and `dimFieldName` parameters, minus those chosen in the other dimension
     * fields. Example: parent rows 1, 2, 3 and 4, x axis 1 and person-card {3}; for `yaxisdim` the
     * result is [2, 4]. If any of the three parameters is empty, or there is no parent view, the
     * result is an empty list.
     */
    private List<Long> getFilterDimensionIds(String currentDimFieldName) {
        List<Long> dimensionIds = Lists.newArrayListWithExpectedSize(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String parentDimEntityName = (String) customParams.get("dimEntityName");
        String parentDimFieldName = (String) customParams.get("dimFieldName");
        String parentDimStatusName = (String) customParams.get("dimStatusName");
        IFormView parentView = this.getView().getParentView();
        if (!HRStringUtils.isEmpty(parentDimEntityName) && !HRStringUtils.isEmpty(parentDimFieldName) &&
                !HRStringUtils.isEmpty(parentDimStatusName) && parentView != null) {
            IDataModel model = parentView.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity(parentDimEntityName);
            // Each parent row contributes the id of the dimension in its named field, in row
            // order.
            dimensionIds = entryEntity.stream().map(entity ->
                    HRDyObjectPropUtil.getId(entity.getDynamicObject(parentDimFieldName))).collect(Collectors.toList());
            // 移除选中的维度
            removeSelectedDimId(currentDimFieldName, "xaxisdim", dimensionIds);
            removeSelectedDimId(currentDimFieldName, "yaxisdim", dimensionIds);
            // The current field's own selections are not removed, so they stay selectable in its
            // list.
            removeSelectedPerCardDimId(currentDimFieldName, dimensionIds);
        } else {
            return dimensionIds;
        }

        return dimensionIds;
    }

    private void removeSelectedDimId(String currentDimFieldName, String dimFieldName, List<Long> dimensionIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The field that is being chosen is skipped, so its current value stays in the list.
        if (!dimFieldName.equals(currentDimFieldName)) {
            DynamicObject dimDy = dataEntity.getDynamicObject(dimFieldName);
            if (HRObjectUtils.isEmpty(dimDy)) {
                return;
            }
            Long dimId = HRDyObjectPropUtil.getId(dimDy);
            // `dimId` is a boxed `Long`, so this calls `remove(Object)` and drops the first
            // matching id rather than the element at an index.
            dimensionIds.remove(dimId);
        }
    }

    private void removeSelectedPerCardDimId(String currentDimFieldName, List<Long> dimensionIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 非多选维度字段
        if (!"percarddim".equals(currentDimFieldName)) {
            DynamicObjectCollection dimDys = dataEntity.getDynamicObjectCollection("percarddim");
            if (CollectionUtils.isEmpty(dimDys)) {
                return;
            }
            List<Long> perCardDimIds = dimDys.stream().map(dim -> dim.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            // `removeAll` drops every occurrence of each selected person-card id.
            dimensionIds.removeAll(perCardDimIds);
        }
    }

    private boolean isFromActivity() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String pageSource = (String) customParams.get("pageSource");
        // Compares the `pageSource` parameter with the activity number. `isFromTemplate` does the
        // same for the template number.
        return pageSource.equals(TalentMapPageSourceTypeEnum.ACTIVITY.getNumber());
    }

    private boolean isFromTemplate() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String pageSource = (String) customParams.get("pageSource");
        return pageSource.equals(TalentMapPageSourceTypeEnum.TEMPLATE.getNumber());
    }

    @SuppressWarnings("unchecked")
    private TalentMapConfigInfo initTalentMapConfigInfo(boolean isNeedDefaultValue) {
        // Builds a config from the model fields. When `isNeedDefaultValue` is true and the
        // extension's scope matches the page source, extension defaults are added in two passes.
        // Template and strategy go into the model before the entity is read. Axis types, divide
        // values and block styles are then applied to the built config. In that second case the
        // JSON is also stored and the parent notified.
        String mapDefaultValue = this.getPageCache().get("mapdefaultvalue");
        Map<String, Object> defaultValueMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(mapDefaultValue)) {
            defaultValueMap = SerializationUtils.fromJsonString(mapDefaultValue, Map.class);
        }
        if (isNeedDefaultValue && isDefaultValMatchSource(defaultValueMap)) {
            Object tplId = defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.GRID_TEMPLATE_ID.getPropKey(), null);
            // A template id is used only when its text is numeric; any other value is ignored.
            if (tplId != null && StringUtils.isNumeric(tplId.toString())) {
                getModel().setValue("gridtemplate", Long.valueOf(tplId.toString()));
            }
            String referStrategy = (String) defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.REFER_STRATEGY.getPropKey(), "");
            getModel().setValue("referstrategy", referStrategy);
        }
        // The data entity is read after the defaults above, so a default template and strategy
        // take part in building the config.
        DynamicObject mapInfo = this.getModel().getDataEntity();
        DynamicObject gridTpl = mapInfo.getDynamicObject("gridtemplate");
        boolean isGridTplLock = mapInfo.getBoolean("isgridtemplatelock");
        TalentMapConfigInfo talentMapConfigInfo = new TalentMapConfigInfo();
        setDefaultMap(talentMapConfigInfo);
        setReferStrategy(talentMapConfigInfo);
        GridTemplateInfo gridTemplateInfo = new GridTemplateInfo();
        if (gridTpl != null) {
            gridTemplateInfo.setId(gridTpl.getString("id"));
            gridTemplateInfo.setName(HRDyObjectPropUtil.getName(gridTpl));
        } else {
            gridTemplateInfo.setId("");
            gridTemplateInfo.setName("");
        }
        gridTemplateInfo.setLock(isGridTplLock);
        talentMapConfigInfo.setGridTemplate(gridTemplateInfo);
        setPerCardDimInfo(talentMapConfigInfo);
        setAxisNameAndValue(talentMapConfigInfo);
        // Ratios start empty, with 0 by 0 cells. They are only filled below, when block defaults
        // are given.
        MapDistributionRatioInfo distributionRatioInfo = getInitDistributionRatioInfo(0, 0);
        talentMapConfigInfo.setDistributionRatio(distributionRatioInfo);
        // With a template set, the grid data is that template's config; otherwise an empty
        // `GridConfigInfo` is used.
        if (gridTpl != null) {
            String gridTemplateData = gridTemplateQueryService.getGridConfigInfo(gridTpl.getLong("id"));
            talentMapConfigInfo.setGridData(SerializationUtils.fromJsonString(gridTemplateData, GridConfigInfo.class));
        } else {
            talentMapConfigInfo.setGridData(new GridConfigInfo());
        }
        if (isNeedDefaultValue && isDefaultValMatchSource(defaultValueMap)) {
            // x轴默认值
            String xType = (String) defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.X_AXIS_TYPE.getPropKey(), "");
            if (HRStringUtils.isNotEmpty(xType)) {
                talentMapConfigInfo.getxAxisInfo().getValueType().setType(xType);
            }
            Object xDivValue = defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.X_AXIS_DIV_VALUE.getPropKey(), null);
            // Divide values are accepted either as a `List` of strings or as a `String[]`. Values
            // of any other type are ignored.
            if (xDivValue != null) {
                if (xDivValue instanceof List) {
                    List<String> xDivValuesList = (List<String>) xDivValue;
                    String[] xDivValues = xDivValuesList.toArray(new String[0]);
                    talentMapConfigInfo.getxAxisInfo().getDivideScale().setValues(xDivValues);
                }
                if (xDivValue instanceof String[]) {
                    String[] xDivValues = (String[]) xDivValue;
                    talentMapConfigInfo.getxAxisInfo().getDivideScale().setValues(xDivValues);
                }
            }
            // y轴默认值
            String yType = (String) defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.Y_AXIS_TYPE.getPropKey(), "");
            if (HRStringUtils.isNotEmpty(yType)) {
                talentMapConfigInfo.getyAxisInfo().getValueType().setType(yType);
            }
            Object yDivValue = defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.Y_AXIS_DIV_VALUE.getPropKey(), null);
            if (yDivValue != null)  {
                if (yDivValue instanceof List) {
                    List<String> yDivValuesList = (List<String>) yDivValue;
                    String[] yDivValues = yDivValuesList.toArray(new String[0]);
                    talentMapConfigInfo.getyAxisInfo().getDivideScale().setValues(yDivValues);
                }
                if (yDivValue instanceof String[]) {
                    String[] yDivValues = (String[]) yDivValue;
                    talentMapConfigInfo.getyAxisInfo().getDivideScale().setValues(yDivValues);
                }
            }
            // 格子默认值
            List<Map<String, Object>> blockInfoList = (List<Map<String, Object>>) defaultValueMap
                    .getOrDefault(IReviewTalentMapExtendService.InfoKey.GRID_BLOCK.getPropKey(), null);
            // Block defaults are applied only when the list is non-empty, and only then are the
            // JSON and the parent updated.
            if (blockInfoList != null && !blockInfoList.isEmpty()) {
                // Grid blocks are indexed by system number. For duplicate numbers, the later block
                // wins.
                Map<String, GridBlockInfo> gridBlockInfoMap = talentMapConfigInfo.getGridData().getGridBlocks()
                        .stream().collect(Collectors.toMap(GridBlockInfo::getNumber, gridBlockInfo -> gridBlockInfo, (v1, v2) -> v2));
                // The ratio array is always empty at this point, because it was built from 0 by 0
                // above. It is therefore sized to the number of block defaults, numbered from 1.
                if (distributionRatioInfo.getValues().length == 0) {
                    MapBlockRatioInfo[] values = new MapBlockRatioInfo[blockInfoList.size()];
                    for (int i = 0; i < blockInfoList.size(); i++) {
                        MapBlockRatioInfo mapBlockRatioInfo = new MapBlockRatioInfo();
                        mapBlockRatioInfo.setGridBlockNo(String.valueOf(i + 1));
                        mapBlockRatioInfo.setRatio("");
                        values[i] = mapBlockRatioInfo;
                    }
                    distributionRatioInfo.setValues(values);
                    talentMapConfigInfo.setDistributionRatio(distributionRatioInfo);
                }
                Map<String, MapBlockRatioInfo> blockRatioInfoMap =
                        Arrays.stream(talentMapConfigInfo.getDistributionRatio().getValues()).collect(Collectors.toMap(MapBlockRatioInfo::getGridBlockNo, mapBlockRatioInfo -> mapBlockRatioInfo, (v1, v2) -> v2));
                for (Map<String, Object> blockInfo : blockInfoList) {
                    String number = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_SYS_NUMBER.getPropKey(), "");
                    // A block default without a system number is skipped.
                    if (HRStringUtils.isEmpty(number)) {
                        continue;
                    }
                    String blockNumber = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_NUMBER.getPropKey(), "");
                    String blockColor = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_COLOR.getPropKey(), "");
                    String blockPercent = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_PERCENT.getPropKey(), "");
                    String nameText = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_NAME_TEXT.getPropKey(), "");
                    String nameTextColor = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_NAME_COLOR.getPropKey(), "");
                    String descText = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_DESC_TEXT.getPropKey(), "");
                    String descTextColor = (String) blockInfo
                            .getOrDefault(IReviewTalentMapExtendService.InfoKey.BLOCK_DESC_COLOR.getPropKey(), "");
                    // The block is found by its system number, and its custom number, colours and
                    // texts are overwritten.
                    GridBlockInfo gridBlockInfo = gridBlockInfoMap.get(number);
                    gridBlockInfo.setCustomNumber(blockNumber);
                    gridBlockInfo.setBackColor(blockColor);
                    gridBlockInfo.getName().setText(nameText);
                    gridBlockInfo.getName().setFontColor(nameTextColor);
                    gridBlockInfo.getDesc().setText(descText);
                    gridBlockInfo.getDesc().setFontColor(descTextColor);
                    // A ratio is set only when the block's system number equals a ratio cell
                    // number, "1" to n, built above.
                    if (!blockRatioInfoMap.isEmpty() && blockRatioInfoMap.get(number) != null) {
                        blockRatioInfoMap.get(number).setRatio(blockPercent);
                    }
                }
                // The result is stored and the parent notified here, because with defaults applied
                // this config differs from what the parent holds.
                getModel().setValue("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                // 更新表单缓存
                getModel().updateCache();
                // 更新父页面地图数据
                updateMapDataToParent();
            }
        }
        return talentMapConfigInfo;
    }

    /**
     * An empty map never matches. The scope defaults to "all", which matches every page. "tpl"
     * matches template pages, and "act" matches any page that is not a template page.
     */
    private boolean isDefaultValMatchSource(Map<String, Object> defaultValueMap) {
        if (defaultValueMap.isEmpty()) {
            return false;
        }
        String sourceFlag = (String) defaultValueMap
                .getOrDefault(IReviewTalentMapExtendService.InfoKey.SCOPE.getPropKey(), "all");
        if ("all".equals(sourceFlag)) {
            return true;
        }
        return isFromTemplate() ? "tpl".equals(sourceFlag) : "act".equals(sourceFlag);
    }
}
