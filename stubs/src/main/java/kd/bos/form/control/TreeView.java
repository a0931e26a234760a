/*
 * Stand-in for the platform's TreeView: a tree control of a page. It keeps its root nodes, the
 * checked node ids and the selected nodes (its TreeState), and records the node shown, focused and
 * clicked last and the nodes updated.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<Map<String, Object>> selected = new ArrayList<>();
    private final List<TreeNode> updated = new ArrayList<>();
    private String shownNodeId;
    private TreeNode focusedNode;
    private String clickedNodeId;

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void showNode(String nodeId) {
        shownNodeId = nodeId;
    }

    public String getShownNodeId() {
        return shownNodeId;
    }

    public void focusNode(TreeNode node) {
        focusedNode = node;
    }

    public TreeNode getFocusedNode() {
        return focusedNode;
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public void updateNode(TreeNode node) {
        updated.add(node);
    }

    public List<TreeNode> getUpdatedNodes() {
        return updated;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clickedNodeId = nodeId;
    }

    public String getClickedNodeId() {
        return clickedNodeId;
    }

    /** Selects a node as the user would (its id, parentid and text). */
    public void selectNode(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        selected.add(map);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The checked and selected nodes of the tree. */
    public class TreeState {

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return new ArrayList<>(selected);
        }
    }
}
