package kd.bos.schedule.form;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the platform's job as a form shows it: the job, the pages it belongs to, the
 * form's own parameters, the class called when the user clicks the task in the background panel,
 * and the callback of the page. A plain bean that goes through JSON (the page cache keeps it so);
 * the callback, which holds a plug-in, stays out of the JSON.
 */
public class JobFormInfo {
    private JobInfo jobInfo;
    private Map<String, Object> params = new HashMap<>();
    private String parentPageId;
    private String rootPageId;
    private String clickClassName;
    private CloseCallBack closeCallBack;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    @JSONField(serialize = false, deserialize = false)
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
