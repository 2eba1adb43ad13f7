/*
 * Plain mutable holder that a repair plug-in fills and returns from doExecute; the status code in
 * stauts and the two counts are set separately, and nothing here keeps them consistent.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * The outcome of one repair plug-in: status "A" repaired, "B" failed; the counts and the detail.
 */
public class RepairResponse {

    private String stauts;

    /**
     * A count a plug-in never sets stays 0.
     */
    private long successCount;

    private long failCount;

    private String detail;

    public String getStauts() {
        return stauts;
    }

    public void setStauts(String stauts) {
        this.stauts = stauts;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
