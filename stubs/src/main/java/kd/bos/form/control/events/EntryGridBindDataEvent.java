package kd.bos.form.control.events;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's event of an entry grid bound to its rows.
 */
public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObjectCollection data;

    public EntryGridBindDataEvent(Object source, DynamicObjectCollection data) {
        super(source);
        this.data = data;
    }

    public DynamicObjectCollection getData() {
        return data;
    }
}
