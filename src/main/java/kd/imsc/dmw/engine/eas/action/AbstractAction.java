/*
 * Defines the template every action follows: callers invoke exec, subclasses supply doExec, and a
 * subclass may override isSkipAction to opt out of a run.
 */
package kd.imsc.dmw.engine.eas.action;

/**
 * One step of a processor run: exec runs doExec unless the action says it is to be skipped.
 */
public abstract class AbstractAction {

    /**
     * 执行动作，跳过时什么也不做
     */
    public void exec() {
        if (isSkipAction()) {
            return;
        }
        doExec();
    }

    /**
     * 是否跳过当前动作
     *
     * @return 跳过时为true
     */
    protected boolean isSkipAction() {
        // By default no action skips, so exec always reaches doExec.
        return false;
    }

    /**
     * 动作的实际执行
     */
    public abstract void doExec();
}
