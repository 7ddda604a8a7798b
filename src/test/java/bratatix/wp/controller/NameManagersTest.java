/*
 * Feeds temporary CSV files to the singletons BaseStationNameManager and
 * EndDeviceNameAndIdxManager and checks the names and indexes they build, then checks that
 * DevicesController gives those names and indices to devices it creates. After each test, both
 * managers load a file that does not exist, which the tests show leaves them empty, and device
 * storage is cleared.
 */
package bratatix.wp.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;

/** bs_names.csv and ed_names.csv, and the names and indices they give devices. */
class NameManagersTest {

	static final String A = "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1", B = "B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2",
			C = "C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3", D = "D4D4D4D4D4D4D4D4D4D4D4D4D4D4D4D4";

	@AfterEach
	void forgetNames() {
		BaseStationNameManager.getInstance().loadNamesFromPath("no-such-file.csv");
		EndDeviceNameAndIdxManager.getInstance().loadNamesFromPath("no-such-file.csv");
		DevicesStorage.getInstance().clear();
	}

	@Test
	void baseStationNames(@TempDir Path dir) throws Exception {
		BaseStationNameManager m = BaseStationNameManager.getInstance();
		// "ABCD," has an empty name and gives null; the blank line is skipped; " Roof " is
		// trimmed; and lookups ignore case, so "beef" is found as "BEEF".
		m.loadNamesFromPath(Files.writeString(dir.resolve("bs_names.csv"), "0201,North mast\nABCD,\n\nbeef, Roof \n").toString());
		assertEquals("North mast", m.getNameForUUID("0201"));
		assertEquals("Roof", m.getNameForUUID("BEEF"));
		assertNull(m.getNameForUUID("abcd"));
		// A missing file drops the names loaded before instead of keeping them.
		m.loadNamesFromPath(dir.resolve("missing.csv").toString());
		assertNull(m.getNameForUUID("0201"));
	}

	@Test
	void endDeviceNamesAndIndexesReachDevices(@TempDir Path dir) throws Exception {
		EndDeviceNameAndIdxManager m = EndDeviceNameAndIdxManager.getInstance();
		m.loadNamesFromPath(Files.writeString(dir.resolve("ed_names.csv"),
				A + ",Meter,3\n" + B + ",,x\n" + C.toLowerCase() + ",Sensor\n" + D + ",,7\n,Orphan,9\n").toString());
		assertEquals(Map.of(A, 3, D, 7), m.getDevicesAndIndexes());
		assertEquals(7, m.getMaxIndex());
		assertNull(m.getNameForUUID(B));
		DevicesStorage.getInstance().clear();
		DevicesController dc = new DevicesController();
		dc.setIdxForEds(m.getDevicesAndIndexes(), m.getMaxIndex(), true);
		UUEndDevice meter = dc.device(DatatypeConverter.parseHexBinary(A));
		UUEndDevice sensor = dc.device(DatatypeConverter.parseHexBinary(C));
		assertEquals("Meter", meter.getName());
		assertEquals(3, meter.getIdx());
		assertEquals("Sensor", sensor.getName());
		// C had no index, so it gets max + 1 = 7 + 1 = 8. Its name is found even though the file
		// wrote its UUID in lower case.
		assertEquals(8, sensor.getIdx());
		m.loadNamesFromPath(dir.resolve("missing.csv").toString());
		assertTrue(m.getDevicesAndIndexes().isEmpty());
		// Once emptied, the largest index is -1, so the next device would get 0.
		assertEquals(-1, m.getMaxIndex());
		assertNull(m.getNameForUUID(A));
	}
}
