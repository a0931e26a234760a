/*
 * Stand-in for the platform's ConfirmTypes: what a confirm box asks about (its icon and wording).
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
