/*
 * Data-check action whose doExec runs two steps in sequence with the same DataCheckContext. It
 * first saves data through DataCheckDoSaveMidTable, then runs the comparison through
 * DataCheckService. Any exception from either step reaches the inherited exec, which logs it,
 * reports it and rethrows it.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.action.AbstractDataChecmAction;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckDoSaveMidTable;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckService;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;

public class MigrateDataCheckAction extends AbstractDataChecmAction {
    private static final Log logger = LogFactory.getLog(MigrateDataCheckAction.class);

    /**
     * Context and progress are set here because the inherited exec needs the context to report
     * errors.
     */
    public MigrateDataCheckAction(DataCheckContext executeContext, ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
    }

    /**
     * 执行迁移动作，获取当前实现类的当前执行进度的buf更新行信息，
     */
    @Override
    public void doExec() {
        logger.info("MigrateDataCheckAction 开始执行迁移数据核对");

        DataCheckDoSaveMidTable dataCheckDoSaveMidTable = new DataCheckDoSaveMidTable(getExecuteContext());
        dataCheckDoSaveMidTable.doSaveMidTable();

        // 配置参数，并执行比较
        DataCheckService dataCheckService = new DataCheckService(getExecuteContext());
        dataCheckService.execute();
    }
}
