/*
 * A new record starts SCHEDULED with zero progress; copy makes a field-by-field snapshot.
 * isTaskEnd treats COMPLETED, FAILED and ABORTED as final and isFailure treats FAILED and ABORTED
 * as failed, so an aborted task counts as both, and any other status string as neither.
 */
package kd.bos.schedule.api;

/**
 * Stand-in for the platform's record of one run of a job: status (SCHEDULED, RUNNING, COMPLETED,
 * FAILED, ABORTED when a stop was asked), progress, description, the custom data the task fed back
 * (JSON text), failure reason, dispatch and end times in milliseconds. Queries return copies.
 */
public class TaskInfo {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private String id;
    private String jobId;
    private String name;
    private String status = SCHEDULED;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private long dispachTime;
    private long endTime;

    public TaskInfo copy() {
        TaskInfo t = new TaskInfo();
        t.id = id;
        t.jobId = jobId;
        t.name = name;
        t.status = status;
        t.progress = progress;
        t.desc = desc;
        t.data = data;
        t.failureReason = failureReason;
        t.dispachTime = dispachTime;
        t.endTime = endTime;
        return t;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }

    public boolean isFailure() {
        return FAILED.equals(status) || ABORTED.equals(status);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
