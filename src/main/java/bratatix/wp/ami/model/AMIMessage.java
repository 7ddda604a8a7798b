package bratatix.wp.ami.model;

import bratatix.utils.DatatypeConverter;

/**
 * An AMI message, the application data of a downlink to or an uplink from an end device.
 * Payload layout: byte 0 message id, byte 1 subtype, then the message's data. In a test the
 * direction says whether the tool sends it (out) or waits for it (in); an expected message may
 * be the message id alone, and then any subtype matches.
 */
public class AMIMessage {

	public enum Direction { in, out }

	private final byte messageId;
	private final Byte messageSubType;
	private final byte[] payload;
	private final Direction direction;

	/** Takes the id and subtype from the payload; a null payload (nothing to send) has neither. */
	public AMIMessage(byte[] payload, Direction direction) {
		this.payload = payload;
		this.direction = direction;
		messageId = payload != null && payload.length > 0 ? payload[0] : 0;
		messageSubType = payload != null && payload.length > 1 ? payload[1] : null;
	}

	public byte getMessageId() { return messageId; }
	public Byte getMessageSubType() { return messageSubType; }
	public byte[] getPayload() { return payload; }
	public Direction getDirection() { return direction; }

	/** True when other has this id, and this subtype if this one has one. */
	public boolean matches(AMIMessage other) {
		return other != null && other.messageId == messageId
				&& (messageSubType == null || messageSubType.equals(other.messageSubType));
	}

	@Override
	public String toString() {
		return payload == null ? "" : DatatypeConverter.printHexBinary(payload);
	}
}
