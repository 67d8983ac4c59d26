/*
 * Form plugin for a review-plan bill that keeps three areas of the form in step with its data
 * model. The first is a key-event card entry: it is sorted newest first, shows a timeline label
 * between cards and hides empty descriptions, and its rows are added or edited through a modal
 * dialog whose result comes back in closedCallBack. The second is an administrative-organization
 * scope entry, kept in line with a multi-select F7 field whose choices are limited to
 * organizations the user is permitted to use. Saving is blocked while that entry is empty. The
 * third is a related review-activity list panel, for which this class supplies the container key
 * and a filter by plan id. Load, bind, operation and F7 events drive all of this through shared
 * helpers that re-read the model each time.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityBillList;

import org.apache.commons.lang3.StringUtils;

/**
 * 考核周期表单插件
 *
 */
public class ReviewPlanEdit extends HRDataBaseEdit implements ReviewActivityBillList, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 关键事件-新建
     */
    public static final String KEY_EVENT_NEW = "keyeventnew";
    /**
     * 关键事件-编辑
     */
    public static final String KEY_EVENT_EDIT = "keyeventedit";
    /**
     * 关键事件-删除
     */
    public static final String KEY_EVENT_DELETE = "keyeventdelete";
    /**
     * 时间线标签
     */
    public static final String TIME_LINES_LABEL_AP = "timelineslabelap";
    /**
     * 卡片区-描述区域
     */
    public static final String CARD_ENTRY_FLEX_PANEL_AP_DESC = "cardentryflexpanelapdesc";
    /**
     * 关键事件-操作新增
     */
    public static final String KEY_EVENT_ENTRY_NEW = "keyevententrynew";
    /**
     * 关键事件-操作编辑
     */
    public static final String KEY_EVENT_ENTRY_EDIT = "keyevententryedit";
    /**
     * 关键事件-操作删除
     */
    public static final String KEY_EVENT_ENTRY_DEL = "keyevententrydel";
    /**
     * 适用组织范围-操作新增
     */
    public static final String KEY_NEW_ORG_ENTRY = "neworgentry";
    /**
     * 评定活动面板
     */
    public static final String PDHD_FLEX = "pdhd_flex";
    /**
     * 关键事件面板
     */
    public static final String GJSJ_FLEX = "gjsj_flex";
    /**
     * 适用行政组织单据标识
     */
    private static final String FIELD_KEY_ADFFMINORGSELECT = "adminorgselect";
    /**
     * 适用行政组织分录标识
     */
    private static final String ENTRY_ADMINORGENTRY = "adminorgentry";
    /**
     * 行政组织分录行政组织版本字段
     */
    private static final String ENTRY_FIELD_ADMINORGVID = "adminorgvid";
    /**
     * 适用组织分录新增标识
     */
    public static final String BTN_ADD_ORG = "btnaddorg";
    /**
     * 适用组织分录删除标识
     */
    public static final String BTN_DELETE_ORG = "btndeleteorg";
    /**
     * 权限服务
     */
    private final PermissionExternalService permissionExternalService =
            (PermissionExternalService) ServiceFactory.getService(PermissionExternalService.class);

    /**
     * Registers the button clicks and hooks this class as both before- and after-F7 listener on
     * the organization picker; without this, beforeF7Select and afterF7Select would never run.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_EVENT_NEW, KEY_EVENT_EDIT, KEY_EVENT_DELETE);
        MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
        adminOrgHREdit.addAfterF7SelectListener(this);
        adminOrgHREdit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs the timeline, description and sort steps in that order. Description visibility here is
     * computed from the pre-sort row order, and afterBindData later sets it again per row index.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection entryEntity = this.getKeyEventEntry();
        //刷新时间线
        refreshTimeLines();
        //刷新卡片区描述
        refreshCardEntryDesc(entryEntity);
        //排序,按照事件时间降序，修改时间降序
        sortEntryData();
    }

    /**
     * Single accessor for the key-event rows, shared by the timeline, sort, emptiness check and
     * dialog write-back, so they all read the same live collection.
     */
    private DynamicObjectCollection getKeyEventEntry() {
        return this.getModel().getDataEntity(true).getDynamicObjectCollection("keyevententity");
    }

    /**
     * 刷新时间线
     *
     */
    private void refreshTimeLines() {
        // Only the last two cards are touched. With 3 rows, row 1 gets its timeline label shown
        // and row 2 gets it hidden, while row 0 keeps whatever visibility it already had.
        DynamicObjectCollection keyEventEntry = this.getKeyEventEntry();
        final CardEntry cardEntry = this.getView().getControl("keyevententity");
        //当多于一条时，倒数第二条需要显示时间线
        if (keyEventEntry.size() > 1) {
            cardEntry.setChildVisible(true, keyEventEntry.size() - 2, TIME_LINES_LABEL_AP);
        }
        //最后一条不显示时间线
        cardEntry.setChildVisible(false, keyEventEntry.size() - 1, TIME_LINES_LABEL_AP);
    }

    /**
     * 事件说明为空时不显示事件说明
     *
     */
    private void refreshCardEntryDesc(Iterable<DynamicObject> collect) {
        // The counter i is used as the card row index, so the iterable must be passed in the same
        // order the card entry displays its rows.
        int i = 0;
        for (DynamicObject keyEventDataEntity : collect) {
            boolean descBlank = StringUtils.isBlank(keyEventDataEntity.getString("eventdesc"));
            this.getKeyEventCardEntry().setChildVisible(!descBlank, i, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            i++;
        }
    }

    /**
     * 排序,按照事件时间降序，修改时间降序
     *
     */
    private void sortEntryData() {
        // Compares event dates newest first and breaks ties on the modify date, newest first. For
        // example, a day-5 event comes before a day-1 event, and of two day-5 events the one
        // modified later comes first.
        DynamicObjectCollection entryEntity = getKeyEventEntry();
        Comparator<DynamicObject> eventDateCompare = Comparator.comparing((entryEntity1) -> entryEntity1.getDate("eventdate"), Comparator.reverseOrder());
        Comparator<DynamicObject> modifyDateCompare = Comparator.comparing((entryEntity1) -> entryEntity1.getDate("eventmodifydate"), Comparator.reverseOrder());
        // Sorts into a separate list and then writes it back slot by slot, so the model's own
        // collection is reordered in place.
        List<DynamicObject> collect = entryEntity.stream().sorted(eventDateCompare.thenComparing(modifyDateCompare)).collect(Collectors.toList());
        for (int i = 0; i < collect.size(); i++) {
            entryEntity.set(i, collect.get(i));
        }
        // Redraws the card entry so the new order becomes visible.
        this.getView().updateView("keyevententity");
    }

    private CardEntry getKeyEventCardEntry() {
        return this.getView().getControl("keyevententity");
    }

    /**
     * Reacts only to the key-event dialog's action id. A null return value, meaning the dialog
     * gave no result, leaves the entry unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("oatr_keyeventdlg".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (!Objects.isNull(returnData)) {
                // The dialog is expected to return a map holding the target row index and the
                // edited data object, which setKeyEventDataToCardEntry unpacks.
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                this.setKeyEventDataToCardEntry(returnDataMap);
            }
        }
    }

    public boolean eventDataEmpty() {
        DynamicObjectCollection keyEventEntry = getKeyEventEntry();
        return keyEventEntry.size() == 0;
    }

    /**
     * Hides the given panel when there are zero key-event rows and shows it otherwise.
     */
    public void eventDataFlexVisible(String dataFlex) {
        boolean dataEmpty = this.eventDataEmpty();
        this.getView().setVisible(!dataEmpty, dataFlex);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        CardEntry control = this.getView().getControl("keyevententity");
        DynamicObjectCollection entryEntity = this.getKeyEventEntry();
        // Shows the description panel of each card only when its eventdesc is non-blank, using the
        // same index-to-card mapping as refreshCardEntryDesc.
        for (int rowIndex = 0; rowIndex < entryEntity.size(); ++rowIndex) {

            DynamicObject dynamicObject  = (DynamicObject)entryEntity.get( rowIndex);
            String eventDesc = dynamicObject.getString( "eventdesc");
            if (StringUtils.isBlank(eventDesc)) {
                control.setChildVisible(Boolean.FALSE, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            } else {
                control.setChildVisible(Boolean.TRUE, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            }
        }
        // Reads the open status from the bill show parameter; in VIEW status every add, delete and
        // per-card edit control is hidden.
        BillShowParameter formShowParameter =( BillShowParameter)this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW == status) {
            hiddenEntryBtn();
        }

        //评定活动相关面板
        this.showReviewActivityBillList( this.getView());
        eventDataFlexVisible(GJSJ_FLEX);

    }

    /**
     * Hides the form-level buttons for a new key event and for adding or deleting organizations.
     */
    private void hiddenEntryBtn() {
        this.getView().setVisible( Boolean.FALSE, new String[]{KEY_EVENT_NEW, BTN_ADD_ORG, BTN_DELETE_ORG});
        visibleCardEntryBtn();

    }
    /**
     * Each card has its own edit and delete buttons, so they are hidden row by row.
     */
    private void visibleCardEntryBtn(){
        CardEntry entry = (CardEntry) getControl("keyevententity");
        int size = getKeyEventEntry().size();
        for (int i = 0; i < size; i++) {
            entry.setChildVisible(false,i, KEY_EVENT_EDIT, KEY_EVENT_DELETE);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // For any Save operation, cancels the save and shows a tip when the organization scope
        // entry has no rows.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObjectCollection adminorgEntry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            if (HRCollUtil.isEmpty(adminorgEntry)) {
                String tips = ResManager.loadKDString("请按要求填写“适用组织范围”",
                        "ReviewPlanEdit_0", "tdc-oatr-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                args.setCancel(true);
            }
        }

    }

    /**
     * Dispatches on the operate key. The add and edit entry operations open the key-event dialog,
     * delete only redraws the timeline, and the new-organization operation opens the organization
     * picker.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (KEY_EVENT_ENTRY_NEW.equals(operateKey)) {
            this.showNewKeyEventDlg();
        }
        if (KEY_EVENT_ENTRY_EDIT.equals(operateKey)) {
            this.showEditKeyEventDlg();
        }
        if (KEY_EVENT_ENTRY_DEL.equals(operateKey)) {
            refreshTimeLines();
        }
        if (KEY_NEW_ORG_ENTRY.equals(operateKey)) {
            MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
            // The must-input flag is switched on only around the click that opens the picker and
            // is cleared again right after.
            MulBasedataProp mulBasedataProp = (MulBasedataProp) adminOrgHREdit.getProperty();
            // 弹出选择框之前设置为必填
            mulBasedataProp.setMustInput(true);
            adminOrgHREdit.click();
            // 弹出选择框之后 ，设置为非必填
            mulBasedataProp.setMustInput(false);
        }
        // 保存成功处理
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Row index -1 tells setKeyEventDataToCardEntry to insert a new row rather than overwrite one.
     */
    private void showNewKeyEventDlg() {
        FormShowParameter showParameter = this.getKeyEventFormParameter();
        //初始化对话框参数
        showParameter.setCustomParam("key_event_entry_row", -1);
        this.getView().showForm(showParameter);
    }

    /**
     * Copies the current row's five fields and its index into the dialog's custom parameters and
     * opens the dialog in EDIT status, so the dialog starts pre-filled.
     */
    private void showEditKeyEventDlg() {
        FormShowParameter showParameter = this.getKeyEventFormParameter();
        int currentRowIndex =this.getModel().getEntryCurrentRowIndex("keyevententity");
        //初始化对话框参数
        Map<String, Object> customParam = this.getCurrentRowData(currentRowIndex);
        customParam.put("key_event_entry_row", this.getModel().getEntryCurrentRowIndex("keyevententity"));
        showParameter.getCustomParams().putAll(customParam);
        showParameter.setStatus(OperationStatus.EDIT);
        this.showKeyEventDlg(showParameter);
    }

    /**
     * The close-callback action id equals the form id, which is the value closedCallBack matches
     * on.
     */
    private FormShowParameter getKeyEventFormParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_keyeventdlg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setSendToClient(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "oatr_keyeventdlg"));
        return showParameter;
    }

    /**
     * Reads the row through the data entity by index; the index comes from the model's current row
     * of the key-event entry.
     */
    private Map<String, Object> getCurrentRowData(int currentRowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject curRowObj = (DynamicObject)dataEntity.getDynamicObjectCollection("keyevententity").get(currentRowIndex);

        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(5);
        customParam.put("eventdate", curRowObj.get("eventdate"));
        customParam.put("eventname", curRowObj.get("eventname"));
        customParam.put("eventdesc", curRowObj.get("eventdesc"));
        customParam.put("eventmodify", curRowObj.get("eventmodify"));
        customParam.put("eventmodifydate", curRowObj.get("eventmodifydate"));
        return customParam;
    }

    private void showKeyEventDlg(FormShowParameter showParameter) {
        this.getView().showForm(showParameter);
    }

    /**
     * Handles the key-event dialog's confirmed result.
     */
    private void setKeyEventDataToCardEntry(Map<String, Object> returnDataMap) {
        //抽取行号、弹出框数据
        int entryRow = (Integer) returnDataMap.get("key_event_entry_row");
        DynamicObject keyEventDataEntity = (DynamicObject) returnDataMap.get("key_event_data");
        int appendRowIndex;
        // For -1, a new row is created at position 0, so new events land at the top. Any other
        // value overwrites that existing row.
        if (entryRow == -1) {
            //在首行插入新分录
            appendRowIndex = this.getView().getModel().createNewEntryRow("keyevententity", 0, null);
        } else {
            appendRowIndex = entryRow;
        }

        // Writes the five fields through the model, one setValue per field, so the view receives
        // each change.
        this.getView().getModel().setValue("eventdate", keyEventDataEntity.get("eventdate"), appendRowIndex);
        this.getView().getModel().setValue("eventname", keyEventDataEntity.get("eventname"), appendRowIndex);
        this.getView().getModel().setValue("eventdesc", keyEventDataEntity.get("eventdesc"), appendRowIndex);
        this.getView().getModel().setValue("eventmodify", keyEventDataEntity.get("eventmodify"), appendRowIndex);
        this.getView().getModel().setValue("eventmodifydate", keyEventDataEntity.get("eventmodifydate"), appendRowIndex);

        //刷新时间线
        refreshTimeLines();
        //刷新事件说明
        refreshCardEntryDesc( this.getKeyEventEntry());
        eventDataFlexVisible( GJSJ_FLEX);

    }

    @Override
    public String getContainerKey() {
        // Key of the panel that hosts the review-activity list.
        return PDHD_FLEX;
    }

    @Override
    public String getListFilter() {
        // A plan that has not been saved has id 0. It is replaced by -1, so the serialized filter
        // reads reviewplan.id = -1.
        long pk = this.getModel().getDataEntity().getLong("id");
        if (pk == 0) {
            pk = -1;
        }
        QFilter qFilter = new QFilter("reviewplan.id", "=", pk);
        return qFilter.toSerializedString();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        // Only the organization picker triggers a sync into the adminorgvid column of the scope
        // entry.
        if (FIELD_KEY_ADFFMINORGSELECT.equals(key)) {
            updateEntry(ENTRY_ADMINORGENTRY, ENTRY_FIELD_ADMINORGVID, key);
        }
    }

    /**
     * Makes the rows of the entry match the organizations now chosen in the F7 field.
     */
    private void updateEntry(String entry, String field, String selectF7Name) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(entry);
        DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection(selectF7Name);
        // Collects the chosen ids from the picker's fbasedataid rows; these ids drive both
        // branches below.
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }

        // 插入新的组织分录
        if (CollectionUtils.isEmpty(entityEntity)) {
            // 清空旧的分录数据
            model.deleteEntryData(entry);
            // 加载数据产生的分录
            int newEntryRowCount = adminOrgEntryDyCol.size();
            // An empty selection creates nothing. Otherwise one blank row is made per chosen
            // organization and filled in selection order, between beginInit and endInit.
            if (newEntryRowCount > 0) {
                // 创建N个空的
                int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);

                // 执行数据填充
                model.beginInit();
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                    model.setValue(field, adminOrg, newEntryRow[i]);
                }
                model.endInit();

                getView().updateView(entry);
                // 修改完成后，调用当前方法标志数据已修改，出现数据未保存请确认离开
                model.setDataChanged(Boolean.TRUE);
            }
        }
        // 更新组织分录
        else {
            // 更新分录
            // 修改时，在弹出框中选中的项需要存在在分录中

            List<Integer> deleteIndex = new ArrayList<>(10);

            // Marks for deletion every row whose organization is no longer chosen. Rows without an
            // organization are never marked, so they survive.
            for (int i = 0; i < entityEntity.size(); i++) {
                DynamicObject entryDyn = entityEntity.get(i);
                DynamicObject entryOrg = entryDyn.getDynamicObject(field);
                if (null != entryOrg) {
                    if (!orgIdList.contains(entryOrg.getLong("id"))) {
                        // 该行分录需要删除
                        deleteIndex.add(i);
                    }
                }
            }
            // 删除分录
            int[] delIntArrays = deleteIndex.stream().mapToInt(idx -> idx).toArray();
            model.deleteEntryRows( entry, delIntArrays);

            // 移除已存在分录的行政组织, 批量新增行政组织分录
            // Rows kept without an org have no id to compare.
            List<Long> entryOrgIdList = entityEntity.stream().filter((entryRow) -> entryRow.getDynamicObject(field) != null).map((entryRow) -> {
                return entryRow.getDynamicObject(field).getLong("id");
            }).collect(Collectors.toList());
            List<Long> newOrgIdList = new ArrayList(orgIdList);
            newOrgIdList.removeAll(entryOrgIdList);
            if (HRCollUtil.isNotEmpty(newOrgIdList)) {
                int newEntryRowCount = newOrgIdList.size();
                // 创建N个空的
                int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);

                for (int i = 0; i < newEntryRowCount; i++) {
                    Long adminOrgId = newOrgIdList.get(i);
                    // New rows here are set from the bare organization id, while the first branch
                    // sets the whole organization object.
                    model.setValue(field, adminOrgId, newEntryRow[i]);
                }
            }

            // 更新缓存
            model.updateEntryCache( entityEntity);
            getView().updateView(entry);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Acts only when the property being selected is the organization picker field.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (FIELD_KEY_ADFFMINORGSELECT.equals(name)) {
            List<QFilter> f7Filters = new ArrayList<>(10);
            // 获取有权限的行政组织
            AuthorizedOrgResult userAdminOrgs = permissionExternalService.getUserAdminOrgs(
                    "oatr_reviewplans",
                    "47150e89000000ac",
                    ENTRY_FIELD_ADMINORGVID, Maps.newHashMapWithExpectedSize(0));

            // Unless the user holds all-organization permission, the picker list is limited to the
            // organization ids the permission service returns for this entity and permission item.
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                // 过滤有权限的行政组织
                f7Filters.add(new QFilter("id", "in", hasPermOrgIds));
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);

            // 设置使用标准权限
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewplans");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorgvid");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();


            // 设置默认选中的行政组织
            DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            // Gathers the organizations already in the scope entry so the picker opens with them
            // preselected.
            List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
            for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
                DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject(ENTRY_FIELD_ADMINORGVID);
                // A row kept without an org has nothing to preselect.
                if (dynamicObject == null) {
                    continue;
                }
                orgIdList.add(dynamicObject.getLong("id"));
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setSelectedRows(orgIdList.toArray());
        }

    }
}
