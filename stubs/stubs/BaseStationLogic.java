/*
 * The message handling of the base-station stand-in (see BaseStationStandIn): whole decoded
 * messages in, replies out through a Peer, so a transport (TCP, WebSocket) only frames them.
 * Layouts: those the tools parse (bratatix.wp.model.messages). What commands set is kept here,
 * across connections.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseStationLogic {

	/** What a transport gives a session: send one whole message, or close the link. */
	public interface Peer {
		void send(byte[] message);

		void close();
	}

	/** One uplinks-file line: a periodic uplink (periodMs > 0) or a reply to a downlink (prefix). */
	record Uplink(byte[] uuid, byte[] payload, long periodMs, byte[] prefix) {
	}

	/** The 2-byte base id, little-endian on the wire. */
	public static final short BASE_ID = 0x0102;
	/** NAK error codes: malformed message, not authenticated yet, unknown message type. */
	static final short NAK_MALFORMED = 1, NAK_NOT_AUTHENTICATED = 2, NAK_UNKNOWN_TYPE = 3;
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final byte[] VERSION = { 1, 0, 8, 0 };
	static final String TEST_MODES = "{\"testModes\":[{\"name\":\"Continuous TX\",\"runMode\":2},"
			+ "{\"name\":\"Continuous RX\",\"runMode\":3},{\"name\":\"Loopback\",\"runMode\":4}]}";
	static final Pattern LINE = Pattern.compile("([0-9a-fA-F]{32})\\s+([0-9a-fA-F]*)\\s+(?:(\\d+)(ms|s)|reply:([0-9a-fA-F]*))");
	static final Pattern SCAN = Pattern.compile("AT\\+SCAN=(\\d+),(\\d+)");
	static final Pattern AT = Pattern.compile("AT\\+(\\w+)(?:=(.*)|\\?)");

	final List<Uplink> uplinks = new ArrayList<>();
	/** The end devices of the uplinks file, by hex uuid, in file order. */
	final Map<String, byte[]> devices = new LinkedHashMap<>();
	/** Kept settings, as text (keys in get). */
	final Map<String, String> settings = new TreeMap<>();
	/** Files assembled from PutFileEx fragments, by path. */
	final Map<String, byte[]> files = new HashMap<>();
	final AtomicInteger nextMessageId = new AtomicInteger(), nextApplicationId = new AtomicInteger();
	final String buildTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in uplinks");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Reads the uplinks file (null: no end devices); a bad line throws IllegalArgumentException
	 * naming it.
	 */
	public BaseStationLogic(Path uplinksFile) throws IOException {
		settings.put("runMode", "0");
		settings.put("baseChannel", "10");
		settings.put("blacklist", "");
		// frame_duration 1, sib1_ind 1, even_ra_mcs 1, odd_ra_mcs 4, no SIB1: within the SIB screen's ranges
		settings.put("sib", "010001000100040000");
		// the defaults of the tool's bs_parameters.json, by idx
		long[] parameters = { 14, 100, 1000, 0, 20 };
		for (int idx = 0; idx < parameters.length; idx++) {
			put("param." + idx, parameters[idx]);
		}
		if (uplinksFile == null) {
			return;
		}
		int n = 0;
		for (String line : Files.readAllLines(uplinksFile)) {
			n++;
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			Matcher m = LINE.matcher(line);
			if (!m.matches() || m.group(2).length() % 2 != 0 || "0".equals(m.group(3)) || m.group(5) != null && m.group(5).length() % 2 != 0) {
				throw new IllegalArgumentException(uplinksFile + ":" + n + ": expected <uuid> <payload hex> <period|reply:prefix>");
			}
			byte[] uuid = HEX.parseHex(m.group(1));
			devices.putIfAbsent(HEX.formatHex(uuid), uuid);
			long period = m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * (m.group(4).equals("s") ? 1000 : 1);
			uplinks.add(new Uplink(uuid, HEX.parseHex(m.group(2)), period, m.group(5) == null ? null : HEX.parseHex(m.group(5))));
		}
	}

	/**
	 * A kept setting, or null. Keys: runMode, baseChannel, blacklist ("3,7"), param.IDX,
	 * sdr.ID, fpga.ADDRESS (decimal int), sib (hex), group.ID (hex uuids "A,B"), mcs.UUID and
	 * mcsValue.UUID ("ul,dl"), firmwareSize, file.PATH (bytes received), AT+NAME (value set).
	 */
	public synchronized String get(String key) {
		return settings.get(key);
	}

	/** The file assembled at this path, or null. */
	public synchronized byte[] getFile(String path) {
		return files.get(path);
	}

	/** Starts a session for a new connection. */
	public Session open(Peer peer) {
		return new Session(peer);
	}

	public void stop() {
		timer.shutdownNow();
	}

	long num(String key) {
		return Long.parseLong(settings.getOrDefault(key, "0"));
	}

	void put(String key, Object value) {
		settings.put(key, String.valueOf(value));
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] bytes(ByteBuffer b, int n) {
		byte[] a = new byte[n];
		b.get(a);
		return a;
	}

	static byte[] written(ByteBuffer b) {
		return Arrays.copyOf(b.array(), b.position());
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static String[] members(String group) {
		return group == null || group.isEmpty() ? new String[0] : group.split(",");
	}

	/** One connection: authenticated once, then its periodic uplinks run until close(). */
	public class Session {

		final Peer peer;
		final List<Future<?>> tasks = new ArrayList<>();
		boolean authenticated;

		Session(Peer peer) {
			this.peer = peer;
		}

		/** Handles one message: 2-byte id, 1-byte type, data. A malformed one gets a NAK. */
		public void receive(byte[] message) {
			int id = 0;
			synchronized (BaseStationLogic.this) {
				try {
					ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
					id = b.getShort() & 0xFFFF;
					byte type = b.get();
					ByteBuffer data = b.slice().order(ByteOrder.LITTLE_ENDIAN);
					if (type == 0) {
						authenticate(data);
					} else if (!authenticated) {
						nak(id, NAK_NOT_AUTHENTICATED);
					} else if (type == 2 || type == 3) {
						downlink(id, type == 3, data);
					} else if (type == 4) {
						command(id, data);
					} else {
						nak(id, NAK_UNKNOWN_TYPE);
					}
				} catch (RuntimeException e) {
					nak(id, NAK_MALFORMED);
				}
			}
		}

		/** Stops this connection's periodic uplinks. */
		public void close() {
			synchronized (tasks) {
				tasks.forEach(t -> t.cancel(false));
			}
		}

		synchronized void send(int type, byte[] data) {
			peer.send(le(3 + data.length).putShort((short) nextMessageId.incrementAndGet()).put((byte) type).put(data).array());
		}

		void nak(int id, short error) {
			send(11, le(4).putShort((short) id).putShort(error).array());
		}

		void log(String text) {
			send(7, text.getBytes(UTF_8));
		}

		/** Non-empty auth data is accepted; then statuses, and the periodic uplinks start. */
		void authenticate(ByteBuffer data) {
			boolean ok = data.hasRemaining();
			if (ok) {
				// Its own status first, so the tool shows its id as soon as the login succeeds.
				send(5, le(24).put((byte) 1).putShort(BASE_ID).put((byte) 2).put(VERSION)
						.put((buildTime + " ").getBytes(UTF_8)).array());
			}
			send(0, new byte[] { (byte) (ok ? 1 : 0) });
			if (!ok) {
				peer.close();
				return;
			}
			if (authenticated) {
				return;
			}
			authenticated = true;
			log("Stand-in base station: tool authenticated");
			send(14, "Stand-in base station on loopback, no radio".getBytes(UTF_8));
			int now = now();
			for (byte[] uuid : devices.values()) {
				// full local end-device layout: status 2, join, RSSI, connection and activity
				// times, UL counters, tx powers, MTU, firmware version
				send(5, le(48).put((byte) 0).put(uuid).put((byte) 2).putInt(now).putShort((short) -75).putInt(now)
						.putInt(now).putInt(0).putInt(0).put((byte) 14).put((byte) 10).putShort((short) 255).put(VERSION).array());
			}
			synchronized (tasks) {
				for (Uplink u : uplinks) {
					if (u.periodMs > 0) {
						tasks.add(timer.scheduleAtFixedRate(() -> uplink(u), 0, u.periodMs, TimeUnit.MILLISECONDS));
					}
				}
			}
		}

		/** Type 10: H (header 34 bytes), version, application id, time, base id, endpoint 1, RSSI, uuid. */
		void uplink(Uplink u) {
			send(10, le(42 + u.payload.length).putInt(34).putInt(u.payload.length).putInt(1)
					.putInt(nextApplicationId.incrementAndGet()).putInt(now()).putShort(BASE_ID).putShort((short) 1)
					.putShort((short) ThreadLocalRandom.current().nextInt(-100, -60)).put(u.uuid).put(u.payload).array());
		}

		/** Acknowledges a downlink (type 8), then sends the reply lines its payload matches. */
		void downlink(int id, boolean multicast, ByteBuffer d) {
			int headerSize = d.getInt(), payloadSize = d.getInt();
			d.position(d.position() + 10); // version, application id, endpoint
			byte[] target = bytes(d, multicast ? 2 : 16);
			d.position(8 + headerSize);
			byte[] payload = bytes(d, payloadSize);
			boolean exists = multicast ? settings.containsKey("group." + (le(2).put(target).getShort(0) & 0xFFFF))
					: devices.containsKey(HEX.formatHex(target));
			send(8, le(4).putShort((short) id).put((byte) (exists ? 0 : 1)).put((byte) (exists ? 1 : 0)).array());
			for (Uplink u : uplinks) {
				if (!multicast && u.prefix != null && Arrays.equals(u.uuid, target) && payload.length >= u.prefix.length
						&& Arrays.equals(payload, 0, u.prefix.length, u.prefix, 0, u.prefix.length)) {
					uplink(u);
				}
			}
		}

		/** Answers a command (type 4) with a 0x84 response; unknown codes get error 1. */
		void command(int id, ByteBuffer d) {
			int headerSize = d.getInt(), payloadSize = d.getInt();
			d.getInt(); // version
			short code = d.getShort();
			ByteBuffer a = d.position(8 + headerSize).slice().order(ByteOrder.LITTLE_ENDIAN).limit(payloadSize);
			ByteBuffer r = le(1 << 20);
			int error = 0;
			byte[] ping = null;
			short pingSize = 0;
			switch (code) {
			case 0x01 -> {
				if (a.get() == 1) {
					put("runMode", a.get() & 0xFF);
				}
				r.put((byte) num("runMode"));
			}
			case 0x02 -> put("baseChannel", a.getShort() & 0xFFFF);
			case 0x03 -> r.putShort((short) num("baseChannel"));
			case 0x04, 0x05, 0x06 -> {
				TreeSet<Integer> channels = code == 0x06 ? new TreeSet<>() : blacklist();
				for (int n = a.getShort() & 0xFFFF; n > 0; n--) {
					Integer c = a.getShort() & 0xFFFF;
					if (code == 0x05) {
						channels.remove(c);
					} else {
						channels.add(c);
					}
				}
				StringJoiner j = new StringJoiner(",");
				channels.forEach(c -> j.add(c.toString()));
				put("blacklist", j);
			}
			case 0x07 -> {
				TreeSet<Integer> channels = blacklist();
				r.putShort((short) channels.size());
				channels.forEach(c -> r.putShort(c.shortValue()));
			}
			case 0x08 -> {
				byte action = a.get();
				int idx = a.getShort() & 0xFFFF;
				long value = a.getLong();
				if (action == 1) {
					put("param." + idx, value);
				}
				r.putShort((short) idx).putLong(num("param." + idx));
			}
			case 0x09 -> {
			}
			case 0x0A -> r.putShort(groupCount()).put(groups());
			case 0x0B, 0x0C, 0x0D -> {
				if (code == 0x0B) {
					settings.keySet().removeIf(k -> k.startsWith("group."));
				}
				for (int n = a.getShort() & 0xFFFF; n > 0; n--) {
					String key = "group." + (a.getShort() & 0xFFFF);
					LinkedHashSet<String> m = new LinkedHashSet<>(Arrays.asList(members(settings.get(key))));
					for (int k = a.getShort() & 0xFFFF; k > 0; k--) {
						String uuid = HEX.formatHex(bytes(a, 16));
						if (code == 0x0D) {
							m.remove(uuid);
						} else {
							m.add(uuid);
						}
					}
					settings.put(key, String.join(",", m));
				}
			}
			case 0x0E -> r.put(HEX.parseHex(settings.get("sib")));
			case 0x0F -> put("sib", HEX.formatHex(bytes(a, a.remaining())));
			case 0x10, 0x11 -> {
				byte action = a.get();
				byte[] uuid = bytes(a, 16);
				String key = (code == 0x10 ? "mcs." : "mcsValue.") + HEX.formatHex(uuid);
				if (action == 1) {
					put(key, code == 0x10 ? a.getShort() + "," + a.getShort() : a.get() + "," + a.get());
				}
				String[] v = settings.getOrDefault(key, "0,0").split(",");
				r.put(uuid);
				if (code == 0x10) {
					r.putShort(Short.parseShort(v[0])).putShort(Short.parseShort(v[1]));
				} else {
					r.put(Byte.parseByte(v[0])).put(Byte.parseByte(v[1]));
				}
			}
			// the same default schedule for every device: flag 0, window 60, interval 3600
			case 0x12 -> r.put(bytes(a, 16)).put((byte) 0).putInt(60).putInt(3600);
			case 0x14 -> r.put(at(new String(bytes(a, a.remaining()), UTF_8).strip()).getBytes(UTF_8));
			case 0x15 -> {
				put("firmwareSize", a.remaining());
				r.put((byte) 0);
			}
			case 0x16 -> putFile(a);
			case 0x17 -> {
				ping = bytes(a, 16);
				pingSize = a.getShort();
			}
			case 0x18 -> {
				int n = a.getShort() & 0xFFFF;
				r.putShort((short) n);
				for (; n > 0; n--) {
					int address = a.getInt();
					r.putInt(address).putInt((int) num("fpga." + address));
				}
			}
			case 0x19 -> {
				short sdrId = a.getShort();
				double value = a.getDouble();
				put("sdr." + sdrId, value);
				r.putShort(sdrId).putDouble(value);
			}
			case 0x1A -> {
				for (int n = a.getShort() & 0xFFFF; n > 0; n--) {
					put("fpga." + a.getInt(), a.getInt());
				}
			}
			default -> error = 1;
			}
			byte[] p = written(r);
			send(0x84, le(18 + p.length).putInt(10).putInt(p.length).putInt(1).putShort(code).putShort((short) id)
					.putShort((short) error).put(p).array());
			if (code >= 0x0B && code <= 0x0D) {
				// multicast notification, full update: H (header 7 bytes), version, count, type 0, groups
				byte[] g = groups();
				send(12, le(15 + g.length).putInt(7).putInt(g.length).putInt(1).putShort(groupCount()).put((byte) 0).put(g).array());
			}
			if (ping != null && devices.containsKey(HEX.formatHex(ping))) {
				// pong: H (header 24 bytes), version, uuid, ping id; payload time, data size, round trip
				send(13, le(42).putInt(24).putInt(10).putInt(1).put(ping).putInt(id).putInt(now()).putShort(pingSize)
						.putInt(ThreadLocalRandom.current().nextInt(50, 200)).array());
			}
			log(String.format("Command 0x%02X (message %d) answered, error %d", code, id, error));
		}

		TreeSet<Integer> blacklist() {
			TreeSet<Integer> channels = new TreeSet<>();
			for (String c : members(settings.get("blacklist"))) {
				channels.add(Integer.valueOf(c));
			}
			return channels;
		}

		short groupCount() {
			return (short) settings.keySet().stream().filter(k -> k.startsWith("group.")).count();
		}

		/** Per group: id, device count, per device uuid and status (1 listed in the uplinks file, else 0). */
		byte[] groups() {
			ByteBuffer r = le(1 << 20);
			settings.forEach((key, value) -> {
				if (key.startsWith("group.")) {
					String[] m = members(value);
					r.putShort((short) Integer.parseInt(key.substring(6))).putShort((short) m.length);
					for (String uuid : m) {
						r.put(HEX.parseHex(uuid)).put((byte) (devices.containsKey(uuid) ? 1 : 0));
					}
				}
			});
			return written(r);
		}

		/** A PutFileEx fragment, written into the file at its path (offset 0 starts it anew). */
		void putFile(ByteBuffer a) {
			int offset = a.getInt(), total = a.getInt();
			a.getInt(); // permissions
			String path = new String(bytes(a, a.getShort() & 0xFFFF), UTF_8);
			bytes(a, a.getShort() & 0xFFFF); // user
			bytes(a, a.getShort() & 0xFFFF); // group
			byte[] fragment = bytes(a, a.getInt());
			byte[] file = files.get(path);
			if (offset == 0 || file == null || file.length != total) {
				files.put(path, file = new byte[total]);
				settings.remove("file." + path);
			}
			System.arraycopy(fragment, 0, file, offset, fragment.length);
			put("file." + path, num("file." + path) + fragment.length);
		}

		/** The answer to an AT command: test modes (JSON), a channel scan, kept AT+X=v values, else OK. */
		String at(String command) {
			if (command.equals("AT+TESTMODES?")) {
				return TEST_MODES;
			}
			Matcher m = SCAN.matcher(command);
			if (m.matches()) {
				StringJoiner j = new StringJoiner("\n");
				for (int c = Integer.parseInt(m.group(1)); c <= Integer.parseInt(m.group(2)); c++) {
					j.add(c + ":" + ThreadLocalRandom.current().nextInt(-110, -60));
				}
				return j.toString();
			}
			m = AT.matcher(command);
			if (m.matches() && m.group(2) == null) {
				String value = settings.get("AT+" + m.group(1));
				return value == null ? "OK" : "+" + m.group(1) + ": " + value;
			}
			if (m.matches()) {
				settings.put("AT+" + m.group(1), m.group(2));
			}
			return command.startsWith("AT") ? "OK" : "ERROR";
		}
	}
}
