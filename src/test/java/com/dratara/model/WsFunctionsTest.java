/*
 * Checks the SOAP wire format without a server: values survive escaping in callFunction and parse
 * back unchanged, answers with several, partial or no <return> records read as expected, and a
 * key/value answer splits.
 */
package com.dratara.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

// The SOAP wire format that every job rests on
public class WsFunctionsTest {

	WsFunctions ws = new WsFunctions();
	List<String> fields = Arrays.asList("nom", "email");

	/**
	 * Wraps return elements in an answer envelope shaped like the service's, under an opResponse
	 * element.
	 */
	static String answer(String returns) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<opResponse>" + returns + "</opResponse></soapenv:Body></soapenv:Envelope>";
	}

	@Test
	public void requestValuesAreEscapedAndReadBack() throws Exception {
		String envelope = ws.callFunction("op", Collections.singletonMap("nom", "a<b & \"c\""));
		// The request envelope itself is parsed, so the XML parser's unescaping must give back the
		// raw value.
		assertEquals("a<b & \"c\"", ws.parse(envelope, "nom"));
		assertEquals("", ws.parse(ws.callFunction("op", Collections.<String, String>singletonMap("nom", null)), "nom"));
	}

	@Test
	public void recordsAreReadOnePerReturn() throws Exception {
		String two = answer("<return><nom>A</nom><email>a@x</email></return><return><nom>B</nom></return>");
		JSONArray result = ws.parseSoapResponse(two, fields, "return").getJSONArray("result");
		assertEquals(2, result.length());
		assertEquals("a@x", result.getJSONObject(0).getString("email"));
		assertEquals("B", result.getJSONObject(1).getString("nom"));
		// The second record has no <email> child, and it still appears with "".
		assertEquals("", result.getJSONObject(1).getString("email"));
		assertEquals("a@x", new XmlUtilities().parseXmlToMap(two, fields, "return").get("email"));
	}

	@Test
	public void emptyAnswers() throws Exception {
		// An answer with no record gives an empty array, null from parseXmlToMap and "" from
		// parse.
		assertEquals("{\"result\":[]}", ws.parseSoapResponse(answer(""), fields, "return").toString());
		assertNull(new XmlUtilities().parseXmlToMap(answer(""), fields, "return"));
		assertEquals("", ws.parse(answer(""), "return"));
		assertEquals("1", ws.parseResponse("activate=1").get("activate"));
	}
}
