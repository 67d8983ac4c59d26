/*
 * Carries one collaborator change for a review group: the group id, the user id, the user's status
 * text, and an operation code that defaults to "1".
 */
package kd.tdc.oatr.formplugin.web.activity.group;

/**
 * 盘点组协作人：协作人状态（1启用，0禁用）及操作（1新增或更新，0移除）
 */
public class ReviewGroupCollaboratorInfo {
    private Long groupId;
    /**
     * A primitive long, so an unset user id reads as 0 rather than null, unlike groupId.
     */
    private long userId;
    private String userStatus;
    /**
     * The no-argument and three-argument constructors keep this default. Among the constructors,
     * only the four-argument one sets a different operation, such as "0".
     */
    private String operate = "1";

    public ReviewGroupCollaboratorInfo() {
    }

    public ReviewGroupCollaboratorInfo(Long groupId, long userId, String userStatus) {
        this.groupId = groupId;
        this.userId = userId;
        this.userStatus = userStatus;
    }

    public ReviewGroupCollaboratorInfo(Long groupId, long userId, String userStatus, String operate) {
        // Delegates first so that the explicit operate overwrites the default after the other
        // three fields are set.
        this(groupId, userId, userStatus);
        this.operate = operate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
