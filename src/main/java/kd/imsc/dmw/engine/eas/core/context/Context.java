/*
 * Shared contract letting run code reach any context's progress controller.
 */
package kd.imsc.dmw.engine.eas.core.context;

import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

public interface Context {

    /**
     * 获取进度条控制器
     * @return 控制器
     */
    MigrateProgress getProgressController();
}
