package kd.imsc.imbd.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the shared form helper: registers a plug-in on base-data fields and refreshes
 * controls.
 */
public class FormUtil {
    private FormUtil() {
    }

    /** Registers the plug-in (a BeforeF7SelectListener) on the base-data editors of the keys. */
    public static void addF7Listener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            BasedataEdit edit = plugin.getView().getControl(key);
            edit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
        }
    }

    public static void updateView(IFormView view, String[] keys) {
        for (String key : keys) {
            view.updateView(key);
        }
    }
}
