/*
 * Runs a list of actions between two progress reports. It feeds back 0 with a start message before
 * the actions and 100 with an end message after them, through the progress controller held by the
 * context. The two build overloads let migration actions on a MigrateContext and data check
 * actions on a DataCheckContext share this one runner.
 */
package kd.imsc.dmw.engine.eas;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.action.AbstractAction;
import kd.imsc.dmw.engine.eas.action.AbstractDataChecmAction;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.core.context.Context;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

/**
 * 迁移Action处理器，执行所有action并在执行前后反馈进度
 * 修复、迁移、迁移数据检查均通过build创建
 */
public class MigrateActionProcessor extends AbstractActionProcessor {

    public MigrateActionProcessor(List<? extends AbstractAction> abstractActions, Context context) {
        super(abstractActions, context);
    }

    @Override
    public void doProcess() {
        // The context must hold a progress controller before doProcess is called. If an action
        // throws, the closing report of 100 is never sent.
        getContext().getProgressController().feedbackProgress(0, ResManager.loadKDString("执行进度开始", "MigrateActionProcessor_0", "imsc-dmw-platform", new Object[0]));
        super.doProcess();
        getContext().getProgressController().feedbackProgress(100, ResManager.loadKDString("执行进度结束", "MigrateActionProcessor_1", "imsc-dmw-platform", new Object[0]));
    }

    public static MigrateActionProcessor build(List<AbstractMigrateAction> actions, MigrateContext context) {
        return new MigrateActionProcessor(actions, context);
    }

    /**
     * The data check factory method uses this overload, so its context is a DataCheckContext.
     */
    public static MigrateActionProcessor build(List<AbstractDataChecmAction> actions, DataCheckContext context) {
        return new MigrateActionProcessor(actions, context);
    }
}
