/*
 * Mixin of default methods shared by the activity detail plugins for tools, groups and
 * participants. They read the activity id, the collaboration flag and group ids from the form's
 * custom parameters, and build collaborator query filters. Before an edit, checkData checks first
 * whether the activity has ended and then, on collaborator pages only, whether the user still has
 * the collaborator tool manager-item permission. Other methods turn tree node ids into group ids,
 * detect deleted review objects, and read modify locks. showReviewTool ties several of these
 * together to choose the open status of the embedded review tool form.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 台账详情页公共接口方法 供工具 盘点组  台账参与人调用
 * <p>
 */
public interface ReviewActivityDetailCommon {

    /**
     * 工具列表入口
     */
    Map<String, String> ENTRY_TAB_MAP =
            ImmutableMap.of(
                    "entryentity_inner", "innertooltab",
                    "entryentity_outer", "outertooltab");


    /**
     * Interface fields are implicitly public static final, so these services are looked up once,
     * when the interface is initialized, and every implementing plugin shares them.
     */
    ReviewToolQueryService reviewToolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);
    ReviewToolApplicationService reviewToolApplicationService = ServiceFactory.getService(ReviewToolApplicationService.class);

    /**
     * 获取台账的id 没有的话就是0
     *
     * @param formView 视图
     * @return 台账的id
     */
    default Object getActivityId(IFormView formView) {
        Object activityIdNoCheck = getActivityIdNoCheck(formView);
        // A null result means the view was opened without an activityId parameter; returning Long
        // 0 lets callers pass the id to queries and parameters without null checks.
        if (activityIdNoCheck == null) {
            return 0L;
        }
        return activityIdNoCheck;
    }

    /**
     * 获取台账的id 没有的话就是0
     *
     * @param formShowParameter 参数
     * @return 台账的id
     */
    default Object getActivityId(FormShowParameter formShowParameter) {
        Object activityIdNoCheck = getActivityIdNoCheck(formShowParameter);
        if (activityIdNoCheck == null) {
            return 0L;
        }
        return activityIdNoCheck;
    }

    /**
     * 获取台账的id 没有的话就是0
     *
     * @param formView 视图
     * @return 台账的id
     */
    default Long getActivityLongId(IFormView formView) {
        Object activityId = getActivityId(formView);
        if (activityId != null) {
            // Going through the string form accepts either a Long or a numeric String parameter:
            // "123" gives 123L, and a missing parameter gives 0L via getActivityId. A non-numeric
            // value makes Long.parseLong throw NumberFormatException.
            String idStr = String.valueOf(activityId);
            return Long.parseLong(idStr);
        }
        return 0L;
    }

    default boolean isCollaborate(IFormView formView) {
        String isCollaborate = (String) formView.getFormShowParameter().getCustomParam("collaboration_flag");
        // Only the exact string "1" counts as collaborating; null, "0" or any other string means a
        // normal page, and a non-String parameter would fail the cast.
        return "1".equals(isCollaborate);
    }

    /**
     * 协同者页面需要控制可见分组的过滤条件
     */
    default void collaborateGroupFilter(IFormView view, List<QFilter> qFilters) {
        // The filters are added only on collaborator pages. They keep groups where the current
        // user is an entry collaborator with colstatus "1". The caller's list is changed in place,
        // so it must be modifiable; otherwise it is left untouched.
        if (isCollaborate(view)) {
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId);
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            qFilters.add(userQFilter);
            qFilters.add(statusQFilter);
        }
    }

    /**
     * 获取台账的id 没有的话就是null
     */
    default Object getActivityIdNoCheck(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        return getActivityIdNoCheck(formShowParameter);
    }

    default Object getActivityIdNoCheck(FormShowParameter formShowParameter) {
        Object activityId = formShowParameter.getCustomParam("activityId");
        return activityId;
    }

    /**
     * 按管控项检查当前字段保存的权限
     *
     * @param iFormView 视图
     * @return true: 具备管控项权限 false：不具备管控项权限
     */
    default boolean checkPermByManagerItem(IFormView iFormView) {
        return checkPermByManagerItem(iFormView, null);
    }

    /**
     * 按管控项检查当前字段保存的权限
     *
     * @param iFormView 视图
     * @param fun       有无权限回调
     * @return boolean true：有权限 false：无权限
     */
    default boolean checkPermByManagerItem(IFormView iFormView, Consumer<Boolean> fun) {
        // The permission check applies only to collaborator pages; elsewhere fun is never passed
        // on and the result is always true.
        if (!ManagerItemUtil.isCollaboratorPage(iFormView)) {
            // 非协同者页面, 直接返回具备管控项权限
            return true;
        }

        // The check runs against the COLLABORATOR_TOOL item for this activity, using 0L when the
        // view has no activity id.
        return ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.COLLABORATOR_TOOL, getActivityId(iFormView), fun);
    }

    /**
     * 校验台账
     *
     * @param iFormView 引入视图
     * @return true：台账已结束，不能继续操作 false：台账未结束，可以继续操作
     */
    default boolean checkActivity(IFormView iFormView) {
        return checkActivity(iFormView, null);
    }

    /**
     * 校验台账
     *
     * @param iFormView 引入视图
     * @param consumer 台账结束时的回调
     * @return true：台账已结束，不能继续操作 false：台账未结束，可以继续操作
     */
    default boolean checkActivity(IFormView iFormView, Consumer<Boolean> consumer) {
        // 检查台账
        ReviewActivityQueryService service = ServiceFactory.getService(ReviewActivityQueryService.class);
        // The consumer receives TRUE only when the activity has ended; while it is still running,
        // the consumer is not called and false is returned.
        boolean flag = service.getReviewActivityEnd(getActivityId(iFormView));
        if (flag && Objects.nonNull(consumer)) {
            consumer.accept(Boolean.TRUE);
        }
        return flag;
    }

    /**
     * 检查台账是否是结束状态
     *
     * @param activityId 台账id
     * @param run        结束后回调 {@link Runnable}
     * @return boolean true: 台账结束, false： 台账未结束
     */
    default boolean checkActivityStatus(Object activityId, Runnable run) {
        ReviewActivityQueryService service = ServiceFactory.getService(ReviewActivityQueryService.class);
        // run is invoked only when the activity has ended; a null run is allowed and just skips
        // the callback.
        boolean activityEnd = service.getReviewActivityEnd(activityId);
        if (activityEnd && Objects.nonNull(run)) {
            run.run();
        }
        return activityEnd;
    }

    /**
     * 检查数据
     *
     * @param iFormView 视图
     * @return true： 检查成功，可以继续操作  false： 检查失败，不能操作
     */
    default boolean checkData(IFormView iFormView) {
        // 检查台账 和 管控项
        boolean flag = checkActivity(iFormView);
        // The meaning is reversed from checkActivity: an ended activity (true there) gives false
        // here. The permission check is then skipped, so it runs only for activities still in
        // progress.
        if (flag) {
            return false;
        }
        return checkPermByManagerItem(iFormView);
    }

    /**
     * 检查数据
     *
     * @param iFormView 视图
     * @param consumer 回调
     *
     * @return true： 检查成功，可以继续操作  false： 检查失败，不能操作
     */
    default boolean checkData(IFormView iFormView, Consumer<Boolean> consumer) {
        // 检查台账 和 管控项
        boolean flag = checkActivity(iFormView, consumer);
        if (flag) {
            return false;
        }
        // The consumer goes to the activity check first and reaches the permission check only when
        // the activity has not ended.
        return checkPermByManagerItem(iFormView, consumer);
    }

    default boolean checkPermConfirm(IFormView iFormView, BiConsumer<String, String> biConsumer) {
        boolean checkPermByManagerItem = this.checkPermByManagerItem(iFormView);
        if (!checkPermByManagerItem) {
            // biConsumer is called only on failure, with the key "failManagerItem" and the
            // localized message. On success it is never called, so it can be null for pages where
            // the check always passes.
            biConsumer.accept("failManagerItem", ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"));
        }

        return checkPermByManagerItem;
    }

    /**
     * 设置参数
     *
     * @param operateOption 操作参数
     */
    default void setOptionParam(IFormView iFormView, OperateOption operateOption) {
        FormShowParameter formShowParameter = iFormView.getFormShowParameter();
        Long activityId = getActivityLongId(iFormView);
        // The activity id is stored as text; with no activityId parameter this is "0". The
        // collaboration flag is copied as it is and may be null.
        operateOption.setVariableValue("reviewactivity", String.valueOf(activityId));
        operateOption.setVariableValue("collaboration_flag",
                (String)formShowParameter.getCustomParam("collaboration_flag"));
        List<Long> groupIdList = (List<Long>) formShowParameter.getCustomParam("groupId");
        // Only the first group id is forwarded: a groupId list of [5, 9] sets reviewgroup to "5".
        // A missing or empty list leaves reviewgroup unset.
        if (CollectionUtils.isNotEmpty(groupIdList)) {
            Long groupId = groupIdList.get(0);
            operateOption.setVariableValue("reviewgroup", String.valueOf(groupId));
        }
    }

    /**
     * 刷新树形视图
     *
     * @param iFormView 视图
     */
    default void refreshTreeView(IFormView iFormView) {
        // The cast requires iFormView to be a list view; any other view type throws
        // ClassCastException.
        ITreeListView treeListView = ((IListView) iFormView).getTreeListView();
        if (treeListView == null) {
            return;
        }
        treeListView.refreshTreeView();
    }

    /**
     * 获取盘点组ID
     *
     * @param curNodeId   当前节点信息
     * @param activityId  台账id
     * @param collaborate 是否是协同者
     * @return 盘点组ID
     */
    default List<Long> getGroupIdList(String curNodeId, Long activityId, String collaborate) {
        // A list of capacity 0 still grows when add is called; a "notjoin" node returns it empty.
        List<Long> groupIdList = Lists.newArrayListWithCapacity(0);
        // 已参与节点
        if (HRStringUtils.equals(curNodeId, "alreadyjoin")) {
            // The collaborate string selects the user's role: "1" looks the user up as a
            // collaborator, anything else as a participant.
            boolean isCollaborator = "1".equals(collaborate);

            // 区分协同者和参与人 组的id
            DynamicObject[] groupInfos = ReviewActivityTreeUtil.getGroupInfo(activityId,
                    RequestContext.get().getCurrUserId(),
                    isCollaborator);
            // A user with no groups gets an empty list, not an error.
            if (groupInfos == null || groupInfos.length == 0) {
                return groupIdList;
            }
            groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
        } else if (!HRStringUtils.equals(String.valueOf(curNodeId), "notjoin")) {
            // 根据台账Id和树形父级ID查询树形子节点(参与者+盘点组)信息
            DynamicObject groupInfo = ReviewActivityTreeUtil.getGroupInfo(String.valueOf(curNodeId), activityId);
            // A node id that no longer matches a group throws a business exception instead of
            // returning an empty list, so the caller's operation stops.
            if (Objects.isNull(groupInfo)) {
                throw new KDBizException(ResManager.loadKDString("盘点组不存在，请刷新页面。",
                        "ReviewObjectNavigationPlugin_2", "tdc-oatr-formplugin"));
            }

            groupIdList.add(groupInfo.getLong("id"));
        }
        return groupIdList;
    }

    /**
     * 重建左侧导航
     */
    default void rebuildNavigation(IFormView iFormView) {
        IFormView parentView = iFormView.getParentView();
        // A top-level view has no parent to rebuild, so the call is skipped.
        if (parentView == null) {
            return;
        }
        parentView.invokeOperation("rebuildnavigation");
        // The parent's navigation rebuild is pushed to the client as part of this view's response.
        iFormView.sendFormAction(iFormView.getParentView());
    }

    /**
     * 检查台账数据是否删除
     *
     * @return true：删除
     */
    default boolean checkAllDataDelete(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        // An empty selection counts as deleted (true) without a tip or cancel, so callers simply
        // stop.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return true;
        }
        List<Long> reviewObjIds = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
        // The map goes from review object id to its delete flag; an empty map means none of the
        // selected rows still exist, so the tip is shown and the operation cancelled.
        Map<Long, Boolean> reviewObjExistMap = ServiceFactory.getService(ReviewObjectService.class).listReviewObjectIsDelete(reviewObjIds);
        if (MapUtils.isEmpty(reviewObjExistMap)) {
            // 查询不到已删除的数据则是数据已不在数据库中
            showTip(view, args);
            return true;
        }
        // All returned flags must be true: {1: true, 2: true} cancels the operation, while {1:
        // true, 2: false} returns false and lets it continue. Ids missing from the map are not
        // considered.
        boolean allDataDelete = reviewObjExistMap.values().stream().allMatch(obj -> obj);
        if (allDataDelete) {
            showTip(view, args);
            return true;
        }
        return false;
    }


    /**
     * 检查台账数据是否删除
     *
     * @return true：删除
     */
    default boolean checkPhysicalDataDelete(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return true;
        }
        List<Long> reviewObjIds = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
        Map<Long, Boolean> reviewObjExistMap = ServiceFactory.getService(ReviewObjectService.class).listReviewObjectIsDelete(reviewObjIds);
        // Unlike checkAllDataDelete, only rows missing entirely (an empty map) count as deleted
        // here; rows that are only flagged as deleted still return false.
        if (MapUtils.isEmpty(reviewObjExistMap)) {
            // 查询不到已删除的数据则是数据已不在数据库中
            showTip(view, args);
            return true;
        }
        return false;
    }

    default void showTip(IFormView view, BeforeDoOperationEventArgs args) {
        view.showErrorNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewGroupToolPlugin_3", "tdc-oatr-formplugin"));
        // Cancelling the event stops the operation that called the check.
        args.setCancel(true);
    }

    default List<Long> collaborateGroupIdList(IFormView iFormView) {
        if (!ManagerItemUtil.isCollaboratorPage(iFormView)) {
            // Non-collaborator pages get an immutable empty list; callers must not add to it.
            return Collections.emptyList();
        }

        Object activityId = getActivityId(iFormView);
        return ManagerItemUtil.getCollaborateGroup(activityId);
    }

    default boolean reviewObjListOpCheckCollaboratorPerm(IFormView view, String itemKey) {
        String collaborationFlag = (String) view.getFormShowParameter().getCustomParam("collaboration_flag");

        // The tblclose and close items are exempt, so closing is never blocked by the collaborator
        // check.
        List<String> opItems = Lists.newArrayList("tblclose", "close");
        // 协同者页面不控制参与人工具关闭按钮
        if (HRStringUtils.equals("1", collaborationFlag) && !opItems.contains(itemKey)) {
            Long activityId = getActivityLongId(view);

            long currUserId = RequestContext.get().getCurrUserId();
            QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId);
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);

            boolean exists = ServiceFactory.getService(ReviewGroupService.class).isExists(new QFilter[]{userQFilter, statusQFilter, activityQF});
            if (!exists) {
                // Losing collaborator rights shows a confirm message and returns false, leaving
                // the caller to stop the operation.
                view.showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0", "tdc-oatr-formplugin"),
                        MessageBoxOptions.None);

                return false;
            }
        }

        return true;
    }

    /**
     * 更新工具页签名称
     *
     * @param view 视图
     * @param entryKey panel的key
     */
    default void updateToolTabName(IFormView view, String entryKey) {
        // entryKey must be one of the two ENTRY_TAB_MAP keys; the row count decides between the
        // two label forms.
        String tabKey = ENTRY_TAB_MAP.get(entryKey);
        int size = view.getModel().getEntryRowCount(entryKey);
        String tabName = "";
        if (size == 0) {
            if (HRStringUtils.equals(tabKey, "innertooltab")) {
                tabName = ResManager.loadKDString("系统内部", "ReviewActivityTplToolPlugin_2",
                        "tdc-oatr-formplugin");
            }
            if (HRStringUtils.equals(tabKey, "outertooltab")) {
                tabName = ResManager.loadKDString("系统外部", "ReviewActivityTplToolPlugin_3",
                        "tdc-oatr-formplugin");
            }
        } else {
            if (HRStringUtils.equals(tabKey, "innertooltab")) {
                // With rows present, the count fills the %s of the label template, e.g. 3 inner
                // tools give the inner label with (3). With zero rows, the template has no
                // placeholder and String.format ignores the extra argument.
                tabName = ResManager.loadKDString("系统内部(%s)", "ReviewActivityTplToolPlugin_0",
                        "tdc-oatr-formplugin");
            }
            if (HRStringUtils.equals(tabKey, "outertooltab")) {
                tabName = ResManager.loadKDString("系统外部(%s)", "ReviewActivityTplToolPlugin_1",
                        "tdc-oatr-formplugin");
            }
        }
        TabPage curTab = (TabPage) view.getControl(tabKey);
        curTab.setText(new LocaleString(String.format(tabName, size)));
    }


    /**
     * 显示盘点标准
     * @param view 视图
     */
    default void showReviewTool(IFormView view) {
        // 获取盘点工具id
        BillShowParameter showParameter = new BillShowParameter();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // The bound data entity is the activity itself here, so its primary key is the activity id
        // passed to the tool form.
        Object activityId = dataEntity.getPkValue();
        Object activityTplId = dataEntity.getLong("activitytemplate.id");
        Long reviewToolId = reviewToolQueryService.queryReviewToolId((Long) activityId);
        // A missing tool opens in ADDNEW status with no further checks. An existing tool opens for
        // editing only if checkData passes, no other user holds the modify lock, and the parent
        // view is not in VIEW status. Any one failure downgrades it to VIEW.
        if (Objects.isNull(reviewToolId)) {  // 若盘点工具不存在，新建
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {  // 若盘点工具存在，编辑
            showParameter.setPkId(reviewToolId);
            // 判断有无管控项的权限
            boolean checkFlag = this.checkData(view);
            if (!checkFlag) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // 判断有无编辑的权限
            if (!this.checkMutex(reviewToolId)) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // 根据父表单状态判断
            if (view.getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
        }
        showParameter.setFormId("oatr_reviewtool");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("pdgzpz_flex");
        showParameter.setSendToClient(false);
        showParameter.setCustomParam("activityId", activityId);
        showParameter.setCustomParam("activityTplId", activityTplId);
        showParameter.setCustomParam("collaboration_flag",
                view.getFormShowParameter().getCustomParam("collaboration_flag"));
        view.showForm(showParameter);
        // The embedded page id is cached under reviewToolPageId so other handlers of this view can
        // reach the tool form later.
        view.getPageCache().put("reviewToolPageId", showParameter.getPageId());
    }

    /**
     * 判断有无编辑权限
     *
     * @param toolId 工具ID
     * @return 是否有编辑权限
     */
    default boolean checkMutex(long toolId) {
        DynamicObject[] dynamicObjects = ReviewToolMutexHelper.checkHasMutex("oatr_reviewtool",
                Collections.singletonList(toolId), "modify");
        // No modify lock on the tool means editing is allowed.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return true;
        }
        DynamicObject userDO = dynamicObjects[0].getDynamicObject("user");
        // A lock held by the current user still allows editing: a lock by user 42 with current
        // user 42 gives true, while a lock by any other user gives false. Only the first lock
        // record is examined.
        return RequestContext.get().getCurrUserId() == userDO.getLong("id");
    }

    /**
     * 判断有无编辑的权限
     *
     * @param pkValue 盘点组id
     * @return 是否被加锁[0]、提示信息[1]
     */
    default Pair<Boolean, String> haveModifyMutex(Object pkValue) {
        DynamicObject[] dynamicObjects = ReviewToolMutexHelper.checkHasMutex("oatr_reviewgroup",
                Collections.singletonList(pkValue), "modify");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // A FALSE with a null message means the group is not locked for modify; callers must
            // not format the message in that case.
            return Pair.of(Boolean.FALSE, null);
        }
        DynamicObject dynamicObject = dynamicObjects[0];
        String userName = dynamicObject.getString(PropUtils.getNameDot("user"));

        // When locked, the localized message is filled with the name of the user on the first lock
        // record.
        return Pair.of(Boolean.TRUE, String.format(ResManager.loadKDString("%s 正在PC端编辑该记录，请稍后再试或联系系统管理员",
                "ReviewToolPlugin_10", "tdc-oatr-formplugin"), userName));
    }
}
