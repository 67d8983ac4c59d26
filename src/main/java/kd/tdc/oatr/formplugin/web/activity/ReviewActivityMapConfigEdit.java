/*
 * Drives the talent map entry on an assessment activity form. It keeps a default talent map row,
 * keeps the selected map tab in step with added, deleted and clicked rows, and lets the user
 * either drop the rows copied from the activity template or replace the whole entry with the
 * template's rows. Most handlers end by passing a row index to selectTalentMapTab. The two page
 * cache flags are one-shot signals from the bulk clean and update actions to afterDeleteRow and
 * afterAddRow, telling those handlers to skip their usual per-row work once and clear the flag.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityTplQueryService;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;

/**
 * 评估任务配置人才地图
 */
public class ReviewActivityMapConfigEdit extends ReviewTalentMapConfigCommonEdit implements RowClickEventListener {

    /**
     * 清空评估任务人才地图配置信息事件
     */
    public static final String CLIENT_ACTION_CLEAN_TALENT_MAP_DATA = "cleanTalentMapData";
    /**
     * 更新评估任务人才地图配置信息事件
     */
    public static final String CLIENT_ACTION_UPDATE_TEMPLATE_TALENT_MAP_DATA = "updateTemplateTalentMapData";

    /**
     * Page cache key for the one-shot flag set to "1" by the clean action; afterDeleteRow removes
     * it and returns early.
     */
    private static final String CACHE_IS_CLEAN_TALENT_MAP = "iscleantalentmap";

    /**
     * Page cache key for the one-shot flag set to "1" before rows are added in bulk; afterAddRow
     * removes it and returns early, so a bulk add is not handled like a user adding one row.
     */
    private static final String CACHE_IS_UPDATE_TPL_TALENT_MAP = "isupdatetpltalentmap";

    /**
     * Loads an activity template's talent map configuration; only updateTalentMapConfigData uses
     * it.
     */
    private final ReviewActivityTplQueryService activityTplQueryService;

    public ReviewActivityMapConfigEdit() {
        super();
        this.activityTplQueryService = ServiceFactory.getService(ReviewActivityTplQueryService.class);
    }



    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // This plugin must be registered as the card entry's row click listener here, otherwise
        // entryRowClick is never called for talent map rows.
        CardEntry mapEntry = this.getControl("talentmapentry");
        mapEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // A brand new activity starts with one talent map row, initialised as the default map.
        int defaultTalentMapRow = createNewDefaultTalentMap();

        this.initNewTalentMapData(defaultTalentMapRow, true);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // Before binding, the tabs get their names and the row returned by getDefaultTalentMapRow
        // is handed to selectTalentMapTab.
        this.setTalentMapTabName();

        int defaultMapRow = this.getDefaultTalentMapRow();
        this.selectTalentMapTab(defaultMapRow);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.setInitTalentMapDataChange();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String actionName = e.getName();
        // 刷新当前人才地图维度
        if (actionName.equals("refreshCurrentMapDim")) {
            this.deleteEntryDimension();

            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both save and submit run beforeSaveAndSubmit before the operation goes ahead.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            this.beforeSaveAndSubmit();
        }

        // 人才地图交互按钮
        if (HRStringUtils.equals(operateKey, "mapinteract")) {
            // The "mapinteract" operation carries the action to run in its "interactAction" option
            // variable, and interactAction dispatches on that name.
            OperateOption option = operate.getOption();
            String actionName = option.getVariableValue("interactAction");
            this.interactAction(actionName);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save or submit triggers the "refresh" operation; a failed one leaves
        // the form as the user left it.
        if ((operateKey.equals("save") || operateKey.equals("submit")) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Each recognised action name runs its own branch, and an unknown or null name does nothing.
     * For the clean and update actions the flag goes into the page cache before the rows change,
     * because the row events fire during the change and must already see it.
     */
    private void interactAction(String actionName) {

        if (HRStringUtils.equals(actionName, "actionUpdateTalentMapData")) {
            updateTalentMapEntryData();
        }

        if (HRStringUtils.equals(actionName, CLIENT_ACTION_CLEAN_TALENT_MAP_DATA)) {
            this.getPageCache().put(CACHE_IS_CLEAN_TALENT_MAP, "1");
            this.cleanTalentMapConfigData();
        }

        if (HRStringUtils.equals(actionName, CLIENT_ACTION_UPDATE_TEMPLATE_TALENT_MAP_DATA)) {
            this.getPageCache().put(CACHE_IS_UPDATE_TPL_TALENT_MAP, "1");
            this.updateTalentMapConfigData();
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        super.afterAddRow(evt);

        EntryProp entryProp = evt.getEntryProp();
        String name = entryProp.getName();
        if (name.equals("talentmapentry")) {
            // Rows added by updateTalentMapConfigData get their fields from the template there, so
            // the flag is consumed and the per-row initialisation below is skipped.
            String isUpdateTplTalentMap = this.getPageCache().get(CACHE_IS_UPDATE_TPL_TALENT_MAP);
            if (HRStringUtils.equals(isUpdateTplTalentMap, "1")) {
                this.getPageCache().remove(CACHE_IS_UPDATE_TPL_TALENT_MAP);
                return;
            }
            RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
            // Only the first added row is handled. It becomes the default only when it lands at
            // index 0, e.g. the first map in an empty entry, while a row added at index 2 is
            // initialised as non-default.
            int currentRowIndex = rowDataEntities[0].getRowIndex();
            boolean isDefault = (currentRowIndex == 0);

            this.initNewTalentMapData(currentRowIndex, isDefault);

            // The new row is stored as the clicked row and read back, so later callbacks such as
            // "refreshCurrentMapDim" work on the newly added map.
            this.recordCurrentClickRow(currentRowIndex);

            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (name.equals("talentmapentry")) {
            // A bulk clean deletes rows and then selects the tab itself, so the flag is consumed
            // here and the default-row selection below is skipped.
            String isCleanTalentMap = this.getPageCache().get(CACHE_IS_CLEAN_TALENT_MAP);
            if (HRStringUtils.equals(isCleanTalentMap, "1")) {
                this.getPageCache().remove(CACHE_IS_CLEAN_TALENT_MAP);
                return;
            }

            // After an ordinary delete the default row is selected, since the row selected before
            // may no longer exist.
            int row = this.getDefaultTalentMapRow();
            this.selectTalentMapTab(row);
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        if (key.equals("talentmapentry")) {
            int row = evt.getRow();
            // 行号为 -1 时取默认人才地图所在行
            if (row == -1) {
                row = this.getDefaultTalentMapRow();
            }

            // The row is stored via recordCurrentClickRow and read back from there, so this click
            // and later refreshes use the same stored row.
            this.recordCurrentClickRow(row);

            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public String getTalentMapSourceType() {
        // Reports the ACTIVITY source type number for this page.
        return TalentMapPageSourceTypeEnum.ACTIVITY.getNumber();
    }

    /**
     * 批量清除来源于模板的配置信息
     */
    private void cleanTalentMapConfigData() {

        DynamicObjectCollection mapEntryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("talentmapentry");

        // Indices are collected in ascending order and deleted in one call, so each index still
        // refers to the row's position before deletion; e.g. source ids 0, 12, 0, 7 give rows 1
        // and 3 to delete, leaving the two rows with id 0.
        List<Integer> cleanMapEntryRows = Lists.newArrayList();

        for (int i = 0; i < mapEntryEntity.size(); i++) {
            DynamicObject mapEntry = mapEntryEntity.get(i);
            long entrySourceId = mapEntry.getLong("entrysourceid");
            // 来源于模板的行需要清除
            if (entrySourceId != 0) {
                cleanMapEntryRows.add(i);
            }
        }


        if (cleanMapEntryRows.isEmpty()) {
            // Nothing is deleted, so no afterDeleteRow consumes the one-shot flag: drop it here.
            this.getPageCache().remove(CACHE_IS_CLEAN_TALENT_MAP);
            return;
        }

        int[] deleteRows = cleanMapEntryRows.stream().mapToInt(Integer::intValue).toArray();
        this.getModel().deleteEntryRows("talentmapentry", deleteRows);
        // The collection is read again after deletion so the emptiness check sees only the
        // remaining rows.
        mapEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("talentmapentry");
        if (mapEntryEntity.isEmpty()) {
            // When every row came from the template nothing is left, so one new default map is
            // created. The update flag makes any afterAddRow fired for that row return early,
            // because the row is initialised and selected explicitly below.
            this.getPageCache().put(CACHE_IS_UPDATE_TPL_TALENT_MAP, "1");
            resetTalentMapTabNumber();
            // 创建默认一个人才地图
            int newDefaultTalentMapRow = this.createNewDefaultTalentMap();
            this.initNewTalentMapData(newDefaultTalentMapRow, true);
            this.selectTalentMapTab(newDefaultTalentMapRow);
            return;
        }

        // 保证有默认的人才地图
        int defaultTalentMapRow = this.getDefaultTalentMapRow();
        if (defaultTalentMapRow == -1) {
            this.getModel().setValue("isdefaultmap", true, 0);
        }

        this.selectTalentMapTab(0);


    }


    private void updateTalentMapConfigData() {
        // Existing rows are removed first, so the entry ends up holding exactly the template's
        // rows, or none when the template has none.
        this.getModel().deleteEntryData("talentmapentry");

        DynamicObject activityTemplate = this.getModel().getDataEntity()
                .getDynamicObject("activitytemplate");
        // The template comes from the activity's "activitytemplate" field, and its talent map
        // config is fetched by that id through the query service.
        Long templateId = HRDyObjectPropUtil.getId(activityTemplate);

        DynamicObject actTemplate = activityTplQueryService.getReviewActivityTplTalentMapConfig(templateId);
        DynamicObjectCollection tplTalentMapEntry = actTemplate.getDynamicObjectCollection("talentmapentry");

        if (tplTalentMapEntry.isEmpty()) {
            // Nothing is added, so no afterAddRow consumes the one-shot flag: drop it here.
            this.getPageCache().remove(CACHE_IS_UPDATE_TPL_TALENT_MAP);
            return;
        }

        // One new row is created per template row, and newEntryRows[i] receives template row i, so
        // both have the same length.
        int[] newEntryRows = this.getModel().batchCreateNewEntryRow("talentmapentry", tplTalentMapEntry.size());

        for (int i = 0; i < newEntryRows.length; i++) {
            DynamicObject tplMapEntryRow = tplTalentMapEntry.get(i);
            int row = newEntryRows[i];

            String referStrategy = tplMapEntryRow.getString("referstrategy");
            this.getModel().setValue("referstrategy", referStrategy, row);

            boolean isDefaultMap = tplMapEntryRow.getBoolean("isdefaultmap");
            this.getModel().setValue("isdefaultmap", isDefaultMap, row);

            boolean isDefaultMapLock = tplMapEntryRow.getBoolean("isdefaultmaplock");
            this.getModel().setValue("isdefaultmaplock", isDefaultMapLock, row);


            // Base data references are set by id, taken from the template row's object with
            // HRDyObjectPropUtil.getId, and each is copied together with its lock flag.
            long gridTemplateId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("gridtemplate"));
            this.getModel().setValue("gridtemplate", gridTemplateId, row);
            boolean isGridTemplateLock = tplMapEntryRow.getBoolean("isgridtemplatelock");
            this.getModel().setValue("isgridtemplatelock", isGridTemplateLock, row);


            long xAxisDimId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("xaxisdim"));
            this.getModel().setValue("xaxisdim", xAxisDimId, row);
            boolean isxAxisDimLock = tplMapEntryRow.getBoolean("isxaxisdimlock");
            this.getModel().setValue("isxaxisdimlock", isxAxisDimLock, row);


            long yAxisDimId = HRDyObjectPropUtil.getId(tplMapEntryRow.getDynamicObject("yaxisdim"));
            this.getModel().setValue("yaxisdim", yAxisDimId, row);
            boolean isyAxisDimLock = tplMapEntryRow.getBoolean("isyaxisdimlock");
            this.getModel().setValue("isyaxisdimlock", isyAxisDimLock, row);

            DynamicObjectCollection perCardDims = tplMapEntryRow.getDynamicObjectCollection("percarddim");
            this.getModel().setValue("percarddim", perCardDims, row);
            boolean isPerCardDimLock = tplMapEntryRow.getBoolean("ispercarddimlock");
            this.getModel().setValue("ispercarddimlock", isPerCardDimLock, row);

            String talentMapConfig = tplMapEntryRow.getString("talentmapconfig_tag");
            this.getModel().setValue("talentmapconfig_tag", talentMapConfig, row);

            Date gridTplSelectTime = tplMapEntryRow.getDate("gridtplselecttime");
            this.getModel().setValue("gridtplselecttime", gridTplSelectTime, row);

            // The template row's own id goes into entrysourceid; cleanTalentMapConfigData treats
            // any nonzero entrysourceid as a template row and deletes it.
            long sourceId = HRDyObjectPropUtil.getId(tplMapEntryRow);
            this.getModel().setValue("entrysourceid", sourceId, row);

        }


        // After the copy, tab numbers and names are rebuilt for the new rows.
        this.resetTalentMapTabNumber();
        this.setTalentMapTabName();

        // The entry's current row is used when there is one; -1 falls back to the default row,
        // e.g. a template whose second row is the default selects row 1.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("talentmapentry");
        if (currentRowIndex == -1) {
            currentRowIndex = this.getDefaultTalentMapRow();
        }

        this.selectTalentMapTab(currentRowIndex);
    }

}
