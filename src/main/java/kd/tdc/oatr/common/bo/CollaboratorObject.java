/*
 * Pairs one collaborator, by id and number, with one review object, by id and number; a plain
 * mutable holder with an empty constructor and one that sets all four fields.
 */
package kd.tdc.oatr.common.bo;

/**
 * 协同人与其可见的盘点对象
 */
public class CollaboratorObject {
    private Long collId;
    private String collNumber;
    /**
     * One instance covers one collaborator–object pair, so a collaborator who sees several objects
     * needs one instance per object.
     */
    private Long objId;
    private String objNumber;

    /**
     * Leaves every field null until the setters run.
     */
    public CollaboratorObject() {
    }

    public CollaboratorObject(Long collId, String collNumber, Long objId, String objNumber) {
        this.collId = collId;
        this.collNumber = collNumber;
        this.objId = objId;
        this.objNumber = objNumber;
    }

    public Long getCollId() {
        return collId;
    }

    public void setCollId(Long collId) {
        this.collId = collId;
    }

    public String getCollNumber() {
        return collNumber;
    }

    public void setCollNumber(String collNumber) {
        this.collNumber = collNumber;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public String getObjNumber() {
        return objNumber;
    }

    public void setObjNumber(String objNumber) {
        this.objNumber = objNumber;
    }
}
