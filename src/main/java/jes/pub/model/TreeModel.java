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

	/** Root nodes by the id of the parent they name, until a node of that id is added. */
	private final Map<String, List<TreeNodeModel>> waiting = new HashMap<String, List<TreeNodeModel>>();

	/**
	 * Puts the node under the node of id parentId, or at the root for null. A parent that is not in
	 * the tree yet puts it at the root until the parent is added, whatever the order of the nodes;
	 * one never added leaves it there, so no node is lost.
	 */
	public void addNode(TreeNodeModel node, String parentId) {
		TreeNodeModel parent = parentId == null ? null : byId.get(parentId);
		if (parent == null) {
			nodes.add(node);
			if (parentId != null && !parentId.equals(node.getId())) {
				if (!waiting.containsKey(parentId)) {
					waiting.put(parentId, new ArrayList<TreeNodeModel>());
				}
				waiting.get(parentId).add(node);
			}
		} else {
			parent.addChild(node);
		}
		if (node.getId() != null) {
			byId.put(node.getId(), node);
			List<TreeNodeModel> children = waiting.remove(node.getId());
			if (children != null) {
				nodes.removeAll(children);
				for (TreeNodeModel child : children) {
					node.addChild(child);
				}
			}
		}
	}

	@JsonValue
	public List<TreeNodeModel> getNodes() {
		return nodes;
	}
}
