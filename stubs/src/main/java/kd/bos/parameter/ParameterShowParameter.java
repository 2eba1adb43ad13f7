package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's show parameter of a parameter form: a form show parameter.
 */
public class ParameterShowParameter extends FormShowParameter {
}
