/*
 * Holds one product from the server list: its position, its Product element's numeric id and name
 * attributes, and one LiveServer per Server element, indexed by position. A non-numeric id throws
 * NumberFormatException.
 */
package com.belrebex.android.bluriver;

import java.util.Vector;

public class LiveProduct {
	private int				_index;
	private int				_productId;
	private String			_name;
	private Vector<LiveServer>	_servers;
	
	public LiveProduct(int nIndex, XmlElement xmlProduct, Vector<XmlElement> xmlServerList)
	{
		_index = nIndex;
		_productId = Integer.parseInt(xmlProduct.getAttribute("id"));
		_name = xmlProduct.getAttribute("name");
		_servers = new Vector<LiveServer>();
		for(int i=0; i<xmlServerList.size(); i++) {
			_servers.add(new LiveServer(i, xmlServerList.get(i)));
		}
	}

	public int index() { return _index; }
	public int productId() { return _productId; }
	public String name() { return _name; }

	public int serverCount() { return _servers.size(); }
	/**
	 * elementAt throws for an index outside 0..serverCount()-1 instead of returning null.
	 */
	public LiveServer serverAtIndex(int index){
		return _servers.elementAt(index);
	}
	
	
	
}
