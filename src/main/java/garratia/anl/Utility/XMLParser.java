package garratia.anl.Utility;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import garratia.anl.annotation.FieldExclude;

/**
 * Turns a list reply into objects: each element child of the root becomes one object whose
 * String, int and boolean fields are filled from the child elements of the same name
 * (case-insensitive).
 */
public class XMLParser {

	private static final XMLParser instance = new XMLParser();

	private XMLParser() {
	}

	public static XMLParser getInstance() {
		return instance;
	}

	/**
	 * @return a list of clazz objects, or null when the xml cannot be parsed
	 */
	public List<?> startParsing(Class<?> clazz, String xml) {
		Element root = getRoot(xml);
		if (root == null) {
			return null;
		}
		// fields that can be filled, by lower case name
		Map<String, Field> fields = new HashMap<String, Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
					|| field.isAnnotationPresent(FieldExclude.class)) {
				continue;
			}
			field.setAccessible(true);
			fields.put(field.getName().toLowerCase(Locale.ENGLISH), field);
		}
		ArrayList<Object> list = new ArrayList<Object>();
		try {
			for (Element item : getChildren(root, null)) {
				Object obj = clazz.newInstance();
				for (Element child : getChildren(item, null)) {
					Field field = fields.get(child.getTagName().toLowerCase(Locale.ENGLISH));
					if (field != null) {
						setValue(obj, field, child.getTextContent());
					}
				}
				list.add(obj);
			}
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
		return list;
	}

	private void setValue(Object obj, Field field, String text) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(obj, text);
		} else if (type == int.class) {
			try {
				field.setInt(obj, Integer.parseInt(text.trim()));
			} catch (NumberFormatException e) {
			}
		} else if (type == boolean.class) {
			field.setBoolean(obj, Boolean.parseBoolean(text.trim()));
		}
	}

	/**
	 * @return the root element of the xml, or null when it cannot be parsed
	 */
	public static Element getRoot(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// throws on fatal errors without printing them
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Direct element children of parent named name (all of them when name is null), in document
	 * order; none when parent is null.
	 */
	public static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE
						&& (name == null || name.equals(nodes.item(i).getNodeName()))) {
					children.add((Element) nodes.item(i));
				}
			}
		}
		return children;
	}

	/**
	 * Text of the first direct child named name, or null if there is none.
	 */
	public static String getChildText(Element parent, String name) {
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0).getTextContent();
	}
}
