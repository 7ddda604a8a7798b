/*
 * Writes two capacity tests to a JSON file, reads them back, and checks that interval, data size,
 * channel and total survive, that a missing device and a missing total stay null, and that the
 * device comes back through the shared DevicesStorage. Malformed or wrongly typed JSON must raise
 * IOException.
 */
package bratatix.wp.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bratatix.wp.model.capacity.MessageCapacityTest;
import bratatix.wp.model.capacity.MessageCapacityTestFactory;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;

class MessageCapacityTestJSONParserTest {

	@Test
	void roundTripAndMalformedFiles(@TempDir Path dir) throws Exception {
		// Clearing the singleton first means the device later found in storage can only have been
		// added by parsing. The storage is cleared again at the end so other tests do not see that
		// device.
		DevicesStorage.getInstance().clear();
		byte[] uuid = new byte[16];
		uuid[15] = 7;
		String path = dir.resolve("tests.json").toString();
		// The first test has a device, channel 1 and a total of 30. The second has no device,
		// channel -1 and no total.
		MessageCapacityTestJSONParser.capacityTestsToFile(
				List.of(MessageCapacityTestFactory.createTest(250, 12, new UUEndDevice(uuid), 1, null, null, 30),
						MessageCapacityTestFactory.createTest(1000, 5, null, -1, null, null, null)), path);
		List<MessageCapacityTest> tests;
		try (Reader r = new FileReader(path)) {
			tests = MessageCapacityTestJSONParser.parseJSON(r, null, null);
		}
		assertEquals(2, tests.size());
		MessageCapacityTest a = tests.get(0), b = tests.get(1);
		assertEquals(List.of(250, 12, 1, 30), List.of(a.getFrequencyCol(), a.getDataSize(), a.getChannel(), a.getTotal()));
		assertSame(DevicesStorage.getInstance().getDevice(uuid), a.getEndDevice());
		assertEquals(List.of(1000, 5, -1), List.of(b.getFrequencyCol(), b.getDataSize(), b.getChannel()));
		assertNull(b.getEndDevice());
		assertNull(b.getTotal());
		// These inputs are rejected: unfinished JSON, an array as root, an object without tests, a
		// non-numeric interval, and a device value ABC that cannot be read as a UUID.
		for (String json : new String[] { "{", "[]", "{}", "{\"tests\":[{\"interval\":\"x\",\"dataSize\":1,\"channel\":0}]}",
				"{\"tests\":[{\"interval\":1,\"dataSize\":1,\"channel\":0,\"device\":\"ABC\"}]}" }) {
			assertThrows(IOException.class, () -> MessageCapacityTestJSONParser.parseJSON(new StringReader(json), null, null), json);
		}
		DevicesStorage.getInstance().clear();
	}
}
