package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a progress bar's tick; the plug-in sets the percent shown.
 */
public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;
    private String text;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
