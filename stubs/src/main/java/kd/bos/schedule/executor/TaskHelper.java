package kd.bos.schedule.executor;

/**
 * Stand-in for the platform's task helper: whether a stop was asked for a task.
 */
public class TaskHelper {

    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        return ExecutorService.getInstance().getObjectFactory().getTaskDao().isStopRequested(taskId);
    }
}
