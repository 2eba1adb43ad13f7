/*
 * A plain bean with getters and setters, filled during a push and then handed on to update the
 * push record's entries.
 */
package kd.imsc.dmw.engine.eas.core.log;

/**
 * The outcome of pushing one report (one entry of a push record) to the consolidation app.
 */
public class ReportPushLog {

    /**
     * The push record that holds the entry.
     */
    private long pushRecordId;

    /**
     * Identifies which entry row the outcome is written back to.
     */
    private long pushRecordEntryId;

    /**
     * Set from the entry first, then reset to 0 when the push throws.
     */
    private long easReportId;

    /**
     * Copied from the record header; "1" means a single report.
     */
    private String easReportType;

    /**
     * Defaults to false, so only a push that returned without an exception sets it to true.
     */
    private boolean success;

    /**
     * Either the localized success or not-found text, or the exception message of a failed push.
     */
    private String pushResultMsg;

    /**
     * The string form of the service's answer; it is only set on success.
     */
    private String bcmReportIds;

    public long getPushRecordId() {
        return pushRecordId;
    }

    public void setPushRecordId(long pushRecordId) {
        this.pushRecordId = pushRecordId;
    }

    public long getPushRecordEntryId() {
        return pushRecordEntryId;
    }

    public void setPushRecordEntryId(long pushRecordEntryId) {
        this.pushRecordEntryId = pushRecordEntryId;
    }

    public long getEasReportId() {
        return easReportId;
    }

    public void setEasReportId(long easReportId) {
        this.easReportId = easReportId;
    }

    public String getEasReportType() {
        return easReportType;
    }

    public void setEasReportType(String easReportType) {
        this.easReportType = easReportType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getPushResultMsg() {
        return pushResultMsg;
    }

    public void setPushResultMsg(String pushResultMsg) {
        this.pushResultMsg = pushResultMsg;
    }

    public String getBcmReportIds() {
        return bcmReportIds;
    }

    public void setBcmReportIds(String bcmReportIds) {
        this.bcmReportIds = bcmReportIds;
    }
}
