package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a tree node checked or unchecked.
 */
public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object parentNodeId;
    private Object nodeId;
    private Boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
