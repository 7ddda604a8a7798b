/*
 * Builds the remove-from-blacklist command. Its arguments and history text come from
 * PSCommandBlacklistChannels' helpers, so it shares that command's channel layout and differs only
 * in its command code.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Takes channels off the blacklist. Arguments: count(2), channels(2 each).
 */
public class PSCommandRemoveBlacklistChannel extends PSCommand {

	public static final short CODE = 0x05;

	private final int[] channel;

	public PSCommandRemoveBlacklistChannel(int[] channel, PSCommandDelegate delegate) {
		super(delegate, CODE, "Remove blacklisted channels");
		this.channel = channel;
	}

	@Override
	protected byte[] getArguments() {
		return PSCommandBlacklistChannels.channelsArguments(channel);
	}

	@Override
	public String getContentString() {
		return PSCommandBlacklistChannels.channelsString(channel);
	}

	public int[] getChannel() {
		return channel;
	}
}
