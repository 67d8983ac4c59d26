/*
 * Holds the immutable outcome of one check: a pass flag and an error message, both fixed by the
 * constructor.
 */
package kd.tdc.oatr.common.bo;

/**
 * 校验结果：是否通过，未通过时的提示
 */
public class ValidateResult {
    private final boolean result;
    private final String errorMsg;

    public ValidateResult(boolean result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
