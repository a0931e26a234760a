/*
 * Constants of the pay-detail bank account change pages and helpers. BANK_ACCOUNT_PROS are the
 * bank account fields of a row of the change grid (entryentity) that are coloured when the row's
 * card is changed. No caller reveals the keys; they are chosen as the fields the page caches of a
 * row's account (receiver name, payroll account relation, bank account, bank).
 */
package kd.swc.hsas.common.constants;

public interface BankAccountModifyConstants {

    String[] BANK_ACCOUNT_PROS = {"receivername", "payrollacrel", "bankaccount", "bebank"};
}
