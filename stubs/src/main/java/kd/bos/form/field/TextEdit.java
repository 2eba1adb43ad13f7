package kd.bos.form.field;

/**
 * Stand-in for the platform's text field editor.
 */
public class TextEdit extends FieldEdit {
}
