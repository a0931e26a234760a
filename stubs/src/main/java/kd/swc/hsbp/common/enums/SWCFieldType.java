/*
 * Stand-in for the payroll base module's SWCFieldType: the kinds of value fields of result rows
 * (the field of a kind is its lower-case name plus "value", e.g. numvalue).
 */
package kd.swc.hsbp.common.enums;

public enum SWCFieldType {

    TEXT,
    NUM,
    DATE
}
