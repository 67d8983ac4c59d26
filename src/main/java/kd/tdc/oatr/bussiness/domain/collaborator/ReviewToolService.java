/*
 * Keeps a review tool's internal questionnaire rows and external tool rows matched to the template
 * of its activity. Initialising and refreshing share one path. The tool is left alone when it
 * already matches the template. Otherwise both entry collections are cleared and refilled from the
 * template, and isfromtpl records whether the template controls the tools.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具服务：按活动模板设置盘点工具
 */
public class ReviewToolService {
    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");

    /**
     * 新盘点工具取活动模板的工具
     */
    public void initReviewTool(DynamicObject activity, DynamicObject reviewTool) {
        // A new tool goes through the same comparison and refill as a refresh.
        refreshReviewTool(activity, reviewTool);
    }

    /**
     * 盘点工具的工具分录换为活动模板的工具；模板管控工具时工具来自模板（不可增删）
     */
    public void refreshReviewTool(DynamicObject activity, DynamicObject reviewTool) {
        // A zero template id means the activity has no template, which is treated the same as a
        // template that cannot be found.
        long templateId = activity.getLong("activitytemplate.id");
        DynamicObject template = templateId == 0L ? null : TEMPLATE_HELPER.queryOne(templateId);
        DynamicObjectCollection innerRows = reviewTool.getDynamicObjectCollection("entryentity_inner");
        DynamicObjectCollection outerRows = reviewTool.getDynamicObjectCollection("entryentity_outer");
        // The template controls the tools only when toolsctlstg is exactly "1". Any other value,
        // or no template at all, gives false.
        boolean fromTemplate = template != null && "1".equals(template.getString("toolsctlstg"));
        // 工具与模板一致时不变
        if (template != null && fromTemplate == reviewTool.getBoolean("isfromtpl")
                && ids(innerRows, "questionnaire.id").equals(ids(template.getDynamicObjectCollection("entryentity_inner"), "questionnaire.id"))
                && ids(outerRows, "outer_tool.id").equals(ids(template.getDynamicObjectCollection("entryentity_outer"), "outer_tool.id"))) {
            // The id lists are compared in order, so the same tools in a different order still
            // count as a change and cause a refill.
            return;
        }
        // Reaching this point with no template clears both collections and sets isfromtpl to
        // false, leaving the tool empty.
        innerRows.clear();
        outerRows.clear();
        reviewTool.set("isfromtpl", fromTemplate);
        if (template == null) {
            return;
        }
        // One timestamp is shared by every copied row, so all rows from one refill carry the same
        // modify time.
        Date now = new Date();
        for (DynamicObject tplRow : template.getDynamicObjectCollection("entryentity_inner")) {
            DynamicObject row = innerRows.addNew();
            row.set("questionnaire", tplRow.get("questionnaire"));
            // Copied internal tools are marked as selected with "1".
            row.set("innertoolselect", "1");
            row.set("innertool_modifytime", now);
        }
        for (DynamicObject tplRow : template.getDynamicObjectCollection("entryentity_outer")) {
            DynamicObject row = outerRows.addNew();
            row.set("outer_tool", tplRow.get("outer_tool"));
            row.set("toolname", tplRow.get("toolname"));
            row.set("outtoolselect", "1");
            row.set("outertool_modifytime", now);
            // Each external row also takes over the template row's evaluation items and their
            // stored count.
            row.set("evaluationitem", tplRow.getDynamicObjectCollection("evaluationitem"));
            row.set("evaluationitem_num", tplRow.getInt("evaluationitem_num"));
        }
    }

    /**
     * Keeps the order of the rows and any repeats, and a row with no reference contributes 0. This
     * matters for the ordered comparison above.
     */
    private static List<Long> ids(DynamicObjectCollection rows, String path) {
        return rows.stream().map(row -> row.getLong(path)).collect(Collectors.toList());
    }
}
