/*
 * Keeps what the tool knows about one end device, all set from outside through setters: name,
 * index, status code, counters, timestamps, RSSI, MCS and schedule-transfer values. Identity rests
 * only on the uuid bytes, because equals and hashCode compare array contents. Two instances built
 * from separate arrays with the same bytes therefore act as one key in a hash map.
 */
package bratatix.wp.model.devices;

import java.util.Arrays;
import java.util.Date;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.devices.mcs.MCSSetting;

/**
 * An end device, identified by its 16-byte uuid; equal devices have equal uuid bytes.
 */
public class UUEndDevice {

	/** The status code the views show while the device is marked inactive. */
	public static final byte STATUS_INACTIVE = -1;

	/**
	 * The array is stored as given, not copied. equals and hashCode read it, so its bytes must not
	 * change while the device is a map key.
	 */
	private final byte[] uuid;
	private String name;
	private Integer idx;
	private byte status;
	private long uplinksCounter;
	private long downlinksCounter;
	/**
	 * Set once when this object is built, so it records when the tool created the entry, not a
	 * time the device reports.
	 */
	private final Date dateAdded = new Date();
	private Date lastUplinkDate;
	private Date lastActivity;
	private Short registrationRssi;
	private Short lastUplinkRssi;
	private MCSSetting mcsSetting;
	private Byte ulMcs;
	private Byte dlMcs;
	private Byte scheduleTransferFlag;
	private Integer scheduleTransferWindow;
	private Integer scheduleTransferInterval;
	private boolean inactive;
	private Date lastPingSent;

	public UUEndDevice(byte[] uuid) {
		this.uuid = uuid;
	}

	/**
	 * Status codes as the views use them; other codes read "Unknown (code)".
	 */
	public static String getStringForStatus(byte status) {
		// STATUS_INACTIVE is a compile-time constant, so it can be a case label. A code such as 4
		// falls to the default and reads "Unknown (4)".
		switch (status) {
		case STATUS_INACTIVE: return "Inactive";
		case 0: return "Unknown";
		case 1: return "Registered";
		case 2: return "Connected";
		case 3: return "Disconnected";
		case 6: return "Registered (roaming)";
		default: return "Unknown (" + status + ")";
		}
	}

	public byte[] getUuid() { return uuid; }
	public String getUUIDString() { return DatatypeConverter.printHexBinary(uuid); }
	/** The name if set, else the hex uuid. */
	public String getName() { return name != null ? name : getUUIDString(); }
	public void setName(String name) { this.name = name; }
	public Integer getIdx() { return idx; }
	public void setIdx(Integer idx) { this.idx = idx; }
	public byte getStatus() { return status; }
	public void setStatus(byte status) { this.status = status; }
	public Long getUplinksCounter() { return uplinksCounter; }
	public Long getDownlinksCounter() { return downlinksCounter; }
	/**
	 * Synchronized so that increments from several threads are not lost, since ++ on a long is not
	 * atomic.
	 */
	public synchronized void incrementUplinksCounter() { uplinksCounter++; }
	public synchronized void incrementDownlinksCounter() { downlinksCounter++; }
	public Date getDateAdded() { return dateAdded; }
	public Date getLastUplinkDate() { return lastUplinkDate; }
	public void setLastUplinkDate(Date lastUplinkDate) { this.lastUplinkDate = lastUplinkDate; }
	public Date getLastActivity() { return lastActivity; }
	public void setLastActivity(Date lastActivity) { this.lastActivity = lastActivity; }
	public Short getRegistrationRssi() { return registrationRssi; }
	public void setRegistrationRssi(Short registrationRssi) { this.registrationRssi = registrationRssi; }
	public Short getLastUplinkRssi() { return lastUplinkRssi; }
	public void setLastUplinkRssi(Short lastUplinkRssi) { this.lastUplinkRssi = lastUplinkRssi; }
	public MCSSetting getMCSSetting() { return mcsSetting; }
	public void setMCSSetting(MCSSetting mcsSetting) { this.mcsSetting = mcsSetting; }
	public Byte getUlMcs() { return ulMcs; }
	public Byte getDlMcs() { return dlMcs; }

	/**
	 * Sets both values together; until the first call, getUlMcs and getDlMcs return null.
	 */
	public void setMcsValues(byte ulMcs, byte dlMcs) {
		this.ulMcs = ulMcs;
		this.dlMcs = dlMcs;
	}

	/**
	 * The three schedule-transfer getters return null until this is first called.
	 */
	public void setScheduleTransfer(byte flag, int window, int interval) {
		scheduleTransferFlag = flag;
		scheduleTransferWindow = window;
		scheduleTransferInterval = interval;
	}

	public Byte getScheduleTransferFlag() { return scheduleTransferFlag; }
	public Integer getScheduleTransferWindow() { return scheduleTransferWindow; }
	public Integer getScheduleTransferInterval() { return scheduleTransferInterval; }
	public boolean isInactive() { return inactive; }
	public void setInactive(boolean inactive) { this.inactive = inactive; }
	public Date getLastPingSent() { return lastPingSent; }
	public void setLastPingSent(Date lastPingSent) { this.lastPingSent = lastPingSent; }

	@Override
	public boolean equals(Object o) {
		// Compares contents rather than array identity. A device from
		// DevicesStorage.getOrAddDevice therefore equals one built from a fresh array holding the
		// same bytes.
		return o instanceof UUEndDevice && Arrays.equals(uuid, ((UUEndDevice) o).uuid);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal uuid bytes give equal hashes, as the keys of MulticastGroup's map
		// require.
		return Arrays.hashCode(uuid);
	}

	@Override
	public String toString() {
		// Delegates to getName, so a device shows its name, or its hex uuid when no name is set.
		return getName();
	}
}
