/*
 * Builds a tree of nodes that carry display and lookup strings, a level number and a link to their
 * parent. Children live in a list that starts null, so setChildren must run before addChild,
 * hasChildren or either search can see any child. Both searches walk the tree depth-first and lock
 * each children list they scan.
 */
package com.garrevan.lib.device;

import java.util.List;

public class TreeNode {
	
	/**
	 * This list object also serves as the lock for addChild and for both searches.
	 */
	private List<TreeNode> children;

	private String title;

	private String code;

	private String value;

	private String path;

	private String url;

	private String icon;
	
	private String summary;
	
	public int level;

	private TreeNode parent;

	private String extra;

	private String remark;

	public void setLevel(int level) {
		this.level = level;
	}
	
	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public TreeNode getParent() {
		return this.parent;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return this.icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSummary() {
		return this.summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Searches the given node's subtree, not this node's, and returns the first match in
	 * pre-order. A null summary or node, or a node with no list, returns null.
	 */
	public TreeNode findNodeBySummary(String summary, TreeNode node) {
		if (summary == null || node == null || node.children == null)
			return null;
		// The parent's lock is held while recursing, so locks are taken from parent to child down
		// the path.
		synchronized (node.children) {
			for (TreeNode child : node.children) {
				if (summary.equals(child.getSummary()))
					return child;
				TreeNode tmpNode = child.findNodeBySummary(summary, child);
				if (tmpNode != null)
					return tmpNode;
			}
		}
		return null;
	}

	// Depth-first search for the node whose value, path, url and icon joined together equal the key.
	public TreeNode findNodeByKey(String key, TreeNode node) {
		// A null part joins as the text "null": value "a", path null, url "b" and icon "c" match
		// the key "anullbc". A null key fails as soon as one child is checked.
		if (node.children != null) {
			synchronized (node.children) {
				for (TreeNode child : node.children) {
					if (key.equals(child.getValue() + child.getPath() + child.getUrl() + child.getIcon()))
						return child;
					TreeNode tmpNode = child.findNodeByKey(key, child);
					if (tmpNode != null)
						return tmpNode;
				}
			}
		}
		return null;
	}

	public void setChildren(List<TreeNode> nodeList) {
		this.children = nodeList;
	}
	
	public void addChild(TreeNode node) {
		// If no list has been set, the node is dropped without any error.
		if (this.children != null) {
			synchronized (this.children) {
				this.children.add(node);
			}
		}
	}

	public boolean hasChildren() {
		// This returns true even when the list is empty.
		return this.children != null;
	}

	public boolean isLeaf() {
		// This checks only level, not whether children exist.
		return this.level == 1;
	}
}
