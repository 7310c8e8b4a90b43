/*
 * Checks token issuing with GetToken, the example token servlet (which answers with a token, a
 * redirect or a forward), and verification with TokenConsumerUtil, including refusal of altered,
 * expired or wrongly signed tokens. Tokens are parsed as XML with dom4j, and signatures are
 * checked against the public key from KeyHolder.
 */
package org.lorvalix.bsp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URLDecoder;
import java.security.KeyPairGenerator;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.client.util.TokenConsumerUtil;
import org.lorvalix.bsp.sso.server.util.GetToken;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.example.ExampleTokenServlet;
import org.lorvalix.util.KeyHolder;
import org.lorvalix.util.RSAUtil;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/** Issuing a token, the token servlet, and verifying a token. */
public class TokenTest {

	/**
	 * Sets ten fields, two of them holding Chinese text, so the token carries non-ASCII values.
	 */
	private static User user() {
		User user = new User();
		user.setUserId("TESTCUSTA10");
		user.setUserType("1000");
		user.setNickName("A市测试零售户10");
		user.setComId("19999991");
		user.setComName("示例集团样本分公司");
		user.setComShort("A市公司");
		user.setComType("02");
		user.setParentComId("19999990");
		user.setRefId("199133100010");
		user.setSaleDptId("999110");
		return user;
	}

	@Test
	public void tokenHoldsTheUserExpiryAndAVerifiableSignature() throws Exception {
		String exTime = later();
		// The token is already decoded text, so the gbk declaration is removed before dom4j parses
		// it.
		Document doc = new SAXReader().read(new StringReader(GetToken.getUserToken(user(), exTime).replace("encoding=\"gbk\"", "")));
		assertEquals("0000", doc.valueOf("/xsm/@code"));
		assertEquals("TESTCUSTA10", doc.valueOf("/xsm/userId"));
		assertEquals("示例集团样本分公司", doc.valueOf("/xsm/comName"));
		assertEquals(exTime, doc.valueOf("/xsm/expirationTime"));
		// planText is what was signed: it verifies as it stands, and one extra character makes
		// verification fail.
		assertTrue(RSAUtil.VerifySignature(KeyHolder.getPublicKey(), doc.valueOf("/xsm/planText"), doc.valueOf("/xsm/signatureValue")));
		assertTrue(!RSAUtil.VerifySignature(KeyHolder.getPublicKey(), doc.valueOf("/xsm/planText") + "x", doc.valueOf("/xsm/signatureValue")));

		// The encoded token is URL-encoded in GBK; decoding it must give the same XML with the
		// nickname and the success message.
		String decoded = URLDecoder.decode(GetToken.getUserTokenEncode(user(), exTime), "GBK");
		doc = new SAXReader().read(new StringReader(decoded.replace("encoding=\"gbk\"", "")));
		assertEquals("A市测试零售户10", doc.valueOf("/xsm/nickName"));
		assertEquals("验证成功", doc.valueOf("/xsm/@msg"));
	}

	@Test
	public void servletAnswersTokenRedirectForwardOr0001() throws Exception {
		ExampleTokenServlet servlet = new ExampleTokenServlet();
		MockServletConfig config = new MockServletConfig();
		// Two registered consumer addresses, separated by a comma and a space.
		config.addInitParameter("tokenConsumerServices", "http://sp.example/in, http://sp.example/consume?a=1");
		servlet.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/getToken");
		request.setSession(ExampleApp.login("u1", "1000"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// With no consumer parameter, the token XML is written to the response body.
		assertTrue(response.getContentAsString().contains("<userId>u1</userId>"));

		request.setParameter("tokenConsumerService", "http://sp.example/consume?a=1");
		request.setParameter("relayState", "r1&a=b#c");
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		String location = response.getRedirectedUrl();
		// The consumer URL already has a query, so xmlStr is joined with &; relayState r1&a=b#c is
		// URL-encoded to r1%26a%3Db%23c.
		assertTrue(location, location.startsWith("http://sp.example/consume?a=1&xmlStr=%3C?xml%20") && location.endsWith("&relayState=r1%26a%3Db%23c"));

		// method=post switches from a redirect to a forward to the consumer JSP, with the
		// URL-encoded token in the xmlStr attribute.
		request.setParameter("method", "post");
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals("/jsp/tokenConsumer.jsp", response.getForwardedUrl());
		assertTrue(((String) request.getAttribute("xmlStr")).contains("%3CuserId%3Eu1%3C%2FuserId%3E"));

		// 未登记的接收地址拿不到令牌，post方式也一样
		request.setParameter("tokenConsumerService", "http://other.example/in");
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertTrue(response.getContentAsString().contains("code=\"0001\""));
		// A refused request must not also forward.
		assertEquals(null, response.getForwardedUrl());

		response = new MockHttpServletResponse();
		// A fresh request has no login session, so getUser throws and the answer is code 0001.
		servlet.service(new MockHttpServletRequest("GET", "/getToken"), response);
		assertTrue(response.getContentAsString().contains("code=\"0001\""));
	}

	@Test
	public void verifyGivesTheUserBack() throws Exception {
		String token = GetToken.getUserToken(user(), later());
		assertEquals("示例集团样本分公司", TokenConsumerUtil.verifyToken(token, "GBK", KeyHolder.getPublicKey()).getComName());
		// Verification works both with and without the charset argument.
		assertEquals("示例集团样本分公司", TokenConsumerUtil.verifyToken(token, KeyHolder.getPublicKey()).getComName());
		User plain = new User();
		plain.setUserId("u1");
		plain.setUserType("1000");
		// A user with only ID and type set, issued without an expiry argument, still verifies.
		assertEquals("u1", TokenConsumerUtil.verifyToken(GetToken.getUserToken(plain), KeyHolder.getPublicKey()).getUserId());
		plain.setComName("A&B <C>");
		// XML special characters in a field survive issuing and verification unchanged.
		assertEquals("A&B <C>", TokenConsumerUtil.verifyToken(GetToken.getUserToken(plain), KeyHolder.getPublicKey()).getComName());
	}

	@Test
	public void verifyRefusesBadTokens() throws Exception {
		String token = GetToken.getUserToken(user(), later());
		// Each case must be refused with its own message: a missing root element, a non-0000 code,
		// a past expiry, a missing userId, an edited field, and a character moved between
		// neighbouring fields, which must be caught even though the values joined end to end are
		// unchanged.
		assertRefused("令牌中未发现头元素", "<other/>");
		assertRefused("令牌中未发现状态码", token.replace("code=\"0000\"", "code=\"0001\""));
		// An expiry of 1000 ms after the epoch is long past.
		assertRefused("令牌已过期", GetToken.getUserToken(user(), "1000"));
		assertRefused("令牌中未发现用户名元素", token.replaceAll("<userId>.*</userId>", ""));
		assertRefused("令牌已被修改", token.replace("<refId>199133100010</refId>", "<refId>1</refId>"));
		// 字符在相邻字段间移动
		assertRefused("令牌已被修改", token.replace("<userId>TESTCUSTA10</userId><nickName>A市", "<userId>TESTCUSTA1</userId><nickName>0A市"));
		// 签发方之外的公钥
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit key pair gives a public key the issuer never signed with, so the
		// signature must fail to verify.
		generator.initialize(1024);
		try {
			TokenConsumerUtil.verifyToken(token, RSAUtil.bytesToHexStr(generator.generateKeyPair().getPublic().getEncoded()));
			// Reached only if verification accepts the foreign key.
			throw new AssertionError("accepted with another key");
		} catch (BaseRuntimeException e) {
			assertEquals("令牌已被修改", e.getMessage());
		}
	}

	/**
	 * Passes only when verifyToken throws BaseRuntimeException with exactly the expected message;
	 * returning after a match skips the failure below.
	 */
	private static void assertRefused(String message, String token) throws Exception {
		try {
			TokenConsumerUtil.verifyToken(token, "GBK", KeyHolder.getPublicKey());
		} catch (BaseRuntimeException e) {
			assertEquals(message, e.getMessage());
			return;
		}
		throw new AssertionError("accepted: " + token);
	}

	private static String later() {
		// Epoch milliseconds one minute (60000 ms) ahead, as a string, giving an expiry that stays
		// valid during the test.
		return String.valueOf(System.currentTimeMillis() + 60000);
	}
}
