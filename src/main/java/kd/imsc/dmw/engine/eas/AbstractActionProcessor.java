/*
 * Runs a fixed list of actions in order against one shared context. The constructor takes the
 * actions, and doProcess calls exec on each one in the order it was given; subclasses add work
 * around that loop.
 */
package kd.imsc.dmw.engine.eas;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.action.AbstractAction;
import kd.imsc.dmw.engine.eas.core.context.Context;

/**
 * <p>
 * action的执行器<br/>
 * 所有的action通过此类来组织<br/>
 * 遍历执行所有的action.exec()<br/>
 * </p>
 */
public abstract class AbstractActionProcessor {

    private List<AbstractAction> actions = new ArrayList<>(16);

    private Context context;

    /**
     * 有参构造器<br/>
     *
     * @param actions Action集合
     * @param context 上下文
     */
    public AbstractActionProcessor(List<? extends AbstractAction> actions, Context context) {
        // The actions are copied into this object's own list, so later changes to the caller's
        // list do not change which actions run.
        this.actions.addAll(actions);
        this.context = context;
    }

    /**
     * 执行<br/>
     */
    public void doProcess() {
        // If an action throws, the loop stops there and the actions after it do not run.
        for (AbstractAction abstractAction : actions) {
            abstractAction.exec();
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
