/*
 * Holds a review group's id, sort number and number text, with bean accessors.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

/**
 * 盘点组信息：盘点组列表传给维护协作人弹窗的JSON
 */
public class ReviewGroupInfo {
    private Long groupId;
    private Integer sortNum;
    private String number;

    public ReviewGroupInfo() {
    }

    public ReviewGroupInfo(long groupId, String sortNum, String number) {
        // The primitive long is boxed into the Long field, so this constructor never stores a null
        // id.
        this.groupId = groupId;
        // Parses the sort text with Integer.valueOf: "3" becomes 3, while null or non-numeric text
        // such as "a" throws NumberFormatException.
        this.sortNum = Integer.valueOf(sortNum);
        this.number = number;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Integer getSortNum() {
        return sortNum;
    }

    public void setSortNum(Integer sortNum) {
        this.sortNum = sortNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
