/*
 * Queries each requested repair way by its entry id, loads and runs the plug-in named on that row,
 * and records the outcome, one repair log record per way. The outcomes fold into a single run
 * status, which is fed back through the shared context's progress controller. The context supplies
 * the check item form, the project, the batch, the link id and the repair log writer. The progress
 * object counts the handled ways.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Runs the chosen repair ways: each is an entry row of a check item whose repairplugin field names
 * the repair plug-in class. Each outcome goes to the repair log; the run's status (A all repaired,
 * B otherwise) goes to the task as custom data "repairstatus".
 */
public class MigrateRepairAction extends AbstractMigrateAction {

    /**
     * Carries the repair entry ids, the check result and detail taken before the repair, and the
     * check item log handed to each plug-in.
     */
    private final RepairRequestParam requestParam;

    /**
     * doExec reads both the context and the progress from the base class, so both must be set here
     * before exec is called.
     */
    public MigrateRepairAction(MigrateContext executeContext, RepairRequestParam requestParam,
            ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
    }

    @Override
    public void doExec() {
        MigrateContext context = getExecuteContext();
        // This starts true, so an empty list of repair ids still reports "A".
        boolean allRepaired = true;
        int done = 0;
        for (Long repairId : requestParam.getRepairIds()) {
            // The filter is on the entry id, so the row holds the check item header id and that
            // entry's plug-in class; the result is null when no row matches.
            DynamicObject repairWay = QueryServiceHelper.queryOne(context.getCheckitemFormId(),
                    "id,entryentity.repairplugin", new QFilter("entryentity.id", "=", repairId).toArray());
            RepairResponse response = repair(repairWay);
            // An outcome is logged even when no way was found, with a null check item id.
            context.getRepairLog().save(context.getProjectId(), repairWay == null ? null : repairWay.get("id"),
                    context.getBatch(), requestParam.getCheckResult(), requestParam.getCheckDetail(), response);
            // Once one way fails the flag stays false; for outcomes A, B, A the run reports B.
            allRepaired = allRepaired && "A".equals(response.getStauts());
            // Progress counts handled ways, whatever their outcome.
            getProgress().updateComplete(++done);
        }
        context.getProgressController().feedbackCustData("repairstatus", allRepaired ? "A" : "B");
        getProgress().complete();
    }

    private RepairResponse repair(DynamicObject repairWay) {
        // A missing row or a blank plug-in field becomes a failure response instead of an
        // exception, so the loop carries on with the next way.
        String pluginClass = repairWay == null ? null : repairWay.getString("entryentity.repairplugin");
        if (StringUtil.isEmpty(pluginClass)) {
            RepairResponse response = new RepairResponse();
            response.setStauts("B");
            response.setFailCount(1L);
            response.setDetail(ResManager.loadKDString("该修复方式没有修复插件。", "MigrateRepairAction_0",
                    "imsc-dmw-platform"));
            return response;
        }
        try {
            // The plug-in class needs a no-argument constructor. Only reflective failures are
            // turned into a "B" response; an exception thrown by doExecute or by the cast leaves
            // doExec.
            ICheckRepairPlugin plugin = (ICheckRepairPlugin) Class.forName(pluginClass).getDeclaredConstructor()
                    .newInstance();
            return plugin.doExecute(new RepairPluginParam(getExecuteContext().getDbLinkId(),
                    requestParam.getCheckItemLog()));
        } catch (ReflectiveOperationException e) {
            log.error("修复插件创建失败", e);
            RepairResponse response = new RepairResponse();
            response.setStauts("B");
            response.setFailCount(1L);
            response.setDetail(e.getMessage());
            return response;
        }
    }
}
