package bratatix.wp.controller;

import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.opencsv.CSVReader;

/**
 * Names and table indices of end devices, read from a CSV file of "hexUuid,name,idx" lines (name
 * and idx may be empty). A missing or unreadable file means no names; an idx that is not a number
 * is ignored.
 */
public class EndDeviceNameAndIdxManager {

	private static final EndDeviceNameAndIdxManager INSTANCE = new EndDeviceNameAndIdxManager();

	private final Map<String, String> names = new ConcurrentHashMap<>();
	private final Map<String, Integer> indexes = new ConcurrentHashMap<>();
	private int maxIndex = -1;

	private EndDeviceNameAndIdxManager() {
	}

	public static EndDeviceNameAndIdxManager getInstance() {
		return INSTANCE;
	}

	public synchronized void loadNamesFromPath(String path) {
		names.clear();
		indexes.clear();
		maxIndex = -1;
		try (CSVReader reader = new CSVReader(new FileReader(path))) {
			String[] row;
			while ((row = reader.readNext()) != null) {
				String uuid = row[0].trim().toUpperCase();
				if (uuid.isEmpty()) {
					continue;
				}
				if (row.length > 1 && !row[1].isBlank()) {
					names.put(uuid, row[1].trim());
				}
				if (row.length > 2) {
					try {
						int idx = Integer.parseInt(row[2].trim());
						indexes.put(uuid, idx);
						maxIndex = Math.max(maxIndex, idx);
					} catch (NumberFormatException e) {
						// no index
					}
				}
			}
		} catch (Exception e) {
			// no (more) names
		}
	}

	/**
	 * The name for a uuid in hex (either case), or null.
	 */
	public String getNameForUUID(String hexUuid) {
		return names.get(hexUuid.toUpperCase());
	}

	/**
	 * Indices by upper-case hex uuid.
	 */
	public Map<String, Integer> getDevicesAndIndexes() {
		return indexes;
	}

	/**
	 * The highest index read, -1 when none.
	 */
	public synchronized int getMaxIndex() {
		return maxIndex;
	}
}
