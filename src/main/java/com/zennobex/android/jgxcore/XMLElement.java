package com.zennobex.android.jgxcore;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One element of a parsed XML document: its name, attributes and child elements.
 */
public class XMLElement {
	private Element mElement;

	private XMLElement(Element element) {
		mElement = element;
	}

	public static XMLElement parseStream(InputStream stream, String encoding) throws Exception {
		InputSource source = new InputSource(stream);
		source.setEncoding(encoding);
		return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(source).getDocumentElement());
	}

	public String getName() {
		return mElement.getTagName();
	}

	/**
	 * The first element below this one, at any depth, with the given name; null if none.
	 */
	public XMLElement findNode(String name) {
		NodeList nodes = mElement.getElementsByTagName(name);
		return nodes.getLength() > 0 ? new XMLElement((Element) nodes.item(0)) : null;
	}

	public Enumeration<XMLElement> enumerateChildren() {
		Vector<XMLElement> children = new Vector<XMLElement>();
		for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				children.addElement(new XMLElement((Element) node));
			}
		}
		return children.elements();
	}

	public Enumeration<String> enumerateAttributeNames() {
		Vector<String> names = new Vector<String>();
		NamedNodeMap attributes = mElement.getAttributes();
		for (int i = 0; i < attributes.getLength(); ++i) {
			names.addElement(attributes.item(i).getNodeName());
		}
		return names.elements();
	}

	/**
	 * The attribute's value; null if the element has no such attribute.
	 */
	public String getStringAttribute(String name) {
		return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
	}
}
