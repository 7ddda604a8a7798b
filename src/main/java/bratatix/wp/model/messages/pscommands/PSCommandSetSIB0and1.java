/*
 * Builds the command that writes SIB0, and SIB1 only when SIB0 marks it present. All fields are
 * read from the given UUSIB0 each time the arguments are built.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;

import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;

/**
 * Writes SIB0 and, when present, SIB1. Arguments: frame_duration(2), sib1_ind(2),
 * even_ra_mcs(2), odd_ra_mcs(2), sib1 present(1), then for SIB1 hop_first_ch(2),
 * hop_ch_spacing(2), hop_ch_nb(2), hop_ch_list count(2), channels(2 each).
 */
public class PSCommandSetSIB0and1 extends PSCommand {

	public static final short CODE = 0x0F;

	private final UUSIB0 sib0;

	public PSCommandSetSIB0and1(PSCommandDelegate delegate, UUSIB0 sib0) {
		super(delegate, CODE, "Set SIB0 and SIB1");
		this.sib0 = sib0;
	}

	@Override
	protected byte[] getArguments() {
		// A SIB1 is sent only when isSib1_present() is true. A present flag with a null getSib1()
		// still sends the present byte as 0 and no SIB1 fields.
		UUSIB1 sib1 = sib0.isSib1_present() ? sib0.getSib1() : null;
		short[] list = sib1 == null ? new short[0] : sib1.getHop_ch_list();
		// SIB0 and the present byte take 9 bytes, SIB1 adds 8 for its four shorts plus 2 per hop
		// channel, so a SIB1 with three channels gives 9 + 8 + 6 = 23 bytes.
		ByteBuffer buffer = arguments(9 + (sib1 == null ? 0 : 8 + 2 * list.length))
				.putShort(sib0.getFrame_duration()).putShort(sib0.getSib1_ind())
				.putShort(sib0.getEven_ra_mcs()).putShort(sib0.getOdd_ra_mcs()).put((byte) (sib1 == null ? 0 : 1));
		if (sib1 != null) {
			buffer.putShort(sib1.getHop_first_ch()).putShort(sib1.getHop_ch_spacing())
					.putShort(sib1.getHop_ch_nb()).putShort((short) list.length);
			for (short c : list) {
				buffer.putShort(c);
			}
		}
		return buffer.array();
	}

	@Override
	public String getContentString() {
		return "Frame duration " + sib0.getFrame_duration() + (sib0.isSib1_present() ? ", with SIB1" : "");
	}

	public UUSIB0 getSib0() {
		return sib0;
	}
}
