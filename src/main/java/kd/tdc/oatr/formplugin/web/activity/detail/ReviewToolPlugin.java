/*
 * Manages the tool tab of a review activity, which holds two grids: an inner grid of
 * questionnaires and an outer grid of tool schemes with their evaluation items. The constructor
 * fills three maps keyed by operation key, close-callback action id and hyperlink field name.
 * afterDoOperation, closedCallBack and hyperLinkClick look up the matching consumer in those maps
 * and run it. Adding a row opens a selection list, and its close callback syncs the grid to what
 * was returned: missing rows are created and rows that are no longer selected are deleted. Deletes
 * pass an edit-lock check, a permission confirm and a reference check, and a referenced outer tool
 * needs a second confirm tracked by a page-cache flag. Binding pulls the activity id, creating org
 * and template-driven tool rows from the parent view, and template-sourced data hides the edit
 * buttons and locks every row.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolSchemeQueryService;
import kd.tdc.oatr.common.constants.activity.detail.ReviewToolConstants;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;

public class ReviewToolPlugin extends HRCoreBaseBillEdit implements ReviewActivityDetailCommon, ReviewEntryGridCommon,
        ReviewToolConstants, HyperLinkClickListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(ReviewToolPlugin.class);
    /**
     * Used only by closeCallAddOuterTool, to load the newly selected schemes together with their
     * evaluation item rows.
     */
    private final ReviewToolSchemeQueryService toolSchemeQueryService =
            ServiceFactory.getService(ReviewToolSchemeQueryService.class);
    /**
     * Set as the action id on the questionnaire list's CloseCallBack and also used as its key in
     * CLOSE_CALL_FUN. Both must stay equal, or closedCallBack finds no handler.
     */
    private static final String KEY_ACTION_QUESTIONNAIRE = "close_questionnaire";
    /**
     * 外部工具选择回调
     */
    private static final String KEY_ACTION_OUTER_TOOL = "close_outertool";
    /**
     * 查看外部调查问卷
     */
    private static final String KEY_ACTION_SHOW_OUT_TOOL = "close_showOutTool";
    
    /**
     * 关闭回调处理
     */
    protected final Map<String, Consumer<ClosedCallBackEvent>> CLOSE_CALL_FUN = Maps.newHashMapWithExpectedSize(4);
    /**
     * 操作后处理
     */
    protected final Map<String, Consumer<AfterDoOperationEventArgs>> AFTER_DO_FUN = Maps.newHashMapWithExpectedSize(8);
    /**
     * 超链接单击事件
     */
    protected final Map<String, Consumer<HyperLinkClickEvent>> HYPER_LINK_CLICK_FUN =
            Maps.newHashMapWithExpectedSize(4);

    /**
     * Supplies the initReviewTool and refreshReviewTool method references that setToolEntry hands
     * to the activity service.
     */
    private final ReviewToolService reviewToolService;

    /**
     * Receives the parent activity, this tool entity and the two tool-service callbacks in
     * setToolEntry.
     */
    private final ReviewActivityApplicationService reviewActivityService;

    /**
     * Dispatch is a plain map lookup, so each key here must match the platform's operation key,
     * close action id or hyperlink field name exactly. An event whose key is not registered is
     * silently ignored.
     */
    public ReviewToolPlugin() {

        // 窗口关闭事件回调
        this.CLOSE_CALL_FUN.put(KEY_ACTION_QUESTIONNAIRE, closeCallQuestionnaireConsumer());
        // The outer-tool key is also set on the F7 list's CloseCallBack in beforeF7Select.
        this.CLOSE_CALL_FUN.put(KEY_ACTION_OUTER_TOOL, closeCallAddOuterTool());
        this.CLOSE_CALL_FUN.put(KEY_ACTION_SHOW_OUT_TOOL, closeCallShowOutTool());

        // 操作后处理
        this.AFTER_DO_FUN.put("add", innerAddConsumer());
        this.AFTER_DO_FUN.put("deleteentry", innerDeleteConsumer());
        this.AFTER_DO_FUN.put("preview", innerPreviewConsumer());

        // Operation keys with the outer_ prefix act on entryentity_outer, while add and
        // deleteentry act on entryentity_inner.
        this.AFTER_DO_FUN.put("outer_add", outerAddConsumer());
        this.AFTER_DO_FUN.put("outer_deleteentry", outerDeleteConsumer());

        // 注册超链接
        // 评估项
        this.HYPER_LINK_CLICK_FUN.put("evaluationitem_num", hyperClickEvaluationItemConsumer());
        // 外部调查问卷
        this.HYPER_LINK_CLICK_FUN.put("outer_name", hyperClickOuterToolConsumer());
        // The service fields are assigned after the maps are filled, which is harmless: the
        // lambdas capture this and read fields only when they run.
        reviewToolService = ServiceFactory.getService(ReviewToolService.class);
        reviewActivityService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    }

    /**
     * Performs checks in order: the view permission (which throws), then the edit-permission
     * confirm (which returns early on false), then the item count. Only after all three does it
     * open a modal listing the row's evaluation items.
     */
    private Consumer<HyperLinkClickEvent> hyperClickEvaluationItemConsumer() {
        return hyperLinkClickEvent -> {
            checkToolViewPerm();

            if (!this.checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }
            // The hyperlink is registered for evaluationitem_num, so the row index refers to the
            // outer grid's current data entities.
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            EntryGrid entryGrid = getEntryGrid("entryentity_outer");
            DynamicObject rowData = entryGrid.getEntryData().getDataEntitys()[rowIndex];
            int num = rowData.getInt("evaluationitem_num");
            // A count of 0 means the row has no items, so no dialog is opened.
            if (num == 0) {
                return;
            }
            // Reads the multi-basedata ids of the clicked row and passes them to the target form
            // as a JSON list under the custom parameter "id".
            Object[] idArr = getCurrRowMultiBaseData(this.getView(), "entryentity_outer", "evaluationitem", rowIndex);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("oatr_outtoolrelevaluation");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            String toolName = rowData.getString(PropUtils.getNameDot("outer_tool"));
            // Joins the tool name and the localized label with an underscore; for a tool named "A"
            // the caption becomes "A_评估项".
            String caption = new StringJoiner("_").add(toolName)
                    .add(
                            ResManager.loadKDString("评估项", "ReviewToolPlugin_0", "tdc-oatr-formplugin", new Object[] {}))
                    .toString();
            showParameter.setCaption(caption);
            showParameter.setCustomParam("id", SerializationUtils.toJsonString(Arrays.asList(idArr)));
            this.getView().showForm(showParameter);
        };
    }

    /**
     * Opens the row's tool scheme by its outer_tool id in a modal, with both status fields set to
     * VIEW and isOnlyView set to "1" for the opened form to read.
     */
    private Consumer<HyperLinkClickEvent> hyperClickOuterToolConsumer() {
        return hyperLinkClickEvent -> {
            checkToolViewPerm();

            if (!this.checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("oatr_reviewtoolscheme");
            DynamicObject rowData = getRowData(this.getView(), "entryentity_outer", hyperLinkClickEvent.getRowIndex());
            showParameter.setPkId(rowData.getLong(PropUtils.getIdDot("outer_tool")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setCustomParam("isOnlyView", "1");
            this.getView().showForm(showParameter);
        };
    }

    /**
     * Aborts callers by throwing KDBizException, not by returning a flag. The tip is built from
     * the localized entity label and the localized query-action label.
     */
    private void checkToolViewPerm() {
        boolean hasPerm =
                ReviewPermUtils.getInstance().hasPerm("oatr_reviewtool", "47150e89000000ac");
        if (!hasPerm) {
            throw new KDBizException(ReviewPermUtils.getInstance()
                .getNoPermTip(
                    ResManager.loadKDString("盘点工具", "ReviewOutToolPlugin_2", "tdc-oatr-formplugin",
                        new Object[] {}),
                    ResManager.loadKDString("查询", "ReviewOutToolPlugin_3", "tdc-oatr-formplugin", new Object[] {})));
        }
    }

    /**
     * Runs only through afterDoOperation, so it fires after a successful operation and a passed
     * checkMutex.
     */
    private Consumer<AfterDoOperationEventArgs> innerDeleteConsumer() {
        return afterDoOperationEventArgs -> this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "ReviewToolPlugin_4", "tdc-oatr-formplugin",
                                new Object[] {}));
    }

    /**
     * Uses the same notification text and resource key as the inner delete.
     */
    private Consumer<AfterDoOperationEventArgs> outerDeleteConsumer() {
        return afterDoOperationEventArgs -> this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "ReviewToolPlugin_4", "tdc-oatr-formplugin",
                                new Object[] {}));
    }

    /**
     * Both grids share this plugin as their hyperlink listener; hyperLinkClick tells them apart by
     * field name. The F7 listener lets beforeF7Select preset the scheme list.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        getEntryGrid("entryentity_outer").addHyperClickListener(this);
        getEntryGrid("entryentity_inner").addHyperClickListener(this);
        BasedataEdit schemeEdit = this.getControl("selecttoolscheme");
        schemeEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Assumes the control key names an EntryGrid; the cast happens inside getControl's generic
     * return.
     */
    private EntryGrid getEntryGrid(String entryKey) {
        return this.getControl(entryKey);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Order for inner deletes: edit lock, then permission, then a selected row, then the
        // single-row limit, then the questionnaire reference check. Any of these can cancel or
        // throw before the platform deletes anything.
        if (HRStringUtils.equals(operate.getOperateKey(), "deleteentry")) {
            // 删除前面检查
            checkMutex();

            // A false result from the confirm cancels the delete before any selection check runs.
            if (!checkPermConfirm(getView(), showConfirmConsumer())) {
                args.setCancel(true);
                return;
            }

            // 一次只能删除一条数据
            // Only a single selected row is allowed, because checkQuestionRef reads just the first
            // selected row.
            if (checkSelectSingleAndGet(this.getView(), "entryentity_inner").length == 0) {
                args.setCancel(true);
                return;
            }
            // 判断工具是否引用
            checkQuestionRef();
        }
        // Outer deletes use a different order: edit lock, then a selected row, then permission,
        // then the single-row limit, then a reference check against review objects of this
        // activity.
        if (HRStringUtils.equals(operate.getOperateKey(), "outer_deleteentry")) {
            // 删除前面检查
            checkMutex();

            // An empty array means no row qualified, so the operation is cancelled.
            if (checkSelectAndGet(this.getView(), "entryentity_outer").length == 0) {
                args.setCancel(true);
                return;
            }

            if (!checkPermConfirm(getView(), showConfirmConsumer())) {
                args.setCancel(true);
                return;
            }

            // More than one selected row cancels the operation with a tip, since only the first
            // row would be checked and deleted.
            int length = getSelectRows(this.getView(), "entryentity_outer").length;
            if (length > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("一次只能操作一条数据。", "ReviewEntryGridCommon_0",
                        "tdc-oatr-formplugin", new Object[] {}));
                return;
            }
            DynamicObject[] selectRowDO = getSelectRowDO(this.getView(), "entryentity_outer");
            DynamicObject dynamicObject = selectRowDO[0];
            // This tool scheme id is what the reference check compares against each review
            // object's eval entries.
            long outToolId = dynamicObject.getLong(PropUtils.getIdDot("outer_tool"));
            // 是否有数据引用
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewobject");
            // 查询其他单据中是否引用
            DynamicObject[] reviewObjDOArr =
                    serviceHelper.query("entryentity_eval,evaltool", new QFilter("reviewactivity", "=",
                            getActivityId(this.getView())).toArray());
            // Returns true when any eval entry row of any review object for this activity uses the
            // tool. For example, review objects with tool ids [5, 7] and [9] make deleting tool 7
            // count as referenced.
            boolean isRef =
                    Arrays.stream(reviewObjDOArr).map(reviewObjDO -> reviewObjDO.getDynamicObjectCollection("entryentity_eval"))
                    .flatMap(Collection::stream)
                    .anyMatch(evalEntryRow -> evalEntryRow.getLong(PropUtils.getIdDot("evaltool")) == outToolId);
            // 有相关数据并且不是已经点击确认按钮
            if (isRef) {
                // Handles the two passes of the confirm. On the first pass the flag is not "1", so
                // the operation is cancelled, the flag is set and an OK/Cancel confirm is shown.
                // On a later pass with the flag already "1", the row is deleted here.
                String deleteOutToolConfirm = this.getPageCache().get("deleteOutToolConfirm");
                if (!Objects.equals(deleteOutToolConfirm, "1")) {
                    args.setCancel(true);
                    this.getPageCache().put("deleteOutToolConfirm", "1");
                    this.getView().showConfirm(ResManager.loadKDString("删除将会清空对应评估项已有数据，该操作不可撤销，确定要继续吗？",
                            "ReviewToolPlugin_17", "tdc-oatr-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("deleteOutTool", this));
                } else {
                    // The model deletes the first selected outer row directly inside the
                    // before-handler.
                    this.getModel().deleteEntryRow("entryentity_outer",
                            getSelectRows(this.getView(), "entryentity_outer")[0]);
                }
            } else {
                // An unreferenced tool is removed straight away, with no confirm.
                this.getModel().deleteEntryRow("entryentity_outer", getSelectRows(this.getView(), "entryentity_outer")[0]);
            }
        }
    }

    /**
     * Reads only the first selected inner row. Only questionnaire ids 1010 and 1020 lead to a
     * query of their matching evaluation entity, filtered by question and activity. Any other id
     * leaves the flag false.
     */
    private void checkQuestionRef() {
        DynamicObject[] selectRowDO = getSelectRowDO(this.getView(), "entryentity_inner");
        DynamicObject dynamicObject = selectRowDO[0];
        long outToolId = dynamicObject.getLong(PropUtils.getIdDot("questionnaire"));
        boolean flag = false;
        // 员工评价
        if (outToolId == 1010L) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_employeeeval");
            flag = serviceHelper
                    .isExists(new QFilter("question", "=", outToolId).and(new QFilter("reviewactivity",
                            "=", this.getActivityId(this.getView()))));
        }
        // 上级评价
        if (outToolId == 1020L) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_superioreval");
            flag = serviceHelper
                    .isExists(new QFilter("question", "=", outToolId).and(new QFilter("reviewactivity",
                            "=", this.getActivityId(this.getView()))));
        }
        // The exception aborts the delete operation that called this method.
        if (flag) {
            throw new KDBizException(ResManager.loadKDString("工具已存在问卷数据，无法删除。", "", "tdc-oatr-formplugin", new Object[] {}));
        }
    }

    /**
     * 展示确认弹窗
     * 
     * @return 消费
     */
    private BiConsumer<String, String> showConfirmConsumer() {
        // Given to checkPermConfirm, which supplies the callback key and the message. The box
        // offers OK only, and its answer reaches confirmCallBack, which acts only on
        // "deleteOutTool".
        return (key, message) -> this.getView().showConfirm(message, MessageBoxOptions.OK,
                new ConfirmCallBackListener(key, this));
    }

    /**
     * On Yes, deletes the first selected outer row. The flag is cleared whatever the answer, so
     * the next delete attempt asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The callback id matches the ConfirmCallBackListener created in the outer-delete branch
        // of beforeDoOperation.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "deleteOutTool")) {
            if (result == MessageBoxResult.Yes) {
                this.getModel().deleteEntryRow("entryentity_outer",
                        getSelectRows(this.getView(), "entryentity_outer")[0]);
            }
            this.getView().getPageCache().put("deleteOutToolConfirm", null);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The consumer hides the add, delete, group, evaluation-item and preview buttons of both
        // grids when checkData calls it. afterLoadData repeats the same call for loaded data.
        checkData(this.getView(), bool -> this.getView().setVisible(Boolean.FALSE, new String[] {"tabop_add",
                "tabop_delete", "tabop_group", "outer_add", "outer_delete", "outer_evaluationitem",
                "btn_outer_reviewgroup", "tabop_preview"}));
    }

    /**
     * internal add
     * 
     * @return 新增问卷处理
     */
    private Consumer<AfterDoOperationEventArgs> innerAddConsumer() {
        // Opens a multi-select questionnaire list with the grid's current questionnaire ids
        // preselected. The returned selection is therefore the full desired set, which
        // closeCallQuestionnaireConsumer syncs the grid to.
        return afterDoOperationEventArgs -> {
            // 是否可以修改
            if (!checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }
            // 弹框选择问卷
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_questionnaire", true);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), KEY_ACTION_QUESTIONNAIRE);
            showListForm.setCloseCallBack(closeCallBack);
            DynamicObject[] dynamicObjects = getEntryRow(this.getView(), "entryentity_inner");
            showListForm.setSelectedRows(Arrays.stream(dynamicObjects)
                    .map(dynamicObject -> dynamicObject.getLong(PropUtils.getIdDot("questionnaire"))).toArray());
            this.getView().showForm(showListForm);
        };
    }

    /**
     * 预览
     * 
     * @return 预览处理
     */
    private Consumer<AfterDoOperationEventArgs> innerPreviewConsumer() {
        // Requires exactly one selected row and edit permission before a form is chosen.
        return afterDoOperationEventArgs -> {
            int[] selectRows = checkSelectSingleAndGet(this.getView(), "entryentity_inner");
            if (selectRows.length == 0) {
                return;
            }
            if (!checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowDO(this.getView(), "entryentity_inner");
            DynamicObject rowData = dynamicObjects[0];
            long questionnaireId = rowData.getLong(PropUtils.getIdDot("questionnaire"));
            String formId = "";
            // 员工评价
            if (questionnaireId == 1010L) {
                formId = "oatr_employeeeval_layout";
            }
            // 上级评价
            if (questionnaireId == 1020L) {
                formId = "oatr_superioreval_layout";
            }
            // Questionnaire ids other than 1010 and 1020 leave formId empty, so nothing opens.
            if (HRStringUtils.isEmpty(formId)) {
                return;
            }
            // The matching layout form opens modally in VIEW status.
            FormShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        };
    }

    /**
     * Opens the selecttoolscheme F7 by clicking it in code. beforeF7Select then preselects the
     * existing schemes and sets the close callback that adds the tools.
     */
    private Consumer<AfterDoOperationEventArgs> outerAddConsumer() {
        return afterDoOperationEventArgs -> {
            if (!checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }
            BasedataEdit schemeEdit = this.getControl("selecttoolscheme");
            schemeEdit.setF7MultipleSelect(true);
            schemeEdit.click();
        };
    }

    /**
     * 已经存在的工具方案
     * 
     * @return List
     */
    private List<Long> getExistSchemeIds() {
        // Returns an empty list for an empty grid, so beforeF7Select preselects nothing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_outer");
        if (HRCollUtil.isEmpty(entryEntity)) {
            return new ArrayList<>(0);
        }
        return entryEntity.stream().map(entity -> entity.getLong("outer_tool.id")).collect(Collectors.toList());

    }

    @Override
    public void afterLoadData(EventObject e) {
        // Applies the same button hiding as createNewData, then fills in the tool type on loaded
        // outer rows.
        super.afterLoadData(e);
        checkData(this.getView(), bool -> this.getView().setVisible(Boolean.FALSE, new String[] {"tabop_add",
                "tabop_delete", "tabop_group", "outer_add", "outer_delete", "outer_evaluationitem",
                "btn_outer_reviewgroup", "tabop_preview"}));
        setToolTypeForOldToolData();
    }

    /**
     * Writes the activity id into this entity before binding, and copies the parent's creating
     * org. It then lets setToolEntry initialise or refresh the tool rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object activityId = getActivityId(this.getView());
        this.getModel().setValue("reviewactivity", activityId);

        // 当前计划所属组织
        IFormView parentView = this.getView().getParentView();
        // The containsKey check avoids reading createorg from a parent form whose entity type
        // lacks that property.
        if(parentView != null && parentView.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("createorg")){
            DynamicObject createOrg = (DynamicObject) parentView.getModel().getValue("createorg");
            if (createOrg != null) {
                this.getModel().setValue("createorg", HRDyObjectPropUtil.getId(createOrg));
            }
        }

        setToolEntry();
    }

    /**
     * 工具初始化
     */
    private void setToolEntry() {
        // Without a parent view there is no activity to read, so the rows stay as loaded.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        DynamicObject reviewActivity = (DynamicObject)parentView.getModel().getDataEntity();
        // The parent activity, this tool entity and the tool service's init and refresh methods
        // are passed together. The updates that follow redraw both grids with whatever the data
        // entity now holds.
        reviewActivityService.activityTemplateChangeRun(reviewActivity, this.getModel().getDataEntity(),
                reviewToolService::initReviewTool, reviewToolService::refreshReviewTool);

        getView().updateView("entryentity_inner");
        getView().updateView("entryentity_outer");

    }

    /**
     * 旧数据设置工具来源类型字段
     */
    private void setToolTypeForOldToolData() {
        // For each outer row whose tool object has an empty tooltype, writes "30" into that object
        // through the dotted property path. Rows with no tool are skipped. This is called after
        // loading and after adding tools.
        DynamicObjectCollection entryEntityOuter =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_outer");
        for (DynamicObject entity : entryEntityOuter) {
            DynamicObject outerTool = entity.getDynamicObject("outer_tool");
            if (HRObjectUtils.isEmpty(outerTool)) {
                continue;
            }
            String toolType = outerTool.getString("tooltype");
            if (HRStringUtils.isEmpty(toolType)) {
                entity.set("outer_tool.tooltype", "30");
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // The tool-control label shows only for template-sourced tool data.
        this.getView().setVisible(this.getModel().getDataEntity().getBoolean("isfromtpl"), new String[] {"lbl_toolsctlstg"});
        updateToolTabName(this.getView(), "entryentity_inner");
        updateToolTabName(this.getView(), "entryentity_outer");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isFromTpl = dataEntity.getBoolean("isfromtpl");
        // Template-sourced tools cannot be edited here: the add and delete buttons are hidden and
        // every row of both grids is locked one row at a time.
        if (isFromTpl) {
            // 如果工具是从模板中来的，不能再添加
            this.getView().setVisible(Boolean.FALSE,
                    new String[] {"tabop_add", "tabop_delete", "outer_add", "outer_delete", "outer_evaluationitem"});
            // 锁行
            DynamicObject[] innerRowDOArr = this.getEntryGrid("entryentity_inner").getEntryData().getDataEntitys();
            for (int row = 0; row < innerRowDOArr.length; row++) {
                this.getEntryGrid("entryentity_inner").setRowLock(Boolean.TRUE, new int[] {row});
            }
            for (int row = 0; row < this.getEntryGrid("entryentity_outer").getEntryData().getDataEntitys().length; row++) {
                this.getEntryGrid("entryentity_outer").setRowLock(Boolean.TRUE, new int[] {row});
            }
        }
    }

    /**
     * Skips the handler when the operation reports failure, and ignores keys with no registered
     * consumer. Every operation except preview passes checkMutex first, which throws when another
     * user holds the edit lock, so the consumer never runs in that case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 操作失败则不处理
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        Consumer<AfterDoOperationEventArgs> consumer = this.AFTER_DO_FUN.get(operateKey);
        if (Objects.isNull(consumer)) {
            return;
        }
        if (!HRStringUtils.equals(operateKey, "preview")) {
            checkMutex();
        }
        consumer.accept(afterDoOperationEventArgs);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // 关闭时检查数据是否变更
        super.beforeClosed(beforeClosedEvent);
        // Asks the platform to check for unsaved data changes when the form closes.
        beforeClosedEvent.setCheckDataChange(true);
    }

    /**
     * Syncs the inner grid to the returned selection. For example, if the grid holds
     * questionnaires [A, B] and the list returns [B, C], a row for C is created, A's row is
     * deleted and B is left alone.
     */
    private Consumer<ClosedCallBackEvent> closeCallQuestionnaireConsumer() {
        return closedCallBackEvent -> {
            // 检查是否有修改权限
            if (!checkPermConfirm(this.getView(), showConfirmConsumer())) {
                return;
            }

            // closedCallBack has already rejected null return data, so the cast receives a
            // selection.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // 已经选中的调查问卷
            DynamicObject[] entryRows = getEntryRow(this.getView(), "entryentity_inner");
            List<Object> alreadySelectQuestionnaireIdList =
                    Arrays.stream(entryRows).map(entryRow -> entryRow.get(PropUtils.getIdDot("questionnaire")))
                            .collect(Collectors.toList());

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            boolean isChanged = false;
            // 新增行
            Date now = new Date();
            TableValueSetter tableValueSetter = new TableValueSetter();
            for (ListSelectedRow selectedRow : selectedRows) {

                // 不在已选中列表中的id
                if (alreadySelectQuestionnaireIdList.contains(selectedRow.getPrimaryKeyValue())) {
                    continue;
                }

                tableValueSetter
                        .addField("questionnaire", selectedRow.getPrimaryKeyValue())
                        .addField("innertoolselect", "1")
                        .addField("innertool_modifytime", now);
                isChanged = true;
            }

            // 有新增数据时批量创建行
            if (tableValueSetter.getCount() > 0) {
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity_inner", tableValueSetter);
                model.endInit();
            }

            // 删除行，倒序删除避免行号错位
            List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());
            for (int i = entryRows.length - 1; i >= 0; i--) {
                // A row is deleted when its questionnaire id is absent from the returned keys, so
                // deselecting a questionnaire in the list removes its row.
                if (!primaryKeyValues.contains(entryRows[i].getLong(PropUtils.getIdDot("questionnaire")))) {
                    model.deleteEntryRow("entryentity_inner", i);
                    isChanged = true;
                }
            }
            updateView("entryentity_inner");
            // The tab name and the success notice change only when rows were actually added or
            // removed.
            if (isChanged) {
                updateToolTabName(this.getView(), "entryentity_inner");

                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "ReviewToolPlugin_1",
                        "tdc-oatr-formplugin", new Object[] {}));
            }
        };
    }

    private void updateView(String keyEntryInner) {
        this.getView().updateView(keyEntryInner);
    }

    /**
     * Syncs the outer grid to the returned scheme selection. A null or empty selection changes
     * nothing, so clearing the list never removes rows.
     */
    private Consumer<ClosedCallBackEvent> closeCallAddOuterTool() {
        return closedCallBackEvent -> {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if (selectedRows.size() == 0) {
                return;
            }
            // 选中的id
            List<Long> returnSchemeIds = selectedRows.stream()
                    .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                    .collect(Collectors.toList());
            DynamicObject[] entryRows = getEntryRow(this.getView(), "entryentity_outer");
            List<Long> alreadyExistsSchemeIds = new ArrayList<>(10);
            List<Integer> deleteRowIndex = new ArrayList<>(10);
            // Splits the existing rows into ids to keep and row indexes to delete. Afterwards
            // returnSchemeIds holds only new schemes, and each new scheme gets one new row.
            for (int i = 0; i < entryRows.length; i++) {
                DynamicObject entryRow = entryRows[i];
                Long schemeId = entryRow.getLong(PropUtils.getIdDot("outer_tool"));
                if (returnSchemeIds.contains(schemeId)) {
                    alreadyExistsSchemeIds.add(schemeId);
                } else {
                    deleteRowIndex.add(i);
                }
            }
            // 去除已经存在的工具
            returnSchemeIds.removeAll(alreadyExistsSchemeIds);

            // 查询工具方案
            DynamicObject[] reviewToolSchemes = toolSchemeQueryService.listReviewToolSchemes(returnSchemeIds);

            // 查询引用评估项
            Map<Long, List<Long>> evaluationIdMap = new HashMap<>(reviewToolSchemes.length);
            // Each returned object is treated as one scheme-item pair and grouped by scheme id,
            // and item id 0 is skipped. For example, (5, 11), (5, 12), (6, 0) gives {5: [11, 12]},
            // and scheme 6 gets no items.
            for (DynamicObject reviewToolScheme : reviewToolSchemes) {
                long schemeId = reviewToolScheme.getLong("id");
                List<Long> evalutionIdList = evaluationIdMap.get(schemeId);
                if (HRCollUtil.isEmpty(evalutionIdList)) {
                    evalutionIdList = new ArrayList<>(10);
                }
                long evaluationId = reviewToolScheme.getLong("entryentity.evaluationitem.id");
                if (evaluationId != 0L) {
                    evalutionIdList.add(evaluationId);
                    evaluationIdMap.put(schemeId, evalutionIdList);
                }
            }

            // 开始操作 初始化行
            getModel().beginInit();
            // 先删除行，再添加行
            getModel().deleteEntryRows("entryentity_outer",
                    deleteRowIndex.stream().mapToInt(index -> index).toArray());
            // Rows are deleted before new ones are created, so deleteRowIndex still points at the
            // original rows. The i-th new row takes the i-th remaining scheme id.
            int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentity_outer", returnSchemeIds.size());
            Date date = new Date();

            for (int i = 0; i < newEntryRow.length; i++) {
                int row = newEntryRow[i];
                getModel().setValue("outtoolselect", "1", row);
                getModel().setValue("outertool_modifytime", date, row);
                Long schemeId = returnSchemeIds.get(i);
                getModel().setValue("outer_tool", schemeId, row);

                // 设置工具名称
                DynamicObject outerTool = (DynamicObject)getModel().getValue("outer_tool", row);
                getModel().setValue("toolname", HRDyObjectPropUtil.getName(outerTool), row);
                // 多选评估项
                List<Long> evalutionIdList = evaluationIdMap.get(schemeId);
                // The evaluationitem field and its count, which drives the hyperlink, are set only
                // when the scheme has items.
                if (HRCollUtil.isNotEmpty(evalutionIdList)) {
                    getModel().setValue("evaluationitem", evalutionIdList.toArray(), row);
                    getModel().setValue("evaluationitem_num", evalutionIdList.size(), row);
                }

            }
            getModel().endInit();
            // Newly added rows also get a tool type when their scheme has none.
            setToolTypeForOldToolData();
            updateView("entryentity_outer");
            updateToolTabName(this.getView(), "entryentity_outer");
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ReviewToolPlugin_1",
                    "tdc-oatr-formplugin", new Object[] {}));
        };
    }

    /**
     * 保存调查问卷回调
     * 
     * @return Consumer
     */
    private Consumer<ClosedCallBackEvent> closeCallShowOutTool() {
        // Shows a save notice and redraws the outer grid.
        return closedCallBackEvent -> {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReviewToolPlugin_22",
                    "tdc-oatr-formplugin", new Object[] {}));
            updateView("entryentity_outer");
        };
    }

    /**
     * Ignores unregistered action ids and null return data, for example a list closed without a
     * selection, so the consumers never see null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();

        Consumer<ClosedCallBackEvent> consumer = this.CLOSE_CALL_FUN.get(actionId);
        if (Objects.isNull(consumer)) {
            return;
        }
        if (Objects.isNull(returnData)) {
            return;
        }
        consumer.accept(closedCallBackEvent);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        Consumer<HyperLinkClickEvent> consumer = this.HYPER_LINK_CLICK_FUN.get(fieldName);
        if (Objects.nonNull(consumer)) {
            consumer.accept(evt);
        }
    }

    /**
     * 删除后事件
     * 
     * @param afterDeleteRowEventArgs 参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRowEventArgs) {
        // Uses the deleted row's entry name, so the tab title of whichever grid lost a row gets
        // updated.
        super.afterDeleteRow(afterDeleteRowEventArgs);
        EntryProp entryProp = afterDeleteRowEventArgs.getEntryProp();
        String name = entryProp.getName();
        updateToolTabName(this.getView(), name);
    }

    /**
     * An unsaved entity (pk 0) is not checked. Otherwise it asks the mutex helper for "modify"
     * locks on this entity and id, and throws a message naming the lock holder when that holder is
     * another user.
     */
    private void checkMutex() {
        if (this.getModel().getDataEntity().getPkValue().equals(0L)) {
            return;
        }

        DynamicObject[] dynamicObjects = ReviewToolMutexHelper.checkHasMutex(this.getView().getEntityId(),
                Collections.singletonList(this.getId()), "modify");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        if (!this.checkCurrUserHasMutex(dynamicObjects)) {
            DynamicObject user = dynamicObjects[0].getDynamicObject("user");
            if (RequestContext.get().getCurrUserId() == user.getLong("id")) {
                return;
            }
            String message = String.format(ResManager.loadKDString("%s 正在PC端编辑该记录，请稍后再试或联系系统管理员",
                    "ReviewToolPlugin_10", "tdc-oatr-formplugin", new Object[] {}), user.getString("name"));
            throw new KDBizException(message);
        }
    }

    /**
     * Compares only the first lock record's user with the current request user.
     */
    private boolean checkCurrUserHasMutex(DynamicObject[] dynamicObjects) {
        DynamicObject user = dynamicObjects[0].getDynamicObject("user");
        return RequestContext.get().getCurrUserId() == user.getLong("id");
    }

    /**
     * Long.parseLong works on the string form of the pk id, so a null pk id would throw
     * NumberFormatException.
     */
    private long getId() {
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        return Long.parseLong(String.valueOf(showParameter.getPkId()));
    }

    /**
     * Acts only on selecttoolscheme. It preselects the schemes already in the outer grid, turns on
     * multi-select and routes the close to closeCallAddOuterTool. Because existing rows start
     * selected, deselecting one in the list removes its row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (!HRStringUtils.equals(name, "selecttoolscheme")) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 已经存在工具
        List<Long> schemeIds = getExistSchemeIds();
        // 不为空则设置数据
        if (!CollectionUtils.isEmpty(schemeIds)) {
            showParameter.setSelectedRows(schemeIds.toArray());
        }
        showParameter.setMultiSelect(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ACTION_OUTER_TOOL));
    }
}
