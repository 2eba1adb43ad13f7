/*
 * Collects the outcome of one sub package import under a name fixed at construction. setError
 * replaces the message and marks failure, append adds text to the message, and the log id and
 * counts are set separately.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * The import of one sub data package: outcome, message, import log id and row counts.
 */
public class SubDataInstallResult {

    private final String name;

    /**
     * Starts false, so a result that no one marks successful reads as failed.
     */
    private boolean success;

    private final StringBuilder message = new StringBuilder();

    /**
     * Untyped, holding whatever id the import produced.
     */
    private Object logId;

    private int total;

    private int failed;

    public SubDataInstallResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 导入失败
     *
     * @param error 失败原因
     * @return 本结果
     */
    public SubDataInstallResult setError(String error) {
        this.success = false;
        // Clearing first makes the message exactly the error: append("a") then setError("b") reads
        // "b", and text appended afterwards follows it.
        this.message.setLength(0);
        this.message.append(error);
        return this;
    }

    /**
     * 追加信息
     *
     * @param text 信息
     * @return 本结果
     */
    public SubDataInstallResult append(String text) {
        // Returning this lets calls chain, as in setError(x).append(y).
        this.message.append(text);
        return this;
    }

    public String getMessage() {
        return message.toString();
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }
}
