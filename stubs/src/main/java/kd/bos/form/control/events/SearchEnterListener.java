package kd.bos.form.control.events;

/**
 * Stand-in for the platform's listener of a search box.
 */
public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
