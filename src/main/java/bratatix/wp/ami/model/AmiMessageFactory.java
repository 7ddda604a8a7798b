package bratatix.wp.ami.model;

import bratatix.wp.model.messages.PSUplink;

/**
 * Reads the AMI message an end device's uplink carries (layout in AMIMessage).
 */
public class AmiMessageFactory {

	/** The uplink's AMI message, or null when its data is shorter than a message id and subtype. */
	public static AMIMessage createAmiMessage(PSUplink uplink) {
		byte[] data = uplink.getApplicationData();
		return data != null && data.length >= 2 ? new AMIMessage(data, AMIMessage.Direction.in) : null;
	}
}
