package com.belrebex.android.bluriver;

import java.nio.ByteBuffer;

public class AudioData
{
	public int codec;
	public int sampling;
	public short bits;
	public short channels;
	public byte[] data;
	public int size;
	public String timestamp;

	// 타임스탬프가 포함된 오디오 헤더와 데이터를 읽음
	public AudioData(ByteBuffer buff) throws Exception {
		long ltimestamp = buff.getLong();
		codec = buff.getInt();
		sampling = buff.getInt();
		bits = buff.getShort();
		channels = buff.getShort();
		size = buff.getInt();
		VideoData.checkSize(buff, size);
		data = new byte[size];
		buff.get(data, 0, size);
		timestamp = new Timestamp(ltimestamp).toString();
	}
}
