/*
 * Base class for migration actions. It holds the MigrateContext and ActionProgress that subclasses
 * set in their constructors. exec logs the project id, runs the inherited exec, and on an
 * exception logs it, calls the handException hook, reports the message as errorMessage through the
 * progress controller, and rethrows.
 */
package kd.imsc.dmw.engine.eas.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;

/**
 * Abstract migrate action class.
 *
 */
public abstract class AbstractMigrateAction extends AbstractAction {
    public static final Log log = LogFactory.getLog(AbstractMigrateAction.class);
    private ActionProgress progress;
    private MigrateContext executeContext;

    /**
     * 迁移配置是否跳过
     *
     * @return 是否跳过当前动作
     */
    @Override
    protected boolean isSkipAction() {
        return false;
    }

    @Override
    public void exec() {
        // The project id is read from the context before anything runs, so setExecuteContext must
        // be called before exec.
        log.info("开始执行迁移AbstractMigrateAction" + executeContext.getProjectId());
        try {
            super.exec();
        } catch (Exception e) {
            log.error("迁移执行出错", e);
            handException(e);
            executeContext.getProgressController().feedbackCustData("errorMessage", e.getMessage());
            // Rethrowing after the feedback step lets the caller still see the failure.
            throw e;
        }
    }

    protected void handException(Exception e) {
    }

    public ActionProgress getProgress() {
        return progress;
    }

    public void setProgress(ActionProgress progress) {
        this.progress = progress;
    }

    public MigrateContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(MigrateContext executeContext) {
        this.executeContext = executeContext;
    }
}
