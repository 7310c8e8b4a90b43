/*
 * Rebuilds RSA keys from the hex strings held by KeyHolder and uses them to make an X.509
 * certificate with the JDK-internal sun.security.x509 classes. getCert fills the certificate
 * fields, signs with the private key, checks the date range, writes the DER bytes as MIME Base64
 * to a file, and then verifies the signature with the public key. test reads such a Base64 file
 * back and prints its public key in hex.
 */
package org.lorvalix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class XsmX509Cert {
	
	public static PrivateKey getPrivateKey(){
		// Any decoding or parsing failure prints the trace and yields null; the hex text must
		// decode to PKCS#8 DER.
		try{
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( RSAUtil.hexStrToBytes(KeyHolder.getPrivateKey()));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
    		return keyf.generatePrivate(priPKCS8);
    	} catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
	}
	
	public static PublicKey getPublicKey(){
		// Same path as the private key, but the bytes must be an X.509 SubjectPublicKeyInfo
		// encoding.
		try{
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(RSAUtil.hexStrToBytes(KeyHolder.getPublicKey()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    		return keyFactory.generatePublic(pubKeySpec);
    	} catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
	}

	public static void getCert(String file){
		try {
			X509CertInfo cInfo = new X509CertInfo();
			CertificateX509Key key = new CertificateX509Key(getPublicKey());
			cInfo.set("key",key);
			X500Name name = new X500Name("CN=示例平台, OU=XSM_IDP, O=EXAMPLE, C=CN");
			cInfo.set("issuer",name);
			name = new X500Name("CN=协作中心, OU=XSM_SP, O=EXAMPLE, C=CN");
			cInfo.set("subject",name);
			// The value 2 denotes X.509 v3, because the version field counts from zero.
			CertificateVersion version = new CertificateVersion(2);
			cInfo.set("version",version);
			// The serial is the current time in whole seconds, cast to int.
			CertificateSerialNumber sNum = new CertificateSerialNumber((int)(new Date().getTime()/1000));
			cInfo.set("serialNumber",sNum);
			CertificateAlgorithmId aid = new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA"));
			cInfo.set("algorithmID",aid);
			Date bdate = new Date();
			Date edate = new Date();
			// The L suffixes keep 20 years of 365 days, 630,720,000,000 ms, in long arithmetic,
			// which would overflow int.
			edate.setTime(bdate.getTime()+20L*365L*24L*60L*60L*1000L);
			CertificateValidity validity = new CertificateValidity(bdate,edate); 
			cInfo.set("validity",validity);
			
			X509CertImpl impl = new X509CertImpl(cInfo);
			// The signing algorithm matches the algorithmID set above.
			impl.sign(getPrivateKey(),"SHA256withRSA");
			impl.checkValidity();
			FileOutputStream fos = new FileOutputStream(new File(file));
			// The MIME encoder breaks the Base64 text into 76-character lines and adds no PEM
			// header or footer.
			fos.write(Base64.getMimeEncoder().encode(impl.getEncoded()));
			fos.flush();
			fos.close();
			// Verification runs after the file is written, so a failure here is only printed and
			// leaves the file in place.
			impl.verify(getPublicKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void test(){
		try{
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			FileInputStream in = new FileInputStream("e:/test.cer");
			// The MIME decoder skips the line breaks that getCert's encoder inserted.
			ByteArrayInputStream bin = new ByteArrayInputStream(Base64.getMimeDecoder().decode(in.readAllBytes()));
			Certificate certificate = certificateFactory.generateCertificate(bin);
			PublicKey ukey = certificate.getPublicKey();
			String pubKey = RSAUtil.bytesToHexStr(ukey.getEncoded());
			System.out.println(pubKey);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		test();
	}
}
