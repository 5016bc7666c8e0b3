/*
 * Defines the binary packet layouts of a command/response protocol: a 6-byte header of three
 * 16-bit fields (system id, command code, length) followed by a command-specific body. Response
 * classes decode a received ByteBuffer through their setData override, reading fields in
 * declaration order in the buffer's byte order. Request classes only hold fields and constants;
 * their setData decodes nothing and returns 0, the same value a parser returns for a buffer that
 * is too short. The shared copyArray helpers and the sign-conversion functions turn raw bytes into
 * Java chars, bytes, ints and unsigned values. The length guards compare against the buffer limit
 * and the final position(length) jumps to an absolute index, so each packet is expected to start
 * at index 0 of its buffer.
 */
package com.belrebex.android.bluriver;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * Every nested packet type is a non-static inner class, so an instance needs an enclosing
 * EcastlePacket (for example packet.new _pk_Login_Res()), and the parsers reach the outer
 * copyArray methods through it.
 */
public class EcastlePacket {
	public EcastlePacket() {
	}
	
	/**
	 * Masks each byte with 0xFF so a byte of -1 becomes char 255 rather than 0xFFFF; both arrays
	 * must hold at least dstSize elements or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void copyArray(char[] dst, byte[] src, int dstSize)
	{
		for (int i=0; i < dstSize; i++) {
			dst[i] = (char)(src[i] & 0xFF);
		}
	}
	public void copyArray(byte[] dst, byte[] src, int dstSize)
	{
		for (int i=0; i < dstSize; i++) {
			dst[i] = src[i];
		}
	}
	/**
	 * The ByteBuffer overloads consume bytes from the current position and advance it, so
	 * successive calls read consecutive fields; fewer than the needed bytes remaining throws
	 * BufferUnderflowException.
	 */
	public void copyArray(char[] dst, ByteBuffer src, int dstSize)
	{
		for (int i=0; i < dstSize; i++) {
			dst[i] = (char)(src.get() & 0xFF);
		}
	}
	public void copyArray(byte[] dst, ByteBuffer src, int dstSize)
	{
		for (int i=0; i < dstSize; i++) {
			dst[i] = (byte)src.get();
		}
	}
	/**
	 * Reads 4-byte ints, so dstSize of 5 consumes 20 bytes.
	 */
	public void copyArray(int[] dst, ByteBuffer src, int dstSize)
	{
		for (int i=0; i < dstSize; i++) {
			dst[i] = src.getInt();
		}
	}
	/**
	 * Widens to long and keeps only the low 32 bits, e.g. -1 becomes 4294967295 instead of staying
	 * negative.
	 */
	public static long unsigned32(int val)
	{
		return val & 0xFFFFFFFFL;
	}

	/**
	 * Maps 0..32767 unchanged and 32768..65535 to val - 65536 (65535 gives -1); anything outside
	 * 0..65535 yields 0.
	 */
	public static short signed16(int val)
	{
		if ( val >= 0 && val <= 32767 )	return (short)val;
		if ( val >= 32768 && val <= 65535 )	return (short)(val - 65536);
		return (short)0;
	}

	//signed16 에 대응.
	public static int signed32(short val)
	{
		int temp = val;
		if ( temp < 0 || temp > 32767 ) {
			// A negative short is masked to its unsigned 16-bit value, e.g. -1 gives 65535 and
			// -32768 gives 32768, so signed32(signed16(v)) returns v for any v in 0..65535.
			if ( temp < 0 )	temp &= 0xFFFF;
			else temp = 0;
		}
		return temp;
	}

	
	/**
	 * Three 16-bit header fields, 2 bytes each, give the 6 bytes every response guard adds to its
	 * body size.
	 */
	public static final int PK_HEADER_SIZE = 6;
	/**
	 * The parsers here store system_id as read without comparing it to this value.
	 */
	public static final int PK_HEADER_SYSTEM_ID = 0x2818;
	public static final int PK_VIDEO_FRAME_HEADER_SIZE = 32;
	/**
	 * Most pairs give the response the request code plus one, e.g. 0x4100 and 0x4101; the stream
	 * data code 0x4104, the end code 0x4114 and the four PTZ codes 0x5001 to 0x5004 have no
	 * partner in this list.
	 */
	public static final int     CMD_PB_SPEED1_NO_FLOW_CONTROL_REQ = 0x8100;
	public static final int     CMD_PB_SPEED1_NO_FLOW_CONTROL_RES = 0x8101;
	public static final int     CMD_PB_SPEED1_FLOW_CONTROL_REQ = 0x8102;
	public static final int     CMD_PB_SPEED1_FLOW_CONTROL_RES = 0x8103;
	public static final int     CMD_USERLOGIN_REQ = 0x1013;
	public static final int     CMD_USERLOGIN_RES = 0x1014;
	public static final int     CMD_USERCONFIRM_REQ = 0x1021;
	public static final int     CMD_USERCONFIRM_RES = 0x1022;
	public static final int CMD_MULTI_LIVE_START_REQ = 0x4100;
	public static final int CMD_MULTI_LIVE_START_RES = 0x4101;
	public static final int CMD_MULTI_STREAM_DATA_RES = 0x4104;
	public static final int CMD_MULTI_CHG_CH_MASK_REQ = 0x4106;
	public static final int CMD_MULTI_CHG_CH_MASK_RES = 0x4107;
	public static final int CMD_MULTI_PB_START_REQ = 0x4110;
	public static final int CMD_MULTI_PB_START_RES = 0x4111;
	public static final int CMD_MULTI_PB_STOP_REQ = 0x4112;
	public static final int CMD_MULTI_PB_STOP_RES = 0x4113;
	public static final int CMD_MULTI_PB_END_RES = 0x4114;
	public static final int CMD_MULTI_PB_MOVE_POS_REQ = 0x4126;
	public static final int CMD_MULTI_PB_MOVE_POS_RES = 0x4127;
	public static final int CMD_MULTI_PB_NEXT_FRAME_REQ = 0x4128;
	public static final int CMD_MULTI_PB_NEXT_FRAME_RES = 0x4129;
	public static final int CMD_MULTI_PB_PREV_FRAME_REQ = 0x412A;
	public static final int CMD_MULTI_PB_PREV_FRAME_RES = 0x412B;
	public static final int CMD_MULTI_PB_CHG_MODE_REQ = 0x412C;
	public static final int CMD_MULTI_PB_CHG_MODE_RES = 0x412D;
	public static final int CMD_PLAYBACK_FILE_DATE_REQ = 0x4067;
	public static final int CMD_PLAYBACK_FILE_DATE_RES = 0x4068;
	public static final int CMD_DVR_INFO_GET_REQ = 0x7801;
	public static final int CMD_DVR_INFO_GET_RES = 0x7802;
	public static final int CMD_VLOSS_STATUS_GET_REQ = 0x6045;
	public static final int CMD_VLOSS_STATUS_GET_RES = 0x6046;
	public static final int CMD_VLOSS_NO_INPUT_CH_REQ = 0x604B;
	public static final int CMD_VLOSS_NO_INPUT_CH_RES = 0x604C;
	public static final int CMD_PTZ_MOVE = 0x5001;
	public static final int CMD_PTZ_ZOOM = 0x5002;
	public static final int CMD_PTZ_FOCUS = 0x5003;
	public static final int CMD_PTZ_IRIS = 0x5004;
	public static final int CMD_CLIENT_LIVE_STREAM_MODE_SET_REQ = 0x8303;
	public static final int CMD_CLIENT_LIVE_STREAM_MODE_SET_RES = 0x8304;
	public static final int CMD_NVR_PTZ_SUPPORT_REQ = 0x8301;
	public static final int CMD_NVR_PTZ_SUPPORT_RES = 0x8302;
	public static final int CMD_CAMERA_NAME_GET_REQ = 0x2F11;
	public static final int CMD_CAMERA_NAME_GET_RES = 0x2F12;
	public static final int CMD_PTZ_INFO_GET_REQ = 0x2F43;
	public static final int CMD_PTZ_INFO_GET_RES = 0x2F44;

	/**
	 * Base of all packet types; its setData reads the three header shorts at the current position
	 * and returns the new position, 6 when starting at index 0, or 0 when the buffer limit is
	 * below 6 bytes.
	 */
	public class _pk_Header {
		short system_id = 0;
		short command_code = 0;
		short length = 0;
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < PK_HEADER_SIZE  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			return _buf.position();
		}
	}

	/**
	 * Request types override setData with a body returning 0, so calling setData on one through a
	 * _pk_Header reference decodes nothing.
	 */
	public class _pk_PbSpeed1NoFlowControl_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_PbSpeed1NoFlowControl_Res extends _pk_Header {
		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		short result;

		/**
		 * Shared response pattern: guard 6 + 2 = 8 bytes, read header and result, then
		 * position(length) jumps to the absolute offset given by the header, skipping any bytes
		 * not read; a length that reads as negative (a 16-bit value above 32767) or exceeds the
		 * limit makes position throw IllegalArgumentException.
		 */
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2)  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();

			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_PbSpeed1FlowControl_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_PbSpeed1FlowControl_Res extends _pk_Header {
		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2)  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();

			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_Login_Req extends _pk_Header {
		public static final int USER_AUTH_OK	= 1;
		public static final int USER_AUTH_FAIL	= 65535;
		
		char[] user_id;
		char[] user_pw;
		/**
		 * Both credential arrays are 32 chars; the fill covers indexes 0 to 30 only, and index 31
		 * is already zero from array creation.
		 */
		public _pk_Login_Req()
		{
			user_id = new char[32];
			user_pw = new char[32];
			Arrays.fill(user_id, 0, 31, (char)0);
			Arrays.fill(user_pw, 0, 31, (char)0);
		}
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_Login_Res extends _pk_Header {
		public static final int USER_AUTH_OK	= 1;
		public static final int USER_AUTH_FAIL	= 65535;
		short result;
		short access_code;
		public _pk_Login_Res()
		{
			result = 0;
			access_code = 0;
		}
		/**
		 * Unlike most responses, this one does not jump to length: it returns 10 when the packet
		 * starts at index 0 and leaves any later bytes unread.
		 */
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+4) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			access_code = _buf.getShort();

			return _buf.position();
		}
	};

	public class _pk_UserConfirm_Req extends _pk_Header {
		short access_code;
		public _pk_UserConfirm_Req()
		{
			access_code = 	0;
		}
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_UserConfirm_Res extends _pk_Header {
		public static final int USER_AUTH_OK	= 1;
		public static final int USER_AUTH_FAIL	= 65535;
		short result;
		public _pk_UserConfirm_Res()
		{
			result = 0;
		}
		/**
		 * Also returns the position right after result (8 from index 0) without jumping to length.
		 */
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			return _buf.position();
		}
	};

	public class _pk_MultiLiveStart_Req extends _pk_Header {
		public static final int STREAM_DATA_VIDEO		= 0x1;
		public static final int STREAM_DATA_AUDIO		= 0x2;
		/**
		 * The flags are single bits, so the combined value is 0x1 | 0x2 = 3.
		 */
		public static final int STREAM_DATA_VIDEO_AND_AUDIO	= STREAM_DATA_VIDEO|STREAM_DATA_AUDIO;
		short ch_mask;
		short data_type;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiLiveStart_Res extends _pk_Header {
		public static final int RES_OK = 0;
		public static final int RES_SYSTEM_ERROR = 5;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2)  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiChgChMask_Req extends _pk_Header {
		public static final int USER_AUTH_OK	= 1;
		public static final int USER_AUTH_FAIL	= 65535;
		short ch_mask;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiChgChMask_Res extends _pk_Header {
		public static final int RESULT_OK = 0;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();

			_buf.position(length);
			return _buf.position();
		}
	};

	/**
	 * Carries one fragment of a stream frame: 24 bytes of frame fields after the header, then
	 * fragement_size payload bytes.
	 */
	public class _pk_MultiStreamData_Res extends _pk_Header {
		public static final int STREAM_DATA_VIDEO	= 0x1;
		public static final int STREAM_DATA_AUDIO	= 0x2;

		public static final int FRAME_TYPE_I	= 0x0;
		public static final int FRAME_TYPE_P = 0x1;
		public static final int FRAME_TYPE_B = 0x2;

		public static final int VIDEO_SIZE_D1_720	= 0x0;
		public static final int VIDEO_SIZE_HD1	= 0x1;
		public static final int VIDEO_SIZE_CIF	= 0x2;

		public static final int VIDEO_SIZE_1280_720	= 0x10;
		public static final int VIDEO_SIZE_1920_1080	= 0x11;

		public static final int VIDEO_SIZE_640_360	= 0x12;
		public static final int VIDEO_SIZE_960_540	= 0x13;
		public static final int VIDEO_SIZE_320_180	= 0x14;
		public static final int VIDEO_SIZE_480_270	= 0x15;

		public static final int VIDEO_SIZE_640_352	= 0x23;
		public static final int	VIDEO_SIZE_D1_704	= 0x21;
		public static final int	VIDEO_SIZE_640_480	= 0x22;

		public static final int VIDEO_SIZE_352_240	= 0x41;
		public static final int	VIDEO_SIZE_320_240	= 0x42;
		public static final int	VIDEO_SIZE_320_176	= 0x43;

		public static final int PAL	= 1;
		public static final int NTSC = 0;

		short frame_index;
		short ch_number;
		short data_type;
		short frame_type;
		short video_type;
		short resolutino;
		long frame_size;
		long capture_time;
		byte total_fragement;
		byte fragement_index;
		short fragement_size;
		ByteBuffer	data;

		int setData(ByteBuffer	_buf)
		{
			// The guard asks for 6 + 20 = 26 bytes; the fields read below take 24 bytes, so the
			// payload begins at offset 30 when the packet starts at index 0.
			if ( _buf.limit() < PK_HEADER_SIZE + 20  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();

			frame_index = _buf.getShort();
			ch_number = _buf.getShort();
			data_type = _buf.getShort();
			frame_type = _buf.getShort();
			video_type = _buf.getShort();
			resolutino = _buf.getShort();
			// frame_size is sign-extended from int, so a value with the top bit set becomes a
			// negative long, whereas capture_time goes through unsigned32 and stays in
			// 0..4294967295.
			frame_size = _buf.getInt();
			capture_time = unsigned32(_buf.getInt());
			total_fragement = _buf.get();
			fragement_index = _buf.get();
			fragement_size = _buf.getShort();
			// Rejects a negative fragment size and one larger than the bytes remaining after the
			// fields, so the copy below cannot read past the limit; rejection returns 0 like a
			// short buffer.
			if ( fragement_size < 0 || fragement_size > _buf.limit() - _buf.position() )	return 0;
			// Checking length here keeps the later position(length) from throwing
			// IllegalArgumentException.
			if ( length < 0 || length > _buf.limit() )	return 0;
			// Capacity is the fragment size plus 1024 spare bytes; after flip the limit equals
			// fragement_size, so the spare room is not readable until the limit is raised.
			data = ByteBuffer.allocate(fragement_size + 1024);
			// Copies straight from the backing array, so _buf's position does not move; array()
			// throws for a buffer without an accessible array, and the position is used as the
			// array index with no arrayOffset added.
			data.put(_buf.array(), _buf.position(), fragement_size);
			data.flip();
			// Moves past the payload, which the array copy did not consume.
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_PlaybackFileDate_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_FileDate {
		short year;
		short month;
		short day;
		short count;
		/**
		 * Each date record is four shorts, 8 bytes, read with no length guard, so a short buffer
		 * throws BufferUnderflowException.
		 */
		int setData(ByteBuffer	_buf)
		{
			year = _buf.getShort();
			month = _buf.getShort();
			day = _buf.getShort();
			count = _buf.getShort();
			return _buf.position();
		}
	};

	public class _pk_PlaybackFileDate_Res extends _pk_Header {
		short totalListCnt;
		short currentListCnt;
		short totalSequence;
		short currentSequence;

		Vector<_pk_FileDate>  arrFileDate = new Vector<_pk_FileDate>();

		int setData(ByteBuffer	_buf)
		{
			// Guard is 6 + 10 = 16, though the four counters take 8 bytes, and the date records
			// follow at 8 bytes each.
			if ( _buf.limit() < PK_HEADER_SIZE + 10 )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			totalListCnt = _buf.getShort();
			currentListCnt = _buf.getShort();
			totalSequence = _buf.getShort();
			currentSequence = _buf.getShort();
			// This packet holds currentListCnt of the totalListCnt entries.
			for ( int i = 0; i < currentListCnt; i++ ) {
				_pk_FileDate fd = new _pk_FileDate();
				fd.setData(_buf);
				// Records are appended and the vector is never cleared here, so calling setData
				// again on the same instance adds to the earlier entries.
				arrFileDate.add(fd);
			}
			_buf.position(length);
			return _buf.position();
		}

		/**
		 * Zero-pads the year to four digits and month and day to two, so month 7 prints as 07; idx
		 * must be in 0..size-1 or Vector.get throws ArrayIndexOutOfBoundsException.
		 */
		String getRecDay(int idx) {
			_pk_FileDate fd = arrFileDate.get(idx);
			String recDay = String.format("%04d-%02d-%02d", fd.year, fd.month, fd.day);
			return recDay;
		}
	};

	public class _pk_PlayRange {
		short year;
		short month;
		short day;
		short hour;
		short min;
		short sec;
		String file_name;
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbStart_Req extends _pk_Header {
		public static final int STREAM_DATA_VIDEO		= 0x1;
		public static final int STREAM_DATA_AUDIO		= 0x2;
		public static final int STREAM_DATA_ALL		= 3;
		short	Data_type;
		short	Continuous_flag;
		short	Initial_mode;
		short	Initial_pause_position;
		short	Initial_channel_mask;
		short	Play_range_type;
		/**
		 * Each start request owns its own start and end range objects, created with the instance.
		 */
		_pk_PlayRange	Range_start = new _pk_PlayRange();
		_pk_PlayRange	Range_end = new _pk_PlayRange();

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbStart_Res extends _pk_Header {
		public static final int RES_OK = 0;
		public static final int RES_SYSTEM_ERROR = 5;
		public static final int RES_INVALID_MODE = 9;
		public static final int RES_SESSION_OVER = 16;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbStop_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbStop_Res extends _pk_Header {
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbMovePos_Req extends _pk_Header {
		short year;
		short month;
		short day;
		short hour;
		short min;
		short sec;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbMovePos_Res extends _pk_Header {
		short result;
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbNextFrame_Req extends _pk_Header {
		public static final short FT_ANY_FRAME = 0;
		public static final short FT_I_FRAME = 1;
		short FrameType;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbNextFrame_Res extends _pk_Header {
		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		public static final short RES_INVALID_MODE = 9;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbPrevFrame_Req extends _pk_Header {
		public static final short FT_ANY_FRAME = 0;
		public static final short FT_I_FRAME = 1;
		short FrameType;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbPrevFrame_Res extends _pk_Header {
		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		public static final short RES_INVALID_MODE = 9;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbChgMode_Req extends _pk_Header {
		/**
		 * Mode, direction and speed use separate value sets; forward and back are 0 and 1, speeds
		 * run 1 to 5.
		 */
		public static final short PB_MODE_STOP = 0;
		public static final short PB_MODE_PLAY = 1;
		public static final short PB_MODE_PAUSE = 2;
		public static final short PB_DIRECT_FWD = 0;
		public static final short PB_DIRECT_BACK = 1;
		public static final short PB_SPEED1 = 1;
		public static final short PB_SPEED2 = 2;
		public static final short PB_SPEED3 = 3;
		public static final short PB_SPEED4 = 4;
		public static final short PB_SPEED5 = 5;

		short mode;
		short direction;
		short speed;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_MultiPbChgMode_Res extends _pk_Header {
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_MultiPbEnd_Res extends _pk_Header {
		public static final int RES_END_OF_FILE = 0;
		public static final int RES_SYSTEM_ERROR = 5;
		short result;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2)  )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			_buf.position(length);
			return _buf.position();
		}
	};

	/**
	 * Decodes the device information block from the current position with no header of its own; it
	 * reads 28 bytes of ints, 8 of restart counters, 384 of text (twenty 16-byte and two 32-byte
	 * fields), 18 of shorts, 5 single bytes and 80 of int arrays, 523 bytes in all.
	 */
	public class _pk_DVRinfo {
		int		ram_size;
		int		Flash_type;
		int		Flash_size;
		int		flash_kernel_address;
		int		flash_app_address;
		int		flash_font_address;
		int		ui_type;
		short	root_process_restart_counter;
		short	ui_process_restart_counter;
		short	network_process_restart_counter;
		short	codec_process_restart_counter;
		char[] system_model = new char[16];
		char[] system_vendor = new char[16];
		char[] cpu_model = new char[16];
		char[] muxer_model = new char[16];
		char[] encoder_model = new char[16];
		char[] decoder_model = new char[16];
		char[] video_chip = new char[16];
		char[] video_decoder = new char[16];
		char[] video_encoder = new char[16];
		char[] flash_model = new char[16];
		char[] encoder_firmware_version = new char[16];
		char[] decoder_firmware_version = new char[16];
		char[] bootrom_version = new char[16];
		char[] bootloader_version = new char[16];
		char[] kernel_version = new char[32];
		char[] app_version = new char[32];
		char[] app_ui_version = new char[16];
		char[] app_decoder_version = new char[16];
		char[] app_encoder_version = new char[16];
		char[] app_network_version = new char[16];
		char[] db_version = new char[16];
		char[] mac_address = new char[16];
		short	video_channel_number;
		short	total_frame;
		short	enc_frame;
		short	dec_frame;
		short	network_frame;
		short	audio_channel_number;
		short	sensor_port_number;
		short	alarm_port_number;
		short	spot_channel_number;
		byte	encoder_chip_count;
		byte	encoder_max_ch;
		byte	hdd_port_cnt;
		byte	esata_port;
		byte	esata_index;
		int[] disk_media_type = new int[5];
		int[] disk_status = new int[5];
		int[] disk_total_size = new int[5];
		int[] disk_used_size = new int[5];

		int setData(ByteBuffer	_buf)
		{
			// The guard compares the absolute limit with 6 + 517 = 523, while inside
			// _pk_DvrInfoGet_Res reading starts at offset 8, so the block ends at offset 531.
			if ( _buf.limit() < PK_HEADER_SIZE + 517 )	return 0;
	
			ram_size = _buf.getInt();
			Flash_type = _buf.getInt();
			Flash_size = _buf.getInt();
			flash_kernel_address = _buf.getInt();
			flash_app_address = _buf.getInt();
			flash_font_address = _buf.getInt();
			ui_type = _buf.getInt();
			root_process_restart_counter = _buf.getShort();
			ui_process_restart_counter = _buf.getShort();
			network_process_restart_counter = _buf.getShort();
			codec_process_restart_counter = _buf.getShort();
			// Each text field maps bytes to chars 0 to 255 and keeps any zero padding as NUL chars
			// in the array.
			copyArray(system_model, _buf, 16);
			copyArray(system_vendor, _buf, 16);
			copyArray(cpu_model, _buf, 16);
			copyArray(muxer_model, _buf, 16);
			copyArray(encoder_model, _buf, 16);
			copyArray(decoder_model, _buf, 16);
			copyArray(video_chip, _buf, 16);
			copyArray(video_decoder, _buf, 16);
			copyArray(video_encoder, _buf, 16);
			copyArray(flash_model, _buf, 16);
			copyArray(encoder_firmware_version, _buf, 16);
			copyArray(decoder_firmware_version, _buf, 16);
			copyArray(bootrom_version, _buf, 16);
			copyArray(bootloader_version, _buf, 16);
			copyArray(kernel_version, _buf, 32);
			copyArray(app_version, _buf, 32);
			copyArray(app_ui_version, _buf, 16);
			copyArray(app_decoder_version, _buf, 16);
			copyArray(app_encoder_version, _buf, 16);
			copyArray(app_network_version, _buf, 16);
			copyArray(db_version, _buf, 16);
			copyArray(mac_address, _buf, 16);
			video_channel_number = _buf.getShort();
			total_frame = _buf.getShort();
			enc_frame = _buf.getShort();
			dec_frame = _buf.getShort();
			network_frame = _buf.getShort();
			audio_channel_number = _buf.getShort();
			sensor_port_number = _buf.getShort();
			alarm_port_number = _buf.getShort();
			spot_channel_number = _buf.getShort();
			encoder_chip_count = _buf.get();
			encoder_max_ch = _buf.get();
			hdd_port_cnt = _buf.get();
			esata_port = _buf.get();
			esata_index = _buf.get();
			// Four arrays of five ints each, 20 bytes per array.
			copyArray(disk_media_type, _buf, 5);
			copyArray(disk_status, _buf, 5);
			copyArray(disk_total_size, _buf, 5);
			copyArray(disk_used_size, _buf, 5);

			return _buf.position();
		}
	}

	public class _pk_DvrInfoGet_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_DvrInfoGet_Res extends _pk_Header {
		short size;
		_pk_DVRinfo	dvrInfo;
		public _pk_DvrInfoGet_Res()
		{
			size = 0;
			dvrInfo = new _pk_DVRinfo();
		}
		/**
		 * Reads the header and a size field, then delegates to dvrInfo; its return value is
		 * ignored, so a 0 from its guard does not stop the jump to length.
		 */
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < PK_HEADER_SIZE + 2 )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			size = _buf.getShort();
			dvrInfo.setData(_buf);
			_buf.position(length);
			return _buf.position();
		}
	};


	public class _pk_VLossStatusGet_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_VLossStatusGet_Res extends _pk_Header {
		short	status;
		
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			status = _buf.getShort();
			_buf.position(length);

			return _buf.position();
		}

		/**
		 * Tests bit ch_number of status, e.g. status 0x0005 reports loss on channels 0 and 2;
		 * status is a short widened with sign extension and the shift count is taken modulo 32, so
		 * only channels 0 to 15 map to distinct received bits.
		 */
		boolean isVideoLoss(int ch_number)
		{
			boolean bResult = false;
			if ( (status & (1 << ch_number)) != 0 ) {
				bResult	= true;
			}
			return bResult;
		}
	};

	public class _pk_VLossNoInputCh_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_VLossNoInputCh_Res extends _pk_Header {
		short	status;

		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			status = _buf.getShort();

			_buf.position(length);
			return _buf.position();
		}
		/**
		 * Same bit test as the status response: channel n is bit n of the 16-bit status.
		 */
		boolean isVideoLoss(int ch_number)
		{
			boolean bResult = false;
			if ( (status & (1 << ch_number)) != 0 )
			{
				bResult	= true;
			}
			return bResult;
		}
	};

	/**
	 * 0xFFFF exceeds the short range of the action field, so storing it needs a cast and yields
	 * -1, the same value signed16(0xFFFF) gives.
	 */
	public class _pk_PTZMove_Req extends _pk_Header {
		public static final int MOVE_UP = 0x1000;
		public static final int MOVE_DOWN = 0x0000;
		public static final int MOVE_LEFT = 0x0100;
		public static final int MOVE_RIGHT = 0x1100;
		public static final int MOVE_RIGHTUP = 0x0111;
		public static final int MOVE_RIGHTDOWN = 0x0011;
		public static final int MOVE_LEFTUP = 0x0010;
		public static final int MOVE_LEFTDOWN = 0x0001;
		public static final int MOVE_STOP = 0xFFFF;
		
		short channel_id;
		short action;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_PTZZoom_Req extends _pk_Header {
		public static final int ZOOM_IN = 		0x0100;
		public static final int ZOOM_OUT = 	0x0000;
		public static final int ZOOM_STOP = 	0xFFFF;
		
		short channel_id;
		short action;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_PTZFocus_Req extends _pk_Header {
		public static final int FOCUS_FAR = 		0x0000;
		public static final int FOCUS_NEAR = 	0x0100;
		public static final int FOCUS_STOP = 	0xFFFF;
		
		short channel_id;
		short action;
		
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_PTZIris_Req extends _pk_Header {
		public static final int IRIS_CLOSE = 		0x0000;
		public static final int IRIS_OPEN = 		0x0100;
		public static final int IRIS_STOP = 		0xFFFF;
	
		short channel_id;
		short action;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_ClientLiveStreamModeSet_Req extends _pk_Header {

		/**
		 * Byte-sized stream-mode values, matching the single-byte StreamMode field.
		 */
		public static final byte SM_MAIN = 0;
		public static final byte SM_DUAL = 1;
	
		byte StreamMode;

		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_ClientLiveStreamModeSet_Res extends _pk_Header {
		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		short result;
		
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+2) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();

			_buf.position(length);
			return _buf.position();
		}
	};

	public class _pk_NvrPtzSupport_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_NvrPtzSupport_Res extends _pk_Header {

		public static final short RES_OK = 0;
		public static final short RES_SYSTEM_ERROR = 5;
		short	result;
		short	maxChannel;
		byte[]	ptzSupport = new byte[16];

		int setData(ByteBuffer	_buf)
		{
			// Guard is 6 + 2 + 2 + 16 = 26 bytes, room for the header, result, maxChannel and the
			// full support table.
			if ( _buf.limit() < (PK_HEADER_SIZE+20) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			maxChannel = _buf.getShort();
			// Reads min(maxChannel, 16) bytes: maxChannel 8 fills indexes 0 to 7 and leaves the
			// rest 0, maxChannel 20 reads 16, and zero or negative reads none.
			for(int ch = 0; ch < maxChannel && ch < 16 ; ch++) {
				ptzSupport[ch] = _buf.get();
			}

			_buf.position(length);

			return _buf.position();
		}
	};

	public class _pk_CameraNameGet_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};

	public class _pk_CameraNameGet_Res extends _pk_Header {
		short	result = 0;
		short	nChCount = 0;
		Vector<char[]> arrName = new Vector<char[]>();
		
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+4) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			nChCount = _buf.getShort();
			// Each name is a fixed 32-byte field; a zero or negative count adds no names.
			for (int i=0; i < nChCount; i++ ) {
				arrName.add(new char[32]);
				copyArray(arrName.get(i), _buf, 32);
			}
			
			_buf.position(length);
			return _buf.position();
		}
		/**
		 * trim removes leading and trailing chars at or below U+0020, which includes the NUL
		 * padding copied from the fixed field; ch out of range throws
		 * ArrayIndexOutOfBoundsException.
		 */
		String getName(int ch)
		{
			return new String(arrName.get(ch)).trim();
		}
	};

	/**
	 * One PTZ record is four shorts, 8 bytes, read without a guard, so a short buffer throws
	 * BufferUnderflowException.
	 */
	public class _pk_PTZInfo
	{
		short	controller_type;
		short	address;
		short	baud;
		short	speed;

		int setData(ByteBuffer	_buf)
		{
			controller_type = _buf.getShort();
			address = _buf.getShort();
			baud = _buf.getShort();
			speed = _buf.getShort();
			return _buf.position();
		}
	}

	public class _pk_PTZInfoGet_Req extends _pk_Header {
		int setData(ByteBuffer	_buf)
		{
			return 0;
		}
	};
	
	public class _pk_PTZInfoGet_Res extends _pk_Header {

		short	result = 0;
		short	nChCount = 0;
		Vector<_pk_PTZInfo> arrPTZ = new Vector<_pk_PTZInfo>();
		
		int setData(ByteBuffer	_buf)
		{
			if ( _buf.limit() < (PK_HEADER_SIZE+4) )	return 0;

			system_id = _buf.getShort();
			command_code = _buf.getShort();
			length = _buf.getShort();
			result = _buf.getShort();
			nChCount = _buf.getShort();
			// Reads nChCount consecutive 8-byte records, e.g. 4 channels consume 32 bytes before
			// the jump to length.
			for ( int i=0; i < nChCount; i++ ) {
				arrPTZ.add(new _pk_PTZInfo());
				arrPTZ.get(i).setData(_buf);
			}
			_buf.position(length);
			return _buf.position();
		}

		/**
		 * Returns the stored record itself, so changes made through it are visible in arrPTZ.
		 */
		_pk_PTZInfo getPTZInfo(int ch)
		{
			return arrPTZ.get(ch);
		}
	};
}
