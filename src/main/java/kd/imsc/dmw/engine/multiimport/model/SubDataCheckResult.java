/*
 * Starts as failed with no message; setSuccess(true) marks a pass, and setFail clears success and
 * records the reason.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * The check of a sub data package: passed, or failed with its message.
 */
public class SubDataCheckResult {

    private boolean success;

    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Leaves errorMsg unchanged, so the message from an earlier setFail survives setSuccess(true).
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 检查不通过
     *
     * @param errorMsg 不通过的原因
     */
    public void setFail(String errorMsg) {
        this.success = false;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
