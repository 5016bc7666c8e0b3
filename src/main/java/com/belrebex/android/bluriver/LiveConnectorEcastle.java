/*
 * Client for a recorder protocol that uses two TCP sockets to the same host and port: a control
 * session for login, device info and PTZ commands, and a stream session for live video. connect
 * starts a worker thread, and its run loop polls both non-blocking channels, cuts whole packets
 * out of each receive buffer by the header length and dispatches them by command code to the res*
 * handlers. Each reply handler sends the next request, so login, stream confirmation, device info,
 * camera names, PTZ support and video-loss status follow one another, and the status reaches READY
 * along the way. Video fragments are collected per channel, joined into a frame and pushed to that
 * channel's LiveChannel, while status changes and events go to the Handler as messages. disconnect
 * stops the thread, closes both sockets and clears the channels, buffers and decoder state.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.util.Log;

import com.belrebex.android.bluriver.EcastlePacket.*;
import com.belrebex.android.bluriver.jni.BRDecode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class LiveConnectorEcastle implements Runnable{
	// Constant
	private final int CONN_TIMEOUT = 10000;
	
	// Variable	
	private int _nChannelCount;
	/**
	 * Set by stopThread and read by the worker thread on each loop pass. It is volatile so that
	 * the change is seen across threads.
	 */
	private volatile boolean _bStopThread;
	
	// Socket & Thread
	private String _host;
	private int _port;
	private Thread _thread;
	/**
	 * _ctrlSession carries login, info and PTZ packets. _strmSession is opened only after an
	 * accepted login reply and carries stream setup and video data.
	 */
	private SocketChannel _ctrlSession, _strmSession;
	private ByteBuffer _ctrlSendBuffer = ByteBuffer.allocateDirect(4096);//4096 패킷크기로
	/**
	 * The receive buffers stay in write mode between reads: position marks the end of the bytes
	 * received so far. The process*Receive methods flip them, consume whole packets and compact
	 * them back into that state.
	 */
	private ByteBuffer _ctrlRecvBuffer = ByteBuffer.allocateDirect(4096*10);
	private ByteBuffer _strmSendBuffer = ByteBuffer.allocateDirect(4096);
	private ByteBuffer _strmRecvBuffer = ByteBuffer.allocate(4096*10);
		
	// Object
	private Handler _handler;
	private LiveConnector _liveConnect;
	
	private String _from, _to;
	private String _user, _pass;
	/**
	 * Access code taken from the login reply and sent back in the user-confirm request on the
	 * stream socket.
	 */
	private short _accessCode;
		
	// Controller
	private int _status;
	
	// Container
	private Vector<LiveChannel> _arrChannels = new Vector<LiveChannel>();
	/**
	 * One flag for each channel that has been asked to stream. startVideo and stopVideo rebuild
	 * the channel mask from these flags.
	 */
	private boolean[] _bVideoStream = new boolean[32];
	/**
	 * Per-channel lists of video fragments, indexed like _arrChannels, holding the pieces of the
	 * frame being assembled.
	 */
	private Vector<Vector<_pk_MultiStreamData_Res>> _arrVideoPacket = new Vector<Vector<_pk_MultiStreamData_Res>>();
	
	/**
	 * Only stores the collaborators and sets the initial status; no socket is opened until
	 * connect.
	 */
	public LiveConnectorEcastle(String from, Handler handler, LiveConnector liveConnect) {
		_bStopThread = false;
		_liveConnect = liveConnect;
		_from = from;
		_handler = handler;
		_status = LiveConnector.DISCONNECTED;
		
		// All multi-byte fields are written and read big-endian, so the header shorts go out in
		// network byte order.
		_ctrlSendBuffer.order(ByteOrder.BIG_ENDIAN);
		_ctrlRecvBuffer.order(ByteOrder.BIG_ENDIAN);
		_strmSendBuffer.order(ByteOrder.BIG_ENDIAN);
		_strmRecvBuffer.order(ByteOrder.BIG_ENDIAN);
		
		for(int i = 0; i < 32; i++) {
			_bVideoStream[i] = false;
		}
	}
	
	/**
	 * Runs at the end of disconnect. createChannel appends to the channel and fragment lists, so
	 * without this the channel indexes of a new session would start after the old ones. It also
	 * resets every buffer to empty write mode.
	 */
	public void clear() {
		// delete all channels and packet vector
		Iterator<LiveChannel> iterator = _arrChannels.iterator();
		while(iterator.hasNext()) {
			LiveChannel c = iterator.next();
			c.CloseChannel();
		}
		_arrChannels.clear();
		_arrVideoPacket.clear();
		// No channel streams after a disconnect, so startVideo asks again on reconnect.
		for(int i = 0; i < 32; i++) {
			_bVideoStream[i] = false;
		}
		
		_ctrlSendBuffer.clear();
		_ctrlRecvBuffer.clear();
		_strmSendBuffer.clear();
		_strmRecvBuffer.clear();
		
		// The decoder is set up in createChannel with the channel count, so it is released here
		// along with the channels.
		BRDecode.destroy();
	}
	
	/**
	 * Acts only when the status is below TRYCONNECT. Moving to TRYCONNECT before the thread starts
	 * means a repeated call does nothing. The credentials are kept in fields because run and
	 * reqLoginUser read them on the worker thread.
	 */
	public void connect(String host, int port, String user, String pass) {
		if(_status < LiveConnector.TRYCONNECT) {
			updateStatus(LiveConnector.TRYCONNECT, null);
			_host = host;
			_port = port;
			_user = user;
			_pass = pass;
			startThread();
		}
	}
	
	/**
	 * Called from resUserLogin, so it runs on the worker thread and blocks it for up to
	 * CONN_TIMEOUT while connecting. It returns false on any exception or when the user-confirm
	 * request is not fully written. That makes the login handler fail and ends the session.
	 */
	public boolean connectStream() {
		boolean bResult = true;
		try
		{				
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_strmSession = SocketChannel.open();
			_strmSession.socket().connect(isa, CONN_TIMEOUT);
			// The channel becomes non-blocking after the connect, so run can poll it with read
			// without stalling the control socket.
			_strmSession.configureBlocking(false);
			bResult = reqUserConfirm();
		}
		catch(Exception e)
		{
			e.toString();
			bResult = false;
		}
		return(bResult);
	}
	
	/**
	 * Acts only once the status is above TRYCONNECT. The order matters: the zero channel mask is
	 * sent while the stream socket is still open, the worker is stopped before the sockets it
	 * reads are closed, and clear runs last so no packet handler touches channels or buffers while
	 * they are emptied.
	 */
	public void disconnect() { 
		if(_status > LiveConnector.TRYCONNECT) {
			allStopVideo();
			
			if(_bStopThread == false) {
				// Blocks until run has returned. run closes the sockets itself and posts
				// DISCONNECTED on the way out.
				stopThread();
			}
			updateStatus(LiveConnector.TRYDISCONNECT, null);
			
			// Each socket step checks isOpen, isInputShutdown, isOutputShutdown or isClosed first,
			// so sockets already closed by run are skipped.
			closeSocket();
			clear();
		}
	}
	/**
	 * Shuts down input and output before closing each socket and its channel. Nothing happens when
	 * the control channel was never created. Any exception is posted to the Handler as an ERROR
	 * message rather than thrown, so run and disconnect can both call this without a guard.
	 */
	public void closeSocket() {
		try {
			if (null != _ctrlSession) {
				// The stream socket is closed even when shutting the control socket down throws.
				try {
					if (_ctrlSession.isOpen()) {
						Socket socket = _ctrlSession.socket();
						if (socket.isInputShutdown() == false)
							socket.shutdownInput(); /// 입력 shutdown
						if (socket.isOutputShutdown() == false)
							socket.shutdownOutput(); /// 출력 shutdown
						if (socket.isClosed() == false)
							socket.close();
						_ctrlSession.close();
					}
				} finally {
					if (null != _strmSession && _strmSession.isOpen()) {
						Socket socket = _strmSession.socket();
						if (socket.isInputShutdown() == false)
							socket.shutdownInput(); /// 입력 shutdown
						if (socket.isOutputShutdown() == false)
							socket.shutdownOutput(); /// 출력 shutdown
						if (socket.isClosed() == false)
							socket.close();
						_strmSession.close();
					}
				}
			}
		} catch (Exception e) {
			postMessage(LiveConnector.ERROR, "LiveConnector.closeSocket: " + e.toString());
		}
	}
	
	//============================================================================
	// Thread & Send/Receive
	//============================================================================
	void startThread()
	{
		// Clears the stop flag before the thread starts, so a flag left set by an earlier
		// stopThread does not end the new loop at once.
		_bStopThread = false;
		_thread = new Thread(this);
		_thread.setPriority(Thread.MAX_PRIORITY);
		_thread.start();
	}
	
	/**
	 * Polls every 20 ms until the worker has left run. The worker checks the flag once per loop
	 * pass, which takes about a millisecond plus the time spent handling packets. Calling this
	 * from the worker thread itself would wait forever.
	 */
	void stopThread()
	{
		_bStopThread = true;
		while(_thread.isAlive())
		{
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Worker thread body. It connects the control socket, sends the login request, then polls both
	 * sockets until the stop flag is set, a peer closes, or a handler returns false. The status
	 * ends as DISCONNECTED if the control socket had connected, and otherwise as CONNECTIONFAILED
	 * with the exception text as the description.
	 */
	@Override
	public void run() {
		boolean connected = false;
		int nReadBuffer = 0;
		String error = null;
		
		try
		{				
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_ctrlSession = SocketChannel.open();
			_ctrlSession.socket().connect(isa, CONN_TIMEOUT);
			// Non-blocking, so read returns 0 instead of waiting when nothing has arrived. This
			// lets one thread serve both sockets.
			_ctrlSession.configureBlocking(false);
			updateStatus(LiveConnector.CONNECTED, null);
			connected = true;
			
			// If the login request is not fully written, the loop is skipped and the thread ends
			// straight away.
			if(reqLoginUser())
			{
				while(_bStopThread == false)
				{				
					// The 1 ms sleep keeps the loop from spinning the CPU while both non-blocking
					// reads return nothing.
					Thread.sleep(1);
					nReadBuffer = _ctrlSession.read(_ctrlRecvBuffer);
					// A read of -1 means the server closed the socket. Packets are parsed only
					// when new bytes arrived, and a false return from any handler ends the
					// session.
					if(-1 == nReadBuffer || nReadBuffer > 0 && processCtrlReceive() == false)
					{
						break;
					}
					
					// The stream socket exists only after resUserLogin has opened it, so it is
					// null during the first passes.
					if(_strmSession != null && _strmSession.isConnected()) {
						nReadBuffer = _strmSession.read(_strmRecvBuffer);
						// Unlike the control side, this parses whenever the buffer holds bytes,
						// even when this read returned nothing. That way a video packet held back
						// by processStrmReceive is retried on later passes.
						if(-1 == nReadBuffer || _strmRecvBuffer.position() > 0 && processStrmReceive() == false) {
							break;
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			error = e.toString();
		}			
		
		// The sockets are closed here too, since disconnect skips a session that already ended.
		closeSocket();
		// connected records whether the control socket ever opened, which decides between a normal
		// disconnect and a failed connection.
		if(connected)
			updateStatus(LiveConnector.DISCONNECTED, null);
		else
			updateStatus(LiveConnector.CONNECTIONFAILED, error);
	}

	//============================================================================
	// Receive process
	//============================================================================
	public boolean processCtrlReceive() {
		// Cuts out as many complete packets as the buffer holds. A duplicate is flipped and parsed
		// to peek at the header without moving the real buffer. If the packet is not whole yet,
		// the real buffer stays in write mode with its bytes untouched.
		boolean bResult = true;
		
		do {
			_pk_Header _pkHeader = new EcastlePacket().new _pk_Header();
			ByteBuffer buf = _ctrlRecvBuffer.duplicate();
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.flip();
			
			// All three tests must pass to go on: there must be enough bytes for a header, the
			// header must parse fully, and at least the length declared in the header must be
			// present. Otherwise the bytes wait until more arrive.
			if(	buf.limit() < EcastlePacket.PK_HEADER_SIZE ||							// If buffer is common send packet
				_pkHeader.setData(buf) < EcastlePacket.PK_HEADER_SIZE ||	// If parsing packet amd get error
				buf.limit() < _pkHeader.length)			// If buffer remains is less than packet length
			{
				break;
			}

			// Flips the real buffer so the handler reads from the first byte of this packet.
			_ctrlRecvBuffer.flip();
			switch(EcastlePacket.signed32(_pkHeader.command_code))
			{
				case EcastlePacket.CMD_USERLOGIN_RES:			bResult = resUserLogin(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_USERLOGIN_RES");			break;
				case EcastlePacket.CMD_NVR_PTZ_SUPPORT_RES:			bResult = resNvrPtzSupport(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_NVR_PTZ_SUPPORT_RES");			break;
				case EcastlePacket.CMD_DVR_INFO_GET_RES:			bResult = resDvrInfoGet(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_DVR_INFO_GET_RES");			break;
				case EcastlePacket.CMD_CAMERA_NAME_GET_RES:			bResult = resCameraNameGet(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_CAMERA_NAME_GET_RES");			break;
				case EcastlePacket.CMD_PTZ_INFO_GET_RES:			bResult = resPTZInfoGet(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_PTZ_INFO_GET_RES");			break;
				case EcastlePacket.CMD_VLOSS_STATUS_GET_RES:			bResult = resVLossStatusGet(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_VLOSS_STATUS_GET_RES");			break;
				case EcastlePacket.CMD_VLOSS_NO_INPUT_CH_RES:			bResult = resVLossNoInputCh(_ctrlRecvBuffer); Log.d("processCtrlReceive","CMD_VLOSS_NO_INPUT_CH_RES");			break;
				// Commands with no handler are skipped by moving the read position to the declared
				// length. This works because flip has just put the packet at position 0.
				default:																	_ctrlRecvBuffer.position(_pkHeader.length); 				break;
			}
			
			// A failed handler stops parsing at once, and run then ends the session.
			if(!bResult)
			{
				return false;
			}
			
			// compact moves the unread bytes to the front and returns the buffer to write mode for
			// the next read. For example, an unknown 6-byte command followed by 4 bytes of the
			// next packet leaves those 4 bytes at positions 0 to 3. With fewer than PK_HEADER_SIZE
			// bytes left, no further packet can be whole, so the loop stops.
			_ctrlRecvBuffer.compact();
			if(_ctrlRecvBuffer.position() < EcastlePacket.PK_HEADER_SIZE) {
				break;
			}
		} while(true);
		
		return bResult;
		
	}
	
	/**
	 * Cuts packets out of the stream socket's buffer in the same way as processCtrlReceive, with
	 * one extra exit: a handler may rewind the buffer to position 0 to keep a packet for later.
	 */
	public boolean processStrmReceive() {
		boolean bResult = true;
		
		do {
			_pk_Header _pkHeader = new EcastlePacket().new _pk_Header();
			ByteBuffer buf = _strmRecvBuffer.duplicate();
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.flip();
			
			if(	buf.limit() < EcastlePacket.PK_HEADER_SIZE ||							// If buffer is common send packet
				_pkHeader.setData(buf) < EcastlePacket.PK_HEADER_SIZE ||	// If parsing packet amd get error
				buf.limit() < _pkHeader.length)			// If buffer remains is less than packet length
			{
				break;
			}

			_strmRecvBuffer.flip();
			switch(EcastlePacket.signed32(_pkHeader.command_code))
			{
				case EcastlePacket.CMD_USERCONFIRM_RES:				bResult = resUserConfirm(_strmRecvBuffer); Log.d("processStrmReceive","CMD_USERCONFIRM_RES");				break;
				case EcastlePacket.CMD_MULTI_LIVE_START_RES:		bResult = resMultiLiveStart(_strmRecvBuffer); Log.d("processStrmReceive","CMD_MULTI_LIVE_START_RES");		break;
				case EcastlePacket.CMD_MULTI_STREAM_DATA_RES:		bResult = resMultiStreamData(_strmRecvBuffer); 											break;
				case EcastlePacket.CMD_MULTI_CHG_CH_MASK_RES:		bResult = resMultiChgChMask(_strmRecvBuffer); Log.d("processStrmReceive","CMD_MULTI_CHG_CH_MASK_RES"); 	break;
				case EcastlePacket.CMD_CLIENT_LIVE_STREAM_MODE_SET_RES:	bResult = resClientLiveStreamModeSet(_strmRecvBuffer); Log.d("processStrmReceive","CMD_CLIENT_LIVE_STREAM_MODE_SET_RES");	break;
				default:																	_strmRecvBuffer.position(_pkHeader.length); 		break;
			}
			
			if(!bResult)
			{
				return false;
			}
			
			// A packet left whole (its channel's queue is full) waits for the next pass of run,
			// which checks the stop flag first.
			boolean bKept = _strmRecvBuffer.position() == 0;
			_strmRecvBuffer.compact();
			if(bKept || _strmRecvBuffer.position() < EcastlePacket.PK_HEADER_SIZE) {
				break;
			}
		} while(true);
		
		return bResult;
		
	}
	

	//============================================================================
	// Control
	//============================================================================
	public boolean reqLoginUser() {
		// Builds the login packet in the control send buffer and writes it once. It succeeds only
		// when the channel accepts exactly length bytes. A partial write on the non-blocking
		// channel counts as failure, as does any exception, which is also posted as an ERROR
		// message.
		boolean bResult = false;
		
		try {
			_pk_Login_Req _stPacket = new EcastlePacket().new _pk_Login_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_USERLOGIN_REQ;
			// The write check compares against this value, so it must equal the six header bytes
			// plus the lengths of the user_id and user_pw arrays that the loops below write.
			_stPacket.length = 70;
			
			// A user name or password longer than its array makes arraycopy throw. The request is
			// then not sent, and false is returned.
			System.arraycopy(_user.toCharArray(), 0, _stPacket.user_id, 0, _user.length());
			System.arraycopy(_pass.toCharArray(), 0, _stPacket.user_pw, 0, _pass.length());
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			
			// The fields have fixed width: every array slot is written, with zero bytes past the
			// text. Each char is cast to byte, so only its low 8 bits go out.
			for(int i = 0; i < _stPacket.user_id.length; i++) {
				if(i <= _user.length()) {
					_ctrlSendBuffer.put((byte)_stPacket.user_id[i]);
				} else {
					_ctrlSendBuffer.put((byte)0);
				}
			}
			
			for(int i = 0; i < _stPacket.user_pw.length; i++) {
				if(i <= _pass.length()) {
					_ctrlSendBuffer.put((byte)_stPacket.user_pw[i]);
				} else {
					_ctrlSendBuffer.put((byte)0);
				}
			}
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqLoginUser");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqLoginUser : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Header-only request of six bytes, three shorts. It is sent from resUserConfirm once the
	 * stream session is accepted, and its reply creates the channels.
	 */
	public boolean reqDvrInfoGet() {
		boolean bResult = false;
		
		try {
			_pk_DvrInfoGet_Req _stPacket = new EcastlePacket().new _pk_DvrInfoGet_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_DVR_INFO_GET_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqDvrInfoGet");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqLoginUser : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Header-only request sent after the channels exist; its reply gives them names.
	 */
	public boolean reqCameraNameGet() {
		boolean bResult = false;
		
		try {
			_pk_CameraNameGet_Req _stPacket = new EcastlePacket().new _pk_CameraNameGet_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_CAMERA_NAME_GET_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqCameraNameGet");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqCameraNameGet : " + e.toString());
		}
		
		return bResult;
	}

	/**
	 * Header-only request. Its reply marks every channel as PTZ capable and moves the status to
	 * READY.
	 */
	public boolean reqPTZInfoGet() {
		boolean bResult = false;
		
		try {
			_pk_PTZInfoGet_Req _stPacket = new EcastlePacket().new _pk_PTZInfoGet_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_PTZ_INFO_GET_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqPTZInfoGet");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqPTZInfoGet : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Header-only request sent after the camera names arrive. Its reply gives PTZ support per
	 * channel and moves the status to READY.
	 */
	public boolean reqNvrPtzSupport() {
		boolean bResult = false;
		
		try {
			_pk_NvrPtzSupport_Req _stPacket = new EcastlePacket().new _pk_NvrPtzSupport_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = (short) EcastlePacket.CMD_NVR_PTZ_SUPPORT_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqNvrPtzSupport");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqNvrPtzSupport : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Header-only request. Its reply posts one video-loss EVENT per channel and then asks for the
	 * live stream.
	 */
	public boolean reqVLossStatusGet() {
		boolean bResult = false;
		
		try {
			_pk_VLossStatusGet_Req _stPacket = new EcastlePacket().new _pk_VLossStatusGet_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_VLOSS_STATUS_GET_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqVLossStatusGet");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqVLossStatusGet : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Sent by the handlers that set READY. Its reply reports video loss per channel and starts the
	 * live stream.
	 */
	public boolean reqVLossNoInputCh() {
		boolean bResult = false;
		
		try {
			_pk_VLossNoInputCh_Req _stPacket = new EcastlePacket().new _pk_VLossNoInputCh_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_VLOSS_NO_INPUT_CH_REQ;
			_stPacket.length = 6;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
						
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqVLossNoInputCh");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqVLossNoInputCh : " + e.toString());
		}
		
		return bResult;
	}

	/**
	 * Ten bytes: the six-byte header, then channel and action as shorts. reqPtzZoom, reqPtzFocus
	 * and reqPtzIris build the same layout with their own command codes.
	 */
	public boolean reqPtzMove(short nCh, short nAction) {
		boolean bResult = false;
		
		try {
			_pk_PTZMove_Req _stPacket = new EcastlePacket().new _pk_PTZMove_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_PTZ_MOVE;
			_stPacket.length = 10;
			_stPacket.channel_id = nCh;
			_stPacket.action = nAction;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			_ctrlSendBuffer.putShort(_stPacket.channel_id);
			_ctrlSendBuffer.putShort(_stPacket.action);
			
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqPtzMove");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqPtzMove : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * When called from PtzAction, action holds ZOOM_IN, ZOOM_OUT or ZOOM_STOP.
	 */
	public boolean reqPtzZoom(short nCh, short nAction) {
		boolean bResult = false;
		
		try {
			_pk_PTZZoom_Req _stPacket = new EcastlePacket().new _pk_PTZZoom_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_PTZ_ZOOM;
			_stPacket.length = 10;
			_stPacket.channel_id = nCh;
			_stPacket.action = nAction;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			_ctrlSendBuffer.putShort(_stPacket.channel_id);
			_ctrlSendBuffer.putShort(_stPacket.action);
			
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqPtzZoom");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqPtzZoom : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * PtzAction passes FOCUS_FAR, FOCUS_NEAR or FOCUS_STOP as the action.
	 */
	public boolean reqPtzFocus(short nCh, short nAction) {
		boolean bResult = false;
		
		try {
			_pk_PTZFocus_Req _stPacket = new EcastlePacket().new _pk_PTZFocus_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_PTZ_FOCUS;
			_stPacket.length = 10;
			_stPacket.channel_id = nCh;
			_stPacket.action = nAction;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			_ctrlSendBuffer.putShort(_stPacket.channel_id);
			_ctrlSendBuffer.putShort(_stPacket.action);
			
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqPtzFocus");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqPtzFocus : " + e.toString());
		}
		
		return bResult;
	}
	
	public boolean reqPtzIris(short nCh, short nAction) {
		boolean bResult = false;
		
		try {
			_pk_PTZIris_Req _stPacket = new EcastlePacket().new _pk_PTZIris_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_PTZ_IRIS;
			_stPacket.length = 10;
			_stPacket.channel_id = nCh;
			_stPacket.action = nAction;
			
			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			_ctrlSendBuffer.putShort(_stPacket.channel_id);
			_ctrlSendBuffer.putShort(_stPacket.action);
			
			_ctrlSendBuffer.flip();
			
			int length = _ctrlSession.write(_ctrlSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqPtzIris");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqPtzIris : " + e.toString());
		}
		
		return bResult;
	}

	//============================================================================
	// Stream
	//============================================================================
	public boolean reqUserConfirm() {
		// First packet on the stream socket, eight bytes in all: the header plus the access code
		// from the login reply. It goes through the stream send buffer, so the control buffer is
		// left alone.
		boolean bResult = false;
		
		try {
			_pk_UserConfirm_Req _stPacket = new EcastlePacket().new _pk_UserConfirm_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_USERCONFIRM_REQ;
			_stPacket.length = 8;
			_stPacket.access_code = _accessCode;
			
			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.access_code);
			
			_strmSendBuffer.flip();
			
			int length = _strmSession.write(_strmSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqUserConfirm");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqUserConfirm : " + e.toString());
		}
		
		return bResult;
	}

	/**
	 * Sends ch_mask 0 with the video data type. Afterwards the set of channels changes only
	 * through reqMultiChgChMask, called from startVideo, stopVideo and allStopVideo.
	 */
	public boolean reqMultiLiveStart() {
		boolean bResult = false;
		
		try {
			_pk_MultiLiveStart_Req _stPacket = new EcastlePacket().new _pk_MultiLiveStart_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_LIVE_START_REQ;
			_stPacket.length = 10;
			_stPacket.ch_mask = 0;
			_stPacket.data_type = _pk_MultiLiveStart_Req.STREAM_DATA_VIDEO;
			
			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.ch_mask);
			_strmSendBuffer.putShort(_stPacket.data_type);
			
			_strmSendBuffer.flip();
			
			int length = _strmSession.write(_strmSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqMultiLiveStart");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqMultiLiveStart : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Sends the full mask each time, with bit i set for channel i, so the server receives the
	 * complete set rather than a change.
	 */
	public boolean reqMultiChgChMask(short ch_mask) {
		boolean bResult = false;
		
		try {
			_pk_MultiChgChMask_Req _stPacket = new EcastlePacket().new _pk_MultiChgChMask_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_CHG_CH_MASK_REQ;
			_stPacket.length = 8;
			_stPacket.ch_mask = ch_mask;
			
			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.ch_mask);
			
			_strmSendBuffer.flip();
			
			int length = _strmSession.write(_strmSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqMultiChgChMask");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqMultiChgChMask : " + e.toString());
		}
		
		return bResult;
	}
	
	/**
	 * Seven bytes: the header plus one mode byte, which is 0 for the main stream and 1 otherwise.
	 */
	public boolean reqClentLiveStreamModeSet(boolean bMainStream) {
		boolean bResult = false;
		
		try {
			_pk_ClientLiveStreamModeSet_Req _stPacket = new EcastlePacket().new _pk_ClientLiveStreamModeSet_Req();
			
			_stPacket.system_id = EcastlePacket.PK_HEADER_SYSTEM_ID;
			_stPacket.command_code = (short) EcastlePacket.CMD_CLIENT_LIVE_STREAM_MODE_SET_REQ;
			_stPacket.length = 7;
			_stPacket.StreamMode = (byte) (bMainStream ? 0 : 1);
			
			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.put(_stPacket.StreamMode);
			
			_strmSendBuffer.flip();
			
			int length = _strmSession.write(_strmSendBuffer);
			if(length == _stPacket.length)
				bResult = true;
			Log.d("LiveConnectorEcastle","reqClentLiveStreamModeSet");
		} catch(Exception e) {
			postMessage(LiveConnector.ERROR, "reqClentLiveStreamModeSet : " + e.toString());
		}
		
		return bResult;
	}
	
	//============================================================================
	// Response process
	//============================================================================
	public boolean resUserLogin(ByteBuffer _buf) {
		// Reply to the login request. A parsed packet whose result is not 0xFFFF counts as
		// accepted. The access code is stored before connectStream because reqUserConfirm sends
		// it. Returning false, after a rejected login or a failed stream connect, makes run end
		// the whole session.
		boolean bResult = false;
		Log.d("LiveConnectorEcastle", "resUserLogin");
		
		_pk_Login_Res _stPacket = new EcastlePacket().new _pk_Login_Res();
		
		if(_stPacket.setData(_buf) != 0 &&
				_stPacket.result != (short)0xFFFF) {
			_accessCode = _stPacket.access_code;

			if(connectStream())
				bResult = true;
		}
		
		return bResult;
	}
	
	public boolean resDvrInfoGet(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resDvrInfoGet");
		
		// A packet that fails to parse ends the session. Otherwise the channels are created from
		// the reported video channel count, and their names are requested next.
		boolean bResult = true;
		
		_pk_DvrInfoGet_Res _stPacket = new EcastlePacket().new _pk_DvrInfoGet_Res();
		
		if(_stPacket.setData(_buf) == 0) {
			bResult = false;
		} else {
			createChannel(_stPacket.dvrInfo.video_channel_number);
			reqCameraNameGet();
		}
		
		return bResult;
	}
	
	/**
	 * Names each created channel from the reply, then asks for PTZ support. The loop runs up to
	 * _nChannelCount, so it depends on resDvrInfoGet having created the channels first.
	 */
	public boolean resCameraNameGet(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resCameraNameGet");
		
		_pk_CameraNameGet_Res _stPacket = new EcastlePacket().new _pk_CameraNameGet_Res();
		
		if(_stPacket.setData(_buf) != 0) {
			for(int i = 0; i < _nChannelCount; i++) {
				_arrChannels.get(i).name(_stPacket.getName(i));
			}
			reqNvrPtzSupport();
			return true;
		}
		return false;
	}

	/**
	 * Marks every channel as PTZ capable, without a per-channel test, before setting READY.
	 */
	public boolean resPTZInfoGet(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resPTZInfoGet");
		
		_pk_PTZInfoGet_Res _stPacket = new EcastlePacket().new _pk_PTZInfoGet_Res();
		
		if(_stPacket.setData(_buf) != 0) {
			for(int i = 0; i < _nChannelCount; i++) {
				_arrChannels.get(i).Ptz(true);
			}
			updateStatus(LiveConnector.READY, null);
			reqVLossNoInputCh();
			return true;
		}
		return false;
	}
	
	/**
	 * A nonzero ptzSupport entry marks that channel as PTZ capable. The status becomes READY here,
	 * which opens channelCount and channelAtIndex to callers, before the video-loss request goes
	 * out.
	 */
	public boolean resNvrPtzSupport(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resNvrPtzSupport");
		
		_pk_NvrPtzSupport_Res _stPacket = new EcastlePacket().new _pk_NvrPtzSupport_Res();
		
		if(_stPacket.setData(_buf) != 0) {
			for(int i = 0; i < _nChannelCount; i++) {
				_arrChannels.get(i).Ptz(_stPacket.ptzSupport[i] == 0 ? false : true);
			}
			updateStatus(LiveConnector.READY, null);
			reqVLossNoInputCh();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Posts one EVENT per channel, with the channel index as arg1 and EventData of type 0 and
	 * status 1 for video loss or 0 otherwise. An exception while posting is printed, and the loop
	 * goes on. Then the live stream is requested.
	 */
	public boolean resVLossStatusGet(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resVLossStatusGet");
		
		_pk_VLossStatusGet_Res _stPacket = new EcastlePacket().new _pk_VLossStatusGet_Res();
		
		if(_stPacket.setData(_buf) != 0) {
			for(int i = 0; i < _nChannelCount; i++) {
				short type, status;
				type = status = 0;
				
				status = (short) (_stPacket.isVideoLoss(i) == true ? 1 : 0);
				
				try {
					postMessage(LiveConnector.EVENT, i, new EventData(type, status));					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			reqMultiLiveStart();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Handles the reply to reqVLossNoInputCh, which is the request the READY handlers send, in the
	 * same way as resVLossStatusGet.
	 */
	public boolean resVLossNoInputCh(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resVLossNoInputCh");
		
		_pk_VLossNoInputCh_Res _stPacket = new EcastlePacket().new _pk_VLossNoInputCh_Res();
		
		if(_stPacket.setData(_buf) != 0) {
			for(int i = 0; i < _nChannelCount; i++) {
				short type, status;
				type = status = 0;
				
				status = (short) (_stPacket.isVideoLoss(i) == true ? 1 : 0);
				
				try {
					postMessage(LiveConnector.EVENT, i, new EventData(type, status));					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			reqMultiLiveStart();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reply on the stream socket to the access code. It is accepted unless its result is 0xFFFF.
	 * The session then continues with the device info request on the control socket, and a failed
	 * send of that request ends it.
	 */
	public boolean resUserConfirm(ByteBuffer _buf) {
		Log.d("LiveConnectorEcastle", "resUserConfirm");
		
		boolean bResult = false;
		
		_pk_UserConfirm_Res _stPacket = new EcastlePacket().new _pk_UserConfirm_Res();
		
		if(_stPacket.setData(_buf) != 0 &&
				_stPacket.result != (short)0xFFFF) {
			bResult = reqDvrInfoGet();
		}
		
		return bResult;
	}
	
	/**
	 * Returns false, which ends the session, unless the reply parses and its result is 0. The mask
	 * and stream-mode replies below follow the same rule.
	 */
	public boolean resMultiLiveStart(ByteBuffer _buf) {
		boolean bResult = false;
		Log.d("LiveConnectorEcastle", "resMultiLiveStart");
		
		_pk_MultiLiveStart_Res _stPacket = new EcastlePacket().new _pk_MultiLiveStart_Res();
		
		if(_stPacket.setData(_buf) != 0 &&
				_stPacket.result == 0) {
			bResult = true;
		}
		
		
		return bResult;
	}
	
	public boolean resMultiChgChMask(ByteBuffer _buf) {
		boolean bResult = false;
		Log.d("LiveConnectorEcastle", "resMultiChgChMask");
		
		_pk_MultiChgChMask_Res _stPacket = new EcastlePacket().new _pk_MultiChgChMask_Res();
		
		if(_stPacket.setData(_buf) != 0 &&
				_stPacket.result == 0) {
			bResult = true;
		}
		
		return bResult;
	}
	
	public boolean resClientLiveStreamModeSet(ByteBuffer _buf) {
		boolean bResult = false;
		Log.d("LiveConnectorEcastle", "resClientLiveStreamModeSet");
		
		_pk_ClientLiveStreamModeSet_Res _stPacket = new EcastlePacket().new _pk_ClientLiveStreamModeSet_Res();
		
		if(_stPacket.setData(_buf) != 0 &&
				_stPacket.result == 0) {
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Parses a stream data packet and routes video to processVideoPacket and audio to
	 * processAudioPacket. Other data types, and video for an unknown channel, are dropped but
	 * still count as success so the stream goes on. Only a packet that fails to parse returns
	 * false.
	 */
	public boolean resMultiStreamData(ByteBuffer _buf) {
		boolean bResult = false;
		_pk_MultiStreamData_Res _stPacket = new EcastlePacket().new _pk_MultiStreamData_Res();
		if(_stPacket.setData(_buf) != 0) {
			LiveChannel livechannel;
			switch(_stPacket.data_type) {
			case _pk_MultiStreamData_Res.STREAM_DATA_VIDEO:
				livechannel = findChannel(_stPacket.ch_number);
				if(livechannel!=null){
					// When the channel already holds more than 3 queued frames, the buffer is
					// rewound to 0. processStrmReceive then keeps this packet unconsumed, and run
					// offers it again on a later pass.
					int count = livechannel.getVideoCount();
					if(count > 3) { // only 3 video packet allow
						_buf.position(0);
						break;
					}
					processVideoPacket(_stPacket);
				}
				break;
			case _pk_MultiStreamData_Res.STREAM_DATA_AUDIO:
			    processAudioPacket(_stPacket);
				break;
			}
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Appends the fragment to its channel's list. On the last fragment of a frame, it joins the
	 * list into one buffer and hands that buffer to the channel. Fragments are joined in arrival
	 * order; their indexes are not used for ordering. The method returns true even when a frame is
	 * dropped.
	 */
	public boolean processVideoPacket(_pk_MultiStreamData_Res _stPacket) {
		boolean bResult = true;
		short width, height;
		width = height = 0;
		Vector<_pk_MultiStreamData_Res> fragement_buf = _arrVideoPacket.get(_stPacket.ch_number);
		if(fragement_buf == null) {
			return false;
		}
		fragement_buf.add(_stPacket);
		
		// assemble the frame once its last fragment has arrived
		if(_stPacket.total_fragement == _stPacket.fragement_index + 1) {
			// The resolution code picks the frame size. For the D1 and CIF codes, video_type 0
			// selects the 480 or 240 line height, and any other value selects the 576 or 288 line
			// height. An unknown code leaves width and height at 0.
			switch(_stPacket.resolutino) {
				case _pk_MultiStreamData_Res.VIDEO_SIZE_D1_720:	//	D1
					if(_stPacket.video_type == 0)
					{
						width = 720;		height = 480;
					}
					else
					{
						width = 720;		height = 576;
					}
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_CIF:	//	CIF
					if(_stPacket.video_type == 0)
					{
						width = 352;		height = 240;
					}
					else
					{
						width = 352;		height = 288;
					}
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_D1_704:	//	D1 ( 704 )
					if(_stPacket.video_type == 0)
					{
						width = 704;		height = 480;
					}
					else
					{
						width = 704;		height = 576;
					}
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_352_240:	//	CIF ( 352 )
					width = 352;		height = 240;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_640_480:	//	VGA ( 640 HD )
					width = 640;		height = 480;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_320_240:	//	QVGA ( 320 Mini HD )
					width = 320;		height = 240;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_1280_720:	//	720p	1280x720 HD
					width = 1280;		height = 720;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_1920_1080:	//	1080p	1920x1080 (FHD)
					width = 1920;		height = 1080;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_640_360:	//	 640x360 ( HD 16:9 )
					width = 640;		height = 360;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_960_540:	//	960x540 ( 4:2:2 HD )
					width = 960;		height = 540;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_320_180:	//	 320x180 ( 16:9 Mini HD )
					width = 320;		height = 180;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_480_270:	//	480x270 ( 16:9 Mini HD )
					width = 480;		height = 270;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_640_352:	//	640x352 ( 16:9 HD )
					width = 640;		height = 352;
					break;
				case _pk_MultiStreamData_Res.VIDEO_SIZE_320_176:	//	320x176 ( 16:9 Mini HD )
					width = 320;		height = 176;
					break;
				default:
			}
			
			// Whether the frame is a key frame is taken from the last fragment's frame_type.
			boolean bKeyFrame = _stPacket.frame_type == _pk_MultiStreamData_Res.FRAME_TYPE_I;
			
			// The first pass checks every fragment before any copy. The first fragment starts with
			// a video frame header of PK_VIDEO_FRAME_HEADER_SIZE bytes, which is skipped, so
			// fragments of 1000, 1000 and 500 bytes give 2500 minus that header size. A fragment
			// with no data, or with a size below the skipped header or above its array, discards
			// the whole frame.
			long total_size = 0;
			for(int i = 0; i < fragement_buf.size(); i++) {
				_pk_MultiStreamData_Res packet = fragement_buf.get(i);
				int offset = (i == 0) ? EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE : 0;
				if(packet.data == null ||
					packet.fragement_size < offset ||
					packet.fragement_size > packet.data.array().length) {
					fragement_buf.clear();
					return bResult;
				}
				total_size += packet.fragement_size - offset;
			}
			// The joined payload may not exceed the frame_size the packet announces. A larger
			// total drops the frame instead of allocating a buffer for it.
			if(total_size > _stPacket.frame_size) {
				fragement_buf.clear();
				return bResult;
			}
			
			ByteBuffer video_data = ByteBuffer.allocate((int)total_size);
			
			// The second pass copies the same ranges the first pass measured, so the buffer is
			// filled exactly to total_size.
			for(int i = 0; i < fragement_buf.size(); i++) {
				_pk_MultiStreamData_Res packet = fragement_buf.get(i);
				if(i == 0) {
					video_data.put(packet.data.array(), EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE, packet.fragement_size - EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE);
				} else {
					video_data.put(packet.data.array(), 0, packet.fragement_size);
				}
			}
			// Flips the buffer so the consumer reads from 0 to the payload size, which is also
			// passed as the length.
			video_data.flip();
			
			LiveChannel livechannel = findChannel(_stPacket.ch_number);
			if(livechannel!=null)
				try {
					// capture_time is in seconds and is scaled to milliseconds for Date.
					// SimpleDateFormat formats it in the default time zone.
					Date captureTime = new Date(_stPacket.capture_time*1000L);
					SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					String timestamp = dateformat.format(captureTime);
					
					VideoData vd = new VideoData(timestamp, width, height, bKeyFrame, video_data, video_data.limit());
					// Any exception from formatting or pushing is swallowed, so one bad frame does
					// not end the stream.
					livechannel.pushVideoData(vd);
				} catch (Exception e) {
				}
			
			// The list is cleared after every completed frame, delivered or not, so the next frame
			// starts empty.
			fragement_buf.clear();
		}
		return bResult;
	}
	
	public boolean processAudioPacket(_pk_MultiStreamData_Res _stPacket) {
		boolean bResult = true;
		
		return bResult;
	}
	
	/**
	 * Does nothing if the channel is already streaming. Otherwise it marks the channel and
	 * rebuilds the mask from all flags below _nChannelCount; with channels 0 and 2 streaming, the
	 * mask is 1 + 4 = 5. nCh must be 0 to 31, the size of the flag array.
	 */
	public void startVideo(int nCh) {
		if(_bVideoStream[nCh] == false) {
			_bVideoStream[nCh] = true;
			short chMask = 0;
			for(int i = 0; i < _nChannelCount; i++) {
				if(_bVideoStream[i] == true) {
					chMask += 1 << i;
				}
			}
			reqMultiChgChMask(chMask);
		}
	}
	
	/**
	 * Mirror of startVideo: it clears the flag and sends the mask of the channels still streaming.
	 * For example, stopping channel 0 while channels 0 and 2 stream sends 4.
	 */
	public void stopVideo(int nCh) {
		if(_bVideoStream[nCh] == true) {
			_bVideoStream[nCh] = false;
			short chMask = 0;
			for(int i = 0; i < _nChannelCount; i++) {
				if(_bVideoStream[i] == true) {
					chMask += 1 << i;
				}
			}
			reqMultiChgChMask(chMask);
		}
	}
	
	/**
	 * Returns true whatever the send result. The server's answer is checked later in
	 * resClientLiveStreamModeSet, where a nonzero result ends the session.
	 */
	public boolean streamMode(boolean bMainStream) {
		reqClentLiveStreamModeSet(bMainStream);
		
		return true;
	}

	/**
	 * Leaves _bVideoStream as it is, so a later startVideo for a channel that is still flagged
	 * sends nothing.
	 */
	public void allStopVideo() {
		reqMultiChgChMask((short) 0);
	}
	
	//============================================================================
	// PTZ
	//============================================================================
	public void PtzAction(short nCh, short nAction) {
		// Maps LiveConnector PTZ codes to protocol requests: tilt and pan go to move, zoom to
		// zoom, FOCUSIN to FOCUS_FAR and FOCUSOUT to FOCUS_NEAR. PTZ_STOP sends three separate
		// stop requests so that move, zoom and focus all halt. Unknown codes send nothing.
		switch(nAction)
		{
			case LiveConnector.PTZ_TILTUP:
				reqPtzMove(nCh, (short) _pk_PTZMove_Req.MOVE_UP);
				break;
			case LiveConnector.PTZ_TILTDOWN:
				reqPtzMove(nCh, (short) _pk_PTZMove_Req.MOVE_DOWN);
				break;
			case LiveConnector.PTZ_PANLEFT:
				reqPtzMove(nCh, (short) _pk_PTZMove_Req.MOVE_LEFT);
				break;
			case LiveConnector.PTZ_PANRIGHT:
				reqPtzMove(nCh, (short) _pk_PTZMove_Req.MOVE_RIGHT);
				break;
			case LiveConnector.PTZ_ZOOMIN:
				reqPtzZoom(nCh, (short) _pk_PTZZoom_Req.ZOOM_IN);
				break;
			case LiveConnector.PTZ_ZOOMOUT:
				reqPtzZoom(nCh, (short) _pk_PTZZoom_Req.ZOOM_OUT);
				break;
			case LiveConnector.PTZ_FOCUSIN:
				reqPtzFocus(nCh, (short) _pk_PTZFocus_Req.FOCUS_FAR);
				break;
			case LiveConnector.PTZ_FOCUSOUT:
				reqPtzFocus(nCh, (short) _pk_PTZFocus_Req.FOCUS_NEAR);
				break;
			case LiveConnector.PTZ_STOP:
				reqPtzMove(nCh, (short) _pk_PTZMove_Req.MOVE_STOP);
				reqPtzZoom(nCh, (short) _pk_PTZZoom_Req.ZOOM_STOP);
				reqPtzFocus(nCh, (short) _pk_PTZFocus_Req.FOCUS_STOP);
				break;
			default:
				break;
		}		
	}
	//============================================================================
	// Thread Message/Event
	//============================================================================
	protected void updateStatus(int status, String description) {
		// Records the status and posts it to the Handler, with the status as the message what and
		// the description as obj. It is called from both the caller's thread and the worker
		// thread.
		_status = status;
		_handler.sendMessage(_handler.obtainMessage(status, description));
	}
	
	protected void postMessage(int msg, Object obj) {
		_handler.sendMessage(_handler.obtainMessage(msg, obj));
	}
	
	/**
	 * arg1 carries the channel index for EVENT messages; arg2 is always 0.
	 */
	protected void postMessage(int msg, int arg1, Object obj) {
		_handler.sendMessage(_handler.obtainMessage(msg, arg1, 0, obj));
	}
	
	//============================================================================
	// Channels function
	//============================================================================
	protected void createChannel(int nCount) {
		// Appends nCount channels named cam0, cam1 and so on, each created without PTZ. It also
		// appends one fragment list per channel at the same index, which processVideoPacket relies
		// on. The native decoder is destroyed and set up again for the new count.
		_nChannelCount = nCount;

		for(int i = 0; i < nCount; i++) {
			_arrChannels.add(new LiveChannel(_liveConnect, _handler, i, "cam" + i, false, this));
			_arrVideoPacket.add(new Vector<_pk_MultiStreamData_Res>());
		}
		
		BRDecode.destroy();
		BRDecode.init(_nChannelCount, 1);
	}

	/**
	 * Reports 0 until the status reaches READY, so callers see no channels while the setup chain
	 * is still running.
	 */
	public int channelCount() {
		if(_status < LiveConnector.READY) {
			return 0;
		}
		return _arrChannels.size();
	}
	
	/**
	 * Bounds-checked lookup without the READY test, used by the packet handlers on the worker
	 * thread. An out-of-range channel number from the server gives null.
	 */
	protected LiveChannel findChannel(int index) {
		if(index < 0 || index >= _arrChannels.size()) {
			return null;
		}
		return _arrChannels.get(index);
	}
    
    public LiveChannel channelAtIndex(int index) {
		LiveChannel c = null;
		
		// Returns null, and logs a line, both before READY and for an index out of range.
		if(_status < LiveConnector.READY || index < 0 || index >= _arrChannels.size()) {
			Log.i("channelAtIndex", "null pointer index " + index);
			c = null;
		} else {
			c = _arrChannels.get(index);
		}
		
		return c;
    }
}
