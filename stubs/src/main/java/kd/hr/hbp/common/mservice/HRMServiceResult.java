// Stand-in for the host platform: the answer of an HR micro-service.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {
    private final boolean success;
    private final Object returnData;
    private final String message;

    public HRMServiceResult(boolean success, Object returnData, String message) {
        this.success = success;
        this.returnData = returnData;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getMessage() {
        return message;
    }
}
