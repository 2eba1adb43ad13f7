package kd.bos.form.operatecol;

/**
 * Stand-in for the platform's item of an operation column in one row: its operation and whether it
 * is shown.
 */
public class OperationColItem {
    private String operationKey;
    private boolean visible = true;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
