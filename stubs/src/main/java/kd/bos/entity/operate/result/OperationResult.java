// Stand-in for the host platform: what an operation did.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void setBillNos(Map<Object, String> billNos) {
    }

    public void setBillCount(int billCount) {
    }

    /** An error on one row: its message joins the errors. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        addError(errorInfo.getMessage());
    }

    /** Stand-in: the error texts of rows the operation refused. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        success = false;
    }

    public void setShowMessage(boolean showMessage) {
    }

    /** The errors as operation infos. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        errors.forEach(error -> infos.add(() -> error));
        return infos;
    }
}
