package kd.bos.form.field.events;

/**
 * Stand-in for the platform's listener before an F7 (base data) selection form opens.
 */
public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
