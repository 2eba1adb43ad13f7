package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Stand-in for the platform's schedule service: dispatch runs the job's task class on a background
 * thread (see {@link ExecutorService}); queryTask returns a copy of its {@link TaskInfo}; stopTask
 * asks it to stop (its {@code isStop()} turns true). Tests wait for a task's end with
 * {@link #awaitTask}.
 */
public class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return ExecutorService.getInstance().dispatch(jobInfo);
    }

    public static String dispatch(JobFormInfo jobFormInfo) {
        return dispatch(jobFormInfo.getJobInfo());
    }

    public static TaskInfo queryTask(String taskId) {
        return taskDao().get(taskId);
    }

    public static void stopTask(String taskId) {
        taskDao().requestStop(taskId);
    }

    /** Waits up to timeoutMillis for the task's end and returns its last state. */
    public static TaskInfo awaitTask(String taskId, long timeoutMillis) {
        try {
            return taskDao().await(taskId, timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return queryTask(taskId);
        }
    }

    private static TaskDao taskDao() {
        return ExecutorService.getInstance().getObjectFactory().getTaskDao();
    }
}
