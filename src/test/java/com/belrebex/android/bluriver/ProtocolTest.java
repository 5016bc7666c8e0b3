package com.belrebex.android.bluriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;

/** The rules that the recorders' messages are read by. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Test
	public void firstChildOfBluRiverIsTheRootAndLaterOnesAreSkipped() throws Exception {
		XmlElement root = new XmlParser("<BluRiver><Response id='Login'><Note>a</Note></Response>"
				+ "<Response id='Other'><Note>b</Note></Response></BluRiver>").getRoot();
		assertEquals("Login", root.getAttribute("id"));
		assertEquals(1, root.getElementsByName("Note").size());
	}

	@Test
	public void recordedDaysReplyReadsOnlyTheEntriesOfItsPacket() {
		// The NVR's list of recorded days, split in two: this first packet holds one of two days.
		ByteBuffer packet = ByteBuffer.allocate(22);
		packet.putShort((short) 0x2818).putShort((short) 0x4068).putShort((short) 22);
		packet.putShort((short) 2).putShort((short) 1).putShort((short) 2).putShort((short) 1);
		packet.putShort((short) 2026).putShort((short) 12).putShort((short) 10).putShort((short) 1).flip();
		EcastlePacket._pk_PlaybackFileDate_Res reply = new EcastlePacket().new _pk_PlaybackFileDate_Res();
		assertEquals(22, reply.setData(packet));
		assertEquals(1, reply.arrFileDate.size());
		assertEquals("2026-12-10", reply.getRecDay(0));
	}

	@Test
	public void afternoonHourCountsFromMidnight() {
		// 2026-12-18 15:04:05 GMT in 100 ns ticks from 1601.
		Timestamp time = new Timestamp(116444736000000000L + 1797606245L * 10000000L);
		assertEquals("2026-12-18 15:04:05", time.toString());
		assertEquals(15, time.getHour());
	}
}
