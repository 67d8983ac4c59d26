/*
 * Layout page plugin that embeds the review activity list. It restricts the list to a serialized
 * filter passed in its custom parameters, or to no rows when none is given. It fills the review
 * object count column the same way as the list page: counts for a page are loaded in
 * beforePackageData into reviewObjectNum and then read per cell in packageDataProcess. Clicking a
 * hyperlink opens the collaborator popup for that row's activity.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;

/**
 * 评估活动列表布局页面插件
 */
public class ReviewActivityListLayOutEdit extends HRDataBaseEdit implements CollaboratorsPopup, BeforePackageDataListener {
    /**
     * Maps activity id to review object count for the page being packaged; it is replaced on each
     * beforePackageData call.
     */
    private Map<Long, Long> reviewObjectNum;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 取出listAp的页面对象和列表控件，给页面加筛选
        BillList billList =  this.getView().getControl("billlistap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The filter is added again before each bind of the list, using the show parameter
        // captured at registration.
        billList.addBeforeBindDataListener(beforeBindDataEvent -> filterBillList(formShowParameter));
        // 列表超链接点击，显示协作人
        billList.addHyperClickListener(evt -> openCollaboratorsTpl((BillListHyperLinkClickEvent) evt));

    }

    /**
     * 打开协作人弹窗
     * @param evt 超链接点击事件
     */
    private void openCollaboratorsTpl(BillListHyperLinkClickEvent evt) {
        ListSelectedRow currentRow = evt.getCurrentRow();
        long activityId = (Long) currentRow.getPrimaryKeyValue();
        showCollaboratorPopForm(this.getView(),activityId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Registers this plugin for page-level count loading and registers packageDataProcess for
        // the cells, then forces a refresh so the filtered rows load with these listeners in
        // place.
        BillList billList = filterBillList(formShowParameter);
        billList.addBeforePackageDataListener(this);
        billList.addPackageDataListener(this::packageDataProcess);
        // 强制刷新数据
        billList.refreshData();
    }
    private BillList filterBillList(FormShowParameter formShowParameter) {
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        BillList billList = this.getView().getControl("billlistap");
        // 按传入的过滤条件过滤列表数据
        Object activityListFilter = customParams.get("activity_bill_list_filter");
        // A QFilter serialized by the opener is parsed and appended to the list's existing
        // filters; when none is passed, the filter on id 0 is added instead.
        if (activityListFilter != null) {
            QFilter qFilter = QFilter.fromSerializedString(String.valueOf(activityListFilter));
            List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
            qFilters.add(qFilter);
        } else {
            // 配置为空情况，强制不显示数据
            billList.getFilterParameter().getQFilters().add(new QFilter("id", "=", Integer.valueOf(0)));
        }
        return billList;
    }

    ReviewObjectService reviewObjectService = (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);

    private void packageDataProcess(PackageDataEvent packageEvent) {
        DynamicObject rowData = packageEvent.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) packageEvent.getSource();
        String fieldKey = source.getKey();
        if ("reviewpernum".equals(fieldKey)) {
            long id = rowData.getLong("id");
            // An activity with no entry in the map shows the text "0".
            Long num = getReviewObjectNum().get(id);
            if (num != null){
                packageEvent.setFormatValue(num);
            } else {
                packageEvent.setFormatValue("0");
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Collects the ids of all rows on the page so the counts are fetched for the page at once.
        List<Long> activityIds =
                e.getPageData().stream().map(obj -> obj.getLong("id"))
                        .collect(Collectors.toList());
        Map<Long, Long> reviewObjectNum = reviewObjectService.getReviewObjectNumByActivity(activityIds);
        setReviewObjectNum(reviewObjectNum);
    }

    public Map<Long, Long> getReviewObjectNum() {
        return reviewObjectNum;
    }

    public void setReviewObjectNum(Map<Long, Long> reviewObjectNum) {
        this.reviewObjectNum = reviewObjectNum;
    }
}
