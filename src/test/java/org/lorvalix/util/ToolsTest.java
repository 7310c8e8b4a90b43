/*
 * Checks the utility classes, one test each. The certificate test writes a certificate file with
 * XsmX509Cert, parses it with the JDK and compares its key and signature. The challenge test
 * inspects the image's pixels, and the mail test sends through a local GreenMail SMTP server, then
 * again after stopping it. The response tests read the bodies and content types ResponseTool
 * writes and parse its XML to check escaping, and the last test captures InterfaceTool's log line.
 */
package org.lorvalix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.lorvalix.bsp.login.Challenge;
import org.springframework.mock.web.MockHttpServletResponse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Certificate, challenge image, mail and responses. */
public class ToolsTest {

	@Test
	public void certificateHoldsThePublicKeyAndTestPrintsIt() throws Exception {
		File cert = new File("e:/test.cer");
		cert.getParentFile().mkdirs();
		// getCert writes the certificate as Base64 text, which the MIME decoder reads even when it
		// is split over lines.
		XsmX509Cert.getCert(cert.getPath());
		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(Files.readAllBytes(cert.toPath()))));
		assertArrayEquals(XsmX509Cert.getPublicKey().getEncoded(), certificate.getPublicKey().getEncoded());
		// Verifying with the certificate's own public key shows it is self-signed.
		certificate.verify(XsmX509Cert.getPublicKey());
		assertEquals("SHA256withRSA", ((X509Certificate) certificate).getSigAlgName());
		assertNotNull(XsmX509Cert.getPrivateKey());

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// test prints to System.out, so the output is captured and System.out is restored in
		// finally, where the file and its folder are removed too.
		System.setOut(new PrintStream(printed));
		try {
			XsmX509Cert.test();
		} finally {
			System.setOut(stdout);
			cert.delete();
			cert.getParentFile().delete();
		}
		// The printed text is the public key string KeyHolder holds.
		assertEquals(KeyHolder.getPublicKey(), printed.toString().trim());
	}

	@Test
	public void challengeIsFourDigitsDrawnOnTheImage() {
		String code = Challenge.getChallenge();
		assertTrue(code, code.matches("[0-9]{4}"));
		BufferedImage img = Challenge.getChallengeImg(code, 100, 40);
		assertEquals(100, img.getWidth());
		assertEquals(40, img.getHeight());
		int drawn = 0;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 40; y++) {
				// Masks off alpha and counts pure red pixels; more than 50 means the code was
				// drawn, not only the background.
				if ((img.getRGB(x, y) & 0xffffff) == 0xff0000) {
					drawn++;
				}
			}
		}
		assertTrue("pixels in the code's colour: " + drawn, drawn > 50);
		// The overload without a size draws an image 80 pixels wide.
		assertEquals(80, Challenge.getChallengeImg(code).getWidth());
	}

	@Test
	public void mailArrivesOrSendReturnsFalse() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("admin@example.localhost", "admin", "secret"); // the account in global.properties
		smtp.start();
		try {
			assertTrue(MailTool.sendMail("someone@mail.example", "你好", "正文"));
			// Waits up to 5000 ms for one message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage message = smtp.getReceivedMessages()[0];
			assertEquals("你好", message.getSubject());
			assertEquals("正文", message.getContent());
			// The regex keeps only the address inside angle brackets and drops any display name.
			assertEquals("admin@example.localhost", message.getFrom()[0].toString().replaceAll(".*<(.*)>", "$1"));
		} finally {
			smtp.stop();
		}
		// With the server stopped, sendMail answers false rather than throwing.
		assertFalse(MailTool.sendMail("someone@mail.example", "你好", "正文"));
	}

	@Test
	public void responseWriters() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put("id", "1");
		// In the list, a Map becomes an element's attributes and a String becomes its text, each
		// under the tag row; without a charset the writer uses utf-8.
		ResponseTool.writeXml("0000", "ok", "row", Arrays.asList(attrs, "text"), response);
		assertEquals("text/xml; charset=utf-8", response.getContentType());
		String xml = response.getContentAsString();
		assertTrue(xml, xml.contains("<xsm code=\"0000\" msg=\"ok\" trans_time=\"") && xml.contains("<row id=\"1\"></row>")
				&& xml.contains("<row>text</row>"));

		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("user", attrs);
		map.put("name", "n");
		response = new MockHttpServletResponse();
		// For a map, each key names an element: a Map value gives attributes and a String gives
		// text, joined by a newline, and LinkedHashMap keeps that order.
		ResponseTool.writeXml("0001", "bad", map, response, "gbk");
		assertEquals("text/xml; charset=gbk", response.getContentType());
		assertTrue(response.getContentAsString().contains("<user id=\"1\"></user>\n<name>n</name>"));
		assertTrue(ResponseTool.mapToXml("0", "m", map, "utf-8").startsWith("<?xml version=\"1.0\" encoding=\"utf-8\""));

		response = new MockHttpServletResponse();
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		pairs.put("a", "1");
		pairs.put("b", "2");
		// Pairs are joined as name=value with &, in insertion order.
		ResponseTool.writeWapStr(pairs, response);
		assertEquals("a=1&b=2", response.getContentAsString());
		assertEquals("text/plain; charset=utf-8", response.getContentType());

		response = new MockHttpServletResponse();
		ResponseTool.writeUpcaseXml("0000", "ok", response);
		assertTrue(response.getContentAsString().contains("<XSM CODE=\"0000\" MSG=\"ok\" TRANS_TIME=\""));

		response = new MockHttpServletResponse();
		ResponseTool.writeXmlStr("0000", "ok", "<a/>", response);
		// The string is placed raw between newlines in the xsm element; strToXml with a null body
		// leaves the element empty.
		assertTrue(response.getContentAsString().contains("\">\n<a/>\n</xsm>"));
		assertTrue(ResponseTool.strToXml("1", "m", null).endsWith("\">\n</xsm>\n"));

		response = new MockHttpServletResponse();
		ResponseTool.writeString("plain", response, "gbk");
		assertEquals("plain", response.getContentAsString());
		assertEquals("text/plain; charset=gbk", response.getContentType());

		response = new MockHttpServletResponse();
		ResponseTool.writeXmlJson("cb", "<a b=\"1 2\"/>", response);
		// The XML is URL-encoded and quoted inside a call to cb: < as %3C, space %20, = %3D, quote
		// %22, / %2F, > %3E.
		assertEquals("cb(\"%3Ca%20b%3D%221%202%22%2F%3E\")", response.getContentAsString());
		// urlFilter leaves = as it is and drops the trailing newline.
		assertEquals("%3Ca%20b=%22x%22%2F%3E", ResponseTool.urlFilter("<a b=\"x\"/>\n"));
	}

	@Test
	public void xmlWritersEscapeMessagesAndValues() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		Map<String, String> attrs = Collections.singletonMap("name", "A&B \"<C>\"");
		ResponseTool.writeXml("0000", "1 < 2 & 3", "row", Arrays.<Object>asList(attrs, "x&y"), response);
		// Parsing succeeds only if &, < and quotes were escaped, and the parsed values must equal
		// the raw input.
		Document doc = new SAXReader().read(new StringReader(response.getContentAsString()));
		assertEquals("1 < 2 & 3", doc.valueOf("/xsm/@msg"));
		assertEquals("A&B \"<C>\"", doc.valueOf("/xsm/row/@name"));
		assertEquals("x&y", doc.valueOf("/xsm/row[2]"));
		doc = new SAXReader().read(new StringReader(ResponseTool.mapToXml("0", "<m>", Collections.singletonMap("n", "a&b"), "utf-8")));
		assertEquals("<m>", doc.valueOf("/xsm/@msg"));
		assertEquals("a&b", doc.valueOf("/xsm/n"));
	}

	@Test
	public void writeToLogWritesDebugLine() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger(InterfaceTool.class).addAppender(appender);
		InterfaceTool.writeToLog("a=1&b=2");
		Logger.getLogger(InterfaceTool.class).removeAppender(appender);
		// SimpleLayout writes the level, a dash and the message.
		assertEquals("DEBUG - a=1&b=2", out.toString().trim());
	}
}
