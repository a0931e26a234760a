/*
 * Constants of the mobile bank account change helper. The helper only implements it; no member is
 * read.
 */
package kd.swc.hsas.common.constants;

public interface BankAccountModifyMobileConstants {
}
