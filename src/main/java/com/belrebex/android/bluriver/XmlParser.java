package com.belrebex.android.bluriver;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The outer BluRiver element is checked but not kept, and its first child element becomes the
 * root. Later children of BluRiver are skipped.
 */
public class XmlParser {
	private XmlElement _root;
	private XmlElement _curr;
	private boolean _first = true;
	
	public XmlParser (String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName returns the local name, so a prefixed BluRiver tag also
		// passes.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (_first) {
					_first = false;
					if (!xpp.getName().equals("BluRiver"))
						throw new XmlPullParserException("Unknown BluRiver protocol");
				}
				else if (_root == null) {
					_root = new XmlElement(xpp, null);
					_curr = _root;
				}
				else if (_curr != null) {
					_curr = _curr.addChild(new XmlElement(xpp, _curr));
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				// _curr is null at BluRiver's own end tag, before the root exists and after it ends.
				if (_curr != null)
					_curr = _curr.getParent();
			}
			else if (eventType == XmlPullParser.TEXT) {
				// Text outside any kept element, such as whitespace directly inside BluRiver, is
				// ignored.
				if (_curr != null)
					_curr.setText(xpp.getText());
			}	
			eventType = xpp.next();
		}
	}
	
	/**
	 * Null when BluRiver has no child element.
	 */
	public XmlElement getRoot() {
		return _root;
	}
}
