/*
 * Node of an in-memory XML tree built while a pull parser walks a document. The constructor copies
 * the name and attributes of the parser's current start tag. The builder then links nodes through
 * addChild and the parent reference and sets text with setText, which replaces any earlier text.
 * getChilds returns the live list, not a copy.
 */
package com.belrebex.android.bluriver;

import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

class XmlElement {
	private String _name;
	private String _text;
	private HashMap<String, String> _attr;
	private XmlElement _parent;
	private Vector<XmlElement> _childs;

	public XmlElement(XmlPullParser xpp, XmlElement parent) {
		_name = xpp.getName();
		_attr = new HashMap<String, String>(xpp.getAttributeCount());
		for (int i=0; i<xpp.getAttributeCount(); i++) {
			_attr.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		_parent = parent;
		_childs = new Vector<XmlElement>();
	}

	public String getName() {
		return _name;
	}

	public String getText() {
		return _text;
	}
	
	public String getAttribute(String key) {
		return _attr.get(key);
	}

	public XmlElement getParent() {
		return _parent;
	}

	public Vector<XmlElement> getChilds() {
		return _childs;
	}

	public void setText(String text) {
		_text = text;
	}
	
	public XmlElement addChild(XmlElement elem) {
		_childs.add(elem);
		return elem;
	}

	/**
	 * Searches depth first, visiting a node before its children, and includes this node when its
	 * name matches.
	 */
	public Vector<XmlElement> getElementsByName(String name) {
		Vector<XmlElement> elems = new Vector<XmlElement>();
		if (_name.equals(name))
			elems.add(this);
		for (XmlElement elem : _childs) {
			elems.addAll(elem.getElementsByName(name));
		}
		return elems;
	}
}
