/*
 * Checks that MCSSetting turns each set bit of its uplink and downlink masks into an allowed-index
 * list, lowest bit first, and that the name lists have the sizes a view relies on.
 */
package bratatix.wp.model.devices.mcs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class MCSSettingTest {

	@Test
	void flagBitsAreAllowedIndexes() {
		// 0b110 sets bits 1 and 2. 0x8001 sets bits 0 and 15, and bit 15 is the sign bit of the
		// short.
		MCSSetting s = new MCSSetting((short) 0b110, (short) 0x8001);
		assertEquals(List.of(1, 2), s.getIndexesULMCSAvailable());
		assertEquals(List.of(0, 15), s.getIndexesDLMCSAvailable());
		assertEquals(List.of(), new MCSSetting((short) 0, (short) 0).getIndexesDLMCSAvailable());
		// MCSViewController splits the uplink names at 4 and needs a short name per name
		assertTrue(MCSSetting.UL_MCS_NAMES.size() > 4);
		assertEquals(MCSSetting.UL_MCS_NAMES.size(), MCSSetting.UL_MCS_NAMES_SHORT.size());
		assertEquals(MCSSetting.DL_MCS_NAMES.size(), MCSSetting.DL_MCS_NAMES_SHORT.size());
	}
}
