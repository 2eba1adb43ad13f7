package kd.bos.form.control.events;

/**
 * Stand-in for the platform's event before a toolbar item's click; a plug-in may cancel it.
 */
public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;
    private String itemKey;
    private String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
