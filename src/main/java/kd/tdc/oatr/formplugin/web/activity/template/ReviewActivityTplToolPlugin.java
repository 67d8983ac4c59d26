/*
 * Form plugin for the tool tab of the review activity template editor, keeping two entry grids:
 * outer tools (review tool schemes with their evaluation items) and inner tools (questionnaires).
 * Operation, close-callback and hyperlink events arrive at single framework hooks, which look up a
 * handler in the three maps filled by the constructor, keyed by operation key, action id or field
 * name. Adding outer tools runs as a chain: the outer_add operation clicks the hidden scheme F7,
 * beforeF7Select preselects existing schemes and sets the close callback, and the returned
 * selection rebuilds the outer grid. Save and submit are blocked while an outer row points at a
 * missing scheme.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolSchemeQueryService;
import kd.tdc.oatr.common.constants.activity.detail.ReviewToolConstants;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 盘点活动模板-编辑插件-工具页签
 */
public class ReviewActivityTplToolPlugin extends HRDynamicFormBasePlugin implements ReviewActivityDetailCommon,
    ReviewEntryGridCommon, ReviewToolConstants, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Query service used only when rebuilding outer rows, to load the evaluation items of each
     * chosen scheme.
     */
    private final ReviewToolSchemeQueryService toolSchemeQueryService =
        ServiceFactory.getService(ReviewToolSchemeQueryService.class);

    /**
     * Action id for the questionnaire list set in innerAddConsumer; closedCallBack routes it to
     * closeCallQuestionnaireConsumer.
     */
    private static final String KEY_ACTION_QUESTIONNAIRE = "close_questionnaire";
    /**
     * Action id set in beforeF7Select for the scheme F7; closedCallBack routes it to
     * closeCallAddOuterTool.
     */
    private static final String KEY_ACTION_OUTER_TOOL = "close_outertool";
    private static final String KEY_ACTION_SHOW_OUT_TOOL = "close_showOutTool";

    /**
     * Handler tables filled per instance in the constructor; a key with no entry, or one mapped to
     * null, makes the dispatching hook return without doing anything.
     */
    protected final Map<String, Consumer<ClosedCallBackEvent>> CLOSE_CALL_FUN = Maps.newHashMapWithExpectedSize(4);
    protected final Map<String, Consumer<AfterDoOperationEventArgs>> AFTER_DO_FUN = Maps.newHashMapWithExpectedSize(8);
    protected final Map<String, Consumer<HyperLinkClickEvent>> HYPER_LINK_CLICK_FUN =
        Maps.newHashMapWithExpectedSize(4);

    /**
     * Fills the three dispatch tables. The keys must match the form's operation keys, close action
     * ids and hyperlink field names exactly, or the event is silently ignored.
     */
    public ReviewActivityTplToolPlugin() {
        CLOSE_CALL_FUN.put(KEY_ACTION_QUESTIONNAIRE, closeCallQuestionnaireConsumer());
        CLOSE_CALL_FUN.put(KEY_ACTION_OUTER_TOOL, closeCallAddOuterTool());
        CLOSE_CALL_FUN.put(KEY_ACTION_SHOW_OUT_TOOL, closeCallShowOutTool());
        AFTER_DO_FUN.put("add", innerAddConsumer());
        AFTER_DO_FUN.put("deleteentry", null);
        AFTER_DO_FUN.put("preview", innerPreviewConsumer());
        AFTER_DO_FUN.put("outer_add", outerAddConsumer());
        AFTER_DO_FUN.put("outer_deleteentry", null);
        HYPER_LINK_CLICK_FUN.put("evaluationitem_num", hyperClickEvaluationItemConsumer());
        HYPER_LINK_CLICK_FUN.put("outer_name", hyperClickOuterToolConsumer());

    }

    /**
     * Handles a click on the evaluation item count of an outer row by opening a modal list of that
     * row's evaluation items. A count of zero opens nothing.
     */
    private Consumer<HyperLinkClickEvent> hyperClickEvaluationItemConsumer() {
        return hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            EntryGrid entryGrid = getEntryGrid("entryentity_outer");
            // The row is read from the outer grid by the clicked row index, so the index is
            // expected to belong to entryentity_outer.
            DynamicObject rowData = entryGrid.getEntryData().getDataEntitys()[rowIndex];
            int num =rowData.getInt("evaluationitem_num");
            if(num!=0){
                Object[] idArr = getCurrRowMultiBaseData(getView(),"entryentity_outer","evaluationitem",rowIndex);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("oatr_outtoolrelevaluation");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setShowTitle(true);
                String toolName = rowData.getString(PropUtils.getNameDot("outer_tool"));
                // Caption is the tool name and the localized label joined by an underscore, for
                // example a tool named X gives "X_评估项".
                String caption = new StringJoiner("_")
                    .add(toolName)
                    .add(ResManager.loadKDString("评估项","ReviewToolPlugin_0", "tdc-oatr-formplugin"))
                    .toString();
                showParameter.setCaption(caption);
                // The selected evaluation item ids are passed to the child form as a JSON array in
                // the custom parameter "id".
                showParameter.setCustomParam("id",SerializationUtils.toJsonString(Arrays.asList(idArr)));
                this.getView().showForm(showParameter);
            }
        };
    }
    /**
     * Opens the tool scheme behind the clicked outer row as a modal form, read-only in both form
     * and bill status, with isOnlyView set to "1".
     */
    private Consumer<HyperLinkClickEvent> hyperClickOuterToolConsumer() {
        return hyperLinkClickEvent -> {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("oatr_reviewtoolscheme");
            DynamicObject rowData = getRowData(getView(),"entryentity_outer",hyperLinkClickEvent.getRowIndex());
            showParameter.setPkId(rowData.getLong(PropUtils.getIdDot("outer_tool")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setCustomParam("isOnlyView","1");
            this.getView().showForm(showParameter);
        };
    }

    /**
     * Both grids send hyperlink clicks to this plugin, and the scheme F7 sends its pre-select
     * event here, so hyperLinkClick and beforeF7Select receive them.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid outerEntry = getEntryGrid("entryentity_outer");
        outerEntry.addHyperClickListener(this);
        getEntryGrid("entryentity_inner").addHyperClickListener(this);
        BasedataEdit schemeEdit = getControl("selecttoolscheme");
        schemeEdit.addBeforeF7SelectListener(this);
    }

    private EntryGrid getEntryGrid(final String entryKey) {
        return (EntryGrid) getControl(entryKey);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        setToolTypeForOldToolData();
    }

    /**
     * Any outer row whose tool has an empty tooltype gets "30" written into the in-memory data. It
     * runs before binding and again after outer rows are rebuilt, so newly created rows also get
     * the value.
     */
    private void setToolTypeForOldToolData() {
        DynamicObjectCollection entryEntityOuter =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_outer");
        for (DynamicObject entity : entryEntityOuter) {
            String toolType = entity.getString("outer_tool.tooltype");
            if (HRStringUtils.isEmpty(toolType)) {
                entity.set("outer_tool.tooltype", "30");
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // In view status the add, delete, preview and evaluation item controls of both grids are
        // hidden, leaving the tab read-only.
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"tabop_add", "tabop_delete", "tabop_preview", "outer_add", "outer_delete",
                    "outer_evaluationitem"});
        }
        // Tab titles are refreshed for both grids after binding, so they reflect the loaded row
        // counts.
        updateToolTabName(getView(), "entryentity_outer");
        updateToolTabName(getView(), "entryentity_inner");

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRowEventArgs) {
        super.afterDeleteRow(afterDeleteRowEventArgs);
        EntryProp entryProp = afterDeleteRowEventArgs.getEntryProp();
        String name = entryProp.getName();
        // Deletions in talentmapentry and dimesionentry are skipped. Any other entry's name is
        // passed to updateToolTabName so its tab title follows the new row count.
        if (!name.equals("talentmapentry") && !name.equals("dimesionentry")) {
            updateToolTabName(getView(), name);
        }
    }

    /**
     * Opens the questionnaire list in multi-select mode with the current inner questionnaires
     * preselected. The selection returned on close therefore stands for the full desired set, not
     * only additions.
     */
    private Consumer<AfterDoOperationEventArgs> innerAddConsumer() {
        return afterDoOperationEventArgs -> {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_questionnaire", true);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), KEY_ACTION_QUESTIONNAIRE);
            showListForm.setCloseCallBack(closeCallBack);
            DynamicObject[] dynamicObjects = getEntryRow(getView(), "entryentity_inner");
            showListForm.setSelectedRows(Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong(PropUtils.getIdDot("questionnaire")))
                .toArray());
            this.getView().showForm(showListForm);
        };
    }



    /**
     * Previews the single selected inner questionnaire. checkSelectSingleAndGet returns an empty
     * array when the selection is not usable, and the handler then stops.
     */
    private Consumer<AfterDoOperationEventArgs> innerPreviewConsumer() {
        return afterDoOperationEventArgs -> {
            int[] selectRows = checkSelectSingleAndGet(getView(), "entryentity_inner");
            if (selectRows.length == 0) {
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowDO(this.getView(), "entryentity_inner");
            DynamicObject rowData = dynamicObjects[0];
            long questionnaireId = rowData.getLong(PropUtils.getIdDot("questionnaire"));
            String formId = "";
            // Only questionnaire ids 1010 and 1020 have a preview layout. Any other id leaves
            // formId empty and the handler returns without showing a form.
            if (questionnaireId == 1010) {
                formId = "oatr_employeeeval_layout";
            }
            if (questionnaireId == 1020) {
                formId = "oatr_superioreval_layout";
            }
            if (HRStringUtils.isEmpty(formId)) {
                return;
            }

            FormShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        };
    }

    /**
     * Adding outer tools is delegated to the scheme F7: clicking it fires beforeF7Select, which
     * sets the preselection and the close callback for the list.
     */
    private Consumer<AfterDoOperationEventArgs> outerAddConsumer() {
        return afterDoOperationEventArgs -> {
            BasedataEdit schemeEdit = getControl("selecttoolscheme");
            schemeEdit.setF7MultipleSelect(true);
            schemeEdit.click();
        };
    }

    /**
     * Collects the scheme ids of existing outer rows for F7 preselection, or an empty list when
     * the grid has no rows.
     */
    private List<Long> getExistSchemeIds() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_outer");
        if (HRCollUtil.isEmpty(entryEntity)) {
            return new ArrayList<>(0);
        }
        return entryEntity.stream().map(entity -> entity.getLong("outer_tool.id")).collect(Collectors.toList());
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The invalid-scheme check runs only for save and submit. Any other operation goes through
        // unchecked.
        if (source instanceof Save || source instanceof Submit) {
            boolean isToolSchemeDelete = checkReviewToolSchemeData();
            if (isToolSchemeDelete) {
                args.setCancel(true);
            }
        }
    }


    /**
     * 校验是否选择了无效的盘点工具数据
     *
     * @return 如果选择了无效的盘点工具，则为true，否则为false
     */
    private boolean checkReviewToolSchemeData() {
        DynamicObject reviewTool = this.getModel().getDataEntity(true);
        DynamicObjectCollection toolEntry = reviewTool.getDynamicObjectCollection("entryentity_outer");
        int row = 0;
        for (DynamicObject entry : toolEntry) {
            DynamicObject outerTool = entry.getDynamicObject("outer_tool");
            if (outerTool == null) {
                String toolName = entry.getString("toolname");
                String errorTips = MessageFormat.format(
                    ResManager.loadKDString("{0}已被其他用户删除或禁用，请重新确认盘点工具。", "ReviewActivityEdit_9", "tdc-oatr-formplugin"),
                        toolName);
                this.getModel().deleteEntryRow("entryentity_outer", row);
                this.getView().showErrorNotification(errorTips);
                return true;
            }
            row++;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        // 删除
        if (operate instanceof DeleteEntry) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "ReviewToolPlugin_4", "tdc-oatr-formplugin"));
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // An operation key with no handler, or with a null one, ends the hook here.
        Consumer<AfterDoOperationEventArgs> consumer = AFTER_DO_FUN.get(operateKey);
        if (Objects.isNull(consumer)) {
            return;
        }
        consumer.accept(afterDoOperationEventArgs);

    }

    /**
     * Syncs the inner grid with the returned list selection. Questionnaires not yet present are
     * appended, and rows whose questionnaire is missing from the selection are removed. Example:
     * rows A,B,C and selection B,D give an appended D at index 3, then C (index 2) and A (index 0)
     * are deleted, leaving B,D.
     */
    private Consumer<ClosedCallBackEvent> closeCallQuestionnaireConsumer() {
        return closedCallBackEvent -> {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject[] entryRows = getEntryRow(getView(), "entryentity_inner");
            List<Object> alreadySelectQuestionnaireIdList =
                Arrays.stream(entryRows).map(entryRow -> entryRow.get(PropUtils.getIdDot("questionnaire"))).collect(
                    Collectors.toList());

            boolean isChanged = false;
            for (final ListSelectedRow selectedRow : selectedRows) {
                if (alreadySelectQuestionnaireIdList.contains(selectedRow.getPrimaryKeyValue())) {
                    continue;
                }
                // New rows are appended after the original rows, so indices 0 to
                // entryRows.length-1 still point at the original rows in the deletion loop below.
                final int newEntryRow = getModel().createNewEntryRow("entryentity_inner");
                getModel().setValue("questionnaire", selectedRow.getPrimaryKeyValue(), newEntryRow);
                getModel().setValue("innertoolselect", "1", newEntryRow);
                isChanged = true;
            }

            List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());
            // 倒序删除，避免删除后行号前移
            for (int i = entryRows.length - 1; i >= 0; i--) {
                if (!primaryKeyValues.contains(entryRows[i].getLong(PropUtils.getIdDot("questionnaire")))) {
                    getModel().deleteEntryRow("entryentity_inner", i);
                    isChanged = true;
                }
            }
            // The tab title and success message change only when a row was actually added or
            // removed. Confirming an unchanged selection stays silent.
            if (isChanged) {
                updateToolTabName(getView(), "entryentity_inner");
                getView().showSuccessNotification(
                    ResManager.loadKDString("添加成功。", "ReviewToolPlugin_1", "tdc-oatr-formplugin"));
            }
        };

    }

    /**
     * Replaces the whole outer grid with the schemes returned by the F7. Since beforeF7Select
     * preselected the existing schemes, deselecting one removes it. An empty or null return leaves
     * the grid untouched.
     */
    private Consumer<ClosedCallBackEvent> closeCallAddOuterTool() {
        return closedCallBackEvent -> {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() == 0) {
                return;
            }

            List<Long> returnSchemeIds = selectedRows.stream().map(selectedRow -> {
                return Long.valueOf(selectedRow.getPrimaryKeyValue().toString());
            }).collect(Collectors.toList());

            // Evaluation item ids are grouped by scheme id. Each returned object adds one nonzero
            // id, so two objects for scheme 5 carrying items 11 and 12 give {5: [11, 12]}. A
            // scheme whose item id is 0 gets no map entry.
            DynamicObject[] reviewToolSchemes = toolSchemeQueryService.listReviewToolSchemes(returnSchemeIds);
            Map<Long, List<Long>> evaluationIdMap = new HashMap<>(reviewToolSchemes.length);
            for (DynamicObject reviewToolScheme : reviewToolSchemes) {
                long schemeId = reviewToolScheme.getLong("id");
                List<Long> evalutionIdList = evaluationIdMap.get(schemeId);
                if (HRCollUtil.isEmpty(evalutionIdList)) {
                    evalutionIdList = new ArrayList<>(10);
                }
                long evaluationId = reviewToolScheme.getLong("entryentity.evaluationitem.id");
                if (evaluationId != 0) {
                    evalutionIdList.add(evaluationId);
                    evaluationIdMap.put(schemeId, evalutionIdList);
                }
            }

            // The grid is cleared and refilled while the model is in init mode, which is why
            // updateView is called explicitly afterward to redraw the grid.
            getModel().beginInit();
            getModel().deleteEntryData("entryentity_outer");
            int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentity_outer", returnSchemeIds.size());
            for (int i = 0; i < newEntryRow.length; i++) {
                int row = newEntryRow[i];
                getModel().setValue("outtoolselect", "1", row);

                // New rows follow the order of returnSchemeIds, so row i holds the i-th selected
                // scheme.
                Long schemeId = returnSchemeIds.get(i);
                getModel().setValue("outer_tool", schemeId, row);
                // toolname is copied from the resolved scheme reference. checkReviewToolSchemeData
                // later reports this stored name if the scheme stops resolving.
                DynamicObject outerTool = (DynamicObject) getModel().getValue("outer_tool", row);
                getModel().setValue("toolname", HRDyObjectPropUtil.getName(outerTool), row);
                List<Long> evalutionIdList = evaluationIdMap.get(schemeId);
                if (HRCollUtil.isNotEmpty(evalutionIdList)) {
                    // Schemes with no evaluation items keep the default evaluationitem and count,
                    // so their count link opens nothing.
                    getModel().setValue("evaluationitem",evalutionIdList.toArray(),row);
                    getModel().setValue("evaluationitem_num",evalutionIdList.size(),row);
                }
            }
            getModel().endInit();
            // Run again so the new rows, set in init mode, also get the default tooltype.
            setToolTypeForOldToolData();
            updateToolTabName(getView(), "entryentity_outer");
            getView().updateView("entryentity_outer");
            getView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "ReviewToolPlugin_1", "tdc-oatr-formplugin"));
        };

    }

    /**
     * Shows a saved message and redraws the outer grid when the KEY_ACTION_SHOW_OUT_TOOL child
     * form closes.
     */
    private Consumer<ClosedCallBackEvent> closeCallShowOutTool() {
        return closedCallBackEvent -> {
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "ReviewToolPlugin_22", "tdc-oatr-formplugin"));
            getView().updateView("entryentity_outer");
        };

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A child form closed without return data is ignored before dispatch, so no handler ever
        // receives a null return.
        Object returnData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        Consumer<ClosedCallBackEvent> consumer = CLOSE_CALL_FUN.get(actionId);
        if (Objects.isNull(consumer)) {
            return;
        }
        consumer.accept(closedCallBackEvent);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        Consumer<HyperLinkClickEvent> consumer = HYPER_LINK_CLICK_FUN.get(fieldName);
        if (Objects.nonNull(consumer)) {
            consumer.accept(evt);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(name, "selecttoolscheme")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Long> schemeIds = getExistSchemeIds();
            if (!CollectionUtils.isEmpty(schemeIds)) {
                showParameter.setSelectedRows(schemeIds.toArray());
            }
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ACTION_OUTER_TOOL));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        FormCommonService formCommonService =
            kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);
        formCommonService.setPropertyNotDataChanged(getModel(), new String[] {"entryentity_outer", "entryentity_inner"});
    }
}
