package kd.bos.report;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's parameter a report form is opened with; the stand-in opens it like
 * any form.
 */
public class ReportShowParameter extends FormShowParameter {
}
