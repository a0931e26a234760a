/*
 * Validates and normalizes the nodes that FormulaSplitHelper produced. parse walks them in order,
 * re-tokenizes each node's text with split, tracks IF nesting on a stack of block states and
 * checks each statement's shape and variables; convert then writes the normalized and unique-key
 * texts. The variables set is filled as declarations are met, so a VR reference passes only after
 * a NUM, DATE or TEXT declaration of the same token text in an earlier or the same node. Every
 * failure throws KDBizException carrying the node's 1-based line.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper.Token;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 公式语法转换：逐个节点检查 IF/THEN/ELSEIF/ELSE/ENDIF 结构及语句（RESULT = 表达式、
 * NUM|DATE|TEXT VR[变量] [= 表达式]、VR[变量] = 表达式、EXIT），把 XX[名称] 引用按公式信息中的目录
 * 解析为 XX[唯一编码]（BS[项].[属性]、SD[项].[属性]、BR[分级].[结果]），
 * 并写入节点的规整文本（formatNodeText）与唯一键文本（uniqueKey）。
 */
public class FormulaParseHelper {

    /** IF块中所处的位置 */
    private static final int COND = 0;
    /**
     * After THEN, statements, nested IFs, ELSEIF, ELSE or ENDIF may follow. After ELSE only ENDIF
     * can close the block, because ELSEIF and ELSE both need THEN_BODY on top.
     */
    private static final int THEN_BODY = 1;
    private static final int ELSE_BODY = 2;

    /**
     * Declared variables are compared by raw token text, so VR[a] and VR[ a ] count as different.
     */
    private final Set<String> variables = new HashSet<>(16);

    /**
     * The stack's top is the state of the innermost open IF. Trace: IF pushes COND; THEN turns it
     * into THEN_BODY; ELSEIF pops THEN_BODY and pushes COND; THEN gives THEN_BODY again; ELSE
     * gives ELSE_BODY; ENDIF pops, leaving the stack empty as the end check requires.
     */
    public void parse(FormulaInfo info) {
        Deque<Integer> blocks = new ArrayDeque<>();
        // This is the line of the last node seen, which the missing-ENDIF message reports.
        int lastLine = 0;
        for (OriginalNode node : info.getOriginalNodes()) {
            lastLine = node.getLineIndex();
            // Comment nodes bypass every check and keep their raw text as both normalized text and
            // unique key.
            if (node.isCommontNode()) {
                node.setFormatNodeText(node.getNodeText());
                node.setUniqueKey(node.getNodeText());
                continue;
            }
            List<Token> tokens = FormulaSplitHelper.split(node.getNodeText());
            Token first = tokens.get(0);
            // The state is peeked before any branch changes the stack, so the ENDIF and statement
            // checks see the innermost block.
            Integer state = blocks.peek();
            if (first.isKey(FormulaKeyEnum.IF) || first.isKey(FormulaKeyEnum.ELSEIF)) {
                // The condition reads as (ELSEIF and top not THEN_BODY) or a bare keyword. poll
                // runs only for ELSEIF and removes the THEN_BODY that COND replaces. An IF or
                // ELSEIF with no condition token fails.
                if (first.isKey(FormulaKeyEnum.ELSEIF) && !Integer.valueOf(THEN_BODY).equals(blocks.poll())
                    || tokens.size() < 2) {
                    throw error(node);
                }
                checkStatement(node, tokens);
                blocks.push(COND);
            } else if (first.isKey(FormulaKeyEnum.THEN)) {
                checkState(node, blocks, COND, THEN_BODY);
            } else if (first.isKey(FormulaKeyEnum.ELSE)) {
                checkState(node, blocks, THEN_BODY, ELSE_BODY);
            } else if (first.isKey(FormulaKeyEnum.ENDIF)) {
                // ENDIF needs an open block that has passed THEN. state is unboxed only after the
                // null test.
                if (state == null || state == COND) {
                    throw error(node);
                }
                blocks.pop();
            } else {
                // A statement between IF and its THEN is a syntax error.
                if (state != null && state == COND) {
                    throw error(node);
                }
                checkStatement(node, tokens);
            }
            // Structural nodes such as THEN or ENDIF are converted too, giving their keyword text.
            convert(info, node, tokens);
        }
        if (!blocks.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("第{0}行：IF缺少对应的ENDIF。", "FormulaParseHelper_1",
                "swc-hsas-business", lastLine + 1));
        }
    }

    /**
     * Replaces the top state: it must equal expected and becomes next. An empty stack or any other
     * state throws.
     */
    private static void checkState(OriginalNode node, Deque<Integer> blocks, int expected, int next) {
        Integer state = blocks.poll();
        if (state == null || state != expected) {
            throw error(node);
        }
        blocks.push(next);
    }

    /**
     * 语句：RESULT = 表达式；NUM|DATE|TEXT VR[变量] [= 表达式]；VR[变量] = 表达式；EXIT
     */
    private void checkStatement(OriginalNode node, List<Token> tokens) {
        // assign is the index where "=" must stand. -1 means no assignment is needed, and 0 marks
        // a shape that always fails.
        Token first = tokens.get(0);
        int assign;
        if (first.isKey(FormulaKeyEnum.IF) || first.isKey(FormulaKeyEnum.ELSEIF)) {
            assign = -1;
        } else if (first.isKey(FormulaKeyEnum.EXIT)) {
            // EXIT must stand alone; any following token gives 0 and fails.
            assign = tokens.size() == 1 ? -1 : 0;
        } else if (first.isKey(FormulaKeyEnum.RESULT)) {
            assign = 1;
        } else if (first.isKey(FormulaKeyEnum.NUM) || first.isKey(FormulaKeyEnum.DATE)
            || first.isKey(FormulaKeyEnum.TEXT)) {
            // A declaration needs a VR reference right after the type keyword.
            if (tokens.size() < 2 || !tokens.get(1).text.startsWith("VR[")) {
                throw error(node);
            }
            // The variable is registered before the reference scan below, so the declaring node's
            // own VR reference passes.
            variables.add(tokens.get(1).text);
            assign = tokens.size() == 2 ? -1 : 2;
        } else if (first.type == FormulaSplitHelper.REF && first.text.startsWith("VR[")) {
            assign = 1;
        } else {
            assign = 0;
        }
        // With assign > 0, "=" must sit at index assign and be followed by at least one token.
        // RESULT = 1 has assign 1 and size 3 and passes; RESULT = has size 2 and fails; NUM VR[a]
        // = 5 has assign 2 and size 4 and passes.
        if (assign == 0 || assign > 0 && (tokens.size() < assign + 2
            || !OperatorEnum.EQUAL.getAlias().equals(tokens.get(assign).text))) {
            throw error(node);
        }
        // depth counts the parenthesis operator aliases. It may never drop below zero and must end
        // at zero, so ")(" fails even though the counts match.
        int depth = 0;
        for (Token token : tokens) {
            if (token.type == FormulaSplitHelper.REF && token.text.startsWith("VR[") && !variables.contains(token.text)) {
                throw error(node);
            }
            depth += OperatorEnum.LEFT_PARENTHESIS.getAlias().equals(token.text) ? 1
                : OperatorEnum.RIGHT_PARENTHESIS.getAlias().equals(token.text) ? -1 : 0;
            if (depth < 0) {
                throw error(node);
            }
        }
        if (depth != 0) {
            throw error(node);
        }
    }

    /**
     * 生成节点的规整文本（词之间一个空格，括号与逗号紧贴）和唯一键文本
     */
    private static void convert(FormulaInfo info, OriginalNode node, List<Token> tokens) {
        StringBuilder format = new StringBuilder();
        StringBuilder unique = new StringBuilder();
        Token pre = null;
        for (Token token : tokens) {
            // No space goes before the first token, after "(", before ")" or ",", or before a "("
            // that follows a reference. So RESULT, =, SL[a], +, (, 1, ) gives "RESULT = SL[a] +
            // (1)".
            boolean glue = pre == null || "(".equals(pre.text) || ")".equals(token.text) || ",".equals(token.text)
                || "(".equals(token.text) && pre.type == FormulaSplitHelper.REF;
            if (!glue) {
                format.append(' ');
                unique.append(' ');
            }
            if (token.type == FormulaSplitHelper.REF) {
                // A reference is rebuilt with trimmed names in the normalized text and resolved to
                // unique codes in the key text.
                String[] ref = splitRef(token.text);
                format.append(joinRef(ref[0], ref[1], ref[2]));
                unique.append(toUniqueKey(info, node, ref));
            } else {
                format.append(token.text);
                unique.append(token.text);
            }
            pre = token;
        }
        node.setFormatNodeText(format.toString());
        node.setUniqueKey(unique.toString());
    }

    /**
     * XX[名称].[属性] 拆为 {XX, 名称, 属性或null}，名称去除首尾空白
     */
    private static String[] splitRef(String text) {
        // Uses the first "[" and "]"; anything after that "]" is taken as ".[prop]", so the
        // property starts three characters later and ends before the last character. SL[ a ] gives
        // {SL, a, null}, and BS[a].[ b ] gives {BS, a, b}.
        int open = text.indexOf('[');
        int close = text.indexOf(']');
        String prop = null;
        if (close + 1 < text.length()) {
            prop = text.substring(close + 3, text.length() - 1).trim();
        }
        return new String[] {text.substring(0, open), text.substring(open + 1, close).trim(), prop};
    }

    private static String joinRef(String prefix, String name, String prop) {
        String text = prefix + '[' + name + ']';
        return prop == null ? text : text + OperatorEnum.FULLSTOP.getAlias() + '[' + prop + ']';
    }

    private static String toUniqueKey(FormulaInfo info, OriginalNode node, String[] ref) {
        String prefix = ref[0];
        String name = ref[1];
        String prop = ref[2];
        // A variable keeps its trimmed name. A VR with a property finds no item map and fails
        // below.
        if ("VR".equals(prefix) && prop == null) {
            return joinRef(prefix, name, null);
        }
        if ("BR".equals(prefix)) {
            // 数据分级按“分级名称_结果名称”登记，引用写作 BR[分级].[结果]，唯一键为 BR[分级编码].[结果ID]
            if (prop == null) {
                // A BR reference without a result part fails.
                throw notFound(node, joinRef(prefix, name, null));
            }
            // The entry is looked up by "grading_result" in the data-grading map, and its
            // uniquecode and resultId form the key.
            Map<String, Object> result = find(info.getDmMap(), name + "_" + prop, node, joinRef(prefix, name, prop));
            return joinRef(prefix, (String) result.get("uniquecode"), (String) result.get("resultId"));
        }
        // Other prefixes resolve the name to its uniquecode in the item map for their prefix.
        Map<String, Map<String, Object>> itemMap = getItemMap(info, prefix);
        if (itemMap == null) {
            throw notFound(node, joinRef(prefix, name, prop));
        }
        // A missing item reports just its name, not the whole reference.
        String code = (String) find(itemMap, name, node, name).get("uniquecode");
        if (prop == null) {
            return joinRef(prefix, code, null);
        }
        Map<String, Object> property;
        if ("BS".equals(prefix)) {
            // BS properties are registered per item under "item_@_property", while SD properties
            // are looked up by property name alone. With item code C and property code P,
            // BS[x].[y] becomes BS[C].[P].
            property = find(info.getBsPropItemMap(), name + "_@_" + prop, node, prop);
        } else if ("SD".equals(prefix)) {
            property = find(info.getSdPropertyMap(), prop, node, prop);
        } else {
            // Properties resolve only for BS and SD, so any other prefix with a property fails.
            throw notFound(node, joinRef(prefix, name, prop));
        }
        return joinRef(prefix, code, (String) property.get("uniquecode"));
    }

    /**
     * VR, BR and unknown prefixes return null.
     */
    private static Map<String, Map<String, Object>> getItemMap(FormulaInfo info, String prefix) {
        switch (prefix) {
            case "SL":
                return info.getSlItemMap();
            case "SP":
                return info.getSpItemMap();
            case "BS":
                return info.getBsItemMap();
            case "FC":
                return info.getFcMap();
            case "FT":
                return info.getFtMap();
            case "AC":
                return info.getAcMap();
            case "SD":
                return info.getSdItemMap();
            default:
                return null;
        }
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> map, String key, OriginalNode node,
        String name) {
        // An absent map counts as a missing entry.
        Map<String, Object> value = map == null ? null : map.get(key);
        if (value == null) {
            throw notFound(node, name);
        }
        return value;
    }

    private static KDBizException notFound(OriginalNode node, String name) {
        // Line indexes are 0-based, so the messages add one.
        return new KDBizException(ResManager.loadKDString("第{0}行：“{1}”不存在或不可用。", "FormulaParseHelper_2",
            "swc-hsas-business", node.getLineIndex() + 1, name));
    }

    private static KDBizException error(OriginalNode node) {
        return new KDBizException(ResManager.loadKDString("第{0}行语法错误：{1}", "FormulaParseHelper_0",
            "swc-hsas-business", node.getLineIndex() + 1, node.getNodeText()));
    }
}
