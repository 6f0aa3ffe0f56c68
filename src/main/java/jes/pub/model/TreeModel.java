package jes.pub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A tree, written as JSON as the array of its root nodes (each with its children).
 */
public class TreeModel {

	private final List<TreeNodeModel> nodes = new ArrayList<TreeNodeModel>();
	private final Map<String, TreeNodeModel> byId = new HashMap<String, TreeNodeModel>();

	/**
	 * Puts the node under the node of id parentId, or at the root for null. A parent that is not in
	 * the tree also puts it at the root, so no node is lost.
	 */
	public void addNode(TreeNodeModel node, String parentId) {
		TreeNodeModel parent = parentId == null ? null : byId.get(parentId);
		if (parent == null) {
			nodes.add(node);
		} else {
			parent.addChild(node);
		}
		if (node.getId() != null) {
			byId.put(node.getId(), node);
		}
	}

	@JsonValue
	public List<TreeNodeModel> getNodes() {
		return nodes;
	}
}
