/*
 * Builds a tree keyed by URL segment from the permit/policy elements of each file handed to
 * processFiles. Each node holds a PermitData. isPermit walks the URL's segments down from the
 * root, and any matched node that denies the user type denies the whole URL. Loading happens
 * through init on first use, and destroy empties the tree so the next check reloads it.
 */
package org.lorvalix.bsp.permit.pdp;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.lorvalix.bsp.base.file.AbstractFileSupport;
import org.lorvalix.bsp.base.file.bean.TreeNode;
import org.lorvalix.bsp.permit.pdp.bean.PermitData;

/**
 * 路径选型辅助类，负责读取permit-policy data，以树形结构保存，
 * 并提供判断资源路径访问权限的方法（isPermit(String userType, String url)）。
 */
public class PermitFileSupport extends AbstractFileSupport {

	private TreeNode<PermitData> permitTree = new TreeNode<PermitData>();
	
	public synchronized void destroy() {
    	// A fresh empty tree plus the cleared flag makes the next isPermit call run init again.
    	permitTree = new TreeNode<PermitData>();
    	isInitialized = false;
	}

	/**
	 * 判断用户类型对目标资源的访问权限。
	 * @param userType 用户类型
	 * @param url 目标资源。如：/bsp/permitmanage/permit/index.jsp
	 * @return boolean
	 */
	public boolean isPermit(String userType, String url) {
		if (!isInitialized) {
			init();
		}
		// For example, bsp/permitmanage/permit/index.jsp splits into bsp, permitmanage, permit and
		// index.jsp. A leading slash would add an empty first segment.
		String[] paths = url.split("/");
		TreeNode<PermitData> treeNode = permitTree;
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			treeNode = treeNode.getChild(path);
			if (treeNode == null) {
				// Segments below the deepest configured node go unchecked, so a policy on bsp
				// covers everything beneath it. A first segment with no match allows the URL.
				break;
			}
			// Every matched ancestor must allow, so a deny at any level wins.
			if (!isPermit(userType, treeNode)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isPermit(String userType, TreeNode<PermitData> treeNode){
		boolean result = false;
		PermitData data = treeNode.getData();
		// A locked node admits only listed types, and an unlocked node bars only listed types. For
		// example, locked with {admin} gives admin true and guest false.
		if(data.isLocked()){
			if(data.inPermitList(userType)){
				result = true;
			}
		}else{
			if(!data.inPermitList(userType)){
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void processFiles(File file) throws Exception {
		
		SAXReader reader = new SAXReader();
		Document doc = reader.read(file);
		// Matches policy elements anywhere under a permit element.
		List list = doc.selectNodes("//permit/policy");
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();

			// 读取授权资源路径；
			String url = element.attributeValue("path");
			String[] paths = url.split("/");
			int i = 0;
			TreeNode<PermitData> treeNode = permitTree;
			// This walk finds the deepest existing node for the path and leaves i at the first
			// missing segment, which the next loop creates.
			for (i = 0; i < paths.length; i++) {
				String path = paths[i];
				TreeNode<PermitData> temp = treeNode.getChild(path);
				if (temp == null) {
					break;
				}
				treeNode = temp;
			}
			for (; i < paths.length; i++) {
				String path = paths[i];
				// A created node starts unlocked with an empty list, so it allows every type until
				// some policy for that path sets it.
				TreeNode<PermitData> temp = new TreeNode<PermitData>(new PermitData());
				treeNode.addChild(path, temp);
				treeNode = temp;
			}
			// When policies repeat a path, they share this node: the lock flag is overwritten and
			// the type lists are merged.
			PermitData data = treeNode.getData();

			// 读取该资源路径的授权状态（是否锁定）；
			String islocked = element.attributeValue("islocked");
			// A missing islocked attribute parses as false, so the node is unlocked.
			data.setLocked(Boolean.parseBoolean(islocked));

			// 读取该资源路径列出的用户类型；
			List roles = element.elements("userType");
			for (Iterator iterator = roles.iterator(); iterator.hasNext();) {
				Element role = (Element) iterator.next();
				// 如果存在islocked属性，且该属性值与policy的islocked属性值相同，则不将该类型加入列表。
				if(role.attributeValue("islocked") != null && role.attributeValue("islocked").equals(islocked)){
					// A userType whose own islocked equals the policy's islocked is left out of
					// the list.
					continue;
				}
				data.addPermitList(role.attributeValue("id"));
			}
		}

	}
}
