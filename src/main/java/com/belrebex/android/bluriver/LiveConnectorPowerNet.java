/*
 * Keeps a live session with a video recorder over TCP using a 12-byte little-endian binary packet
 * header. connect() starts a thread whose run() opens the control socket, sends the login and then
 * polls the control socket and each per-channel video socket in one loop. recvData parses control
 * packets, and a permit reply builds a channel list, opens one video socket per channel on port+1
 * and starts a two-second keep-alive timer. recvVideoData hands image packets to LiveChannel
 * objects, and status changes reach the UI as Handler messages. request() and disconnect() run on
 * the caller's thread and share _sendBuffer, the sockets and the status field with the worker.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.util.Log;

import com.belrebex.android.bluriver.jni.BRDecode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;

/**
 * Runs as the worker thread's Runnable; every method except request(), connect(), disconnect() and
 * the accessors is driven from run().
 */
class LiveConnectorPowerNet implements Runnable {
	private final int CONN_TIMEOUT = 10000;
	/**
	 * Packs the four characters with the first in the lowest byte; every binary packet starts with
	 * this key and received packets that lack it are rejected.
	 */
	private static final int PNKEY = MAKEFOURCC('P', 'J', 'S', 'P');								// BluRiver Key
	private final int KEY_XML = 0x58505242; 					// "BRPX"
	/**
	 * Header layout is key (4), len (4), cmd (2), opt (2); len counts the header too, so a packet
	 * with no body has len 12.
	 */
	private static final int PNLEN_HEADER = 12;

	// BluRiver Command defined
	private static final int PNCMD_TOLOGIN = 0x01;
	private static final int PNCMD_SETPERMIT = 0x02;
	private static final int PNCMD_RECSTATUS = 0x03;
	private static final int PNCMD_KEEPALIVE = 0x04;
	private static final int PNCMD_IMAGEDATA = 0x05;
	private static final int PNCMD_TOPTZ = 0x08;
	private static final int PNCMD_SELECTDIVMODE = 0x0d;
	private static final int PNCMD_SELECTLIVECHEX = 0x0c;
	private static final int PNCMD_SETPERMIT_XO = 0x69;
	private static final int PNCMD_STARTSESSION = 0x15;
	
	
	// BluRiver event defined
	private static final int BREventTypeVideoLoss = 0;
	private static final int BREventTypeMotion = 1;
	private static final int BREventTypeSensor = 2;
	private static final int BREventTypeRecord = 7;
	/**
	 * Number of status bitmasks in a record-status packet; each bitmask holds one bit per channel.
	 */
	private static final int PNEVT_COUNT = 4;

	private LiveConnector _liveConnect;

	/**
	 * Used by every sender except the keep-alive task: each send clears it, writes one packet,
	 * flips it and writes it; little-endian is set in the constructor.
	 */
	private ByteBuffer _sendBuffer = ByteBuffer.allocateDirect(40960);

	private int 		 _channelCount;
	private String _user;
	private String _pass;
	private String _from;
	private int _seq;

	private int _status;
	private Handler _handler;
	/**
	 * Last status bitmask seen for each event kind, compared with each new record-status packet to
	 * find which channel bits changed.
	 */
	private int _event[];
	/**
	 * Accumulates raw control-stream bytes; a packet whose len exceeds this capacity is treated as
	 * a protocol error.
	 */
	private ByteBuffer _recvBuffer = ByteBuffer.allocateDirect(1048576);
	private ByteBuffer[] _recvImageBuffer;
	private Vector<LiveProduct> _products = new Vector<LiveProduct>();
	private Vector<LiveChannel> _channels = new Vector<LiveChannel>();

	private Vector<SocketChannel> _vidsocks = new Vector<SocketChannel>();

	private boolean vidsocketconnect = false;
	/**
	 * Volatile so the loop in run() sees a stop request made from another thread.
	 */
	private volatile boolean _bStopThread  = false;
	private String _host;
	private String _to;
	private int _port;

	private SocketChannel[] _vidsock;
	/**
	 * Per-channel counter bumped when a frame with sequence 0 arrives, passed with each frame to
	 * VideoData.
	 */
	private int[] _gop;

	private Thread _thread;
	private SocketChannel _CtrlSession;
	/**
	 * One flag per channel slot, true while the channel reports video loss; request() skips
	 * LiveVideo for flagged channels.
	 */
	private boolean[] _isVideoLossCH;	
		

	/**
	 * Each char is cast to a signed byte before shifting, so characters at or above 0x80 would
	 * sign-extend over the higher bytes; the letters used here stay below that.
	 */
	public static int MAKEFOURCC(char c0, char c1, char c2, char c3) {
		return (((byte) c0)
				| (((byte) c1) << 8)
				| (((byte) c2) << 16)
			    | (((byte) c3) << 24));
	}


	/**
	 * Returns the upper 16 bits as a signed short, e.g. 0x00080800 gives 8 and 0xFFFF0000 gives
	 * -1.
	 */
	private static short HIWORD(int n) {
		return (short) (n >> 16);
	}

	private static short LOWORD(int n) {
		return (short) (n & 0xffff);
	}

	private static byte HIBYTE(int n) {
		return (byte) (n >> 8);
	}

	private static byte LOBYTE(int n) {
		return (byte) (n & 0xff);
	}

	/**
	 * Blocks the caller, polling every 20 ms, until run() sees the flag and returns; _thread must
	 * already have been started by connect().
	 */
	void stopThread(){
		_bStopThread = true;
		while (_thread.isAlive()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
	
	private Timer _keepAliveTime;
	private int timer_sec;
	private TimerTask second;
	/**
	 * Cancels any earlier timer first so only one keep-alive stream exists, then sends a
	 * header-only packet at once and every 2000 ms after that.
	 */
	public void keepAliveTimer(){
		if (_keepAliveTime != null) _keepAliveTime.cancel();
		timer_sec = 0;
		second = new TimerTask(){
			@Override
			public void run() {
				PNPKT pkt = new PNPKT();
				pkt.key = PNKEY;
				pkt.len = PNLEN_HEADER;
				
				pkt.cmd = PNCMD_KEEPALIVE;
				pkt.opt = 0;
				
				// A buffer of its own: the timer runs beside the threads that fill _sendBuffer.
				ByteBuffer sendBuffer = ByteBuffer.allocate(PNLEN_HEADER).order(ByteOrder.LITTLE_ENDIAN);
				sendBuffer
						.putInt(pkt.key)
						.putInt(pkt.len)
						.putShort(pkt.cmd)
						.putShort(pkt.opt);
				sendBuffer.flip();

				try {
					if (_CtrlSession.isConnected()) {
						_CtrlSession.write(sendBuffer);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				timer_sec++;
			}
		};
		_keepAliveTime = new Timer();
		_keepAliveTime.schedule(second, 0, 2000);
	}

	/**
	 * Builds the 36-byte login packet: 12 header bytes, 11 user bytes, 11 password bytes and 2
	 * dummy bytes.
	 */
	public boolean sendLogin() {

		boolean ok = true;
		for (int eventcnt = 0; eventcnt < PNEVT_COUNT; eventcnt++) {
			_event[eventcnt] = 0;
		}
		
		// All bits of the video-loss mask are set, which matches _isVideoLossCH starting true;
		// with 4 channels and a first status word of 0, the XOR flags all four and each gets a
		// "video present" event.
		_event[2] = -1;
		PNPKT pkt = new PNPKT();
		pkt.key = PNKEY;
		pkt.len = 36;
		pkt.cmd = PNCMD_TOLOGIN;
		pkt.opt = 0x01;
		PNPKT_TOLOGIN login = new PNPKT_TOLOGIN();
		
		_sendBuffer.clear();

		_sendBuffer
				.putInt(pkt.key)
				.putInt(pkt.len)
				.putShort(pkt.cmd)
				.putShort(pkt.opt);

		// The user name is cut to 11 bytes and zero-padded; an 11-byte name leaves no terminating
		// zero.
		int length = Math.min(_user.getBytes().length, 11);
		_sendBuffer.put(_user.getBytes(), 0, length);
		if (length < 11) {
			for (int j = 0; j < 11 - length; j++) {
				_sendBuffer.put((byte) 0);
			}
		}
		length = Math.min(_pass.getBytes().length, 11);
		_sendBuffer.put(_pass.getBytes(), 0, length);
		if (length < 11) {
			for (int j = 0; j < 11 - length; j++) {
				_sendBuffer.put((byte) 0);
			}
		}
		_sendBuffer.put(login.dummy[0]);
		_sendBuffer.put(login.dummy[1]);
		_sendBuffer.flip();
		try {
			// The handler gets an XML copy of the request with Base64 credentials; only the binary
			// packet goes to the socket.
			String loginstr = requestString("Login", Base64.encodeToString((_user + ":" + _pass).getBytes(), false));
			postMessage(LiveConnector.REQUEST, loginstr); 
			_CtrlSession.write(_sendBuffer);
			_seq++;
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.sendLogin: " + e.toString());
			ok = false;
		}
		return ok;
	}

	@Override
	public void run() {
		String error = null;
		boolean connected = false;
		try {
			InetSocketAddress isa = new InetSocketAddress(_host, _port);

			_CtrlSession = SocketChannel.open();
			_CtrlSession.socket().connect(isa, CONN_TIMEOUT);
			// Non-blocking mode makes read() return 0 when no data is waiting, so the 1 ms sleep
			// paces the poll loop.
			_CtrlSession.configureBlocking(false);
			updateStatus(LiveConnector.CONNECTED, null);
			connected = true;
			
			if (sendLogin()) {
				Thread.sleep(1);
				while (!_bStopThread) {
					Thread.sleep(1);
					int length = _CtrlSession.read(_recvBuffer);
					// A return of -1 means the peer closed the control stream.
					if (-1 == length) { Log.d("recvData","_CtrlSession.read"); break; }
					if (!recvData()) { Log.d("recvData","recvData"); break; }
					// Video sockets are opened only after a permit reply sets _channelCount, so
					// they are polled after the control socket within the same loop.
					if(_channelCount!=0){
						boolean bFailed = false;
						for (int i = 0; i < _channelCount; i++) {						
							if (bFailed || _bStopThread)break;
							if (_vidsock[i] != null && _vidsock[i].isConnected()) {
								length = _vidsock[i].read(_recvImageBuffer[i]);
								if (-1 == length) { Log.d("recvVideoData","_vidsock.read ch : " + i); bFailed = true;break;}
								if( !recvVideoData(i)) {Log.d("recvVideoData","recvVideoData ch : " + i); bFailed = true;break;} 
							}
						}
						if(bFailed)break;
					}
				}
			}
		} catch (Exception e) {			
			error = e.toString();
			Log.d("wklee_comand", error);
		}
		// A session counts as disconnected only when the TCP connect succeeded; otherwise the
		// exception text is reported as a connection failure.
		if (connected)	updateStatus(LiveConnector.DISCONNECTED, null);
		else		updateStatus(LiveConnector.CONNECTIONFAILED, error);
	}

	/**
	 * Sends a 20-byte live-channel select packet on that channel's own video socket, not on the
	 * control socket; write errors are only printed.
	 */
	protected void setdivch(int index) {
		int len = 20;

		PNPKT pkt = new PNPKT();
		pkt.key = PNKEY;
		pkt.len = len;
		pkt.cmd = PNCMD_SELECTLIVECHEX;

		PNPKT_SELECTLIVECHEX select = new PNPKT_SELECTLIVECHEX();
		select.channel = index;
		select.pstn = 0;
		
		_sendBuffer.clear();
		
		_sendBuffer
				.putInt(pkt.key)
				.putInt(pkt.len)
				.putShort(pkt.cmd)
				.putShort(pkt.opt)
				.putInt(select.channel)
				.putInt(select.pstn);
		_sendBuffer.flip();
		
		try {
			_vidsock[index].write(_sendBuffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * recvImageBuffer must hold at least 32 buffers; all per-channel arrays have 32 slots, so no
	 * more than 32 channels are handled.
	 */
	public LiveConnectorPowerNet(String from, Handler handler, ByteBuffer[] recvImageBuffer, LiveConnector liveConnect) {

		_liveConnect = liveConnect;
		_from = from;
		_handler = handler;
		_sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		_recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
		_vidsock = new SocketChannel[32];
		_recvImageBuffer = new ByteBuffer[32]; 
		_isVideoLossCH =  new boolean[32]; 
		_event = new int[PNEVT_COUNT];
		for (int i = 0 ; i < 32; i++) {			
			_isVideoLossCH[i] = true; 
		}
		for (int j = 0 ; j < 32; j++) {			
			// A duplicate shares content with the caller's buffer but has its own position and
			// limit, and starts big-endian, so the order is set again.
			_recvImageBuffer[j] = recvImageBuffer[j].duplicate();
			_recvImageBuffer[j].order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * Resets to the state connect() expects: status DISCONNECTED, sequence 1, empty buffers,
	 * closed channels and a destroyed decoder.
	 */
	protected void clear() {
		_host = null;
		_port = 0;
		_user = null;
		_pass = null;
		_to = "";
		_seq = 1;
		_status = LiveConnector.DISCONNECTED;
		_sendBuffer.clear();
		_recvBuffer.clear();
		for (int i = 0 ; i < 32; i++) {
			_recvImageBuffer[i].clear();
		}

		_products.clear();
		Iterator<LiveChannel> iterator = _channels.iterator();
		while (iterator.hasNext()) {
			LiveChannel liveChannel = iterator.next();
			liveChannel.CloseChannel();
		}
		_channels.clear();
		_vidsocks.clear();
		_CtrlSession = null;
		
		BRDecode.destroy();
		
		Log.d("wklee_test", "Clear Buffers" );
	}

	
	/**
	 * Shuts down input and output before closing each socket; errors are posted to the handler
	 * rather than thrown.
	 */
	protected void closeSocket() {
	    try {
	        if (_CtrlSession!=null) {    
	        	if (_CtrlSession.isOpen()) { 
	                Socket s = _CtrlSession.socket();
	                if (!s.isInputShutdown()) s.shutdownInput();
	                if (!s.isOutputShutdown()) s.shutdownOutput();
	                if (!s.isClosed()) s.close();
	                _CtrlSession.close();
	            }
				
	            // Video sockets are closed only while a control session exists, and only the first
	            // _channels.size() slots are visited.
	            int channelcnt = _channels.size();
	            
	    		for (int i = 0 ; i < channelcnt; i++) {
	    			if (_vidsock[i].isOpen() && 
		                    _vidsock[i].isConnected()) {
						Socket s = _vidsock[i].socket();
		                if (!s.isInputShutdown()) s.shutdownInput();
		                if (!s.isOutputShutdown()) s.shutdownOutput();
		                if (!s.isClosed()) s.close();
		                _vidsock[i].close();
		            } 
	            }
	        }	        
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.closeSocket: " + e.toString());
		}

	}

	/**
	 * For CONNECTIONFAILED and DISCONNECTED the sockets and timer are released before the handler
	 * is told, so the handler sees a closed session.
	 */
	protected void updateStatus(int status, String description) {

		_status = status;
		if (_status == LiveConnector.CONNECTIONFAILED || _status == LiveConnector.DISCONNECTED){
			closeSocket();
			if (_keepAliveTime != null) _keepAliveTime.cancel();
		}
		_handler.sendMessage(_handler.obtainMessage(status, description));
	}

	protected void postMessage(int msg, Object obj) {
		_handler.sendMessage(_handler.obtainMessage(msg, obj));
	}
	
	protected void postMessage(int msg, int arg1, Object obj) {
		_handler.sendMessage(_handler.obtainMessage(msg, arg1, 0, obj));
	}

	/**
	 * Linear search; returns null when no channel matches the product and session id.
	 */
	protected LiveChannel findChannel(int productId, int sessionId) {
		LiveChannel liveChannel;
		Iterator<LiveChannel> iterator = _channels.iterator();
		while (iterator.hasNext()) {
			liveChannel = iterator.next();
			if (liveChannel.equals(productId, sessionId))
				return liveChannel;
		}
		return null;
	}

	/**
	 * With null or empty contents the Request element is self-closing, e.g. id='ServerList'
	 * seq='3'/>; _seq is read as it stands, and senders raise it after writing.
	 */
	protected String requestString(String request, String contents) {
		if (contents != null && contents.length() > 0)
			return (
					"<BluRiver>"
					+ "<Request from='" + _from + "' to='" + _to + "' id='" + request + "' seq='" + _seq + "'>"
					+ "<" + request + ">" + contents + "</" + request + ">"
					+ "</Request>"
					+ "</BluRiver>");
		else
			return (
					"<BluRiver>"
							+ "<Request from='" + _from + "' to='" + _to
							+ "' id='" + request + "' seq='" + _seq + "'/>"
					+ "</BluRiver>");
	}

	/**
	 * Frames the XML with the 4-byte XML key and a length that includes the 8 framing bytes, e.g.
	 * a 100-byte string is sent with length 108; there is no cmd/opt pair.
	 */
	protected boolean sendXML(String xmlString) {
		boolean ok = true;	
		try {
			postMessage(LiveConnector.REQUEST, xmlString);
			_sendBuffer.clear();
			_sendBuffer
					.putInt(KEY_XML)
					.putInt(xmlString.getBytes().length + 8)
					.put(xmlString.getBytes());
			_sendBuffer.flip();
			_CtrlSession.write(_sendBuffer);
			_seq++;
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.sendXML: " + e.toString());
			ok = false;
		}
		return ok;
	}


	/**
	 * Handles a permit reply: with a non-zero permit word it synthesizes a ServerList document and
	 * feeds it to recvServerList, which opens the video sockets.
	 */
	protected boolean recvSetPermit(int product, int permit, int subPermit, String serverName, byte ptzPermit) {

		// Bit 0x800 of the product word selects the target name; e.g. 0x00080800 gives "XODVR" and
		// 8 channels.
		if((product & 0x00000800) != 0)
			_to ="XODVR";
		else
			_to ="PDVR";
		
		try {
			int hiwordPermit = HIWORD(permit);
			// Masking makes the value unsigned, so 0xFFFF0000 gives 65535 and takes the branch
			// that changes no status and returns true.
			int hiwordSubPermit = HIWORD(subPermit) & 0xffff;	
			
			if (hiwordPermit == 0){				
				updateStatus(LiveConnector.LOGIN, "0");
			}
			else if(65535 == hiwordSubPermit ){				
				
			} 
			else{
				updateStatus(LiveConnector.LOGIN, "1");
				keepAliveTimer();
				// Playback is advertised on port+2; video sockets use port+1.
				int sendport = _port + 2;

				String name = serverName;
				if (name.length() == 0) name = _to;				
				String serverString = ("<Server id='0' name='" + name + "' model='" + _to + "'>"); 		
				
				// The channel count is capped at the 32 video socket slots.
				int channelProduct = Math.min(HIWORD(product), _vidsock.length);	
				
				String channelString ="";
				int sessinid = 0, ptz = 0;	
				
				for (int i = 0; i < channelProduct; i++) {					
					sessinid = i+1;
					String channelname = "Channel " + sessinid;
					channelString += ("<Channel id='" + i + "' sessionId='" + sessinid + "' name='" + channelname
							+ "' ptz='" + ptz + "' alarm='" + 1 + "' sensor='" + 1 + "' mic='" + 1 + "' audio='" + 1
							+ "'/>");	
				}	
				
				String serverlistString = ("<ServerList>"
						+ "<Product id='0' "
						+ "playbackPort='" + sendport + "' "
						+ "name='PCDVR' "
						+ "url='" + _host + ":" + _port + "'>"
						+ serverString + channelString
	        			+ "</Server>"
	        			+ "</Product>"
	        			+ "</ServerList>");
				
				String fullserverlist = requestString("ServerList", serverlistString);
				// The generated text is parsed back into an XmlElement so the same recvServerList
				// used for server XML replies can build the channels.
				XmlElement serverlistXml = (new XmlParser(fullserverlist)).getRoot();
				if (!recvServerList(serverlistXml)) throw new Exception("ServerList parsing error");	
				updateStatus(LiveConnector.READY, null);
			
			}
			
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.recvXML: " + e.toString());
			return false;
		}
		return true;
	}

	
		
	/**
	 * Does nothing until READY or when all four bitmasks are unchanged; otherwise it compares them
	 * bit by bit with the last stored values.
	 */
	protected boolean recvRecStatus(PNPKT_RECSTATUS pkt) {
		if (_status != LiveConnector.READY || (_event[0] == pkt.status[0] && _event[1] == pkt.status[1] && _event[2] == pkt.status[2] && _event[3] == pkt.status[3])) // same event
			return true;

		SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		String sdate = dateformat.format(new Date());
		short type = 0, status = 0;
		
		int events, channelCount = _channels.size();

		for (int i = 0; i < PNEVT_COUNT; i++) {
			// XOR marks changed channels: stored 0b0101 and new 0b0100 give 0b0001, so only
			// channel 0 changed, and its new bit 0 means status 0.
			events = _event[i] ^ pkt.status[i];
			switch (i) {
			case 0: type = BREventTypeRecord; break;
			case 1: type = BREventTypeMotion; break;
			case 2: type = BREventTypeVideoLoss; break;
			case 3: type = BREventTypeSensor; break;
			}
			for (int ch = 0; ch < channelCount; ch++) {
				if (( (1<<ch) & events ) != 0) {
					status = 0;
					if (( pkt.status[i] & (1<<ch) ) != 0) status = 1;
					else status = 0;
					// Only video-loss changes update the flag and post an EVENT; record, motion
					// and sensor changes are only stored.
					if(type == BREventTypeVideoLoss){	
						try {	
							if(status == 0)
								_isVideoLossCH[ch] = false;
							else{		
								_isVideoLossCH[ch] = true;
							}
							
							postMessage(LiveConnector.EVENT, findChannel(0, ch + 1).index(), new EventData(sdate, type, status));
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Storing the new mask makes the next packet report only later changes.
			_event[i] = pkt.status[i];
		}
		return true;
	}
	
	/**
	 * Same change detection as recvRecStatus, applied to the 20-byte variant whose four status
	 * words arrive as 16-bit values.
	 */
	protected boolean recvRecStatusXO(PNPKT_RECSTATUS_XO pkt) {
		if (_status != LiveConnector.READY || (_event[0] == pkt.status[0] && _event[1] == pkt.status[1] && _event[2] == pkt.status[2] && _event[3] == pkt.status[3])) // same event
			return true;
		SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

		String sdate = dateformat.format(new Date());
		short type = 0, status = 0;
		int events, channelCount = _channels.size();


		for (int i = 0; i < PNEVT_COUNT; i++) {
			events = _event[i] ^ pkt.status[i];
			switch (i) {
			case 0: type = BREventTypeRecord; break;
			case 1: type = BREventTypeMotion; break;
			case 2: type = BREventTypeVideoLoss; break;
			case 3: type = BREventTypeSensor; break;
			}
			for (int ch = 0; ch < channelCount; ch++) {
				if (( (1<<ch) & events ) != 0) {
					status = 0;
					if (( pkt.status[i] & (1<<ch) ) != 0) status = 1;
					else status = 0;
					if(type == BREventTypeVideoLoss){	
						try {	
							if(status == 0)
								_isVideoLossCH[ch] = false;
							else{		
								_isVideoLossCH[ch] = true;
							}
							
							postMessage(LiveConnector.EVENT, findChannel(0, ch + 1).index(), new EventData(sdate, type, status));
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			_event[i] = pkt.status[i];
		}
		return true;
	}

	/**
	 * Sends a 28-byte division-mode packet on the control socket; opt 1 starts and 0 stops the
	 * live stream for that channel.
	 */
	protected boolean recvSession(int channel, int opt) {
		boolean ok = true;
		int len = 28;
		
		try {
			PNPKT pkt = new PNPKT();
			pkt.key = PNKEY;
			pkt.len = len;
			pkt.cmd = PNCMD_SELECTDIVMODE;
			pkt.opt = 0;
			PNPKT_SELECTDIVMODE divMode = new PNPKT_SELECTDIVMODE();
			
			divMode.channel = channel;
			divMode.active = opt;
			divMode.newDiv = 1;
			
			_sendBuffer.clear();

			_sendBuffer
					.putInt(pkt.key)
					.putInt(pkt.len)
					.putShort(pkt.cmd)
					.putShort(pkt.opt)
					.putInt(divMode.channel)
					.putInt(divMode.active)
					.putInt(divMode.newDiv)
					.putInt(divMode.subDiv);

			_sendBuffer.flip();
			_CtrlSession.write(_sendBuffer);
			
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.recvSession: " + e.toString());
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Parses every complete packet in _recvBuffer; returns false on a bad key, impossible length
	 * or rejected permit, which ends run(), and true when it needs more bytes.
	 */
	protected boolean recvData() throws IOException {
		while (!_bStopThread) {
			// Parsing uses a flipped duplicate so a partial packet leaves _recvBuffer in write
			// mode for the next read.
			ByteBuffer buf = _recvBuffer.duplicate();
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.flip();
			if (buf.limit() < PNLEN_HEADER) {
				break;
			}

			PNPKT pkt = new PNPKT();
			pkt.key = buf.getInt();
			pkt.len = buf.getInt();
			pkt.cmd = buf.getShort();
			pkt.opt = buf.getShort();	
			Log.d("wklee_comand", "key is :" + pkt.key + "; len = " + pkt.len + ";cmd = " + pkt.cmd + ";opt= " + pkt.opt);
						
			if (pkt.key != PNKEY) {
				return false;
			}
			// A length below the header size or above the buffer capacity cannot be framed, so the
			// stream is treated as corrupt.
			if (pkt.len < PNLEN_HEADER || pkt.len > _recvBuffer.capacity()) {
				return false;
			}
			if (buf.limit() < pkt.len) {
				break;
			}
			
			// Flipping and moving to pkt.len marks this packet as consumed, so compact() below
			// keeps only the following bytes.
			_recvBuffer.flip().position(pkt.len);
			switch (pkt.cmd) {
				case PNCMD_SETPERMIT:
					if (56 != pkt.len)
						return false;
					PNPKT_SETPERMIT pktPermit = new PNPKT_SETPERMIT();
					pktPermit.product = buf.getInt();
					pktPermit.verProduct = buf.getInt();
					pktPermit.permit = buf.getInt();
					pktPermit.subPermit = buf.getInt();
					// The upper word of the product field is the channel count, clamped to 0..32.
					_channelCount = Math.max(0, Math.min(HIWORD( pktPermit.product), _vidsock.length));
					buf.get(pktPermit.serverName);
					
					// Only the first 15 name bytes are used, trimmed of spaces and control
					// characters.
					String strServerName = new String(pktPermit.serverName, 0, 15).trim();
					pktPermit.ptzPriv = buf.get();
					pktPermit.regUser = buf.get();				
					
					if (56 != pkt.len || !recvSetPermit(pktPermit.product, pktPermit.permit, pktPermit.subPermit,strServerName, pktPermit.ptzPriv))
						return false;
					break;
				case PNCMD_SETPERMIT_XO:
					if (52 != pkt.len)
						return false;
					PNPKT_SETPERMIT_XO pktPermit2 = new PNPKT_SETPERMIT_XO();
					pktPermit2.product = buf.getInt();
					pktPermit2.verProduct = buf.getInt();
					pktPermit2.permit = buf.getInt();
					pktPermit2.subPermit = buf.getInt();
					_channelCount = Math.max(0, Math.min(HIWORD( pktPermit2.product), _vidsock.length));
					buf.get(pktPermit2.serverName);
					
					strServerName = new String(pktPermit2.serverName, 0, 15).trim();
					pktPermit2.ptzPriv = buf.get();
					pktPermit2.regUser = buf.get();				
					
					if (52 != pkt.len || !recvSetPermit(pktPermit2.product, pktPermit2.permit, pktPermit2.subPermit,strServerName, pktPermit2.ptzPriv))
						return false;
					break;
				case PNCMD_RECSTATUS:
					// The packet length selects the layout: 28 bytes for four 32-bit masks, 20
					// bytes for four 16-bit masks; other lengths are skipped.
					if (28 == pkt.len) {
						PNPKT_RECSTATUS pktRecStatus = new PNPKT_RECSTATUS();
						pktRecStatus.status[0] = buf.getInt();
						pktRecStatus.status[1] = buf.getInt();
						pktRecStatus.status[2] = buf.getInt();
						pktRecStatus.status[3] = buf.getInt();
						if (!recvRecStatus(pktRecStatus));
					} else if (20 == pkt.len) {
						PNPKT_RECSTATUS_XO pktRecStatusXO = new PNPKT_RECSTATUS_XO();
						pktRecStatusXO.status[0] = buf.getShort();
						pktRecStatusXO.status[1] = buf.getShort();
						pktRecStatusXO.status[2] = buf.getShort();
						pktRecStatusXO.status[3] = buf.getShort();
						if (!recvRecStatusXO(pktRecStatusXO));
					}
					
					break;
			}
			
			// Moves leftover bytes to the front; with fewer than 12 left no further header can be
			// read, so parsing stops until the next read.
			_recvBuffer.compact();
			if (_recvBuffer.position() < PNLEN_HEADER) {
				break;
			}
		}
		return true;
	}

	/**
	 * Same framing as recvData, applied to one channel's video buffer; returns false on bad
	 * length, key or command, or a failed frame, which ends run().
	 */
	protected boolean recvVideoData(int index) {
		boolean ok = false;
		while (!_bStopThread) {
			ByteBuffer bufImage = _recvImageBuffer[index].duplicate();
			bufImage.order(ByteOrder.LITTLE_ENDIAN);
			bufImage.flip();
			if(bufImage.limit() < PNLEN_HEADER) break;
			PNPKT pkt = new PNPKT();
			pkt.key = bufImage.getInt();
			pkt.len = bufImage.getInt();
			pkt.cmd = bufImage.getShort();
			pkt.opt = bufImage.getShort();
			if (pkt.len < PNLEN_HEADER || pkt.len > _recvImageBuffer[index].capacity()) {
				return ok;
			}
			if (bufImage.limit() < pkt.len) {
				break;
			}
			// The buffer is set just past the header so recvVideo and VideoData work on the packet
			// body.
			_recvImageBuffer[index].flip().position(PNLEN_HEADER);
			if (pkt.key != PNKEY ) {
				return ok;
			}
			switch (pkt.cmd) {					
				case PNCMD_IMAGEDATA:					
					if( !recvVideo(pkt.len-PNLEN_HEADER, _recvImageBuffer[index], index)) return ok;
				break;
				case PNCMD_STARTSESSION:
					
				break;
				default:
				return ok;
			}
            // compact() keeps the bytes from the current position onward, so the position left by
            // recvVideo and VideoData decides what is dropped.
            _recvImageBuffer[index].compact();
            if (_recvImageBuffer[index].position() < PNLEN_HEADER) {
                break;
			}
		}
		return true;
	}

	/**
	 * Reads len bytes at the current position of _recvBuffer as UTF-8; a reply must be a Response
	 * with result Success, then Login triggers a ServerList request and ServerList leads to READY.
	 */
	protected boolean recvXML(int len) {
		boolean ok = false;
		try {
			byte buf[] = new byte[len];
			_recvBuffer.get(buf, 0, len);
			String xmlString = EncodingUtils.getString(buf, "UTF-8");
			
			postMessage(LiveConnector.RESPONSE, xmlString);
			XmlElement root = (new XmlParser(xmlString)).getRoot();
			if (!root.getName().equals("Response")
					|| !root.getAttribute("result").equals("Success")) throw new Exception("Response failed");

			if (root.getAttribute("id").equals("Login")) {
				_to = root.getAttribute("from");
				updateStatus(LiveConnector.LOGIN, null);
				if (!sendXML(requestString("ServerList", null))) throw new Exception("Request ServerList failed");
			} else if (root.getAttribute("id").equals("ServerList")) {
				if (!recvServerList(root)) throw new Exception("ServerList parsing error");
				updateStatus(LiveConnector.READY, null);				
			}

			ok = true;
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.recvXML: " + e.toString());
		}
		return ok;
	}

	/**
	 * Reads the int 36 bytes into the body and uses its lowest byte as the frame sequence, then
	 * rewinds to the body start for VideoData.
	 */
	protected boolean recvVideo(int len, ByteBuffer buff, int index) {
		boolean ok = false;
		try {
			int iSession;
			int	biClrImportant;
			buff.position(PNLEN_HEADER + 36);
			biClrImportant = buff.getInt();
			// E.g. 0x00000100 yields 0, which counts as a new GOP; 0x00000105 yields 5.
			iSession = LOBYTE(LOWORD(biClrImportant));
			
			// a frame sequence of 0 starts a new GOP
			if(iSession == 0)
				_gop[index] ++;
			
			buff.position(PNLEN_HEADER);
			LiveChannel livechannel = findChannel(0, index+1);
			if(livechannel != null)
			{
				VideoData vd = new VideoData(buff, _gop[index]); 
				livechannel.pushVideoData(vd);
			}
			
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

	protected boolean recvAudio(int len) {
		boolean ok = true;
		try {			
			// Java evaluates arguments left to right, so the first int read is the product id and
			// the second the session id; the rest of the buffer goes to AudioData.
			postMessage(
					LiveConnector.AUDIO,
					findChannel(_recvBuffer.getInt(), _recvBuffer.getInt()).index(),
					new AudioData(_recvBuffer)
				);
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.recvAudio: " + e.toString());
			ok = false;
		}
		return ok;
	}

	protected boolean recvEvent(int len) {
		boolean ok = true;
		try {
			
			postMessage(
					LiveConnector.EVENT,
					findChannel(_recvBuffer.getInt(), _recvBuffer.getInt()).index(),
					new EventData(_recvBuffer)
				);
			
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.recvEvent: " + e.toString());
			ok = false;
		}
		return ok;
	}
		
	/**
	 * The connect on the still-blocking channel waits up to 10 seconds; the channel is then
	 * switched to non-blocking to match the poll loop in run().
	 */
	protected boolean connectVidSocket(int index) {
		boolean ok = false;
		try {
			InetSocketAddress isa = new InetSocketAddress(_host,  _port + 1);
			_vidsock[index] = SocketChannel.open();
			_vidsock[index].socket().connect(isa, CONN_TIMEOUT);
			_vidsock[index].configureBlocking(false);
			while (!_vidsock[index].isConnected());
			ok = true;
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnectorPowernet.connectVidSocket: " + e.toString());
		}
		return ok;
	}

	/**
	 * For each Product and Server builds LiveChannels with ids numbered across all products and
	 * opens a video socket for each; a failed socket returns false with the channels made so far
	 * kept.
	 */
	protected boolean recvServerList(XmlElement root) throws IOException {
		
		Vector<XmlElement> products, servers, channels;
		XmlElement product, server, channel;
		int productId = 0, channelId = 0;
		products = root.getElementsByName("Product");
		for (int i = 0; i <products.size(); i++) {			
			product = products.get(i);
			servers = product.getElementsByName("Server");
			LiveProduct liveProduct = new LiveProduct(productId, product, servers);

			for (int j = 0; j < servers.size(); j++) {
				server = servers.get(j);
				channels = server.getElementsByName("Channel");
				
				int nChCount = channels.size();
				// The decoder and _gop are reset per server and sized to its channel count, so
				// after several servers the last one's count remains.
				BRDecode.destroy();
				BRDecode.init(nChCount, 2);
				_gop = new int[channels.size()];
				for (int k = 0; k < channels.size(); k++) {
					channel = channels.get(k);
					
					_channels.add(
							new LiveChannel(
									_liveConnect,
									_handler,
									channelId,
									liveProduct.productId(),
									channel,
									this
									)
					);					
					_gop[k] = 0; 
					channelId++;
					if(!connectVidSocket(k)) return false;
				}
			}
			_products.add(liveProduct);
			productId++;
		}
		return true;
	}

	/**
	 * Ignored unless the status is below TRYCONNECT; stores the target and starts the worker
	 * thread at maximum priority.
	 */
	public void connect(String host, int port, String user, String pass) {
		if (_status < LiveConnector.TRYCONNECT) {
			updateStatus(LiveConnector.TRYCONNECT, null);
			_host = host;
			_port = port;
			_user = user;
			_pass = pass;
			_bStopThread = false;
			_thread = new Thread(this);
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.start();
		}
	}

	/**
	 * Ignored unless the status is above TRYCONNECT; stopThread blocks until the worker ends, then
	 * sockets are closed and all state is reset.
	 */
	public void disconnect() {
		if (_status > LiveConnector.TRYCONNECT) {
			updateStatus(LiveConnector.TRYDISCONNECT, null);
			if (!_bStopThread)	stopThread();			
			if (_keepAliveTime != null) {
				_keepAliveTime.cancel();
			}
			closeSocket();
			clear();
		}
	}
	
	/**
	 * Returns false only before CONNECTED; errors in the LiveVideo and PTZ branches are posted to
	 * the handler and the call still returns true.
	 */
	public boolean request(String request, String contents) {
		boolean ok = true;

		if (_status < LiveConnector.CONNECTED) {
			ok = false;
		} else if (request.compareTo("LiveVideo") == 0) {
			try {
				InetSocketAddress isa = new InetSocketAddress(_host, _port+1);
				String requestString = requestString(request, contents);
				XmlElement root = (new XmlParser(requestString)).getRoot();

				Vector<XmlElement> sessions = root.getElementsByName("Session");
				XmlElement session = sessions.get(0);
				// Session ids are 1-based and socket slots 0-based, so session 1 maps to slot 0.
				int sessionindex = Integer.parseInt(session.getAttribute("id"))-1;
				String recvString = session.getAttribute("recv");
				// Channels flagged with video loss are skipped without sending anything.
				if(_isVideoLossCH[sessionindex]) return true;
				if(recvString.compareTo("0") != 0) {
					if(!_vidsock[sessionindex].isConnected()) {
						Log.d("wklee_comand", "request.LiveVideo.connect=:" + sessionindex);
						_vidsock[sessionindex].socket().connect(isa, CONN_TIMEOUT);
						_vidsock[sessionindex].configureBlocking(false);
						while (!_vidsock[sessionindex].isConnected());						
					}						

					// The channel is selected on its video socket first, then the stream is
					// activated on the control socket.
					setdivch(sessionindex);
					recvSession(sessionindex,1);
					Log.d("wklee_comand", "start LiveVideo.sseionID=" +sessionindex);
				}
				else {
					recvSession(sessionindex,0);
					Log.d("wklee_comand", "stop LiveVideo.sseionID=" +sessionindex);
				}
				
			} catch (Exception e) {
				postMessage(LiveConnector.ERROR, "LiveConnector.request.LiveVideo: " + e.toString());
			}
		} else if (request.compareTo("LegacyPtzControl") == 0) {
			try {
				
				String requestString = requestString(request, contents);
				XmlElement root = (new XmlParser(requestString)).getRoot();

				Vector<XmlElement> sessions = root.getElementsByName("Session");
				XmlElement session = sessions.get(0);
				int sessionindex = Integer.parseInt(session.getAttribute("id"))-1;
				int code = Integer.parseInt(session.getAttribute("code"));


				int len = 20;

				PNPKT pkt = new PNPKT();
				pkt.key = PNKEY;
				pkt.len = len;
				pkt.cmd = PNCMD_TOPTZ;
				pkt.opt = (short)code;
				PNPKT_TOPTZ ptz = new PNPKT_TOPTZ();
				// Any code other than PTZ_STOP starts the motion; PTZ_STOP sends start 0.
				if(pkt.opt != LiveConnector.PTZ_STOP) ptz.start = 1;
				ptz.channel = sessionindex;
					
	
				_sendBuffer.clear();
				_sendBuffer
						.putInt(pkt.key)
						.putInt(pkt.len)
						.putShort(pkt.cmd)
						.putShort(pkt.opt)
						.putInt(ptz.start)
						.putInt(ptz.channel);
				_sendBuffer.flip();
					
				_CtrlSession.write(_sendBuffer);

				
			} catch (Exception e) {
				postMessage(LiveConnector.ERROR, "LiveConnector.request.PtzControl: " + e.toString());
			}
		} else if (request.compareTo("LiveEvent") == 0) {
		} else if (request.compareTo("LiveVideoTranscoderConfig") == 0) {
		}
		return ok;
	}

	/**
	 * Products and channels are reported only once READY, so callers see zero or null during
	 * login.
	 */
	public int productCount() {
		return (_status < LiveConnector.READY ? 0 : _products.size()); 		
	}

	/**
	 * Holds the count from the last permit reply, whatever the current status.
	 */
	public int channelCount() {		
		return _channelCount;	
	}

	public LiveProduct productAtIndex(int index) {
		return (_status < LiveConnector.READY || index < 0 || index >= _products.size()) ? null : _products.get(index);
	}

	public LiveChannel channelAtIndex(int index) {
		if (_status < LiveConnector.READY || index < 0 || index >= _channels.size())
		{
			Log.i("channelAtIndex", "null pointer index " + index);
			return  null;
		}
		else
			return _channels.get(index);
	}
}
