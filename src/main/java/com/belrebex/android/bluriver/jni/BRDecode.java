package com.belrebex.android.bluriver.jni;

/**
 * Native entry points only; a library providing them must be loaded through Module before any
 * call, or the call throws UnsatisfiedLinkError.
 */
public class BRDecode {
	public static final int DECODE_TYPE_H264 = 1;
	public static final int DECODE_TYPE_3RVC = 2;

	public static native boolean init(int nType, int nFlag);
	public static native boolean decode(int nFPS, int nScale, int nStride,
			int nWidth, byte[] buffer, int size, int time, int fmt, int flag);
	public static native void draw(int nType);
	public static native boolean destroy();
}
