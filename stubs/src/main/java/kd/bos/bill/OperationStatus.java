package kd.bos.bill;

/**
 * Stand-in for the platform's status a bill or base-data form opens in.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
