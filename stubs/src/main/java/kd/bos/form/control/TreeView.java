package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Stand-in for the platform's tree view: its nodes, the state the user made (checked, focused,
 * expanded nodes) and the listeners told when the user clicks or checks a node.
 */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checkedNodeIds = new LinkedHashSet<>();
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();
    private String focusNodeId;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    /**
     * Stand-in for the platform's state of a tree: the checked (selected) nodes and the focused one.
     */
    public class TreeState {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checkedNodeIds);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
            TreeNode parent = nodes.get(i).getTreeNode(node.getParentid());
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().replaceAll(child -> child.getId().equals(node.getId()) ? node : child);
                return;
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        checkedNodeIds.clear();
        focusNodeId = null;
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public Set<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(checkedNodeIds::remove);
    }

    /** Checks the nodes without telling the listeners, as code does it. */
    public void checkNodes(List<String> nodeIds) {
        checkedNodeIds.addAll(nodeIds);
    }

    /** Moves the focus to the node. */
    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** The user clicks a node: it gets the focus and the listeners are told. */
    public void click(String parentNodeId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(e);
        }
    }

    /** The user checks or unchecks a node: the state changes and the listeners are told. */
    public void check(String parentNodeId, String nodeId, boolean checked) {
        if (checked) {
            checkedNodeIds.add(nodeId);
        } else {
            checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentNodeId, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(e);
        }
    }
}
