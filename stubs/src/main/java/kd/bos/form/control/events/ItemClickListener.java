package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of a toolbar item's click.
 */
public interface ItemClickListener {
    default void itemClick(ItemClickEvent e) {
    }
}
