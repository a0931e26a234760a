/*
 * Stand-in for the platform's OperationStatus: the status a form opens its record in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
