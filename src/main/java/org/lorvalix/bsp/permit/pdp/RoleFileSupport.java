/*
 * Loads RoleData beans from Spring XML bean files into a map keyed by bean name. isPermit looks up
 * the user type's entry and checks deny prefixes before permit prefixes. A user type with no bean
 * is allowed everywhere, and destroy clears the map so the next check reloads it.
 */
package org.lorvalix.bsp.permit.pdp;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentException;
import org.lorvalix.bsp.base.file.AbstractFileSupport;
import org.lorvalix.bsp.permit.pdp.bean.RoleData;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * 角色选型辅助类，负责读取用户类型角色策略文件，保存在map中，
 * 并提供判断资源路径访问权限的方法（isPermit(String userType, String url)）。
 */
public class RoleFileSupport extends AbstractFileSupport {
	
	private Map<String, RoleData> beanMap = new HashMap<String, RoleData>();
	
	public synchronized void destroy() {
    	beanMap.clear();
    	isInitialized = false;
	}
	
	/**
	 * 判断用户类型对目标资源的访问权限。
	 * @param userType 用户类型
	 * @param url 目标资源。如：/bsp/permitmanage/permit/index.jsp
	 * @return boolean
	 */
	public boolean isPermit(String userType, String url){
		
		if(!isInitialized){
			init();
		}
		
		// The bean name is role. plus the user type, so admin looks up role.admin.
		RoleData role = beanMap.get("role." + userType);
		if(role == null){
			return true;
		}
		// 判断用户类型是否被禁止；
		Iterator iterator = role.getDenylist().iterator();
		while(iterator.hasNext()){
			String prefix = (String) iterator.next();
			// Deny prefixes win over permit prefixes. The match is a plain string prefix, so bsp/a
			// also matches bsp/ab.
			if(url.startsWith(prefix)){
				return false;
			}
		}
		// 判断用户类型是否被允许；
		// 若允许列表为空，则默认允许该类型访问；
		if(role.getPermitlist().size() == 0){
			// An empty permit list allows every URL that no deny prefix caught.
			return true;
		}
		Iterator permitIterator = role.getPermitlist().iterator();
		while(permitIterator.hasNext()){
			String prefix = (String) permitIterator.next();
			if(url.startsWith(prefix)){
				return true;
			}
		}
		return false;
	}

	@Override
	protected void processFiles(File file) throws DocumentException {
		XmlBeanFactory beanFactory = new XmlBeanFactory(new FileSystemResource(file));
		// A bean name that appears again in a later file replaces the earlier entry.
		beanMap.putAll(beanFactory.getBeansOfType(RoleData.class));
	}
}
