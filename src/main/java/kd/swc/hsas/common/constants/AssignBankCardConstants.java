/*
 * Constants of bank card assignment to pay details. The helper only implements it; no member is
 * read.
 */
package kd.swc.hsas.common.constants;

public interface AssignBankCardConstants {
}
