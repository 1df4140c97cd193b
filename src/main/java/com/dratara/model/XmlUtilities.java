package com.dratara.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Lecture des reponses SOAP du service web
public class XmlUtilities {

	// Les elements <tag> de la reponse, dans l'ordre
	static NodeList elements(String xml, String tag) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName(tag);
	}

	// Un enregistrement : champ -> texte de l'element enfant de ce nom ("" s'il manque)
	static Map<String, String> record(Node node, List<String> fields) {
		Map<String, String> map = new HashMap<String, String>();
		for (String field : fields) {
			NodeList children = ((Element) node).getElementsByTagName(field);
			map.put(field, children.getLength() > 0 ? children.item(0).getTextContent() : "");
		}
		return map;
	}

	// Les enregistrements de tous les elements <tag>
	static List<Map<String, String>> records(String xml, List<String> fields, String tag) throws Exception {
		NodeList nodes = elements(xml, tag);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(record(nodes.item(i), fields));
		}
		return list;
	}

	// Le premier enregistrement de la reponse, null s'il n'y en a pas
	public Map<String, String> parseXmlToMap(String xml, List<String> fields, String tag) throws Exception {
		List<Map<String, String>> list = records(xml, fields, tag);
		return list.isEmpty() ? null : list.get(0);
	}
}
