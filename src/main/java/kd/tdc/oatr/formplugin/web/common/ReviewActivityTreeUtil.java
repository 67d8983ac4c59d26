/*
 * Builds the navigation for one review activity: an "already joined" node with one child per
 * visible review group, and, when the activity's person scope is configured, a "not joined" node,
 * each labelled with a count of review objects. Three builders return this structure in different
 * forms: a list of maps, a TreeNode under a synthetic root, or a TreeNode rooted at the joined
 * node with no "not joined" node. buildNavigation renders the same nodes as rows of flex panels
 * and buttons, and stores their keys in the show parameter. updateChildrenNode later relabels
 * those controls, and setNavigationStyle reads the stored "buttonList" back, so buildNavigation
 * must run first on the same view. Group visibility comes from the user- and permission-filtered
 * group query; the tree builders can also narrow joined objects through an optional extension
 * plugin.
 */
package kd.tdc.oatr.formplugin.web.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRButtonAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.tdc.oatr.reviewobject.IReviewObjectTreeListExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;

/**
 * description: 盘点活动树工具类
 *
 **/
public abstract class ReviewActivityTreeUtil {

    private final static Log LOG = LogFactory.getLog(ReviewActivityTreeUtil.class);
    /**
     * Service instances are looked up once when the class loads and are shared by every static
     * call below.
     */
    private static final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private static final ReviewActivityApplicationService activityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    /**
     * Keys of the top-level navigation entries; setNavigationStyle highlights at most one of them
     * and resets the others.
     */
    private static final List<String> PARENT_NODE = Arrays.asList("calibration", "collaborationtool", "reviewobject");

    /**
     * Returns an empty list for a null activity; otherwise the list holds the joined node and, if
     * enabled, the not-joined node, each with parentId "root".
     */
    public static List<Map<String, Object>> buildReviewObjectTree(Object activityId, String collaborate) {
        if (activityId == null) {
            return new ArrayList<>(10);
        }

        // Only the exact string "1" selects collaborator mode; null or any other value queries
        // groups without the collaborator restriction.
        boolean isCollaborator = "1".equals(collaborate);
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        // Ids of the groups the current user may see; an object counts as joined only if its group
        // id is in this list.
        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展点拿到的可以显示的盘点对象id
        long activityIdLong = Long.parseLong(activityId.toString());
        // The activity id is parsed from its string form just above, so it must be numeric; the
        // returned map carries the plugin's "isFilter" flag and its allowed object ids.
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);
        // The first filter keeps objects in a visible group; the second applies only when the
        // plugin enabled filtering. Example: visible groups [10, 11], objects in groups 10 and 12,
        // and plugin ids [the group-10 object] leave one joined object. An enabled filter with an
        // empty id list removes every object.
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr)
                .filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter( dy->{
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    return true;
                } )
                .toArray(DynamicObject[]::new);

        List<Map<String, Object>> treeData = new ArrayList<>(10);

        // Group children carry edit and delete flags, while the two fixed nodes set both flags to
        // false.
        Map<String, Object> alreadyJoinNode = new HashMap<>(16);
        alreadyJoinNode.put("id", "alreadyjoin");
        alreadyJoinNode.put("text", getAlreadyJoinName(alrJoinReviewObjDOArr));
        alreadyJoinNode.put("parentId", "root");

        List<Map<String,Object>> childrenNodeList = new ArrayList<>(10);
        // Children follow the query order of groupInfos, which is sortnum descending, then number
        // ascending.
        for (DynamicObject groupInfo : groupInfos) {
            Map<String, Object> childTreeNode = new HashMap<>(16);
            childTreeNode.put("id", String.valueOf(groupInfo.getLong("id")));
            childTreeNode.put("text", getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            childTreeNode.put("parentId", "alreadyjoin");
            childTreeNode.put("showEditBtn", true);
            childTreeNode.put("showDeleteBtn", true);
            childrenNodeList.add(childTreeNode);
        }
        alreadyJoinNode.put("children", childrenNodeList);
        alreadyJoinNode.put("showEditBtn", false);
        alreadyJoinNode.put("showDeleteBtn", false);

        treeData.add(alreadyJoinNode);

        // If the activity record cannot be loaded, the tree is returned with only the joined node.
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            return treeData;
        }
        // The not-joined node appears only when the application service reports a person scope for
        // the activity's stored filter tag.
        boolean showNotJoinNode = activityApplicationService.activityConfigPersonScope(reviewActivity.getString("perscopefilter_tag"));

        if (showNotJoinNode) {
            Map<String, Object> notJoinNode = new HashMap<>(16);
            notJoinNode.put("id", "notjoin");
            // The not-joined count uses the full object array, not the group- and plugin-filtered
            // one.
            notJoinNode.put("text", getNotJoinName(reviewObjectDOArr));
            notJoinNode.put("parentId", "root");
            notJoinNode.put("showEditBtn", false);
            notJoinNode.put("showDeleteBtn", false);
            treeData.add(notJoinNode);
        }

        return treeData;
    }

    /**
     * Same selection and counting as buildReviewObjectTree, but built as TreeNode objects. The
     * opened root is returned alone for a null activity id.
     */
    public static TreeNode buildReviewObjTree(Object activityId, String collaborate) {

        TreeNode rootNode = new TreeNode(null, "root", "", true);
        rootNode.setIsOpened(true);
        if (activityId == null) {
            return rootNode;
        }

        boolean isCollaborator = "1".equals(collaborate);
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展点拿到的可以显示的盘点对象id
        long activityIdLong = Long.parseLong(activityId.toString());
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr)
                .filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter( dy->{
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    return true;
                } )
                .toArray(DynamicObject[]::new);

        // The joined node is opened so its group children show without a click; the not-joined
        // node is added after it and has no children.
        TreeNode alreadyJoinNode = new TreeNode("root", "alreadyjoin", getAlreadyJoinName(alrJoinReviewObjDOArr));
        alreadyJoinNode.setIsOpened(true);
        rootNode.addChild(alreadyJoinNode);
        for (DynamicObject groupInfo : groupInfos) {
            TreeNode treeNode = new TreeNode("alreadyjoin", String.valueOf(groupInfo.getLong("id")), getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            alreadyJoinNode.addChild(treeNode);
        }

        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            return rootNode;
        }

        boolean showNotJoinNode = activityApplicationService.activityConfigPersonScope(reviewActivity.getString("perscopefilter_tag"));

        if (showNotJoinNode) {
            TreeNode notJoinNode = new TreeNode("root", "notjoin", getNotJoinName(reviewObjectDOArr));
            rootNode.addChild(notJoinNode);
        }

        return rootNode;
    }

    /**
     * Variant for a selection list: the joined node is itself the root, and no not-joined node is
     * ever added. For a null activity id the root is returned with a zero count and without being
     * opened.
     */
    public static TreeNode buildReviewObjF7Tree(Object activityId, String collaborate) {

        TreeNode rootNode = new TreeNode(null, "alreadyjoin", getAlreadyJoinName(new DynamicObject[0]), true);
        if (activityId == null) {
            return rootNode;
        }

        boolean isCollaborator = "1".equals(collaborate);
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展点拿到的可以显示的盘点对象id
        long activityIdLong = Long.parseLong(activityId.toString());
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr)
                .filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter( dy -> {
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    return true;
                })
                .toArray(DynamicObject[]::new);

        // The placeholder root is replaced rather than relabelled, so the returned node carries
        // the real count and is opened.
        rootNode = new TreeNode(null, "alreadyjoin", getAlreadyJoinName(alrJoinReviewObjDOArr), true);
        rootNode.setIsOpened(true);
        for (DynamicObject groupInfo : groupInfos) {
            TreeNode treeNode = new TreeNode("alreadyjoin", String.valueOf(groupInfo.getLong("id")), getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            rootNode.addChild(treeNode);
        }

        return rootNode;
    }

    /**
     * description: 扩展点配置盘点对象过滤条件信息
     *
     * @param activity       盘点活动id
     * @param userId         当前用户id
     * @param isCollaborator true协作，false非协作
     * @return 是否过滤标识及可显示的盘点对象id
     */
    private static Map<String, Object> getExtFilterReviewObjectId(long activity, long userId, boolean isCollaborator) {
        // Both collections are filled inside the plugin callback. isFilterMap is a mutable holder,
        // because a lambda cannot reassign a local boolean.
        List<Long> reviewObjectIdList = new ArrayList<>(10);
        Map<String, Boolean> isFilterMap = new HashMap<>(1);
        isFilterMap.put("isFilter", false);

        // The proxy resolves implementations of the extension service interface. With no
        // implementation present, the callback does not change anything and the result keeps
        // isFilter false with an empty id list.
        HRPluginProxy<IReviewObjectTreeListExtendService> pluginProxy = HRPlugInProxyFactory.create(null,
                IReviewObjectTreeListExtendService.class, "kd.sdk.tdc.oatr.reviewobject.IReviewObjectTreeListExtendService", null);
        // The callback's return value is ignored; only the side effects on the captured
        // collections matter.
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                boolean isNeedFilter = plugin.enableTreeListNumberFilter(activity, userId, isCollaborator);
                if (isNeedFilter) {
                    List<Long> reviewObjIds = plugin.getTreeListNumberFilterReviewObjectId(activity, userId, isCollaborator);
                    // A plugin that enables filtering but returns no ids still sets isFilter true,
                    // so callers then show no joined objects.
                    if (HRCollUtil.isNotEmpty(reviewObjIds)) {
                        reviewObjectIdList.addAll(reviewObjIds);
                    }
                    isFilterMap.put("isFilter", true);
                }
            }
            return null;
        });

        Map<String, Object> result = new HashMap<>(16);
        result.put("isFilter", isFilterMap.get("isFilter"));
        result.put("reviewObjectId", reviewObjectIdList);

        return result;
    }

    /**
     * Delegates to the query service's permission-aware lookup; every count in this class is
     * computed from this array.
     */
    private static DynamicObject[] getReviewObject(Object activityId) {
        return activityQueryService.getReviewObjectWithPerm(activityId);
    }

    /**
     * 获取当前盘点组信息
     *
     * @param activityId     盘点活动id
     * @param currUserId     当前用户id
     * @param isCollaborator true协作，false非协作
     * @return 盘点组数据集合
     */
    public static DynamicObject[] getGroupInfo(Object activityId, long currUserId, boolean isCollaborator) {

        // The optional collaborator condition, the activity condition and the current user's data
        // permission rule are passed together. Results are ordered by sortnum descending, then
        // number ascending, and that order becomes the child order everywhere.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        QFilter userQF = null;

        // In collaborator mode, a group matches only if one of its entry rows names the current
        // user with colstatus "1".
        if (isCollaborator) {
            userQF = new QFilter("entryentity.collaborator", "=", currUserId);
            userQF.and(new QFilter("entryentity.colstatus", "=", "1"));
        }

        // Adds the data rule for the current user on the group entity; it uses the request's user,
        // not the currUserId parameter.
        QFilter groupQF = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "32J2T2KEXE6T","oatr_reviewgroup", "47150e89000000ac");
        return serviceHelper.queryOriginalArray("number,name,id,sortnum", new QFilter[]{activityQF, userQF,groupQF}, "sortnum desc,number asc");
    }

    /**
     * 获取当前盘点组信息
     *
     * @param activityId 盘点活动id
     * @return 盘点组数据集合
     */
    private static DynamicObject[] getGroupInfo(Object activityId) {
        // Returns every group of the activity, with no user or permission conditions, in the same
        // sort order.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        return serviceHelper.queryOriginalArray("number,name,id,sortnum", activityQF.toArray(), "sortnum desc,number asc");
    }

    /**
     * 获取当前盘点组信息
     *
     * @param groupId    盘点组id
     * @param activityId 盘点活动id
     * @return 盘点组数据
     */
    public static DynamicObject getGroupInfo(String groupId, Object activityId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        // groupId must be a numeric string, or Long.valueOf throws; the activity condition keeps a
        // group of another activity from matching.
        QFilter numberQF = new QFilter("id", "=", Long.valueOf(groupId));
        return serviceHelper.queryOriginalOne("number,name,id,sortnum", new QFilter[]{activityQF, numberQF});
    }

    /**
     * Creates the outer column panel, fills it with one row per node, and stores the row and
     * button keys as custom parameters so later styling calls can find them.
     */
    public static FlexPanelAp buildNavigation(FormShowParameter showParameter, Object activityId, boolean isCollaborator) {
        FlexPanelAp nodeFlexPanelAp = new HRFlexPanelAp.Builder("nodeflexpanelap")
                .setWrap(true)
                .setDirection("column")
                .build();
        List<String> flexList = Lists.newArrayList();
        List<String> buttonList = Lists.newArrayList();
        buildChildrenNodeAp(activityId, isCollaborator, nodeFlexPanelAp, flexList, buttonList);

        showParameter.setCustomParam("flexList", flexList);
        showParameter.setCustomParam("buttonList", buttonList);
        return nodeFlexPanelAp;
    }

    /**
     * Recomputes the labels and pushes them onto controls that buildNavigation created, keyed
     * "alreadyjoin", each group id, and "notjoin". Unlike the tree builders, it applies no
     * extension-plugin filter, and it sends the not-joined label without checking the person-scope
     * setting.
     */
    public static void updateChildrenNode(IFormView formView, Object activityId, boolean isCollaborator) {
        DynamicObject[] reviewGroupDOArr = getGroupInfo(activityId, RequestContext.get().getCurrUserId(), isCollaborator);
        List<Long> groupIdList = Arrays.stream(reviewGroupDOArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr)
                .filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup")))).toArray(DynamicObject[]::new);

        // A fresh map is built for each control, so a later update never changes a map already
        // passed to the view.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        // Control text metadata is updated with a LocaleString, so the plain label is wrapped
        // first.
        LocaleString localeString = new LocaleString(getAlreadyJoinName(alrJoinReviewObjDOArr));
        map.put("text", localeString);
        formView.updateControlMetadata("alreadyjoin", map);
        for (DynamicObject groupInfo : reviewGroupDOArr) {
            String id = groupInfo.getString("id");
            map = Maps.newHashMapWithExpectedSize(1);
            localeString = new LocaleString(getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            map.put("text", localeString);
            formView.updateControlMetadata(id, map);
        }
        map = Maps.newHashMapWithExpectedSize(1);
        localeString = new LocaleString(getNotJoinName(reviewObjectDOArr));
        map.put("text", localeString);
        formView.updateControlMetadata("notjoin", map);
    }


    /**
     * One row is a flex panel keyed nodeNumber + "_flex" that holds a full-width button keyed
     * nodeNumber. Left padding grows with level: level 2 gives 40px and level 3 gives 60px, which
     * indents groups under the joined node.
     */
    private static void buildNodeFlexAp(FlexPanelAp nodeFlexPanelAp, String nodeNumber, String nodeName, int nodeLevel) {
        FlexPanelAp flexAp = new HRFlexPanelAp.Builder(nodeNumber + "_flex")
                .setWrap(true)
                .setDirection("column")
                .setAlignItems("stretch")
                .setHeight("40px")
                .build();
        ButtonAp buttonAp = new HRButtonAp.Builder(nodeNumber)
                .setName(nodeName)
                .setGrow(1)
                .setMarginBottom("0px")
                .setMarginTop("0px")
                .setMarginLeft("0px")
                .setMarginRight("0px")
                .setWidth("100%")
                .setPaddingLeft(20 * nodeLevel + "px")
                .setPaddingRight("20px")
                .build();
        buttonAp.setButtonStyle(1);
        // Applies the same fixed encoded custom style to every node button.
        buttonAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbi8qKlxuICog6K6+572u5oyJ6ZKu5paH5pys6Z2g5bemXG4qL1xuJHtcbiBqdXN0aWZ5LWNvbnRlbnQ6IGZsZXgtc3RhcnQhaW1wb3J0YW50O1xufVxuIn0=");
        flexAp.getItems().add(buttonAp);
        nodeFlexPanelAp.getItems().add(flexAp);
    }

    /**
     * Appends keys to flexList and buttonList in the same order that rows are added: joined node,
     * then each group, then not-joined. Both lists must stay aligned with the controls they name.
     */
    private static void buildChildrenNodeAp(Object activityId, boolean isCollaborator, FlexPanelAp nodeFlexPanelAp, List<String> flexList, List<String> buttonList) {
        DynamicObject[] reviewGroupDOArr = getGroupInfo(activityId, RequestContext.get().getCurrUserId(), isCollaborator);
        List<Long> groupIdList = Arrays.stream(reviewGroupDOArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr)
                .filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .toArray(DynamicObject[]::new);

        flexList.add("alreadyjoin_flex");
        buttonList.add("alreadyjoin");
        buildNodeFlexAp(nodeFlexPanelAp, "alreadyjoin", getAlreadyJoinName(alrJoinReviewObjDOArr), 2);
        for (DynamicObject groupInfo : reviewGroupDOArr) {
            String id = groupInfo.getString("id");
            flexList.add(id + "_flex");
            buttonList.add(id);
            buildNodeFlexAp(nodeFlexPanelAp, id, getReviewGroupName(alrJoinReviewObjDOArr, groupInfo), 3);
        }
        // If the activity cannot be loaded, the not-joined row and its keys are left out, so later
        // styling never addresses it.
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            return;
        }
        boolean showNotJoinNode = activityApplicationService.activityConfigPersonScope(reviewActivity.getString("perscopefilter_tag"));

        if (showNotJoinNode) {
            flexList.add("notjoin_flex");
            buttonList.add("notjoin");
            buildNodeFlexAp(nodeFlexPanelAp, "notjoin", getNotJoinName(reviewObjectDOArr), 2);
        }

    }

    /**
     * buttonList must have been stored by buildNavigation on this view's show parameter. Any
     * openKey other than calibration or collaborationtool is treated as a review-object page: that
     * parent is focused, the child panel is shown, and openKey selects the focused child.
     */
    public static void setNavigationStyle(String openKey, IFormView view) {
        List<String> childrenButton = (List<String>) view.getFormShowParameter().getCustomParam("buttonList");
        if (!StringUtils.equals(openKey, "calibration") && !StringUtils.equals(openKey, "collaborationtool")) {
            // The parent gets the focus style with a left border, because isChildNode is false.
            setFocusNodeStyle("reviewobject", view, false);

            for (String node : PARENT_NODE) {
                if (StringUtils.equals("reviewobject", node)) {
                    continue;
                }
                setNotFocusNodeStyle(node, view);
            }
            view.setVisible(Boolean.TRUE, "nodeflexpanelap");
            // The bare parent key maps to the joined node. Example: openKey "reviewobject" focuses
            // "alreadyjoin", while a group id such as "123" focuses that group's row.
            if (StringUtils.equals(openKey, "reviewobject")) {
                openKey = "alreadyjoin";
            }
            for (String node : childrenButton) {
                if (StringUtils.equals(openKey, node)) {
                    setFocusNodeStyle(node, view, true);
                } else {
                    setNotFocusNodeStyle(node, view);
                }
            }
        } else {
            // For calibration or collaborationtool, that parent is focused, every other parent and
            // every child is reset, and the child panel is hidden.
            setFocusNodeStyle(openKey, view, false);
            for (String node : PARENT_NODE) {
                if (StringUtils.equals(openKey, node)) {
                    continue;
                }
                setNotFocusNodeStyle(node, view);
            }

            for (String node : childrenButton) {
                setNotFocusNodeStyle(node, view);
            }
            view.setVisible(Boolean.FALSE, "nodeflexpanelap");
        }
    }

    /**
     * Border sides are keyed t, b, l and r under style key "s". A parent gets a 2px theme-colored
     * left border, and a child gets none.
     */
    private static void setFocusNodeStyle(String openKey, IFormView view, boolean isChildNode) {
        HashMap<String, Object> propertyMap = Maps.newHashMapWithExpectedSize(3);
        // 样式
        HashMap<String, Object> border = Maps.newHashMapWithExpectedSize(4);
        border.put("t", "0px");
        border.put("b", "0px");
        if (isChildNode) {
            border.put("l", "0px");
        } else {
            border.put("l", "2px_solid_themeColor");
        }
        border.put("r", "0px");
        // 边框样式
        HashMap<String, Object> styleMap = Maps.newHashMapWithExpectedSize(1);
        styleMap.put("b", border);
        // 边框
        propertyMap.put("s", styleMap);

        // Focused rows get a white background, except the reviewobject parent, which keeps the
        // grey panel background because its children sit directly beneath it.
        if (!StringUtils.equals(openKey, "reviewobject")) {
            propertyMap.put("bc", "#ffffff");
        } else {
            propertyMap.put("bc", "#F5F7F9");
        }
        view.updateControlMetadata(openKey + "_flex", propertyMap);
        // The button itself is updated separately, with theme-colored font, under the bare node
        // key.
        propertyMap = Maps.newHashMapWithExpectedSize(1);
        propertyMap.put("fc", "themeColor");
        view.updateControlMetadata(openKey, propertyMap);
    }

    /**
     * Resets the row panel and its button: zero borders, grey text and the shared panel
     * background, with both keys derived from the same node name.
     */
    private static void setNotFocusNodeStyle(String node, IFormView view) {
        HashMap<String, Object> propertyMap = Maps.newHashMapWithExpectedSize(3);
        HashMap<String, Object> border = Maps.newHashMapWithExpectedSize(4);
        border.put("t", "0px");
        border.put("b", "0px");
        border.put("l", "0px");
        border.put("r", "0px");
        HashMap<String, Object> styleMap = Maps.newHashMapWithExpectedSize(1);
        styleMap.put("b", border);
        propertyMap.put("s", styleMap);
        propertyMap.put("fc", "#333333");
        propertyMap.put("bc", "#F5F7F9");
        view.updateControlMetadata(node + "_flex", propertyMap);
        propertyMap = Maps.newHashMapWithExpectedSize(1);
        propertyMap.put("fc", "#333333");
        view.updateControlMetadata(node, propertyMap);
    }


    /**
     * Counts objects with no group at all, whatever their status. Example: 5 objects, 2 with a
     * null reviewgroup, gives a label ending in "(2)".
     */
    private static String getNotJoinName(DynamicObject[] reviewObjectDOArr) {
        return String.join("",
                ResManager.loadKDString("未加入盘点对象",
                        "ReviewObjectNavigationPlugin_4", "tdc-oatr-formplugin"),
                "(",
                Arrays.stream(reviewObjectDOArr)
                        .filter(dy -> Objects.isNull(dy.get("reviewgroup")))
                        .count() + "", ")");
    }

    /**
     * Counts objects whose status is one of the four listed codes and whose group id equals this
     * group's id. Example: a group with 3 such objects and 1 in another status is labelled
     * "name(3)".
     */
    private static String getReviewGroupName(DynamicObject[] reviewObjectDOArr, DynamicObject groupInfo) {
        return String.join("",
                groupInfo.getString("name"),
                "(" +
                        Arrays.stream(reviewObjectDOArr)

                                .filter(dy -> Arrays.asList(ObjectStatusEnum.WAIT_START.getCode(),
                                        ObjectStatusEnum.GOING_UNCHECK.getCode(),
                                        ObjectStatusEnum.GOING_CHECK.getCode(),
                                        ObjectStatusEnum.END.getCode()).contains(dy.getString("reviewstatus")))
                                .filter(dy -> dy.getLong(PropUtils.getIdDot("reviewgroup")) == groupInfo.getLong("id"))
                                .count() + "",
                ")");
    }

    /**
     * Counts objects that have a group and one of the four listed statuses. The caller passes the
     * already filtered array, so this label matches the sum of the group labels.
     */
    private static String getAlreadyJoinName(DynamicObject[] alrJoinReviewObjDOArr) {
        return String.join("",
                ResManager.loadKDString("已加入盘点对象",
                        "ReviewObjectNavigationPlugin_5", "tdc-oatr-formplugin"), "(",
                Arrays.stream(alrJoinReviewObjDOArr)
                        .filter(dy -> Objects.nonNull(dy.get("reviewgroup")))
                        .filter(dy -> Arrays.asList(ObjectStatusEnum.WAIT_START.getCode(),
                                ObjectStatusEnum.GOING_UNCHECK.getCode(),
                                ObjectStatusEnum.GOING_CHECK.getCode(),
                                ObjectStatusEnum.END.getCode()).contains(dy.getString("reviewstatus")))
                        .count() + "", ")");
    }
}
