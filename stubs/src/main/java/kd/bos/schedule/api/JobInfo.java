/*
 * Defaults: jobType is REALTIME, params starts as an empty mutable HashMap (setParams may replace
 * it, even with null), text fields start null and the user and org ids 0.
 */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Stand-in for the platform's job description: which task class to run, in which app, for whom,
 * with which parameters. A plain bean, so that it goes through JSON with its form info.
 */
public class JobInfo {
    private String id;
    private String number;
    private String name;
    private JobType jobType = JobType.REALTIME;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();
    private long runByUserId;
    private long runByOrgId;
    private Lang runByLang;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
