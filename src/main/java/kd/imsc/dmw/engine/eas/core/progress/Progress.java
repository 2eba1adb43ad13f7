/*
 * Base of the progress tree: update stores the percent and then calls notice, which subclasses
 * override to pass the change upward; complete is just update(100).
 */
package kd.imsc.dmw.engine.eas.core.progress;

/**
 * A share of a task's progress: a percent (0-100) and the weight it carries in its parent.
 */
public class Progress {

    private final int weight;

    private int progres;

    public Progress(int weight) {
        this.weight = weight;
    }

    /**
     * 更新进度并通知
     *
     * @param progres 百分比
     */
    public void update(int progres) {
        // The value is not clamped, and it is stored before notice runs, so a listener reads the
        // new value.
        setProgres(progres);
        notice();
    }

    /**
     * 完成，进度为100
     */
    public void complete() {
        update(100);
    }

    /**
     * Tells whoever follows this progress that it changed; nothing here.
     */
    public void notice() {
    }

    public void setProgres(int progres) {
        this.progres = progres;
    }

    public int getProgres() {
        return progres;
    }

    public int getWeight() {
        return weight;
    }
}
