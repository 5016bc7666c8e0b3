/*
 * Holds one Server element's position and its id, name and model attributes; a non-numeric id
 * throws NumberFormatException.
 */
package com.belrebex.android.bluriver;

public class LiveServer {
	private int			_index;
	private int			_serverId;
	private String		_name;
	private String 		_model;
	
	public LiveServer(int nIndex, XmlElement xmlServer)
	{
		_index = nIndex;
		_serverId = Integer.parseInt(xmlServer.getAttribute("id"));
		_name = xmlServer.getAttribute("name");
		_model = xmlServer.getAttribute("model");
	}
	
	public int index() { return _index; }
	public int serverId() { return _serverId; }
	public String name() { return _name; }
	public String model() { return _model; }
}
