/*
 * The data types the bank-offer export tells apart when it writes cells: BIG_DECIMAL marks an
 * amount field, written as a number.
 */
package kd.swc.hsas.business.bankoffer.excel;

public enum DataTypeEnum {

    BIG_DECIMAL
}
