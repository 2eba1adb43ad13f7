package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of an entry grid bound to its rows.
 */
public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
