/*
 * Background job of the check step: it logs its start and hands the whole run to the check item
 * processor. The processor gets all job parameters and this job's task id.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;

/**
 * The check step's schedule task: runs the project's check items through the check item
 * processor built from the guide's parameters (checkitemids, dblinkid, projectid, projectFormId,
 * checkitemFormId) and this task's id.
 */
public class CheckItemTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CheckItemTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        logger.info("开始调度任务执行CheckItemTask");
        // Any runtime exception from the processor propagates and ends the job.
        MigrateActionFactory.getCheckItemProcessor(customParams, taskId).doProcess();
    }
}
