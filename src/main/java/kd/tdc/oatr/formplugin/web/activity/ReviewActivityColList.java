/*
 * Restricts a collaborative review activity list to what the current user collaborates on, and
 * guards opening an activity behind a permission check. The create org F7 and the create org
 * filter combo are both built the same way: review group entries where the current user is a
 * collaborator with colstatus "1" give activity ids, and those activities give the create orgs.
 * Opening a bill runs the permission callback and copies per-activity custom parameters from the
 * list onto the bill. Operation buttons and operation column visibility are delegated to
 * ReviewActivityFormService.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;

public class ReviewActivityColList extends HRCoreBaseList {

    private static final Log logger = LogFactory.getLog(ReviewActivityColList.class);

    /**
     * Review group data, queried for the current user's collaboration entries; paired with the
     * activity repository below to resolve the create orgs the user may filter on.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    private static final HRBaseServiceHelper COL_REVIEW_ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_colreviewactivity");

    /**
     * Handles both the per-operation permission check that opens a view and the per-row visibility
     * of operation column items.
     */
    private final ReviewActivityFormService activityFormService = (ReviewActivityFormService) ServiceFactory.getService(ReviewActivityFormService.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Ordering is set after the base filter so the newest modified activities come first.
        super.setFilter(setFilterEvent);

        // 设置排序
        setFilterEvent.setOrderBy("modifytime desc");

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // Only the create org fields get extra filtering; any other field keeps the base F7
        // behaviour.
        switch (fieldName) {
            //addCustomQFilter支持自定义过滤条件 choose current user's collaborator checked react activity org
            case "createorg.id":
            case "createorg.name":
                QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
                QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");

                // Example: entries pointing to activities 10 and 11 give id in {10, 11}; if both
                // activities have create org 5, the F7 is limited to id in {5}. Sets collapse
                // duplicates, and with no entries the in-filter gets an empty set.
                DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});
                QFilter reviewActivityQFilter = new QFilter("id", "in", Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()));
                DynamicObject[] activitys = COL_REVIEW_ACTIVITY_REPOSITORY.query("createorg", new QFilter[]{reviewActivityQFilter});
                args.addCustomQFilter(new QFilter("id", "in", Arrays.stream(activitys)
                        .map(activity -> activity.getLong("createorg.id")).collect(Collectors.toSet())));
            // The case above falls through to here, and nothing happens here.
            default:
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        //show current user's collaborator checked react activity org only
        Set<ComboItem> createOrgComboItems = Sets.newHashSetWithExpectedSize(16);

        QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
        QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");

        // Same query chain as the F7 filter, but used to build the combo items shown in the filter
        // container.
        DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});
        QFilter reviewActivityQFilter = new QFilter("id", "in", Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()));
        DynamicObject[] activitys = COL_REVIEW_ACTIVITY_REPOSITORY.query("createorg", new QFilter[]{reviewActivityQFilter});

        // Logging only; the loop below also handles an empty array.
        if (HRArrayUtils.isNotEmpty(activitys)) {
            List<String> actIds = Arrays.stream(activitys).map(act -> act.getPkValue().toString()).collect(Collectors.toList());
            logger.info("ReviewActivityColList activitys: {}", actIds);
        }

        // Each activity gives one item whose caption is its create org name and whose value is its
        // create org id.
        for (DynamicObject activity : activitys) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(activity.getString("createorg.name")));
            comboItem.setValue(activity.getString("createorg.id"));
            comboItem.setDisable(false);
            comboItem.setItemVisible(true);
            createOrgComboItems.add(comboItem);
        }

        // The items replace the options of the first common filter column, which is cast to a base
        // data column, so that column must be the create org filter.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        ((CommonBaseDataFilterColumn) commonFilterColumns.get(0)).setComboItems(Lists.newArrayList(createOrgComboItems));

        logger.info("ReviewActivityColList init createOrgComboItems: {}", SerializationUtils.toJsonString(createOrgComboItems));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        BillShowParameter billShowParameter = event.getParameter();

        Object activityId = billShowParameter.getPkId();
        // A null pk skips both the permission check and the parameter copy.
        if (activityId != null) {
            //权限管控
            ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.BASE_INFO, activityId,
                    permResult -> {
                        // The callback result is cast to Boolean. When false, a confirm is shown
                        // and opening is cancelled; otherwise the bill opens in view mode.
                        Boolean isCollaborator = (Boolean) permResult;
                        if (!isCollaborator) {
                            getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                    "ReviewActivityColList_0", "tdc-oatr-formplugin"), MessageBoxOptions.None);
                            event.setCancel(true);
                        } else {
                            // 修改状态为查看
                            billShowParameter.setStatus(OperationStatus.VIEW);
                        }
                    });

            //跨页面传参
            FormShowParameter listParameter = this.getView().getFormShowParameter();
            // Keys join form id, operation key and activity id; for form F and activity 100 the
            // group key is "Fopenreviewgroup100". Values the list holds under these keys are
            // passed on to the bill.
            final String groupPageKey = billShowParameter.getFormId() + "openreviewgroup" + activityId;
            final String processPageKey = billShowParameter.getFormId() + "openreviewprocess" + activityId;
            final String calibratePageKey = billShowParameter.getFormId() + "opencalibratesession" + activityId;
            billShowParameter.setCustomParam(groupPageKey, listParameter.getCustomParam(groupPageKey));
            billShowParameter.setCustomParam(processPageKey, listParameter.getCustomParam(processPageKey));
            billShowParameter.setCustomParam(calibratePageKey, listParameter.getCustomParam(calibratePageKey));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // All three open operations share one path through the form service.
        switch (operateKey) {
            case "openreviewgroup":
            case "openreviewprocess":
            case "opencalibratesession":
                BillList list = (BillList) this.getView().getControl("billlistap");
                // The focused row's pk and the list's entity id tell the service which activity to
                // check. The plugin itself is passed so the service can act on this view.
                final Object focusActivityId = list.getFocusRowPkId();
                final String entityId = list.getEntityId();
                activityFormService.checkPermAndShowView(operateKey, focusActivityId, entityId, this);
                break;
            default:
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        // Only operation column cells are handled. Their formatted value is the item list, which
        // the service adjusts for this row.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            //检查权限
            activityFormService.setOpColVisible(rowData, operationColItems);
        }
    }
}
