/*
 * Builds the command that removes end devices from multicast groups, given as a map from group id
 * to device uuids. It uses PSCommandSetMulticastGroups' shared helpers for its arguments and
 * history text, so it follows any change made to that layout.
 */
package bratatix.wp.model.messages.pscommands;

import java.util.List;
import java.util.Map;

/**
 * Remove devices from multicast groups, in the layout of PSCommandSetMulticastGroups.
 */
public class PSCommandRemoveDevicesFromMulticastGroup extends PSCommand {

	public static final short CODE = 0x0D;

	private final Map<Integer, List<byte[]>> groups;

	public PSCommandRemoveDevicesFromMulticastGroup(Map<Integer, List<byte[]>> groups, PSCommandDelegate delegate) {
		super(delegate, CODE, "Remove devices from multicast group");
		this.groups = groups;
	}

	@Override
	protected byte[] getArguments() {
		return PSCommandSetMulticastGroups.groupsArguments(groups);
	}

	@Override
	public String getContentString() {
		return PSCommandSetMulticastGroups.groupsString(groups);
	}
}
