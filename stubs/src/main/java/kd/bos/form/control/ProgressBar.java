package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Stand-in for the platform's progress bar: started or stopped, the percent and text shown, and
 * the listeners asked for the progress at each tick (the view's tick).
 */
public class ProgressBar extends Control {
    private boolean started;
    private int percent;
    private String text;
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick of a started bar: the listeners set the progress, which the bar then shows. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(e);
        }
        percent = e.getProgress();
        if (e.getText() != null) {
            text = e.getText();
        }
    }
}
