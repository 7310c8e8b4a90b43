/*
 * Signs and verifies the length-prefixed text from SignatureContents with RSA. Signing uses the
 * private key held by KeyHolder, and verifying uses the public key the caller passes. Both rebuild
 * the text from the same user and expiration time.
 */
package org.lorvalix.bsp.sso.signature;

import org.lorvalix.bsp.bean.User;
import org.lorvalix.util.KeyHolder;
import org.lorvalix.util.RSAUtil;

public class DefaultSignatureService  implements ISignatureService{

	/**
	 * 对用户信息加私钥签名
	 */
	public String getSignatureValue(User user, String exTime) {
		return getSignatureValue(getPlanText(user, exTime));
	}

	/**
	 * 使用签发方公钥对用户信息和签名值进行验证，判断签名真实性
	 */
	public boolean verifySignature(User user, String exTime,
			String signatureValue, String publicKey) {
		return RSAUtil.VerifySignature(publicKey, getPlanText(
				user, exTime), signatureValue);
	}

	private String getPlanText(User user, String exTime) {
		return SignatureContents.factory(user, exTime).toString();
	}

	private String getSignatureValue(String msg) {
		return RSAUtil.signatureData(KeyHolder.getPrivateKey(), msg);
	}
}
