package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Set;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the platform's task store: the tasks of this process, in memory. Readers get
 * copies; the running task and the scheduler write through the update methods (an update of an
 * unknown task is left alone).
 */
public class TaskDao {
    private final Map<String, TaskInfo> tasks = new HashMap<>();
    private final Set<String> stopRequests = new HashSet<>();

    public synchronized TaskInfo get(String taskId) {
        TaskInfo task = tasks.get(taskId);
        return task == null ? null : task.copy();
    }

    public synchronized void updateProgress(String taskId, int progress) {
        TaskInfo task = tasks.get(taskId);
        if (task != null) {
            task.setProgress(progress);
        }
    }

    /** Sets progress, description and (when not null) custom data. */
    public synchronized void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskInfo task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.setProgress(progress);
        task.setDesc(desc);
        if (customData != null) {
            task.setData(JSON.toJSONString(customData));
        }
    }

    public synchronized void updateCustomData(String taskId, Map<String, Object> customData) {
        TaskInfo task = tasks.get(taskId);
        if (task != null) {
            task.setData(customData == null ? null : JSON.toJSONString(customData));
        }
    }

    synchronized void add(TaskInfo task) {
        tasks.put(task.getId(), task);
    }

    synchronized void setStatus(String taskId, String status) {
        tasks.get(taskId).setStatus(status);
    }

    /** Ends the task: COMPLETED, or FAILED with the reason, or ABORTED when a stop was asked. */
    synchronized void end(String taskId, String failureReason) {
        TaskInfo task = tasks.get(taskId);
        if (stopRequests.contains(taskId)) {
            task.setStatus(TaskInfo.ABORTED);
            task.setFailureReason(failureReason == null ? "stopped" : failureReason);
        } else if (failureReason != null) {
            task.setStatus(TaskInfo.FAILED);
            task.setFailureReason(failureReason);
        } else {
            task.setStatus(TaskInfo.COMPLETED);
            task.setProgress(100);
        }
        task.setEndTime(System.currentTimeMillis());
        notifyAll();
    }

    public synchronized void requestStop(String taskId) {
        if (tasks.containsKey(taskId)) {
            stopRequests.add(taskId);
        }
    }

    synchronized boolean isStopRequested(String taskId) {
        return stopRequests.contains(taskId);
    }

    /** Waits until the task ends or the time is up; returns its last state. */
    public synchronized TaskInfo await(String taskId, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        TaskInfo task = tasks.get(taskId);
        while (task != null && !task.isTaskEnd()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return task == null ? null : task.copy();
    }
}
