/*
 * Runs a playback client for a recording server over two TCP sessions: a control session that logs
 * in and fetches device info, camera names and recorded days, and a stream session that carries
 * playback commands and video data. connect starts a receive thread in run, which polls both
 * non-blocking channels, gathers whole packets in the receive buffers and dispatches each by
 * command code to a res method. Setup is a chain in which each response handler sends the next
 * request: login, stream connect and user confirm, device info, camera names, recorded days,
 * playback start, then READY. Video fragments are queued per channel, joined into frames, filtered
 * by the selected day, time and direction, and pushed to SearchChannel objects. Public setters
 * send mode, speed, mask and position requests, status and events reach the caller as Handler
 * messages, and disconnect stops the thread, closes both sockets and releases the channels and the
 * decoder.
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
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class SearchConnectorEcastle implements Runnable
{
	// Data member
	//
	private SocketChannel				_ctrlSession;			// 제어용 TCP 세션
	/**
	 * Opened by connectStream only after a successful login response; run reads it only while it
	 * is non-null and connected.
	 */
	private SocketChannel				_strmSession;			// 스트림용 TCP 세션
	private String						_host;					// 서버 주소
	private int							_port;					// 서비스 포트
	/**
	 * Copied into fixed-size arrays by reqLoginUser; a value longer than its array makes the login
	 * request fail.
	 */
	private String						_user;
	private String						_pass;

	/**
	 * Milliseconds allowed for the blocking connect of either session; reaching it throws, which
	 * ends run with CONNECTIONFAILED for the control session or makes connectStream return false
	 * for the stream session.
	 */
	private final	int					CONN_TIMEOUT = 10000;

	/**
	 * Each send buffer is shared by every request on its session: a request clears, fills, flips
	 * and writes it in one call, so two requests on the same session must not overlap, which the
	 * synchronized stream requests enforce.
	 */
	private ByteBuffer					_ctrlSendBuffer = ByteBuffer.allocateDirect(4096);	// 전송 buffer
	/**
	 * Receive buffers accumulate bytes across reads; the process methods consume whole packets
	 * from the front and compact, so a partial packet stays at the front until its remaining bytes
	 * arrive.
	 */
	private ByteBuffer					_ctrlRecvBuffer = ByteBuffer.allocateDirect(1024*40);	// 수신 buffer
	private ByteBuffer					_strmSendBuffer = ByteBuffer.allocateDirect(4096);	// 전송 buffer
	private ByteBuffer					_strmRecvBuffer = ByteBuffer.allocate(1024*40);	// 수신 buffer

	private Handler						_handler;				// 상위 handler
	private String						_from;					// 통신 구분
	/**
	 * Written only by updateStatus; connect, disconnect, channelCount and channelAtIndex compare
	 * it with SearchConnector's constants, so the numeric order of those constants decides which
	 * calls act.
	 */
	private int							_status;				// 현재 상태값
	private Thread						_thread;				// 수신 thread
	private int							_nChannelCount;			// 채널 개수
	private Vector<SearchChannel>		_arrChannels = new Vector<SearchChannel>();		// 채널 객체들

	/**
	 * Taken from the login response and sent back in the user-confirm request on the stream
	 * session.
	 */
	private short						_accessCode;
	// 수신한 비디오 스트림 관련정보
	private boolean[]					_bVideoStream = new boolean[32];	// 수신된 적이 있다 : true, 아니다 : false
	/**
	 * Indexed by channel number; createChannel adds one queue per channel and processVideoPacket
	 * appends fragments to it until a frame's last fragment arrives.
	 */
	private Vector<Vector<EcastlePacket._pk_MultiStreamData_Res>>		_arrVideoPacket = new Vector<Vector<EcastlePacket._pk_MultiStreamData_Res>>(); // 각 채널별 수신된 비디오 조각 패킷들

	// thread 운영 요소
	//
	private volatile boolean			_bStopThread = false;

	// 녹화 검색 관련 요소..
	//
	private String						_to;

	/**
	 * Filled by resPlaybackFileDate; its first and last entries give the range of each playback
	 * start, and getMonthRecordDay parses the same strings.
	 */
	private Vector<String>				_arrRecDay = new Vector<String>();	// 녹화된 날자 리스트.. "YYYY-MM-DD" 형태로 저장

	/**
	 * Zero until SelectRecordDay; processVideoPacket compares each frame's capture date with it,
	 * and setChangeTime refuses to move while any part is zero.
	 */
	private short []					_selectDay = new short[3];		// (year, month, day)
	/**
	 * Turned into seconds since midnight in processVideoPacket to drop frames before (forward) or
	 * after (backward) the chosen time.
	 */
	private short []					_selectTime = new short[3];		// (hour, min, sec)

	// 서버로 전송하기 위한..
	private short						_playChMask;			// 재생할 채널 Mask bit
	private short						_playMode;				// STOP(0), PLAY(1), PAUSE(2)
	private short						_playDirection;			// FWD(0), BACK(1)
	/**
	 * The caller's speed level; setPlaySpeed maps it to the server value in _nPBSpeed, which is
	 * what reqMultiPBChgMode actually sends.
	 */
	private short						_playSpeed;				// 1, 2, 3배속으로 셋팅
	private short						_nPBSpeed;				// 서버에 전송하는 배속값
	/**
	 * Set by SelectRecordDay and cleared by the next move-position response, which posts a
	 * day-change event only while it is set.
	 */
	private boolean						_bChangeDay;			// 녹화영상 파일의 날자를 변경한다. 단, 현재 연결되는 Stream Server를 변경할 필요가 없다.
	/**
	 * Starts true, so frames outside the selected day are dropped without a pause request until
	 * setPlayState changes the mode.
	 */
	private boolean						_bEndOfDay;				// 녹화데이터의 END가 수신되고, 재생이 중지된 상태
	private SearchConnector				_searchConnect;

	//
	public final static short PB_SPEED_1 = 1;
	public final static short PB_SPEED_2 = 2;
	public final static short PB_SPEED_3 = 3;
	public final static short PB_SPEED_4 = 4;
	public final static short PB_SPEED_5 = 5;

	//
	public final static short PB_MODE_STOP = 0;
	public final static short PB_MODE_PLAY = 1;
	public final static short PB_MODE_PAUSE = 2;

	public final static short PB_DIRECT_FWD = 0;
	public final static short PB_DIRECT_BACK = 1;

	/**
	 * Sets playback defaults (stopped, forward, speed 1, no channels, end of day) and keeps the
	 * handler and owner; no connection is made here.
	 */
	public SearchConnectorEcastle(String from, Handler handler, SearchConnector searchConnect)
	{
		_playMode =  PB_MODE_STOP;
		_playDirection = PB_DIRECT_FWD;
		_playSpeed = PB_SPEED_1;
		_nPBSpeed = PB_SPEED_1;
		_bChangeDay = false;
		_bEndOfDay = true;
		_playChMask = 0x0000;

		_searchConnect = searchConnect;
		_from = from;
		_handler = handler;
		_status = SearchConnector.DISCONNECTED;
		// All multi-byte protocol fields are read and written big-endian, which is also
		// ByteBuffer's default order.
		_ctrlSendBuffer.order(ByteOrder.BIG_ENDIAN);
		_ctrlRecvBuffer.order(ByteOrder.BIG_ENDIAN);
		_strmSendBuffer.order(ByteOrder.BIG_ENDIAN);
		_strmRecvBuffer.order(ByteOrder.BIG_ENDIAN);
		for ( int i=0; i<32; i++) _bVideoStream[i] = false;						// 모든 채널을 수신된 적 없음으로 초기화한다.
	}

	/**
	 * Closes every channel, drops the fragment queues, resets all four buffers and destroys the
	 * decoder; disconnect calls it after the sockets are closed, and channels are rebuilt only by
	 * createChannel during the next setup.
	 */
	public void clear()
	{
		Iterator<SearchChannel> it = _arrChannels.iterator(); 
		while(it.hasNext())
		{
			SearchChannel c = it.next();
			c.CloseChannel();
		}
		_arrChannels.clear();	// 채널 객체 삭제
		_arrVideoPacket.clear();	// 채널별 packet buffer 삭제
		_ctrlSendBuffer.clear();
		_ctrlRecvBuffer.clear();
		_strmSendBuffer.clear();
		_strmRecvBuffer.clear();
		BRDecode.destroy();
	}

	/**
	 *	IP카메라에 접속한다. thread를 시작한다. 단, 복수의 thread를 생성하지는 않는다.
	 */
	public void connect(String host, int port, String user, String pass)
	{
		// The do/while(false) serves as a block that break can leave early.
		do
		{
			// A status at or above TRYCONNECT means a session is starting or running, so a second
			// call starts no second thread.
			if ( _status >= SearchConnector.TRYCONNECT )
				break;
	
			// 상태값을 갱신한다.
			updateStatus(SearchConnector.TRYCONNECT, null);

			// 서버 접속정보 설정..
			_host = host;
			_port = port;
			_user = user;
			_pass = pass;

			// The thread starts only after host, port and credentials are stored, since run reads
			// them at once.
			startThread();
		} while (false);
	}

	/**
	 * Called from resUserLogin on the receive thread, so its blocking connect of up to
	 * CONN_TIMEOUT stalls control processing; any exception returns false, which fails
	 * resUserLogin and ends the session.
	 */
	public boolean connectStream()
	{
		boolean bConnectFinished = true;
		try
		{
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_strmSession = SocketChannel.open();
			_strmSession.socket().connect(isa, CONN_TIMEOUT);
			// Non-blocking mode lets run's read return 0 when no data waits instead of holding up
			// the polling loop.
			_strmSession.configureBlocking(false);

			// 사용자 확인 전문을 전송한다.
			bConnectFinished = reqUserConfirm();

		} catch (Exception e) {
			String s = e.toString();
			bConnectFinished = false;
		}
		return bConnectFinished;
	}

	/**
	 *	thread를 종료한다. IP카메라에 연결을 끊는다. 
	 */
	public void disconnect()
	{
		do
		{
			// Acts only once run has raised the status above TRYCONNECT; earlier calls do nothing.
			if ( _status <= SearchConnector.TRYCONNECT )
				break;

			// The flag is still false when run ended by itself; stopThread then returns at once
			// because the thread is no longer alive.
			if ( !_bStopThread )
			{
				stopThread();	// 카메라 세션이 끊기면 자동적으로 thread는 종료되므로, 아직 연결이 끊기지 않았으면 끊는다.
			}

			updateStatus(SearchConnector.TRYDISCONNECT, null);

			// 아래 순서 바꾸지 말 것
			// TCP Session 을 명시적으로 close(Stream, Channel은 자동으로 죽지 않음)
			closeSocket();

			// 보유하고 있는 변수를 모두 초기화 한다.
			clear();
		} while (false);
	}

	/**
	 * For each session, shuts down input and output, closes the socket, then the channel; the
	 * stream session is closed only when a control session exists. It runs both at the end of run
	 * and in disconnect, and the isOpen checks let a second call pass over already closed
	 * channels.
	 */
	public void closeSocket()
	{
		Socket socket;

		try 
		{
			if ( _ctrlSession != null )
			{
				// The stream socket is closed even when shutting the control socket down throws.
				try
				{
					if ( _ctrlSession.isOpen() )
					{
						socket = _ctrlSession.socket();

						if ( ! socket.isInputShutdown() )
							socket.shutdownInput();
						if ( ! socket.isOutputShutdown() )
							socket.shutdownOutput();
						if ( ! socket.isClosed() )
							socket.close();

						_ctrlSession.close();
					}
				}
				finally
				{
					if ( _strmSession != null && _strmSession.isOpen() )
					{
						socket = _strmSession.socket();

						if ( ! socket.isInputShutdown() )
							socket.shutdownInput();
						if ( ! socket.isOutputShutdown() )
							socket.shutdownOutput();
						if ( ! socket.isClosed() )
							socket.close();

						_strmSession.close();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure while closing is reported to the handler as ERROR instead of being
			// thrown.
			postMessage(SearchConnector.ERROR, "SearchConnector.closeSocket: " + e.toString());
		}
	}

	// thread를 시작한다.
	void startThread()
	{
		// Clearing the flag first keeps a previous stop request from making the new run exit at
		// once.
		_bStopThread = false;
		_thread = new Thread(this);
		_thread.setPriority(Thread.MAX_PRIORITY);
		_thread.start();		
	}

	// thread를 중지한다.
	void stopThread()
	{
		// Polls every 20 ms until run returns; run checks the flag at the top of each pass, so the
		// wait covers at most one pass of work. It must not be called from the receive thread
		// itself, which would wait on itself forever.
		_bStopThread = true;
		// Thread가 종료 될때까지 기다린다.
		while (_thread.isAlive())
		{
			try
			{ Thread.sleep(20); }
			catch (InterruptedException ie) {}
		}
	}

	@Override
	public void run()
	{
		int nReadBuffer;
		boolean bConnected = false;
		String errmsg = null;

		try
		{
			// 1. request Control Login
			// 성공하면 2. request UserConfirm 로 이어진다.
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_ctrlSession = SocketChannel.open();
			// The connect blocks up to CONN_TIMEOUT; the channel is then switched to non-blocking
			// for polling.
			_ctrlSession.socket().connect(isa, CONN_TIMEOUT);
			_ctrlSession.configureBlocking(false);

			// CONNECTED is reported before login; bConnected then makes the final status
			// DISCONNECTED rather than CONNECTIONFAILED.
			updateStatus(SearchConnector.CONNECTED, null);
			bConnected = true;

			// If the login request is not written whole, the loop is skipped and run goes straight
			// to closing.
			if(reqLoginUser())
			{
				do 
				{
					// 스레드가 종료명령 수신된 경우 빠져나감..
					if (_bStopThread )
						break;

					// The 1 ms sleep keeps the polling loop from spinning at full speed.
					Thread.sleep(1);

					// TCP 수신요청
					if ( (nReadBuffer=_ctrlSession.read(_ctrlRecvBuffer)) == -1 )
					{
						break;
					}

					// Control packets are parsed only on passes that read new bytes; a read of -1
					// means the server closed the session and ends the loop above.
					if ( nReadBuffer > 0 )
					{
						// Any response handler returning false ends the whole session through this
						// break.
						if ( ! processCtrlReceive() )
						{
							break;
						}
					}

					// The stream session is read only after connectStream has opened it from the
					// login response.
					if ( _strmSession != null && _strmSession.isConnected() ) 
					{
						// TCP 수신요청
						if ( (nReadBuffer=_strmSession.read(_strmRecvBuffer)) == -1 )
						{
							break;
						}

						// Unlike the control path, parsing runs whenever the buffer holds bytes,
						// so a packet left whole because a channel queue was full is retried on
						// later passes even without new data.
						if ( _strmRecvBuffer.position() > 0 )
						{
							if ( ! processStrmReceive() )
							{
								break;
							}
						}
					}
				} while (true);
			}
		}
		catch (Exception e)		// connect error.
		{
			// The message is reported only when the control connect itself failed.
			errmsg = e.toString();
		}

		// The sockets are closed here too, since disconnect skips a session that already ended.
		closeSocket();
		// After a successful connect, DISCONNECTED is reported without errmsg even when the loop
		// ended on an exception.
		if ( bConnected )
			updateStatus(SearchConnector.DISCONNECTED, null);
		else
			updateStatus(SearchConnector.CONNECTIONFAILED, errmsg);
	}

	public boolean processCtrlReceive()
	{
		// Each pass parses one packet and compact moves the unread bytes to the front. Example:
		// packets of 20 and 14 bytes read together; the first pass handles 20, compact leaves 14
		// at position 14, and a second pass handles them.
		do
		{
			boolean bResult = true;
			EcastlePacket._pk_Header _pkHeader = (new EcastlePacket()).new _pk_Header();
			// Peeking through a duplicate leaves the real buffer's position untouched; flip makes
			// the bytes written so far readable from 0.
			ByteBuffer buf = _ctrlRecvBuffer.duplicate();
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.flip();

			// Too few bytes for a header, a header reporting less than a header's size, or a
			// packet not yet complete all return true, keeping the bytes for the next read.
			if ( buf.limit() < EcastlePacket.PK_HEADER_SIZE ) return true;
			int nPacketSize = _pkHeader.setData(buf);
			if ( nPacketSize < EcastlePacket.PK_HEADER_SIZE ) return true;
			if ( buf.limit() < _pkHeader.length ) return true;

			// The real buffer is flipped so the handler reads the packet from its start.
			_ctrlRecvBuffer.flip();

			switch (_pkHeader.command_code)
			{
			case EcastlePacket.CMD_USERLOGIN_RES:
				bResult = resUserLogin( _ctrlRecvBuffer );
				Log.d("processCtrlReceive", "CMD_USERLOGIN_RES");
				break;

			case EcastlePacket.CMD_DVR_INFO_GET_RES:
				bResult = resDvrInfoGet( _ctrlRecvBuffer );
				Log.d("processCtrlReceive", "CMD_DVR_INFO_GET_RES");
				break;

			case EcastlePacket.CMD_CAMERA_NAME_GET_RES:
				bResult = resCameraNameGet( _ctrlRecvBuffer );
				Log.d("processCtrlReceive", "CMD_CAMERA_NAME_GET_RES");
				break;

			case EcastlePacket.CMD_PLAYBACK_FILE_DATE_RES:
				bResult = resPlaybackFileDate( _ctrlRecvBuffer );
				Log.d("processCtrlReceive", "CMD_PLAYBACK_FILE_DATE_RES");
				break;

			default:
				// An unknown command is skipped by moving past its length, which counts the
				// header, as the header-only requests with length 6 show.
				_ctrlRecvBuffer.position(_pkHeader.length);
				break;
			}

			// A failed handler returns before compact; run then ends the session.
			if ( !bResult ) return false;

			// 컨트롤 버퍼의 데이터를 삭제한다.
			_ctrlRecvBuffer.compact();
		}while ( _ctrlRecvBuffer.position() >= EcastlePacket.PK_HEADER_SIZE );

		return true;
	}

	/**
	 * Uses the same framing as processCtrlReceive, plus a stop when a packet is left whole for a
	 * full channel queue.
	 */
	public boolean processStrmReceive()
	{
		do
		{
			boolean bResult = true;
			EcastlePacket._pk_Header _pkHeader = (new EcastlePacket()).new _pk_Header();
			ByteBuffer buf = _strmRecvBuffer.duplicate();
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.flip();

			if ( buf.limit() < EcastlePacket.PK_HEADER_SIZE ) return true;
			int nPacketSize = _pkHeader.setData(buf);
			if ( nPacketSize < EcastlePacket.PK_HEADER_SIZE ) return true;
			if ( buf.limit() < _pkHeader.length ) return true;

			_strmRecvBuffer.flip();
			switch (_pkHeader.command_code)
			{
			case EcastlePacket.CMD_USERCONFIRM_RES:
				bResult = resUserConfirm( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_USERCONFIRM_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_START_RES:
				bResult = resMultiPBStart( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_START_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_STOP_RES:
				bResult = resMultiPBStop( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_STOP_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_END_RES:
				bResult = resMultiPBEnd( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_END_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_CHG_MODE_RES:
				bResult = resMultiPBChgMode( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_CHG_MODE_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_PREV_FRAME_RES:
				bResult = resMultiPBPrevFrame( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_PREV_FRAME_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_NEXT_FRAME_RES:
				bResult = resMultiPBNextFrame( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_NEXT_FRAME_RES");
				break;

			case EcastlePacket.CMD_MULTI_PB_MOVE_POS_RES:
				bResult = resMultiMovePos( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_PB_MOVE_POS_RES");
				break;

			case EcastlePacket.CMD_MULTI_CHG_CH_MASK_RES:
				bResult = resMultiChgChMask( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_MULTI_CHG_CH_MASK_RES");
				break;

			case (short) EcastlePacket.CMD_PB_SPEED1_NO_FLOW_CONTROL_RES:
				bResult = resPBSpeed1NoFlowControl( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_PB_SPEED1_NO_FLOW_CONTROL_RES");
				break;

			case (short) EcastlePacket.CMD_PB_SPEED1_FLOW_CONTROL_RES:
				bResult = resPBSpeed1FlowControl( _strmRecvBuffer );
				Log.d("processStrmReceive", "CMD_PB_SPEED1_FLOW_CONTROL_RES");
				break;

			case EcastlePacket.CMD_MULTI_STREAM_DATA_RES:
				bResult = resMultiStreamData( _strmRecvBuffer );
				break;

			default:
				_strmRecvBuffer.position(_pkHeader.length);
				break;
			}

			if ( !bResult ) return false;

			// A packet left whole (its channel's queue is full) waits for the next pass of run,
			// which checks the stop flag first.
			boolean bKept = _strmRecvBuffer.position() == 0;
			// 버퍼의 데이터를 삭제한다.
			_strmRecvBuffer.compact();
			if ( bKept ) break;

		}while ( _strmRecvBuffer.position() >= EcastlePacket.PK_HEADER_SIZE );

		return true;
	}

	/**
	 * Writes the header, then user_id and user_pw one byte per array element; each char keeps only
	 * its low 8 bits. A user or password longer than its array makes arraycopy throw; the catch
	 * posts ERROR and returns false.
	 */
	public boolean reqLoginUser()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_Login_Req _stPacket = (new EcastlePacket()).new _pk_Login_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_USERLOGIN_REQ;
			// Total length sent in the header; it must equal the bytes placed in the buffer (three
			// shorts plus both arrays), since success is judged by the written count.
			_stPacket.length = 70;
			System.arraycopy(_user.toCharArray(), 0, _stPacket.user_id, 0, _user.length());
			System.arraycopy(_pass.toCharArray(), 0, _stPacket.user_pw, 0, _pass.length());

			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);
			for( int i=0; i<_stPacket.user_id.length; i++)
			{
				// Index equal to the string length is also copied from the array, which is zero
				// there unless set; later positions are written as zero.
				if(i <= _user.length())
					_ctrlSendBuffer.put((byte)_stPacket.user_id[i]);
				else
					_ctrlSendBuffer.put((byte)0x00);
			}
			for( int i=0; i<_stPacket.user_pw.length; i++)
			{
				if( i <= _pass.length())
					_ctrlSendBuffer.put((byte)_stPacket.user_pw[i]);
				else
					_ctrlSendBuffer.put((byte)0x00);
			}

			_ctrlSendBuffer.flip();
			int nWritten = _ctrlSession.write(_ctrlSendBuffer);
			// A non-blocking write may send fewer bytes; anything short of the full length returns
			// false, and run then skips the receive loop.
			if(nWritten == _stPacket.length)
				bResult = true;

			Log.d("SearchConnectorEcastle", "reqLoginUser");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqLoginUser : " + e.toString());
		}
		return bResult;
	}

	public boolean reqDvrInfoGet()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_DvrInfoGet_Req _stPacket = (new EcastlePacket()).new _pk_DvrInfoGet_Req();
			// Every request header starts with this same system id, then the command code and the
			// packet's total length.
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_DVR_INFO_GET_REQ;
			// Length 6 is the header alone: three shorts.
			_stPacket.length = 6;

			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);

			_ctrlSendBuffer.flip();
			int nWritten = _ctrlSession.write(_ctrlSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqDvrInfoGet");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqLoginUser : " + e.toString());
		}
		return bResult;
	}

	public boolean reqCameraNameGet()
	{
		boolean bResult = false;

		try
		{
			EcastlePacket._pk_CameraNameGet_Req _stPacket = (new EcastlePacket()).new _pk_CameraNameGet_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_CAMERA_NAME_GET_REQ;
			_stPacket.length = 6;

			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);

			_ctrlSendBuffer.flip();
			int nWritten = _ctrlSession.write(_ctrlSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqCameraNameGet");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqCameraNameGet : " + e.toString());
		}
		return bResult;		
	}

	public boolean reqPlaybackFileDate()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_PlaybackFileDate_Req _stPacket = (new EcastlePacket()).new _pk_PlaybackFileDate_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_PLAYBACK_FILE_DATE_REQ;
			_stPacket.length = 6;

			_ctrlSendBuffer.clear();
			_ctrlSendBuffer.putShort(_stPacket.system_id);
			_ctrlSendBuffer.putShort(_stPacket.command_code);
			_ctrlSendBuffer.putShort(_stPacket.length);

			_ctrlSendBuffer.flip();
			int nWritten = _ctrlSession.write(_ctrlSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;

			Log.d("SearchConnectorEcastle", "reqPlaybackFileDate");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqCameraNameGet : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Synchronized like every stream-session request so calls from the receive thread and from
	 * callers never interleave in _strmSendBuffer; length 8 is the header plus the access code
	 * from the login response.
	 */
	public synchronized boolean reqUserConfirm()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_UserConfirm_Req _stPacket = (new EcastlePacket()).new _pk_UserConfirm_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_USERCONFIRM_REQ;
			_stPacket.length = 8;
			_stPacket.access_code = _accessCode;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.access_code);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;

			Log.d("SearchConnectorEcastle", "reqUserConfirm");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqUserConfirm : " + e.toString());
		}
		return bResult;
	}

	public synchronized boolean reqMultiPBStart()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbStart_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbStart_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_START_REQ;
			// 82 bytes: header 6, six setup shorts 12, start time 12, reserved 20, end time 12,
			// reserved 20.
			_stPacket.length = 2 * 41;

			_stPacket.Continuous_flag = 0x0;
			_stPacket.Initial_mode = 0x01;
			_stPacket.Initial_pause_position = 0x0;
			_stPacket.Initial_channel_mask = _playChMask;
			_stPacket.Data_type = EcastlePacket._pk_MultiPbStart_Req.STREAM_DATA_VIDEO;

			_stPacket.Play_range_type = 0x01;	// 날자/시간 지정해서 돌린다.

			// With recorded days, the range runs from the first entry's day to the last entry's,
			// in the order the server listed them; each entry splits into year, month and day.
			int nSize = _arrRecDay.size();
			if( nSize != 0)									//  특정날자 지정 돌린다.
			{
				String [] item = _arrRecDay.get(0).split("-");
				_stPacket.Range_start.year = (short)(Integer.valueOf(item[0]).intValue());   
				_stPacket.Range_start.month = (short)(Integer.valueOf(item[1]).intValue());   
				_stPacket.Range_start.day = (short)(Integer.valueOf(item[2]).intValue());   
				_stPacket.Range_start.hour = (short)0x00;   
				_stPacket.Range_start.min = (short)0x00;   
				_stPacket.Range_start.sec = (short)0x00;   

				item = _arrRecDay.get(nSize - 1).split("-" );
				_stPacket.Range_end.year = (short)(Integer.valueOf(item[0]).intValue());   
				_stPacket.Range_end.month = (short)(Integer.valueOf(item[1]).intValue());   
				_stPacket.Range_end.day = (short)(Integer.valueOf(item[2]).intValue());
				// End time is hour 23, minute 59, second 59, so the last day is covered whole.
				_stPacket.Range_end.hour = (short)0x17;   
				_stPacket.Range_end.min = (short)0x3B;   
				_stPacket.Range_end.sec = (short)0x3B;   
			}
			else
			{
				// 아무것도 없으면, 오늘날자로 지정해준다.
				Date currentDate = new Date();
				_stPacket.Range_start.year = (short)(currentDate.getYear() + 1900);
				_stPacket.Range_start.month = (short)(currentDate.getMonth() + 1);
				_stPacket.Range_start.day = (short)(currentDate.getDate());
				_stPacket.Range_start.hour = (short)0x00;   
				_stPacket.Range_start.min = (short)0x00;   
				_stPacket.Range_start.sec = (short)0x00;

				_stPacket.Range_end.year = (short)(currentDate.getYear() + 1900);
				_stPacket.Range_end.month = (short)(currentDate.getMonth() + 1);
				_stPacket.Range_end.day = (short)(currentDate.getDate());
				_stPacket.Range_end.hour = (short)0x17;   
				_stPacket.Range_end.min = (short)0x3B;   
				_stPacket.Range_end.sec = (short)0x3B;   
			}

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.putShort(_stPacket.Continuous_flag);
			_strmSendBuffer.putShort(_stPacket.Initial_mode);
			_strmSendBuffer.putShort(_stPacket.Initial_pause_position);
			_strmSendBuffer.putShort(_stPacket.Initial_channel_mask);
			_strmSendBuffer.putShort(_stPacket.Data_type);
			_strmSendBuffer.putShort(_stPacket.Play_range_type);
			_strmSendBuffer.putShort(_stPacket.Range_start.year);   
			_strmSendBuffer.putShort(_stPacket.Range_start.month);   
			_strmSendBuffer.putShort(_stPacket.Range_start.day);   
			_strmSendBuffer.putShort(_stPacket.Range_start.hour);   
			_strmSendBuffer.putShort(_stPacket.Range_start.min);   
			_strmSendBuffer.putShort(_stPacket.Range_start.sec);   
			for(int i=0; i<20; i++)
				_strmSendBuffer.put((byte)0x00);
			_strmSendBuffer.putShort(_stPacket.Range_end.year);   
			_strmSendBuffer.putShort(_stPacket.Range_end.month);   
			_strmSendBuffer.putShort(_stPacket.Range_end.day);   
			_strmSendBuffer.putShort(_stPacket.Range_end.hour);   
			_strmSendBuffer.putShort(_stPacket.Range_end.min);   
			_strmSendBuffer.putShort(_stPacket.Range_end.sec);   
			for(int i=0; i<20; i++)
				_strmSendBuffer.put((byte)0x00);// reserved 20 byte

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;

			Log.d("SearchConnectorEcastle", "reqMultiPBStart");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiPBStart : " + e.toString());
		}
		return bResult;
	}

	public synchronized boolean reqMultiPBStop()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbStop_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbStop_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_STOP_REQ;
			_stPacket.length = 6;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqMultiPBStop");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiPBStop : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Sends the current mode, direction and server speed (_nPBSpeed, not _playSpeed); length 12 is
	 * the header plus three shorts. It is called both from the setters and from processVideoPacket
	 * on the receive thread.
	 */
	public synchronized boolean reqMultiPBChgMode()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbChgMode_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbChgMode_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_CHG_MODE_REQ;
			_stPacket.length = 12;
			_stPacket.mode = _playMode;
			_stPacket.direction = _playDirection;
			_stPacket.speed = _nPBSpeed;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.mode);
			_strmSendBuffer.putShort(_stPacket.direction);
			_strmSendBuffer.putShort(_stPacket.speed);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqMultiPBChgMode");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiPBChgMode : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Length 8 is the header plus the mask; resMultiChgChMask ends the session if the server
	 * answers with a nonzero result.
	 */
	public synchronized boolean reqMultiChgChMask(short ch_mask)
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiChgChMask_Req _stPacket = (new EcastlePacket()).new _pk_MultiChgChMask_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_CHG_CH_MASK_REQ;
			_stPacket.length = 8;
			_stPacket.ch_mask = ch_mask;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);
			_strmSendBuffer.putShort(_stPacket.ch_mask);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqMultiChgChMask");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiChgChMask : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Date comes from _selectDay and time from the arguments; length 18 is the header plus six
	 * shorts. Before SelectRecordDay the date fields are zero.
	 */
	public synchronized boolean reqMultiMovePos(short hour, short min, short sec)
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbMovePos_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbMovePos_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_MOVE_POS_REQ;
			_stPacket.length = 18;

			_stPacket.year = _selectDay[0];
			_stPacket.month = _selectDay[1];
			_stPacket.day = _selectDay[2];

			_stPacket.hour = hour;
			_stPacket.min = min;
			_stPacket.sec = sec;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.putShort(_stPacket.year);
			_strmSendBuffer.putShort(_stPacket.month);
			_strmSendBuffer.putShort(_stPacket.day);
			_strmSendBuffer.putShort(_stPacket.hour);
			_strmSendBuffer.putShort(_stPacket.min);
			_strmSendBuffer.putShort(_stPacket.sec);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqMultiChgChMask");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiChgChMask : " + e.toString());
		}
		return bResult;
	}

	public synchronized boolean reqMultiPBNextFrame(boolean bKeyFrame)
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbNextFrame_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbNextFrame_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_NEXT_FRAME_REQ;
			_stPacket.length = 8;

			// FrameType 1 asks for a key frame step, 0 for any frame; length 8 is the header plus
			// this field.
			if( bKeyFrame )
				_stPacket.FrameType = 0x01;
			else
				_stPacket.FrameType = 0x00;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.putShort(_stPacket.FrameType);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqMultiPBNextFrame");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiPBNextFrame : " + e.toString());
		}
		return bResult;
	}

	public synchronized boolean reqMultiPBPrevFrame(boolean bKeyFrame)
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_MultiPbPrevFrame_Req _stPacket = (new EcastlePacket()).new _pk_MultiPbPrevFrame_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = EcastlePacket.CMD_MULTI_PB_PREV_FRAME_REQ;
			_stPacket.length = 8;

			if( bKeyFrame )
				_stPacket.FrameType = 0x01;
			else
				_stPacket.FrameType = 0x00;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.putShort(_stPacket.FrameType);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;

			Log.d("SearchConnectorEcastle", "reqMultiPBPrevFrame");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqMultiPBPrevFrame : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Header-only request; setPlaySpeed sends it or reqPBSpeed1FlowControl after each speed
	 * change.
	 */
	public synchronized boolean reqPBSpeed1NoFlowControl()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_PbSpeed1NoFlowControl_Req _stPacket = (new EcastlePacket()).new _pk_PbSpeed1NoFlowControl_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = (short) EcastlePacket.CMD_PB_SPEED1_NO_FLOW_CONTROL_REQ;
			_stPacket.length = 6;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqPBSpeed1NoFlowControl");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqPBSpeed1NoFlowControl : " + e.toString());
		}
		return bResult;
	}

	public synchronized boolean reqPBSpeed1FlowControl()
	{
		boolean bResult = false;

		try 
		{
			EcastlePacket._pk_PbSpeed1FlowControl_Req _stPacket = (new EcastlePacket()).new _pk_PbSpeed1FlowControl_Req();
			_stPacket.system_id = 0x2828;
			_stPacket.command_code = (short) EcastlePacket.CMD_PB_SPEED1_FLOW_CONTROL_REQ;
			_stPacket.length = 6;

			_strmSendBuffer.clear();
			_strmSendBuffer.putShort(_stPacket.system_id);
			_strmSendBuffer.putShort(_stPacket.command_code);
			_strmSendBuffer.putShort(_stPacket.length);

			_strmSendBuffer.flip();
			int nWritten = _strmSession.write(_strmSendBuffer);
			if(nWritten == _stPacket.length)
				bResult = true;
			Log.d("SearchConnectorEcastle", "reqPBSpeed1FlowControl");
		} catch (Exception e) {
			postMessage(SearchConnector.ERROR, "reqPBSpeed1FlowControl : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Any result other than 0xFFFF (read as the short -1) counts as accepted; the access code is
	 * stored before connectStream so reqUserConfirm can send it. A false return ends the session.
	 */
	public boolean resUserLogin(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resUserLogin");
		EcastlePacket._pk_Login_Res _stPacket = (new EcastlePacket()).new _pk_Login_Res();
		int nRead = _stPacket.setData(_buf);

		if ( (nRead != 0) && (_stPacket.result != (short)0xFFFF) ) 
		{
			_accessCode = _stPacket.access_code;
			if(connectStream())
			{
				bResult = true;
			}
		}
		return bResult;
	}


	/**
	 * Builds channels from the reported video channel count, then asks for camera names; the name
	 * request's own result is ignored, so this returns true whenever the packet parsed.
	 */
	public boolean resDvrInfoGet(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resDvrInfoGet");
		EcastlePacket._pk_DvrInfoGet_Res _stPacket = (new EcastlePacket()).new _pk_DvrInfoGet_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 ) 
		{
			// 채널수 만큼의 Channel, Buffer를 생성한다..
			createChannel(_stPacket.dvrInfo.video_channel_number);
			reqCameraNameGet();
			bResult = true;
		}
		return bResult;
	}

	public boolean resCameraNameGet(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resCameraNameGet");
		EcastlePacket._pk_CameraNameGet_Res _stPacket = (new EcastlePacket()).new _pk_CameraNameGet_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0  ) 
		{
			// Names are taken for each of _nChannelCount channels, replacing the default names set
			// in createChannel.
			for(int i=0; i<_nChannelCount; i++)
			{
				_arrChannels.get(i).name(_stPacket.getName(i));
			}
			// 채널별 이름을 받았다면, 녹화된 날자정보를 요청한다.
			reqPlaybackFileDate();
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Replaces the recorded-day list, starts playback over it, then reports READY; READY goes out
	 * after the start request is sent, before its response arrives.
	 */
	public boolean resPlaybackFileDate(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resPlaybackFileDate");
		EcastlePacket._pk_PlaybackFileDate_Res _stPacket = (new EcastlePacket()).new _pk_PlaybackFileDate_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			_arrRecDay.clear();
			for(int i=0; i<_stPacket.arrFileDate.size(); i++)
			{
				_arrRecDay.add(_stPacket.getRecDay(i));
			}
			reqMultiPBStart();
			updateStatus(SearchConnector.READY, null);
			bResult = true;
		}
		return bResult;
	}

	public boolean resUserConfirm(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resUserConfirm");
		EcastlePacket._pk_UserConfirm_Res _stPacket = (new EcastlePacket()).new _pk_UserConfirm_Res();
		int nRead = _stPacket.setData(_buf);

		// An accepted confirm moves setup to the control session by asking for device info; a
		// rejected confirm or a failed write returns false and ends the session.
		if ( (nRead != 0) && (_stPacket.result != (short)0xFFFF) )
		{
			if ( reqDvrInfoGet() )
			{
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * The start, stop, mode and frame-step responses only need to parse; they change no state
	 * here.
	 */
	public boolean resMultiPBStart(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "reSMultiPBStart");
		EcastlePacket._pk_MultiPbStart_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbStart_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resMultiPBStop(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "reSMultiPBStop");
		EcastlePacket._pk_MultiPbStop_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbStop_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resMultiPBEnd(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiPBEnd");
		EcastlePacket._pk_MultiPbEnd_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbEnd_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			// Playback end restarts play over the same range with a new start request; a zero
			// result posts the same event data that processVideoPacket posts when a frame leaves
			// the selected day.
			reqMultiPBStart();
			try
			{
				if(_stPacket.result == 0x00)
					postMessage(SearchConnector.EVENT, -1, new EventData((short)0, (short)0x02));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			bResult = true;
		}
		return bResult;
	}

	public boolean resMultiPBChgMode(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiPBChgMode");
		EcastlePacket._pk_MultiPbChgMode_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbChgMode_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	
	// 모니터링 채널 변경시 보내준다.
	// 변경이 성공하면 result = 0 이다.
	public boolean resMultiChgChMask(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiChgChMask");
		EcastlePacket._pk_MultiChgChMask_Res _stPacket = (new EcastlePacket()).new _pk_MultiChgChMask_Res();
		int nRead = _stPacket.setData(_buf);

		// A nonzero result returns false, which makes processStrmReceive and run end the whole
		// session.
		if ( ( nRead != 0 ) && ( _stPacket.result == (short)0x00 ) )
		{
				bResult = true;
		}
		
		return bResult;
	}
	
	// 녹화 재생 특정 시간　move 후에 보내진다.
	public boolean resMultiMovePos(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiMovePos");
		EcastlePacket._pk_MultiPbMovePos_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbMovePos_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			// Only the move sent by SelectRecordDay posts the day-change event; moves from
			// setChangeTime don't. The flag is cleared even when the result is nonzero, in which
			// case no event is posted.
			if ( _bChangeDay == true )
			{
				_bChangeDay = false;
				try
				{
					if(_stPacket.result == 0x00)
						postMessage(SearchConnector.EVENT, -1, new EventData((short)0, (short)0x01));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			bResult = true;
		}
		return bResult;		
	}

	public boolean resMultiPBNextFrame(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiPBNextFrame");
		EcastlePacket._pk_MultiPbNextFrame_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbNextFrame_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resMultiPBPrevFrame(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resMultiPBPrevFrame");
		EcastlePacket._pk_MultiPbPrevFrame_Res _stPacket = (new EcastlePacket()).new _pk_MultiPbPrevFrame_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resPBSpeed1NoFlowControl(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resPBSpeed1NoFlowControl");
		EcastlePacket._pk_PbSpeed1NoFlowControl_Res _stPacket = (new EcastlePacket()).new _pk_PbSpeed1NoFlowControl_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resPBSpeed1FlowControl(ByteBuffer _buf)
	{
		boolean bResult = false;
		Log.d("SearchConnectorEcastle", "resPBSpeed1FlowControl");
		EcastlePacket._pk_PbSpeed1FlowControl_Res _stPacket = (new EcastlePacket()).new _pk_PbSpeed1FlowControl_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			bResult = true;
		}
		return bResult;
	}

	public boolean resMultiStreamData(ByteBuffer _buf)
	{
		boolean bResult = false;

		EcastlePacket._pk_MultiStreamData_Res _stPacket = (new EcastlePacket()).new _pk_MultiStreamData_Res();
		int nRead = _stPacket.setData(_buf);

		if ( nRead != 0 )
		{
			switch(_stPacket.data_type)
			{
			case EcastlePacket._pk_MultiStreamData_Res.STREAM_DATA_VIDEO:
			{
				SearchChannel searchchannel = findChannel(_stPacket.ch_number);
				// A packet for a channel number outside the list is consumed and dropped.
				if ( searchchannel != null )
				{
					// More than 5 queued frames (6 or more) rewinds the buffer to 0, so nothing is
					// consumed; processStrmReceive then sees position 0 and stops, and run retries
					// the packet on a later pass.
					if( searchchannel.getVideoCount() > 5)
					{
						_buf.position(0);	// 큐가 5개를 넘으면 패킷을 버퍼에 남겨 다시 처리하게 한다.
					}
					else
						processVideoPacket( _stPacket );		// 비디오 조각은 별도루틴에서 처리한다.(여러패킷 모여서 하나됨..)
				}
				break;
			}
			// Audio goes to a handler that discards it; other data types are consumed with no
			// action.
			case EcastlePacket._pk_MultiStreamData_Res.STREAM_DATA_AUDIO:
				processAudioPacket( _stPacket );
			}
			// True whenever the packet parsed, so dropped or deferred data never ends the session.
			bResult = true;
		}
		return bResult;
	}

	public boolean processVideoPacket(EcastlePacket._pk_MultiStreamData_Res _stPacket)
	{
		Vector<EcastlePacket._pk_MultiStreamData_Res> fragement_buf = _arrVideoPacket.get(_stPacket.ch_number);
		if ( fragement_buf == null ) return false;

		// Fragments are queued in arrival order; the frame is built when the fragment whose index
		// is total minus one arrives, e.g. indexes 0, 1, 2 of a total of 3 complete at index 2.
		fragement_buf.add(_stPacket);

		// 마지막 조각이 왔다. 하나의 프레임으로 조합하자
		if( _stPacket.total_fragement == (_stPacket.fragement_index + 1))
		{
			// 사이즈 계산
			short width = 0;
			short height = 0;
			// For D1 and CIF codes, video_type 0 gives 480 or 240 lines and any other value 576 or
			// 288; an unknown code leaves width and height at 0.
			switch(_stPacket.resolutino)  
			{
			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_D1_720:	// D1
				if( _stPacket.video_type == 0 )
				{
					width = 720;
					height = 480;
				}
				else
				{
					width = 720;
					height = 576;
				}
				break;
			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_CIF:	// CIF
				if( _stPacket.video_type == 0 )
				{
					width = 352;
					height = 240;
				}
				else
				{
					width = 352;
					height = 288;
				}
				break;
			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_1920_1080:
				width = 1920;
				height = 1080;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_1280_720:
				width = 1280;
				height = 720;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_640_360:
				width = 640;
				height = 360;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_960_540:
				width = 960;
				height = 540;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_320_180:
				width = 320;
				height = 180;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_480_270:
				width = 480;
				height = 270;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_D1_704:
				if( _stPacket.video_type == 0 )
				{
					width = 704;
					height = 480;
				}
				else
				{
					width = 704;
					height = 576;
				}
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_640_480:
				width = 640;
				height = 480;
				break;

			case EcastlePacket._pk_MultiStreamData_Res.VIDEO_SIZE_640_352:
				width = 640;
				height = 352;
				break;

			default:
				break;
			}

			boolean bKeyFrame = false;
			if( _stPacket.frame_type == EcastlePacket._pk_MultiStreamData_Res.FRAME_TYPE_I )
				bKeyFrame = true;

			int nFrameSize = 0;
			// Size is every fragment's size minus the frame header on the first one. Example:
			// fragments of 1000, 1000 and 500 bytes give 2500 minus PK_VIDEO_FRAME_HEADER_SIZE.
			for(int i=0; i<fragement_buf.size(); i++)
			{
				EcastlePacket._pk_MultiStreamData_Res fragment = fragement_buf.get(i);
				int nOffset = ( i == 0 ) ? EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE : 0;
				int nLength = fragment.fragement_size - nOffset;
				// A fragment shorter than its header or larger than its data array drops every
				// queued fragment of the frame; returning true keeps the session going.
				if ( nLength < 0 || fragment.fragement_size > fragment.data.array().length )
				{
					fragement_buf.clear();
					return true;
				}
				nFrameSize += nLength;
			}

			// Sized exactly by the first loop, so the copies below fill it to capacity.
			ByteBuffer video_data =  ByteBuffer.allocate(nFrameSize);
			for(int i=0; i<fragement_buf.size(); i++)
			{
				EcastlePacket._pk_MultiStreamData_Res fragment = fragement_buf.get(i);
				if( i== 0 ) 
				{
					video_data.put(fragment.data.array(),EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE, fragment.fragement_size - EcastlePacket.PK_VIDEO_FRAME_HEADER_SIZE);
				}
				else
				{
					video_data.put(fragment.data.array(),0, fragment.fragement_size);
				}
			}
			video_data.flip();
			// The queue is emptied before any filtering, so a dropped frame leaves nothing for the
			// next one.
			fragement_buf.clear();

			SearchChannel searchchannel = findChannel(_stPacket.ch_number);

			try 
			{
				if ( searchchannel != null )
				{					
					// While paused, the assembled frame is dropped.
					if(_playMode == PB_MODE_PAUSE)
						return true;

					// Capture time is in seconds, hence the factor of 1000; the date fields below
					// are read in the local time zone.
					Date captureTime = new Date(_stPacket.capture_time*1000);

					// 년/월/일 비교해서 달라지면 상태를 End of Day 상태로 표시한다.
					if ( _selectDay[0] != (captureTime.getYear()+1900) || _selectDay[1] != (captureTime.getMonth()+1) ||
					_selectDay[2] != captureTime.getDate())
					{
						// The first frame from another day pauses playback on the server and posts
						// an event, and _bEndOfDay stops a repeat until setPlayState clears it;
						// every such frame is dropped.
						if ( ! _bEndOfDay )
						{
							_bEndOfDay = true;
							_playMode = PB_MODE_PAUSE;
							reqMultiPBChgMode();	// 서버에 일시정지 요청을 한다.
							try
							{
								postMessage(SearchConnector.EVENT, -1, new EventData((short)0, (short)0x02));
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}

						return true;
					} 

					// Both times are seconds since midnight. Example: chosen 10:30:00 gives 37800;
					// going forward, a frame at 10:29:59 (37799) is dropped, and going backward a
					// frame at 10:30:01 would be.
					int nChangeTime = (_selectTime[0]*3600) + (_selectTime[1]*60) + _selectTime[2];
					int nVideoTime = (captureTime.getHours() * 3600) + (captureTime.getMinutes() * 60) + (captureTime.getSeconds());

					if (_playDirection == PB_DIRECT_FWD && nChangeTime > nVideoTime)
					{
						return true;
					}
					if (_playDirection == PB_DIRECT_BACK && nChangeTime < nVideoTime)
					{
						return true;
					}

					// The timestamp is formatted as two-digit year, month, day and a 24-hour time
					// before the frame is queued on its channel.
					SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					String timestamp = dateformat.format(captureTime);
					VideoData vd = new VideoData(timestamp, width, height, bKeyFrame, video_data, video_data.limit());
					searchchannel.pushVideoData(vd);
				}
			}
			catch(Exception e){}
		}
		return true;
	}

	public boolean processAudioPacket(EcastlePacket._pk_MultiStreamData_Res _stPacket)
	{
		// Audio is accepted and discarded; returning true keeps the stream session running.
		return true;
	}

	// update current status to upper handler.
	protected void updateStatus(int status, String description)
	{
		// The status is stored before the message is sent; the message carries the status as its
		// what value and the description as its object.
		_status = status;
		_handler.sendMessage(_handler.obtainMessage(status,  description));
	}

	protected void postMessage(int msg, Object obj)
	{
		_handler.sendMessage(_handler.obtainMessage(msg, obj));
	}

	protected void postMessage(int msg, int arg1, Object obj)
	{
		// arg1 carries the value passed by callers (-1 for the playback events); arg2 is always 0.
		_handler.sendMessage(_handler.obtainMessage(msg, arg1, 0, obj));
	}

	protected void createChannel(int nCount)
	{
		// The count is clamped to 0..32; channels are appended, and clear empties the list before
		// a new setup. The decoder is destroyed and re-initialised for the new count.
		if ( nCount < 0 )
			nCount = 0;
		if ( nCount > _bVideoStream.length )
			nCount = _bVideoStream.length;
		_nChannelCount = nCount;
		for (int i = 0; i < nCount; i++)
		{
			// Each channel starts with a "cam" name plus its index until resCameraNameGet replaces
			// it.
			_arrChannels.add(new SearchChannel(_searchConnect, _handler, i, "cam" + i, this));
			_arrVideoPacket.add(new Vector<EcastlePacket._pk_MultiStreamData_Res>());
		}
		BRDecode.destroy();
		BRDecode.init(_nChannelCount, 1);
	}

	public int channelCount()
	{ 
		// Before READY callers see no channels, even while setup is still creating them.
		if (_status < SearchConnector.READY)
			return 0; 
		return _arrChannels.size(); 
	}

	protected SearchChannel findChannel(int index)
	{
		// Unlike channelAtIndex, no status check is made, so the receive path can find channels
		// during setup.
		if ( index >= 0 && index < _arrChannels.size() )
			return _arrChannels.get(index);
		return null;
	}

	public SearchChannel channelAtIndex(int index)
	{
		if (_status >= SearchConnector.READY && index >= 0 && index < _arrChannels.size())
			return _arrChannels.get(index);
		Log.i("channelAtIndex", "null pointer index " + index);
		return null;
	}

	/**
	 * Marks arrMonthDay[day] = 1 for each recorded day in the given year and 1-based month; the
	 * day indexes the array directly, so day 31 needs length 32, and days outside the array are
	 * skipped. Unmatched entries are left unchanged.
	 */
	public void getMonthRecordDay(int year, int month, int[] arrMonthDay)			// year : 1900 + year .. (Date.getYear() 참고)
	{
		int nSize = _arrRecDay.size();
		for(int i=0; i<nSize; i++)
		{
			String [] item = _arrRecDay.get(i).split("-" );
			if( Integer.valueOf(item[0]).intValue() == year && Integer.valueOf(item[1]).intValue() == month)
			{
				int day = Integer.valueOf(item[2]).intValue();
				if ( day >= 0 && day < arrMonthDay.length )
					arrMonthDay[day] = 1;// 녹화 된 날자이다..
			}
		}
	}

	public void SelectRecordDay(int year, int month, int day)
	{
		_selectDay[0] = (short)year;
		_selectDay[1] = (short)month;
		_selectDay[2] = (short)day;
		// Choosing a day resets the time filter to midnight and moves the server there; the
		// response then posts the day-change event.
		_selectTime[0] = _selectTime[1] = _selectTime[2] = 0;
		_bChangeDay = true;

		reqMultiMovePos((short)0,(short)0,(short)0);
	}

	public void setPlayState(short mode)
	{
		// Nothing is sent when the mode is unchanged; a change clears end-of-day, so the day check
		// can pause once again.
		if (_playMode != mode)
		{
			_bEndOfDay = false;	// 모드가 변경되면, end of day 상태를 clear 한다.
			_playMode = mode;
			reqMultiPBChgMode();
		}
	}

	public void setPlayDirection(short direction)
	{
		// Nothing is sent when the direction is unchanged; the new direction also flips the time
		// filter in processVideoPacket.
		if (_playDirection != direction)
		{
			_playDirection = direction;
			reqMultiPBChgMode();
		}
	}

	public void setPlaySpeed(short speed)
	{
		boolean bFlowON = false;
		if (_playSpeed != speed)
		{
			// Level 1 is server speed 1 with flow control, 2 is speed 1 without it, 3 is speed 2
			// and 4 is speed 3, both with flow control. Any other level keeps the previous server
			// speed and asks for no flow control.
			switch( speed )
			{
			case PB_SPEED_1:
				bFlowON = true;
				_nPBSpeed = PB_SPEED_1;
				break;
			case PB_SPEED_2:
				bFlowON = false;
				_nPBSpeed = PB_SPEED_1;
				break;
			case PB_SPEED_3:
				bFlowON = true;
				_nPBSpeed = PB_SPEED_2;
				break;
			case PB_SPEED_4:
				bFlowON = true;
				_nPBSpeed = PB_SPEED_3;
				break;
			}

			_playSpeed = speed;
			// The mode request goes first, then the flow-control request.
			reqMultiPBChgMode();		// 배속 변경 요청
			if ( bFlowON)
				reqPBSpeed1FlowControl();
			else
				reqPBSpeed1NoFlowControl();
		}
	}

	public void setPlayChannel(short chMask, boolean bSkipFrame)
	{
		// Nothing happens when the mask is unchanged, including a new bSkipFrame value alone.
		if (_playChMask != chMask )
		{
			_playChMask = chMask;

			for(int i = 0; i < _nChannelCount; i++)
			{
				// Example: mask 0x0005 starts channels 0 and 2 and stops the rest. The short is
				// sign-extended, so channels 16 and above follow bit 15.
				if((_playChMask & (1 << i)) != 0)	// 1이면 서버에 데이터를 요청한다.. 
				{
					_arrChannels.get(i).recvVideo();	// 뷰용 Queue 처리..
				}
				else									// 0이면 데이터 처리를 멈춘다.
				{
					_arrChannels.get(i).stopVideo();
				}

				_arrChannels.get(i).skipFrame(bSkipFrame); // 화면이 스크린에 가려지면, 비디오 프레임은 skip한다.
			}
			// 서버에 mask 변경을 요청.
			reqMultiChgChMask(_playChMask);		// Stream server에 채널변경을 요청.
		}
	}

	public void setChangeTime(short hour, short min, short second)
	{
		// 날자가 지정되지 않았으면, 변경 불가..
		if( ( _selectDay[0] == 0 ) || ( _selectDay[1] == 0 ) || (_selectDay[2] == 0 ))
			return;

		_selectTime[0] = hour;
		_selectTime[1] = min;
		_selectTime[2] = second;
		// The stored time also sets the threshold processVideoPacket uses to drop frames on the
		// wrong side of it.
		reqMultiMovePos(hour, min, second);		// play lock time 을 변경한다. -> 화면출력을 lock 한다.
	}

	public void nextFrame(boolean bKeyFrame)
	{
		// Steps one frame forward, or to a key frame when bKeyFrame is true.
		reqMultiPBNextFrame(bKeyFrame);
	}

	public void prevFrame(boolean bKeyFrame)
	{
		reqMultiPBPrevFrame(bKeyFrame);
	}
}
