/*
 * Saves multicast groups to a JSON file and reads them back as a map from group id to UUID byte
 * arrays, then checks that broken or wrongly typed input raises IOException.
 */
package bratatix.wp.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;

class MulticastGroupJSONParserTest {

	@Test
	void roundTrip(@TempDir Path dir) throws Exception {
		// The two UUIDs differ in their first and last bytes, and 0xFE lies outside the signed
		// byte range, so both ends and the sign handling of the hex conversion are exercised.
		byte[] a = new byte[16], b = new byte[16];
		a[0] = 1;
		b[15] = (byte) 0xFE;
		// Group 65535 is the largest unsigned short, and it has no devices, so it checks both the
		// id range and that an empty group is kept.
		MulticastGroup g1 = new MulticastGroup(1), g2 = new MulticastGroup(65535);
		g1.getDevices().put(new UUEndDevice(a), (byte) 2);
		g1.getDevices().put(new UUEndDevice(b), (byte) 0);
		String path = dir.resolve("groups.json").toString();
		MulticastGroupJSONParser.multicastGroupsToFile(List.of(g1, g2), path);
		Map<Integer, List<byte[]>> groups;
		try (Reader r = new FileReader(path)) {
			groups = MulticastGroupJSONParser.parseJSON(r);
		}
		assertEquals(2, groups.size());
		assertTrue(groups.get(65535).isEmpty());
		List<byte[]> devices = groups.get(1);
		assertEquals(2, devices.size());
		// Byte arrays compare by identity, so contents are matched with Arrays.equals, in any
		// order.
		assertTrue(devices.stream().anyMatch(d -> java.util.Arrays.equals(d, a)));
		assertTrue(devices.stream().anyMatch(d -> java.util.Arrays.equals(d, b)));
	}

	@Test
	void malformedIsIOException() {
		// These inputs are rejected: unfinished JSON, an array as root, a non-numeric group id,
		// and a device value that cannot be read as a UUID.
		for (String json : new String[] { "{", "[]", "{\"multicastGroups\":[{\"groupId\":\"x\",\"devices\":[]}]}",
				"{\"multicastGroups\":[{\"groupId\":1,\"devices\":[\"ABC\"]}]}" }) {
			assertThrows(IOException.class, () -> MulticastGroupJSONParser.parseJSON(new StringReader(json)));
		}
	}
}
