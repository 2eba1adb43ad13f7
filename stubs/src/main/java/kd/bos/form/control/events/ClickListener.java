package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's listener of a control's click.
 */
public interface ClickListener {
    default void click(EventObject e) {
    }
}
