package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of a tab page selected.
 */
public interface TabSelectListener {
    default void tabSelected(TabSelectEvent e) {
    }
}
