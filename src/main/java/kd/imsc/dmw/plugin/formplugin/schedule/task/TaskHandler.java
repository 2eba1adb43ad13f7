/*
 * Wraps a scheduler task so a caller can block until it finishes. The constructors load the
 * TaskInfo by id through ScheduleServiceHelper, and when no name is given they build one from the
 * calling stack frame. wait2End polls the task with growing sleeps and hands each newer TaskInfo
 * to the TaskIf callback when progress changes and when the task ends. It throws DmwBizException
 * on task failure, on too long without progress, or on repeated interrupts.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Title: 调度器方法体异步任务处理器<br>
 */
public class TaskHandler {

    private static final Log logger = LogFactory.getLog(TaskHandler.class);

    /**
     * 默认的判断任务是否长时间无处理的时间限制(毫秒)
     */
    private static final long DEFAULT_TIMEOUT = 5 * 60 * 1000;

    /**
     * 调用栈中getDefaultName所在的位置
     */
    private static final Integer INDEX_ONE = 1;

    /**
     * 调用栈中创建本类实例的调用方所在的位置
     */
    private static final Integer INDEX_THREE = 3;

    private String taskName;

    private String taskId;

    private TaskInfo taskInfo;

    private TaskIf taskIf;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskHandler(String taskName, TaskInfo taskInfo, TaskIf taskIf) {
        this.taskName = taskName;
        // The id-based constructor overwrites this right after, so polling uses the id its caller
        // passed.
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.taskIf = taskIf;
    }

    public TaskHandler(String taskName, String taskId, TaskIf taskIf) {
        this(taskName, ScheduleServiceHelper.queryTask(taskId), taskIf);
        this.taskId = taskId;
    }

    public TaskHandler(String taskId, TaskIf taskIf) {
        // The name is computed before delegating. getDefaultName is static because no instance
        // exists yet at this point.
        this(getDefaultName(taskId), taskId, taskIf);
    }

    private static String getDefaultName(String taskId) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        // In the usual stack layout, index 0 is getStackTrace, 1 is getDefaultName, 2 is the
        // two-argument constructor and 3 is the code creating the handler. That gives a name like
        // "Caller.method.42". Without a TaskHandler frame at index 1, the name falls back to
        // "taskId:42".
        if (sts.length > 4) {
            StackTraceElement st = sts[INDEX_ONE];
            if (TaskHandler.class.getName().equals(st.getClassName())) {
                return sts[INDEX_THREE].getClassName() + "." + sts[INDEX_THREE].getMethodName() + "." + taskId;
            }
        }
        return "taskId:" + taskId;
    }

    /**
     * 等待定时器任务结束，如果超过一定时间不在取消中、排队中、正在运行中等待的时间，抛出异常
     * 默认：5 * 60 * 1000毫秒
     */
    public void wait2End() {
        this.wait2End(true, DEFAULT_TIMEOUT);
    }

    public void wait2End(boolean progressCtrl) {
        this.wait2End(progressCtrl, DEFAULT_TIMEOUT);
    }

    public TaskIf getTaskIf() {
        // A null TaskIf is replaced by an anonymous TaskIf with no overrides. ifUpdate can
        // therefore be called without a null check.
        if (taskIf != null) {
            return taskIf;
        }
        return new TaskIf() {
        };
    }

    public void setTaskIf(TaskIf taskIf) {
        this.taskIf = taskIf;
    }

    /**
     * 等待定时器任务结束，如果超过一定时间不在取消中、排队中、正在运行中等待的时间，抛出异常
     *
     * @param progressCtrl true表示是需要判断进度，如果长时间无进度变化就抛出异常，否则不做超时判断
     * @param withoutProgressTimeout 没有进展的最大等待时间(毫秒)
     */
    public void wait2End(boolean progressCtrl, long withoutProgressTimeout) {
        // The sleep starts at 500. After each pass it is recomputed through
        // ScheduleHelper.getDynamicSleepSecond with a 5000 limit.
        int sleepSecond = 500;
        long beginTime = System.currentTimeMillis();
        int indexThree = 0;
        while (true) {
            TaskInfo t = ScheduleServiceHelper.queryTask(getTaskId());
            // A finished task either throws with its failure reason or stores its final TaskInfo
            // and passes it to the callback one last time.
            if (t.isTaskEnd()) {
                if (t.isFailure()) {
                    logger.info(getTaskName() + "调度任务执行失败：" + t.getFailureReason());
                    throw new DmwBizException(StringUtil.addPeriodIfMissing(String
                        .format(ResManager.loadKDString("任务%1$s执行失败：%2$s", "TaskHandler_0", "imsc-dmw-platform", new Object[0]),
                            getTaskName(), t.getFailureReason())));
                }
                this.setTaskInfo(t);
                this.getTaskIf().ifUpdate(getTaskInfo());
                logger.info(getTaskName() + "调度任务结束");
                return;
            }
            // Progress is compared with the last stored TaskInfo. Any change resets beginTime.
            // With the default 300000 ms, progress stuck for more than five minutes throws, and a
            // task still in SCHEDULED gets its own message.
            if (t.getProgress() == this.getTaskInfo().getProgress()) {
                if (progressCtrl && System.currentTimeMillis() - beginTime > withoutProgressTimeout) {
                    if ("SCHEDULED".equals(t.getStatus())) {
                        throw new DmwBizException(String.format(ResManager
                            .loadKDString("%s任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。", "TaskHandler_1",
                                "imsc-dmw-platform", new Object[0]), getTaskName()));
                    }
                    throw new DmwBizException(String.format(
                        ResManager.loadKDString("“%1$s”任务进度已长时间无进展，目前进度: %2$s，目前状态：%3$s。", "TaskHandler_2",
                            "imsc-dmw-platform", new Object[0]),
                        getTaskName(), t.getProgress(), t.getStatus()));
                }
            } else {
                beginTime = System.currentTimeMillis();
                this.setTaskInfo(t);
                this.getTaskIf().ifUpdate(getTaskInfo());
            }
            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                // With INDEX_THREE at 3, the first four interrupts are swallowed and polling
                // continues. The fifth interrupt throws.
                if (indexThree++ > INDEX_THREE) {
                    String message =
                        ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试%2$s。", "TaskHandler_3",
                            "imsc-dmw-platform", new Object[0]);
                    throw new DmwBizException(String.format(message, getTaskName(), e.getMessage()), e);
                }
            }
            sleepSecond = ScheduleHelper.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }
}
