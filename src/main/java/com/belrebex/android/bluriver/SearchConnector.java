/*
 * Wraps a playback and search backend behind one object and passes its results to a
 * SearchConnectorDelegate. Only the exact provider string "nvr" creates a SearchConnectorEcastle.
 * That backend receives this object's Handler, so messages it posts come back through
 * handleMessage, which sends each to a delegate callback chosen by its what code. The channel and
 * playback methods call the backend only for "nvr"; for any other provider they do nothing or
 * return 0 or null.
 */
package com.belrebex.android.bluriver;

import android.os.Handler;
import android.os.Message;

public class SearchConnector implements Handler.Callback
{
	/**
	 * The connection states 0 to 6 and ERROR share one code space with the data codes 10 to 14, so
	 * handleMessage can tell them apart by msg.what alone.
	 */
	public final static int DISCONNECTED		= 0;
	public final static int CONNECTIONFAILED	= 1;
	public final static int TRYDISCONNECT		= 2;
    public final static int TRYCONNECT			= 3;
    public final static int CONNECTED			= 4;
    public final static int LOGIN				= 5;
    public final static int READY				= 6;
    public final static int ERROR				= -1;
    public final static int REQUEST				= 10;
    public final static int RESPONSE			= 11;
    public final static int VIDEO				= 12;
    public final static int AUDIO				= 13;
    public final static int EVENT				= 14;
    
    public final static int PTZ_STOP			= -1;
    public final static int PTZ_TILTUP			= 1;
    public final static int PTZ_TILTDOWN		= 2;
    public final static int PTZ_PANLEFT			= 3;
    public final static int PTZ_PANRIGHT		= 4;
    public final static int PTZ_ZOOMIN			= 5;
    public final static int PTZ_ZOOMOUT			= 6;
    public final static int PTZ_FOCUSIN			= 7;
    public final static int PTZ_FOCUSOUT		= 8;
 
    private String _provider;
    
    private SearchConnectorEcastle _ecastle;
    /**
     * The Handler is built with this object as its callback. Messages posted to it run
     * handleMessage on the thread whose Looper it bound to, which is the thread that constructed
     * this connector.
     */
    private Handler _handler = new Handler(this);
    private SearchConnectorDelegate _delegate;
    
    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case ERROR:
			_delegate.onError(this, (String) msg.obj);
			break;
		case DISCONNECTED:
		case CONNECTIONFAILED:
		case TRYDISCONNECT:
		case TRYCONNECT:
		case CONNECTED:
		case LOGIN:
		case READY:
			_delegate.onConnection(this, msg.what, (String) msg.obj);
			break;
		case REQUEST:
			_delegate.onRequest(this, (String) msg.obj);
			break;
		case RESPONSE:
			_delegate.onResponse(this, (String) msg.obj);
			break;	
		case VIDEO:
			_delegate.onVideo(this, msg.arg1, (VideoData) msg.obj);
			break;
		case AUDIO:
			_delegate.onAudio(this, msg.arg1, (AudioData) msg.obj);
			break;	
		case EVENT:
			_delegate.onEvent(this, msg.arg1, (EventData) msg.obj);
			break;	
		}
		return true;
	}
    
     
    /**
     * The provider test is exact and case sensitive, so "NVR" leaves _ecastle null. Every later
     * "nvr" check repeats this same test.
     */
    public SearchConnector(String guuid, SearchConnectorDelegate delegate, String provider)
	{
    	_provider = provider;
    	if(provider.compareTo("nvr") == 0 )
    	{
    		_ecastle = new SearchConnectorEcastle(guuid, _handler, this);
    	}
    	_delegate = delegate;
	}
    /**
     * Calls the delegate directly on the caller's thread, without going through _handler.
     */
    void onVideo(SearchConnector connector, int channel, VideoData data) {
    	
    	_delegate.onVideo(connector,channel, data);
    }
	
	public void connect(String ip, int port, String id, String password) {
		_ecastle.connect(ip, port, id, password);
	}
    
	public void disconnect() {
		_ecastle.disconnect();
	}

	public boolean request(String tag, String xml)
	{
		return false;
	}

	public int productCount()
	{
		return 0;
	}
	
	public int channelCount()
	{
		return (_provider.compareTo("nvr") == 0)?_ecastle.channelCount():0;
	}

	public LiveProduct productAtIndex(int index)
	{
		return null;
	}

	/**
	 * The index is passed to the backend without any check here.
	 */
	public SearchChannel channelAtIndex(int index)
	{
		return _provider.compareTo("nvr") == 0?_ecastle.channelAtIndex(index):null;
	}
		
	/**
	 * Returns nothing, so any result has to come back through the recordDay array the caller
	 * passes in.
	 */
	public void getMonthRecordDay(int year, int month, int[] recordDay){
		if(_provider.compareTo("nvr") == 0)
			_ecastle.getMonthRecordDay(year, month, recordDay);
	}
	
	public void SelectRecordDay(int year, int month, int day) {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.SelectRecordDay(year, month, day);
	}
	
	public void setPlayState(short state) {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.setPlayState(state);
	}
	
	public void setPlayDirection(short direction) {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.setPlayDirection(direction);
	}
	
	public void setPlaySpeed(short speed) {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.setPlaySpeed(speed);
	}
	
	public void setPlayChannel(short channel, boolean isOneChannel) {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.setPlayChannel(channel, isOneChannel);
	}
	
	public void setChangeTime(short Hour, short Minute, short Second){
		if(_provider.compareTo("nvr") == 0)
			_ecastle.setChangeTime(Hour, Minute, Second);
		
	}
	
	/**
	 * Both frame steps pass false to the backend, and the backend decides what that flag means.
	 */
	public void nextFrame() {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.nextFrame(false);
	}
	
	public void prevFrame() {
		if(_provider.compareTo("nvr") == 0)
			_ecastle.prevFrame(false);
	}
	
}
