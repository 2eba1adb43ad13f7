package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a hyperlink clicked in a list; a plug-in may cancel the default handling.
 */
public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
