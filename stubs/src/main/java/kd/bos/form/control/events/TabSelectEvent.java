package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a tab page selected.
 */
public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
