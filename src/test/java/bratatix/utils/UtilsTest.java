/*
 * Unit tests for utility classes: CRC-16 over a whole array and over a slice, a red-yellow-green
 * gradient with its clamping, JSON getters with missing, null and narrowed values, a null-safe
 * toString, and a TCP reachability check against a local socket.
 */
package bratatix.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void crc16() {
		byte[] data = "x123456789y".getBytes(StandardCharsets.US_ASCII);
		assertEquals((short) 0x29B1, CRC.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
		// The slice from 1 to 10 of "x123456789y" is expected to match the bare digits, so it
		// covers indexes 1 through 9 and leaves out x and y.
		assertEquals((short) 0x29B1, CRC.crc16(data, 1, 10));
	}

	@Test
	void gradientReachesYellowAndGreen() {
		GradientColorManager g = new GradientColorManager(0, 4);
		// Over 0 to 4 the minimum is red, the midpoint 2 yellow and the maximum green; 9 clamps to
		// green, -3 clamps to red, and a range with min equal to max gives red.
		assertEquals("ff0000", g.getColorForValue(0));
		assertEquals("ffff00", g.getColorForValue(2));
		assertEquals("008000", g.getColorForValue(4));
		assertEquals("008000", g.getColorForValue(9));
		assertEquals("ff0000", g.getColorForValue(-3));
		assertEquals("ff0000", new GradientColorManager(3, 3).getColorForValue(3));
		// Two lowercase hex digits, so 10 becomes "0a".
		assertEquals("0a", GradientColorManager.intToHexStr(10));
	}

	@Test
	@SuppressWarnings("unchecked")
	void jsonUtils() {
		JSONObject json = new JSONObject();
		json.put("hex", "0aFF");
		json.put("n", 300L);
		json.put("nil", null);
		// "0aFF" is read two hex digits per byte in either case: 0x0a is 10 and 0xFF is -1 as a
		// signed byte.
		assertArrayEquals(new byte[] { 10, -1 }, JsonUtils.getByteArr(json, "hex"));
		assertNull(JsonUtils.getByteArr(json, "none"));
		// A key stored with null reads the same as a missing one.
		assertNull(JsonUtils.getIfExists(json, "nil"));
		assertEquals(300, JsonUtils.getIntIfExists(json, "n"));
		assertEquals(300L, JsonUtils.getLongIfExists(json, "n"));
		// 300 narrowed to a byte keeps the low eight bits: 300 - 256 = 44.
		assertEquals((byte) 44, JsonUtils.getByteIfExists(json, "n"));
		assertNull(JsonUtils.getIntIfExists(json, "none"));
		// A Long stored where a hex string is expected throws ClassCastException.
		assertThrows(ClassCastException.class, () -> JsonUtils.getByteArr(json, "n"));
	}

	@Test
	void stringUtils() {
		assertEquals("", StringUtils.elementToString(null));
		assertEquals("5", StringUtils.elementToString(5));
	}

	@Test
	void connectionUtils() throws Exception {
		int port;
		// Port 0 binds a free loopback port with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = server.getLocalPort();
			assertTrue(ConnectionUtils.isReachable("127.0.0.1", port, 1000));
		}
		// Once the socket is closed the same port refuses, so the check gives false within its
		// 1000 timeout.
		assertFalse(ConnectionUtils.isReachable("127.0.0.1", port, 1000));
	}
}
