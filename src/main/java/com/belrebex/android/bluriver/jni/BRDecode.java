/*
 * Declares JNI methods whose bodies are in native code; decode takes a channel index, a key-frame
 * flag, source and output sizes, an encoded byte buffer with its length, and a codec id.
 */
package com.belrebex.android.bluriver.jni;

public class BRDecode {
	public static final int DECODE_TYPE_H264 = 1;
	public static final int DECODE_TYPE_3RVC = 2;

	public static native boolean init(int nChannelCount, int nFlag);
	public static native boolean decode(int nChannel, int nKeyFrame, int nWidth,
			int nHeight, byte[] buffer, int size, int nOutWidth, int nOutHeight, int nCodec);
	public static native void draw(int nChannel);
	public static native boolean destroy();
}
