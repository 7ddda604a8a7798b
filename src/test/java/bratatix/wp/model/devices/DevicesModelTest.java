/*
 * Exercises the device model: the inclusive 0..10000 base-channel check, the SIB0 flag that
 * follows whether a UUSIB1 is passed, the DevicesStorage singleton that keys end devices by UUID
 * byte content, status names, and per-status counts in a multicast group. DevicesStorage is shared
 * by the whole process, so the storage test clears it both before and after its checks.
 */
package bratatix.wp.model.devices;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DevicesModelTest {

	/**
	 * Builds a 16-byte UUID that is zero except for its last byte, so uuid(1) prints as thirty-one
	 * zeros and then 1, and different arguments give distinct devices.
	 */
	static byte[] uuid(int last) {
		byte[] u = new byte[16];
		u[15] = (byte) last;
		return u;
	}

	@Test
	void baseChannelRange() {
		assertTrue(UUBaseStation.validateBaseChannel((short) 0));
		assertTrue(UUBaseStation.validateBaseChannel((short) 10000));
		assertFalse(UUBaseStation.validateBaseChannel((short) -1));
		assertFalse(UUBaseStation.validateBaseChannel((short) 10001));
	}

	@Test
	void sib1PresentOnlyWithSib1() {
		UUSIB1 sib1 = new UUSIB1((short) 1, (short) 2, (short) 3, (short) 0, new short[0]);
		assertTrue(new UUSIB0((short) 0, (short) -1, (short) 0, (short) 4, sib1).isSib1_present());
		assertFalse(new UUSIB0((short) 0, (short) -1, (short) 0, (short) 4, null).isSib1_present());
	}

	@Test
	void storageKeysByUuidContentAndIteratesWhileAdding() {
		DevicesStorage storage = DevicesStorage.getInstance();
		storage.clear();
		UUEndDevice d = storage.getOrAddDevice(uuid(1));
		// A second call with an equal but separate array returns the same device, which shows that
		// lookup compares array contents rather than references.
		assertSame(d, storage.getOrAddDevice(uuid(1)));
		assertSame(d, storage.getDevice(uuid(1)));
		assertNull(storage.getDevice(uuid(2)));
		assertEquals(new UUEndDevice(uuid(1)), d);
		assertEquals(new UUEndDevice(uuid(1)).hashCode(), d.hashCode());
		// With no name set, toString gives the UUID as hex; once setName has been called, the name
		// is shown instead.
		assertEquals("00000000000000000000000000000001", d.toString());
		d.setName("meter");
		assertEquals("meter", d.toString());
		// The test passes only if adding devices while iterating over getDevices does not throw.
		// Only "at least two" is asserted, because whether the loop also visits its own additions
		// is left open.
		for (UUEndDevice ed : storage.getDevices()) {
			storage.getOrAddDevice(uuid(ed.getUuid()[15] + 10));
		}
		assertTrue(storage.getDevices().size() >= 2);
		storage.clear();
		assertTrue(storage.getDevices().isEmpty());
	}

	@Test
	void statusNamesAndGroupCounts() {
		assertEquals("Connected", UUEndDevice.getStringForStatus((byte) 2));
		assertEquals("Unknown (9)", UUEndDevice.getStringForStatus((byte) 9));
		MulticastGroup g = new MulticastGroup(7);
		g.getDevices().put(new UUEndDevice(uuid(1)), (byte) 2);
		g.getDevices().put(new UUEndDevice(uuid(2)), (byte) 2);
		g.getDevices().put(new UUEndDevice(uuid(3)), (byte) 1);
		// Counts the devices whose status byte equals the argument: two of the three have status
		// 2, and none have status 3.
		assertEquals(2L, g.getStatusCount((byte) 2));
		assertEquals(0L, g.getStatusCount((byte) 3));
		assertEquals(3, g.getTotalDevices());
		assertEquals("Joined", MulticastGroup.getNameForStatus((byte) 2));
		assertEquals("Unknown", MulticastGroup.getNameForStatus((byte) -1));
	}
}
