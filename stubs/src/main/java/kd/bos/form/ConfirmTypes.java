package kd.bos.form;

/**
 * Stand-in for the platform's kinds of confirm box.
 */
public enum ConfirmTypes {
    Default
}
