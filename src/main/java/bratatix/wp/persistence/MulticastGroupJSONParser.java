/*
 * Loads and saves multicast group membership as JSON. parseJSON maps each group id to the list of
 * member uuids decoded from hex, and turns any parse or structure error into IOException.
 * multicastGroupsToFile writes each group's id and the uuid strings of the devices that key its
 * device map, encoded as UTF-8.
 */
package bratatix.wp.persistence;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;

/**
 * Multicast groups in a JSON file:
 * {"multicastGroups":[{"groupId":1,"devices":["hex uuid",...]},...]}
 */
public class MulticastGroupJSONParser {

	/**
	 * Group id to member uuids. Any malformed content throws IOException.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Integer, List<byte[]>> parseJSON(Reader reader) throws IOException {
		Map<Integer, List<byte[]>> groups = new HashMap<>();
		try {
			JSONObject root = (JSONObject) new JSONParser().parse(reader);
			// A missing key or a wrong type throws NullPointerException or ClassCastException, and
			// the RuntimeException catch converts it.
			for (Object g : (JSONArray) root.get("multicastGroups")) {
				JSONObject group = (JSONObject) g;
				List<byte[]> devices = new ArrayList<>();
				for (Object d : (JSONArray) group.get("devices")) {
					devices.add(DatatypeConverter.parseHexBinary((String) d));
				}
				// groupId must be a whole number because json-simple reads those as Long; 3.0
				// arrives as a Double and fails the cast. A repeated groupId replaces the earlier
				// entry's devices.
				groups.put(((Long) group.get("groupId")).intValue(), devices);
			}
		} catch (ParseException | RuntimeException e) {
			throw new IOException("Malformed multicast groups file", e);
		}
		return groups;
	}

	@SuppressWarnings("unchecked")
	public static void multicastGroupsToFile(Collection<MulticastGroup> groups, String path) throws IOException {
		JSONArray array = new JSONArray();
		for (MulticastGroup group : groups) {
			JSONArray devices = new JSONArray();
			// Only the keys of getDevices() are saved, in that map's iteration order; its values
			// are not written.
			for (UUEndDevice device : group.getDevices().keySet()) {
				devices.add(device.getUUIDString());
			}
			JSONObject jGroup = new JSONObject();
			jGroup.put("groupId", group.getGroupId());
			jGroup.put("devices", devices);
			array.add(jGroup);
		}
		JSONObject root = new JSONObject();
		root.put("multicastGroups", array);
		// Encodes as UTF-8 explicitly and replaces any existing file at path.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			root.writeJSONString(writer);
		}
	}
}
