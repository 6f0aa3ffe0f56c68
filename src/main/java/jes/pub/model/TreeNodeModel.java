/*
 * Nodes are built through setters, but children are appended only through the package-private
 * addChild, which TreeModel.addNode calls, so the tree's shape is decided there. Jackson writes
 * properties through the getters.
 */
package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A tree node as JSON: id, text, iconCls, leaf, children and free fields other, other1..other5 that
 * the pages read (unset ones are left out).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeNodeModel {

	private String id;
	private String text;
	private String iconCls;
	/**
	 * Boxed so that null means never set, letting isLeaf fall back to the children.
	 */
	private Boolean leaf;
	/**
	 * Stays null until the first addChild, so a node that never gets a child has no children key
	 * in its JSON.
	 */
	private List<TreeNodeModel> children;
	private String other;
	private String other1;
	private String other2;
	private String other3;
	private String other5;

	/** As set, else a leaf while it has no children. */
	public boolean isLeaf() {
		// With leaf unset and children null this gives true; after one addChild it gives false;
		// setLeaf(true) wins even when children exist. It returns a primitive, so the leaf key is
		// always written despite NON_NULL.
		return leaf != null ? leaf : children == null || children.isEmpty();
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public List<TreeNodeModel> getChildren() {
		return children;
	}

	/**
	 * Creates the list on first use, so the empty-list case is never written out.
	 */
	void addChild(TreeNodeModel child) {
		if (children == null) {
			children = new ArrayList<TreeNodeModel>();
		}
		children.add(child);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getOther1() {
		return other1;
	}

	public void setOther1(String other1) {
		this.other1 = other1;
	}

	public String getOther2() {
		return other2;
	}

	public void setOther2(String other2) {
		this.other2 = other2;
	}

	public String getOther3() {
		return other3;
	}

	public void setOther3(String other3) {
		this.other3 = other3;
	}

	public String getOther5() {
		return other5;
	}

	public void setOther5(String other5) {
		this.other5 = other5;
	}
}
