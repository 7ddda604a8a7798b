/*
 * Builds the set-base-channel command, which holds the channel as a short and sends it as the
 * command's only argument.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Sets the base channel. Arguments: channel(2).
 */
public class PSCommandSetBaseChannel extends PSCommand {

	public static final short CODE = 0x02;

	private final short channel;

	public PSCommandSetBaseChannel(short channel, PSCommandDelegate delegate) {
		super(delegate, CODE, "Set base channel");
		this.channel = channel;
	}

	@Override
	protected byte[] getArguments() {
		// The channel goes out as two little-endian bytes, so channel 300 is sent as 2C 01.
		return arguments(2).putShort(channel).array();
	}

	@Override
	public String getContentString() {
		return "Channel " + channel;
	}

	public short getChannel() {
		return channel;
	}
}
