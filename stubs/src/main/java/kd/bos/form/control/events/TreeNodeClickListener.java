package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of tree node clicks.
 */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
