/*
 * Declares an empty public class with no fields or methods.
 */
package kd.swc.hsas.business.file;

public class TaxFilePermissionHelper {
}
