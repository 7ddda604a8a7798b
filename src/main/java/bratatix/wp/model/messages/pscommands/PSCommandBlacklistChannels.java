/*
 * Builds the add-to-blacklist command. Its package-level static helpers also write the channel
 * list and history text for the remove and replace blacklist commands, so a layout change here
 * changes all three.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Adds channels to the blacklist. Arguments: count(2), channels(2 each).
 */
public class PSCommandBlacklistChannels extends PSCommand {

	public static final short CODE = 0x04;

	private final int[] channel;

	public PSCommandBlacklistChannels(int[] channel, PSCommandDelegate delegate) {
		super(delegate, CODE, "Blacklist channels");
		this.channel = channel;
	}

	/**
	 * The channel-list layout the blacklist commands share.
	 */
	static byte[] channelsArguments(int[] channels) {
		// The buffer holds a two-byte count and then two bytes per channel, little-endian, so {11,
		// 12} gives 6 bytes: 02 00 0B 00 0C 00.
		ByteBuffer buffer = arguments(2 + 2 * channels.length).putShort((short) channels.length);
		for (int c : channels) {
			buffer.putShort((short) c);
		}
		return buffer.array();
	}

	static String channelsString(int[] channels) {
		return "Channels " + Arrays.toString(channels);
	}

	@Override
	protected byte[] getArguments() {
		return channelsArguments(channel);
	}

	@Override
	public String getContentString() {
		return channelsString(channel);
	}

	public int[] getChannel() {
		return channel;
	}
}
