package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's panel of an F7 list that shows the rows picked so far.
 */
public class F7SelectedList extends Control {
    private final ListSelectedRowCollection items = new ListSelectedRowCollection();

    public ListSelectedRowCollection getItems() {
        return items;
    }

    public void removeAllItems() {
        items.clear();
    }
}
