package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a toolbar item's click.
 */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String itemKey;
    private String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
