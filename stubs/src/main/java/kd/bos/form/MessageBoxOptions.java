package kd.bos.form;

/**
 * Stand-in for the platform's button sets of a message box.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
