/*
 * Signs and verifies UTF-8 text with SHA1withRSA, taking keys and signatures as hexadecimal
 * strings; a signing failure becomes BaseRuntimeException, while a verification failure returns
 * false.
 */
package org.lorvalix.util;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.lorvalix.commons.exception.BaseRuntimeException;

/**
 * RSA签名工具，密钥为PKCS#8（私钥）和X.509（公钥）编码的十六进制串
 */
public class RSAUtil {

	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * 用私钥对msg签名
	 * @return 十六进制的签名值
	 */
	public static String signatureData(String privateKey, String msg) {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(hexStrToBytes(privateKey))));
			// Both sides encode msg as UTF-8, so a verifier must see the same characters the
			// signer did.
			signature.update(msg.getBytes("UTF-8"));
			return bytesToHexStr(signature.sign());
		} catch (Exception e) {
			// Any failure, such as a malformed key or odd-length hex, is reported with the cause's
			// text in the message.
			throw new BaseRuntimeException("签名失败" + e);
		}
	}

	/**
	 * 用公钥验证msg的签名，签名不符或无法验证时返回false
	 */
	public static boolean VerifySignature(String publicKey, String msg, String signatureValue) {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(hexStrToBytes(publicKey))));
			signature.update(msg.getBytes("UTF-8"));
			return signature.verify(hexStrToBytes(signatureValue));
		} catch (Exception e) {
			// Invalid hex, a bad key and a wrong signature all give false, so the caller cannot
			// tell them apart.
			return false;
		}
	}

	public static byte[] hexStrToBytes(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/**
	 * Output is lowercase with two digits per byte, so bytes 0x0A and 0xFF give 0aff;
	 * hexStrToBytes reverses this and accepts either case.
	 */
	public static String bytesToHexStr(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
