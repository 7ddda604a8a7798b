package bratatix.wp.model.devices;

/**
 * System information block 1, the channel hopping. On the wire: hop_first_ch(2), hop_ch_spacing(2),
 * hop_ch_nb(2), hop_ch_list count(2), then the channels (2 each).
 */
public class UUSIB1 {

	private final short hop_first_ch;
	private final short hop_ch_spacing;
	private final short hop_ch_nb;
	private final short[] hop_ch_list;

	/**
	 * hop_ch_list_nb is the list's length, which the wire takes from the list itself.
	 */
	public UUSIB1(short hop_first_ch, short hop_ch_spacing, short hop_ch_nb, short hop_ch_list_nb, short[] hop_ch_list) {
		this.hop_first_ch = hop_first_ch;
		this.hop_ch_spacing = hop_ch_spacing;
		this.hop_ch_nb = hop_ch_nb;
		this.hop_ch_list = hop_ch_list;
	}

	public short getHop_first_ch() { return hop_first_ch; }
	public short getHop_ch_spacing() { return hop_ch_spacing; }
	public short getHop_ch_nb() { return hop_ch_nb; }
	public short[] getHop_ch_list() { return hop_ch_list; }
}
