/*
 * Decides whether a user type may reach a URL by requiring both the path-tree policy and the role
 * prefix policy to allow it. Both checkers are looked up by bean name from ComponentFactory on
 * first use and cached in static fields.
 */
package org.lorvalix.bsp.permit.pdp;

import org.lorvalix.waf.ComponentFactory;

public class HasPermissionUtil {
	
	private static PermitFileSupport permitFileSupport = null;
	
	private static RoleFileSupport roleFileSupport = null;

	public static PermitFileSupport getPermitFileSupport() {
		// The first call fetches the bean, and later calls reuse the cached reference.
		if(permitFileSupport == null){
			permitFileSupport = (PermitFileSupport) ComponentFactory.getBean("permitFileSupport");
		}
		return permitFileSupport;
	}

	public static RoleFileSupport getRoleFileSupport() {
		if(roleFileSupport == null){
			roleFileSupport = (RoleFileSupport) ComponentFactory.getBean("roleFileSupport");
		}
		return roleFileSupport;
	}

	/**
	 * 授权认证服务。该方法用于判断用户类型对目标资源的访问权限。
	 * 如果不是授权文件中配置的用户类型允许，或者是授权文件中配置的用户类型禁止，则返回false，否则返回true。
	 * @param userType 用户类型
	 * @param url 目标资源。如：/bsp/permitmanage/permit/index.jsp
	 * @return boolean
	 */
	public static boolean hasPermission(String userType, String url){

		// A null or blank URL is allowed without consulting either policy.
		if(url == null || url.trim().equals(""))
			return true;
		
		// 去掉路径前面的"/"，以便与授权文件中路径保持一致。
		if(url.startsWith("/"))
			url = url.substring(1);
		
		// The URL has had its leading slash removed, so /bsp/x.jsp becomes bsp/x.jsp. Because of
		// &&, the role check runs only if the path check passes.
		if(getPermitFileSupport().isPermit(userType,url) && getRoleFileSupport().isPermit(userType,url))
			return true;
		else
			return false;
	}
}
