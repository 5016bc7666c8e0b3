/*
 * Declares the native interface to a live-view session, where every call names one session by an
 * int key, together with one static listener that receives the session's reports. Reports come in
 * through the private static methods, and each passes its arguments unchanged to the listener, so
 * setListener must be called before create or connect. LiveActivity does this in onCreate. Because
 * the listener is static, one listener serves every key and tells sessions apart by the key
 * argument.
 */
package com.belrebex.catcheye.jni.lily;

public class Live {
	
	/**
	 * Values of status in onConnection. LiveActivity rebuilds its channel list on CONNECT and
	 * starts showing video on READY.
	 */
	public static final int CONNECTION_STATUS_DISCONNECT	= 0;
	public static final int CONNECTION_STATUS_CONNECT		= 1;
	public static final int CONNECTION_STATUS_READY			= 2;
	
	/**
	 * Codes in onEvent's event argument. LiveActivity acts only on EVENT_VDLOSS, reading a status
	 * of "1" as video loss.
	 */
	public static final int EVENT_SENSOR	= 1;
	public static final int EVENT_MOTION	= 2;
	public static final int EVENT_VDLOSS	= 4;
	public static final int EVENT_RECORD	= 5;
	
	public static final int PTZ_PAN_LEFT	= 0;
	public static final int PTZ_PAN_RIGHT	= 1;
	public static final int PTZ_TILT_UP		= 2;
	public static final int PTZ_TILT_DOWN	= 3;
	public static final int PTZ_ZOOM_IN		= 4;
	public static final int PTZ_ZOOM_OUT	= 5;
	public static final int PTZ_FOCUS_IN	= 6;
	public static final int PTZ_FOCUS_OUT	= 7;
	public static final int PTZ_STOP		= 100;
	
	/**
	 * LiveActivity calls create in onCreate, connect in each onResume, disconnect in each onPause
	 * and on leaving, and delete in onDestroy.
	 */
	public static native void create(int key);
	public static native void delete(int key);
	public static native void connect(int key, String host, int port, String user, String password, int magicip);
	public static native void disconnect(int key);
	
	public static native void drawVideo(int key, int channel);
	public static native void showVideo(int key, int channel, boolean enable);
	/**
	 * ch1 and ch2 are channel bitmasks, with bit n standing for channel n, as pageSelected in
	 * LiveActivity builds them.
	 */
	public static native void showVideoEx(int key, int ch1, int ch2, boolean bChSelect);
	public static native void ptzAction(int key, int channel, int action);
	public static native boolean hasPtz(int key, int channel);
	public static native void audioOn(int key, int channel);
	public static native void audioOff(int key);
	
	public static native int channelCount(int key);
	public static native String channelName(int key, int channel);
	public static native int playbackPort(int key);
	public static native String currentTime(int key);
	
	public interface Listener {
		public void onConnection(int key, int status, String message);
		public void onVideo(int key, int channel, int width, int height);
		public void onAudio(int key, int channel, int type, int sampling, int length, byte[] data);
		public void onEvent(int key, int channel, int event, String status, String time);
	}
	
	/**
	 * Shared by all keys. Calling setListener again redirects the reports of every session.
	 */
	private static Listener _listener;
	
	private static void onConnection(int key, int status, String message) {
		_listener.onConnection(key, status, message);
	}
	
	private static void onVideo(int key, int channel, int width, int height) {
		_listener.onVideo(key, channel, width, height);
	}
	
	private static void onAudio(int key, int channel, int type, int sampling, int length, byte[] data) {
		_listener.onAudio(key, channel, type, sampling, length, data);
	}
	
	private static void onEvent(int key, int channel, int event, String status, String time) {
		_listener.onEvent(key, channel, event, status, time);
	}
	
	public static void setListener(Listener listener) {
		_listener = listener;
	}
}
