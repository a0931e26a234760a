/*
 * getOriginalNodes tokenizes the whole text once with split and groups the tokens into nodes by
 * the line each one starts on. FormulaParseHelper later calls split again on each node's text.
 * Token offsets point into the original text, so a node's text is cut from it and keeps its own
 * spacing within a line.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 分割公式内容：先把公式文本切成词（关键字、XX[名称]引用及其.[属性]、运算符、数字、"字符串"、注释），
 * 再按语句组成节点：IF/ELSEIF 连同其条件到 THEN 为一个节点；THEN、ELSE、ENDIF 各为一个节点；
 * 其余内容每行一条语句；// 与 块注释 各为一个注释节点。节点记录其首个词所在的行号（从0开始）。
 */
public class FormulaSplitHelper {

    /** 词的类型 */
    static final int WORD = 0;
    static final int REF = 1;
    static final int NUMBER = 2;
    static final int STRING = 3;
    /**
     * OPERATOR also covers parentheses, commas and any other single character not claimed by an
     * earlier rule.
     */
    static final int OPERATOR = 4;
    static final int COMMENT = 5;

    /** 公式中的一个词 */
    static class Token {
        final int type;
        final String text;
        /**
         * start and end are half-open character offsets into the text given to split;
         * getOriginalNodes cuts node text with them.
         */
        final int start;
        final int end;
        /**
         * The 0-based line on which the token starts.
         */
        final int line;

        Token(int type, String text, int start, int end, int line) {
            this.type = type;
            this.text = text;
            this.start = start;
            this.end = end;
            this.line = line;
        }

        /**
         * Only WORD tokens match, by exact case-sensitive comparison with the enum code, so
         * references never count as keywords.
         */
        boolean isKey(FormulaKeyEnum key) {
            return type == WORD && key.getCode().equals(text);
        }
    }

    public List<OriginalNode> getOriginalNodes(String originalCode) {
        List<OriginalNode> nodes = new ArrayList<>(16);
        // Null or blank text gives an empty list.
        if (originalCode == null || originalCode.trim().isEmpty()) {
            return nodes;
        }
        List<Token> tokens = split(originalCode);
        // clauseStart -1 means no open clause; clauseEnd is the end offset of the clause's last
        // token.
        int clauseStart = -1;
        int clauseEnd = -1;
        int clauseLine = 0;
        int lastLine = 0;
        Token last = null;
        // This is true while the open clause began with IF or ELSEIF. That suspends line-based
        // splitting until THEN, ELSE, ENDIF, a comment or a new IF closes the clause.
        boolean condition = false;
        for (Token token : tokens) {
            boolean structKey = token.isKey(FormulaKeyEnum.THEN) || token.isKey(FormulaKeyEnum.ELSE)
                || token.isKey(FormulaKeyEnum.ENDIF);
            boolean condKey = token.isKey(FormulaKeyEnum.IF) || token.isKey(FormulaKeyEnum.ELSEIF);
            // 语句在行尾结束（行尾为运算符时续到下一行），条件到THEN结束
            boolean newStatement = clauseStart >= 0 && !condition && token.line != lastLine
                && !(last.type == OPERATOR && !")".equals(last.text));
            // Comments, structural keywords and condition keywords always close the open clause
            // first.
            if (token.type == COMMENT || structKey || condKey || newStatement) {
                addNode(nodes, originalCode, clauseStart, clauseEnd, clauseLine);
                clauseStart = -1;
                condition = false;
            }
            // Comments and THEN, ELSE and ENDIF become nodes of their own, carrying the token text
            // and the comment flag.
            if (token.type == COMMENT || structKey) {
                nodes.add(new OriginalNode(token.text, token.line, token.type == COMMENT));
                continue;
            }
            // The first token of a clause fixes both its text start and its reported line.
            if (clauseStart < 0) {
                clauseStart = token.start;
                clauseLine = token.line;
                condition = condKey;
            }
            clauseEnd = token.end;
            lastLine = token.line;
            last = token;
        }
        // Flushes the clause still open at the end of the text.
        addNode(nodes, originalCode, clauseStart, clauseEnd, clauseLine);
        return nodes;
    }

    private static void addNode(List<OriginalNode> nodes, String code, int start, int end, int line) {
        if (start < 0) {
            return;
        }
        // 跨行的条件合并为一行
        String text = code.substring(start, end).replaceAll("\\s*[\\r\\n]+\\s*", " ");
        nodes.add(new OriginalNode(text, line, false));
    }

    /**
     * 把公式文本切成词
     */
    static List<Token> split(String code) {
        List<Token> tokens = new ArrayList<>(32);
        int line = 0;
        int len = code.length();
        int pos = 0;
        while (pos < len) {
            char ch = code.charAt(pos);
            int start = pos;
            // Only \n advances the line count; \r is skipped as whitespace.
            if (ch == '\n') {
                line++;
                pos++;
            } else if (Character.isWhitespace(ch)) {
                pos++;
            } else if (code.startsWith("//", pos)) {
                // A line comment runs up to but not including the next \n, or to the end of the
                // text, and is stored trimmed.
                pos = code.indexOf('\n', pos);
                pos = pos < 0 ? len : pos;
                tokens.add(new Token(COMMENT, code.substring(start, pos).trim(), start, pos, line));
            } else if (code.startsWith("/*", pos)) {
                // A block comment without its closing mark throws through closeAt. Lines inside it
                // are added afterwards so later tokens keep the right line.
                pos = closeAt(code, "*/", pos + 2, line);
                tokens.add(new Token(COMMENT, code.substring(start, pos), start, pos, line));
                line += countLines(code, start, pos);
            } else if (ch == '"') {
                // A string ends at the next quote, with no escape handling, and may span lines.
                pos = closeAt(code, "\"", pos + 1, line);
                tokens.add(new Token(STRING, code.substring(start, pos), start, pos, line));
                line += countLines(code, start, pos);
            } else if (ch == '.' && pos + 1 < len && code.charAt(pos + 1) == '[') {
                pos = refEnd(code, pos + 1, line);
                tokens.add(new Token(REF, code.substring(start, pos), start, pos, line));
            } else if (Character.isDigit(ch) || ch == '.') {
                while (pos < len && (Character.isDigit(code.charAt(pos)) || code.charAt(pos) == '.')) {
                    pos++;
                }
                tokens.add(new Token(NUMBER, code.substring(start, pos), start, pos, line));
            } else if (Character.isLetter(ch) || ch == '_') {
                while (pos < len && (Character.isLetterOrDigit(code.charAt(pos)) || code.charAt(pos) == '_')) {
                    pos++;
                }
                if (pos < len && code.charAt(pos) == '[') {
                    pos = refEnd(code, pos, line);
                    tokens.add(new Token(REF, code.substring(start, pos), start, pos, line));
                } else {
                    tokens.add(new Token(WORD, code.substring(start, pos), start, pos, line));
                }
            } else {
                String two = pos + 1 < len ? code.substring(pos, pos + 2) : "";
                // Only <=, >= and != are read as two-character operators; every other character,
                // "=" included, is a token of its own.
                pos += "<=".equals(two) || ">=".equals(two) || "!=".equals(two) ? 2 : 1;
                tokens.add(new Token(OPERATOR, code.substring(start, pos), start, pos, line));
            }
        }
        return tokens;
    }

    /**
     * 引用 XX[名称] 的结束位置，紧跟的 .[属性] 属于同一个引用
     */
    private static int refEnd(String code, int bracket, int line) {
        // For BS[a].[b], the first closeAt ends after "a]", and since ".[" follows at once, the
        // second ends after "b]". A space before the "." splits the property off.
        int pos = closeAt(code, "]", bracket + 1, line);
        if (code.startsWith(".[", pos)) {
            pos = closeAt(code, "]", pos + 2, line);
        }
        return pos;
    }

    private static int closeAt(String code, String close, int from, int line) {
        // Returns the offset just past the closing text. The error reports the line where the
        // opening token started.
        int index = code.indexOf(close, from);
        if (index < 0) {
            throw new KDBizException(ResManager.loadKDString("第{0}行缺少“{1}”。", "FormulaSplitHelper_0",
                "swc-hsas-business", line + 1, close));
        }
        return index + close.length();
    }

    /**
     * Counts \n in the half-open range.
     */
    private static int countLines(String code, int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++) {
            if (code.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }
}
