/*
 * Backs the review-dimension entry grid ("dimesionentry") on review activity forms, covering
 * adding dimensions, deleting them, choosing each row's evaluation scheme and checking schemes on
 * save. Adding runs from the placeholder operation newentry_dim through afterDoOperation to a
 * multi-select dimension list, whose close callback creates the rows and re-sorts the grid by
 * dimension number. Deleting runs from deleteentry_dim to the real deleteentrydim operation, which
 * beforeDoOperation cancels on its first pass to check talent map references and ask for
 * confirmation; confirmCallBack then either re-invokes it with a marker variable or deletes the
 * rows itself. The page cache carries the selected rows, locked dimension ids, deletable ids and
 * number-name pairs from that first pass to the confirm callback. On the collaborator form
 * ("oatr_colreviewactivity") the current user's active collaborator record is checked again before
 * each add or delete takes effect.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点维度信息配置界面
 */
public class ReviewActivityDimensionEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Maps a delete operation key to the entry grid it removes rows from; beforeDoOperation and
     * confirmCallBack use it to recognise deleteentrydim, and any other key returns null and is
     * left alone.
     */
    private static final Map<String, String> DELETE_ENTRY = ImmutableMap.of("deleteentrydim", "dimesionentry");
    /**
     * Review group data is used to check that the current user is still an active collaborator on
     * this activity.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * Used only by propertyChanged to load the evaluation items of a newly chosen scheme.
     */
    private final EvaluationSchemeQueryService evaluationSchemeQueryService = ServiceFactory.getService(EvaluationSchemeQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        ((BasedataEdit) this.getControl("evaluationscheme")).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // On the collaborator form, the two dimension operations go ahead only if a review group
        // of this activity lists the current user as collaborator with colstatus "1"; this is the
        // same query as colReviewActivityPermitCheck.
        if ("oatr_colreviewactivity".equals(this.getView().getFormShowParameter().getFormId()) && (HRStringUtils.equals(operateKey, "newentry_dim") || HRStringUtils.equals(operateKey, "deleteentry_dim"))) {
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            Long activityId = (Long)this.getModel().getDataEntity().getLong("id");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[]{userQFilter, statusQFilter, activityQF})) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                args.setCancel(true);
                return;
            }
        }

        // The delete row operation arrives here twice: first from deleteEntry with no marker
        // variable, then from confirmCallBack with the marker set.
        if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry)source;
            OperateOption option = deleteEntry.getOption();
            String opKey = deleteEntry.getOperateKey();
            String entryKey = (String)DELETE_ENTRY.get(opKey);
            // Delete operations for other entries are not handled here.
            if (HRStringUtils.isEmpty(entryKey)) {
                return;
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            // Stored as JSON so the deleteDimensionAction branch of confirmCallBack can delete the
            // same row indexes after the dialog closes; it is rewritten on every pass.
            this.getPageCache().put("selectRows", SerializationUtils.toJsonString(selectRows));
            int size = selectRows.length;
            Map<String, String> variables = option.getVariables();
            // The second pass carries the operation key as a variable, set to "1" by
            // confirmCallBack, so it skips the checks and lets the platform delete the rows.
            if (variables.containsKey(opKey)) {
                return;
            }
            // If no selected dimension is used by the talent map, the plain "selected n records"
            // confirmation is shown here; otherwise the check has already shown its own reference
            // warning.
            boolean isPass = this.checkTalentMapDimensionIsSelected(selectRows);
            if (isPass) {
                this.getView().showConfirm(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？", "ReviewMaintainCollaboratorPlugin_2", "tdc-oatr-formplugin", new Object[]{size}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey, this));
            }

            // The first pass is cancelled in both cases, so rows are removed only after the user
            // confirms.
            args.setCancel(true);
            return;
        }

        // Saving is blocked when a dimension row still shows a scheme name but its scheme
        // reference no longer resolves.
        if ( source instanceof Save) {
            boolean isDimSchemeDelete = this.checkDimensionSchemeData();
            if(isDimSchemeDelete){args.setCancel(true);}
        }
    }

    /**
     * 保存时，判断所选维度相关的维度评估方案是否已不存在
     * @return 维度评估方案是否失效的结果
     */
    private boolean checkDimensionSchemeData() {
        // Returns true at the first row whose evaluationscheme is null while dimschemename still
        // holds text; that text was copied in propertyChanged, so the pair means the scheme was
        // once chosen and is now gone. An empty or missing entry returns false.
        DynamicObjectCollection dimEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
        if(HRCollUtil.isEmpty(dimEntry)) {return false;}

        for (DynamicObject entryRow : dimEntry) {
            DynamicObject evaluationScheme = entryRow.getDynamicObject("evaluationscheme");
            String evaluationSchemeName = entryRow.getString("dimschemename");
            if(evaluationScheme == null && HRStringUtils.isNotEmpty(evaluationSchemeName)){
                String errorTips = MessageFormat.format(ResManager.loadKDString("{0}已被其他用户删除或禁用，请重新确认盘点维度评估方案。", "ReviewActivityTplToolPlugin_5", "tdc-oatr-formplugin", new Object[0]), evaluationSchemeName);
                this.getView().showErrorNotification(errorTips);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The success message depends only on the key and form id, not on the operation result
        // read below.
        if (HRStringUtils.equals("deleteentrydim", operateKey) && (this.getView().getFormShowParameter().getFormId().equals("oatr_reviewactivity") || this.getView().getFormShowParameter().getFormId().equals("oatr_colreviewactivity"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReviewActivityDimensionEdit_2", "tdc-oatr-formplugin", new Object[0]));
        }

        // newentry_dim and deleteentry_dim only trigger the real work once they succeed; other
        // keys fall through the switch untouched.
        if (Objects.nonNull(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            switch(operateKey) {
                case "newentry_dim":
                    this.newEntry();
                    break;
                case "deleteentry_dim":
                    this.deleteEntry();
            }
        }
    }

    private void deleteEntry() {
        OperateOption operateOption = OperateOption.create();
        // The app id is the only variable passed, so beforeDoOperation treats this as a first pass
        // and runs the reference check.
        operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        this.getView().invokeOperation("deleteentrydim", operateOption);
    }

    private void newEntry() {
        // Opens oatr_reviewdimension as a multi-select list, and its close callback is identified
        // as "newEntry_dim".
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("oatr_reviewdimension", true);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        EntryProp dimTplEntry = (EntryProp)dynamicObjectType.getProperty("dimesionentry");
        DynamicObjectType dynamicCollectionItemPropertyType = dimTplEntry.getDynamicCollectionItemPropertyType();
        BasedataProp reviewDimension = (BasedataProp)dynamicCollectionItemPropertyType.getProperty("reviewdimension");
        // Reuses the reviewdimension field's own core filter, so the list offers the same
        // dimensions that field's F7 would.
        List<QFilter> qFilters = reviewDimension.buildCoreFilterByString(this.getModel());
        DynamicObjectCollection dimTplColl = dataEntity.getDynamicObjectCollection("dimesionentry");
        // Rows with no dimension are skipped. For example, rows with dimension ids 10 and 12 give
        // the extra filter id not in {10, 12}, so a dimension cannot be added twice.
        Set<Long> dimIds = dimTplColl.stream().filter((dimTpl) -> {
            return !Objects.isNull(dimTpl.get("reviewdimension"));
        }).map((dimTpl) -> {
            return dimTpl.getLong(PropUtils.getIdDot("reviewdimension"));
        }).collect(Collectors.toSet());
        // The not-in filter is added only when at least one dimension is present.
        if (CollectionUtils.isNotEmpty(dimIds)) {
            QFilter dimIdQFilter = new QFilter("id", "not in", dimIds);
            qFilters.add(dimIdQFilter);
        }

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        listShowParameter.setListFilterParameter(listFilterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "newEntry_dim");
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return value means the list closed without a selection.
        if (Objects.isNull(closedCallBackEvent.getReturnData())) {
            return;
        }

        if ("newEntry_dim".equals(actionId)) {
            // The permission check runs again because the list may have stayed open while
            // collaborator rights changed.
            if (this.colReviewActivityPermitCheck()) {
                return;
            }

            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(listSelectedRows)) {
                return;
            }

            List<Long> dimIds = listSelectedRows.stream().map((row) -> {
                // Primary keys are read through their string form, so any numeric key type parses
                // to a long.
                return Long.parseLong(String.valueOf(row.getPrimaryKeyValue()));
            }).collect(Collectors.toList());
            HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("oatr_reviewdimension");
            // Re-reading the picked ids means only dimensions still found in the database get a
            // row.
            DynamicObject[] dimDOArr = dimServiceHelper.query("id,number,name", new QFilter[]{new QFilter("id", "in", dimIds)});
            // The setter starts with no declared fields; each addField call adds one row whose
            // reviewdimension holds one id.
            TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);

            for (DynamicObject dim : dimDOArr) {
                tableValueSetter.addField("reviewdimension", new Object[]{dim.getLong("id")});
            }

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Batch row creation runs inside the model's init mode, which is opened and closed
            // around it.
            model.beginInit();
            model.batchCreateNewEntryRow("dimesionentry", tableValueSetter);
            model.endInit();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
            // Every row, old and new, is ordered by the dimension number's natural string order;
            // for example "D10", "D2", "D1" becomes "D1", "D10", "D2".
            Comparator<DynamicObject> numberCompare = Comparator.comparing((entry) -> {
                return entry.getString("reviewdimension.number");
            }, Comparator.naturalOrder());
            List<DynamicObject> collect = entryEntity.stream().sorted(numberCompare).collect(Collectors.toList());

            // Writing the sorted objects back by position reorders the entry collection in place.
            for(int i = 0; i < collect.size(); ++i) {
                entryEntity.set(i, collect.get(i));
            }

            // The grid is refreshed explicitly because the collection was changed directly rather
            // than through model setters.
            this.getView().updateView("dimesionentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "ReviewActivityDimensionEdit_3", "tdc-oatr-formplugin", new Object[0]));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (HRStringUtils.equals(name, "evaluationscheme")) {
            // The changed field belongs to the entry's current row, so that row index is used for
            // every read and write below.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimesionentry");
            DynamicObject evaluationScheme = (DynamicObject) this.getModel().getValue("evaluationscheme", currentRowIndex);
            String schemeName = evaluationScheme == null ? null : evaluationScheme.getString("name");
            // Keeps a copy of the scheme name on the row, which checkDimensionSchemeData later
            // uses to spot a scheme that no longer resolves; clearing the scheme stores null.
            this.getModel().setValue("dimschemename", schemeName, currentRowIndex);

            // 维度评估方案数据变更，同步变更评估模型值类型的数据
            if (!isActivityForm()) {return;}
            String activityStatus = (String) this.getModel().getValue("activitystatus");
            // Evaluation items are synced only on the activity forms and only while the activity
            // status is the GOING code.
            if (!ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {return;}
            if (evaluationScheme == null) {
                this.getModel().setValue("dimevaluation", null, currentRowIndex);
                this.getModel().setValue("dimschemename", null, currentRowIndex);
                return;
            }

            // Only the chosen scheme is loaded, and each object returned gives one evaluation item
            // id for the row.
            long schemeId = evaluationScheme.getLong("id");
            DynamicObject[] evaluationSchemeObjs = evaluationSchemeQueryService.listEvaluationSchemes(Collections.singletonList(schemeId));
            List<Long> evaluationIds = Arrays.stream(evaluationSchemeObjs).map(scheme -> scheme.getLong("entryentity.evaluationitem.id")).collect(Collectors.toList());
            // The ids are written as an array into the row's multi-value dimevaluation field.
            this.getModel().setValue("dimevaluation", evaluationIds.toArray(), currentRowIndex);
        }
    }

    private boolean isActivityForm () {
        String currentFormId = this.getView().getFormShowParameter().getFormId();
        // True for the activity maintenance form and the collaborator form; other forms hosting
        // this plugin skip the evaluation sync.
        return "oatr_colreviewactivity".equals(currentFormId) || "oatr_reviewactivity".equals(currentFormId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (HRStringUtils.equals(name, "evaluationscheme")) {
            // 只获取当前的业务维度的评估方案
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimesionentry");
            // The filter uses the current row's dimension; if that row has no dimension, no filter
            // is added and all schemes are offered.
            DynamicObject reviewDimension = (DynamicObject)this.getModel().getValue("reviewdimension", currentRowIndex);
            if (reviewDimension != null) {
                long dimId = reviewDimension.getLong("id");
                // Schemes are matched on their own dimension field, so one row's dimension cannot
                // pick another dimension's scheme.
                QFilter dimFilter = new QFilter("dimension", "=", dimId);
                evt.getCustomQFilters().add(dimFilter);
            }
        }

    }

    /**
     * Handles two confirm dialogs: the plain delete confirmation, whose callback id is the
     * operation key deleteentrydim, and the talent map reference warning, whose id is
     * deleteDimensionAction.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackOpKey = messageBoxClosedEvent.getCallBackId();
        String entryKey = (String)DELETE_ENTRY.get(callBackOpKey);
        // On Yes, the delete operation is re-invoked with a variable named after itself, which
        // beforeDoOperation reads as the confirmed second pass.
        if (HRStringUtils.isNotEmpty(entryKey) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                if (this.colReviewActivityPermitCheck()) {
                    return;
                }

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(callBackOpKey, "1");
                this.getView().invokeOperation(callBackOpKey, operateOption);

        }
        // This branch deletes rows through the model directly, without re-invoking the operation,
        // so afterDoOperation's deletion message does not run.
        if (HRStringUtils.equals("deleteDimensionAction", callBackOpKey)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 如果盘点活动与协同人员信息数据不匹配 不允许进行删除操作
                if (this.colReviewActivityPermitCheck()) {
                    return;
                }

            this.handleDeleteDimensionAction(messageBoxClosedEvent);

            String selectRows = this.getPageCache().get("selectRows");
            // Row indexes come from the JSON cached in beforeDoOperation for the same deletion.
            List<Integer> selectRowList = (List<Integer>) SerializationUtils.fromJsonString(selectRows, List.class);
            // allNum counts every selected row, including any removed below because its dimension
            // is locked.
            int allNum = selectRowList.size();
            int failNum = 0;

            String delLockDimIds = this.getPageCache().get("delLockDimIds");
            if (HRStringUtils.isNotEmpty(delLockDimIds)) {
                Set<Object> delLockDimIdSet = SerializationUtils.fromJsonString(delLockDimIds, Set.class);
                // Ids are converted through toString, so the match against entry rows does not
                // depend on which numeric type the JSON parser returns.
                Set<Long> delLockDimSets = delLockDimIdSet.stream()
                        .map(delContainAndLockDim -> Long.valueOf(delContainAndLockDim.toString())).collect(Collectors.toSet());

                DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("dimesionentry");
                for (int i = 0; i < entrys.size(); i++) {
                    if (delLockDimSets.contains(((DynamicObject) entrys.get(i)).getLong("reviewdimension.id"))) {
                        // The Object cast picks List.remove(Object), removing the row number i by
                        // value, not the element at position i. For example, selected rows [0, 2,
                        // 3] with row 2's dimension locked leave [0, 3].
                        selectRowList.remove((Object) i);
                    }
                }
            }

            int[] del = new int[selectRowList.size()];
            for (int i = 0; i < selectRowList.size(); i++) {
                del[i] = selectRowList.get(i);
            }
            // Only unlocked selected rows are deleted; locked rows stay in the grid.
            this.getModel().deleteEntryRows("dimesionentry", del);

            // With no locked dimension, all selected rows were deleted and a plain success message
            // is enough.
            if (HRStringUtils.isEmpty(delLockDimIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReviewActivityDimensionEdit_2", "tdc-oatr-formplugin", new Object[0]));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_operationresult");
            showParameter.setShowTitle(Boolean.FALSE);

            String deleteDimIds = this.getPageCache().get("deleteDimIds");
            // 当待删除和锁定的维度全部已引用时，不再提示框
            if (HRStringUtils.isEmpty(deleteDimIds)) {return;}
            // Each locked dimension adds one line to the result dialog.
            List<String> errorMsg = new ArrayList(16);

            if (HRStringUtils.isNotEmpty(delLockDimIds)) {
                Set<Object> fails = SerializationUtils.fromJsonString(delLockDimIds, Set.class);
                failNum = fails.size();
                // The number-name map was serialised with ids as keys, so each lookup uses the
                // id's string form.
                String dimNumNameMap = this.getPageCache().get("dimNumNameMap");
                Map<String, Map<String, String>> dimNumNameMaps =
                        SerializationUtils.fromJsonString(dimNumNameMap, Map.class);
                for (Object failOne : fails) {
                    Long failOneLong = Long.valueOf(String.valueOf(failOne));
                    Map<String, String> dim = dimNumNameMaps.get(String.valueOf(failOneLong));
                    String num = "";
                    String name = "";
                    // The loop keeps the last entry, reading its key as the number and its value
                    // as the name.
                    for (Map.Entry<String, String> entry : dim.entrySet()) {
                        num = entry.getKey();
                        name = entry.getValue();
                    }
                    errorMsg.add(String.format(
                            ResManager.loadKDString("%1$s：“%2$s”已在宫格地图锁定，无法删除。",
                                    "ReviewActivityDimensionEdit_5", "tdc-oatr-formplugin", new Object[0]),
                            num, name));
                }
            }

            // For example, 5 selected rows with 2 locked dimensions give totals 5, 3 succeeded, 2
            // failed.
            String titleMsg = String.format(
                    ResManager.loadKDString("共%1$s条维度，删除成功%2$s个，失败%3$s个。",
                            "ReviewActivityDimensionEdit_4", "tdc-oatr-formplugin", new Object[0]),
                    allNum, allNum - failNum, failNum);
            showParameter.setCustomParam("title", titleMsg);
            // The result form receives the title and error lines as custom parameters and opens as
            // a modal dialog.
            showParameter.setCustomParam("errorMsg", errorMsg);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 判断盘点活动维护人员界面人员信息是否与活动管理界面一致
     *
     * @return 不一致（权限已变更）true，一致false
     */
    private boolean colReviewActivityPermitCheck() {
        // 已协同的维护人员有编辑权限
        if ("oatr_colreviewactivity".equals(this.getView().getFormShowParameter().getFormId())) {
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            Long activityId = (Long)this.getModel().getDataEntity().getLong("id");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            // Shows the same "permission changed" confirmation as beforeDoOperation, and callers
            // return at once when this yields true. Forms other than the collaborator form always
            // yield false.
            if (!REVIEWGROUP_REPOSITORY.isExists(new QFilter[] {userQFilter, statusQFilter, activityQF})) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityColList_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                return true;
            }
        }

        return false;
    }

    /**
     * 判断当前已配置的宫格地图中是否引用了前端勾选的待删除维度，引用时弹出确认提示
     * @param dimRows 待删除的维度行号数组
     * @return 可以直接删除为true, 否则为false
     */
    private boolean checkTalentMapDimensionIsSelected(int[] dimRows) {
        // An empty selection counts as deletable, so the caller shows its confirmation with a
        // count of zero.
        if(dimRows.length == 0){
            return true;
        }
        Set<Long> beDeleteDimensionIdList = Sets.newHashSetWithExpectedSize(dimRows.length);
        Map<Long, String> dimNameMap = Maps.newHashMapWithExpectedSize(dimRows.length);
        Map<Long, Pair<String, String>> dimNumNameMap = Maps.newHashMapWithExpectedSize(dimRows.length);
        // Each selected row gives its dimension id, name and, when a dimension is set, a
        // number-name pair for the later failure messages.
        for (int dimRow : dimRows) {
            DynamicObject reviewDimension = (DynamicObject) getModel().getValue("reviewdimension", dimRow);
            long dimId = HRDyObjectPropUtil.getId(reviewDimension);
            String name = HRDyObjectPropUtil.getName(reviewDimension);
            beDeleteDimensionIdList.add(dimId);
            dimNameMap.put(dimId, name);
            if (null != reviewDimension) {
                dimNumNameMap.put(dimId, Pair.of(reviewDimension.getString("number"), name));
            }
        }
        DynamicObjectCollection talentMapEntry = this.getModel().getEntryEntity("talentmapentry");
        Set<Long> delContainDimIds = Sets.newHashSetWithExpectedSize(dimRows.length);
        Set<Long> delLockDimIds = Sets.newHashSetWithExpectedSize(dimRows.length);
        // Each talent map row can refer to a dimension as x axis, as y axis, or in its multi-value
        // per-card list, and each role has its own lock flag on that row.
        for (DynamicObject mapEntry : talentMapEntry) {
            long xAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("xaxisdim"));
            long yAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("yaxisdim"));
            DynamicObjectCollection perCardDims = mapEntry.getDynamicObjectCollection("percarddim");
            List<Long> perCardDimIds = perCardDims.stream()
                    .map(dim -> dim.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());

            // A dimension counts as locked if any map row locks it in a role where it is used.
            if (beDeleteDimensionIdList.contains(xAxisDimId) ){
                delContainDimIds.add(xAxisDimId);
                 boolean isLock = mapEntry.getBoolean("isxaxisdimlock");
                 if(isLock){delLockDimIds.add(xAxisDimId);}
            }

            if (beDeleteDimensionIdList.contains(yAxisDimId)){
                delContainDimIds.add(yAxisDimId);
                boolean isLock = mapEntry.getBoolean("isyaxisdimlock");
                if(isLock){delLockDimIds.add(yAxisDimId);}
            }

            for (Long perCardDimId : perCardDimIds) {
                if(beDeleteDimensionIdList.contains(perCardDimId)) {
                    delContainDimIds.add(perCardDimId);
                    boolean isLock = mapEntry.getBoolean("ispercarddimlock");
                    if(isLock){delLockDimIds.add(perCardDimId);}
                }
            }
        }

        // 如果不包含已引用的盘点维度，可以直接删除
        if(delContainDimIds.isEmpty()){return true;}

        // 收集用于提示的盘点维度名称列表
        Set<String> dimNames = Sets.newHashSetWithExpectedSize(delLockDimIds.size());
        // Old lock data is removed first, so a previous deletion cannot leave an id behind;
        // confirmCallBack reads a missing entry as "no locks".
        this.getPageCache().remove("delLockDimIds");
        this.getPageCache().remove("dimNumNameMap");
        if(!delLockDimIds.isEmpty()) {
            this.getPageCache().put("delLockDimIds", SerializationUtils.toJsonString(delLockDimIds));
            this.getPageCache().put("dimNumNameMap", SerializationUtils.toJsonString(dimNumNameMap));
        }
        // The warning names every referenced dimension, locked or not; since dimNames is a hash
        // set, their order is not fixed.
        for (Long delContainDimId : delContainDimIds) { dimNames.add(dimNameMap.get(delContainDimId)); }
        // What remains is the referenced but unlocked ids. For example, x axis dim 1 locked and
        // per-card dim 2 unlocked give referenced {1, 2}, locked {1} and cached deletable {2}.
        delContainDimIds.removeAll(delLockDimIds);
        this.getPageCache().put("deleteDimIds", SerializationUtils.toJsonString(delContainDimIds));

        String dimNameTips = String.join("、", dimNames);
        String showTips = MessageFormat.format(ResManager.loadKDString("“{0}”已被宫格地图引用，删除后将清空宫格维度相关配置，确定要继续吗？", "ReviewActivityDimensionEdit_1",  "tdc-oatr-formplugin", new Object[0]), dimNameTips);
        // This warning replaces the caller's plain confirmation, which is why the method returns
        // false here.
        this.getView().showConfirm(showTips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteDimensionAction", this));
        return false;
    }

    /**
     * Called from the deleteDimensionAction branch of confirmCallBack before the rows are deleted.
     */
    private void handleDeleteDimensionAction(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 点击确定
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 通知前端刷新当前宫格地图维度
            this.getView().addClientCallBack("refreshCurrentMapDim");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        FormCommonService commonService = (FormCommonService) kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);
        // dimevaluation is set in code by propertyChanged, and the shared form service marks that
        // property as not changed when the form closes.
        commonService.setPropertyNotDataChanged(this.getModel(), "dimevaluation");
    }
}
