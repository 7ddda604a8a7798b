/*
 * Rebuilds a SIB0 from a successful response. The payload holds four shorts and then a presence
 * byte. When that byte is nonzero, three SIB1 shorts and a counted list of channel shorts follow,
 * and they become the SIB1 held by the SIB0.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;

/**
 * Payload: the SIB in the layout of PSCommandSetSIB0and1.
 */
public class PSCommandResponseReadSIB extends PSCommandResponse {

	private UUSIB0 sib0;

	public PSCommandResponseReadSIB(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			ByteBuffer buffer = payloadBuffer();
			short frameDuration = buffer.getShort();
			short sib1Ind = buffer.getShort();
			short evenRaMcs = buffer.getShort();
			short oddRaMcs = buffer.getShort();
			UUSIB1 sib1 = null;
			// A zero byte means no SIB1 fields follow, and the SIB0 is built with a null SIB1.
			if (buffer.get() != 0) {
				short firstCh = buffer.getShort();
				short spacing = buffer.getShort();
				short chNb = buffer.getShort();
				// The list length is read unsigned, and the same length is passed to UUSIB1 as its
				// count, e.g. 3 entries give count 3.
				short[] list = new short[0xFFFF & buffer.getShort()];
				for (int i = 0; i < list.length; i++) {
					list[i] = buffer.getShort();
				}
				sib1 = new UUSIB1(firstCh, spacing, chNb, (short) list.length, list);
			}
			sib0 = new UUSIB0(frameDuration, sib1Ind, evenRaMcs, oddRaMcs, sib1);
		}
	}

	public UUSIB0 getSib0() {
		return sib0;
	}
}
