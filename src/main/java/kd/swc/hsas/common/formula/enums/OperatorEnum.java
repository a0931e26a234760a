/*
 * Maps each of four formula operators to the one-character symbol written for it, returned by
 * getAlias.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * 公式运算符：别名即公式中书写的符号
 */
public enum OperatorEnum {
    EQUAL("="),
    LEFT_PARENTHESIS("("),
    RIGHT_PARENTHESIS(")"),
    FULLSTOP(".");

    private final String alias;

    OperatorEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
