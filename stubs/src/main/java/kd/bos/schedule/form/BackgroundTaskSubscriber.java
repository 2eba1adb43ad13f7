package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Stand-in for the platform's watcher of a task sent to the background: run on its own thread, it
 * waits, under the caller's request context, until the task ends and logs how it ended.
 */
public class BackgroundTaskSubscriber implements Runnable {
    private static final Log LOG = LogFactory.getLog(BackgroundTaskSubscriber.class);
    private static final long POLL_MILLIS = 60_000;

    private final RequestContext context;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(context);
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        while (task != null && !task.isTaskEnd() && !Thread.currentThread().isInterrupted()) {
            task = ScheduleServiceHelper.awaitTask(taskId, POLL_MILLIS);
        }
        if (task != null) {
            LOG.info("background task " + taskId + " of " + jobFormInfo.getJobInfo().getName() + " ended: "
                    + task.getStatus());
        }
    }
}
