/*
 * Declares the native interface to a playback session keyed by an int, together with one static
 * listener that receives its reports through private static forwarders. It mirrors Live's create,
 * connect, disconnect and delete calls. It adds calls that move the playback position by date, by
 * time, by rate and by single steps, and that read the current date and time back. setListener
 * must run before any report arrives, since each forwarder calls the listener directly. The one
 * listener serves all keys.
 */
package com.belrebex.catcheye.jni.lily;

public class Search {
	
	public static final int CONNECTION_STATUS_DISCONNECT	= 0;
	public static final int CONNECTION_STATUS_CONNECT		= 1;
	public static final int CONNECTION_STATUS_READY			= 2;
	
	/**
	 * Values of status in onEvent, which, unlike Live's onEvent, carries no text and no time.
	 */
	public static final int EVENT_TIME	= 1;
	public static final int EVENT_EOF	= 2;
	
	public static native void create(int key);
	public static native void delete(int key);
	public static native void connect(int key, String host, int port, String user, String password, int magicip);
	public static native void disconnect(int key);
	
	public static native void drawVideo(int key, int channel);
	public static native void showVideo(int key, int channel, int pos, boolean bChPos);
	public static native void audioOn(int key, int channel);
	public static native void audioOff(int key);
	
	public static native void changeDate(int key, int year, int month, int day);
	public static native void changeTime(int key, int hour, int min, int sec);
	public static native void changeRate(int key, double rate);
	
	public static native int channelCount(int key);
	public static native String channelName(int key, int channel);
	public static native String currentDate(int key);
	public static native String currentTime(int key);
	
	public static native void step(int key, boolean forward);
	
	/**
	 * The same shape as Live.Listener except for onEvent, so one class can implement both only if
	 * it handles both onEvent signatures.
	 */
	public interface Listener {
		public void onConnection(int key, int status, String message);
		public void onVideo(int key, int channel, int width, int height);
		public void onAudio(int key, int channel, int type, int sampling, int length, byte[] data);
		public void onEvent(int key, int channel, int status);
	}
	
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
	
	private static void onEvent(int key, int channel, int status) {
		_listener.onEvent(key, channel, status);
	}
	
	public static void setListener(Listener listener) {
		_listener = listener;
	}
}
