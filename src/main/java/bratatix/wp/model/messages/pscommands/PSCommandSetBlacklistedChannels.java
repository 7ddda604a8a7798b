/*
 * Builds the command that replaces the whole channel blacklist. Its arguments and history text
 * come from PSCommandBlacklistChannels' helpers, so it shares the count-then-channels layout of
 * the add and remove commands.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Replaces the whole blacklist. Arguments: count(2), channels(2 each).
 */
public class PSCommandSetBlacklistedChannels extends PSCommand {

	public static final short CODE = 0x06;

	private final int[] channels;

	public PSCommandSetBlacklistedChannels(int[] channels, PSCommandDelegate delegate) {
		super(delegate, CODE, "Set blacklisted channels");
		this.channels = channels;
	}

	@Override
	protected byte[] getArguments() {
		return PSCommandBlacklistChannels.channelsArguments(channels);
	}

	@Override
	public String getContentString() {
		return PSCommandBlacklistChannels.channelsString(channels);
	}
}
