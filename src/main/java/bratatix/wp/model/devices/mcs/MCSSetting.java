/*
 * Holds an end device's uplink and downlink MCS masks and turns each one into a list of allowed
 * MCS indices. Entry i of each name list names MCS i, so an index can be used to look up its
 * label.
 */
package bratatix.wp.model.devices.mcs;

import java.util.ArrayList;
import java.util.List;

/**
 * The MCS an end device may use, as bit masks: bit i set = MCS i allowed.
 */
public class MCSSetting {

	public static final List<String> DL_MCS_NAMES = List.of("MCS0 50 Kbps", "MCS1 100 Kbps", "MCS2 200 Kbps", "MCS3 400 Kbps");
	public static final List<String> DL_MCS_NAMES_SHORT = List.of("50", "100", "200", "400");
	/** The first four are wide-band, the rest narrow-band (NB). */
	public static final List<String> UL_MCS_NAMES = List.of("MCS0 50 Kbps", "MCS1 100 Kbps", "MCS2 200 Kbps",
			"MCS3 400 Kbps", "MCS4 NB 10 Kbps", "MCS5 NB 25 Kbps");
	public static final List<String> UL_MCS_NAMES_SHORT = List.of("50", "100", "200", "400", "NB 10", "NB 25");

	private final short uplinkMcsFlags;
	private final short downlinkMcsFlags;

	public MCSSetting(short uplinkMcsFlags, short downlinkMcsFlags) {
		this.uplinkMcsFlags = uplinkMcsFlags;
		this.downlinkMcsFlags = downlinkMcsFlags;
	}

	public short getUplinkMcsFlags() { return uplinkMcsFlags; }
	public short getDownlinkMcsFlags() { return downlinkMcsFlags; }

	public List<Integer> getIndexesULMCSAvailable() {
		return setBits(uplinkMcsFlags);
	}

	public List<Integer> getIndexesDLMCSAvailable() {
		return setBits(downlinkMcsFlags);
	}

	/**
	 * Tests bits 0 to 15 from low to high, so the indices come out in ascending order; for
	 * example, flags 0x0005 give [0, 2]. The shift acts on the sign-extended short, but only bits
	 * 0 to 15 are read, so 0x8005 gives [0, 2, 15].
	 */
	private static List<Integer> setBits(short flags) {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			if ((flags >> i & 1) != 0) {
				indexes.add(i);
			}
		}
		return indexes;
	}
}
