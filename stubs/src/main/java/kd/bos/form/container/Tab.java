package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in for the platform's tab control: the active page and the listeners told when a page is
 * selected.
 */
public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public String getCurrentTab() {
        return currentTab;
    }

    /** Activates a page from code. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The user selects a page: it becomes active and the listeners are told. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(e);
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }
}
