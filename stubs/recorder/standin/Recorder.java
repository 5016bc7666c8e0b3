/*
 * Stand-in recorder: plays the device's side of the protocols that the app's connectors speak, so
 * that the live view and playback run here without a real recorder. It is a plain stand-in: it
 * decodes and records nothing, and its frames carry synthetic payload bytes with a real size and
 * capture time. It checks the user and password, reports the channels it was started with, sends
 * frames only for the channels the client asked for, sends video-loss status, and prints every
 * request it receives.
 *
 *   java stubs/recorder/standin/Recorder.java TYPE PORT USER PASS NAME[,NAME...] [--ptz 0,2] [--loss 1]
 *        [--days 2026-12-01,2026-12-15] [--playback PORT] [--device NAME]
 *
 * TYPE is hddvr (HD DVR, framed XML), powernet (PC DVR, PJSP packets; video sockets on PORT+1),
 * nvr (control and stream sessions on PORT) or lily (a lily device, in the line protocol of the
 * lily SDK stand-in, stubs/native/lily.c: live view on PORT, playback on --playback, and the
 * relay's answer for its own --device name on PORT). --ptz names the channels with PTZ, --loss
 * the channels whose video is lost (0-based). The NVR and the lily device also play back --days:
 * their recording of a day holds one frame a second, from 00:00:00 to 23:59:59, sent FPS times a
 * second.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Recorder {
	static final int FPS = 10;
	static final int GOP = 10;
	static final int WIDTH = 352;
	static final int HEIGHT = 240;
	static final int PAYLOAD = 6000;
	/** 100 ns ticks from 1601 to 1970. */
	static final long TICKS_1970 = 116444736000000000L;

	final String type;
	final String user;
	final String pass;
	final String[] names;
	final Set<Integer> ptz;
	final Set<Integer> loss;
	/** The NVR's recorded days. */
	public final Set<LocalDate> days = ConcurrentHashMap.newKeySet();
	/** The lily device's name, which the relay resolves. */
	public String device = "LILY-0001";
	private int livePort, playbackPort;
	final List<String> lines = new ArrayList<String>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private volatile boolean closed;

	public Recorder(String type, String user, String pass, String[] names, Set<Integer> ptz, Set<Integer> loss) {
		this.type = type;
		this.user = user;
		this.pass = pass;
		this.names = names;
		this.ptz = ptz;
		this.loss = loss;
	}

	public static void main(String[] args) throws Exception {
		Set<Integer> ptz = new HashSet<Integer>(), loss = new HashSet<Integer>();
		Set<LocalDate> days = new HashSet<LocalDate>();
		int playback = 0;
		String device = null;
		for (int i = 5; i + 1 < args.length; i += 2) {
			Set<Integer> set = args[i].equals("--ptz") ? ptz : args[i].equals("--loss") ? loss : null;
			for (String n : args[i + 1].split(",")) {
				if (args[i].equals("--playback"))
					playback = Integer.parseInt(n);
				else if (args[i].equals("--device"))
					device = n;
				else if (args[i].equals("--days"))
					days.add(LocalDate.parse(n.trim()));
				else if (set != null)
					set.add(Integer.parseInt(n.trim()));
				else
					throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		Recorder recorder = new Recorder(args[0], args[2], args[3], args[4].split(","), ptz, loss);
		recorder.days.addAll(days);
		if (device != null)
			recorder.device = device;
		System.out.println(args[0] + " stand-in listening on port " + recorder.start(Integer.parseInt(args[1]), playback));
		Thread.currentThread().join();
	}

	/** Listens on port (0 for a free one) and returns the port. */
	public int start(int port) throws IOException {
		return start(port, 0);
	}

	/** Also listens on the lily device's playback port (0 for a free one). */
	public int start(int port, int playback) throws IOException {
		livePort = listen(port).getLocalPort();
		if (type.equals("powernet"))
			listen(livePort + 1);
		if (type.equals("lily"))
			playbackPort = listen(playback).getLocalPort();
		return livePort;
	}

	public int playbackPort() {
		return playbackPort;
	}

	public void close() {
		closed = true;
		synchronized (sockets) {
			for (ServerSocket s : servers)
				closeQuietly(s);
			for (Socket s : sockets)
				closeQuietly(s);
		}
	}

	/** True once a printed line starts with the given text. */
	public boolean saw(String start) {
		synchronized (lines) {
			for (String line : lines)
				if (line.startsWith(start))
					return true;
		}
		return false;
	}

	/** Forgets the lines printed so far, for saw. */
	public void clearLog() {
		synchronized (lines) {
			lines.clear();
		}
	}

	void log(String line) {
		System.out.println(type + ": " + line);
		synchronized (lines) {
			lines.add(line);
		}
	}

	private ServerSocket listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		final boolean playback = !servers.isEmpty();
		synchronized (sockets) {
			servers.add(server);
		}
		thread(new Runnable() {
			public void run() {
				while (!closed) {
					try {
						final Socket socket = server.accept();
						socket.setTcpNoDelay(true);
						synchronized (sockets) {
							sockets.add(socket);
						}
						thread(new Runnable() {
							public void run() {
								try {
									if (type.equals("hddvr"))
										new HdSession(socket).run();
									else if (type.equals("powernet"))
										new PowerNetSession(socket).run();
									else if (type.equals("nvr"))
										new NvrSession(socket).run();
									else
										new LilySession(socket, playback).run();
								} catch (EOFException e) {
								} catch (IOException e) {
									if (!closed)
										log("session ended: " + e);
								} finally {
									closeQuietly(socket);
								}
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		return server;
	}

	static void thread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	static ByteBuffer buffer(int size, ByteOrder order) {
		return ByteBuffer.allocate(size).order(order);
	}

	static byte[] payload(int channel, int seq) {
		byte[] data = new byte[PAYLOAD];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (channel * 31 + seq + i);
		return data;
	}

	static int fourcc(char c0, char c1, char c2, char c3) {
		return c0 | (c1 << 8) | (c2 << 16) | (c3 << 24);
	}

	static String ptzWord(int code) {
		switch (code) {
		case -1: return "stop";
		case 1: return "tilt-up";
		case 2: return "tilt-down";
		case 3: return "pan-left";
		case 4: return "pan-right";
		case 5: return "zoom-in";
		case 6: return "zoom-out";
		case 7: return "focus-in";
		case 8: return "focus-out";
		}
		return "code " + code;
	}

	static String cString(byte[] bytes, int offset, int length) {
		int end = offset;
		while (end < offset + length && bytes[end] != 0)
			end++;
		return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	boolean login(String u, String p) {
		boolean ok = user.equals(u) && pass.equals(p);
		log("login user=" + u + (ok ? " accepted" : " refused"));
		return ok;
	}

	/**
	 * A session that sends frames for the channels in its set, FPS times a second, a key frame
	 * first and then every GOP frames.
	 */
	abstract class Session {
		final Socket socket;
		final OutputStream out;
		final DataInputStream in;
		final Set<Integer> video = ConcurrentHashMap.newKeySet();
		final Map<Integer, Integer> seq = new ConcurrentHashMap<Integer, Integer>();
		private boolean sending;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());
		}

		void send(ByteBuffer packet) throws IOException {
			synchronized (out) {
				out.write(packet.array(), 0, packet.position());
				out.flush();
			}
		}

		void videoOn(int channel, boolean on) {
			if (on && video.add(channel)) {
				seq.put(channel, 0);
				log("video ch=" + channel + " on");
			} else if (!on && video.remove(channel)) {
				log("video ch=" + channel + " off");
			}
			startSending();
		}

		synchronized void startSending() {
			if (sending)
				return;
			sending = true;
			thread(new Runnable() {
				public void run() {
					try {
						while (!closed && !socket.isClosed()) {
							for (int channel : video) {
								if (loss.contains(channel))
									continue;
								int n = seq.merge(channel, 1, Integer::sum) - 1;
								sendFrame(channel, n, n % GOP == 0, payload(channel, n));
							}
							Thread.sleep(1000 / FPS);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		abstract void sendFrame(int channel, int seq, boolean key, byte[] data) throws IOException;

		abstract void run() throws IOException;
	}

	/** HD DVR: frames of a little-endian key and length, then XML, video or event data. */
	class HdSession extends Session {
		static final int KEY_XML = ('X' << 24) + ('P' << 16) + ('R' << 8) + 'B';
		static final int KEY_VIDEO = ('V' << 24) + ('P' << 16) + ('R' << 8) + 'B';
		static final int KEY_EVENT = ('E' << 24) + ('P' << 16) + ('R' << 8) + 'B';

		HdSession(Socket socket) throws IOException {
			super(socket);
		}

		void run() throws IOException {
			while (true) {
				ByteBuffer header = buffer(8, ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				int key = header.getInt();
				byte[] body = new byte[header.getInt() - 8];
				in.readFully(body);
				if (key == KEY_XML)
					request(new String(body, StandardCharsets.UTF_8));
			}
		}

		void request(String xml) throws IOException {
			Matcher id = Pattern.compile("<Request [^>]*id='(\\w+)'").matcher(xml);
			String request = id.find() ? id.group(1) : "";
			Matcher session = Pattern.compile("<Session id='(\\d+)'([^>]*)/>").matcher(xml);
			String attrs = session.find() ? session.group(2) : "";
			int channel = attrs.isEmpty() ? -1 : Integer.parseInt(session.group(1)) - 1;
			if (request.equals("Login")) {
				Matcher body = Pattern.compile("<Login>([^<]*)</Login>").matcher(xml);
				String[] account = new String(Base64.getMimeDecoder().decode(body.find() ? body.group(1) : ""),
						StandardCharsets.UTF_8).split(":", 2);
				boolean ok = login(account[0], account.length > 1 ? account[1] : "");
				response("<Response id='Login' result='" + (ok ? "Success" : "Failed") + "' from='STANDIN'/>");
				if (!ok)
					socket.shutdownOutput();
			} else if (request.equals("ServerList")) {
				log("server list");
				StringBuilder sb = new StringBuilder("<Response id='ServerList' result='Success' from='STANDIN'>"
						+ "<ServerList><Product id='0' name='STANDIN'><Server id='0' name='STANDIN' model='HDDVR'>");
				for (int i = 0; i < names.length; i++)
					sb.append("<Channel id='" + i + "' sessionId='" + (i + 1) + "' name='" + names[i] + "' ptz='"
							+ (ptz.contains(i) ? 1 : 0) + "'/>");
				response(sb.append("</Server></Product></ServerList></Response>").toString());
				for (int lost : loss)
					event(lost, 0, 1);
				heartbeat();
			} else if (request.equals("LiveVideo")) {
				videoOn(channel, attrs.contains("recv='1'"));
			} else if (request.equals("LegacyPtzControl")) {
				Matcher code = Pattern.compile("code='(-?\\d+)'").matcher(attrs);
				log("ptz ch=" + channel + " " + ptzWord(code.find() ? Integer.parseInt(code.group(1)) : 0));
			} else {
				log("request " + request);
			}
		}

		/** The device's latest-event answer, once a second, keeps the session busy. */
		void heartbeat() {
			thread(new Runnable() {
				public void run() {
					try {
						while (!closed && !socket.isClosed()) {
							response("<Response id='LiveEventLatest' result='Success' from='STANDIN'/>");
							Thread.sleep(1000);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		void response(String xml) throws IOException {
			byte[] bytes = ("<BluRiver>" + xml + "</BluRiver>").getBytes(StandardCharsets.UTF_8);
			ByteBuffer b = buffer(8 + bytes.length, ByteOrder.LITTLE_ENDIAN);
			b.putInt(KEY_XML).putInt(8 + bytes.length).put(bytes);
			send(b);
		}

		void event(int channel, int type, int status) throws IOException {
			ByteBuffer b = buffer(32, ByteOrder.LITTLE_ENDIAN);
			b.putInt(KEY_EVENT).putInt(32).putInt(0).putInt(channel + 1);
			b.putLong(System.currentTimeMillis() * 10000 + TICKS_1970).putShort((short) type).putShort((short) status).putInt(0);
			send(b);
			log("event ch=" + channel + " video-loss=" + status);
		}

		void sendFrame(int channel, int seq, boolean key, byte[] data) throws IOException {
			ByteBuffer b = buffer(48 + data.length, ByteOrder.LITTLE_ENDIAN);
			b.putInt(KEY_VIDEO).putInt(48 + data.length).putInt(0).putInt(channel + 1);
			b.putLong(System.currentTimeMillis() * 10000 + TICKS_1970).putInt(fourcc('H', '2', '6', '4'));
			b.putShort((short) WIDTH).putShort((short) HEIGHT).putInt(seq / GOP).putShort((short) (seq % GOP));
			b.putShort((short) (key ? 1 : 0)).putInt(data.length).putInt(0).put(data);
			send(b);
		}
	}

	/** Video sockets of the PC DVR by channel, as each one names its channel. */
	final Map<Integer, PowerNetSession> powerNetVideo = new ConcurrentHashMap<Integer, PowerNetSession>();
	/** PC DVR channels whose video was asked for; the ask may come before its socket names it. */
	final Set<Integer> powerNetOn = ConcurrentHashMap.newKeySet();

	/** PC DVR: little-endian PJSP packets of a 12-byte header (key, length, command, option). */
	class PowerNetSession extends Session {
		static final int PNKEY = 'P' | ('J' << 8) | ('S' << 16) | ('P' << 24);
		PowerNetSession(Socket socket) throws IOException {
			super(socket);
		}

		void run() throws IOException {
			while (true) {
				ByteBuffer header = buffer(12, ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				header.getInt();
				int len = header.getInt();
				short cmd = header.getShort(), opt = header.getShort();
				ByteBuffer body = buffer(len - 12, ByteOrder.LITTLE_ENDIAN);
				in.readFully(body.array());
				switch (cmd) {
				case 0x01: { // TOLOGIN
					boolean ok = login(cString(body.array(), 0, 11), cString(body.array(), 11, 11));
					ByteBuffer b = buffer(56 + 28, ByteOrder.LITTLE_ENDIAN);
					// SETPERMIT: the product's high word is the channel count, the permit's high
					// word is zero for a refused login.
					b.putInt(PNKEY).putInt(56).putShort((short) 0x02).putShort((short) 0);
					b.putInt(names.length << 16).putInt(1).putInt(ok ? 0x10000 : 0).putInt(0);
					b.put(java.util.Arrays.copyOf("STANDIN".getBytes(StandardCharsets.ISO_8859_1), 15));
					b.put((byte) 1).put((byte) 1).position(56);
					if (ok) {
						// RECSTATUS: record, motion, video loss and sensor bits by channel.
						int mask = 0;
						for (int channel : loss)
							mask |= 1 << channel;
						b.putInt(PNKEY).putInt(28).putShort((short) 0x03).putShort((short) 0);
						b.putInt(0).putInt(0).putInt(mask).putInt(0);
					}
					send(b);
					break;
				}
				case 0x0c: { // SELECTLIVECHEX, on a video socket: names its channel
					int channel = body.getInt();
					powerNetVideo.put(channel, this);
					log("video socket ch=" + channel);
					videoOn(channel, powerNetOn.contains(channel));
					break;
				}
				case 0x0d: { // SELECTDIVMODE
					int channel = body.getInt();
					if (body.getInt() != 0)
						powerNetOn.add(channel);
					else
						powerNetOn.remove(channel);
					PowerNetSession target = powerNetVideo.get(channel);
					if (target != null)
						target.videoOn(channel, powerNetOn.contains(channel));
					break;
				}
				case 0x08: // TOPTZ
					body.getInt();
					log("ptz ch=" + body.getInt() + " " + ptzWord(opt));
					break;
				case 0x04: // KEEPALIVE
					break;
				default:
					log("command " + cmd);
				}
			}
		}

		void sendFrame(int channel, int seq, boolean key, byte[] data) throws IOException {
			ByteBuffer b = buffer(52 + data.length, ByteOrder.LITTLE_ENDIAN);
			b.putInt(PNKEY).putInt(52 + data.length).putShort((short) 0x05).putShort((short) 0);
			// BITMAPINFOHEADER; the low byte of biClrImportant counts frames from a key frame.
			b.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24);
			b.putInt(fourcc('H', '2', '6', '4')).putInt(data.length).putInt(0).putInt(0).putInt(0);
			b.putInt(seq % GOP).put(data);
			send(b);
		}
	}

	/** Control sessions of the NVR by the access code that their stream session confirms. */
	final Map<Short, NvrSession> nvrControl = new ConcurrentHashMap<Short, NvrSession>();

	/**
	 * NVR: big-endian packets of system id, command and total length. A session that logs in is
	 * a control session; one that confirms an access code is that client's stream session.
	 */
	class NvrSession extends Session {
		static final short SYSTEM_ID = 0x2818;
		static final int FRAGMENT = 4000;
		boolean playback, playbackSending;
		volatile int playMask;
		volatile LocalDate playDay;
		/** Seconds into playDay. */
		volatile int position;
		volatile int playMode, playDirection, playSpeed = 1;

		NvrSession(Socket socket) throws IOException {
			super(socket);
		}

		/**
		 * While playing, sends the frame of the current second and moves one second a frame times
		 * the speed, in the direction asked; past the day's end (or start) it sends PB_END.
		 */
		void startPlayback() {
			if (playbackSending)
				return;
			playbackSending = true;
			thread(new Runnable() {
				public void run() {
					try {
						while (!closed && !socket.isClosed()) {
							if (playMode == 1 && playDay != null) {
								if (!days.contains(playDay) || position < 0 || position >= 24 * 3600) {
									playMode = 0;
									log("end of day " + playDay);
									send(packet(0x4114, 8).putShort((short) 0));
								} else {
									sendPlaybackFrames();
									position += (playDirection == 0 ? 1 : -1) * Math.max(1, playSpeed);
								}
							}
							Thread.sleep(1000 / FPS);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		void sendPlaybackFrames() throws IOException {
			LocalDate day = playDay;
			if (day == null || !days.contains(day) || position < 0 || position >= 24 * 3600)
				return;
			long capture = day.atStartOfDay(ZoneId.systemDefault()).plusSeconds(position).toEpochSecond();
			for (int channel = 0; channel < names.length; channel++) {
				if ((playMask & (1 << channel)) != 0)
					sendStreamFrame(channel, position, position % GOP == 0, capture, payload(channel, position));
			}
		}

		void run() throws IOException {
			while (true) {
				ByteBuffer header = buffer(6, ByteOrder.BIG_ENDIAN);
				in.readFully(header.array());
				header.getShort();
				int command = header.getShort() & 0xFFFF;
				ByteBuffer body = buffer((header.getShort() & 0xFFFF) - 6, ByteOrder.BIG_ENDIAN);
				in.readFully(body.array());
				request(command, body);
			}
		}

		ByteBuffer packet(int command, int length) {
			ByteBuffer b = buffer(length, ByteOrder.BIG_ENDIAN);
			return b.putShort(SYSTEM_ID).putShort((short) command).putShort((short) length);
		}

		void request(int command, ByteBuffer body) throws IOException {
			switch (command) {
			case 0x1013: { // USERLOGIN
				boolean ok = login(cString(body.array(), 0, 32), cString(body.array(), 32, 32));
				short code = (short) (1 + nvrControl.size());
				if (ok)
					nvrControl.put(code, this);
				send(packet(0x1014, 10).putShort((short) (ok ? 1 : 0xFFFF)).putShort(code));
				break;
			}
			case 0x1021: // USERCONFIRM, on the stream session
				send(packet(0x1022, 8).putShort((short) (nvrControl.containsKey(body.getShort()) ? 1 : 0xFFFF)));
				break;
			case 0x7801: { // DVR_INFO_GET: the channel count sits after the fixed fields
				ByteBuffer b = packet(0x7802, 531).putShort((short) 523);
				b.position(8 + 420);
				send(b.putShort((short) names.length).position(531));
				break;
			}
			case 0x2F11: { // CAMERA_NAME_GET
				ByteBuffer b = packet(0x2F12, 10 + 32 * names.length).putShort((short) 0).putShort((short) names.length);
				for (String name : names)
					b.put(java.util.Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 32));
				send(b);
				break;
			}
			case 0x8301: { // NVR_PTZ_SUPPORT
				ByteBuffer b = packet(0x8302, 26).putShort((short) 0).putShort((short) 16);
				for (int i = 0; i < 16; i++)
					b.put((byte) (ptz.contains(i) ? 1 : 0));
				send(b);
				break;
			}
			case 0x604B: { // VLOSS_NO_INPUT_CH
				int mask = 0;
				for (int channel : loss)
					mask |= 1 << channel;
				send(packet(0x604C, 8).putShort((short) mask));
				log("video-loss mask=" + mask);
				break;
			}
			case 0x4100: // MULTI_LIVE_START
				send(packet(0x4101, 8).putShort((short) 0));
				break;
			case 0x4106: { // MULTI_CHG_CH_MASK
				int mask = body.getShort() & 0xFFFF;
				if (playback) {
					playMask = mask;
					log("playback mask=" + mask);
				}
				for (int i = 0; i < names.length && !playback; i++)
					videoOn(i, (mask & (1 << i)) != 0);
				send(packet(0x4107, 8).putShort((short) 0));
				break;
			}
			case 0x8303: // CLIENT_LIVE_STREAM_MODE_SET
				send(packet(0x8304, 8).putShort((short) 0));
				break;
			case 0x4067: { // PLAYBACK_FILE_DATE: year, month, day and a count per recorded day
				TreeSet<LocalDate> sorted = new TreeSet<LocalDate>(days);
				ByteBuffer b = packet(0x4068, 14 + 8 * sorted.size()).putShort((short) sorted.size());
				b.putShort((short) sorted.size()).putShort((short) 1).putShort((short) 1);
				for (LocalDate day : sorted)
					b.putShort((short) day.getYear()).putShort((short) day.getMonthValue()).putShort((short) day.getDayOfMonth()).putShort((short) 1);
				send(b);
				log("recorded days " + sorted);
				break;
			}
			case 0x4110: // MULTI_PB_START
				playback = true;
				log("playback start");
				send(packet(0x4111, 8).putShort((short) 0));
				startPlayback();
				break;
			case 0x4126: { // MULTI_PB_MOVE_POS: a day and a time
				LocalDate day = LocalDate.of(body.getShort(), body.getShort(), body.getShort());
				position = body.getShort() * 3600 + body.getShort() * 60 + body.getShort();
				playDay = day;
				log("move pos " + day + " " + String.format("%02d:%02d:%02d", position / 3600, position / 60 % 60, position % 60));
				send(packet(0x4127, 8).putShort((short) 0));
				break;
			}
			case 0x412C: // MULTI_PB_CHG_MODE
				playMode = body.getShort();
				playDirection = body.getShort();
				playSpeed = body.getShort();
				log("mode " + (playMode == 1 ? "play" : playMode == 2 ? "pause" : "stop") + " "
						+ (playDirection == 0 ? "fwd" : "back") + " speed " + playSpeed);
				send(packet(0x412D, 8).putShort((short) 0));
				break;
			case 0x4128: case 0x412A: { // MULTI_PB_NEXT_FRAME, MULTI_PB_PREV_FRAME
				boolean next = command == 0x4128;
				log((next ? "next" : "prev") + " frame");
				send(packet(command + 1, 8).putShort((short) 0));
				position += next ? 1 : -1;
				sendPlaybackFrames();
				break;
			}
			case 0x8100: case 0x8102: // PB_SPEED1_NO_FLOW_CONTROL, PB_SPEED1_FLOW_CONTROL
				log("flow-control " + (command == 0x8102 ? "on" : "off"));
				send(packet(command + 1, 8).putShort((short) 0));
				break;
			case 0x5001: case 0x5002: case 0x5003: { // PTZ move, zoom, focus
				int channel = body.getShort();
				int action = body.getShort() & 0xFFFF;
				String[] kind = { "move", "zoom", "focus" };
				log("ptz ch=" + channel + " " + nvrPtzWord(command - 0x5001, action) + " (" + kind[command - 0x5001]
						+ " 0x" + Integer.toHexString(action) + ")");
				break;
			}
			default:
				log("command 0x" + Integer.toHexString(command));
			}
		}

		String nvrPtzWord(int kind, int action) {
			if (action == 0xFFFF)
				return kind == 0 ? "stop" : kind == 1 ? "zoom-stop" : "focus-stop";
			if (kind == 0)
				return action == 0x1000 ? "tilt-up" : action == 0 ? "tilt-down" : action == 0x0100 ? "pan-left" : "pan-right";
			if (kind == 1)
				return action == 0x0100 ? "zoom-in" : "zoom-out";
			return action == 0 ? "focus-far" : "focus-near";
		}

		void sendFrame(int channel, int seq, boolean key, byte[] data) throws IOException {
			sendStreamFrame(channel, seq, key, System.currentTimeMillis() / 1000, data);
		}

		/** A frame of a 32-byte frame header and the data, in fragments of MULTI_STREAM_DATA. */
		void sendStreamFrame(int channel, int seq, boolean key, long captureTime, byte[] data) throws IOException {
			byte[] frame = new byte[32 + data.length];
			System.arraycopy(data, 0, frame, 32, data.length);
			int total = (frame.length + FRAGMENT - 1) / FRAGMENT;
			for (int i = 0; i < total; i++) {
				int size = Math.min(FRAGMENT, frame.length - i * FRAGMENT);
				ByteBuffer b = packet(0x4104, 30 + size);
				b.putShort((short) seq).putShort((short) channel).putShort((short) 1).putShort((short) (key ? 0 : 1));
				b.putShort((short) 0).putShort((short) 2).putInt(frame.length).putInt((int) captureTime);
				b.put((byte) total).put((byte) i).putShort((short) size).put(frame, i * FRAGMENT, size);
				send(b);
			}
		}
	}

	/**
	 * A lily device session in the SDK stand-in's line protocol: live view on the main port,
	 * playback on the playback port; a WHERE line asks it as the relay where a device is.
	 */
	class LilySession extends Session {
		final String[] PTZ = { "PAN_LEFT", "PAN_RIGHT", "TILT_UP", "TILT_DOWN", "ZOOM_IN", "ZOOM_OUT", "FOCUS_IN", "FOCUS_OUT" };
		final boolean playback;
		volatile int audio = -1, rate, position;
		volatile LocalDate day;

		LilySession(Socket socket, boolean playback) throws IOException {
			super(socket);
			this.playback = playback;
		}

		void line(String text) throws IOException {
			data(text, new byte[0]);
		}

		/** A line, then the bytes it announces. */
		void data(String text, byte[] bytes) throws IOException {
			byte[] head = (text + "\n").getBytes(StandardCharsets.UTF_8);
			send(buffer(head.length + bytes.length, ByteOrder.BIG_ENDIAN).put(head).put(bytes));
		}

		void run() throws IOException {
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			String text;
			while ((text = reader.readLine()) != null) {
				String[] w = text.split(" ");
				switch (w[0]) {
				case "WHERE":
					log("relay where " + w[1]);
					line(w[1].equals(device) ? "AT " + socket.getLocalAddress().getHostAddress() + " " + livePort : "UNKNOWN");
					return;
				case "LOGIN":
					if (!login(w[1], w.length > 2 ? w[2] : "")) {
						line("DENIED");
						return;
					}
					line("DEVICE " + names.length + " " + playbackPort);
					for (int i = 0; i < names.length; i++)
						line("CHANNEL " + i + " " + (ptz.contains(i) ? 1 : 0) + " " + names[i]);
					if (playback) {
						TreeSet<LocalDate> sorted = new TreeSet<LocalDate>(days);
						day = sorted.isEmpty() ? LocalDate.now() : sorted.last();
						clock();
						line("CONNECTED");
						if (!sorted.isEmpty())
							line("READY");
						day = null;
					} else {
						clock();
						line("CONNECTED");
						line("READY");
						for (int i = 0; i < names.length; i++)
							line("EVENT " + i + " 4 " + (loss.contains(i) ? 1 : 0) + " " + now());
					}
					tick();
					break;
				case "SHOW": {
					int mask = Integer.parseInt(w[1]) | Integer.parseInt(w[2]);
					log("show mask=" + mask);
					for (int i = 0; i < names.length; i++)
						if (!playback)
							videoOn(i, (mask & (1 << i)) != 0);
						else if ((mask & (1 << i)) != 0)
							video.add(i);
						else
							video.remove(i);
					break;
				}
				case "PTZ": {
					int action = Integer.parseInt(w[2]);
					log("ptz ch=" + w[1] + " " + (action == 100 ? "STOP" : action >= 0 && action < PTZ.length ? PTZ[action] : w[2]));
					break;
				}
				case "AUDIO":
					audio = w[1].equals("OFF") ? -1 : Integer.parseInt(w[1]);
					log(audio < 0 ? "audio off" : "audio ch=" + audio + " on");
					break;
				case "DATE": {
					LocalDate date = LocalDate.of(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
					log("date " + date);
					position = 0;
					rate = 0;
					if (days.contains(date)) {
						day = date;
						clock();
						line("PLAYING");
					} else {
						line("END");
					}
					break;
				}
				case "TIME":
					position = Integer.parseInt(w[1]) * 3600 + Integer.parseInt(w[2]) * 60 + Integer.parseInt(w[3]);
					log("time " + String.format("%02d:%02d:%02d", position / 3600, position / 60 % 60, position % 60));
					break;
				case "RATE":
					rate = Integer.parseInt(w[1]);
					log("rate " + rate);
					break;
				case "STEP":
					log("step " + (w[1].equals("1") ? "fwd" : "back"));
					position += w[1].equals("1") ? 1 : -1;
					playbackFrames();
					break;
				default:
					log("unknown " + text);
				}
			}
		}

		String now() {
			return java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
		}

		void clock() throws IOException {
			line("CLOCK " + (playback ? day + " " + String.format("%02d:%02d:%02d", position / 3600, position / 60 % 60, position % 60) : now()));
		}

		/**
		 * Live: the device's clock once a second. Playback: while the rate is not 0, the frames
		 * of the current second, moving rate seconds a frame, and END past the day.
		 * Both: audio samples of the audio channel, 8 kHz 16-bit, FPS times a second.
		 */
		void tick() {
			thread(new Runnable() {
				public void run() {
					try {
						for (int n = 0; !closed && !socket.isClosed(); n++) {
							if (!playback && n % FPS == 0)
								clock();
							if (playback && rate != 0 && day != null) {
								if (position < 0 || position >= 24 * 3600) {
									rate = 0;
									log("end of day " + day);
									line("END");
								} else {
									playbackFrames();
									position += rate;
								}
							}
							if (audio >= 0) {
								byte[] samples = new byte[16000 / FPS];
								for (int i = 0; i < samples.length; i++)
									samples[i] = (byte) (i * 7 + n);
								data("AUDIO " + audio + " 16 8000 " + samples.length, samples);
							}
							Thread.sleep(1000 / FPS);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		void playbackFrames() throws IOException {
			if (day == null || position < 0 || position >= 24 * 3600)
				return;
			clock();
			for (int channel : video)
				sendFrame(channel, position, position % GOP == 0, payload(channel, position));
		}

		void sendFrame(int channel, int seq, boolean key, byte[] data) throws IOException {
			data("VIDEO " + channel + " " + WIDTH + " " + HEIGHT + " " + data.length, data);
		}
	}
}
