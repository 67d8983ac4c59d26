/*
 * Keeps collaborator data on review groups and activities in step with other records. It copies a
 * user's organisation, position, job and standard position onto collaborator rows. It also
 * recounts an activity's distinct collaborators across all of its review groups and saves that
 * count on the activity.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协作人服务
 */
public class ReviewCollaboratorService {
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");
    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 协作人行填充组织、岗位、职务、职位
     */
    public void fillWorkInfo(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            Object collaborator = row.get("collaborator");
            // The collaborator cell may hold either a loaded user object or a bare id, so both
            // forms are reduced to a primary key.
            Object userId = collaborator instanceof DynamicObject ? ((DynamicObject) collaborator).getPkValue() : collaborator;
            DynamicObject user = userId == null ? null : USER_HELPER.queryOne(userId);
            // Rows with no collaborator, or whose user no longer exists, are left unchanged.
            if (user == null) {
                continue;
            }
            row.set("adminorg", user.get("adminorg"));
            row.set("position", user.get("position"));
            row.set("job", user.get("job"));
            row.set("std_position", user.get("std_position"));
        }
    }

    /**
     * 重算活动协作人数：活动下所有盘点组的不同协作人
     */
    public void updateActivityCollaboratorNum(Long activityId) {
        // A missing activity is skipped quietly, with no count written.
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity == null) {
            return;
        }
        DynamicObject[] groups = GROUP_HELPER.query("entryentity.collaborator",
                new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
        // Collaborator ids from every group's entry rows are pooled, zeros are dropped, and
        // duplicates are counted once. For example, group A with users 3 and 4 and group B with
        // users 4 and 0 give a count of 2.
        long count = Arrays.stream(groups).flatMap(group -> group.getDynamicObjectCollection("entryentity").stream())
                .map(row -> row.getLong("collaborator.id")).filter(id -> id != 0L).distinct().count();
        activity.set("collaboratornum", count);
        ACTIVITY_HELPER.save(activity);
    }
}
