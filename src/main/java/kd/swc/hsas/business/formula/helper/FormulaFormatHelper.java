/*
 * Lays out a tokenized IF/THEN/ELSEIF/ELSE/ENDIF formula as indented text. createFormulaNodeTree
 * walks the OriginalNode list once and builds a tree of FormulaNode. In that tree, next chains
 * lines at one indentation, children hold lines one level deeper, and parent links let the builder
 * climb out when a branch ends. parseNodeTree then walks the tree depth first, writing one token
 * per line with four spaces per level. All methods are static, and the tree lives only for one
 * formatFormula call.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 格式化公式内容：主要确定缩进（采取四个空格方式）
 */
public class FormulaFormatHelper {

    // 语法转换：确定缩进结构
    /**
     * The type Formula node.
     */
    static class FormulaNode {
        /**
         * The builder only adds a token to an empty node or to a node it has just created, so each
         * node holds at most one token.
         */
        private List<OriginalNode> nodeList = null;
        /**
         * The line written after this node and its whole child subtree, at the same indentation.
         */
        private FormulaNode next = null;
        /**
         * The enclosing node whose children hold this line; the builder climbs it to leave a
         * branch. Null means top level.
         */
        private FormulaNode parent = null;
        /**
         * These lines are printed one step deeper. Only THEN or ELSE nodes get a child: the empty
         * placeholder that starts their body.
         */
        private List<FormulaNode> childFormulaNodeList = null;

        /**
         * Gets node list.
         *
         * @return the node list
         */
        public List<OriginalNode> getNodeList() {
            return nodeList;
        }

        /**
         * Sets node list.
         *
         * @param nodeList the node list
         */
        public void setNodeList(List<OriginalNode> nodeList) {
            this.nodeList = nodeList;
        }

        /**
         * Gets next.
         *
         * @return the next
         */
        public FormulaNode getNext() {
            return next;
        }

        /**
         * Sets next.
         *
         * @param next the next
         */
        public void setNext(FormulaNode next) {
            this.next = next;
        }

        /**
         * Gets child formula node list.
         *
         * @return the child formula node list
         */
        public List<FormulaNode> getChildFormulaNodeList() {
            return childFormulaNodeList;
        }

        /**
         * Instantiates a new Formula node.
         */
        public FormulaNode() {
            nodeList = new ArrayList<>(10);
            childFormulaNodeList = new ArrayList<>(10);
        }

        /**
         * Sets child formula node list.
         *
         * @param childFormulaNodeList the child formula node list
         */
        public void setChildFormulaNodeList(List<FormulaNode> childFormulaNodeList) {
            this.childFormulaNodeList = childFormulaNodeList;
        }

        /**
         * Add origin node.
         *
         * @param node the node
         */
        public void addOriginNode(OriginalNode node) {
            this.nodeList.add(node);
        }

        /**
         * Add child formula node.
         *
         * @param node the node
         */
        public void addChildFormulaNode(FormulaNode node) {
            this.childFormulaNodeList.add(node);
        }

        /**
         * Gets parent.
         *
         * @return the parent
         */
        public FormulaNode getParent() {
            return parent;
        }

        /**
         * Sets parent.
         *
         * @param parent the parent
         */
        public void setParent(FormulaNode parent) {
            this.parent = parent;
        }
    }

    /**
     * 常量设置：主要定义常见的字符串或字符
     */
    private static final String DOUBLE_SPACE = "    ";
    /**
     * The constant SINGLE_SPACE.
     */
    private static final char SINGLE_SPACE = ' ';
    /**
     * The constant LINE_BREAK.
     */
    private static final char LINE_BREAK = '\n';

    /**
     * Format formula string.
     *
     * @param nodeList the node list
     * @return the string
     */
    public static String formatFormula(List<OriginalNode> nodeList) {
        // A null or empty list gives null rather than an empty string.
        if (CollectionUtils.isEmpty(nodeList)) {
            return null;
        }
        FormulaNode nodeTree = createFormulaNodeTree(nodeList);
        return parseNodeTree(nodeTree);
    }

    /**
     * Create formula node tree formula node.
     *
     * @param nodeList the node list
     * @return the formula node
     */
    private static FormulaNode createFormulaNodeTree(List<OriginalNode> nodeList) {
        // The head starts empty and parentless. The first token fills it, and it is returned as
        // the start of the top-level chain.
        FormulaNode head = createNewNode(null, null);
        FormulaNode currentNode = head;

        for (int index = 0; index < nodeList.size(); index++) {
            OriginalNode node = nodeList.get(index);
            String nodeText = node.getNodeText();
            // ELSEIF is caught here before the THEN/ELSE branch, since it also starts with ELSE.
            if (nodeText.startsWith("IF")
                || nodeText.startsWith("ELSEIF")) {
                // 逻辑处理
                if (CollectionUtils.isEmpty(currentNode.getNodeList())) {
                    // 第一次添加数据
                    currentNode.addOriginNode(node);
                } else {
                    // A new IF follows the current line at the same level. An ELSEIF is instead
                    // chained after the THEN that owns the current body and takes that THEN's
                    // parent. Example: in IF a THEN x ELSEIF b, x sits under THEN, so ELSEIF
                    // becomes THEN.next with a null parent and prints at column 0.
                    FormulaNode newNode = createNewNode(node, null);
                    FormulaNode parentNode = currentNode.getParent();
                    if (nodeText.startsWith("ELSEIF")) {
                        // elseif的处理结构与IF不一样，避免重复缩进，else可不做处理，因为else的缩进在对then的处理中已经做过了
                        parentNode = parentNode != null ? parentNode.getParent() : null;
                        currentNode.getParent().setNext(newNode);
                    } else {
                        currentNode.setNext(newNode);
                    }
                    newNode.setParent(parentNode);
                    currentNode = newNode;
                }
            } else if (nodeText.startsWith("THEN")
                || nodeText.startsWith("ELSE")) {
                // Only an exact ELSE climbs out of the body. It becomes next of the THEN owning
                // the current body and takes that THEN's parent, so it lines up with the THEN.
                if (CollectionUtils.isEmpty(currentNode.getNodeList())) {
                    // 第一次添加数据
                    currentNode.addOriginNode(node);
                } else {
                    FormulaNode newNode = createNewNode(node, null);
                    FormulaNode parentNode = currentNode.getParent();
                    if (SWCStringUtils.equals(nodeText, "ELSE")) {
                        parentNode.setNext(newNode);
                        parentNode = parentNode.getParent();
                    } else {
                        currentNode.setNext(newNode);
                    }
                    newNode.setParent(parentNode);
                    currentNode = newNode;
                }

                // Every THEN or ELSE gets an empty child placeholder, and building moves into it.
                // The following tokens are therefore indented one step under it until ENDIF climbs
                // back out.
                FormulaNode newNode = createNewNode(null, currentNode);
                currentNode.addChildFormulaNode(newNode);
                currentNode = newNode;
            } else if (nodeText.startsWith("ENDIF")) {
                // ENDIF climbs two levels: the body line's parent is the THEN or ELSE, whose
                // parent is the ENDIF's level. ENDIF is chained as next of that THEN or ELSE, so
                // it prints at the same column.
                FormulaNode newNode = createNewNode(node, currentNode.getParent().getParent());
                currentNode = currentNode.getParent();
                currentNode.setNext(newNode);
                currentNode = newNode;
                // An empty placeholder is prepared for the next token. If that token starts with
                // ELSE, the ENDIF closed an IF nested in a THEN body, so the placeholder goes
                // after that THEN, one level up. The ELSE token then fills it through the
                // empty-node branch. Example: IF a THEN IF b THEN x ENDIF ELSE y ENDIF puts the
                // ELSE at column 0.
                if (index + 1 < nodeList.size()) {
                    // 判断下一个是ELSE
                    OriginalNode nextNode = nodeList.get(index + 1);
                    if (nextNode.getNodeText().startsWith("ELSE")
                        || nextNode.getNodeText().startsWith("ELSEIF")) {
                        newNode = createNewNode(null, currentNode.getParent().getParent());
                        currentNode.getParent().setNext(newNode);
                    } else {
                        newNode = createNewNode(null, currentNode.getParent());
                        currentNode.setNext(newNode);
                    }
                } else {
                    newNode = createNewNode(null, currentNode.getParent());
                    currentNode.setNext(newNode);
                }
                currentNode = newNode;
            } else {
                // Any other token fills an empty placeholder, or is chained as next at the current
                // level with the same parent.
                if (CollectionUtils.isEmpty(currentNode.getNodeList())) {
                    // 第一次添加数据
                    currentNode.addOriginNode(node);
                } else {
                    FormulaNode newNode = createNewNode(node, currentNode.getParent());
                    currentNode.setNext(newNode);
                    currentNode = newNode;
                }
            }
        }
        return head;
    }

    /**
     * Create new node formula node.
     *
     * @param node   the node
     * @param parent the parent
     * @return the formula node
     */
    private static FormulaNode createNewNode(OriginalNode node, FormulaNode parent) {
        FormulaNode newNode = new FormulaNode();
        if (node != null) {
            newNode.addOriginNode(node);
        }
        newNode.setParent(parent);
        return newNode;
    }

    /**
     * Parse node tree string.
     *
     * @param formulaNode the formula node
     * @return the string
     */
    private static String parseNodeTree(FormulaNode formulaNode) {
        StringBuilder formatCodeBuilder = new StringBuilder();
        doTransferNodeTree(formulaNode, "", formatCodeBuilder);
        // Drops the line break written after the last token. An IF, THEN, ELSE or plain first
        // token always lands in the head, so at least one line exists then.
        return formatCodeBuilder.deleteCharAt(formatCodeBuilder.length() - 1).toString();
    }

    /**
     * Do transfer node tree.
     *
     * @param formulaNode       the formula node
     * @param prix              the prix
     * @param formatCodeBuilder the format code builder
     */
    private static void doTransferNodeTree(FormulaNode formulaNode, String prix, StringBuilder formatCodeBuilder) {
        // Each node writes its own line, then its children one step deeper, then its next sibling
        // at the same prefix. An empty node, such as a trailing placeholder that was never filled,
        // ends that chain.
        if (formulaNode != null && !CollectionUtils.isEmpty(formulaNode.getNodeList())) {
            formatCodeBuilder.append(transferOriginNodeList(formulaNode.getNodeList(), prix));
            List<FormulaNode> childNodeList = formulaNode.getChildFormulaNodeList();
            if (childNodeList != null) {
                for (FormulaNode childNode : childNodeList) {
                    doTransferNodeTree(childNode, prix + DOUBLE_SPACE, formatCodeBuilder);
                }
            }
            if (formulaNode.getNext() != null) {
                doTransferNodeTree(formulaNode.getNext(), prix, formatCodeBuilder);
            }
        }
    }

    /**
     * Transfer origin node list string.
     *
     * @param originalNodeList the original node list
     * @param prix             the prix
     * @return the string
     */
    private static String transferOriginNodeList(List<OriginalNode> originalNodeList, String prix) {
        if (CollectionUtils.isEmpty(originalNodeList)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<OriginalNode> iterator = originalNodeList.iterator();
        OriginalNode node;
        while (iterator.hasNext()) {
            node = iterator.next();
            // Comment nodes are written at column 0 without the prefix. Every token ends with a
            // line break.
            if (!node.isCommontNode()) {
                stringBuilder.append(prix);
            }
            stringBuilder.append(node.getNodeText());
            stringBuilder.append(LINE_BREAK);
        }

        return stringBuilder.toString();
    }

}
