/*
 * Stand-in for the platform's ErrorLevel: how grave an operation message is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError, Info
}
