/*
 * Drives a tree-plus-list selector of review objects for one activity. The tree comes from
 * ReviewActivityTreeUtil with the alreadyjoin node focused. The list is always limited to the
 * activity, and also to the current user's groups when getGroupInfo returns any. Clicking
 * alreadyjoin keeps that group limit, while clicking another node narrows the list to that single
 * group id.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

import org.apache.commons.lang3.StringUtils;

public class ReviewObjectF7TreeListPlugin extends StandardTreeListPlugin implements ReviewActivityDetailCommon {
    @Override
    public void initializeTree(final EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String collaboration = (String) formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(this.getView());
        TreeNode treeNode = ReviewActivityTreeUtil.buildReviewObjF7Tree(activityId, collaboration);
        this.getTreeModel().setRoot(treeNode);
        // Focusing alreadyjoin makes the first load use the same group limit that nodeClickFilter
        // applies to that node.
        this.getTreeModel().setCurrentNodeId("alreadyjoin");
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        Long activityId = getActivityLongId(this.getView());// 活动单元id
        QFilter groupFilter = getGroupQFilter();
        e.getQFilters().add(new QFilter("reviewactivity.id", "=", activityId)); // 按活动单元过滤
        // 增加过滤条件
        if (groupFilter != null) {
            e.getQFilters().add(groupFilter);
        }


    }

    @Override
    protected QFilter nodeClickFilter() {
        TreeView userGroupTree = this.getControl("treeview");
        String focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
        if ("alreadyjoin".equals(focusNodeId)) {
            return getGroupQFilter();
        }
        // Any other non-empty node id is parsed as a group id, so those node ids must be numeric.
        if (StringUtils.isNotEmpty(focusNodeId)) {
            return new QFilter("reviewgroup.id", "=", Long.parseLong(focusNodeId));
        }
        // With no focused node, no extra filter is added.
        return null;
    }

    private QFilter getGroupQFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String collaboration = (String) formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(this.getView());// 活动单元id
        boolean isCollaborator = "1".equals(collaboration);
        // The collaboration flag picks which group set getGroupInfo returns for the current user.
        DynamicObject[] groupInfos = ReviewActivityTreeUtil.getGroupInfo(activityId, RequestContext.get().getCurrUserId(), isCollaborator);
        // No groups gives null, which callers treat as no group limit; groups 10 and 11, for
        // example, give reviewgroup.id in [10, 11].
        if (HRArrayUtils.isEmpty(groupInfos)) {
            return null;
        }
        List<Long> groupIdList = Arrays.stream(groupInfos).map((dy) -> dy.getLong("id")).collect(Collectors.toList());
        return new QFilter("reviewgroup.id", "in", groupIdList);
    }


}
