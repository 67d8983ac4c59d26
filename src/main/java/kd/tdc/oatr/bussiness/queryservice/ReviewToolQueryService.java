/*
 * Reads review tools from oatr_reviewtool, which it extends, and per-group tool usage from
 * oatr_reviewgroup. Activity lookups return the tool record or its id. Inner and outer tool
 * lookups flatten tool entry rows and rebuild each as a fresh oatr_reviewinnertool or
 * oatr_reviewoutertool instance keyed by entry id. getReviewToolOfReviewGroup returns, per group,
 * the ids of the tool rows that group marks as used.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.entity.EntityMetadataCache;
import java.util.Map;
import java.util.List;
import java.util.HashMap;
import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具查询服务
 */
public class ReviewToolQueryService extends HRBaseServiceHelper {
    /**
     * Binds the inherited helper to the review tool entity.
     */
    public ReviewToolQueryService() {
        super("oatr_reviewtool");
    }

    /**
     * 盘点活动的盘点工具，不存在时返回null
     */
    public DynamicObject getReviewToolByActivityId(Long activityId) {
        // queryReviewToolId builds on this lookup, so a change to the filter changes both.
        return queryOne("", new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * Loads the tool by primary key through the inherited queryOne.
     */
    public DynamicObject getReviewToolByPkId(Object pk) {
        return queryOne(pk);
    }

    /**
     * 盘点活动的盘点工具id，不存在时返回null
     */
    public Long queryReviewToolId(Long activityId) {
        DynamicObject tool = getReviewToolByActivityId(activityId);
        // Null from the lookup is passed through rather than mapped to 0.
        return tool == null ? null : tool.getLong("id");
    }

    /**
     * Declared mid-class, but used only by getReviewToolOfReviewGroup to read the review group
     * entity.
     */
    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * 盘点工具的系统内部工具（问卷），按工具分录id
     */
    public Map<Long, DynamicObject> getReviewInnerTool(List<Long> innerEntryIds) {
        Map<Long, DynamicObject> result = new HashMap<>(innerEntryIds.size());
        // Each selected entry row comes back as one flat row, with its id under the alias entryid;
        // entry ids that match no tool row yield nothing.
        DynamicObject[] rows = queryOriginalArray("entryentity_inner.id as entryid,entryentity_inner.questionnaire as questionnaire",
                new QFilter[] {new QFilter("entryentity_inner.id", "in", innerEntryIds)});
        for (DynamicObject row : rows) {
            // A new instance of the inner tool type lets callers read id and questionnaire as if
            // from that entity; only these two fields are set.
            DynamicObject innerTool = EntityMetadataCache.getDataEntityType("oatr_reviewinnertool").createInstance();
            innerTool.set("id", row.getLong("entryid"));
            innerTool.set("questionnaire", row.get("questionnaire"));
            // Keyed by entry id, so a repeated id keeps the last row read.
            result.put(row.getLong("entryid"), innerTool);
        }
        return result;
    }

    /**
     * 盘点工具的系统外部工具（工具方案），按工具分录id
     */
    public Map<Long, DynamicObject> getReviewOuterTool(List<Long> outerEntryIds) {
        Map<Long, DynamicObject> result = new HashMap<>(outerEntryIds.size());
        DynamicObject[] rows = queryOriginalArray("entryentity_outer.id as entryid,entryentity_outer.outer_tool as outer_tool,"
                        + "entryentity_outer.toolname as toolname",
                new QFilter[] {new QFilter("entryentity_outer.id", "in", outerEntryIds)});
        for (DynamicObject row : rows) {
            // Same pattern as the inner lookup, with outer_tool and toolname copied onto a fresh
            // outer tool instance.
            DynamicObject outerTool = EntityMetadataCache.getDataEntityType("oatr_reviewoutertool").createInstance();
            outerTool.set("id", row.getLong("entryid"));
            outerTool.set("outer_tool", row.get("outer_tool"));
            outerTool.set("toolname", row.get("toolname"));
            result.put(row.getLong("entryid"), outerTool);
        }
        return result;
    }

    /**
     * 盘点活动各盘点组使用的工具分录id（盘点组保存的使用标记），未使用工具的盘点组不返回
     */
    public Map<Long, List<Long>> getReviewToolOfReviewGroup(Long activityId) {
        Map<Long, List<Long>> result = new HashMap<>();
        DynamicObject[] groups = REVIEW_GROUP_HELPER.query("entryentity_inner,entryentity_outer",
                new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
        // Inner rows are added before outer rows, each filtered on its own use flag.
        for (DynamicObject group : groups) {
            List<Long> toolIds = new ArrayList<>();
            group.getDynamicObjectCollection("entryentity_inner").stream().filter(row -> row.getBoolean("innertooluse"))
                    .forEach(row -> toolIds.add(row.getLong("innertoolentity.id")));
            group.getDynamicObjectCollection("entryentity_outer").stream().filter(row -> row.getBoolean("outertooluse"))
                    .forEach(row -> toolIds.add(row.getLong("outertoolentity.id")));
            // Groups whose rows are all unused are left out, so a missing key means no tool in
            // use.
            if (!toolIds.isEmpty()) {
                result.put(group.getLong("id"), toolIds);
            }
        }
        return result;
    }
}
