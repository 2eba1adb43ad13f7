package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event asking for the children of a tree node.
 */
public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object nodeId;
    private Object childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(Object childNodes) {
        this.childNodes = childNodes;
    }
}
