/*
 * Per-user-type lists of URL prefixes, set as Spring bean properties. RoleFileSupport checks the
 * deny list first, and an empty permit list allows any URL not denied.
 */
package org.lorvalix.bsp.permit.pdp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色策略文件实体类。
 */
public class RoleData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// 可访问路径列表
	private List<String> permitlist = new ArrayList<String>();
	
	// 禁止访问路径列表
	private List<String> denylist = new ArrayList<String>();
	
	public List<String> getPermitlist() {
		return permitlist;
	}

	public void setPermitlist(List<String> permitlist) {
		// The setter replaces the list reference rather than adding to the current list.
		this.permitlist = permitlist;
	}

	public List<String> getDenylist() {
		return denylist;
	}

	public void setDenylist(List<String> denylist) {
		this.denylist = denylist;
	}
}
