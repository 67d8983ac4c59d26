/*
 * Backs the modal that collects new evaluators for each review object. beforeBindData creates one
 * entry row for every selected review object that survives the existence check. The
 * change-evaluator operation then gathers each row's chosen evaluators into a map keyed by review
 * object id and sends it to the opening list as JSON before closing. Any operation is blocked when
 * the parent view's show parameter has data rights cancelled.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description: 评价对象修改评价人弹窗
 */
public class ReviewObjectChangeEvaluatorPopPlugin extends HRDynamicFormBasePlugin {
    public static final String REVIEWOBJECT = "reviewobject";
    public static final String NEWSUPERIOR = "newsuperior";
    /**
     * Operation key checked in afterDoOperation; it differs from the list's
     * donothing_changeevaluator key.
     */
    public final static String DONOTHING_CHANGEEVAL = "donothing_changeeval";
    public final static String CHAGNEOP = "chagneop";
    private static final ReviewObjectService reviewObjectService = (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Locks every item of the chagneop operation column on each row as the grid packages its
        // data.
        entryGrid.addPackageDataListener((pkEvent) -> {
            if (pkEvent.getSource() instanceof OperationColumn && CHAGNEOP.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    operationColItem.setLocked(true);
                }
            }
        });
    }


    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The ids are the primary keys the list put into this custom param before opening the
        // modal.
        List<Long> reviewObjIds = (List<Long>) formShowParameter.getCustomParam("list_select_review_objs");
        Map<Long, Boolean> reviewObjExistMap = reviewObjectService.listReviewObjectIsDelete(reviewObjIds);
        // Drops ids that are absent from the returned map or mapped to true; for example, ids
        // [1,2,3] with map {1:false, 2:true} leave [1].
        reviewObjIds.removeIf(next -> !reviewObjExistMap.containsKey(next) || reviewObjExistMap.get(next));
        int num = reviewObjIds.size();
        if (num > 0) {
            //批量创建新行
            this.getModel().batchCreateNewEntryRow("entryentity", num);
            // Rows are created first and then filled by index inside beginInit/endInit, so row i
            // receives the i-th remaining id.
            this.getModel().beginInit();
            for (int i = 0; i < num; i++) {
                this.getModel().setValue(REVIEWOBJECT, reviewObjIds.get(i), i);
            }
            this.getModel().endInit();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Reads the parent list's show parameter, so a data-rights change there blocks every
        // operation in this modal.
        boolean cancelDataRight = this.getView().getParentView().getFormShowParameter().isCancelDataRight();
        if (cancelDataRight) {
            this.getView().showConfirm(ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_1", "tdc-oatr-formplugin"), MessageBoxOptions.None);
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (DONOTHING_CHANGEEVAL.equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
            // Rows with no evaluator chosen are left out of the map; for example, object 5 with
            // evaluators 7 and 8 gives {5:[7,8]}.
            Map<Long, List<Long>> map = Maps.newHashMapWithExpectedSize(entry.size());
            for (DynamicObject dynamicObject : entry) {
                DynamicObjectCollection newSuperiorCol = dynamicObject.getDynamicObjectCollection(NEWSUPERIOR);
                if (newSuperiorCol.size() != 0) {
                    List<Long> list = Lists.newArrayList();
                    for (DynamicObject object : newSuperiorCol) {
                        list.add(object.getLong("fbasedataid_id"));
                    }
                    map.put(dynamicObject.getLong("reviewobject.id"), list);
                }
            }
            // If no row has an evaluator, the modal stays open with a tip and returns nothing.
            if (MapUtils.isEmpty(map)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个评价人。", "ReviewObjectChangeEvaluatorPopPlugin_0", "tdc-oatr-formplugin"));
                return;
            } else {
                // This JSON string is what the list's closedCallBack receives and passes on as
                // op_pop_data.
                String newEvaluatorMap = JsonUtils.toString(map);
                this.getView().returnDataToParent(newEvaluatorMap);
                this.getView().close();
            }
        }
    }
}
