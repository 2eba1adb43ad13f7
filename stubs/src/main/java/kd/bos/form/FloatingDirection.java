package kd.bos.form;

/**
 * Stand-in for the platform's corners a floating form opens at.
 */
public enum FloatingDirection {
    BottomRight
}
