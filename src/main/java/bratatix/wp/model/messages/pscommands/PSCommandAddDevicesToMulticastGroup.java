/*
 * Builds the command that adds end devices to multicast groups, given as a map from group id to
 * device uuid bytes. Its arguments and history text come from PSCommandSetMulticastGroups' shared
 * helpers, so a change there changes this command too.
 */
package bratatix.wp.model.messages.pscommands;

import java.util.List;
import java.util.Map;

/**
 * Add devices to multicast groups, in the layout of PSCommandSetMulticastGroups.
 */
public class PSCommandAddDevicesToMulticastGroup extends PSCommand {

	public static final short CODE = 0x0C;

	private final Map<Integer, List<byte[]>> groups;

	public PSCommandAddDevicesToMulticastGroup(Map<Integer, List<byte[]>> groups, PSCommandDelegate delegate) {
		super(delegate, CODE, "Add devices to multicast group");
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
