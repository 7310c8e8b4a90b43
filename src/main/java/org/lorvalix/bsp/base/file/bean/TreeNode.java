/*
 * Generic tree node that holds optional data and keeps its children in a HashMap keyed by a single
 * path segment. Adding a child under a key that already exists replaces the whole previous
 * subtree.
 */
package org.lorvalix.bsp.base.file.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 有子元素的节点，子节点以路径片段为key
 * 
 * @param <E>
 *            节点上的数据
 */
public class TreeNode<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private E data;

	// 子节点的路径为key
	private Map<String, TreeNode<E>> subNode = new HashMap<String, TreeNode<E>>();

	public TreeNode() {
	}

	public TreeNode(E data) {
		this();
		this.data = data;
	}

	public E getData() {
		return data;
	}

	public void setData(E data) {
		this.data = data;
	}

	// 根据指定的路径，得到下一个子节点
	public TreeNode<E> getChild(String path) {
		return subNode.get(path);
	}

	// 将path对应的子节点node添加到Map中去
	public void addChild(String path, TreeNode<E> node) {
		subNode.put(path, node);
	}

}
