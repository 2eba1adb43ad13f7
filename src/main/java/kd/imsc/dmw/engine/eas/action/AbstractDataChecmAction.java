/*
 * Base class for data-check actions. It holds the DataCheckContext and ActionProgress that
 * subclasses set in their constructors. It wraps the inherited exec so that an exception is
 * logged, passed to the handException hook, reported to the context's progress controller under
 * errorMessage, and then rethrown.
 */
package kd.imsc.dmw.engine.eas.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;

/**
 * Abstract data check action class.
 *
 */
public abstract class AbstractDataChecmAction extends AbstractAction {
    public static final Log log = LogFactory.getLog(AbstractDataChecmAction.class);
    private ActionProgress progress;
    private DataCheckContext executeContext;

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
        try {
            super.exec();
        } catch (Exception e) {
            log.error("迁移执行出错", e);
            // handException runs before the error message is fed back, so an override sees the
            // exception first; the default does nothing.
            handException(e);
            // executeContext must be set before exec runs, or this reporting step itself throws
            // NullPointerException.
            executeContext.getProgressController().feedbackCustData("errorMessage", e.getMessage());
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

    public DataCheckContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(DataCheckContext executeContext) {
        this.executeContext = executeContext;
    }
}
