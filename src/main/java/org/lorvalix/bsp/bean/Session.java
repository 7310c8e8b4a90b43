/*
 * A User stored as the login session; it adds no fields of its own.
 */
package org.lorvalix.bsp.bean;

/**
 * 登录会话中的用户，用户ID和用户类型供安全检查使用
 */
public class Session extends User {

	private static final long serialVersionUID = 1L;

}
