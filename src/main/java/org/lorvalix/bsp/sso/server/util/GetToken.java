/*
 * Builds the XML token that carries a user's fields, an expiration time, the plain text that is
 * signed and the signature value. getUserToken produces readable XML for direct output, with every
 * user field XML-escaped. getUserTokenEncode produces the same elements in the same order, made
 * fit for a URL query or form field by GBK URL-encoding the free-text fields and percent-encoding
 * the markup characters. The one-argument forms take the expiration time from SSOUtils. In each
 * form, planText and signatureValue are derived from the same user and exTime that appear in the
 * token.
 */
package org.lorvalix.bsp.sso.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.signature.SignatureContents;
import org.lorvalix.bsp.sso.util.SSOUtils;
import org.lorvalix.util.DateTool;
import org.lorvalix.util.ResponseTool;

/**
 * 获取用户令牌工具类，用来获取用户标记。<br>
 */
public class GetToken {
	/**
	 * 生成xml格式用户信息
	 * @param user 用户对象
	 * @return 返回xml格式用户信息
	 */
	public static String getUserToken(User user) {
		return getUserToken(user, SSOUtils.getExpirationTime());
	}

	/**
	 * 生成xml格式用户信息
	 * @param user 用户对象
	 * @param exTime 过期时间
	 * @return 返回xml格式用户信息
	 */	
	public static String getUserToken(User user, String exTime) {
		// Code 0000 with its message marks success, and trans_time records the current time when
		// the token is built.
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		sb.append("<xsm code=\"").append("0000").append("\" msg=\"验证成功\" trans_time=\"").append(DateTool.getCurrentTime()).append("\">");
		sb.append("<userId>").append(ResponseTool.escapeXml(user.getUserId())).append("</userId>");
		sb.append("<nickName>").append(ResponseTool.escapeXml(user.getNickName())).append("</nickName>");
		sb.append("<userType>").append(ResponseTool.escapeXml(user.getUserType())).append("</userType>");
		sb.append("<comId>").append(ResponseTool.escapeXml(user.getComId())).append("</comId>");
		sb.append("<saledptId>").append(ResponseTool.escapeXml(user.getSaleDptId())).append("</saledptId>");
		sb.append("<refId>").append(ResponseTool.escapeXml(user.getRefId())).append("</refId>");
		sb.append("<comName>").append(ResponseTool.escapeXml(user.getComName())).append("</comName>");
		sb.append("<domainUrl>").append(ResponseTool.escapeXml(user.getDomainUrl())).append("</domainUrl>");
		sb.append("<comType>").append(ResponseTool.escapeXml(user.getComType())).append("</comType>");
		sb.append("<comShort>").append(ResponseTool.escapeXml(user.getComShort())).append("</comShort>");
		sb.append("<parentComId>").append(ResponseTool.escapeXml(user.getParentComId())).append("</parentComId>");

		// The expiration time is written as given, unescaped. verifySignature rebuilds the signed
		// text from the user fields and this time, so both must reach the receiver unchanged.
		sb.append("<expirationTime>").append(exTime).append("</expirationTime>");
		sb.append("<planText>").append(ResponseTool.escapeXml(SignatureContents.factory(user, exTime))).append("</planText>");
		sb.append("<signatureValue>").append(SSOUtils.getSignatureValue(user, exTime)).append("</signatureValue>");
		sb.append("</xsm>");
		return sb.toString();
	}

	/**
	 * 生成xml格式用户信息并对xml标签和参数进行url编码
	 * @param user 用户对象
	 * @return 返回xml格式用户信息
	 */
	public static String getUserTokenEncode(User user) {
		return getUserTokenEncode(user, SSOUtils.getExpirationTime());
	}
	/**
	 * 生成xml格式用户信息并对xml标签和参数进行url编码
	 * @param user 用户对象
	 * @param exTime 过期时间
	 * @return 返回xml格式用户信息
	 */
	public static String getUserTokenEncode(User user, String exTime) {
		// Only the message, nickName, comName, comShort and planText go through encode, which
		// covers the free-text values. The remaining fields are only XML-escaped and are
		// percent-encoded by the replacements at the end.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		sb.append("<xsm code=\"").append("0000").append("\" msg=\"").append(encode("验证成功")).append("\" trans_time=\"").append(DateTool.getCurrentTime()).append("\">");
		sb.append("<userId>").append(ResponseTool.escapeXml(user.getUserId())).append("</userId>");
		sb.append("<nickName>").append(encode(user.getNickName())).append("</nickName>");
		sb.append("<userType>").append(ResponseTool.escapeXml(user.getUserType())).append("</userType>");
		sb.append("<comId>").append(ResponseTool.escapeXml(user.getComId())).append("</comId>");
		sb.append("<saledptId>").append(ResponseTool.escapeXml(user.getSaleDptId())).append("</saledptId>");
		sb.append("<refId>").append(ResponseTool.escapeXml(user.getRefId())).append("</refId>");
		sb.append("<comName>").append(encode(user.getComName())).append("</comName>");
		sb.append("<domainUrl>").append(ResponseTool.escapeXml(user.getDomainUrl())).append("</domainUrl>");
		sb.append("<comType>").append(ResponseTool.escapeXml(user.getComType())).append("</comType>");
		sb.append("<comShort>").append(encode(user.getComShort())).append("</comShort>");
		sb.append("<parentComId>").append(ResponseTool.escapeXml(user.getParentComId())).append("</parentComId>");
		sb.append("<expirationTime>").append(exTime).append("</expirationTime>");
		sb.append("<planText>").append(encode(SignatureContents.factory(user, exTime).toString())).append("</planText>");
		sb.append("<signatureValue>").append(SSOUtils.getSignatureValue(user, exTime)).append("</signatureValue>");
		sb.append("</xsm>");
		String xmlStr = sb.toString();
		// Percent-encodes the markup left after building, so "<userId>" becomes "%3CuserId%3E". No
		// replacement touches "%", so the codes already produced by encode survive. Entities from
		// escapeXml such as "&amp;" become "%26amp;".
		xmlStr = xmlStr.replaceAll("&", "%26");
		xmlStr = xmlStr.replaceAll("/", "%2F");
		xmlStr = xmlStr.replaceAll("<", "%3C");
		xmlStr = xmlStr.replaceAll(" ", "%20");
		xmlStr = xmlStr.replaceAll("\"", "%22");
		xmlStr = xmlStr.replaceAll(">", "%3E");
		return xmlStr;
	}

	/**
	 * XML-escapes first, then URL-encodes the GBK bytes, so a receiver must URL-decode with GBK
	 * before unescaping. URLEncoder turns spaces into "+". If GBK is unsupported, the field
	 * becomes empty.
	 */
	private static String encode(String string) {
		try {
			return URLEncoder.encode(ResponseTool.escapeXml(string), "GBK");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Prints an encoded token for a sample user with a fixed expiration time, then prints it again
	 * after URL-decoding with GBK to show the round trip.
	 */
	public static void main(String[] arg) throws Exception {
		User user = new User();
		user.setUserId("TESTCUSTA10");
		user.setComId("19999991");
		user.setComName("示例集团样本分公司");
		user.setComShort("A市公司");
		user.setComType("02");
		user.setNickName("A市测试零售户10");
		user.setParentComId("19999990");
		user.setRefId("199133100010");
		user.setSaleDptId("999110");
		user.setUserType("1000");
		String xmlStr = getUserTokenEncode(user, "9999999999999");
		System.out.println(xmlStr);
		xmlStr = URLDecoder.decode(xmlStr, "gbk");
		System.out.println(new String(xmlStr.getBytes("gbk"), "gbk"));
	}
}
