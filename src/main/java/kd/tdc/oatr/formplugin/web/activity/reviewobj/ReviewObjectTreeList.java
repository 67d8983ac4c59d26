/*
 * Drives a tree list of review objects for one review activity, in which each tree node acts as a
 * group filter for the list. initializeTree, refreshNode and rebuildTreeNode all go through
 * initTreeNode. It fetches the tree from ReviewActivityTreeUtil for the activity and the
 * collaboration flag, focuses a node, and writes that node's group ids into the form's custom
 * parameters "groupId" and "nodeId". Node clicks, empty searches, empty fast filters and
 * successful operations refocus or rebuild the tree. updateCustomParams reloads the filter
 * container only when the focused node differs from the one cached before. Toolbar buttons are
 * hidden depending on the opening page and the activity status.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

/**
 * @description:人员考核任务(树列表打开方式)
 */
public class ReviewObjectTreeList extends StandardTreeListPlugin implements ReviewActivityDetailCommon {
    /**
     * Used only by initTreeToolbar, to read the status of the current activity.
     */
    private final ReviewActivityQueryService activityQueryService=(ReviewActivityQueryService)ServiceFactory.getService(ReviewActivityQueryService.class);

    private static final Log LOGGER = LogFactory.getLog(ReviewObjectTreeList.class);
    /**
     * Keys of the toolbar buttons that initTreeToolbar hides.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String CLOSE_GROUP_ADD = "closeGroupAdd";
    private static final String CLOSE_GROUP_EDIT = "closeGroupEdit";

    /**
     * Going through initTreeNode also pushes the focused node's groups into the list filter when
     * the page first opens.
     */
    @Override
    public void initializeTree(EventObject evt) {
        //默认展开已参与考核组
        initTreeNode("alreadyjoin");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //默认控件的提示信息无法使用国际语言，需要通过插件进行设置。
        LocaleString localeString = ResManager.getLocaleString("请输入名称后按回车键", "ReviewObjectTreeList_0", "tdc-oatr-formplugin");
        // 设置搜索框的空白提示
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", localeString);
        this.getView().updateControlMetadata("searchap", searchApCtrl);

    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        // The hidden "root" node has no groups, so a refresh of it is redirected to "alreadyjoin",
        // and the event is updated so the framework works on that node instead.
        super.refreshNode(evt);
        String curNodeId = evt.getNodeId().toString();
        if(HRStringUtils.equals(curNodeId, "root")){
            curNodeId = "alreadyjoin";
            evt.setNodeId(curNodeId);
        }

        //清除树节点，环节树
        // 重新构建树节点并加载数据
        TreeView treeView = this.getView().getControl("treeview");
        // Nodes are cleared before initTreeNode adds the freshly built root, so the old and new
        // trees are not shown side by side.
        treeView.deleteAllNodes();

        this.initTreeNode(curNodeId);

        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = (TreeNode)treeModel.getRoot();
        TreeNode currNode = root.getTreeNode(curNodeId);
        // Children are handed to the event only when the rebuilt node exists and has some;
        // otherwise the event keeps whatever super set.
        if(currNode != null && currNode.getChildren() != null && !currNode.getChildren().isEmpty()){
            evt.setChildNodes(currNode.getChildren());
        }
        //不显示根节点
        treeView.setRootVisible(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as no successes, so only the "refresh" key can then trigger a
        // rebuild.
        List<Object> successPkIds = operationResult == null ? Lists.newArrayListWithCapacity(0)
            : operationResult.getSuccessPkIds();
        // The tree is rebuilt on an explicit refresh, or when at least one record succeeded even
        // though others failed.
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")
            || !CollectionUtils.isEmpty(successPkIds)) {
            // 重新加载树
            rebuildTreeNode();
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 打开页面的key
        String openPage = (String)showParameter.getCustomParam("openKey");
        // On the review-object page, new, edit and delete are hidden whatever the activity status.
        if (HRStringUtils.equals(openPage, "oatr_reviewobject")) {
            getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DEL);
        }
        Object activityId = getActivityId(getView());
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (Objects.nonNull(reviewActivity)) {
            String activityStatus = reviewActivity.getString("activitystatus");
            // For an END or STOP activity, only new and delete are hidden; edit stays visible.
            if (HRStringUtils.equals(ActivityStatusEnum.END.getCode(), activityStatus)
                || HRStringUtils.equals(
                ActivityStatusEnum.STOP.getCode(), activityStatus)) {
                getView().setVisible(false, BTN_NEW, BTN_DEL);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Empty search text restores the focused node's group filter instead of running a search.
        if (HRStringUtils.isEmpty(searchText)) {
            focusCurOrDefNode();
        }
        else {
            super.search(evt);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        ITreeListView treeListView = getTreeListView();
        if (Objects.nonNull(treeListView)) {
            TreeListModel listModel = (TreeListModel)treeListView.getTreeModel();
            // Keeps the model on the current node after a filter search instead of going back to
            // the root.
            listModel.setGobackToRoot(false);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastFilters = filterValues.get("fastfilter");
        // When no fast filter value is set, the node's group filter is applied again through
        // focusCurOrDefNode.
        if (CollectionUtils.isEmpty(fastFilters)) {
            // 快速过滤 值为空时，重新聚焦节点
            focusCurOrDefNode();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        ITreeModel treeModel = (ITreeModel)getTreeModel();
        String curNodeId = treeModel.getCurrentNodeId().toString();
        //根节点不执行后续操作
        if(HRStringUtils.equals(curNodeId, "root")){
            return;
        }
        // Replaces the group filter, and reloads the list when the clicked node differs from the
        // cached one.
        this.updateCustomParams(curNodeId);
    }

    /**
     * 初始化树结构
     * @param curNodeId 初始化默认聚焦节点
     */
    private void initTreeNode(String curNodeId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String openKey = (String)formShowParameter.getCustomParam("openKey");
        String isCollaboration= (String)formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        // The tree's content depends on the activity id and on the "collaboration_flag" parameter
        // passed here.
        TreeNode rootNode = ReviewActivityTreeUtil.buildReviewObjTree(activityId, isCollaboration);
        ITreeModel treeModel = this.getTreeModel();
        treeModel.setRoot(rootNode);
        //不显示根节点
        treeModel.setRootVisable(false);
        // The model's current node is set before the view focuses, so later lookups through
        // getCurrentNodeId return this id.
        treeModel.setCurrentNodeId(curNodeId);
        // 加载树数据到页面
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(rootNode);

        TreeNode curTreeNode = rootNode.getTreeNode(curNodeId);

        // 聚焦到指定默认节点
        treeView.focusNode(curTreeNode);
        // 更新分组过滤参数
        this.updateCustomParams(curNodeId);

        if(HRStringUtils.equals(openKey, "oatr_reviewobject")) {
            //当前作为从人员考核对象打开页面，移除集合下的notjoin节点
            TreeNode noJoinNode = rootNode.getTreeNode("notjoin");
            if (noJoinNode != null) {
                treeModel.deleteNode(noJoinNode, true);
            }
        }
    }

    /**
     * 以当前选中的节点重新聚焦树节点；当前节点为空或为根节点时，聚焦界面参数中的节点，无则聚焦已参与考核组节点。
     */
    private void focusCurOrDefNode() {
        TreeView treeView = this.getView().getControl("treeview");
        if (Objects.nonNull(treeView)) {
            ITreeModel treeModel = this.getTreeModel();
            TreeNode rootNode = (TreeNode)treeModel.getRoot();
            Object currentNodeId = treeModel.getCurrentNodeId();
            Object focusNodeId = currentNodeId;
            // Fallback order: the current node if it is set and not root, else the cached "nodeId"
            // parameter, else "alreadyjoin". For example, with current node "root" and nodeId
            // "g1", "g1" is focused.
            if (HRObjectUtils.isEmpty(currentNodeId) || HRObjectUtils.equals("root", currentNodeId)) {
                String nodeId = (String)this.getView().getFormShowParameter().getCustomParam("nodeId");
                focusNodeId = HRStringUtils.isEmpty(nodeId) ? "alreadyjoin" : nodeId;
            }
            treeModel.setCurrentNodeId(focusNodeId);
            // 聚焦到指定节点
            treeView.focusNode(rootNode.getTreeNode(focusNodeId.toString()));
            // The simulated click, with the root's id as parent, makes treeNodeClick run, which
            // calls updateCustomParams for the focused node.
            treeView.treeNodeClick(rootNode.getId(), focusNodeId.toString());
        }
    }

    private void rebuildTreeNode() {
        // 重新构建树并加载数据
        TreeView treeView = this.getView().getControl("treeview");
        // Reads the view's focus state so that the user's selection survives the rebuild.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        //默认设置已参与考核组为当前选中节点
        if(HRStringUtils.equals(focusNodeId, "root")) {
            focusNodeId = "alreadyjoin";
        }

        //移除所有节点，并重新加载新树节点，聚焦当前选中节点
        treeView.deleteAllNodes();
        this.initTreeNode(focusNodeId);


        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = (TreeNode)treeModel.getRoot();
        // After initTreeNode, the model's current node equals focusNodeId, unless "root" was
        // replaced above.
        String currNodeId = treeModel.getCurrentNodeId().toString();
        TreeNode currNode = root.getTreeNode(currNodeId);

        treeView.setRootVisible(false);
        // The focused id can be absent from the rebuilt tree, in which case no click is simulated.
        if (Objects.nonNull(currNode)) {
            //树视图默认焦点节点自带点击效果，这里需要设置一下，使用当前节点的父节点ID，过滤分组
            treeView.treeNodeClick(currNode.getParentid(), currNodeId);
        }
    }

    /**
     * 重新缓存界面参数
     * @param curNodeId 当前节点ID
     */
    private void updateCustomParams(String curNodeId) {
        // Root carries no groups, so the cached parameters are left untouched.
        if(HRStringUtils.equals(curNodeId, "root")){
            return;
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String collaborate = (String)showParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        // Without an activity id, both "groupId" and "nodeId" keep their previous values.
        if(activityId == null || activityId == 0L){
            //任务ID为空时，直接返回
            return;
        }
        String preNodeId = (String)showParameter.getCustomParam("nodeId");
        // Group ids come from getGroupIdList for this node, activity and collaboration flag; the
        // list filters on "groupId".
        List<Long> groupIdList = getGroupIdList(curNodeId, activityId, collaborate);
        //按分组过滤
        showParameter.setCustomParam("groupId", groupIdList);

        //设置当前聚焦节点
        showParameter.setCustomParam("nodeId", curNodeId);
        // Caching stores the updated parameters so that the list side reads the new groupId and
        // nodeId.
        this.getView().cacheFormShowParameter();
        // A reload happens only when a previous node existed and differs. On first open, nodeId is
        // empty, so only the cache is written. For example, with preNodeId "alreadyjoin" and
        // curNodeId "notjoin", "isFromTreeNodeClick" is set to "1" and the filter container is
        // updated.
        if(HRStringUtils.isNotEmpty(preNodeId) && !HRStringUtils.equals(preNodeId, curNodeId)) {
            //通过更新filterview触发刷新列表数据
            showParameter.setCustomParam("isFromTreeNodeClick", "1");
            this.getView().cacheFormShowParameter();
            this.getView().updateView("filtercontainerap");
        }
    }
}
