package kd.bos.form;

/**
 * Stand-in for the platform's answers to a message box (OK answers as Yes).
 */
public enum MessageBoxResult {
    Yes, No, Cancel
}
