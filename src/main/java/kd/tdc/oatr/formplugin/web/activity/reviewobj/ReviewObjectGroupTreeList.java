/*
 * Drives a custom tree control that lists an activity's group nodes beside a bill list, and keeps
 * the selected node, the list's filter parameters and a search cursor in the form show parameter
 * and the page cache. initTreeView builds the tree payload; on the way it calls
 * updateCustomParams, which stores the node's group ids and redraws the list when the node
 * changed, and it caches a flat id/text copy of the nodes that search walks. Clicks, edits and
 * deletes on tree nodes arrive as JSON custom events. Add and edit open modal group forms whose
 * close callbacks rebuild the tree and reselect a node. A delete must pass a chain of guards
 * before the delete operation runs.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The standard tree model is read only for its root id in the edit and delete guards; the visible
 * tree is the custom control "customcontrolap", filled through initTreeView.
 */
public class ReviewObjectGroupTreeList extends StandardTreeListPlugin implements ReviewActivityDetailCommon {

    /**
     * Static, so one service instance is shared by every plugin instance.
     */
    private static final ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);

    private static final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);

    /**
     * Per-instance service used to resolve tool names for the info panel.
     */
    private final ReviewToolQueryService reviewToolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);

    /**
     * Used by isActivityDelete to check that the activity record still exists.
     */
    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);

    private final static Log LOGGER = LogFactory.getLog(ReviewObjectGroupTreeList.class);

    private static final String BTN_MORE = "btnmore";

    /**
     * BTN_MORE and BTN_NEW_GROUP are the keys given click listeners below; BTN_NEW and BTN_DEL
     * serve only as permission keys for the collaborator check.
     */
    private static final String BTN_NEW_GROUP = "btnnewgroup";

    private static final String BTN_NEW = "btnnew";

    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_DEL = "btndel";

    /**
     * Action ids passed to CloseCallBack and matched in closedCallBack to tell an add dialog's
     * close from an edit dialog's close.
     */
    private static final String CLOSE_GROUP_ADD = "closeGroupAdd";

    private static final String CLOSE_GROUP_EDIT = "closeGroupEdit";

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // The plugin list is edited before the form opens, so the removed tree-list plugin is
        // never attached to this form alongside this one.
        super.preOpenForm(evt);

        // 移除盘点对象树列表插件
        evt.getFormShowParameter().getFormConfig().getPlugins()
            .removeIf(plugin -> plugin.getClassName().equals("kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectTreeList"));
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Buttons on the tree side only; node actions come through customEvent instead.
        addClickListeners(new String[] {BTN_MORE, BTN_NEW_GROUP});
    }

    @Override
    public void initializeTree(EventObject evt) {
        super.initializeTree(evt);
        // 初始化树形结构
        initTreeView("loadData", "alreadyjoin");

        getView().setVisible(Boolean.FALSE, "flextopinfo");
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventArgs = evt.getEventArgs();
        // Payload is a JSON map such as {"type":"click","id":"123"}; events with no "type" key are
        // ignored. The three type checks are separate ifs, but a single type value can match only
        // one of them.
        Map<String, Object> argsMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
        if (argsMap.containsKey("type")) {
            String type = (String)argsMap.get("type");
            // 点击节点后的ID
            String curNodeId = (String)argsMap.get("id");
            // 选中节点
            if (HRStringUtils.equals(type, "click")) {
                // A click on the root behaves like a click on "alreadyjoin", so the root never
                // becomes the stored node.
                if (HRStringUtils.equals(curNodeId, "root")) {
                    curNodeId = "alreadyjoin";
                }
                selectTreeNode(curNodeId);
            }
            // 编辑节点
            if (HRStringUtils.equals(type, "edit")) {
                editGroupNode(curNodeId);
            }
            // 删除节点
            if (HRStringUtils.equals(type, "delete")) {
                // The deleted node no longer exists, so the tree is rebuilt with "alreadyjoin"
                // active and that node is selected, which also hides the info panel and resets the
                // list parameters.
                boolean deleteSuccess = delGroupNode(curNodeId);
                if (deleteSuccess) {
                    initTreeView("update", "alreadyjoin");
                    selectTreeNode("alreadyjoin");
                }
            }
        }
    }

    /**
     * 选中树形节点
     * 
     * @param curNodeId 选中节点id
     */
    private void selectTreeNode(String curNodeId) {
        // The panel is filled first, then the list parameters are stored and the list may be
        // redrawn.
        updateBillListTitlePanelInfo(curNodeId);
        updateCustomParams(curNodeId);
    }

    /**
     * 更新账单列表标题面板
     *
     * @param curNodeId 选中节点ID
     */
    private void updateBillListTitlePanelInfo(String curNodeId) {
        // Only numeric ids are group nodes with collaborators and tools; "alreadyjoin", "notjoin"
        // and "root" hide the panel and return.
        if (!StringUtils.isNumeric(curNodeId)) {
            getView().setVisible(Boolean.FALSE, "flextopinfo");
            return;
        }
        getView().setVisible(Boolean.TRUE, "flextopinfo");

        // 1.查询协作人信息
        List<String> nameList = reviewGroupService.listReviewGroupCollaboratorName(Long.valueOf(curNodeId));
        // Null names are dropped before joining, e.g. ["A", null, "B"] becomes "A,B"; an empty
        // list leaves the localized placeholder text.
        nameList.removeIf(Objects::isNull);
        String collaboratorName = ResManager.loadKDString("无", "ReviewObjectGroupTreeList_0", "tdc-oatr-formplugin", new Object[0]);
        if (!CollectionUtils.isEmpty(nameList)) {
            collaboratorName = String.join(",", nameList);
        }
        Label lblCollaborator = getView().getControl("lblcollaborator");
        lblCollaborator.setText(collaboratorName);

        // 2.查询工具信息
        Long activityId = getActivityLongId(getView());
        // Tool names come from the activity's tool record: its inner and outer entry collections
        // are matched against the entry ids that the group-to-tools map lists for this group.
        DynamicObject reviewTool = reviewToolQueryService.getReviewToolByActivityId(activityId);
        List<String> toolList = new ArrayList<>(10);
        if (reviewTool != null) {
            DynamicObjectCollection entryEntityInner = reviewTool.getDynamicObjectCollection("entryentity_inner");
            DynamicObjectCollection entryEntityOuter = reviewTool.getDynamicObjectCollection("entryentity_outer");
            Map<Long, List<Long>> reviewToolList = reviewToolQueryService.getReviewToolOfReviewGroup(activityId);
            // With no tool record, no map, or no entry ids for this group, toolList stays empty
            // and the label shows the placeholder.
            if (reviewToolList != null && !CollectionUtils.isEmpty(reviewToolList.get(Long.valueOf(curNodeId)))) {
                List<Long> toolIdList = reviewToolList.get(Long.valueOf(curNodeId));
                for (DynamicObject entryInner : entryEntityInner) {
                    long entryInnerId = entryInner.getLong("id");
                    // The long is autoboxed, so contains compares it to the map's Long ids by
                    // value; inner entries contribute the questionnaire name and are listed before
                    // outer entries, which contribute the outer tool name.
                    if (toolIdList.contains(entryInnerId)) {
                        toolList.add(entryInner.getString("questionnaire.name"));
                    }
                }
                for (DynamicObject entryOuter : entryEntityOuter) {
                    long entryOuterId = entryOuter.getLong("id");
                    if (toolIdList.contains(entryOuterId)) {
                        toolList.add(entryOuter.getString("outer_tool.name"));
                    }
                }
            }
        }
        toolList.removeIf(Objects::isNull);
        String nameStr = ResManager.loadKDString("无", "ReviewObjectGroupTreeList_0", "tdc-oatr-formplugin", new Object[0]);
        if (!CollectionUtils.isEmpty(toolList)) {
            nameStr = String.join(",", toolList);
        }
        Label lblTool = getView().getControl("lbltool");
        lblTool.setText(nameStr);
    }

    /**
     * 更新自定义参数
     *
     * @param curNodeId 选中节点ID
     */
    private void updateCustomParams(String curNodeId) {
        // Guards callers such as initTreeView that pass a node id straight through; customEvent
        // has already turned root clicks into "alreadyjoin".
        if (HRStringUtils.equals(curNodeId, "root")) {
            return;
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String collaborate = (String)showParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        // Without an activity id, neither the group ids nor the node id are stored and the list is
        // not redrawn.
        if (activityId == null || activityId == 0) {
            return;
        }
        // The previous node id is read before it is overwritten so a change of node can be
        // detected below.
        String preNodeId = (String)showParameter.getCustomParam("nodeId");
        List<Long> groupIdList = getGroupIdList(curNodeId, activityId, collaborate);
        showParameter.setCustomParam("groupId", groupIdList);
        showParameter.setCustomParam("nodeId", curNodeId);
        // Caching the show parameter keeps groupId and nodeId visible to later reads of the form
        // parameters.
        this.getView().cacheFormShowParameter();
        // 判断节点ID是否一致
        if (HRStringUtils.isNotEmpty(preNodeId) && !HRStringUtils.equals(preNodeId, curNodeId)) {
            showParameter.setCustomParam("isFromTreeNodeClick", "1");
            this.getView().cacheFormShowParameter();
            // 刷新列表
            ListView view = (ListView)this.getView();
            IFormController srv = (IFormController)view.getService(IFormController.class);
            // Listeners are re-registered through the form controller before the filter container
            // and bill list are redrawn, and the selection is cleared before billlistap so rows
            // picked under the old node are not carried over.
            srv.registerListener();
            // 过滤条件和工具栏
            view.updateView("filtercontainerap");
            // 先置空再刷新列表
            view.clearSelection();
            view.updateView("billlistap");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A null result is treated as no successful rows, so only a "refresh" operation rebuilds
        // the tree in that case.
        List<Object> successPkIds = (operationResult == null ? Lists.newArrayListWithCapacity(0) : operationResult.getSuccessPkIds());
        // 若是刷新操作、则更新树组件内容，若是当前节点不存在，则默认选中已参与节点
        if (HRStringUtils.equals(args.getOperateKey(), "refresh") || !CollectionUtils.isEmpty(successPkIds)) {
            String currentNode = getCurrentNode();
            if (HRStringUtils.equals(currentNode, "alreadyjoin")
                || HRStringUtils.equals(currentNode, "notjoin") || reviewGroupService.isExists(currentNode)) {
                // selectTreeNode is not called, but the rebuild runs updateCustomParams, so the
                // list parameters follow the active node.
                initTreeView("update", currentNode);
                return;
            }
            initTreeView("update", "alreadyjoin");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = ((Control)evt.getSource());
        String key = source.getKey();
        // Every listened button first confirms the activity still exists; otherwise an error is
        // shown and neither button acts.
        boolean activityDelete = isActivityDelete();
        if (activityDelete) {
            String errorTips = ResManager.loadKDString("数据已不存在，无法继续操作，请关闭页面。", "ReviewObjectGroupTreeList_2", "tdc-oatr-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        if (HRStringUtils.equals(key, BTN_NEW_GROUP)) {
            addGroupNode();
        }

        if (HRStringUtils.equals(key, BTN_MORE)) {
            viewReviewGroupDetail();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 编辑
        if (HRStringUtils.equals(CLOSE_GROUP_EDIT, actionId)) {
            // 刷新树并选中当前节点
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // The edit dialog leaves the stored node unchanged, so rebuilding and reselecting it
            // refreshes both tree text and the info panel labels.
            String curNodeId = (String)showParameter.getCustomParam("nodeId");
            initTreeView("update", curNodeId);
            selectTreeNode(curNodeId);
        }

        // 新增
        if (HRStringUtils.equals(CLOSE_GROUP_ADD, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The add dialog's return data is taken as the new group's id; an empty value or 0L
            // leaves the tree as it is.
            if (!HRObjectUtils.isEmpty(returnData) && !HRObjectUtils.equals(returnData, 0L)) {
                String curNodeId = returnData.toString();
                initTreeView("update", curNodeId);
                selectTreeNode(curNodeId);
            }
        }
    }

    /**
     * 模糊搜索树形结构
     * 
     * @param evt 回车事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // An empty search clears the search cursor and resets the tree to "alreadyjoin", skipping
        // the rebuild when that node is already stored.
        if (HRStringUtils.isEmpty(searchText)) {
            getPageCache().remove("preSearchText");
            String nodeId = (String)this.getView().getFormShowParameter().getCustomParam("nodeId");
            if (!HRStringUtils.equals(nodeId, "alreadyjoin")) {
                initTreeView("update", "alreadyjoin");
            }
            return;
        }

        // 查询树数据
        String curNodeId = "alreadyjoin";
        // Matching runs over the flat id/text list written by cacheTreeData, in its order: each
        // top node followed by its direct children.
        String treeViewData = this.getPageCache().get("treeViewData");
        List<Map<String, String>> cacheTreeData = SerializationUtils.fromJsonString(treeViewData, List.class);
        String preSearchText = this.getPageCache().get("preSearchText");

        // First search, or first after a reset: the first node whose text contains the search text
        // wins; with no match the tree goes to "alreadyjoin".
        if (HRStringUtils.isEmpty(preSearchText)) {
            for (Map<String, String> treeDatum : cacheTreeData) {
                String text = treeDatum.get("text");
                if (text.contains(searchText)) {
                    curNodeId = treeDatum.get("id");
                    break;
                }
            }
        } else {
            // 获取前一次搜索的内容
            int splitIndex = preSearchText.indexOf("#");
            String preNodeId = preSearchText.substring(0, splitIndex);
            String preText = preSearchText.substring(splitIndex + 1);
            boolean isSameSearch = HRStringUtils.equals(searchText, preText);

            // For the same text, the loop moves to the match after the previous node: matches A,
            // B, C with previous B give C; previous C reaches the end and falls back to the first
            // match A, so repeated searches cycle.
            boolean isNeedFindNext = false;
            boolean isFirstMatch = false;
            for (Map<String, String> treeDatum : cacheTreeData) {
                String text = treeDatum.get("text");
                if (text.contains(searchText)) {
                    String nodeId = treeDatum.get("id");
                    if (!isFirstMatch) {
                        curNodeId = nodeId;
                        isFirstMatch = true;
                    }
                    // 搜索内容与前一次不一致时取第一个匹配节点
                    if (!isSameSearch) {
                        break;
                    }
                    if (HRStringUtils.equals(nodeId, preNodeId)) {
                        isNeedFindNext = true;
                        continue;
                    }
                    if (isNeedFindNext) {
                        curNodeId = nodeId;
                        break;
                    }
                }
            }
        }
        // 缓存前一次搜索内容
        this.getPageCache().put("preSearchText", curNodeId + "#" + searchText);
        // 更新树形结构
        initTreeView("update", curNodeId);
    }

    /**
     * Opens the collaborator and tool list as a modal form, passing the activity id and
     * collaboration flag through unchanged; no close callback is set, so closing it does not
     * rebuild the tree.
     */
    private void viewReviewGroupDetail() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_collaborationandtool");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String caption = ResManager.loadKDString("盘点组清单", "ReviewObjectGroupTreeList_1", "tdc-oatr-formplugin", new Object[0]);
        showParameter.setCaption(caption);
        // 设置自定义参数
        showParameter.setCustomParam("activityId", formShowParameter.getCustomParam("activityId"));
        showParameter.setCustomParam("collaboration_flag",
            formShowParameter.getCustomParam("collaboration_flag"));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the full payload for the custom control: getTreeData runs first because it also
     * stores the node's list parameters, then the flat cache is written, then the data goes to the
     * client with curNodeId as the active key.
     */
    private void initTreeView(String eventName, String curNodeId) {
        // 获取树组件
        CustomControl customControl = (CustomControl)getView().getControl("customcontrolap");
        // 构建树结构
        Map<String, Object> mapData = getCustomEventParams(eventName, "init");
        List<Map<String, Object>> data = getTreeData(curNodeId);
        cacheTreeData(data);
        mapData.put("data", data);
        mapData.put("activeKey", curNodeId);
        customControl.setData(mapData);
    }

    /**
     * Flattens two levels only, top nodes and their direct children, keeping just id and text as
     * strings for search to scan.
     */
    private void cacheTreeData(List<Map<String, Object>> data) {
        List<Map<String, String>> cacheTreeData = new ArrayList<>(10);
        for (Map<String, Object> dataItem : data) {
            Map<String, String> treeDataMap = new HashMap<>(16);
            treeDataMap.put("id", dataItem.get("id").toString());
            treeDataMap.put("text", dataItem.get("text").toString());
            cacheTreeData.add(treeDataMap);
            List<Map<String, Object>> childrenNodeList = (List<Map<String, Object>>)dataItem.get("children");
            if (childrenNodeList != null) {
                for (Map<String, Object> childNode : childrenNodeList) {
                    treeDataMap = new HashMap<>(16);
                    treeDataMap.put("id", childNode.get("id").toString());
                    treeDataMap.put("text", childNode.get("text").toString());
                    cacheTreeData.add(treeDataMap);
                }
            }
        }
        // 存入缓存中
        this.getPageCache().put("treeViewData", SerializationUtils.toJsonString(cacheTreeData));
    }

    private List<Map<String, Object>> getTreeData(String curNodeId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String openKey = (String)formShowParameter.getCustomParam("openKey");
        String collaboration = (String)formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        // The tree is rebuilt from the activity id and the collaboration flag on each call, so
        // new, edited or deleted groups appear without other bookkeeping.
        List<Map<String, Object>> treeData = ReviewActivityTreeUtil.buildReviewObjectTree(activityId, collaboration);
        // 更新自定义参数
        updateCustomParams(curNodeId);
        // 判断当前打开页面和节点数量
        if (HRStringUtils.equals(openKey, "oatr_reviewobject") && treeData.size() == 2) {
            treeData.remove(1);
        }
        return treeData;
    }

    private Map<String, Object> getCustomEventParams(String eventName, String eventStatus) {
        // 固定参数
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        // Fixed response envelope read by the custom control; "times" gives each payload a fresh
        // timestamp.
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", eventStatus);
        mapData.put("times", System.currentTimeMillis());
        return mapData;
    }

    /**
     * 新增盘点组
     */
    private void addGroupNode() {
        // 判断权限
        boolean newGroupPerm = reviewObjListOpCheckCollaboratorPerm(getView(), BTN_NEW);
        if (!newGroupPerm) {
            return;
        }

        // 校验盘点活动状态
        boolean activitySuccessInvalidStatus = checkActivity(getView());
        // A true result from checkActivity blocks the add, and the message names the operation
        // with the localized "add" text.
        if (activitySuccessInvalidStatus) {
            String opName = ResManager.loadKDString("新增", "ReviewObjectTreeList_11", "tdc-oatr-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能{0}盘点组。",
                "ReviewObjectTreeList_6", "tdc-oatr-formplugin", new Object[] {opName}));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        String formId = "oatr_reviewgroup";
        String collaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Flag "1" selects the collaboration variant of the group form; the same choice is made in
        // edit and delete so all three act on the same form id.
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("盘点组及协作人员", "ReviewObjectTreeList_1", "tdc-oatr-formplugin", new Object[0]));
        // 先设置状态、在设置响应
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("activityId", getActivityId(getView()));
        // CLOSE_GROUP_ADD routes the close to closedCallBack, which selects the group id the
        // dialog returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_GROUP_ADD));
        getView().showForm(showParameter);
    }

    /**
     * 编辑盘点组
     */
    private void editGroupNode(String currentNodeId) {
        // 若点击的是根节点、已参与、未参与，不做处理
        if (HRStringUtils.equals(getTreeModel().getRoot().getId(), currentNodeId)
            || HRStringUtils.equals("notjoin", currentNodeId)
            || HRStringUtils.equals("alreadyjoin", currentNodeId)) {
            return;
        }

        // 判断是否存在
        if (!reviewGroupService.isExists(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。", "ReviewObjectTreeList_3",
                "tdc-oatr-formplugin", new Object[0]));
            return;
        }

        String formId = "oatr_reviewgroup";
        String collaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }
        // 判断是否有查看权限
        ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
        // View permission on the chosen form is required just to open the dialog; without it an
        // error is shown.
        boolean hasQueryPerm = permUtils.hasPerm(formId);
        if (!hasQueryPerm) {
            String noPermTip =
                permUtils.getNoPermTip(ResManager.loadKDString("盘点组", "ReviewObjectTreeList_4", "tdc-oatr-formplugin", new Object[0]),
                    PermItemName.QUERY.getName());
            getView().showErrorNotification(noPermTip);
            return;
        }

        // 获取数据权限，修改
        QFilter dataRuleFilter =
            PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", formId, "4715a0df000000ac");
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(currentNodeId));
        if (!reviewGroupService.isExists(new QFilter[] {idFilter, dataRuleFilter})) {
            String notDataRuleTip = ResManager.loadKDString(
                "不能编辑。您没有【盘点组及协作人员】【修改】的数据规则权限，请联系管理员。", "ReviewObjectTreeList_10", "tdc-oatr-formplugin", new Object[0]);
            getView().showErrorNotification(notDataRuleTip);
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(currentNodeId);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_GROUP_EDIT));
        showParameter.setCaption(ResManager.loadKDString("盘点组及协作人员", "ReviewObjectTreeList_1", "tdc-oatr-formplugin", new Object[0]));

        // 判断是否有修改权限
        boolean hasModifyPerm = permUtils.hasPerm(formId, "4715a0df000000ac");
        if (!hasModifyPerm) {
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showTipNotification(
                permUtils.getNoPermTip(ResManager.loadKDString("盘点组", "ReviewObjectTreeList_4", "tdc-oatr-formplugin", new Object[0]),
                    PermItemName.MODIFY.getName()));
        }

        getView().showForm(showParameter);
    }

    /**
     * 删除盘点组
     */
    private boolean delGroupNode(String currentNodeId) {
        // Guards run in order and each returns false with its own message (except the permission
        // check): fixed node, permission, existence, attached objects, activity status, last
        // group, mutex; only then is the delete executed.
        String formId = "oatr_reviewgroup";
        String collaborationFlag = (String)this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }

        // 若点击的是根节点、已参与、未参与，不做处理
        if (HRStringUtils.equals(getTreeModel().getRoot().getId(), currentNodeId)
            || HRStringUtils.equals("notjoin", currentNodeId)
            || HRStringUtils.equals("alreadyjoin", currentNodeId)) {
            return false;
        }

        // 判断权限
        boolean countMax = reviewObjListOpCheckCollaboratorPerm(getView(), BTN_DEL);
        if (!countMax) {
            return false;
        }

        // 判断存在
        if (!reviewGroupService.isExists(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。", "ReviewObjectTreeList_3",
                "tdc-oatr-formplugin", new Object[0]));
            return false;
        }

        // 判断是否存在盘点对象
        boolean isExistObject = reviewObjectService.isExists(new QFilter("reviewgroup", "=", Long.valueOf(currentNodeId)).toArray());
        if (isExistObject) {
            getView().showErrorNotification(ResManager.loadKDString("无法删除，盘点组中已有盘点对象。", "ReviewObjectTreeList_5", "tdc-oatr-formplugin", new Object[0]));
            return false;
        }

        // 判断盘点活动状态
        boolean activitySuccessInvalidStatus = checkActivity(getView());
        if (activitySuccessInvalidStatus) {
            String opName = ResManager.loadKDString("删除", "ReviewObjectTreeList_9", "tdc-oatr-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能{0}盘点组。",
                "ReviewObjectTreeList_6", "tdc-oatr-formplugin", new Object[] {opName}));
            return false;
        }

        // 若是当前为最后一个盘点组、不允许删除
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activityId");
        if (activityId != null && activityId != 0) {
            int groupCount = reviewGroupService.count(new QFilter("reviewactivity", "=", activityId).toArray());
            // A count of 1 or less blocks deletion, e.g. an activity with a single group keeps it.
            if (groupCount <= 1) {
                getView()
                    .showErrorNotification(ResManager.loadKDString("无法删除，盘点活动下至少有一个盘点组。", "ReviewObjectTreeList_7", "tdc-oatr-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验互斥锁
        Pair<Boolean, String> pair = haveModifyMutex(currentNodeId);
        // A true left value means a conflicting modify lock exists; the right value is the message
        // shown.
        if (pair.getLeft()) {
            getView().showTipNotification(pair.getRight());
            return false;
        }

        // 执行删除
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", formId, new Object[] {currentNodeId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReviewObjectTreeList_8", "tdc-oatr-formplugin", new Object[0]));
        } else {
            getView().showOperationResult(operationResult, ResManager.loadKDString("删除", "ReviewObjectTreeList_9", "tdc-oatr-formplugin", new Object[0]));
        }
        // customEvent uses this result to decide whether to rebuild the tree and select
        // "alreadyjoin".
        return operationResult.isSuccess();
    }

    /**
     * 获取当前选中节点
     */
    private String getCurrentNode() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String nodeId = (String)showParameter.getCustomParam("nodeId");
        // An empty stored node defaults to "alreadyjoin", which is also what afterDoOperation
        // falls back to.
        if (HRStringUtils.isEmpty(nodeId)) {
            nodeId = "alreadyjoin";
        }
        return nodeId;
    }

    /**
     * 盘点活动是否已被删除
     *
     * @return 已删除或活动ID为空-true、存在-false
     */
    private boolean isActivityDelete() {
        // A null activity id is treated as deleted, so click shows the closing-page error.
        Object activityIdObj = getActivityId(this.getView());
        if (activityIdObj != null) {
            Long activityId = Long.valueOf(activityIdObj.toString());
            DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
            // An existing id whose activity record comes back empty also counts as deleted.
            return HRObjectUtils.isEmpty(reviewActivity);
        }
        // 为空也返回true,直接提示错误信息即可
        return true;
    }
}
