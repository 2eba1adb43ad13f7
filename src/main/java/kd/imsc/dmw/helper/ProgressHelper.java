/*
 * Stores and reads a page's progress-bar finished flag in its page cache as the text "true" or
 * "false".
 */
package kd.imsc.dmw.helper;

import kd.bos.form.IFormView;

/**
 * Whether a page's progress bar has reached its end, kept in the page cache between polls.
 */
public class ProgressHelper {

    private static final String FINISHED = "progress_finished";

    private ProgressHelper() {
    }

    public static void setFinished(IFormView view, boolean finished) {
        view.getPageCache().put(FINISHED, String.valueOf(finished));
    }

    public static boolean isFinished(IFormView view) {
        // Before any setFinished the cache has no value, which parses as false.
        return Boolean.parseBoolean(view.getPageCache().get(FINISHED));
    }
}
