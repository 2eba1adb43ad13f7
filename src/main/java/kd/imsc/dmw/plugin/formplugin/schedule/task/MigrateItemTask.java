/*
 * Scheduled task that gets a MigrateActionProcessor from MigrateActionFactory, passing the custom
 * parameters and this task's id, and then runs its doProcess. All migration work happens inside
 * that processor.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

public class MigrateItemTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MigrateItemTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        logger.info("开始调度任务执行MigrateItemTask");
        // 工厂实例
        MigrateActionProcessor processor = MigrateActionFactory.getMigrateProcessor(customParams,taskId);
        // 执行迁移动作
        processor.doProcess();
    }

}
