/*
 * Builds SOAP request envelopes, posts them over HTTP to the service named in a classpath
 * properties file, and reads the XML answers back as text, JSON or a key/value map; it also makes
 * a random hexadecimal device key. A call goes through callFunction to wrap the operation,
 * callWebService to send it, then parse or parseSoapResponse, which rely on XmlUtilities for the
 * DOM work. The one mutable state is the service address, read on the first callWebService and
 * reused after.
 */
package com.dratara.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

// Appels du service web SOAP : enveloppe, envoi, lecture des reponses
public class WsFunctions {

	// Fichier de configuration (ressource du classpath) et cle de l'adresse du service
	static final String PROPERTIES_FILE = "/properties.xml";
	static final String URL_KEY = "url";

	/**
	 * Replaces ampersand first, since doing it later would escape the "&" of the entities already
	 * written; e.g. "a<b & c" becomes "a&lt;b &amp; c".
	 */
	private static String escape(String value) {
		// A null value gives an empty element, which parse reads back as "".
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// Enveloppe SOAP de l'operation, un element par parametre
	public String callFunction(String function, Map<String, String> params) {
		StringBuilder body = new StringBuilder();
		// Keys become element names as they stand, so they must be valid XML names; elements
		// follow the map's iteration order.
		for (Map.Entry<String, String> param : params.entrySet()) {
			body.append('<').append(param.getKey()).append('>').append(escape(param.getValue()))
					.append("</").append(param.getKey()).append('>');
		}
		// e.g. callFunction("op", {nom: "x"}) gives
		// <soapenv:Body><op><nom>x</nom></op></soapenv:Body> inside the envelope.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
				+ function + ">" + body + "</" + function + "></soapenv:Body></soapenv:Envelope>";
	}

	private String serviceUrl;

	// Adresse du service, lue une fois dans properties.xml
	String serviceUrl() throws IOException {
		// A failed read leaves the cache null, so the next call reads the file again.
		if (serviceUrl != null) {
			return serviceUrl;
		}
		Properties properties = new Properties();
		InputStream in = WsFunctions.class.getResourceAsStream(PROPERTIES_FILE);
		try {
			properties.loadFromXML(in);
		} finally {
			in.close();
		}
		serviceUrl = properties.getProperty(URL_KEY);
		return serviceUrl;
	}

	// Envoie l'enveloppe au service et rend le corps de sa reponse
	public String callWebService(String envelope) throws IOException {
		// Each call opens its own connection and releases it in finally, even when writing or
		// reading throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl()).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The body must be written and closed before getInputStream, which sends the request
			// and waits; an HTTP error status makes getInputStream throw IOException.
			OutputStream out = connection.getOutputStream();
			out.write(envelope.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Bytes are collected until read gives -1 and decoded as UTF-8 only at the end, so a
			// character split across 4096-byte chunks still decodes correctly.
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	// Texte du premier element <tag>, "" s'il n'y en a pas
	public String parse(String xml, String tag) throws Exception {
		NodeList nodes = XmlUtilities.elements(xml, tag);
		// Only the first match counts, and getTextContent joins all text below it, so nested
		// elements run together.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	// {"result":[{champ: texte, ...} un par element <tag>]}
	public JSONObject parseSoapResponse(String xml, List<String> fields, String tag) throws Exception {
		JSONArray result = new JSONArray();
		for (Map<String, String> record : XmlUtilities.records(xml, fields, tag)) {
			result.put(new JSONObject(record));
		}
		return new JSONObject().put("result", result);
	}

	// "cle=valeur;cle=valeur" -> map
	public Map<String, String> parseResponse(String text) {
		Map<String, String> map = new HashMap<String, String>();
		// e.g. "activate=1; x = 2;bad;=3" gives {activate=1, x=2}: pairs without '=' or with an
		// empty key are dropped, only the first '=' splits, and a repeated key keeps its last
		// value.
		for (String pair : text.split(";")) {
			int equal = pair.indexOf('=');
			if (equal > 0) {
				map.put(pair.substring(0, equal).trim(), pair.substring(equal + 1).trim());
			}
		}
		return map;
	}

	// Nouvelle cle secrete de cet appareil, en hexadecimal
	public String generateKey(String androidId) throws Exception {
		// A fresh 16-byte salt is hashed after the device id, so two calls with the same id give
		// different keys; a null id hashes the salt alone.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		if (androidId != null) {
			digest.update(androidId.getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder key = new StringBuilder();
		for (byte b : digest.digest(salt)) {
			// The 32 SHA-256 bytes become 64 lowercase hex characters, two per byte with a leading
			// zero kept, e.g. 0x0a gives "0a".
			key.append(String.format("%02x", b));
		}
		return key.toString();
	}
}
