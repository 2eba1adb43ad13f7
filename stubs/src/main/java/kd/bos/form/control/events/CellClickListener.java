package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of grid cell clicks.
 */
public interface CellClickListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
