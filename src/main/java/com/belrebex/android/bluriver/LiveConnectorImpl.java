/*
 * Runs one TCP session on a background thread. connect starts run, which logs in with an XML
 * request and then reads length-prefixed frames; recvData splits these frames and hands each one
 * to the XML, video, audio or event handler. A Login response triggers a ServerList request, and
 * the answer to that request builds the product and channel lists and moves the status to READY.
 * Each status change and message reaches the caller as a Handler message whose what field is the
 * code. The accessors return data only from READY on, and disconnect closes the socket, stops the
 * thread and resets state through clear.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.util.Log;

import com.belrebex.android.bluriver.jni.BRDecode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;

class LiveConnectorImpl implements Runnable {

	private String				_from;				// local ID
	private String				_to;				// remote ID
	private String				_host;
	private int					_port;
	private String				_user;
	private String				_pass;
	/**
	 * Sequence number put in each request; clear resets it to 1 and each successful send adds one.
	 */
	private int					_seq;
	private int					_status;
	/**
	 * Size of every frame header: a 4-byte key followed by a 4-byte length that counts the header
	 * itself.
	 */
	private final int			LEN_KEY = 8;
	private final int			CONN_TIMEOUT = 10000;	
	/**
	 * Each key packs four characters with the first in the high byte; written little-endian, the
	 * last character goes out first.
	 */
	private	final int			KEY_XML = ('X' << 24) + ('P' << 16) + ('R' << 8) + 'B';
	private	final int			KEY_VIDEO = ('V' << 24) + ('P' << 16) + ('R' << 8) + 'B';
	private	final int			KEY_AUDIO = ('A' << 24) + ('P' << 16) + ('R' << 8) + 'B';
	private	final int			KEY_EVENT = ('E' << 24) + ('P' << 16) + ('R' << 8) + 'B';
	/**
	 * Both buffers are little-endian. The receive buffer keeps a partial frame between reads and
	 * must hold a whole frame, since recvData rejects a len larger than its capacity.
	 */
	private ByteBuffer			_sendBuffer = ByteBuffer.allocateDirect(4096);	
	private ByteBuffer			_recvBuffer = ByteBuffer.allocateDirect(1024 * 1024);
	private Handler 			_handler;
	private LiveConnector		_liveConnect;
	private	SocketChannel		_session;
	private Vector<LiveProduct> _products = new Vector<LiveProduct>();
	private Vector<LiveChannel> _arrChannels = new Vector<LiveChannel>();
	private Thread				_thread;
	/**
	 * One flag per channel index, set when the server list creates the channel and cleared by its
	 * first video frame; recvServerList grows it past 64 channels.
	 */
	private boolean[]			_bLossCam = new boolean[64];
	/**
	 * Volatile because disconnect sets it on another thread while run and recvData poll it.
	 */
	private volatile boolean	_bStopThread = false;

	public LiveConnectorImpl(String from, Handler handler, LiveConnector liveConnect)
	{
		_liveConnect = liveConnect;
		_from = from;
		_handler = handler;
		_sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		_recvBuffer.order(ByteOrder.LITTLE_ENDIAN);		
	}
	
	/**
	 * Polls every 20 ms until the reader thread has ended; interruptions are ignored, so it
	 * returns only after run has finished.
	 */
	void stopThread(){
		_bStopThread = true;

		while(true){
			if(_thread.isAlive() == false){
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
		}
	}
	
	public void run(){
		// connect to server
		String error = null;
		boolean opened = false;
		try
		{
			// The connect waits at most CONN_TIMEOUT ms; a failure here leaves opened false, so
			// CONNECTIONFAILED is posted with the exception text.
			InetSocketAddress isa = new InetSocketAddress(_host, _port);	
			_session = SocketChannel.open();
			_session.socket().connect(isa, CONN_TIMEOUT);
			
			updateStatus(LiveConnector.CONNECTED, null);
			opened = true;
			
			// Credentials go as Base64 of "user:pass" inside a Login request; the reply is handled
			// in recvXML.
			if(!sendXML(requestString("Login", Base64.encodeToString((_user + ":" +_pass).getBytes(), false))))
				throw new Exception("Request Login failed");

			// receive from server
			while(_bStopThread == false){
				// Each read appends at the buffer's position, after any partial frame recvData
				// left at the front; -1 means the server closed the stream.
				int count = _session.read(_recvBuffer);
				if(count == -1)
					break;
				if(!recvData())
					break;
			}
		}
		catch(Exception e)
		{
			error = e.toString(); 
		}
		
		// The socket is closed here too, since disconnect skips a session that already ended.
		closeSocket();
		if(opened)
			updateStatus(LiveConnector.DISCONNECTED, null);
		else
			updateStatus(LiveConnector.CONNECTIONFAILED, error);

	}
	
	/**
	 * Resets to a fresh DISCONNECTED state without posting a message: seq back to 1, empty remote
	 * ID, empty buffers, and CloseChannel on each channel before the list is emptied.
	 */
	protected void clear()
	{
		_host = null;
		_port = 0;
		_user = null;
		_pass = null;
		_to = "";
		_seq = 1;
		_status = LiveConnector.DISCONNECTED;
		
		_sendBuffer.clear();
		_recvBuffer.clear();
		_products.clear();
		Iterator<LiveChannel> iterChannel = _arrChannels.iterator();
		while(iterChannel.hasNext()){
			LiveChannel liveChannel = iterChannel.next();
			liveChannel.CloseChannel();
		}
		
		_arrChannels.clear();
		_session = null;
	}

	protected void closeSocket()
	{
		try
		{
			// Input and output are shut down before close; any exception is posted as ERROR
			// instead of being thrown.
			if(_session.isOpen()){
				Socket socket = _session.socket();
				if(socket.isInputShutdown() == false)
					socket.shutdownInput();
				if(socket.isOutputShutdown() == false)
					socket.shutdownOutput();
				if(socket.isClosed() == false)
					socket.close();
				
				_session.close();
			}
		}

		catch (Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.closeSocket: " + e.toString());
		}
	}	
	
	protected void updateStatus(int status, String description)
	{
		_status = status;
		// The status code is the message's what field and the description travels as obj.
		_handler.sendMessage(_handler.obtainMessage(status, description));
	}
	
	protected void postMessage(int message, Object object)
	{
		_handler.sendMessage(_handler.obtainMessage(message, object));
	}
	
	protected void postMessage(int message, int chId, Object object)
	{
		// chId goes in arg1; arg2 is always 0.
		_handler.sendMessage(_handler.obtainMessage(message, chId, 0, object));
	}

    protected LiveChannel findChannel(int productId, int sessionId)
	{
		// Linear search; the first channel matching both IDs is returned, null if none.
		Iterator<LiveChannel> iter = _arrChannels.iterator();
		while(iter.hasNext())
		{
			LiveChannel channel = iter.next();
			if(channel.equals(productId, sessionId))
				return channel;				
		}
		
		return null;
	}

	// create xml-string
	protected String requestString(String request, String contents)
	{
		// Empty or null contents give a self-closing element, e.g. "ServerList" gives <Request ...
		// id='ServerList' seq='n'/> inside the root; otherwise contents are wrapped in an element
		// named after the request.
		if(contents == null || contents.length() <= 0)
			return "<BluRiver><Request from='" + _from + "' to='" + _to + "' id='" + request + "' seq='" + _seq + "'/></BluRiver>";
		return "<BluRiver><Request from='" + _from + "' to='" + _to + "' id='" + request + "' seq='" + _seq + "'><" + request + ">" + contents + "</" + request + "></Request></BluRiver>";	
	}	
	
	public void requestLiveEventLatest()
	{
	}

	// send xml-string
	protected synchronized boolean sendXML(String strXML)
	{
		boolean result = false;
		try
		{
			// The outgoing text is posted as REQUEST before it is written.
			postMessage(LiveConnector.REQUEST, strXML);
			
			byte[] bytes = strXML.getBytes();
			_sendBuffer.clear();		
			_sendBuffer.putInt(KEY_XML);
			// Length includes the header: a 100-byte request is sent with len 108.
			_sendBuffer.putInt(LEN_KEY + bytes.length);
			_sendBuffer.put(bytes);
			_sendBuffer.flip();	
			_session.write(_sendBuffer);
		    // _seq advances only after the write returns; on an exception it stays, ERROR is
		    // posted and false returned.
		    _seq++;
		    result = true;
		}
		catch (Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.sendXML: " + e.toString());
		}
		return result;
	}

	/**
	 * Handles every complete frame at the front of _recvBuffer. Returns true when more bytes are
	 * needed, and false on an unknown key, an out-of-range length or a handler failure, which ends
	 * the read loop in run.
	 */
	protected boolean recvData()
	{
		boolean result = false;
		while(_bStopThread == false){
			// A flipped duplicate is used to peek at the header, leaving the real buffer's write
			// position untouched for the next read.
			ByteBuffer recvBuffer = _recvBuffer.duplicate();
			recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
			recvBuffer.flip();
			if(recvBuffer.limit() < LEN_KEY)
				break;

			int key = recvBuffer.getInt();
			int len = recvBuffer.getInt();

			switch(key){
				case KEY_AUDIO:
				case KEY_EVENT:
				case KEY_VIDEO:
				case KEY_XML:
					// A len below 8 or above the buffer capacity is rejected and false returned.
					if(len < LEN_KEY || len > _recvBuffer.capacity())
						return result;
					// A partial frame stays in place; returning true lets run read more bytes onto
					// its end.
					if(recvBuffer.limit() < len)
						return true; // receive continue
					// Each handler reads from just past the header. The next frame starts at len,
					// whatever the handler consumed.
					_recvBuffer.flip().position(LEN_KEY);
					switch(key)
					{
						case KEY_AUDIO:
							if(recvAudio(len - LEN_KEY) == false)
								return result;
							break;
						case KEY_EVENT:
							if(recvEvent(len - LEN_KEY) == false)
								return result;
							break;
						case KEY_VIDEO:
							if(recvVideo(len - LEN_KEY) == false)
								return result;
							break;
						case KEY_XML:
							if(recvXML(len - LEN_KEY) == false)
								return result;
							break;
					}
					break;
				default: // invalid data
					return result;
			}
			// Example: with 300 bytes buffered and a 108-byte frame, position(108) then compact
			// moves the other 192 bytes to the front and leaves position at 192 for the next pass.
			_recvBuffer.position(len);
			_recvBuffer.compact();
			// Fewer than 8 bytes left cannot hold a header, so the loop exits and run reads more.
			if(_recvBuffer.position() < LEN_KEY)
				break;
		}
		result = true;
		return result;
	}
	
	protected boolean recvXML(int len)
	{
		boolean result = false;
		try
		{
			// len is the payload size without the header; the bytes are decoded as UTF-8.
			byte [] buffer = new byte[len];
			_recvBuffer.get(buffer, 0, len);
			String strXML = EncodingUtils.getString(buffer, "UTF-8");
			postMessage(LiveConnector.RESPONSE, strXML);
			
			// parse xml-string
			XmlParser xml = new XmlParser(strXML);
			XmlElement root = xml.getRoot();
			
			if(!root.getName().equals("Response"))
				throw new Exception("Response failed");
			
			// A failed login posts LOGIN "0" and ends the session through the false return;
			// success keeps the server's from attribute as the to ID for later requests and posts
			// LOGIN "1".
			if(root.getAttribute("id").equals("Login")) {
				if(!root.getAttribute("result").equals("Success")) {
					updateStatus(LiveConnector.LOGIN, "0");
					throw new Exception("Login failed");
				}
				_to = root.getAttribute("from");
				updateStatus(LiveConnector.LOGIN, "1");

				// The server list is requested only after a successful login.
				if(!sendXML(requestString("ServerList", null)))
					throw new Exception("Request ServerList failed");
			}
			else if(root.getAttribute("id").equals("ServerList")) {
				if(!recvServerList(root))
					throw new Exception("ServerList parsing error");
				updateStatus(LiveConnector.READY, null);				
			}
			else if(root.getAttribute("id").equals("LiveEventLatest")) {

			}
			// Any other response id is accepted without action.
			result = true;
		}
		catch(Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.recvXML: " + e.toString());
		}
		return result;
	}	

	// unpacking for video stream
	protected boolean recvVideo(int len)
	{
		boolean result = false;
		try
		{
			// The payload starts with a product ID and a channel session ID; VideoData then reads
			// the rest from the buffer's current position.
			int nIndexProduct = _recvBuffer.getInt();
			int channelNo = _recvBuffer.getInt();
			LiveChannel livechannel = findChannel(nIndexProduct, channelNo);			
			if(livechannel != null)
			{	
				VideoData vd = new VideoData(_recvBuffer);
				livechannel.pushVideoData(vd);
				// The first video frame for a channel posts an EVENT with the current time and
				// zero codes; clearing the flag keeps it to one until the next server list.
				if(_bLossCam[livechannel.index()] == true) {
					_bLossCam[livechannel.index()] = false;
					SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
         	       	String timestamp = dateformat.format(new Date());
	       	    	EventData eventData = new EventData(timestamp, (short)0, (short)0);
	    			postMessage(LiveConnector.EVENT, livechannel.index(), eventData);
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.recvVideo: " + e.toString());
		}
		return result;
		
	}
	
	// unpacking for audio stream
	protected boolean recvAudio(int len)
	{
		boolean result = false;
		try
		{
			int nIndexProduct = _recvBuffer.getInt();
			int channelNo = _recvBuffer.getInt();
			LiveChannel livechannel = findChannel(nIndexProduct, channelNo);
			// A frame for a channel not in the list is skipped.
			if(livechannel != null)
				postMessage(LiveConnector.AUDIO, livechannel.index(), new AudioData(_recvBuffer));					
			result = true;
		}
		catch (Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.recvAudio: " + e.toString());
		}
		return result;	
	}
	
    protected boolean recvEvent(int len)
    {
		boolean result = false;	
    	try
		{
			// Same layout as video: product ID and session ID, then EventData reads the rest;
			// events for unknown channels are dropped but still return true.
			int productID = _recvBuffer.getInt(); 		    
			int sessionID = _recvBuffer.getInt();
			Log.d("recvEvent", "event productID : " + productID + ", sessionID : " + sessionID);

			LiveChannel livechannel = findChannel(productID, sessionID);
			if(livechannel != null)
				postMessage(LiveConnector.EVENT, livechannel.index(), new EventData(_recvBuffer));
			result = true;	
		}
    	catch (Exception e)
		{
			postMessage(LiveConnector.ERROR, "LiveConnector.recvEvent: " + e.toString());
		}
    	return result;
    }

    /**
     * Always returns true; a parsing exception from LiveProduct or LiveChannel goes up to recvXML,
     * which posts ERROR and ends the session.
     */
    protected boolean recvServerList(XmlElement xmlList)
	{ 
		// find <Product>'s
		int ch = 0;
		Vector<XmlElement> xmlProducts = xmlList.getElementsByName("Product");
		for(int i = 0; i < xmlProducts.size(); i++) //product 수
		{
			XmlElement xmlProduct = xmlProducts.get(i);
			
			Vector<XmlElement> xmlServers = xmlProduct.getElementsByName("Server");
			LiveProduct product = new LiveProduct(i, xmlProduct, xmlServers);

			for(int j = 0; j < xmlServers.size(); j++) //server 수
			{
				XmlElement xmlServer = xmlServers.get(j);
				Vector<XmlElement> xmlChannels = xmlServer.getElementsByName("Channel");
				
				for(int k = 0; k < xmlChannels.size(); k++) //채널 수
				{
					if(ch >= _bLossCam.length)
						_bLossCam = Arrays.copyOf(_bLossCam, ch * 2);
					_bLossCam[ch] = true;
					// Each channel gets the product's id attribute, not the loop index i, as its
					// product ID, which findChannel later matches against frame headers.
					_arrChannels.add(new LiveChannel(_liveConnect, _handler, ch++, product.productId(), xmlChannels.get(k), this));
				}
			}
			_products.add(product);
		}
		
		// re-initialize the decoder for the new channel count
		int nChCount = _arrChannels.size();
		BRDecode.destroy();
        BRDecode.init(nChCount,1);
		
		return true;
	}	

	// public methods
	public void connect(String host, int port, String user, String pass)
	{
		// A status below TRYCONNECT means no session is running or pending; otherwise the call is
		// ignored.
		if(_status < LiveConnector.TRYCONNECT)
		{
			// Whatever a session that ended by itself left behind is cleared first.
			clear();
			updateStatus(LiveConnector.TRYCONNECT, null);
			_host = host;
			_port = port;
			_user = user;
			_pass = pass;
			_bStopThread = false;
		    // A new thread is made for each session.
		    _thread = new Thread(this);
		    _thread.setPriority(Thread.MAX_PRIORITY);
		    _thread.start();
		}
	}
	
	public void disconnect()
	{
		// The socket is closed before the thread is stopped, so a read blocked with no incoming
		// data returns.
		if(_status > LiveConnector.TRYCONNECT)
		{
			closeSocket();
			if(_bStopThread == false){
				stopThread();
			}
			// stopThread waits for run to finish, so run's DISCONNECTED is posted before
			// TRYDISCONNECT; clear then stores DISCONNECTED without a message.
			updateStatus(LiveConnector.TRYDISCONNECT, null);
			clear();
			BRDecode.destroy();
		}
	}
	
	public boolean request(String request, String contents)
	{
		// Refused before the socket connects; returns false without posting anything.
		if(_status < LiveConnector.CONNECTED)
			return false;
		return sendXML(requestString(request, contents));
	}
	
	public int productCount()
	{
		// Counts and lookups report nothing until the server list has been received.
		return (_status < LiveConnector.READY) ? 0 : _products.size();
	}
	
	public int channelCount()
	{
		return (_status < LiveConnector.READY) ? 0 : _arrChannels.size();
	}
	
	public LiveProduct productAtIndex(int nIndex)
	{
		// An index outside the list gives null.
		return (_status < LiveConnector.READY || nIndex < 0 || nIndex >= _products.size()) ? null : _products.get(nIndex);
	}	
	
	public LiveChannel channelAtIndex(int nIndex)
	{
		return (_status < LiveConnector.READY || nIndex < 0 || nIndex >= _arrChannels.size()) ? null : _arrChannels.get(nIndex);
	}	
}
