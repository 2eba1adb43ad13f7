/*
 * Fills the scheduler's JobInfo and JobFormInfo for real-time background tasks and reads back
 * their results. getJobInfo stamps the job with the current request's user, org and language.
 * buildJobFormInfo wraps that job for a form, tying it to the page and an optional click handler.
 * getTaskCustomData parses a task's data as a JSON object, and getDynamicSleepSecond grows a
 * polling interval.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Builds the jobs the project dispatches to the scheduler, and reads what a task fed back.
 */
public class ScheduleHelper {

    private ScheduleHelper() {
    }

    /**
     * A real-time job that runs taskClassName in appId for the current user and org, with params
     * as its parameters (the same map, so later changes reach the job).
     */
    public static JobInfo getJobInfo(String name, String taskClassName, String appId, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(name);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setAppId(appId);
        jobInfo.setParams(params);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // User, org and language are read from the calling request's context when the job is
        // built.
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        return jobInfo;
    }

    /**
     * The job of getJobInfo as the view's page starts it: clicking the task in the background
     * panel calls clickClassName (none when empty).
     */
    public static JobFormInfo buildJobFormInfo(String name, String taskClassName, String clickClassName, IFormView view,
                                               Map<String, Object> params) {
        // The app id comes from the view's show parameter, not from the caller.
        JobFormInfo jobFormInfo = new JobFormInfo(getJobInfo(name, taskClassName,
                view.getFormShowParameter().getAppId(), params));
        // The parent page id ties the job to the page that started it.
        jobFormInfo.setParentPageId(view.getPageId());
        if (StringUtil.isNotEmpty(clickClassName)) {
            jobFormInfo.setClickClassName(clickClassName);
        }
        return jobFormInfo;
    }

    /**
     * The custom data the task fed back; empty, never null, when there is none.
     */
    public static Map<String, Object> getTaskCustomData(TaskInfo taskInfo) {
        if (taskInfo == null || StringUtil.isEmpty(taskInfo.getData())) {
            return new HashMap<>(0);
        }
        // The parsed JSON object is itself a Map, so it is returned as is.
        return JSON.parseObject(taskInfo.getData());
    }

    /**
     * The next wait of a polling loop: 30% longer than the current one until it reaches max, then
     * max (one step may pass it, e.g. 4074 gives 5296 before max 5000).
     */
    public static int getDynamicSleepSecond(int current, int max) {
        // Integer arithmetic: 1000 gives 1300, then 1690, then 2197; once current reaches max, max
        // is returned from then on.
        return current >= max ? max : current * 13 / 10;
    }
}
