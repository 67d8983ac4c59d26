// Stand-in for the host platform: what a mutex lock is asked for.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String entityNumber;
    private String dataObjId;
    private String operationKey;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * This stub drops the strict flag, which the platform's lock request keeps.
     */
    public void setStrict(boolean strict) {
    }
}
