package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's container control: its child controls, the controls inserted at run
 * time and whether it is collapsed.
 */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> insertedControls = new ArrayList<>();
    private boolean collapse;

    public List<Control> getItems() {
        return items;
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        insertedControls.addAll(Math.min(index, insertedControls.size()), controls);
    }

    public List<Map<String, Object>> getInsertedControls() {
        return insertedControls;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
