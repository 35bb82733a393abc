/*
 * Parses a device model's config.xml into a Config and caches it in a static map keyed by model
 * id. The path overload reads the file and hands the stream to the stream overload, which copies
 * the root element's attributes, keeps the "help" child as raw inner markup, and turns each "dvid"
 * under "notify" into a DvidInfo with its conditions. getConfig and findConfig only read that map
 * and return null before any load.
 */
package com.garrevan.view.container;

import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.XmlParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigLoader {

	private static final String TAG = "a";
	/**
	 * Stays null until the first stream load, which creates it; a later load for the same model id
	 * replaces the earlier entry.
	 */
	private static Map<String,Config> configs;
	
	
	public static Config getConfig(String modelId) {
		if(configs == null) return null;
		else return configs.get(modelId);
	}

	/**
	 * Serializes the node back to XML and cuts out the text between the outer tags, so nested
	 * markup survives: "<help>Press <b>A</b></help>" yields "Press <b>A</b>".
	 */
	private static String getHelpText(Node helpNode) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.transform(new DOMSource(helpNode), new StreamResult(baos));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		String text = baos.toString();
		// Searching from "<help" first skips any XML declaration the transformer writes before the
		// element.
		int start = text.indexOf(">", text.indexOf("<help"));
		int end = text.lastIndexOf("</help>");
		// A self-closing "<help/>" has no closing tag, so it gives an empty string, as does failed
		// serialization.
		if (start < 0 || end <= start) return "";
		return text.substring(start + 1, end).trim();
	}

	private static void parseDvids(Config config, Node dvids) {
		NodeList subFunctions = dvids.getChildNodes();
		for (int j = 0; j < subFunctions.getLength(); j++) {
			Node dvid = subFunctions.item(j);
			// Only direct "dvid" element children count; text and other elements are ignored.
			if (dvid.getNodeType() == Node.ELEMENT_NODE
					&& dvid.getNodeName().equals("dvid")) {
				NamedNodeMap attrs = dvid.getAttributes();
				if (attrs != null) {
					DvidInfo info = new DvidInfo();
					for (int k = 0; k < attrs.getLength(); k++) {
						Node attr = attrs.item(k);
						info.setAttribute(attr.getNodeName(),
								attr.getNodeValue());
					}
					info.setCondition(XmlParserUtil.readConditions(dvid, null));
					config.addDvid(info);
				}
			}
		}
	}

	public static boolean loadConfig(String modelId, String path) {
		try {
			return loadConfig(modelId, FileUtil.readSdcardFile(path, "config.xml"));
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
	}

	/** 从已打开的 config.xml 加载配置(虚拟设备读 assets 中的) */
	public static boolean loadConfig(String modelId, InputStream in) {
		if (configs == null)
			configs = new HashMap<String,Config>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持这些特性
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			if(in == null){
				Log.e(TAG, "Device config xml load fail.");
				return false;
			}
			Document doc = builder.parse(in);
			Node configNode = doc.getDocumentElement();
			// A root element other than "config" stores nothing and returns false.
			if (configNode.getNodeName().equals("config")) {
				Config config = new Config();
				NamedNodeMap attrs = configNode.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);
					config.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				NodeList subProps = configNode.getChildNodes();
				for (int i = 0; i < subProps.getLength(); i++) {
					Node subProp = subProps.item(i);
					if (subProp.getNodeType() == Node.ELEMENT_NODE) {
						String propName = subProp.getNodeName();
						if (propName.equals("help")) {
							config.setHelp(getHelpText(subProp));
						} else if (propName.equals("notify")) {
							parseDvids(config, subProp);
						}
					}
				}
				configs.put(modelId, config);
				return true;
			}
		} catch (Exception e) {
			// Any parse failure is printed and the method returns false.
			e.printStackTrace();
		}finally{
			// The stream is closed on every path, including success, so callers must not reuse it.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		return false;
	}
	
	public static Config findConfig(String modelId) {
		// Unlike getConfig, a null id returns null instead of looking up a config stored under a
		// null key.
		if (configs == null || modelId == null)
			return null;
		return configs.get(modelId);
	}
}
