package kd.sdk.tdc.oatr.reviewobject;

import java.util.List;

/**
 * 盘点对象树形列表扩展：按工号过滤可见的盘点对象
 */
public interface IReviewObjectTreeListExtendService {
    /**
     * 是否启用按盘点对象过滤
     */
    boolean enableTreeListNumberFilter(long activityId, long userId, boolean isCollaborator);

    /**
     * 可见的盘点对象id
     */
    List<Long> getTreeListNumberFilterReviewObjectId(long activityId, long userId, boolean isCollaborator);
}
