package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a grid cell click.
 */
public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int row;
    private String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
