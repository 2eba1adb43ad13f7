package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's field editor: a control bound to a field, in the header or in an
 * entry.
 */
public class FieldEdit extends Control {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
