/*
 * Turns a signed XML token into a User. The token must hold an xsm element with code 0000 and an
 * expiration time that has not passed. Ten user fields are then copied out, and the signature is
 * checked last against those fields, the expiration time and the public key. Any missing element
 * or failed check throws BaseRuntimeException, so a User comes back only after every step passes.
 */
package org.lorvalix.bsp.sso.client.util;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.util.SSOUtils;
import org.lorvalix.commons.exception.BaseRuntimeException;

/**
 * 令牌消费者工具类。
 */
public class TokenConsumerUtil {

    /**
     * 验证令牌是否可信。
     * @param token String
     * @param encode String
     * @param publicKey String
     * @return User
     * @throws Exception Exception
     */    
    public static User verifyToken(String token, String encode, String publicKey) throws Exception{
      // The token text is turned into bytes with the named charset. An unknown charset name throws
      // before any parsing starts.
      return verifyToken(token.getBytes(encode), publicKey);
    }

    public static User verifyToken(String token, String publicKey) throws Exception{
       // Without an explicit charset, GBK is used.
       return verifyToken(token.getBytes("GBK"), publicKey);
    }
 
    private static User verifyToken(byte[] token, String publicKey) throws Exception {

		// The User is filled in step by step, and it is never returned if a later check throws.
		User result = new User();
        SAXReader reader = new SAXReader();
        // 禁止 DOCTYPE 声明，防止外部实体注入。
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Malformed XML makes read throw its DocumentException to the caller.
        Document doc = reader.read(new ByteArrayInputStream(token));
        // An xsm element at any depth counts, and the first one found is used for the status code.
        List list = doc.selectNodes("//xsm");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现头元素");
        }
        Element element = (Element) list.get(0);
        // The code is compared after trimming, so a value of 0000 with surrounding spaces still
        // passes.
        if (!element.attributeValue("code").trim().equals("0000")) {
            throw new BaseRuntimeException("令牌中未发现状态码");
        }
        
        //过期时间
        list = doc.selectNodes("//xsm/expirationTime");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现过期时间元素");
        }
        // The raw expiry text goes to SSOUtils.isExpired, which sets the format it accepts. Expiry
        // is checked before any user field is read.
        String exTime = ((Element) list.get(0)).getText();
        if(SSOUtils.isExpired(exTime)){
            throw new BaseRuntimeException("令牌已过期");
        	
        }
        
        //用户ID
        list = doc.selectNodes("//xsm/userId");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现用户名元素");
        }
        // Each field check only requires the element to exist. An empty element yields an empty
        // string and passes.
        result.setUserId(((Element) list.get(0)).getText());
        
        //昵称
        list = doc.selectNodes("//xsm/nickName");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现昵称元素");
        }
        result.setNickName(((Element) list.get(0)).getText());
        
        //用户类型
        list = doc.selectNodes("//xsm/userType");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现用户类型元素");
        }
        result.setUserType(((Element) list.get(0)).getText());
        
        //公司ID
        list = doc.selectNodes("//xsm/comId");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现公司ID元素");
        }
        result.setComId(((Element) list.get(0)).getText());
    	
        //营销部ID
        list = doc.selectNodes("//xsm/saledptId");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现营销部ID元素");
        }
        result.setSaleDptId(((Element) list.get(0)).getText());
               
        //对应人员编码
        list = doc.selectNodes("//xsm/refId");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现对应人员编码元素");
        }
        result.setRefId(((Element) list.get(0)).getText());

        //公司名称
        list = doc.selectNodes("//xsm/comName");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现公司名称元素");
        }
        result.setComName(((Element) list.get(0)).getText());
        
        //公司类型
        list = doc.selectNodes("//xsm/comType");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现公司类型元素");
        }
        result.setComType(((Element) list.get(0)).getText());
        
        //公司简称
        list = doc.selectNodes("//xsm/comShort");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现公司简称元素");
        }
        result.setComShort(((Element) list.get(0)).getText());
        
        //上级公司
        list = doc.selectNodes("//xsm/parentComId");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现上级公司元素");
        }
        result.setParentComId(((Element) list.get(0)).getText());
        
        //校验签名
        list = doc.selectNodes("//xsm/signatureValue");
        if (list.size() == 0) {
            throw new BaseRuntimeException("令牌中未发现签名元素");
        }
        // This comes after all fields are set, because verifySignature takes the filled User
        // together with the expiry text.
        boolean bl = SSOUtils.verifySignature(result, exTime, ((Element) list.get(0)).getText(), publicKey);
        if(!bl){
            throw new BaseRuntimeException("令牌已被修改");
        	
        }
        // The User is returned only after the signature check has passed.
        return result;
    }
}
