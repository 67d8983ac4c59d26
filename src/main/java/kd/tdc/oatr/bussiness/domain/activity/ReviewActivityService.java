/*
 * A domain service over review activity records that also rebuilds, for each activity, the set of
 * administrative organisations its review objects belong to. The rebuild reads review objects
 * through one static helper and writes tree rows through another. Both helpers are shared by every
 * instance.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点活动领域服务
 */
public class ReviewActivityService extends HRBaseServiceHelper {
    /**
     * 盘点对象行政组织树：每个活动下盘点对象所属的行政组织
     */
    private static final HRBaseServiceHelper ORG_TREE_HELPER = new HRBaseServiceHelper("oatr_reviewobjorgtree");

    /**
     * Used here only to read each review object's adminorg during the tree rebuild.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    public ReviewActivityService() {
        super("oatr_reviewactivity");
    }

    /**
     * 盘点活动，不存在时为null
     */
    public DynamicObject getReviewActivity(Long id) {
        return queryOne(id);
    }

    /**
     * 重建活动下盘点对象的行政组织树
     */
    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        // Each activity is handled on its own. Its old tree rows are deleted, then one row is
        // saved for each distinct non-zero adminorg. For example, objects with adminorg 5, 5, 0
        // and 7 give tree rows 5 and 7, in that order.
        for (Long activityId : activityIds) {
            QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
            // Deleting first makes this a full rebuild, so calling it again does not pile up
            // duplicate rows. The same filter is reused for the object query below.
            ORG_TREE_HELPER.deleteByFilter(activityFilter.toArray());
            Set<Long> adminOrgIds = new LinkedHashSet<>();
            for (DynamicObject reviewObject : REVIEW_OBJECT_HELPER.query("adminorg", activityFilter.toArray())) {
                long adminOrgId = reviewObject.getLong("adminorg.id");
                // A zero id means the object has no administrative organisation, so it gets no
                // tree row.
                if (adminOrgId != 0L) {
                    adminOrgIds.add(adminOrgId);
                }
            }
            List<DynamicObject> nodes = new ArrayList<>(adminOrgIds.size());
            for (Long adminOrgId : adminOrgIds) {
                DynamicObject node = ORG_TREE_HELPER.generateEmptyDynamicObject();
                node.set("reviewactivity", activityId);
                node.set("adminorg", adminOrgId);
                nodes.add(node);
            }
            // Runs even when the list is empty, in which case the activity is left with no tree
            // rows.
            ORG_TREE_HELPER.save(nodes.toArray(new DynamicObject[0]));
        }
    }
}
