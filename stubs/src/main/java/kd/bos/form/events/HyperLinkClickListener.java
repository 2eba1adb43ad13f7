package kd.bos.form.events;

/**
 * Stand-in for the platform's listener of hyperlink clicks in a grid.
 */
public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
