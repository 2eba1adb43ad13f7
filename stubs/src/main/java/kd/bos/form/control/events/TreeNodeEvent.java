package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a tree node clicked.
 */
public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
