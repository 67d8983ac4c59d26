/*
 * A service bound to review groups. It answers whether the current or a given user is an active
 * collaborator, finds an activity's default group, and lists groups or their collaborator entry
 * rows in several field shapes. It also saves groups and collects the names of a group's
 * collaborators. Each method is one query or save on oatr_reviewgroup, filtered by activity, group
 * id or collaborator.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点组服务
 */
public class ReviewGroupService extends HRBaseServiceHelper {
    public ReviewGroupService() {
        super("oatr_reviewgroup");
    }

    /**
     * 当前用户是否为该盘点组的启用协同人
     */
    public boolean hasPermCollaborator(long groupId) {
        // The current user comes from the request context, and an active collaborator is one whose
        // colstatus equals "1".
        return isExists(new QFilter[] {new QFilter("id", "=", groupId),
                new QFilter("entryentity.collaborator", "=", kd.bos.context.RequestContext.get().getCurrUserId()),
                new QFilter("entryentity.colstatus", "=", "1")});
    }

    /**
     * 盘点活动的默认盘点组，没有时返回null
     */
    public DynamicObject queryDefaultReviewGroup(long activityId) {
        // Only the id is loaded, and a group counts as the default only when isdefault is TRUE.
        return queryOne("id", new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                new QFilter("isdefault", "=", Boolean.TRUE)});
    }

    /**
     * 盘点活动的盘点组，每个协同人一行：id、entryentity.collaborator
     */
    public DynamicObject[] listReviewGroupByActivity(Long activityId) {
        return queryOriginalArray("id,entryentity.collaborator",
                new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * 盘点活动的协同人，每个盘点组的协同人一行
     */
    public DynamicObject[] listReviewGroupByCollId(Long activityId) {
        // Entry rows whose collaborator is 0 (no user set) are left out. The work info fields are
        // read from the entry row itself, not from the user.
        return queryOriginalArray("id,entryentity.collaborator,entryentity.colstatus,entryentity.adminorg,"
                        + "entryentity.position,entryentity.job,entryentity.std_position",
                new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                        new QFilter("entryentity.collaborator", "!=", 0L)});
    }

    /**
     * 协作人分录所在的盘点组行：entryentity.collaborator、entryentity.collaborator.name
     */
    public DynamicObject getReviewGroupByColId(Long activityId, Object collaboratorEntryPk) {
        // Matches on the primary key of the collaborator entry row, not on the user id.
        return queryOriginalOne("id,entryentity.collaborator,entryentity.collaborator.name",
                new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                        new QFilter("entryentity.id", "=", collaboratorEntryPk)});
    }

    /**
     * 盘点组（含协作人分录）
     */
    public DynamicObject[] listReviewGroup(List<Long> ids) {
        // Matches a list of group ids, and ids that are not found are simply missing from the
        // result.
        return query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public void saveReviewGroup(DynamicObject[] groups) {
        // A plain pass-through to the inherited save. It is kept as a named method so callers go
        // through this service.
        save(groups);
    }

    /**
     * 盘点活动下该用户为启用协同人的盘点组
     */
    public DynamicObject[] getReviewGroupByBosUser(long activityId, long userId) {
        // Unlike hasPermCollaborator, the user is passed in and the search is limited to one
        // activity. Only the group ids are loaded.
        return query("id", new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                new QFilter("entryentity.collaborator", "=", userId), new QFilter("entryentity.colstatus", "=", "1")});
    }

    /**
     * 盘点组协作人的名称（可修改的集合，可能含null）
     */
    public List<String> listReviewGroupCollaboratorName(Long groupId) {
        // A fresh list is returned, so callers may add to it or change it. It is empty when the
        // group does not exist or has no entry rows.
        List<String> names = new ArrayList<>();
        DynamicObject group = queryOne("entryentity.collaborator", groupId);
        if (group != null) {
            group.getDynamicObjectCollection("entryentity")
                    .forEach(row -> names.add(row.getString("collaborator.name")));
        }
        return names;
    }
}
