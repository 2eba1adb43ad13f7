package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of tree node checks.
 */
public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
