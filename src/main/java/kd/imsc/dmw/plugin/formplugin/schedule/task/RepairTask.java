/*
 * Background job of a one-click repair: it passes the page's parameters, plus this job's task id,
 * to the repair processor and runs it.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;

/**
 * The one-click repair's schedule task, started by the repair progress page: runs the repair ways
 * (repairIds) through the repair processor built from the page's parameters (projectid, dblinkid,
 * checkresult, checkdetail, checkItemLog, checkitemFormId) and this task's id ("taskId").
 */
public class RepairTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        // The map is copied, so the id is added without changing the map the scheduler passed in.
        Map<String, Object> params = new HashMap<>(customParams);
        params.put("taskId", taskId);
        MigrateActionFactory.getRePairProcessor(params).doProcess();
    }
}
