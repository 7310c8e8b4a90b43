/*
 * Builds call-result replies and writes them to an HttpServletResponse, mostly as XML under an xsm
 * root whose code, msg and trans_time attributes carry the return code, the message and the
 * current time from DateTool. List and map payloads become one child element per entry, and nested
 * maps turn into attributes. Other methods send plain text, key=value pairs, URL-encoded JSONP or
 * prebuilt XML. Methods without a charset parameter use utf-8, and each writer sets the content
 * type before getWriter and flushes without closing.
 */
package org.lorvalix.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class ResponseTool {

	/**
	 * 输出xml格式的调用结果
	 * 
	 * @param code
	 *            返回码
	 * @param msg
	 *            返回信息
	 * @param elementName
	 *            循环输出的标签名
	 * @param list
	 *            输出的结果集
	 * @param response
	 *            HttpServletResponse response
	 */
	public static void writeXml(String code, String msg, String elementName,
			List list, HttpServletResponse response) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?> \n");
		// code is appended unescaped, while msg goes through escapeXml; a null msg appends the
		// text "null", because StringBuffer.append of a null String writes "null".
		sb.append("<xsm code=\"").append(code).append("\" msg=\"")
				.append(escapeXml(msg)).append("\" trans_time=\"").append(
						DateTool.getCurrentTime()).append("\">\n");
		// A null or empty list yields only the root element.
		if (list != null && list.size() > 0) {
			Iterator elementIt = list.iterator();
			while (elementIt.hasNext()) {
				Object element = elementIt.next();
				// A Map element becomes an empty-bodied tag whose attributes are its entries in
				// iteration order; e.g. elementName "row" with {id=1, name=a&b} gives <row id="1"
				// name="a&amp;b"></row>.
				if (element instanceof Map) {
					Map attrMap = (Map) element;
					Iterator attrIt = attrMap.entrySet().iterator();
					sb.append("<").append(elementName);
					while (attrIt.hasNext()) { // 动态处理元素属性
						Map.Entry attr = (Map.Entry) attrIt.next();
						// Attribute names are written as they are, and only the values are
						// escaped.
						sb.append(" ").append(attr.getKey()).append("=\"")
								.append(escapeXml(attr.getValue())).append("\"");
					}
					sb.append(">");
				} else {
					// Any other element becomes escaped text content built from its toString.
					sb.append("<").append(elementName).append(">").append(
							escapeXml(element));
				}
				// Both branches share this closing tag.
				sb.append("</").append(elementName).append(">\n");
			}
		}
		sb.append("</xsm>\n");
		// The charset must be set before getWriter, which fixes the writer's encoding when it is
		// obtained.
		response.setContentType("text/xml; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.print(sb.toString());
		out.flush();
	}

	/**
	 * 输出WAP方式的调用结果
	 * @param map
	 * @param response
	 * @param charSet
	 * @throws IOException
	 */
	public static void writeWapStr(Map<String, String> map,
			HttpServletResponse response, String charSet) throws IOException {
		StringBuffer sb = new StringBuffer();

		// With a null or empty map nothing is written and no content type is set.
		if (map != null && map.size() != 0) {
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				// The separator goes before every pair but the first, so {a=1, b=2} gives a=1&b=2
				// in the map's iteration order; keys and values are not URL-encoded.
				if (sb.length() != 0) {
					sb.append("&");
				}
				String key = it.next();
				String value = map.get(key);
				sb.append(key).append("=").append(value);
			}
			response.setContentType(new StringBuilder("text/plain; charset=")
					.append(charSet).toString());
			PrintWriter out = response.getWriter();
			out.print(sb.toString());
			out.flush();
		}
	}
	
	public static void writeWapStr(Map<String, String> map,
			HttpServletResponse response) throws IOException {
		writeWapStr(map, response, "utf-8");
	}

	
	/**
	 * 输出大写字母的xml内容
	 * @param code
	 * @param msg
	 * @param response
	 * @throws Exception
	 */
	public static void writeUpcaseXml(String code, String msg,
			HttpServletResponse response) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		// Same envelope as writeXml, but with upper-case names and no child elements.
		sb.append("<XSM CODE=\"").append(code).append("\" MSG=\"").append(escapeXml(msg))
				.append("\" TRANS_TIME=\"").append(DateTool.getCurrentTime())
				.append("\">\n");
		sb.append("</XSM>");
		response.setContentType("text/xml; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.print(sb.toString());
		out.flush();
	}

	
	public static void writeXmlStr(String code, String msg, String xmlStr,
			HttpServletResponse response) throws IOException {
		writeXmlStr(code, msg, xmlStr, response, "utf-8");
	}
	
	public static void writeXmlStr(String code, String msg, String xmlStr,
			HttpServletResponse response, String charSet) throws IOException {
		// The charset is used both here and in the XML declaration that strToXml builds, so the
		// two agree.
		response.setContentType(new StringBuilder("text/xml; charset=").append(
				charSet).toString());
		PrintWriter out = response.getWriter();
		out.print(strToXml(code, msg, xmlStr, charSet));
		out.flush();
	}

	/**
	 * @param outString 输出的字符串
	 * @param response
	 * @throws IOException
	 */
	public static void writeString(String outString,
			HttpServletResponse response) throws IOException {
		response.setContentType("text/plain; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.print(outString);
		out.flush();
	}
	
	public static void writeString(String outString,
			HttpServletResponse response, String charSet) throws IOException {
		response.setContentType(new StringBuilder("text/plain; charset=").append(
				charSet).toString());
		PrintWriter out = response.getWriter();
		out.print(outString);
		out.flush();
	}
	
	/**
	 * 以utf-8字符集输出Map对应的xml内容
	 * @param code 返回码
	 * @param msg 返回信息
	 * @param map 需要输出的map
	 * @param response
	 * @throws IOException
	 */
	public static void writeXml(String code, String msg,Map map,
			HttpServletResponse response)throws IOException {
		
		writeXml(code,msg,map,response,"utf-8");
	}
	
	public static void writeXml(String code, String msg,Map map,
			HttpServletResponse response,String charSet)throws IOException {
		
		// As with writeXmlStr, the same charset goes into the header and into mapToXml's
		// declaration.
		response.setContentType(new StringBuilder("text/xml; charset=").append(
				charSet).toString());
		PrintWriter out = response.getWriter();
		out.print(mapToXml(code, msg, map, charSet));
		out.flush();
	}
	
	public static void writeXmlJson(String jsoncallback,String xmlStr,
			HttpServletResponse response) throws IOException {
		
		response.setContentType("text/plain; charset=utf-8");
		PrintWriter out = response.getWriter();
		
		// URLEncoder turns spaces into +, and the replace makes them %20 so that a decoder that
		// does not map + to space, such as JavaScript's decodeURIComponent, restores them; e.g.
		// "<a b>" becomes %3Ca%20b%3E.
		xmlStr = URLEncoder.encode(xmlStr,"utf-8");
		xmlStr = xmlStr.replaceAll("\\+", "%20");
		// The body is a call of the callback with the encoded text as one quoted argument, e.g.
		// cb("%3Cxsm...").
		out.print(jsoncallback+"(\""+xmlStr+"\")");
		out.flush();
	}
	/**
	 * 将Map转换成一个xml字符串
	 * @param code			返回码
	 * @param msg 			返回信息
	 * @param map 			需要输出的map
	 * @param charSet		字符集
	 * @return 				返回Map的xml格式
	 */
	public static String mapToXml(String code,String msg,Map map,String charSet){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charSet).append("\" standalone=\"no\"?> \n");
		sb.append("<xsm code=\"").append(code).append("\" msg=\"")
				.append(escapeXml(msg)).append("\" trans_time=\"").append(
						DateTool.getCurrentTime()).append("\">\n");
		// A null map gives only the root. Otherwise each entry's key is the tag name, a Map value
		// becomes attributes and any other value becomes escaped text.
		if (map != null) {
			Iterator elementIt = map.entrySet().iterator();
			while (elementIt.hasNext()) {
				Map.Entry element = (Map.Entry) elementIt.next();
				if (element.getValue() instanceof Map) {
					Map attrMap = (Map) element.getValue();
					Iterator attrIt = attrMap.entrySet().iterator();
					sb.append("<").append(element.getKey());
					while (attrIt.hasNext()) { // 动态处理元素属性
						Map.Entry attr = (Map.Entry) attrIt.next();
						sb.append(" ").append(attr.getKey()).append("=\"")
								.append(escapeXml(attr.getValue())).append("\"");
					}
					sb.append(">");
				} else {
					sb.append("<").append(element.getKey()).append(">").append(
							escapeXml(element.getValue()));
				}
				sb.append("</").append(element.getKey()).append(">\n");
			}
		}
		sb.append("</xsm>\n");
		return sb.toString();
	}
	
	/**
	 * 将xml字符串转换成一个格式良好的xml字符串
	 * @param code 返回码
	 * @param msg 返回信息
	 * @param str 需要转换的字符串
	 * @return 返回xml格式
	 */
	public static String strToXml(String code,String msg,String str){
		return strToXml(code,msg,str,"utf-8");
	}
	
	public static String strToXml(String code,String msg,String str,String charSet){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charSet).append("\" standalone=\"no\"?> \n");
		sb.append("<xsm code=\"").append(code).append("\" msg=\"")
				.append(escapeXml(msg)).append("\" trans_time=\"").append(
						DateTool.getCurrentTime()).append("\">\n");
		if(str != null){
			// str is inserted verbatim without escaping, so it must already be well-formed XML
			// content.
			sb.append(str+"\n");
		}
		sb.append("</xsm>\n");
		return sb.toString();
	}
	
	/**
	 * 转义XML特殊字符, null仍为null
	 */
	public static String escapeXml(Object value) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; e.g. a<"b becomes a&lt;&quot;b.
		return value == null ? null : value.toString().replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String urlFilter(String xmlStr){
		
		// None of these patterns are regex metacharacters, so replaceAll matches them literally;
		// e.g. "a b/c" becomes a%20b%2Fc.
		xmlStr = xmlStr.replaceAll("&", "%26");
		xmlStr = xmlStr.replaceAll("/", "%2F");
		xmlStr = xmlStr.replaceAll("<", "%3C");
		xmlStr = xmlStr.replaceAll(" ", "%20");
		xmlStr = xmlStr.replaceAll("\"", "%22");
		xmlStr = xmlStr.replaceAll(">", "%3E");
		xmlStr = xmlStr.replaceAll("\n", "");
		return xmlStr;
	}
	
	public static void main(String[] args) {
		try {
			// Prints the encoding of the literal "%20", which is %2520, because % itself is
			// encoded as %25.
			System.out.println(URLEncoder.encode("%20","utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
