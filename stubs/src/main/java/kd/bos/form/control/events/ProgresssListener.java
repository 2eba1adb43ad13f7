package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of a progress bar's ticks.
 */
public interface ProgresssListener {
    default void onProgress(ProgressEvent e) {
    }
}
