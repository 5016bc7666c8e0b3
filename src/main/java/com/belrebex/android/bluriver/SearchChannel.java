/*
 * Runs one background thread per channel that drains a queue of VideoData frames. It decodes each
 * frame with BRDecode under the channel's index and hands successfully decoded frames to
 * SearchConnector.onVideo. A producer adds frames through pushVideoData, and recvVideo and
 * stopVideo switch queuing and decoding on or off and restart key-frame sync. The thread starts in
 * the constructor and ends through stopThread or CloseChannel.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.util.Log;

import com.belrebex.android.bluriver.jni.BRDecode;

import java.util.Vector;

public class SearchChannel extends Thread{
	private Vector<VideoData> 	_arrVideo = new Vector<VideoData>();
	private SearchConnector		_searchConnect;
	private	int					_productId;
	private int					_sessionId;
	private	int					_index;
	private String				_name;
	private boolean				_bPushVideo = true;
	private	volatile boolean	_bStopThread = false;
	private	volatile boolean	_ProcessVideo = false;	
	private SearchConnectorEcastle _ecastle;
	private int					_serverType;
	private	boolean 			_bFirstKeyFrame = false;
	private boolean				_bOnlyKeyFrame = false;
	private int					_nSkipFrameCount = 0;
	private long				_waitTime = 200;
	
	public SearchChannel(SearchConnector searchConnect, Handler handler, int index, String name, SearchConnectorEcastle ecastle) {
		_searchConnect = searchConnect;
		_index = index;
		_productId = 0;
		// Product ID 0 and session ID equal to the index, so equals matches only (0, index).
		_sessionId = index;
		_name = name;
		_ecastle = ecastle;
		_serverType = 2;
		startThread();
	}
		
	protected void CloseChannel()
	{	
		stopThread();
		clearVideoData();
	}	
	
	public int index() { return _index; }
	public int productId() { return _productId; }
	public int sessionId() { return _sessionId; }
	public String name() { return _name; }
	public void name(String name) { _name = name; }
	public void skipFrame(boolean b) { _bOnlyKeyFrame = b; }
	public boolean equals(int productId, int sessionId) {
		if(productId == _productId && sessionId == _sessionId)
			return true;
		return false;
	}
	
	public void recvVideo() {
		_waitTime = 10;
		_bPushVideo = true;
		_ProcessVideo = true;
		// Resetting this makes run drop frames until the next key frame.
		_bFirstKeyFrame = false;
	}
	
	public void stopVideo() {
		_waitTime = 200;
		_bPushVideo = false;
		_ProcessVideo = false;
		_bFirstKeyFrame = false;
		// Queued frames are dropped and later pushes are refused.
		clearVideoData();
	}
	
	public void transcode(int width, int height, int fps, int bps, int gop, int quality, boolean bOnlyKeyframe)
	{
		_bOnlyKeyFrame = bOnlyKeyframe;
	}
	
	synchronized boolean pushVideoData(VideoData data){
		// With pushing off the frame is not queued and false is returned.
		if(_bPushVideo){
			_arrVideo.add(data);
			return true;
		}
		else
			return false;
	}

	synchronized VideoData popVideoData(){
		if(_arrVideo.size() == 0){
			return null;
		}
		else{
			// Frames leave in arrival order, oldest first.
			VideoData arrVideo = _arrVideo.get(0);
			if(arrVideo != null)
				_arrVideo.remove(0);
			return arrVideo;
		}
	}	
	
	synchronized int getVideoCount(){
		return _arrVideo.size();
	}
	
	synchronized void clearVideoData()
	{
		_arrVideo.clear();
	}

	public void startThread()
	{
		Log.d("LiveChannel", "Start Thread Video Channel " + _index );
		_bStopThread = false;
		super.start();
	}
	
	public void stopThread()
	{
		_bStopThread = true;
		_ProcessVideo = false;
		// Polls every 20 ms until run returns; run checks the flag after each frame and after each
		// 30 ms sleep.
		while(super.isAlive()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
		}
		Log.d("LiveChannel", "Stop Thread Video Channel " + _index );
	}
	

	public static int MAKEFOURCC(char ch0, char ch1, char ch2, char ch3) {
        // ch0 lands in the low byte, so reading the four bytes little-endian in argument order
        // gives this value.
        return (int)(ch0 | ch1 << 8 | ch2 << 16 | ch3 << 24);
    }
	
	@Override
	public void run() {
		while (_bStopThread == false){
			try {
				sleep(30);
				while (_bStopThread == false){
					VideoData data = popVideoData();
					if(data == null)
						break;
					
					// With processing off, popped frames are discarded.
					if(_ProcessVideo){
						//I프레임 받을때까지 패스
						if(_bFirstKeyFrame ==false && data.keyFrame == 0)
							continue;
						
						if(_bFirstKeyFrame == false && data.keyFrame != 0)
							_bFirstKeyFrame = true;
						
						// In key-frame-only mode delta frames are skipped even after sync.
						if(_bOnlyKeyFrame == true && data.keyFrame == 0)
							continue;
						
						int nCodec = BRDecode.DECODE_TYPE_H264;
						// H.264 is the default; only the matching fourcc selects the other decoder
						// type.
						if(MAKEFOURCC('3', 'R', 'V', 'C') == data.codec)
							nCodec = BRDecode.DECODE_TYPE_3RVC;
						
						if(BRDecode.decode(_index, data.keyFrame,  data.width, data.height,
								data.data, data.size, data.width, data.height,
								nCodec))
						{
							// onVideo is called only when decode reports success.
							_searchConnect.onVideo(_searchConnect, _index, data);							
						}
					}
				}
			} catch (InterruptedException e) {

			}
		}
	}
}
