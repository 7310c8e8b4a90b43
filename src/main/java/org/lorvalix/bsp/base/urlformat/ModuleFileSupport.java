/*
 * Builds a tree of module paths from the XML files collected by the base class. Each path
 * attribute of a module element under modules is split on "/" into one node per segment, and the
 * node for the last segment stores the path as its data. getModulePath walks this tree to find the
 * longest configured prefix of a URL. destroy resets both the tree and the flag, so the next
 * lookup reloads the files.
 */
package org.lorvalix.bsp.base.urlformat;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.lorvalix.bsp.base.file.AbstractFileSupport;
import org.lorvalix.bsp.base.file.bean.TreeNode;

/**
 * 提供对配置文件的访问
 * 
 * 测试用例的时候可以调用UrlFormatUtil.formatUrl(path)方法进行测试
 * 
 * 其中扫描的文件是AbstractFileSupport类中的指定的那些文件
 */
public class ModuleFileSupport extends AbstractFileSupport {
	
	//扫描出所有的module路径，用/分割形成一个TreeNode树
	private TreeNode<Object> modulesTree = new TreeNode<Object>();

	@Override
	protected void processFiles(File file) throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(file);
		// 获取modules/module下所有path属性对象
		List list = doc.selectNodes("//modules/module/@path");
		Iterator iter = list.iterator();
		
		// 产生TreeNode<Object> 树,key为URI中的相对路径,指向下一个相对路径
		while (iter.hasNext()) {
			String url = ((Attribute) iter.next()).getValue();
			
			//按/拆分成路径片段，例如abc/def拆分为abc和def
			String[] paths = url.split("/");
			
			int i = 0;
			TreeNode<Object> treeNode = modulesTree;
			
			//沿树查找已存在的部分
			for (i = 0; i < paths.length; i++) {
				String path = paths[i];
				TreeNode<Object> temp = treeNode.getChild(path);
				if (temp == null) {
					break;
				}
				treeNode = temp;
			}
			
			// 指定的URI中不存在的部分都封装成TreeNode加入树中
			for (; i < paths.length; i++) {
				String path = paths[i];
				TreeNode<Object> temp = new TreeNode<Object>();
				treeNode.addChild(path, temp);
				treeNode = temp;
			}
			// 标记已配置的module路径的末段
			treeNode.setData(url);
		}
	}

	// 返回url中与已配置的module路径相匹配的最长前缀，没有匹配时返回url的第一段
	public String getModulePath(String url) {
		// This loads lazily when afterPropertiesSet failed or after destroy; the flag check is
		// unsynchronized, but init itself is synchronized.
		if (!isInitialized) {
			init();
		}
		String[] paths = url.split("/");
		
		// 已匹配的部分，result为其中最长的已配置module路径
		String matched = "";
		String result = "";
		TreeNode<Object> treeNode = modulesTree;
		
		// 沿树逐段匹配
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			treeNode = treeNode.getChild(path);
			if (treeNode == null) {
				break;
			}
			matched += "/" + path;
			if (treeNode.getData() != null) {
				result = matched;
			}
		}
		
		// 没有匹配时取第一段，否则去掉开头的/
		if (result.equals("")) {
			result = paths[0];
		} else {
			result = result.substring(1);
		}

		return result;
	}
	
	
	public synchronized void destroy(){
		// The old tree is replaced wholesale rather than cleared.
		modulesTree = new TreeNode<Object>();
		isInitialized = false;
	}

}
