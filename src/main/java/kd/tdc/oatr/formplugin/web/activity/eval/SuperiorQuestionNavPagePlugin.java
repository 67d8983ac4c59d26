/*
 * Drives a navigation page for a superior's questionnaires in one activity. The card entry lists
 * the questions returned for the opener's activityId and personId, and clicking a row opens that
 * question's evaluation form inside questiondetail_flex. The page cache ties the steps together:
 * TARGET_QUESTION_ID holds the question to select or last opened, CUR_SHOW_PAGE_ID holds the
 * embedded detail page, and GO_EVAL is a one-shot flag set after a submit. refreshNavEntry
 * rebuilds the rows and selects one, which raises entryRowClick; that handler saves or closes the
 * previous detail before showClickRowPage opens the next one.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 上级问卷导航页插件
 */
public class SuperiorQuestionNavPagePlugin extends HRDynamicFormBasePlugin implements RowClickEventListener{
    /**
     * Callback id of the "data does not exist" confirm; its handler drops the stale detail page id
     * and rebuilds the entry.
     */
    public static final String REFRESH_ENTRY_CALL_BACK = "refreshEntryCallBack";
    /**
     * Page-cache key for the question that refreshNavEntry should select and that entryRowClick
     * treats as the previously shown question.
     */
    public static final String TARGET_QUESTION_ID = "targetQuestionId";
    /**
     * Page-cache key for the page id of the detail form currently embedded in questiondetail_flex.
     */
    public static final String CUR_SHOW_PAGE_ID = "curShowPageId";
    /**
     * Page-cache flag meaning the shown detail was just submitted, so the next row click closes it
     * without saving.
     */
    public static final String GO_EVAL = "go_eval";
    ReviewSuperiorEvalQueryService service = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("经理人综合评价","SuperiorQuestionNavPagePlugin_0","tdc-oatr-formplugin",new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Row clicks open each question's detail, including the clicks raised by selectRows inside
        // refreshNavEntry.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object questionId = formShowParameter.getCustomParam("questionId");
        // Question to preselect on the first rebuild of the entry, when the opener names one.
        if (questionId != null) {
            getPageCache().put(TARGET_QUESTION_ID,String.valueOf(questionId));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        refreshNavEntry();
    }

    /**
     * Rebuilds one row per question and selects the cached target question if it is still listed,
     * else the first "A" question. If neither applies, row 0 is selected and the cache is left as
     * it was. Example: statuses [B, A, A] with no cached target select row 1 and cache its id.
     */
    private void refreshNavEntry(){
        DynamicObject[] questionObjs = listQuestionObjs();

        // 是否只显示未评价的
        boolean notRatedChk = this.getModel().getDataEntity().getBoolean("notratedchk");
        if (notRatedChk){
            questionObjs = Arrays.stream(questionObjs).filter(obj -> obj.getString("evalstatus").equals("A")).toArray(DynamicObject[]::new);
        }

        // Returning here leaves the previous rows and selection in place, because nothing has been
        // deleted yet.
        if(questionObjs.length==0){
            this.getView().showErrorNotification(ResManager.loadKDString("无未评价的问卷。",
                    "SuperiorQuestionNavPagePlugin_4", "tdc-oatr-formplugin"));
            return;
        }
        CardEntry entryGrid = this.getView().getControl("entryentity");
        int[] oldSelectRows = entryGrid.getSelectRows();
        DynamicObjectCollection oldRows = this.getModel().getEntryEntity("entryentity");
        // Keeps the question of the current selection (0 when none is valid) before the rows are
        // deleted, for the reselect check at the end.
        long oldSelectQuestionId = ArrayUtils.isEmpty(oldSelectRows) || oldSelectRows[0] < 0 || oldSelectRows[0] >= oldRows.size()
                ? 0L : oldRows.get(oldSelectRows[0]).getLong("questionid");
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity",questionObjs.length);
        for(int rowIndex=0;rowIndex<questionObjs.length;rowIndex++){
            DynamicObject obj = questionObjs[rowIndex];
            String evalStatus = obj.getString("evalstatus");
            // The "vectorap" marker is shown only on rows whose question is no longer "A".
            entryGrid.setChildVisible(!"A".equals(evalStatus),rowIndex,new String[]{"vectorap"});
            this.getModel().setValue("questionid",obj.getLong("id"),rowIndex);
            this.getModel().setValue("evalname",obj.getString("reviewobject_name"),rowIndex);
        }

        int matchSelectRow=0;
        boolean selectRowDetermine = false;
        // 可能存在从评价页面进入该页面，分录信息刷新，但此时需要选中指定的行
        String targetQuestionIdStr = getPageCache().get(TARGET_QUESTION_ID);
        if (StringUtils.isNotEmpty(targetQuestionIdStr)) {
            long targetQuestionId = Long.parseLong(targetQuestionIdStr);
            for(int rowIndex=0;rowIndex<questionObjs.length;rowIndex++){
                DynamicObject obj = questionObjs[rowIndex];
                long curId = obj.getLong("id");
                if (curId == targetQuestionId) {
                    matchSelectRow = rowIndex;
                    selectRowDetermine = true;
                    getPageCache().put(TARGET_QUESTION_ID,String.valueOf(targetQuestionId));
                    break;
                }
            }
        }
        // 存在初始没有进入评价页面，分录信息显示，未评价问卷第一行选中，保存targetQuestionId
        if (!selectRowDetermine) {
            for(int rowIndex=0;rowIndex<questionObjs.length;rowIndex++){
                DynamicObject obj = questionObjs[rowIndex];
                String evalStatus = obj.getString("evalstatus");
                if ("A".equals(evalStatus)) {
                    matchSelectRow = rowIndex;
                    getPageCache().put(TARGET_QUESTION_ID,String.valueOf(obj.getLong("id")));
                    break;
                }
            }
        }

        // 通过内置方法选中分录行会导致entryRowClick事件调用
        // 因此加了个最前判断来避免
        int[] selectRows = entryGrid.getSelectRows();
        // Reselecting the same row with the same question would reopen its detail page, so it is skipped.
        if (ArrayUtils.isEmpty(selectRows) || selectRows[0] != matchSelectRow
                || oldSelectQuestionId != questionObjs[matchSelectRow].getLong("id")) {
            // Selecting the row raises entryRowClick, which opens that question's detail.
            entryGrid.selectRows(matchSelectRow);
        }

    }

    private DynamicObject[] listQuestionObjs() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        Object personId = formShowParameter.getCustomParam("personId");
        DynamicObject[] questionObjs = service.listQuestionByActivity(activityId, personId);
        return questionObjs;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds again after binding; the reselect check stops a repeat click when the same row
        // already holds the same question.
        refreshNavEntry();
    }

    private void setFormStatus(long questionId,BillShowParameter showParameter) {
        DynamicObject questionObj = getQuestionObj(questionId);
        String evalStatus = questionObj.getString("evalstatus");
        if (!"A".equals(evalStatus)) {
            showParameter.setStatus(OperationStatus.VIEW);
        }else{
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * Handles each row click, whether from the user or from selectRows. Before opening the clicked
     * question, it checks that the previously shown question still exists and saves or closes its
     * detail page.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A cached "initPage" value swallows exactly one click and is then removed.
        String initPage = getPageCache().get("initPage");
        if (StringUtils.isNotEmpty(initPage)) {
            getPageCache().remove("initPage");
            return;
        }

        // The cached id is the question shown before this click; its detail page has to be dealt
        // with before the clicked one opens.
        String beforeSelectRowId = getPageCache().get(TARGET_QUESTION_ID);
        if(StringUtils.isNotEmpty(beforeSelectRowId)){
            long beforeSelectRow = Long.parseLong(beforeSelectRowId);
            ReviewSuperiorEvalQueryService service = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
            DynamicObject dbQuestion = service.getQuestionById(beforeSelectRow);
            // 此时可能数据被删除过了，因此需要进行提示，点击确定之后才选中当前问卷
            if (dbQuestion == null || "C".equals(dbQuestion.getString("evalstatus"))) {
                // The clicked question becomes the target, so the rebuild after the confirm
                // reselects it and opens it.
                long curRowClickQuestionId = getCurrentRowClickQuestionId(evt);
                getPageCache().put(TARGET_QUESTION_ID,String.valueOf(curRowClickQuestionId));
                this.getView().showConfirm(ResManager.loadKDString("数据不存在，可能已被删除。",
                        "SuperiorQuestionNavPagePlugin_6", "tdc-oatr-formplugin"), MessageBoxOptions.OK
                        , new ConfirmCallBackListener(REFRESH_ENTRY_CALL_BACK, this));
                return;
            }

            DynamicObject curQuestionObj = getQuestionObj(beforeSelectRow);

            String curShowPageId = getPageCache().get(CUR_SHOW_PAGE_ID);

            // 如果之前点了提交动作，那么这里直接关闭提交的页面即可
            // 这里通过go_eval值标识
            String goEval = getPageCache().get(GO_EVAL);
            if (StringUtils.isNotEmpty(goEval)) {
                getPageCache().remove(GO_EVAL);
                IFormView detailView = this.getView().getView(curShowPageId);
                detailView.close();
                // The loading mask remains until the newly opened detail form hides it once its
                // data is bound.
                this.getView().showLoading(new LocaleString(""));
            } else if(curQuestionObj != null && StringUtils.isNotEmpty(curShowPageId)){
                // 状态为已评价或已评价(复评待提交)不需要保存
                String evalStatus = curQuestionObj.getString("evalstatus");
                if ("A".equals(evalStatus)) {
                    IFormView detailView = this.getView().getView(curShowPageId);
                    boolean dataLoaded = detailView.getModel().isDataLoaded();
                    // Saving happens only once the detail model has loaded; an unloaded detail is
                    // neither saved nor closed here.
                    if (dataLoaded) {
                        OperationResult operationResult = detailView.invokeOperation("save");
                        // A failed save shows its result and stops here, so the current question's
                        // detail stays open and the clicked one is not shown.
                        if (!operationResult.isSuccess()) {
                            this.getView().showOperationResult(operationResult);
                            return;
                        }
                        detailView.close();
                        this.getView().showLoading(new LocaleString(""));
                    }
                }
            }
        }

        // Also reached when no question or detail page was shown before, so the first click just
        // opens the detail.
        this.showClickRowPage(evt);


    }

    /**
     * Opens oatr_superioreval for the clicked question, editable only while its status is "A", and
     * forwards the opener's questionId, activityId and personId. The new page id and the question
     * id are cached after showForm, so the next click saves or closes this page.
     */
    private void showClickRowPage(RowClickEvent evt) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        long curRowClickQuestionId = getCurrentRowClickQuestionId(evt);
        BillShowParameter showParameter = new BillShowParameter();
        setFormStatus(curRowClickQuestionId,showParameter);
        showParameter.setPkId(curRowClickQuestionId);
        showParameter.setCustomParam("questionId", formShowParameter.getCustomParam("questionId"));
        showParameter.setCustomParam("activityId", formShowParameter.getCustomParam("activityId"));
        showParameter.setCustomParam("personId", formShowParameter.getCustomParam("personId"));
        showParameter.setFormId("oatr_superioreval");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("questiondetail_flex");
        getView().showForm(showParameter);
        getPageCache().put(CUR_SHOW_PAGE_ID,showParameter.getPageId());
        getPageCache().put(TARGET_QUESTION_ID,String.valueOf(curRowClickQuestionId));
    }

    /**
     * evt.getRow() indexes the rebuilt entry collection directly, so it has to be a row of the
     * current rebuild.
     */
    private long getCurrentRowClickQuestionId(RowClickEvent evt) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject entryRowClickObj = dynamicObjectCollection.get(evt.getRow());

        return entryRowClickObj.getLong("questionid");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if("notratedchk".equals(propName)){
            // Cleared before the rebuild, so the rebuild's selection sets the question that the
            // next click saves or closes.
            getPageCache().remove(TARGET_QUESTION_ID);
            refreshNavEntry();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Dropping the page id lets the click raised by this rebuild open the target question
        // without saving or closing the stale detail.
        if(REFRESH_ENTRY_CALL_BACK.equals(callBackId)){
            getPageCache().remove(CUR_SHOW_PAGE_ID);
            refreshNavEntry();
        }else{
            // 由于点的进入，可能数据处于已评价(复评待提交)状态，因此需要重新刷新未评价问卷，也就是只显示未评价的
            if (MessageBoxResult.No.equals(result)) {
                // 直接关闭
                this.getView().close();
            } else {
                // Answers the submit prompt that SuperiorQuestionPlugin raises with callback id
                // "superiorEval". Continuing reloads the unfiltered list and takes its first "A"
                // question.
                DynamicObject[] questionObjs = listQuestionObjs();
                DynamicObject question = Arrays.stream(questionObjs).filter(obj -> "A".equals(obj.getString("evalstatus"))).findFirst().orElse(null);
                if (question != null) {
                    // 选中此行
                    getPageCache().put(TARGET_QUESTION_ID,String.valueOf(question.get("id")));
                    // 此处在确认提示行打开后就可以调用关闭上一个问卷
                    getPageCache().put(GO_EVAL,"1");
                    refreshNavEntry();
                } else {
                    // 直接关闭
                    this.getView().close();
                }
            }
        }

    }

    private DynamicObject getQuestionObj(Object id) {
        DynamicObject questionObj = service.getQuestionById(id);

        return questionObj;
    }
}
