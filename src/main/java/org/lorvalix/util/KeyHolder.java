/*
 * Loads two key strings once, when the class initializes, from the classpath resources
 * private_key.dat and public_key.dat. It joins each file's lines with no separator. The getters
 * only return these cached strings, and any exception while reading is caught and ignored.
 */
package org.lorvalix.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class KeyHolder {
	
	private static String privateKey = null;
	
	private static String publicKey = null;
	
	static {
		readPrivateKey();
		readPublicKey();
	}
	
	public static String getPrivateKey() {
		return privateKey;
	}
	
	public static String getPublicKey() {
		return publicKey;
	}
	
	private static void readPrivateKey() {
		try {
			InputStream file = ClassLoaderUtils
					.getResourceAsStream("private_key.dat");
			InputStreamReader reader = new InputStreamReader(file);
			BufferedReader in = new BufferedReader(reader);
			// The key is set only after the reader opens. An exception while opening leaves it
			// null, and one during reading keeps the lines read so far.
			privateKey = "";
			String str = "";
			while ((str = in.readLine()) != null) {
				privateKey += str;
			}
		} catch (Exception e) {}
	}
	
	private static void readPublicKey() {
		try {
			InputStream file = ClassLoaderUtils
					.getResourceAsStream("public_key.dat");
			InputStreamReader reader = new InputStreamReader(file);
			BufferedReader in = new BufferedReader(reader);
			publicKey = "";
			String str = "";
			while ((str = in.readLine()) != null) {
				publicKey += str;
			}
		} catch (Exception e) {}
	}
}
