/*
 * Acts as a front for one of three backend connectors, picked by the provider string ("powernet",
 * "hddvr" or "nvr") given to the constructor. Each public call is forwarded to that backend by
 * comparing the provider string again. Backends report connection, request, response, audio and
 * event results by posting Messages to a Handler bound to this object. handleMessage turns each
 * message code into a delegate callback, so those callbacks run on the Handler's looper thread.
 * Decoded video from channel threads instead reaches the delegate directly through onVideo. With
 * any other provider string no backend is created, and every method does nothing or returns false,
 * 0 or null.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/** LiveConnector
 *  @remarks 
 *      blueriver 서버와 통신하는 클래스의 인터페이스
 */
public class LiveConnector implements Handler.Callback
{
    //===============================================================================
    // 상수 및 멤버변수
    //===============================================================================
    public static final int ERROR      = -1;
    /**
     * Connection states 0 to 6 all reach onConnection, with msg.what passed through as the state.
     */
    public static final int DISCONNECTED   = 0;
    public static final int CONNECTIONFAILED   = 1;
    public static final int TRYDISCONNECT  = 2;
    public static final int TRYCONNECT  = 3;
    public static final int CONNECTED  = 4;
    public static final int LOGIN  = 5;
    public static final int READY  = 6;

    /**
     * Message codes posted by the backends; for VIDEO, AUDIO and EVENT, arg1 carries the channel
     * number.
     */
    public static final int REQUEST        = 10;
    public static final int RESPONSE       = 11;
    public static final int VIDEO          = 12;
    public static final int AUDIO          = 13;
    public static final int EVENT          = 14;
    
    /**
     * LiveChannel sends this code with action -1; every other code is sent with action 0.
     */
    public static final int PTZ_STOP = -1;
    public static final int PTZ_TILTUP = 1;
    public static final int PTZ_TILTDOWN = 2;
    public static final int PTZ_PANLEFT = 3;
    public static final int PTZ_PANRIGHT = 4;
    public static final int PTZ_ZOOMIN = 5;
    public static final int PTZ_ZOOMOUT = 6;
    public static final int PTZ_FOCUSIN = 7;
    public static final int PTZ_FOCUSOUT = 8;

    /**
     * Built when the object is constructed; Handler(Callback) uses the current thread's Looper, so
     * construction fails on a thread that has none.
     */
    private Handler _handler = new Handler(this);
    
    private LiveConnectorPowerNet _powernet;
    private LiveConnectorImpl _impl;
    private LiveConnectorEcastle _ecastle;

    private LiveConnectorDelegate _delegate;
    /**
     * Compared case-sensitively in every method to pick the backend.
     */
    private String _provider;
    
    //===============================================================================
    // Callback메세지를 받기위한 핸들러 메소드
    //===============================================================================
    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case ERROR :
                // msg.obj is cast to the type each callback expects; a different payload type
                // throws ClassCastException here.
                _delegate.onError(this, (String)msg.obj);
                break;
                
            case DISCONNECTED : case CONNECTIONFAILED : case TRYDISCONNECT :
            case TRYCONNECT : case CONNECTED : case LOGIN : case READY :
                _delegate.onConnection(this, msg.what, (String)msg.obj);
                break;

            case REQUEST :
                _delegate.onRequest(this, (String)msg.obj);
                break;
                    
            case RESPONSE :
                _delegate.onResponse(this, (String)msg.obj);
                break;

            case VIDEO :
                _delegate.onVideo(this, msg.arg1, (VideoData)msg.obj);
                break;

            case AUDIO :
                _delegate.onAudio(this, msg.arg1, (AudioData)msg.obj);
                break;

            case EVENT :
                _delegate.onEvent(this, msg.arg1, (EventData)msg.obj);
                break;
                
            default : break;
        }
        
        // Returns true for every code, unknown ones included, so the Handler never runs its own
        // handleMessage.
        return true;
    }
    
    //===============================================================================
    // 함수
    //===============================================================================
    /** 생성자
     *  @param clientName 소켓클라이언트의 이름
     *  @param delegate 이벤트 발생시 처리를 담당하는 함수
     */
    public LiveConnector(String clientName, LiveConnectorDelegate delegate, String provider, ByteBuffer[] recvByteBuffer)
    {
        _provider = provider;
        // compareTo throws NullPointerException for a null provider. recvByteBuffer is used only
        // by the powernet backend.
        if (provider.compareTo("powernet") == 0)
            _powernet = new LiveConnectorPowerNet(clientName, _handler, recvByteBuffer, this);
        else if (provider.compareTo("hddvr") == 0)
            _impl = new LiveConnectorImpl(clientName, _handler, this);
            else if (provider.compareTo("nvr") == 0)
            _ecastle = new LiveConnectorEcastle(clientName, _handler, this);
        // Assigned after the backend is built. Messages from the backend are handled on this
        // Handler's looper, so on the constructing thread none are handled before the constructor
        // returns.
        _delegate = delegate;
    }

    /** CCTV 장비에 접속한다.
     *  @param host 장비의 도메인이나 주소
     *  @param port 장비의 포트 번호
     *  @param id 장비에 로그인하는 계정아이디
     *  @param password 로그인 암호
     */
    public void connect(String host, int port, String id, String password)
    {
        // For an unknown provider nothing happens and no connection state is reported.
        if (_provider.compareTo("powernet") == 0)
            _powernet.connect(host, port, id, password);
        else if (_provider.compareTo("hddvr") == 0)
            _impl.connect(host, port, id, password);
            else if (_provider.compareTo("nvr") == 0)
            _ecastle.connect(host, port, id, password);
    }

    /** CCTV에 접속을 종료한다. */
    public void disconnect()
    {
        if (_provider.compareTo("powernet") == 0)
            _powernet.disconnect();
        else if (_provider.compareTo("hddvr") == 0)
            _impl.disconnect();
            else if (_provider.compareTo("nvr") == 0)
            _ecastle.disconnect();
    }

    /** CCTV 장비에 요청정보를 전송한다.
     *  @param header 요청 대문자 문자열
     *  @param content 요청정보에 대한 xml tag구조 문자열
     *  @return  요청의 성공여부 (true or false)
     */
    public boolean request(String header, String content)
    {
        // The nvr backend takes no generic requests, so this returns false for it.
        boolean bRet = false;
        if (_provider.compareTo("powernet") == 0)
            bRet = _powernet.request(header, content);
        else if (_provider.compareTo("hddvr") == 0)
            bRet = _impl.request(header, content);
            else if (_provider.compareTo("nvr") == 0)
            bRet = false;
        
        return bRet;
    }
    
    /** 스트림 모드를 설정한다. (nvr만 지원)
     *  @param bMainStream 메인 스트림 사용 여부
     *  @return  설정의 성공여부 (true or false)
     */
    public boolean streamMode(boolean bMainStream)
    {
        // Only the nvr backend can switch streams; the other providers always return false.
        boolean bRet = false;
        if (_provider.compareTo("powernet") == 0)
            bRet = false;
        else if (_provider.compareTo("hddvr") == 0)
            bRet = false;
            else if (_provider.compareTo("nvr") == 0)
            bRet = _ecastle.streamMode(bMainStream);
        
        return bRet;
    }
    
    /** CCTV 장비에서 접속된 장치의 수 */
    public int productCount()
    {
        // The nvr backend has no product list and reports 0.
        if (_provider.compareTo("powernet") == 0)
            return _powernet.productCount();
        else if (_provider.compareTo("hddvr") == 0)
            return _impl.productCount();
            else if (_provider.compareTo("nvr") == 0)
            return 0;
        
        return 0;
    }
    
    /** CCTV 장비에서 연결된 카메라의 수 */
    public int channelCount()
    {
        // Each of the three backends reports its own channel count; an unknown provider gives 0.
        if (_provider.compareTo("powernet") == 0)
        {
            return _powernet.channelCount();
        }
        else if (_provider.compareTo("hddvr") == 0)
        {
            return _impl.channelCount();
        }
        else if (_provider.compareTo("nvr") == 0)
        {
            return _ecastle.channelCount();
        }
        
        return 0;
    }
    
    /** 번호에 해당한는 장치 객체 */
    public LiveProduct productAtIndex(int index)
    {
        // The nvr backend returns null here, so callers must handle null for that provider.
        if (_provider.compareTo("powernet") == 0)
            return _powernet.productAtIndex(index);
        else if (_provider.compareTo("hddvr") == 0)
            return _impl.productAtIndex(index);
            else if (_provider.compareTo("nvr") == 0)
            return null;
        
        return null;
    }
    
    /** 번호에 해당하는 카메라 객체 */
    public LiveChannel channelAtIndex(int index)
    {
        // The returned channel is the one whose thread decodes video and calls onVideo below.
        if (_provider.compareTo("powernet") == 0)
            return _powernet.channelAtIndex(index);
        else if (_provider.compareTo("hddvr") == 0)
            return _impl.channelAtIndex(index);
        else if (_provider.compareTo("nvr") == 0)
            return _ecastle.channelAtIndex(index);
        
        return null;
    }

    //===============================================================================
    // 내부적으로 호출하기 위한 함수들
    //===============================================================================
    void onVideo(LiveConnector lc, int ch, VideoData ld)
    {
        // Runs on the calling LiveChannel thread, skipping the Handler, unlike VIDEO messages
        // posted by the backends.
        _delegate.onVideo(lc, ch, ld);
    }        
}
