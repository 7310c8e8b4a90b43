/*
 * Sends a plain-text mail through Commons Email, using the server, login and sender address read
 * from Global settings when the class loads. sendMail returns true on success, or prints the trace
 * of any EmailException and returns false. main sends one sample message.
 */
package org.lorvalix.util;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.lorvalix.web.taglib.util.Global;

public class MailTool {
	private static String mailServer = Global.getString("mailServer");
	private static String user = Global.getString("mailUser");
	private static String pass = Global.getString("mailPassword");
	private static String fromEmail = Global.getString("fromEmail");	//发件人地址

	public static boolean sendMail(String mail,String subject,String msg){
		SimpleEmail email = new SimpleEmail();
		email.setHostName(mailServer);
		try {
			email.setFrom(fromEmail,"示例平台系统管理员");
			email.addTo(mail,"");
			email.setAuthentication(user, pass);
			// The GB2312 charset applies to both the subject and the body.
			email.setCharset("GB2312");
			email.setSubject(subject);
			email.setMsg(msg);
			email.send();
			return true;
		} catch (EmailException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		MailTool.sendMail("someone@mail.example","你好","你好");
	}

}
