/*
 * Keeps an entry list of talent-map rows ("talentmapentry") in step with one embedded child form
 * ("oatr_reviewtalentmap") that shows and edits a single row at a time. selectTalentMapTab sets
 * the tab flags, builds the parameters for the chosen row with getMapPageCustomParams, and then
 * opens or refreshes the child; it also records which row is shown. updateTalentMapEntryData
 * copies the child's data back into that recorded row. All shared state lives in the page cache as
 * strings: the child page id, the shown and clicked rows, the counter for default names, and a
 * JSON map of grid-template update times. getDefaultTalentMapRow is used throughout; when no row
 * is flagged default, it also flags row 0. beforeSaveAndSubmit moves the default row to the top.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.GridTemplateQueryService;
import kd.tdc.oatr.common.constants.enums.TalentMapStrategyEnum;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * Holds no fields of its own beyond constants and a service handle. getTalentMapSourceType returns
 * an empty string here, and its result reaches the child page as "pageSource", so overriding it
 * changes that parameter.
 */
@SuppressWarnings("squid:S1192")
/**
 * 人才地图配置区域 基类型插件
 */
public class ReviewTalentMapConfigCommonEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapConfigCommonEdit.class);

    /**
     * 棋盘模板改变时间缓存key
     */
    private static final String CACHE_KEY_GRID_TPL_UPDATE_TIME_MAP = "gridTplUpdateTimeMap";

    /**
     * 是否删除了维度参数
     */
    private static final String CACHE_IS_DELETE_DIM = "isDeleteDim";

    /**
     * 当前点击的行
     */
    protected static final String CACHE_KEY_CLICK_CURRENT_ROW = "clickCurrentRow";

    /**
     * 地图标号
     */
    private static final String CACHE_KEY_MAP_NUMBER = "mapNumber";

    /**
     * 当前显示的地图（orm实体）行
     */
    protected static final String CACHE_KEY_CURRENT_SHOW_MAP_ROW = "currentShowMapRow";

    /**
     * 地图 flex panel 展示的 pageId
     */
    private static final String CACHE_KEY_MAP_TAB_PAGEID = "mapTabPageId";

    /**
     * Key of the container control that the child form is opened into.
     */
    private static final String FLEX_TALENT_MAP = "flextalentmap";

    /**
     * 棋盘模板查询 service
     */
    private final GridTemplateQueryService gridTemplateQueryService = (GridTemplateQueryService) ServiceFactory.getService(GridTemplateQueryService.class);

    /**
     * 删除选中的维度信息
     */
    public void deleteEntryDimension() {
        // 从缓存中取出需要删除的维度
        String selectDimRow = (String) this.getPageCache().get("deleteDimIds");
        // With no cached ids there is nothing to remove, so the entry rows stay untouched.
        if (HRStringUtils.isEmpty(selectDimRow)) {
            return;
        }
        // JSON elements may come back as numbers or as strings, so each is turned into text and
        // parsed; for example, 123 or "123" both become 123L.
        Set<Object> deleteIdObjs = SerializationUtils.fromJsonString(selectDimRow, Set.class);
        // Converting to Long matters because the contains checks below box long ids; a set of
        // Integer or String values would never match them.
        Set<Long> deleteIds = deleteIdObjs.stream().map(deleteIdObj -> Long.valueOf(deleteIdObj.toString())).collect(Collectors.toSet());

        // 从人才地图的维度信息中删除指定的维度
        DynamicObjectCollection talentMapEntry = this.getModel().getEntryEntity("talentmapentry");
        for (int i = 0; i < talentMapEntry.size(); i++) {
            DynamicObject mapEntry = talentMapEntry.get(i);

            // x/y轴维度
            long xAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("xaxisdim"));
            // The axis fields are cleared on that row only; the dimension records themselves are
            // not touched here.
            if (deleteIds.contains(xAxisDimId)) {
                this.getModel().setValue("xaxisdim", null, i);
            }
            long yAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("yaxisdim"));
            if (deleteIds.contains(yAxisDimId)) {
                this.getModel().setValue("yaxisdim", null, i);
            }

            // 个人卡片维度
            DynamicObjectCollection perCardDims = mapEntry.getDynamicObjectCollection("percarddim");
            // Each element of the multi-select "percarddim" holds the chosen record id in
            // "fbasedataid_id".
            List<Long> perCardDimIds = perCardDims.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Removal goes to a copy so the list being iterated is not changed; remove(Object) on
            // a Long drops its first equal element, not an index.
            List<Long> newPerCardDimIds = new ArrayList<>(perCardDimIds);
            for (Long perCardDimId : perCardDimIds) {
                if (deleteIds.contains(perCardDimId)) {
                    newPerCardDimIds.remove(perCardDimId);
                }
            }
            // The whole multi-select is rewritten on every row, even when no id was removed.
            this.getModel().setValue("percarddim", newPerCardDimIds.toArray(), i);
        }
    }

    /**
     * 更新当前人才地图的实体信息
     */
    public void updateTalentMapEntryData() {
        // Reads the row recorded by recordCurrentShowMapRow, so this must run before another tab's
        // selection overwrites that record.
        int currentRowIndex = this.getCurrentShowMapRow();
        String mapTabPageId = (String) this.getPageCache().get(CACHE_KEY_MAP_TAB_PAGEID);
        // No child page has been opened yet, so there is no edited data to copy back.
        if (HRStringUtils.isEmpty(mapTabPageId)) {
            return;
        }
        // Takes the child view without its plugins and reads its whole data entity as the source
        // of every value below.
        IFormView mapPageView = getView().getViewNoPlugin(mapTabPageId);
        DynamicObject mapDy = mapPageView.getModel().getDataEntity(true);
        String referStrategy = mapDy.getString("referstrategy");
        boolean isDefaultMap = mapDy.getBoolean("isdefaultmap");
        boolean isDefaultMapLock = mapDy.getBoolean("isdefaultmaplock");
        // 棋盘模板
        long gridTemplateId = HRDyObjectPropUtil.getId(mapDy.getDynamicObject("gridtemplate"));
        boolean isGridTemplateLock = mapDy.getBoolean("isgridtemplatelock");
        // X轴维度
        long xAxisDimId = HRDyObjectPropUtil.getId(mapDy.getDynamicObject("xaxisdim"));
        boolean isXAxisDimLock = mapDy.getBoolean("isxaxisdimlock");
        // Y轴维度
        long yAxisDimId = HRDyObjectPropUtil.getId(mapDy.getDynamicObject("yaxisdim"));
        boolean isYAxisDimLock = mapDy.getBoolean("isyaxisdimlock");
        // 个人卡片维度
        DynamicObjectCollection perCardDims = mapDy.getDynamicObjectCollection("percarddim");
        List<Long> perCardDimIds = perCardDims.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toList());
        boolean isPerCardDimLock = mapDy.getBoolean("ispercarddimlock");
        // 人才地图配置信息
        String mapConfigInfo = mapDy.getString("talentmapconfig_tag");
        Date gridTplSelectDate = mapDy.getDate("gridtplselecttime");

        // 回填到当前展示的地图行
        this.getModel().setValue("referstrategy", referStrategy, currentRowIndex);
        this.getModel().setValue("isdefaultmaplock", isDefaultMapLock, currentRowIndex);
        // An id of 0 stands for no selection and is written as null to clear the field; the axis
        // fields below follow the same rule.
        this.getModel().setValue("gridtemplate", gridTemplateId == 0L ? null : gridTemplateId, currentRowIndex);
        // 先置为锁定，再设为实际的锁定状态
        this.getModel().setValue("isgridtemplatelock", true, currentRowIndex);
        this.getModel().setValue("isgridtemplatelock", isGridTemplateLock, currentRowIndex);
        this.getModel().setValue("xaxisdim", xAxisDimId == 0L ? null : xAxisDimId, currentRowIndex);
        this.getModel().setValue("isxaxisdimlock", isXAxisDimLock, currentRowIndex);
        this.getModel().setValue("yaxisdim", yAxisDimId == 0L ? null : yAxisDimId, currentRowIndex);
        this.getModel().setValue("isyaxisdimlock", isYAxisDimLock, currentRowIndex);
        // An empty list clears the multi-select with null instead of writing an empty array.
        this.getModel().setValue("percarddim", CollectionUtils.isEmpty(perCardDimIds) ? null : perCardDimIds.toArray(), currentRowIndex);
        this.getModel().setValue("ispercarddimlock", isPerCardDimLock, currentRowIndex);
        this.getModel().setValue("talentmapconfig_tag", mapConfigInfo, currentRowIndex);
        // A null selection time leaves the row's earlier time in place.
        if (gridTplSelectDate != null) {
            this.getModel().setValue("gridtplselecttime", gridTplSelectDate, currentRowIndex);
        }

        // 标识默认地图
        if (isDefaultMap) {
            int defaultTalentMapRow = this.getDefaultTalentMapRow();

            // 仅当当前行，与默认地图所在行不一致时，才进行再一次的赋值操作
            if (defaultTalentMapRow != currentRowIndex) {
                // Clearing the old row and then flagging the current row keeps a single default.
                // getDefaultTalentMapRow may itself have flagged row 0 just before.
                this.getModel().setValue("isdefaultmap", false, defaultTalentMapRow);
                this.getModel().setValue("isdefaultmap", true, currentRowIndex);
            }
        }
    }

    /**
     * 获取人才地图编号（数字，从1开始）
     *
     * @return 页签编号
     */
    private String getTalentMapTabNumber() {
        // Each call advances the counter, even when the caller throws the name away; for example,
        // a cached "3" makes this return "4" and store "4".
        String mapNumber = (String) this.getPageCache().get(CACHE_KEY_MAP_NUMBER);
        if (HRStringUtils.isEmpty(mapNumber)) {
            // A missing counter starts the sequence at 1.
            this.getPageCache().put(CACHE_KEY_MAP_NUMBER, "1");
            return "1";
        }
        int newMapNumber = Integer.parseInt(mapNumber) + 1;
        this.getPageCache().put(CACHE_KEY_MAP_NUMBER, String.valueOf(newMapNumber));
        return String.valueOf(newMapNumber);
    }

    /**
     * 将缓存的地图页签号清空
     */
    protected void resetTalentMapTabNumber() {
        // After removal the next generated name starts again at 1.
        this.getPageCache().remove(CACHE_KEY_MAP_NUMBER);
    }

    /**
     * 新增一条数据用作初始地图
     *
     * @return 新增行的index
     */
    public int createNewDefaultTalentMap() {
        DynamicObjectCollection mapEntryEntity = this.getModel().getEntryEntity("talentmapentry");
        // 如果当前已经有数据了， 直接取是否默认地图标记，否则新增一条数据（默认为默认地图）
        if (!CollectionUtils.isEmpty(mapEntryEntity)) {
            return this.getDefaultTalentMapRow();
        }
        // The new row gets no title or flags here; initNewTalentMapData fills them in.
        return this.getModel().createNewEntryRow("talentmapentry");
    }

    /**
     * 初始化一条新增的人才地图数据
     *
     * @param newEntryRow 新增行
     * @param isDefaultMap 是否默认地图
     */
    public void initNewTalentMapData(int newEntryRow, boolean isDefaultMap) {
        // 1.地图名，新增时生成默认名
        String talMapName = this.getInitMapName();
        // Consumes one value of the name counter.
        this.getModel().setValue("maptitle", talMapName, newEntryRow);

        // 2.默认地图及各锁定标识
        this.getModel().setValue("isdefaultmap", isDefaultMap, newEntryRow);
        this.getModel().setValue("isdefaultmaplock", false, newEntryRow);
        this.getModel().setValue("isgridtemplatelock", false, newEntryRow);
        this.getModel().setValue("isxaxisdimlock", false, newEntryRow);
        this.getModel().setValue("isyaxisdimlock", false, newEntryRow);
        this.getModel().setValue("ispercarddimlock", false, newEntryRow);
    }

    /**
     * 生成人才地图默认名称
     *
     * @return 默认名称
     */
    private String getInitMapName() {
        String mapNumber = this.getTalentMapTabNumber();
        // The map number replaces {0} in the localized template, so number 2 yields the template
        // text ending in 2.
        return ResManager.loadKDString("宫格地图{0}", "ReviewActivityTplMapConfigEdit_0",
            "tdc-oatr-formplugin", mapNumber);
    }

    /**
     * 人才地图页签名称初始化
     * 注：如果页签名称为空，且x/y轴不为空，取x轴+y轴；都为空取默认名称；仅x或者y轴有值，取x轴/y轴有值的维度。
     */
    public void setTalentMapTabName() {
        DynamicObjectCollection mapEntryEntity = this.getModel().getEntryEntity("talentmapentry");
        // With no rows there is nothing to name; the method logs and returns.
        if (CollectionUtils.isEmpty(mapEntryEntity)) {
            LOG.error("ReviewActivityTplMapConfigEdit.setTalentMapTabName: talent map is null.");
            return;
        }
        for (int i = 0; i < mapEntryEntity.size(); i++) {
            DynamicObject mapEntity = mapEntryEntity.get(i);
            // Only empty titles are filled in; a title the user typed is kept.
            String mapTabName = mapEntity.getString("maptitle");
            // 地图名称为空，取维度信息赋值
            if (HRStringUtils.isEmpty(mapTabName)) {
                String xAxisDimName = HRDyObjectPropUtil.getName(mapEntity.getDynamicObject("xaxisdim"));
                String yAxisDimName = HRDyObjectPropUtil.getName(mapEntity.getDynamicObject("yaxisdim"));
                // X、Y轴都不为空，取两者维度名+
                if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                    // For example, an X dimension "A" and a Y dimension "B" give the title "A+B".
                    mapTabName = xAxisDimName + "+" + yAxisDimName;
                    this.getModel().setValue("maptitle", mapTabName, i);
                } else if (HRStringUtils.isEmpty(xAxisDimName) && HRStringUtils.isEmpty(yAxisDimName)){
                    // X、Y轴都为空取默认名称
                    mapTabName = this.getInitMapName();
                    this.getModel().setValue("maptitle", mapTabName, i);
                } else if (HRStringUtils.isEmpty(xAxisDimName)){
                    // 只有y轴有值，取y轴名称
                    mapTabName = yAxisDimName;
                    this.getModel().setValue("maptitle", mapTabName, i);
                } else if (HRStringUtils.isEmpty(yAxisDimName)){
                    // 只有x轴有值，取x轴名称
                    mapTabName = xAxisDimName;
                    this.getModel().setValue("maptitle", mapTabName, i);
                }
            }
        }
    }

    /**
     * 构造人才地图地图配置页面参数
     *
     * @param mapEntity 当前人才地图数据（ORM实体维度）
     * @return 地图配置页面参数
     */
    private Map<String, Object> getMapPageCustomParams(DynamicObject mapEntity) {
        // Every value is read from the given row; ids and the date travel as strings, and flags
        // travel as booleans.
        Map<String, Object> mapInfoParams = Maps.newHashMapWithExpectedSize(25);
        // 引用策略
        String referStrategy = mapEntity.getString("referstrategy");
        // 是否默认地图
        boolean isDefaultMap = mapEntity.getBoolean("isdefaultmap");
        // 默认地图是否锁定
        boolean isDefaultMapLock = mapEntity.getBoolean("isdefaultmaplock");
        // 棋盘模板
        Long gridTemplateId = HRDyObjectPropUtil.getId(mapEntity.getDynamicObject("gridtemplate"));
        // 棋盘模板是否锁定
        boolean isGridTemplateLock = mapEntity.getBoolean("isgridtemplatelock");
        // X轴维度
        Long xAxisDimId = HRDyObjectPropUtil.getId(mapEntity.getDynamicObject("xaxisdim"));
        // X轴维度是否锁定
        boolean isXAxisDimLock = mapEntity.getBoolean("isxaxisdimlock");
        // Y轴维度
        Long yAxisDimId = HRDyObjectPropUtil.getId(mapEntity.getDynamicObject("yaxisdim"));
        // Y轴维度是否锁定
        boolean isYAxisDimLock = mapEntity.getBoolean("isyaxisdimlock");
        // 个人卡片维度（集合维度）
        DynamicObjectCollection perCardDims = mapEntity.getDynamicObjectCollection("percarddim");
        // Ids are turned into strings and serialized as a JSON array, for example ["11","12"]; an
        // empty selection gives an empty array.
        String[] perCardDimIdArray = perCardDims.stream().map(dim -> String.valueOf(dim.getLong("fbasedataid_id"))).toArray(String[]::new);
        // 个人卡片维度是否锁定
        boolean isPerCardDimLock = mapEntity.getBoolean("ispercarddimlock");
        // 人才地图配置信息
        String mapConfigInfo = mapEntity.getString("talentmapconfig_tag");
        // 棋盘模板选择时间
        Date gridTplSelectTime = mapEntity.getDate("gridtplselecttime");

        mapInfoParams.put("referstrategy", referStrategy);
        mapInfoParams.put("isdefaultmap", isDefaultMap);
        mapInfoParams.put("isdefaultmaplock", isDefaultMapLock);
        // A missing template reaches the child as "0", and the same holds for the axis dimensions.
        mapInfoParams.put("gridtemplate", String.valueOf(gridTemplateId));
        mapInfoParams.put("isgridtemplatelock", isGridTemplateLock);
        mapInfoParams.put("xaxisdim", String.valueOf(xAxisDimId));
        mapInfoParams.put("isxaxisdimlock", isXAxisDimLock);
        mapInfoParams.put("yaxisdim", String.valueOf(yAxisDimId));
        mapInfoParams.put("isyaxisdimlock", isYAxisDimLock);
        mapInfoParams.put("percarddim", SerializationUtils.toJsonString(perCardDimIdArray));
        mapInfoParams.put("ispercarddimlock", isPerCardDimLock);
        mapInfoParams.put("talentmapconfig_tag", mapConfigInfo);
        // A null date becomes the text "null"; otherwise Date.toString formatting is used.
        mapInfoParams.put("gridtplselecttime", String.valueOf(gridTplSelectTime));
        int billStatusValue = this.getBillStatusValue();
        mapInfoParams.put("billStatusValue", String.valueOf(billStatusValue));

        // The flag is false when no template or no selection time is set.
        boolean isCanUpdateGridTpl = this.checkIsCanUpdateGridTpl(gridTemplateId, gridTplSelectTime);
        mapInfoParams.put("isupdatetpl", isCanUpdateGridTpl);
        // 维度标识参数
        mapInfoParams.put("dimEntityName", "dimesionentry");
        mapInfoParams.put("dimFieldName", "reviewdimension");
        mapInfoParams.put("dimStatusName", "selectstatus");
        mapInfoParams.put("pageSource", this.getTalentMapSourceType());
        mapInfoParams.put("islockdefaultmap", this.isLockDefaultMap());
        return mapInfoParams;
    }

    /**
     * 获取地图数据来源，默认为空，由子类插件重写决定
     * @return 地图数据来源标识
     */
    public String getTalentMapSourceType(){
        return "";
    }

    /**
     * 默认地图是否处于锁定情况
     *
     * @return true锁定，false解锁
     */
    private boolean isLockDefaultMap() {
        // The lock is derived from the default row's strategy, not from the row being shown.
        int defaultTalentMapRow = this.getDefaultTalentMapRow();
        // 人才地图引用策略
        String referStrategy = (String) this.getModel().getValue("referstrategy", defaultTalentMapRow);
        // 可调整策略下，默认地图已锁定则视为锁定
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber())) {
            boolean isLockDefaultMap = (boolean)this.getModel().getValue("isdefaultmaplock", defaultTalentMapRow);
            if (isLockDefaultMap) {
                return true;
            }
        }
        // 不可调整策略下，地图锁定
        if (HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.UN_ADJUST.getNumber())) {
            return true;
        }
        // Any other strategy, including an empty one, counts as unlocked.
        return false;
    }

    /**
     * 检查棋盘模板是否可更新（根据修改时间判断）
     *
     * @param gridTemplateId 棋盘模板id
     * @param gridTplSelectDate 棋盘模板选中时间
     * @return true:可更新 false:不可更新
     */
    private boolean checkIsCanUpdateGridTpl(Long gridTemplateId, Date gridTplSelectDate) {
        // With no template (null or 0) or no selection time, there is nothing to compare, so no
        // update is offered.
        if (gridTemplateId == null || gridTemplateId == 0L || gridTplSelectDate == null) {
            return false;
        }
        Map<String, String> gridTplUpdateDateMap;
        // The cached map lets each template's update time be looked up through the service once
        // per page, not on every tab switch.
        String gridTplUpdateDateMapStr = (String) this.getPageCache().get(CACHE_KEY_GRID_TPL_UPDATE_TIME_MAP);
        if (HRStringUtils.isNotEmpty(gridTplUpdateDateMapStr)) {
            gridTplUpdateDateMap = SerializationUtils.fromJsonString(gridTplUpdateDateMapStr, Map.class);
        } else {
            gridTplUpdateDateMap = Maps.newHashMapWithExpectedSize(10);
        }

        Date gridUpdateTime = null;
        String gridTemplateStr = String.valueOf(gridTemplateId);
        if (gridTplUpdateDateMap.containsKey(gridTemplateStr)) {
            String gridUpdateTimeStr = gridTplUpdateDateMap.get(String.valueOf(gridTemplateId));
            try {
                // When the stored text does not parse, the error is logged and gridUpdateTime
                // stays null, so the service is queried again below and the entry is rewritten.
                gridUpdateTime = HRDateTimeUtils.parseDate(gridUpdateTimeStr);
            } catch (ParseException e) {
                LOG.error("ReviewActivityTplMapConfigEdit.checkIsCanUpdateGridTpl: the String value of {} parse to Date error!", gridUpdateTimeStr, e);
            }
        }
        if (gridUpdateTime == null) {
            // 缓存中没有时才查询
            gridUpdateTime = gridTemplateQueryService.getUpdateTime(gridTemplateId);
            // 缓存时间
            gridTplUpdateDateMap.put(gridTemplateStr, gridUpdateTime.toString());
            this.getPageCache().put(CACHE_KEY_GRID_TPL_UPDATE_TIME_MAP, SerializationUtils.toJsonString(gridTplUpdateDateMap));
        }

        // 按天比较模板更新时间与选择时间
        return HRDateTimeUtils.dayAfter(gridUpdateTime, gridTplSelectDate);
    }

    /**
     * 获取默认地图的行号
     *
     * @return 默认地图所在行，如果不存在默认地图则返回-1，如果所有地图都没有被标记为默认，那么首个地图定为默认地图
     */
    public int getDefaultTalentMapRow() {
        DynamicObjectCollection mapEntryEntity = this.getModel().getEntryEntity("talentmapentry");
        // The first flagged row wins when more than one row is flagged.
        for (int i = 0; i < mapEntryEntity.size(); i++) {
            DynamicObject mapEntity = mapEntryEntity.get(i);
            boolean isDefaultMap = mapEntity.getBoolean("isdefaultmap");
            if (isDefaultMap) {
                return i;
            }
        }
        // 如果所有地图都没有被标记为默认，那么首个地图定为默认地图
        if (mapEntryEntity.size() > 0) {
            this.getModel().setValue("isdefaultmap", true, 0);
            return 0;
        }
        // -1 is returned only when there are no rows at all.
        return -1;
    }

    /**
     * 标识人才地图默认配置方案，触发人才地图引用数据变动
     */
    public void setInitTalentMapDataChange() {
        DynamicObjectCollection mapEntryEntity = this.getModel().getEntryEntity("talentmapentry");

        // 新增单据时，人才地图只存在一条，默认当前地图为默认地图配置方案
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a new bill that holds exactly one map takes this path; in any other status or
        // count, nothing is written.
        if (status.equals(OperationStatus.ADDNEW) && mapEntryEntity.size() == 1){
            int defaultTalentMapRow = this.getDefaultTalentMapRow();
            if (defaultTalentMapRow == -1){
                // 异常情况，无默认地图行，直接return
                return;
            }
            // Writing false and then true makes the final write a change from false to true, even
            // though the row was already the default.
            this.getModel().setValue("isdefaultmap", false, defaultTalentMapRow);
            this.getModel().setValue("isdefaultmap", true, defaultTalentMapRow);
        }
    }

    /**
     * 保存/提交前调用，将默认地图放到第一条数据的位置
     */
    public void beforeSaveAndSubmit(){
        // 地图重排序，保证第一条数据就是默认地图
        int defaultTalentMapRow = this.getDefaultTalentMapRow();
        // Row 0 is already on top, and -1 means there are no rows, so neither case needs a move.
        if (defaultTalentMapRow != -1 && defaultTalentMapRow != 0) {
            int[] topRows = {defaultTalentMapRow};
            // The default row is moved to the top, which shifts the indexes of the rows that were
            // above it.
            this.getModel().setEntryRowTop("talentmapentry", topRows);
        }

        // Default names generated after saving count from 1 again.
        this.resetTalentMapTabNumber();
    }

    /**
     * 刷新指定行人才地图内容到界面
     * @param row 行号
     */
    private void loadTalentMapData(int row) {
        // -1 is the "no row" value from getDefaultTalentMapRow and the cached-row getters.
        if (row == -1) {
            return;
        }
        String mapTabPageId = (String) this.getPageCache().get(CACHE_KEY_MAP_TAB_PAGEID);
        DynamicObjectCollection mapEntryEntity = this.getModel().getEntryEntity("talentmapentry");
        // An index past the end is ignored instead of failing.
        if (row >= mapEntryEntity.size()) {
            return;
        }
        DynamicObject mapEntity = mapEntryEntity.get(row);
        // 子页面参数
        Map<String, Object> mapPageCustomParams = this.getMapPageCustomParams(mapEntity);
        if (HRStringUtils.isNotEmpty(mapTabPageId)) {
            IFormView mapPageView = this.getView().getView(mapTabPageId);
            // New parameters are merged into the child's existing show parameter and cached, so
            // the child sees the current row's values once it reads them.
            mapPageView.getFormShowParameter().getCustomParams().putAll(mapPageCustomParams);
            mapPageView.cacheFormShowParameter();
            // 判断是否展示完成，不完成不让切
            boolean dataLoaded = mapPageView.getModel().isDataLoaded();
            // If the child has not finished loading, the parameters stay cached but the refresh is
            // skipped.
            if (!dataLoaded) {
                return;
            }
            // The child view is refreshed and then passed to the parent's sendFormAction.
            mapPageView.updateView();
            // 调用子表单中的刷新界面操作
            this.getView().sendFormAction(mapPageView);
        }
        else {
            // First use: the child is opened inside the "flextalentmap" container instead of as a
            // separate window.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_TALENT_MAP);
            showParameter.setFormId("oatr_reviewtalentmap");
            // The page id is read before showForm and cached, so later calls reuse this child
            // instead of opening another one.
            String pageId = showParameter.getPageId();
            this.getPageCache().put(CACHE_KEY_MAP_TAB_PAGEID, pageId);
            showParameter.setCustomParams(mapPageCustomParams);
            // The child opens with the same operation status as this form.
            showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 选中人才地图页签
     *
     * @param selectedRow 待切换页签行号
     */
    public void selectTalentMapTab(int selectedRow) {
        // 如果选中的行号为-1，则取默认地图行，如果默认地图不存在，那么选中首行
        if (selectedRow == -1) {
            // A -1 request falls back to the default row, which may flag row 0; with no rows,
            // nothing is selected.
            selectedRow = this.getDefaultTalentMapRow();
            if (selectedRow == -1) {
                return;
            }
        }
        // 页面Tab值转换
        this.setSelectTabValue(selectedRow);
        // 子页面内容加载
        this.loadTalentMapData(selectedRow);
        // 记录当前选中地图行
        this.recordCurrentShowMapRow(selectedRow);
        // 记录当前点击地图行
        this.recordCurrentClickRow(selectedRow);
    }

    /**
     * 选中页签和前台对应的参数项为0/1，所以需要在这里特殊处理一下
     * @param currentRow 当前选中页签行号
     */
    private void setSelectTabValue(int currentRow) {
        // The tab control reads "isselect" as "1" for the chosen row and "0" for the rest; for
        // example, three rows with row 1 chosen become "0","1","0".
        int talentMapEntryCount = this.getModel().getEntryRowCount("talentmapentry");
        for(int i = 0; i < talentMapEntryCount; i++) {
            String isSelect = (String) this.getModel().getValue("isselect", i);
            if(i == currentRow) {
                // A value is written only when it differs, so unchanged rows get no new writes.
                if(!HRStringUtils.equals(isSelect, "1")) {
                    this.getModel().setValue("isselect", "1", currentRow);
                }
            } else {
                if(!HRStringUtils.equals(isSelect, "0")) {
                    this.getModel().setValue("isselect", "0", i);
                }
            }
        }
    }

    /**
     * 记录当前展示的地图行号
     * @param currentRow 当前页签所在行号
     */
    public void recordCurrentShowMapRow(int currentRow) {
        // Read back by getCurrentShowMapRow, which updateTalentMapEntryData uses as its target
        // row.
        this.getPageCache().put(CACHE_KEY_CURRENT_SHOW_MAP_ROW, String.valueOf(currentRow));
    }

    /**
     * 获取当前选择地图的行号
     * @return 页签选中的地图行
     */
    private int getCurrentShowMapRow() {
        String currentSelectRow = (String) this.getPageCache().get(CACHE_KEY_CURRENT_SHOW_MAP_ROW);
        // -1 is returned when no map has been shown yet.
        if (HRStringUtils.isEmpty(currentSelectRow)) {
            return -1;
        }
        return Integer.parseInt(currentSelectRow);
    }

    /**
     * 记录当前刷新页签点击页签行
     * @param clickRow 页签切换行
     */
    public void recordCurrentClickRow(int clickRow) {
        // Set to the same row as the shown row by selectTalentMapTab, but it is public so the two
        // can be recorded apart.
        this.getPageCache().put(CACHE_KEY_CLICK_CURRENT_ROW, String.valueOf(clickRow));
    }

    /**
     * 获取当前页签切换行
     * @return 当前点击的地图
     */
    public int getCurrentClickRow() {
        String currentClickRow = (String) this.getPageCache().get(CACHE_KEY_CLICK_CURRENT_ROW);
        // -1 is returned when no click has been recorded.
        if (HRStringUtils.isEmpty(currentClickRow)) {
            return -1;
        }
        return Integer.parseInt(currentClickRow);
    }

    /**
     * 关闭页面时将人才地图分录标记为未修改
     * @param evt 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        FormCommonService commonService = (FormCommonService) kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);
        // Marks the talent-map entry as not changed in the model while the page closes.
        commonService.setPropertyNotDataChanged(this.getModel(), new String[]{"talentmapentry"});
    }

    /**
     * 获取单据当前状态
     */
    private int getBillStatusValue() {
        // The view's show parameter is cast to BaseShowParameter to read the bill status; its int
        // value reaches the child as "billStatusValue".
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        return formShowParameter.getBillStatus().getValue();
    }

}
