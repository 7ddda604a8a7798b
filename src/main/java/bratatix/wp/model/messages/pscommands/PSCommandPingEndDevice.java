package bratatix.wp.model.messages.pscommands;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.messages.PSPong;

/**
 * Pings one end device. Arguments: uuid(16), dataSize(2). The base station answers with a
 * command response, then a pong whose pingId is this message's id.
 */
public class PSCommandPingEndDevice extends PSCommand {

	public static final short CODE = 0x17;

	private final byte[] uuid;
	private final int dataSize;
	private PSPong pong = null;

	public PSCommandPingEndDevice(PSCommandDelegate delegate, byte[] uuid, int dataSize) {
		super(delegate, CODE, "Ping end device");
		this.uuid = uuid;
		this.dataSize = dataSize;
	}

	@Override
	protected byte[] getArguments() {
		return arguments(18).put(uuid).putShort((short) dataSize).array();
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(uuid) + ", " + dataSize + " bytes";
	}

	public byte[] getUuid() {
		return uuid;
	}

	/**
	 * The pong that answered, with its roundtrip delay; null until it arrives.
	 */
	synchronized public PSPong getPong() {
		return pong;
	}

	synchronized public void setPong(PSPong pong) {
		this.pong = pong;
	}
}
