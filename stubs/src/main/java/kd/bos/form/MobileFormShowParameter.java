package kd.bos.form;

/**
 * Stand-in for the platform's parameter a mobile form is opened with; the stand-in opens it like
 * any form.
 */
public class MobileFormShowParameter extends FormShowParameter {
}
