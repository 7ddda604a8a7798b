package bratatix.wp.controller;

import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.opencsv.CSVReader;

/**
 * Display names of base stations, read from a CSV file of "hexId,name" lines. A missing or
 * unreadable file means no names.
 */
public class BaseStationNameManager {

	private static final BaseStationNameManager INSTANCE = new BaseStationNameManager();

	private final Map<String, String> names = new ConcurrentHashMap<>();

	private BaseStationNameManager() {
	}

	public static BaseStationNameManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces the names with those of the file; lines without an id and a name are skipped.
	 */
	public void loadNamesFromPath(String path) {
		names.clear();
		try (CSVReader reader = new CSVReader(new FileReader(path))) {
			String[] row;
			while ((row = reader.readNext()) != null) {
				if (row.length >= 2 && !row[0].isBlank() && !row[1].isBlank()) {
					names.put(row[0].trim().toUpperCase(), row[1].trim());
				}
			}
		} catch (Exception e) {
			// no (more) names
		}
	}

	/**
	 * The name for an id in hex (either case), or null.
	 */
	public String getNameForUUID(String hexId) {
		return names.get(hexId.toUpperCase());
	}
}
