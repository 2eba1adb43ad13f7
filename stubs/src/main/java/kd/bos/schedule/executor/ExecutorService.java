package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the platform's task executor: queues each dispatched job and runs it on a background
 * (daemon) thread, under the request context of the caller that dispatched it, and keeps its
 * {@link TaskInfo} in the one {@link TaskDao}. As the platform's scheduler takes a task from its
 * queue only after the dispatching request is done, a task stays SCHEDULED for a short queue delay
 * (QUEUE_DELAY_MS) before it starts: the dispatcher's own work after the dispatch (saving the
 * state the task then updates, say) comes first; a task stopped while queued never starts.
 */
public class ExecutorService {
    private static final Log LOG = LogFactory.getLog(ExecutorService.class);
    private static final ExecutorService INSTANCE = new ExecutorService();
    private static final long QUEUE_DELAY_MS = 300;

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

    /** Records the task as SCHEDULED, queues it (it starts after the queue delay) and returns its id. */
    public String dispatch(JobInfo job) {
        TaskInfo task = new TaskInfo();
        task.setId(String.valueOf(ids.incrementAndGet()));
        task.setJobId(job.getId());
        task.setName(job.getName());
        task.setDispachTime(System.currentTimeMillis());
        objectFactory.getTaskDao().add(task);
        RequestContext context = RequestContext.get();
        CompletableFuture.delayedExecutor(QUEUE_DELAY_MS, TimeUnit.MILLISECONDS, threads)
            .execute(() -> run(job, task.getId(), context));
        return task.getId();
    }

    private void run(JobInfo job, String taskId, RequestContext context) {
        TaskDao dao = objectFactory.getTaskDao();
        String failure = null;
        try {
            if (dao.isStopRequested(taskId)) {
                // stopped while queued: it ends ABORTED without starting
                return;
            }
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
