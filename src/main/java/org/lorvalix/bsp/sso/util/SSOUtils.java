/*
 * Static entry point for SSO token work that combines two services. One service produces and
 * checks token expiry strings. The other signs a user together with an expiry and verifies such a
 * signature against the issuer's public key. Each service is created on first use as its default
 * implementation, stored in a static field and reused by every later call. The four convenience
 * methods only delegate to those shared instances.
 */
package org.lorvalix.bsp.sso.util;

import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.signature.DefaultSignatureService;
import org.lorvalix.bsp.sso.signature.ISignatureService;
import org.lorvalix.bsp.sso.tokenExpirationTime.DefaultTokenExpirationTimeService;
import org.lorvalix.bsp.sso.tokenExpirationTime.ITokenExpirationTimeService;

/**
 * sso相关工具类
 * 
 */
public class SSOUtils {
	
	/**
	 * token过期时间相关业务逻辑容器
	 */
	private static ITokenExpirationTimeService tokenExpirationTimeService = null;
	
	/**
	 * 签名相关业务逻辑容器
	 */
	private static ISignatureService signatureService = null;
	
	/**
	 * 获取token过期时间相关业务逻辑容器
	 * @return token过期时间相关业务逻辑容器
	 */
	public static ITokenExpirationTimeService getTokenExpirationTimeService(){
		// The first call creates the default implementation, and later calls return the same
		// stored instance.
		if(tokenExpirationTimeService == null){
			tokenExpirationTimeService = new DefaultTokenExpirationTimeService();
		}
		return tokenExpirationTimeService;
	}
	
	/**
	 * 获取签名相关业务逻辑容器
	 * @return 签名相关业务逻辑容器
	 */
	public static ISignatureService getSignatureService(){
		// Lazily created in the same way as the expiration-time service, then shared by
		// getSignatureValue and verifySignature.
		if(signatureService == null){
			signatureService = new DefaultSignatureService();
		}
		return signatureService;
	}
	
	/**
	 * 获取过期时间
	 * @return 过期时间
	 */
	public static String getExpirationTime(){
		return getTokenExpirationTimeService().getTokenExpirationTime();
	}
	
	/**
	 * 判断是否过期
	 * @param 过期时间
	 * @return true表示过期
	 */
	public static boolean isExpired(String exTime){
		return getTokenExpirationTimeService().isExpired(exTime);
	}
	
	/**
	 * 获取签名
	 * @param 当前用户、过期时间
	 * @return 签名值
	 */
	public static String getSignatureValue(User user, String exTime){
		// verifySignature takes the same user and expiry arguments together with the value
		// returned here.
		return getSignatureService().getSignatureValue(user, exTime);
	}
	
	/**
	 * 验证签名
	 * @param 用户属性、过期时间、签名值、签发方公钥
	 * @return 是否验证通过
	 */
	public static boolean verifySignature(User user, String exTime, String signatureValue, String publicKey){
		return getSignatureService().verifySignature(user, exTime, signatureValue, publicKey);
	}
	
}
