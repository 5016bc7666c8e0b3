/*
 * Holds one video frame's header fields and a copy of its payload, built from one of three input
 * layouts. Each constructor advances the given ByteBuffer past what it reads. Each calls checkSize
 * before allocating the payload, so a bad size throws BufferUnderflowException before any array is
 * made.
 */
package com.belrebex.android.bluriver;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoData
{
	public int codec;
	public short width;
	public short height;
	public byte[] data;
	public int size;
	public short keyFrame;
	public String timestamp;
	public int gop;
	public short seq;
	
	private static short HIWORD(int x) {
		return (short) (x >> 16);
	}

	private static short LOWORD(int x) {
		return (short) (0x0000FFFF & x);
	}

	private static byte HIBYTE(int x) {
		return (byte) (x >> 8);
	}

	private static byte LOBYTE(int x) {
		return (byte) (0x000000FF & x);
	}

	static void checkSize(ByteBuffer buff, int size) {
		if (size < 0 || size > buff.remaining())
			throw new BufferUnderflowException();
	}

	
	// 타임스탬프가 포함된 프레임 헤더와 데이터를 읽음
	public VideoData(ByteBuffer buff) throws Exception {
		// Reads a 32-byte header in the buffer's byte order: the 8-byte tick timestamp, codec,
		// width, height, gop, seq, keyFrame, size, and one skipped int. The payload of size bytes
		// follows.
		long ltimestamp = buff.getLong();
		codec = buff.getInt();
		width = buff.getShort();
		height = buff.getShort();
		gop = buff.getInt();
		seq = buff.getShort();
		keyFrame = buff.getShort();
		size = buff.getInt();
		buff.getInt();
		checkSize(buff, size);
		data = new byte[size];
		buff.get(data, 0, size);
		Timestamp ts = new Timestamp();
		ts.set(ltimestamp);
		timestamp = ts.toString();
	}

	
	// 비디오의 gop의 인덱스 값, KeyFrame 인지를 판단
	public VideoData(ByteBuffer buff, int igop) throws Exception {
		
		// Reads a 40-byte bitmap-info style header and keeps five of its fields; the payload is
		// biSizeImage bytes.
		buff.getInt();	// biSize
		int biWidth = buff.getInt();
		int biHeight = buff.getInt();
		buff.getShort();	// biPlanes
		buff.getShort();	// biBitCount
		int biCompression = buff.getInt();
		int biSizeImage = buff.getInt();	
		buff.getInt();	// biXPelsPerMeter
		buff.getInt();	// biYPelsPerMeter
		buff.getInt();	// biClrUsed
		int biClrImportant = buff.getInt();
		
		size = biSizeImage;
		checkSize(buff, size);
		data = new byte[size];
		buff.get(data);
		SimpleDateFormat dateformat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		timestamp = dateformat.format(new Date());	// 영상에 타임이 없으므로 현재 시간을 설정
		
		codec = biCompression;
		// These casts keep only the low 16 bits.
		width = (short)biWidth;
		height = (short)biHeight;
		gop = igop;
		// seq is the signed low byte of biClrImportant. For example, 0x00000105 gives seq 5 and
		// keyFrame 0. Only a low byte of 0 marks a key frame.
		byte seqindex = LOBYTE(LOWORD(biClrImportant));
		seq = seqindex;
		if (seq == 0)
			keyFrame = 1;
		else 
			keyFrame = 0;
		 
	}

	public VideoData(String timestamp, short width, short height, boolean bkeyFrame, ByteBuffer buff, int size) throws Exception {
		// gop and seq keep their default value of 0 here.
		this.codec = LiveConnectorPowerNet.MAKEFOURCC('H','2','6','4');
		this.width = width;
		this.height = height;
		if(bkeyFrame)
			this.keyFrame = 1;
		else 
			this.keyFrame = 0;
		this.size = size;
		checkSize(buff, size);
		data = new byte[size];
		buff.get(data, 0, size);
		this.timestamp = timestamp;
	}
}
