package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's base of a background task: the scheduler makes the class by name,
 * sets {@link #taskId} and calls {@link #execute} on a background thread. The task feeds back
 * progress and custom data, and sees a stop request through {@link #isStop()}.
 */
public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        taskDao().updateProgress(taskId, progress);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskDao().updateProgress(taskId, progress, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskDao().updateCustomData(taskId, customData);
    }

    public boolean isStop() {
        return TaskHelper.isStop(taskId);
    }

    public void stop() {
        taskDao().requestStop(taskId);
    }

    private static TaskDao taskDao() {
        return ExecutorService.getInstance().getObjectFactory().getTaskDao();
    }
}
