/*
 * Holds the user fields and expiration time that get signed, and renders them as the exact text
 * passed to signing and verification. factory copies the fields from a User, and toString joins
 * them in a fixed order, each one prefixed with its length. Signer and verifier must both build
 * the text this way, so changing the order or the format makes existing signatures fail to verify.
 */
package org.lorvalix.bsp.sso.signature;

import java.io.Serializable;

import org.lorvalix.bsp.bean.User;

/**
 * 签名内容
 */
public class SignatureContents implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String userType;
	private String nickName;
	private String comId;
	private String saleDptId;
	private String refId;
	private String comName;
	private String comShort;
	private String comType;
	private String parentComId;
	private String expirationTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getComId() {
		return comId;
	}

	public void setComId(String comId) {
		this.comId = comId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getSaleDptId() {
		return saleDptId;
	}

	public void setSaleDptId(String saleDptId) {
		this.saleDptId = saleDptId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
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

	// 每个字段前加上其长度，字符在相邻字段间移动后签名原文随之改变
	@Override
	public String toString() {
		// This order, not the field declaration order, defines the signed text. comType comes
		// before comShort here.
		return new StringBuilder(field(getUserId())).append(field(getNickName())).append(field(getUserType())).append(field(getComId())).append(field(getSaleDptId())).append(field(getRefId())).append(field(getComName())).append(field(getComType()))
				.append(field(getComShort())).append(field(getParentComId())).append(field(getExpirationTime())).toString();
	}

	private static String field(String value) {
		// A null field becomes the text "null" and is signed as "4:null". Example: userId "AB"
		// with nickName "C" gives "2:AB1:C", while "A" with "BC" gives "1:A2:BC". The length
		// counts UTF-16 chars, so "A市" counts as 2.
		String text = String.valueOf(value);
		return text.length() + ":" + text;
	}

	/**
	 * Copies the eleven values that toString uses: ten from the user plus exTime. A null user
	 * throws NullPointerException.
	 */
	public static SignatureContents factory(User user, String exTime) {
		SignatureContents contents = new SignatureContents();
		contents.setUserId(user.getUserId());
		contents.setNickName(user.getNickName());
		contents.setUserType(user.getUserType());
		contents.setComId(user.getComId());
		contents.setSaleDptId(user.getSaleDptId());
		contents.setRefId(user.getRefId());

		contents.setExpirationTime(exTime);
		contents.setComName(user.getComName());
		contents.setComShort(user.getComShort());
		contents.setParentComId(user.getParentComId());
		contents.setComType(user.getComType());
		return contents;
	}
}
