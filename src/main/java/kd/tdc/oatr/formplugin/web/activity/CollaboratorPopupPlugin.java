/*
 * Fills the collaborator popup's entry grid for one review activity, one row per collaborator.
 * Before binding, it reads the activity id passed by the opener and loads the activity's joined
 * review objects and review groups. From these it derives, for each collaborator, a review-object
 * count and the list of group ids. A second group query supplies each collaborator's status, org,
 * position, job and standard position. Rows are created in one batch, and then the multi-valued
 * review-group field is set row by row; this relies on both passes walking the same map in the
 * same order.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.common.bo.CollaboratorObject;

/**
 * 协助人列表
 */
public class CollaboratorPopupPlugin extends HRDynamicFormBasePlugin {
    private static final ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);
    private static final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private static final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setEntryValue();
    }

    private void setEntryValue() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener must put the activity id under "reviewactivity" as a Long, because it is
        // unboxed directly into a long.
        final long activityId = (Long) formShowParameter.getCustomParam("reviewactivity");
        final DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        // 查询活动的评估组
        final DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);
        // Maps each collaborator id to the ids of every group that names it. For example, groups
        // 11 and 12 that both name collaborator 7 give {7: [11, 12]}.
        Map<Long, List<Long>> collaboratorGroupListMap = Arrays.stream(reviewGroups)
                .collect(Collectors.groupingBy(obj -> obj.getLong("entryentity.collaborator"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
        final List<CollaboratorObject> collaboratorObjects = reviewApplicationService.getCollaboratorObjects(reviewObjs, reviewGroups);
        // Counts review objects per collaborator: collIds 7, 7, 9 give {7: 2, 9: 1}. A
        // collaborator with no objects falls back to 0 through getOrDefault below.
        final Map<Long, Long> collObjNum = collaboratorObjects.stream()
                .collect(Collectors.groupingBy(CollaboratorObject::getCollId, Collectors.counting()));
        final DynamicObject[] groupObjs = reviewGroupService.listReviewGroupByCollId(activityId);
        // Drops records whose collaborator is 0 and keeps the first record met for each
        // collaborator, so each collaborator produces exactly one grid row.
        Map<Long, DynamicObject> collObjMap = Arrays.stream(groupObjs)
                .filter(obj -> obj.getLong("entryentity.collaborator") != 0)
                .collect(Collectors.toMap(obj -> obj.getLong("entryentity.collaborator"), Function.identity(), (k1, k2) -> k1));
        // 填充协助人信息
        TableValueSetter tableValueSetter = new TableValueSetter();
        collObjMap.forEach((colId, collObj) -> {
            tableValueSetter.addField("user", colId);
            Long objNum = collObjNum.getOrDefault(colId, 0L);
            tableValueSetter.addField("reviewobjnum", objNum);
            final Object colstatus = collObj.get("entryentity.colstatus");
            final Object adminorg = collObj.get("entryentity.adminorg");
            final Object position = collObj.get("entryentity.position");
            final Object job = collObj.get("entryentity.job");
            final Object std_position = collObj.get("entryentity.std_position");
            tableValueSetter.addField("status", colstatus);
            tableValueSetter.addField("adminorg", adminorg);
            tableValueSetter.addField("position", position);
            tableValueSetter.addField("job", job);
            tableValueSetter.addField("stdposition", std_position);
        });
        final FormDataModel model = (FormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        // Row index i follows the keySet order of collObjMap. That is the same order forEach used
        // to add the rows, so each row receives its own collaborator's group ids.
        int i = 0;
        for (Long userId : collObjMap.keySet()) {
            final List<Long> groupIds = collaboratorGroupListMap.get(userId);
            model.setValue("reviewgroup", groupIds.toArray(), i);
            i++;
        }
    }

}
