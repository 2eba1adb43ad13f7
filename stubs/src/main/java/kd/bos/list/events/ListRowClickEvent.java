package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Stand-in for the platform's event of a click (or double click) on a list row.
 */
public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
