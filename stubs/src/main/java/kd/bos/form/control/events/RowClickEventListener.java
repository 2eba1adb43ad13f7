package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's listener of a grid row click.
 */
public interface RowClickEventListener {
    default void entryRowClick(EventObject e) {
    }
}
