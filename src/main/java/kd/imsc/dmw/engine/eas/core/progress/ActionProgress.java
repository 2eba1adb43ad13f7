/*
 * Links a counted action to its parent. The constructor registers the action with the parent, and
 * each count change becomes a percent through update. The overridden notice forwards to the parent
 * instead of the no-op in Progress.
 */
package kd.imsc.dmw.engine.eas.core.progress;

/**
 * The progress of one action inside a task: complete items out of total, as a sub-progress of the
 * task's MigrateProgress, which recomputes and commits the task's progress on each change.
 */
public class ActionProgress extends Progress {

    private final MigrateProgress parent;

    private final int total;

    private int complete;

    public ActionProgress(int weight, MigrateProgress parent, int total) {
        super(weight);
        this.parent = parent;
        this.total = total;
        parent.addSubProgress(this);
    }

    /**
     * 更新已完成数量
     *
     * @param complete 已完成数量
     */
    public void updateComplete(int complete) {
        // The percent is an integer capped at 100: complete 3 of total 8 gives 3*100/8 = 37, and
        // complete 10 of 8 gives 100.
        this.complete = complete;
        // Without items there is nothing left to do.
        update(total <= 0 ? 100 : Math.min(100, complete * 100 / total));
    }

    /**
     * 增加已完成数量
     *
     * @param count 增加的数量
     */
    public void addComplete(int count) {
        updateComplete(this.complete + count);
    }

    public int getComplete() {
        return complete;
    }

    @Override
    public void notice() {
        // Nothing is stored here, so every updateComplete or addComplete leads to a parent
        // recompute.
        parent.notice();
    }
}
