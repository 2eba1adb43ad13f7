package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's result of an upgrade step: success, error text and log.
 */
public class UpgradeResult {
    private boolean success;
    private String errorInfo;
    private String log;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
