package kd.imsc.dmw.plugin.formplugin.schedule.task;

import kd.bos.schedule.api.TaskInfo;

/**
 * What TaskHandler tells its caller while it follows a task; every method does nothing unless
 * overridden.
 */
public interface TaskIf {

    /**
     * 任务信息有更新
     *
     * @param taskInfo 最新的任务信息
     */
    default void ifUpdate(TaskInfo taskInfo) {
    }
}
