package bratatix.wp.model.devices;

/**
 * System information block 0, with SIB1 when present. On the wire: frame_duration(2), sib1_ind(2),
 * even_ra_mcs(2), odd_ra_mcs(2), sib1 present(1), then SIB1 (see UUSIB1).
 */
public class UUSIB0 {

	/**
	 * Random-access MCS values allowed in even / odd frames: indices into MCSSetting.UL_MCS_NAMES,
	 * the wide-band ones in even frames, the narrow-band ones in odd frames.
	 */
	public static final int[] EVEN_RA_MCS_VALID_VALUES = { 0, 1, 2, 3 };
	public static final int[] ODD_RA_MCS_VALID_VALUES = { 4, 5 };

	private final short frame_duration;
	private final short sib1_ind;
	private final short even_ra_mcs;
	private final short odd_ra_mcs;
	private final UUSIB1 sib1;

	/**
	 * sib1 may be null (no SIB1).
	 */
	public UUSIB0(short frame_duration, short sib1_ind, short even_ra_mcs, short odd_ra_mcs, UUSIB1 sib1) {
		this.frame_duration = frame_duration;
		this.sib1_ind = sib1_ind;
		this.even_ra_mcs = even_ra_mcs;
		this.odd_ra_mcs = odd_ra_mcs;
		this.sib1 = sib1;
	}

	public short getFrame_duration() { return frame_duration; }
	public short getSib1_ind() { return sib1_ind; }
	public short getEven_ra_mcs() { return even_ra_mcs; }
	public short getOdd_ra_mcs() { return odd_ra_mcs; }
	public boolean isSib1_present() { return sib1 != null; }
	public UUSIB1 getSib1() { return sib1; }
}
