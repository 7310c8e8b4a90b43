package org.lorvalix.bsp.bean;

import java.io.Serializable;

/**
 * Serializable bean with no validation; every field stays null until set.
 */
public class User implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	// 用户ID，可为电话号码、邮箱或者用户ID。在当前系统中只要是唯一的编码即可。
	private String userId;

	// 用户类型，用户标识以区分用户种类，例如：企业、个人等。
	private String userType;

	// 用户昵称信息。
	private String nickName;

	// 该用户所属的企业编号，和TrustApp中的审核接口对应
	private String comId;

	// 该用户所属企业的域名信息，可选。
	private String domainUrl;

	// 该用户所隶属的销售部门id
	private String saleDptId;

	// 工号ID或者销售商ID
	private String refId;

	/**
	 * Set only through setComName; no other code in this class reads or writes it.
	 */
	private String comName;

	private String comShort;

	private String comType;

	private String parentComId;

	/**
	 * 用户ID
	 * 
	 * @return 用户ID
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 用户ID，可为电话号码、邮箱或者用户ID。在当前系统中只要是唯一的编码即可。
	 * 
	 * @param userId
	 *            用户Id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 用户类型
	 * 
	 * @return String userType：用户类型
	 */
	public String getUserType() {
		return userType;
	}

	/**
	 * 用户类型
	 * 
	 * @param userType
	 *            用户类型
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * 用户昵称
	 * 
	 * @return 用户昵称
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 用户昵称
	 * 
	 * @param nickName
	 *            用户昵称
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 用户所属的企业编号
	 * 
	 * @return String 用户所属的企业编号
	 */
	public String getComId() {
		return comId;
	}

	/**
	 * 该用户所属的企业编号，和TrustApp中的审核接口对应
	 * 
	 * @param comId
	 *            该用户所属的企业编号，和TrustApp中的审核接口对应
	 */
	public void setComId(String comId) {
		this.comId = comId;
	}

	/**
	 * 用户所隶属的企业的域名
	 * 
	 * @return 用户所隶属的企业的域名
	 */
	public String getDomainUrl() {
		return domainUrl;
	}

	/**
	 * 用户所隶属的企业的域名
	 * 
	 * @param domainUrl
	 *            用户所隶属的企业的域名
	 */
	public void setDomainUrl(String domainUrl) {
		this.domainUrl = domainUrl;
	}

	/**
	 * 该用户所隶属的销售部门id
	 * 
	 * @return 该用户所隶属的销售部门id
	 */
	public String getSaleDptId() {
		return saleDptId;
	}

	/**
	 * 该用户所隶属的销售部门id
	 * 
	 * @param saleDptId
	 *            该用户所隶属的销售部门id
	 */
	public void setSaleDptId(String saleDptId) {
		this.saleDptId = saleDptId;
	}

	/**
	 * 工号ID或者销售商ID
	 * 
	 * @return 工号ID或者销售商ID
	 */
	public String getRefId() {
		return refId;
	}

	/**
	 * 工号ID或者销售商ID
	 * 
	 * @param refId
	 *            工号ID或者销售商ID
	 */
	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getComName() {
		return comName;
	}

	public void setComName(String comName) {
		this.comName = comName;
	}

	public String getComShort() {
		return comShort;
	}

	public void setComShort(String comShort) {
		this.comShort = comShort;
	}

	public String getComType() {
		return comType;
	}

	public void setComType(String comType) {
		this.comType = comType;
	}

	public String getParentComId() {
		return parentComId;
	}

	public void setParentComId(String parentComId) {
		this.parentComId = parentComId;
	}

}
