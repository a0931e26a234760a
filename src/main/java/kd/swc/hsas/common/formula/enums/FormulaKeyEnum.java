/*
 * Lists the reserved words of formula text; every constant's code is spelled exactly as its name,
 * so getCode() equals name() for all fourteen.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * 公式关键字：编码即公式中书写的大写关键字
 */
public enum FormulaKeyEnum {
    IF("IF"),
    THEN("THEN"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    ENDIF("ENDIF"),
    AND("AND"),
    OR("OR"),
    LIKE("LIKE"),
    RESULT("RESULT"),
    NULL("NULL"),
    EXIT("EXIT"),
    NUM("NUM"),
    DATE("DATE"),
    TEXT("TEXT");

    private final String code;

    FormulaKeyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
