package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the platform's task executor: runs each dispatched job at once on a background
 * (daemon) thread, under the request context of the caller that dispatched it, and keeps its
 * {@link TaskInfo} in the one {@link TaskDao}.
 */
public class ExecutorService {
    private static final Log LOG = LogFactory.getLog(ExecutorService.class);
    private static final ExecutorService INSTANCE = new ExecutorService();

    private final ObjectFactory objectFactory = new ObjectFactory();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private final java.util.concurrent.ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "schedule-task");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Records the task as SCHEDULED, starts it and returns its id. */
    public String dispatch(JobInfo job) {
        TaskInfo task = new TaskInfo();
        task.setId(String.valueOf(ids.incrementAndGet()));
        task.setJobId(job.getId());
        task.setName(job.getName());
        task.setDispachTime(System.currentTimeMillis());
        objectFactory.getTaskDao().add(task);
        RequestContext context = RequestContext.get();
        threads.execute(() -> run(job, task.getId(), context));
        return task.getId();
    }

    private void run(JobInfo job, String taskId, RequestContext context) {
        TaskDao dao = objectFactory.getTaskDao();
        String failure = null;
        try {
            RequestContext.set(context);
            dao.setStatus(taskId, TaskInfo.RUNNING);
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getConstructor().newInstance();
            task.taskId = taskId;
            task.execute(context, job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Throwable e) {
            LOG.error("task " + taskId + " (" + job.getTaskClassname() + ") failed", e);
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            dao.end(taskId, failure);
        }
    }
}
