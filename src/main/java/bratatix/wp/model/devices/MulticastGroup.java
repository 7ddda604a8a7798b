package bratatix.wp.model.devices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A multicast group and the status of each member device in it.
 */
public class MulticastGroup {

	/** Member status codes: 0 unknown, 1 joining, 2 joined, 3 leaving, 4 error. */
	private static final String[] STATUS_NAMES = { "Unknown", "Joining", "Joined", "Leaving", "Error" };

	private final int groupId;
	private final Map<UUEndDevice, Byte> devices = new ConcurrentHashMap<>();

	public MulticastGroup(int groupId) {
		this.groupId = groupId;
	}

	public static String getNameForStatus(byte status) {
		return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : STATUS_NAMES[0];
	}

	public int getGroupId() {
		return groupId;
	}

	public Map<UUEndDevice, Byte> getDevices() {
		return devices;
	}

	/**
	 * How many member devices have this status.
	 */
	public Long getStatusCount(byte status) {
		return devices.values().stream().filter(s -> s == status).count();
	}

	public Integer getTotalDevices() {
		return devices.size();
	}
}
