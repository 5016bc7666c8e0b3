package com.belrebex.android.bluriver;

import java.nio.ByteBuffer;

/**
 * type 0 is video loss; status 1 means the event is on.
 */
public class EventData
{
	public String timestamp;
	public short type;
	public short status;
	public byte[] data;
	public int size;

	// 타임스탬프가 포함된 이벤트 헤더와 데이터를 읽음
	public EventData(ByteBuffer buff) throws Exception {
		long ltimestamp = buff.getLong();
		type = buff.getShort();
		status = buff.getShort();
		size = buff.getInt();
		VideoData.checkSize(buff, size);
		data = new byte[size];
		buff.get(data, 0, size);
		timestamp = new Timestamp(ltimestamp).toString();
	}

	public EventData(String timestamp, short type, short status) {
		this.timestamp = timestamp;
		this.type = type;
		this.status = status;
	}

	public EventData(short type, short status) {
		this(null, type, status);
	}
}
