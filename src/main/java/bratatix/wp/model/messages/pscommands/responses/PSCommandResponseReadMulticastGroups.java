package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payload: group count(2), then the groups as loadMulticastGroupsFromData reads them.
 */
public class PSCommandResponseReadMulticastGroups extends PSCommandResponse {

	private final HashMap<Integer, List<byte[]>> multicastGroups = new HashMap<>();
	private final HashMap<Integer, List<Byte>> devicesStatus = new HashMap<>();

	public PSCommandResponseReadMulticastGroups(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			ByteBuffer buffer = payloadBuffer();
			loadMulticastGroupsFromData(buffer, 0xFFFF & buffer.getShort(), multicastGroups, devicesStatus);
		}
	}

	/**
	 * Reads groupsCount groups into the maps: per group id(2), device count(2), then per device
	 * uuid(16) and status(1). Too few bytes throw BufferUnderflowException.
	 */
	public static void loadMulticastGroupsFromData(ByteBuffer buffer, int groupsCount,
			Map<Integer, List<byte[]>> groups, Map<Integer, List<Byte>> status) {
		for (int i = 0; i < groupsCount; i++) {
			int groupId = 0xFFFF & buffer.getShort();
			int count = 0xFFFF & buffer.getShort();
			List<byte[]> devices = new ArrayList<>();
			List<Byte> states = new ArrayList<>();
			for (int j = 0; j < count; j++) {
				byte[] uuid = new byte[16];
				buffer.get(uuid);
				devices.add(uuid);
				states.add(buffer.get());
			}
			groups.put(groupId, devices);
			status.put(groupId, states);
		}
	}

	public HashMap<Integer, List<byte[]>> getMulticastGroups() {
		return multicastGroups;
	}

	public HashMap<Integer, List<Byte>> getDevicesStatusInMulticastGroups() {
		return devicesStatus;
	}
}
