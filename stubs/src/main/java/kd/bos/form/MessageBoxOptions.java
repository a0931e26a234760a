/*
 * Stand-in for the platform's MessageBoxOptions: the buttons a confirm box offers.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
