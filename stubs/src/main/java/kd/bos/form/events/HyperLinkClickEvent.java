package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a hyperlink clicked in a grid cell.
 */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
