/*
 * Runs one camera channel on its own thread: frames handed in through pushVideoData wait in a
 * queue, and the thread pops them, drops them until a key frame is seen, decodes them with
 * BRDecode and passes each frame that decodes to the owning LiveConnector. The constructor used
 * sets _serverType (0, 1 or 2), which picks the backend. Types 0 and 1 send XML requests keyed by
 * product and session id. Type 2 makes direct calls keyed by channel index. The thread starts when
 * the channel is built, recvVideo and stopVideo switch frame processing on and off, and
 * CloseChannel ends the thread.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.util.Log;

import com.belrebex.android.bluriver.jni.BRDecode;

import java.util.Vector;

public class LiveChannel extends Thread
{
    /**
     * Receives every successfully decoded frame through onVideo, called on this channel's thread.
     */
    private LiveConnector _liveConnect;
    
    /**
     * Only the backend that matches _serverType is assigned; the other two stay null.
     */
    private LiveConnectorImpl _impl;
    private LiveConnectorPowerNet _powernet;
    private LiveConnectorEcastle _ecastle;
    /**
     * Every request method switches on this value (0 uses _impl, 1 uses _powernet, 2 uses
     * _ecastle); a type with no matching case sends nothing.
     */
    private int _serverType;
    
    private int _index;
    private int _productId;
    private int _sessionId;
    private String _name;    
    private boolean _hasPtz;
    
    private Vector<VideoData> _arrVideo = new Vector<VideoData>();
    /**
     * Starts true, so frames can be queued before recvVideo, but run throws them away until
     * _ProcessVideo is set.
     */
    private volatile boolean _bPushVideo = true;
    private volatile boolean _bStopThread = false;
    private volatile boolean _ProcessVideo = false;
    /**
     * Cleared on each video start and stop so decoding always resumes from a key frame.
     */
    private volatile boolean _bFirstKeyFrame = false;
    /**
     * Written by transcode for every server type, even though only types 0 and 1 send the codec
     * settings.
     */
    private boolean _bOnlyKeyFrame = false;
    
    private int _nSkipFrameCount = 0;
    
    /**
     * Sleep between queue drains: 200 ms while idle and 1 ms while video is on; run reads it again
     * before each sleep.
     */
    private long _waitTime = 200L;
    
    // hddvr 전용.
    public LiveChannel (LiveConnector lc, Handler handler, int index, int nproductId, XmlElement xe, LiveConnectorImpl impl)
    {
        this._liveConnect = lc;
        this._index = index;
        this._productId = nproductId;
        // Integer.parseInt throws NumberFormatException if the attribute is not a decimal integer,
        // so the channel is never built.
        this._sessionId = Integer.parseInt(xe.getAttribute("sessionId"));
        this._name = xe.getAttribute("name"); 
        // Any nonzero ptz attribute counts as PTZ support.
        this._hasPtz = Integer.parseInt(xe.getAttribute("ptz")) == 0 ? false : true;        
        
        this._impl = impl;
        this._serverType = 0;
        
        // 동영상 전송의 스레드를 생성한다.
        startThread();
    }
    
    // powernet 전용.
    public LiveChannel (LiveConnector lc, Handler handler, int index, int nproductId, XmlElement xe, LiveConnectorPowerNet pn)
    {
        this._liveConnect = lc;
        this._index = index;
        this._productId = nproductId;
        this._sessionId = Integer.parseInt(xe.getAttribute("sessionId"));
        this._name = xe.getAttribute("name"); 
        this._hasPtz = Integer.parseInt(xe.getAttribute("ptz")) == 0 ? false : true;        
        
        this._powernet = pn;
        this._serverType = 1;
        
        // 동영상 전송의 스레드를 생성한다.
        startThread();
    }

    // ecastle 전용.
    public LiveChannel (LiveConnector lc, Handler handler, int index, String name, boolean ptz, LiveConnectorEcastle en)
    {
        this._liveConnect = lc;
        this._index = index;
        this._productId = 0;
        // An ecastle channel has product 0 and uses its index as the session, so equals(0, index)
        // matches it.
        this._sessionId = index;
        this._name = name; 
        this._hasPtz = ptz;        
        
        this._ecastle = en;
        this._serverType = 2;
        
        // 동영상 전송의 스레드를 생성한다.
        startThread();
    }    

    /**
     * stopThread blocks until run has returned, so clearing afterwards cannot race with the thread
     * popping frames.
     */
    protected void CloseChannel()
    {
    	stopThread();
        clearVideoData();
    }
    
    
    //============================================================
    // 함수
    //============================================================
    public int index() { return _index; }
    public int productId() { return _productId; }    
    public int sessionId() { return _sessionId; }
    public String name() { return _name; }
    public void name(String value) { _name = value; }
    public boolean hasPtz() { return _hasPtz; }
    public void Ptz(boolean value) { _hasPtz = value; }
    /**
     * An overload of equals that does not override Object.equals; it matches only when both
     * product and session ids are equal.
     */
    public boolean equals(int nproductId, int nsessionId)
    {
        return nproductId == _productId && nsessionId == _sessionId;
    }
    
    // 동영상을 전송한다.
    public void recvVideo()
    {
    	// For product 3 and session 2, types 0 and 1 send header LiveVideo with "<Product
    	// id='3'><Session id='2' recv='1'/></Product>".
    	switch (_serverType)
    	{
		    case 0:
		        this._impl.request("LiveVideo", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveVideo", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
		    case 2:
		        this._ecastle.startVideo(_index);
		        break;
    	}
        
        // 스레드 재개
        _waitTime = 1L; // millisec
        // Flags are set after the request, so frames that arrive before the server starts
        // streaming are still queued.
        _bPushVideo = true;
        _ProcessVideo = true;
        
        // Key frames only: the thread discards delta frames until the next key frame arrives.
        _bFirstKeyFrame = false;
    }
    
    // 동영상을 중지한다.
    public void stopVideo()
    {
        // Flags drop first, so the thread stops decoding and new pushes are refused before the
        // server is told to stop.
        _waitTime = 200L; // millisec
        _bPushVideo = false;
        _ProcessVideo = false;

        switch (_serverType)
        {
		    case 0:
		        this._impl.request("LiveVideo", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveVideo", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
		    case 2:
		        this._ecastle.stopVideo(_index);
		        break;
        }
        
        _bFirstKeyFrame = false;
        
        // Runs after _bPushVideo is false, so apart from a push already waiting on the lock,
        // nothing refills the queue.
        clearVideoData();
    }

    // 음성을 전송한다.
    public void recvAudio()
    {
        // Audio and event requests exist only for types 0 and 1; an ecastle channel ignores them.
        switch (_serverType)
        {
		    case 0:
		        this._impl.request("LiveAudio", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveAudio", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
        }
    }
    
    // 음성을 중지한다.
    public void stopAudio()
    {
        switch (_serverType)
        {
		    case 0:
		        this._impl.request("LiveAudio", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveAudio", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
        }
    }
    
    // 이벤트를 전송한다.
    public void recvEvent()
    {
        switch (_serverType)
        {
		    case 0:
		        this._impl.request("LiveEvent", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveEvent", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='1'/></Product>");
		        break;
        }
    }
    
    // 이벤트를 중지한다.
    public void stopEvent()
    {
        switch (_serverType)
        {
		    case 0:
		        this._impl.request("LiveEvent", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveEvent", "<Product id='"+_productId+"'><Session id='"+_sessionId+"' recv='0'/></Product>");
		        break;
        }
    }

    // PTZ 조작을 한다.
    public void ptzAction(final int operation)
    {
        switch (_serverType)
        {
		    case 0:
		        // A PTZ_STOP operation sends action -1 and any other operation sends 0. For
		        // example, PTZ_PANLEFT (3) sends code='3' action='0', and stop sends code='-1'
		        // action='-1'.
		        this._impl.request("LegacyPtzControl", "<Product id='"+_productId+"'><Session id='"+_sessionId
		                +"' code='"+operation+"' action='"+(operation != LiveConnector.PTZ_STOP ? 0 : -1)+"' speed='-1'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LegacyPtzControl", "<Product id='"+_productId+"'><Session id='"+_sessionId
		                +"' code='"+operation+"' action='"+(operation != LiveConnector.PTZ_STOP ? 0 : -1)+"' speed='-1'/></Product>");
		        break;
		    case 2:
		        // Index and operation are narrowed to short for the ecastle call.
		        this._ecastle.PtzAction((short)_index, (short)operation);
		        break;
        }
    }
    
    // 실시간 코덱을 설정한다.
    public void transcode(final int width, final int height, final int frame, 
            final int kbps, final int gop, final int type, final boolean bOnlyKeyframe)
    {
    	_bOnlyKeyFrame = bOnlyKeyframe;
    	
        switch (_serverType)
        {
		    case 0:
		        // kbps goes into the bps attribute and type into quality.
		        this._impl.request("LiveVideoTranscoderConfig",
		                "<Product id='"+_productId+"'><Session id='"+_sessionId
		                +"' enable='1' width='"+width+"' height='"+height+"' fps='"+frame
		                +"' bps='"+kbps+"' gop='"+gop+"' quality='"+type+"'/></Product>");
		        break;
		    case 1:
		        this._powernet.request("LiveVideoTranscoderConfig",
		                "<Product id='"+_productId+"'><Session id='"+_sessionId
		                +"' enable='1' width='"+width+"' height='"+height+"' fps='"+frame
		                +"' bps='"+kbps+"' gop='"+gop+"' quality='"+type+"'/></Product>");
		        break;
        }
    }

    // 스레드에서 처리할 동영상 버퍼에 동영상 정보를 버퍼에 넣는다.
    synchronized boolean pushVideoData(VideoData data) {
        
    	// Returns false while video is stopped so the caller knows the frame was not queued.
    	if (_bPushVideo == false) return false;
    	
    	_arrVideo.add(data);
    	return true;
    }
    
    // 스레드에서 처리할 동영상 버퍼의 정보를 버퍼에서 1개 꺼낸다.
    synchronized VideoData popVideoData() {
        
    	// An empty queue returns null, which run treats as the signal to go back to sleep.
    	if (_arrVideo.size() == 0) return null;
    	
    	VideoData ret = _arrVideo.get(0);
    	if (ret != null)
    	{
    		_arrVideo.remove(0);
    	}
    	
    	return ret;
    }
    
    // 스레드에서 처리할 동영상 버퍼의 개수를 가져온다.
    synchronized int getVideoCount()
    {
        // Taken under the same lock as push and pop, so the count matches the queue at that
        // moment.
        return _arrVideo.size();
    }
    
    // 스레드에서 처리할 동영상 버퍼를 비운다.
    synchronized void clearVideoData()
    {
    	_arrVideo.clear();
    }
    
    // 동영상을 출력하는 스레드를 생성한다.
    public void startThread() 
    {
        Log.d("LiveChannel", "Start Thread Video Channel " + _index);
        _bStopThread = false;
        // A Thread can start only once, so a second call on the same channel throws
        // IllegalThreadStateException.
        super.start();
    }
    
    // 스레드를 종료한다.
    public void stopThread() 
    {
        // Sets the flags, then polls isAlive every 20 ms until run returns. The caller waits up to
        // one sleep interval plus any decode in progress. Interrupts are ignored. Calling this
        // from the channel's own thread would never return.
        _bStopThread = true;
        _ProcessVideo = false;
        
        while(super.isAlive() == true) {
            try { Thread.sleep(20); } 
            catch (InterruptedException e) {}
        }
        Log.d("LiveChannel", "Stop Thread Video Channel " + _index);
    }

    public static int MAKEFOURCC(char ch0, char ch1, char ch2, char ch3)
    {
        // Packs ch0 into the low byte. For example, 'A','B','C','D' gives 0x41 | 0x42<<8 |
        // 0x43<<16 | 0x44<<24 = 0x44434241.
        return  ch0|(ch1<<8)|(ch2<<16)|(ch3<<24);
    }
    
    // 버퍼의 동영상을 디코딩하고, 성공하면 화면 갱신을 위해 전달한다.
    public void run()
    {
        while (_bStopThread == false)
        {
            try {
                // A change to _waitTime made by recvVideo takes effect only after the sleep
                // already in progress ends.
                sleep(_waitTime);
                
                // Drains the whole queue before sleeping again, and checks the stop flag between
                // frames.
                while (_bStopThread == false)
                {
                    VideoData ld = popVideoData();
                    
                    if (ld == null) break;
                    
                    // Frames popped while processing is off are thrown away, which empties the
                    // queue without decoding.
                    if (_ProcessVideo == false) continue;
                    // The decoder is fed nothing until a key frame appears; that frame sets the
                    // flag, and later delta frames pass.
                    if (_bFirstKeyFrame == false && ld.keyFrame == 0) continue;
                    if (_bFirstKeyFrame == false && ld.keyFrame != 0) _bFirstKeyFrame = true;

                    if (_bOnlyKeyFrame == true && ld.keyFrame == 0) continue; // keyframe만 처리
                    
                    // H.264 is the default codec.
                    int codec = BRDecode.DECODE_TYPE_H264;
                    
                    // A frame whose FourCC matches the one below is decoded as 3RVC. Every
                    // other value is decoded as H.264.
                    if (ld.codec == MAKEFOURCC('3', 'R', 'V', 'C'))
                        codec = BRDecode.DECODE_TYPE_3RVC;
                    
                    // Width and height are passed in two argument positions; only a true result
                    // forwards the frame.
                    if (BRDecode.decode(_index, ld.keyFrame, ld.width, ld.height, ld.data, ld.size, ld.width, ld.height, codec) == true)
                    {
                        // This runs on the channel thread, not through the Handler, so the
                        // delegate's onVideo runs on this thread as well.
                        this._liveConnect.onVideo(_liveConnect, _index, ld);
                    }
                }
            }
            catch (InterruptedException e) {}
        }
    }
}
