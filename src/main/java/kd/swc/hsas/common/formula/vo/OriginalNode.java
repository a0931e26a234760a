/*
 * Serializable bean for one statement node of a formula. The raw text, line index and comment flag
 * come from the three-argument constructor or from setters. formatNodeText and uniqueKey stay null
 * until the parsing step calls their setters, so anything reading those two must run after
 * parsing.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;

/**
 * 公式的一个语句节点：IF/ELSEIF 及其条件、THEN、ELSE、ENDIF、一条语句或一段注释
 */
public class OriginalNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 原始文本 */
    private String nodeText;
    /** 规整后的文本（名称去除多余空白），解析后设置 */
    private String formatNodeText;
    /** 名称替换为唯一编码后的文本，解析后设置 */
    private String uniqueKey;
    /** 所在行号（从0开始） */
    private int lineIndex;
    /** 是否注释 */
    private boolean commontNode;

    /**
     * Leaves every field at its default: null texts, index 0 and not a comment.
     */
    public OriginalNode() {
    }

    /**
     * Sets only the three values known when the text is split into nodes; the two derived texts
     * remain null here.
     */
    public OriginalNode(String nodeText, int lineIndex, boolean commontNode) {
        this.nodeText = nodeText;
        this.lineIndex = lineIndex;
        this.commontNode = commontNode;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getFormatNodeText() {
        return formatNodeText;
    }

    public void setFormatNodeText(String formatNodeText) {
        this.formatNodeText = formatNodeText;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public boolean isCommontNode() {
        return commontNode;
    }

    public void setCommontNode(boolean commontNode) {
        this.commontNode = commontNode;
    }
}
