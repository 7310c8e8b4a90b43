/*
 * Policy for one node of the path tree: a lock flag and a set of user types whose meaning depends
 * on the flag. The set admits only its types when locked and bars them when not.
 */
package org.lorvalix.bsp.permit.pdp.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 授权策略文件实体类。
 */
public class PermitData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// 表示授权状态是否为锁定：锁定时仅列表中的用户类型可访问，否则列表中的用户类型被禁止；
	private boolean locked = false;
	
	// 对此路径配置的用户类型列表；
	private Set<String> permitSet = new HashSet<String>();

	public void addPermitList(String role) {
		// A set, so adding a duplicate type has no effect.
		permitSet.add(role);
	}
	
	public boolean inPermitList(String role) {
		return permitSet.contains(role);
	}
	
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
