/*
 * Contract for signing a user's token text and for checking a signature against a public key.
 */
package org.lorvalix.bsp.sso.signature;

import org.lorvalix.bsp.bean.User;

/**
 * 签名接口
 */
public interface ISignatureService {
	public String getSignatureValue(User user, String exTime);
	
	public boolean verifySignature(User user, String exTime,String signatureValue, String publicKey);
}
