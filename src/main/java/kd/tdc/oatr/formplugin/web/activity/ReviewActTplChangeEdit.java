/*
 * Drives the activity form's template field. When the user sets, switches or clears
 * activitytemplate, propertyChanged stores the new and old template ids in the page cache and asks
 * for confirmation. confirmCallBack then either copies the template's configuration, dimensions,
 * person scope filter and talent map onto the form, or puts the old value back. A refresh button
 * applies the current template again after its own confirmation. Before a rollback, the page-cache
 * flag is_acttpl_propertychanged is set to "false" so that the change event the rollback causes is
 * skipped once instead of prompting again.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Vector;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

import org.apache.commons.lang3.StringUtils;

// 活动页面的基本信息切换活动模板的处理插件
public class ReviewActTplChangeEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, ReviewActivityFilterGridCommon {

    /**
     * Key of the vector control that triggers the template refresh; registerListener attaches the
     * click listener to it, and it is hidden after a refresh or a confirmed clear.
     */
    public static final String REFRESH_TMP_VECTOR = "refreshtmp_vectorap";
    // 切换activitytemplate字段
    private static final String TPLCHANGE = "tplchange";
    // 清空activitytemplate字段
    private static final String TPLCLEAN = "tplclean";
    // 获取最新活动模版
    private static final String TPLREFRESH = "tplrefresh";
    // CACHE_KEY
    // 活动模板new值
    private static final String CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE = "activity_template_newvalue";
    // 活动模板old值
    private static final String CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE = "activity_template_oldvalue";
    // 是否是活动模板值变化
    private static final String CACHEKEY_IS_ACTTPL_PROPERTYCHANGED = "is_acttpl_propertychanged";
    // 活动模板的数据访问
    private static final HRBaseServiceHelper REVIEWACTIVITYTPL_REPOSITORY = new HRBaseServiceHelper("oatr_reviewactivitytpl");

    /**
     * @param e 事件内容
     * @description 数据变化监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, so this relies on the event carrying at least one
        // ChangeData.
        ChangeData changeData = changeSet[0];

        if (HRStringUtils.equals(propName, "activitytemplate")) {
            // The cancel branches set "false" just before restoring the old value; it is reset to
            // "true" here so that only that one restore event is ignored.
            if (HRStringUtils.equals(getPageCache().get(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED), "false")) {
                // 如果是模版赋值触发的变化事件,不处理
                getPageCache().put(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED, "true");
                return;
            }

            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // 清空字段值
            if (null == newValue) {
                // The confirm dialog is asynchronous and the field already holds null while it is
                // open, so the cached ids written below are what confirmCallBack later applies or
                // rolls back.
                getView().showConfirm(ResManager.loadKDString("清空活动模板后，将清空当前配置信息，确定要继续吗？", "ReviewActivityTplChangeEdit_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tplclean"));
                // 清空new值，并且记录old值
                getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE, null);
                // On clear, the new id is cached as null, so the generic Yes branch of
                // confirmCallBack maps it to 0 and resets the filter. The old id is kept so that
                // Cancel can restore it.
                getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE, ((DynamicObject) oldValue).getString("id"));
            } else {
                // 切换字段值或新增字段值
                String msg = "";
                // The wording depends on whether a template was already set: no previous value
                // gives the "select" message, otherwise the "switch" message is shown.
                if (null == oldValue) {
                    msg = ResManager.loadKDString("选择活动模板后，将覆盖当前配置信息，确定要继续吗？", "ReviewActivityTplChangeEdit_1", "tdc-oatr-formplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("切换活动模板后，将覆盖配置信息，确定要继续吗？", "ReviewActivityTplChangeEdit_2", "tdc-oatr-formplugin", new Object[0]);
                }
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tplchange"));
                // 记录new值和old值
                getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE, ((DynamicObject) newValue).getString("id"));
                // A null old id is cached when the field was empty before, so Cancel restores an
                // empty field.
                getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE, null == oldValue ? null : ((DynamicObject) oldValue).getString("id"));
            }
        }
    }

    /**
     * @param messageBoxClosedEvent 当showConfirm的时候，callBack的监听事件，实现值变化时询问是否修改页面的功能
     * @description confirm监听事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // For a clear, the form configuration is reset first and then the talent map data is
        // cleaned; each helper checks the dialog result itself.
        if (TPLCLEAN.equals(callBackId)) {
            this.tplCleanConfirmCallBack(messageBoxClosedEvent);
            this.cleanTalentMapConfig(messageBoxClosedEvent);
        }

        if (TPLCHANGE.equals(callBackId)) {
            this.tplChangeConfirmCallBack(messageBoxClosedEvent);
            this.updateTalentMapConfig(messageBoxClosedEvent);
        }

        // 获取最新活动模板
        if (TPLREFRESH.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.tplRefreshConfirmCallBackYes();
        }

        // 确认框回调
        if ((!TPLREFRESH.equals(callBackId)) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 获取新值
            String newValue = getPageCache().get(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE);
            // An empty cached new value (the clear case) becomes 0, which
            // refreshReviewPersonScopeFilterByActivityTemplate treats as "reset". A cached "123"
            // becomes 123, and that template's filter is loaded.
            long activityTemplateId;
            if (StringUtils.isEmpty(newValue)) {
                activityTemplateId = 0L;
            } else {
                activityTemplateId = Long.parseLong(newValue);
            }
            refreshReviewPersonScopeFilterByActivityTemplate(activityTemplateId);
        }
    }

    /**
     * @param e 事件对象
     * @description 实体类绑定数据后事件，根据活动模板是否有值决定字段的启用和显示
     */
    @Override
    public void afterBindData(EventObject e) {
        // 有活动模板时禁用评估方式和适用层级
        if (Objects.nonNull(getModel().getValue("activitytemplate"))) {
            // With a template, review type and hierarchy come from it and are locked, the template
            // label and selectstatus column are shown, and the add/delete dimension buttons are
            // hidden because the rows come from the template.
            getView().setEnable(false, new String[]{"reviewtype", "applyhierarchy"});
            getView().setVisible(true, new String[]{"tplout_label", "selectstatus"});
            getView().setVisible(false, new String[]{"advconbaritem_newentrydim", "advconbaritem_delentrydim"});
        } else {
            getView().setVisible(false, new String[]{"tplout_label", "selectstatus"});
            getView().setVisible(true, new String[]{"advconbaritem_newentrydim", "advconbaritem_delentrydim"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (HRStringUtils.equals(REFRESH_TMP_VECTOR, key)) {
                // 如果是查看态，不处理
                BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
                OperationStatus status = formShowParameter.getStatus();
                if (OperationStatus.VIEW == status) {
                    return;
                }

                // 如果是非查看态，确认是否获取最新活动模板
                getView().showConfirm(ResManager.loadKDString("获取最新活动模板后，将覆盖当前配置信息，并且将清空盘点过程列表中的校准结果列，确定要继续吗？",
                        "ReviewActivityTplChangeEdit_3", "tdc-oatr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TPLREFRESH));
            }
        }
    }

    /**
     * Re-reads the template id from the current field and applies that template again. It then
     * hides the refresh button, reloads the person scope filter, asks the talent map to update and
     * refreshes the review tool display.
     */
    private void tplRefreshConfirmCallBackYes() {
        // 刷新模板
        String templateId = getModel().getDataEntity().getString("activitytemplate.id");
        // 刷新模板字段
        this.tplChangeConfirmCallBackYes(templateId);
        // 隐藏获取模板快捷方式
        getView().setVisible(false, new String[]{REFRESH_TMP_VECTOR});
        // 刷新模板过滤规则
        refreshReviewPersonScopeFilterByActivityTemplate(Long.parseLong(templateId));
        // 刷新模板盘点地图关联的数据
        this.updateTemplateTalentMap();
        showReviewTool(getView());
    }

    /**
     * An id of 0 means the template was cleared: the filter, its control strategy and label are
     * emptied, and the filter grid becomes editable again.
     */
    private void refreshReviewPersonScopeFilterByActivityTemplate(long activityTemplateId) {
        // 如果是清空，清空过滤条件和过滤控制方式
        if (activityTemplateId == 0L) {
            setFilterGridCondition(getView(), null);
            getView().setEnable(Boolean.TRUE, new String[]{"reviewperscopefilter"});
            getModel().setValue("personscopectlstg", null);
            setPersonScopeCtlStgLabelValue(getView(), null);
            return;
        }

        ReviewActivityApplicationService service = (ReviewActivityApplicationService) ServiceFactory.getService(ReviewActivityApplicationService.class);
        // For a new or switched template, its control strategy, content change time and stored
        // filter tag are copied onto the form.
        DynamicObject activityTemplate = service.getReviewActivityTemplate(activityTemplateId);
        // 如果是新增/切换，直接使用模板上面的数据
        // 使模板上面的过滤控制方式生效
        String ctlStg = activityTemplate.getString("personscopectlstg");
        getModel().setValue("personscopectlstg", ctlStg);
        // 使模板上面的内容变动时间生效
        getModel().setValue("contentchangetime", activityTemplate.get("contentchangetime"));
        // 是否允许过滤控制
        getView().setEnable(!"1".equals(ctlStg), new String[]{"reviewperscopefilter"});
        String filterStr = activityTemplate.getString("perscopefilter_tag");
        setFilterGridCondition(getView(), filterStr);

        setPersonScopeCtlStgLabelValue(getView(), ctlStg);
    }

    /**
     * @param messageBoxClosedEvent 弹框框回调的监听事件的对象
     * @description 清空活动模板字段
     */
    private void tplCleanConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, the control strategies, review type, hierarchy and all dimension rows are
        // cleared, and the editing state returns to the no-template layout used by afterBindData.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 如果点击了“是”，清空原先的配置
            getView().setVisible(false, new String[]{REFRESH_TMP_VECTOR});
            getModel().setValue("dimensionctlstg", null);
            getModel().setValue("toolsctlstg", null);
            getModel().setValue("reviewtype", null);
            getModel().setValue("applyhierarchy", null);
            getView().setEnable(true, new String[]{"reviewtype", "applyhierarchy"});
            getView().setVisible(false, new String[]{"tplout_label", "selectstatus"});
            getView().setVisible(true, new String[]{"advconbaritem_newentrydim", "advconbaritem_delentrydim"});
            getModel().deleteEntryData("dimesionentry");
        }
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // 如果点击了“否”，活动模板的字段还原之前的值
            String oldValue = getPageCache().get("activity_template_oldvalue");
            // The flag makes propertyChanged skip the event raised by the next setValue, so
            // restoring the old template does not open another confirm.
            getPageCache().put("is_acttpl_propertychanged", "false");
            getModel().setValue("activitytemplate", oldValue);
        }
        // Runs for any dialog result, so the review tool display matches the field's final state.
        showReviewTool(getView());
    }

    /**
     * @param messageBoxClosedEvent 弹框框回调的监听事件的对象
     * @description 切换活动模板字段
     */
    private void tplChangeConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 如果点击了“是”，用模板上的配置和评估维度覆盖原先的配置
            // 获取newValue字段
            String newValue = getPageCache().get("activity_template_newvalue");
            // Applies the template id cached by propertyChanged when the dialog was opened.
            this.tplChangeConfirmCallBackYes(newValue);
        }
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // 如果点击了“否”，活动模板的字段还原之前的值
            String oldValue = getPageCache().get("activity_template_oldvalue");
            getPageCache().put("is_acttpl_propertychanged", "false");
            getModel().setValue("activitytemplate", oldValue);
        }
        showReviewTool(getView());
    }

    private void tplChangeConfirmCallBackYes(String templateId) {
        // Loads only the listed template fields, including the dimension entry's dimension and
        // scheme; parseLong throws on a null or non-numeric id.
        DynamicObject template = REVIEWACTIVITYTPL_REPOSITORY.queryOne("dimensionctlstg,toolsctlstg,reviewtype,applyhierarchy,dimesionentry.reviewdimension,dimesionentry.evaluationscheme", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(templateId)))});
        // 禁用掉字段
        getView().setEnable(false, new String[]{"reviewtype", "applyhierarchy"});
        getView().setVisible(false, new String[]{"advconbaritem_newentrydim", "advconbaritem_delentrydim"});
        // 获取活动模板上面的值，赋予到页面上面来
        getModel().setValue("dimensionctlstg", template.get("dimensionctlstg"));
        getModel().setValue("toolsctlstg", template.get("toolsctlstg"));
        getModel().setValue("reviewtype", template.get("reviewtype"));
        // The hierarchy multi-select is compared by base data id and is rewritten only if the
        // counts differ or a current id is missing from the template. For example, current {1,2}
        // against template {2,1} stays unchanged, while current {1,3} against template {1,2} is
        // replaced.
        boolean change = true;
        // 获取当前的值
        DynamicObjectCollection applyhierarchy = getModel().getDataEntity(true).getDynamicObjectCollection("applyhierarchy");
        // 获取模板上面的值
        DynamicObjectCollection applyhierarchyTpl = template.getDynamicObjectCollection("applyhierarchy");
        // 提取模板基础数据ID为set结构
        Set<Long> baseTplIds = (Set<Long>) applyhierarchyTpl.stream().map(applyTpl -> applyTpl.getLong("fbasedataid.id")).collect(Collectors.toSet());
        if (applyhierarchy.size() == applyhierarchyTpl.size()) {
            change = false;
            for (DynamicObject apply : applyhierarchy) {
                if (!baseTplIds.contains(apply.getLong("fbasedataid.id"))) {
                    change = true;
                    break;
                }
            }
        }
        // 只在值发生变化时才更新
        if (change) {
            getModel().setValue("applyhierarchy", template.get("applyhierarchy"));
        }
        DynamicObjectCollection entryEntityTpl = template.getDynamicObjectCollection("dimesionentry");
        List<Long> tplDimIdList = (List<Long>) entryEntityTpl.stream().map(tpl -> tpl.getLong("reviewdimension.id")).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
        // A template without dimensions leaves the entry empty and returns before the add-and-sort
        // steps.
        if (HRCollUtil.isEmpty(tplDimIdList)) {
            getModel().deleteEntryData("dimesionentry");
            getView().updateView("dimesionentry");
            return;
        }
        // 先删除原有维度，再按模板新增
        getModel().deleteEntryData("dimesionentry");
        for (DynamicObject tplDimObj : entryEntityTpl) {
            DynamicObject actDimObj = entryEntity.addNew();
            actDimObj.set("reviewdimension", tplDimObj.get("reviewdimension"));
            actDimObj.set("evaluationscheme", tplDimObj.get("evaluationscheme"));
            actDimObj.set("selectstatus", "0");
        }
        DynamicObjectCollection entryEntityNew = getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
        // 对获取到的维度值重新排序
        Comparator<DynamicObject> numberCompare = Comparator.comparing(entry -> entry.getString("reviewdimension.number"), Comparator.naturalOrder());
        List<DynamicObject> collect = (List<DynamicObject>) entryEntityNew.stream().sorted(numberCompare).collect(Collectors.toList());
        // The sorted rows are written back by index into the same entry collection so that the
        // model keeps the new order.
        for (int i = 0; i < collect.size(); i++) {
            entryEntityNew.set(i, collect.get(i));
        }
        getView().updateView("dimesionentry");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, click() is never called for the refresh vector.
        Vector refreshTmpVectorap = getControl(REFRESH_TMP_VECTOR);
        refreshTmpVectorap.addClickListener(this);
    }

    @Override
    public String getFilterGridControlKey() {
        // Gives the inherited filter-grid helpers their control key; it is the same control that
        // is enabled and disabled in refreshReviewPersonScopeFilterByActivityTemplate.
        return "reviewperscopefilter";
    }


    private void cleanTalentMapConfig(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption option = OperateOption.create();
            // The mapinteract operation uses interactAction to choose the action:
            // cleanTalentMapData here, updateTemplateTalentMapData in updateTemplateTalentMap.
            option.setVariableValue("interactAction", "cleanTalentMapData");
            getView().invokeOperation("mapinteract", option);
        }
    }

    private void updateTalentMapConfig(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.updateTemplateTalentMap();
        }
    }

    /**
     * Called by both the confirmed template switch and the template refresh.
     */
    private void updateTemplateTalentMap() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", "updateTemplateTalentMapData");
        getView().invokeOperation("mapinteract", option);
    }
}
