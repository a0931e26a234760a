/*
 * Maps symbolic formula-editor keys for operators, conditions, data types and keywords to the text
 * snippet each one inserts. Keyword snippets are built from FormulaKeyEnum codes, so they follow
 * whatever codes that enum defines. getOperatorMap builds a fresh map on every lookup, and
 * getOperatorValue is the only public way in.
 */
package kd.swc.hsas.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;

public class FormulaOperatorUtils {

    private static Map<String,String> getOperatorMap(){
        // An initial capacity of 35 holds all 28 entries below without resizing.
        Map<String,String> operatorMap = new HashMap<>(35);
        //运算符
        operatorMap.put("oper_linecomment", "//");
        // The quote and parenthesis entries insert an empty pair, and the block-comment entry
        // inserts both delimiters separated by a space.
        operatorMap.put("oper_quot", "\"\"");
        operatorMap.put("oper_blockcomment", "/* */");
        operatorMap.put("oper_divide", "/");
        operatorMap.put("oper_multiply", "*");
        operatorMap.put("oper_subtract", "-");
        operatorMap.put("oper_plus", "+");
        operatorMap.put("oper_equal", "=");
        operatorMap.put("oper_unequal", "!=");
        operatorMap.put("oper_lt", "<");
        operatorMap.put("oper_gt", ">");
        operatorMap.put("oper_ltorequal", "<=");
        operatorMap.put("oper_gtorequal", ">=");
        operatorMap.put("oper_parentheses", "()");
        //条件
        operatorMap.put("condition_if",FormulaKeyEnum.IF.getCode() + " \r\n " + FormulaKeyEnum.THEN.getCode() + " \r\n " + FormulaKeyEnum.ENDIF.getCode());
        operatorMap.put("condition_then",FormulaKeyEnum.THEN.getCode());
        operatorMap.put("condition_elseif", FormulaKeyEnum.ELSEIF.getCode());
        operatorMap.put("condition_else", FormulaKeyEnum.ELSE.getCode());
        operatorMap.put("condition_and", FormulaKeyEnum.AND.getCode());
        operatorMap.put("condition_or", FormulaKeyEnum.OR.getCode());
        operatorMap.put("condition_like", FormulaKeyEnum.LIKE.getCode());
        // The trailing " = " leaves the cursor ready for the assigned value.
        operatorMap.put("condition_result", FormulaKeyEnum.RESULT.getCode() + " = ");
        operatorMap.put("condition_endif", FormulaKeyEnum.ENDIF.getCode());
        //数据类型
        operatorMap.put("datatype_num", "NUM VR[]");
        operatorMap.put("datatype_date", "DATE VR[]");
        operatorMap.put("datatype_text", "TEXT VR[]");
        //null
        operatorMap.put("condition_null", FormulaKeyEnum.NULL.getCode());
        //exit
        operatorMap.put("condition_exit", FormulaKeyEnum.EXIT.getCode());
        return operatorMap;
    }

    public static String getOperatorValue(String key){
        // A null or empty key gives an empty string, but an unknown non-empty key gives null from
        // the map, so callers can get two different "no value" results.
        if(key == null || key.length() == 0){
            return "";
        }
        Map<String,String> operatorMap = getOperatorMap();
        return operatorMap.get(key);
    }

}
