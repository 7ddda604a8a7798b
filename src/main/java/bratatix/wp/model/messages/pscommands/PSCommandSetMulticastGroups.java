/*
 * Builds the replace-multicast-groups command from a map of group id to uuid list. Its static
 * helpers also serve the add and remove device commands.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Replaces the multicast groups. Arguments: group count(2), per group id(2), device count(2),
 * device uuids(16 each).
 */
public class PSCommandSetMulticastGroups extends PSCommand {

	public static final short CODE = 0x0B;

	private final Map<Integer, List<byte[]>> groups;

	public PSCommandSetMulticastGroups(Map<Integer, List<byte[]>> groups, PSCommandDelegate delegate) {
		super(delegate, CODE, "Set multicast groups");
		this.groups = groups;
	}

	/**
	 * The group-list layout the multicast commands share.
	 */
	static byte[] groupsArguments(Map<Integer, List<byte[]>> groups) {
		// The size is computed first because the buffer is fixed: 2 bytes for the group count,
		// then 4 per group and 16 per device. One group of two devices needs 2 + 4 + 32 = 38
		// bytes.
		int size = 2;
		for (List<byte[]> devices : groups.values()) {
			size += 4 + 16 * devices.size();
		}
		ByteBuffer buffer = arguments(size).putShort((short) groups.size());
		groups.forEach((id, devices) -> {
			buffer.putShort(id.shortValue()).putShort((short) devices.size());
			// Each uuid is written as given, so it must be 16 bytes to match the computed size; a
			// longer one overflows the buffer.
			devices.forEach(buffer::put);
		});
		return buffer.array();
	}

	static String groupsString(Map<Integer, List<byte[]>> groups) {
		StringBuilder sb = new StringBuilder();
		groups.forEach((id, devices) -> sb.append(sb.length() > 0 ? ", " : "").append("Group ").append(id)
				.append(": ").append(devices.size()).append(" devices"));
		return sb.toString();
	}

	@Override
	protected byte[] getArguments() {
		return groupsArguments(groups);
	}

	@Override
	public String getContentString() {
		return groupsString(groups);
	}
}
