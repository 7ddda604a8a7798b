/*
 * Reads and writes the capacity-test JSON file. parseJSON walks the tests array and turns each
 * entry's numeric fields into ints. It resolves the optional hex device through DevicesStorage and
 * hands all values to MessageCapacityTestFactory. capacityTestsToFile writes the same keys back,
 * leaving out device and total when a test has none.
 */
package bratatix.wp.persistence;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.capacity.MessageCapacityTest;
import bratatix.wp.model.capacity.MessageCapacityTestFactory;
import bratatix.wp.model.devices.DevicesStorage;

/**
 * Downlink capacity tests in a JSON file: {"tests":[{"interval":ms, "dataSize":bytes,
 * "channel":idx, "device":"hex uuid", "total":n}, ...]}; device and total may be absent.
 */
public class MessageCapacityTestJSONParser {

	/**
	 * Unknown devices are added to DevicesStorage. Bad JSON or a missing or mistyped field throws
	 * IOException.
	 */
	public static List<MessageCapacityTest> parseJSON(Reader reader, MessageController messageController,
			DevicesController devicesController) throws IOException {
		List<MessageCapacityTest> tests = new ArrayList<>();
		try {
			// A root that is not an object gives ClassCastException, and a missing "tests" gives
			// NullPointerException once iterated. The catch below turns both into IOException.
			JSONObject root = (JSONObject) new JSONParser().parse(reader);
			for (Object o : (JSONArray) root.get("tests")) {
				JSONObject test = (JSONObject) o;
				String device = (String) test.get("device");
				// total is optional, and absent gives a null total. A fractional value such as 2.7
				// is truncated to 2 by intValue.
				Number total = (Number) test.get("total");
				// The device is resolved before its test is created, so an unknown uuid is added
				// to DevicesStorage even when a later entry makes parseJSON throw.
				tests.add(MessageCapacityTestFactory.createTest(number(test, "interval"), number(test, "dataSize"),
						device == null ? null : DevicesStorage.getInstance().getOrAddDevice(DatatypeConverter.parseHexBinary(device)),
						number(test, "channel"), messageController, devicesController,
						total == null ? null : total.intValue()));
			}
		} catch (ParseException | ClassCastException | NullPointerException | IllegalArgumentException e) {
			// The cause is kept and its text is added to the message. The IOException from
			// number() is not among the caught types and passes through unchanged.
			throw new IOException("Invalid capacity tests file: " + e, e);
		}
		return tests;
	}

	private static int number(JSONObject o, String key) throws IOException {
		// instanceof also rejects null, so a missing key and a string value both throw here. Long
		// and Double both pass, and intValue truncates, e.g. 100.9 gives 100.
		if (!(o.get(key) instanceof Number)) {
			throw new IOException("Missing or invalid \"" + key + "\"");
		}
		return ((Number) o.get(key)).intValue();
	}

	public static void capacityTestsToFile(Collection<MessageCapacityTest> tests, String path) throws IOException {
		JSONArray array = new JSONArray();
		for (MessageCapacityTest t : tests) {
			JSONObject test = new JSONObject();
			// The keys written here match the ones parseJSON reads, so a saved file loads back
			// into the same tests.
			test.put("interval", t.getFrequencyCol());
			test.put("dataSize", t.getDataSize());
			test.put("channel", t.getChannel());
			if (t.getEndDevice() != null) {
				test.put("device", DatatypeConverter.printHexBinary(t.getEndDevice().getUuid()));
			}
			if (t.getTotal() != null) {
				test.put("total", t.getTotal());
			}
			array.add(test);
		}
		JSONObject root = new JSONObject();
		root.put("tests", array);
		// FileWriter replaces any existing file at path and encodes with the platform default
		// charset.
		try (Writer writer = new FileWriter(path)) {
			root.writeJSONString(writer);
		}
	}
}
