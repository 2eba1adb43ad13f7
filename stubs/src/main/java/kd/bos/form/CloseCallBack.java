package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in for the platform's callback of a shown form: when the form closes, the parent view
 * calls closedCallBack of this plug-in (or of the named class) with the action id.
 */
public class CloseCallBack {
    private IFormPlugin plugin;
    private String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
