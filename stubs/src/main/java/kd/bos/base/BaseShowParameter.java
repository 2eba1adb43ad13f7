package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/**
 * Stand-in for the platform's parameter a base-data form is opened with (like a bill form's).
 */
public class BaseShowParameter extends BillShowParameter {
}
