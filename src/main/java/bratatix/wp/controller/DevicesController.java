package bratatix.wp.controller;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSHardwareInfo;
import bratatix.wp.model.messages.PSMessageDeviceStatus;
import bratatix.wp.model.messages.PSMulticastNotification;
import bratatix.wp.model.messages.PSPong;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommandPingEndDevice;
import bratatix.wp.model.sdr.SDRParameter;

/**
 * What the tool knows of the base station (id, version, settings, multicast groups) and, through
 * DevicesStorage, of its end devices. MessageController feeds it the received messages.
 */
public class DevicesController {

	/** Defaults while no period or timeout is set, as the settings view shows them (ms). */
	public static final long DEFAULT_INACTIVE_PERIOD = 300000L;
	public static final long DEFAULT_PING_TIMEOUT = 60000L;
	private static final long TRACKING_TICK = 500L;

	private byte[] baseStationId = new byte[0];
	private byte[] bsVersion;
	private Date bsBuildDate;
	private String hardwareInfo;
	private Integer baseFrequency;
	private Integer runMode;
	private UUSIB0 sib = defaultSIB();
	private final List<Integer> blacklistedChannels = new CopyOnWriteArrayList<>();
	private final Map<Integer, MulticastGroup> multicastGroups = new ConcurrentHashMap<>();
	private final ArrayList<BSParameter> bsParameters = loadBSParameters();

	private Map<String, Integer> edIndexes;
	private int maxIdx;
	private int nextIdx;
	private boolean numberNewDevices;

	private Long inactivePeriod;
	private Long pingTimeout;
	private Timer inactiveTimer;

	public DevicesController() {
	}

	private static UUSIB0 defaultSIB() {
		return new UUSIB0((short) 0, (short) -1, (short) 0, (short) 0, null);
	}

	/**
	 * Reads bs_parameters.json, shipped next to this class: {"parameters":[{"idx", "name",
	 * "description", "category", "min", "max", "default"}, ...]}.
	 */
	private static ArrayList<BSParameter> loadBSParameters() {
		ArrayList<BSParameter> list = new ArrayList<>();
		try (Reader reader = new InputStreamReader(DevicesController.class.getResourceAsStream("bs_parameters.json"),
				StandardCharsets.UTF_8)) {
			JSONObject root = (JSONObject) new JSONParser().parse(reader);
			for (Object o : (JSONArray) root.get("parameters")) {
				JSONObject p = (JSONObject) o;
				Number def = (Number) p.get("default");
				list.add(new BSParameter(((Number) p.get("idx")).intValue(), (String) p.get("name"),
						(String) p.get("description"), (String) p.get("category"), ((Number) p.get("min")).longValue(),
						((Number) p.get("max")).longValue(), def == null ? null : def.longValue()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The stored end device with this id, added if new; it takes its name from
	 * EndDeviceNameAndIdxManager and its index from setIdxForEds.
	 */
	UUEndDevice device(byte[] uuid) {
		UUEndDevice ed = DevicesStorage.getInstance().getOrAddDevice(uuid);
		applyNameAndIdx(ed);
		return ed;
	}

	private synchronized void applyNameAndIdx(UUEndDevice ed) {
		String hex = DatatypeConverter.printHexBinary(ed.getUuid());
		String name = EndDeviceNameAndIdxManager.getInstance().getNameForUUID(hex);
		if (name != null) {
			ed.setName(name);
		}
		if (ed.getIdx() == null && edIndexes != null) {
			Integer idx = edIndexes.get(hex);
			if (idx == null && numberNewDevices) {
				idx = ++nextIdx;
			}
			ed.setIdx(idx);
		}
	}

	/**
	 * Indices by upper-case hex uuid for the stored devices and those that appear later. With
	 * numberNewDevices, a device not in the map takes the next index after maxIdx.
	 */
	public synchronized void setIdxForEds(Map<String, Integer> indexes, int maxIdx, boolean numberNewDevices) {
		this.edIndexes = indexes;
		this.maxIdx = maxIdx;
		this.nextIdx = maxIdx;
		this.numberNewDevices = numberNewDevices;
		for (UUEndDevice ed : DevicesStorage.getInstance().getDevices()) {
			applyNameAndIdx(ed);
		}
	}

	/**
	 * A base-station status sets the id, version and build time (16 characters, "yyyyMMdd'T'HHmmss"
	 * and one padding character; null when unparsable). An end-device status updates its device.
	 */
	public void processDeviceStatus(PSMessageDeviceStatus status) {
		if (status.isForEndDevice()) {
			UUEndDevice ed = device(status.getDeviceId());
			ed.setStatus(status.getStatus());
			if (status.getLastActivityTime() != null) {
				ed.setLastActivity(status.getLastActivityTime());
			}
			if (status.getRssi() != Short.MAX_VALUE) {
				ed.setRegistrationRssi(status.getRssi());
			}
		} else if (status.getDeviceType() == PSMessageDeviceStatus.DEVICE_TYPE_BASE_STATION) {
			synchronized (this) {
				baseStationId = status.getDeviceId();
				bsVersion = status.getFirmwareVersion();
				bsBuildDate = null;
				if (status.getBsBuildDateTime() != null) {
					try {
						bsBuildDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH)
								.parse(status.getBsBuildDateTime());
					} catch (java.text.ParseException e) {
						// stays null
					}
				}
			}
		}
	}

	public void processUplink(PSUplink uplink) {
		UUEndDevice ed = device(uplink.getTarget());
		ed.incrementUplinksCounter();
		ed.setLastUplinkDate(uplink.getTimestamp());
		ed.setLastActivity(new Date());
		if (uplink.getRssi() != null) {
			ed.setLastUplinkRssi(uplink.getRssi().shortValue());
		}
	}

	/**
	 * Counts a unicast downlink on its device; multicast targets are group ids and count nowhere.
	 */
	public void processDownlink(PSDownlink downlink) {
		UUEndDevice ed = DevicesStorage.getInstance().getDevice(downlink.getTarget());
		if (ed != null) {
			ed.incrementDownlinksCounter();
		}
	}

	public synchronized void processHardwareInfo(PSHardwareInfo info) {
		hardwareInfo = new String(info.getData(), StandardCharsets.UTF_8);
	}

	/**
	 * A full update replaces every group; a partial one replaces only the groups it lists.
	 */
	public void processMulticastNotification(PSMulticastNotification notification) {
		if (notification.getNotificationType() == PSMulticastNotification.NOTIFICATION_TYPE_FULL_UPDATE) {
			setMulticastGroups(notification.getMulticastGroups(), notification.getDevicesStatusInMulticastGroups());
		} else {
			putMulticastGroups(notification.getMulticastGroups(), notification.getDevicesStatusInMulticastGroups());
		}
	}

	/**
	 * The device answered: it is active again.
	 */
	public void processPong(PSPong pong) {
		UUEndDevice ed = DevicesStorage.getInstance().getDevice(pong.getUueid());
		if (ed != null) {
			ed.setLastActivity(new Date());
			ed.setLastPingSent(null);
			ed.setInactive(false);
		}
	}

	public void setMulticastGroups(Map<Integer, List<byte[]>> groups, Map<Integer, List<Byte>> statuses) {
		multicastGroups.keySet().retainAll(groups.keySet());
		putMulticastGroups(groups, statuses);
	}

	/**
	 * Each listed group gets the listed devices; a group already known is updated in place, so
	 * the views that hold it see the change.
	 */
	private void putMulticastGroups(Map<Integer, List<byte[]>> groups, Map<Integer, List<Byte>> statuses) {
		for (Map.Entry<Integer, List<byte[]>> entry : groups.entrySet()) {
			MulticastGroup group = multicastGroups.computeIfAbsent(entry.getKey(), MulticastGroup::new);
			List<Byte> groupStatuses = statuses.get(entry.getKey());
			Map<UUEndDevice, Byte> devices = new HashMap<>();
			for (int i = 0; i < entry.getValue().size(); i++) {
				devices.put(device(entry.getValue().get(i)), groupStatuses.get(i));
			}
			group.getDevices().keySet().retainAll(devices.keySet());
			group.getDevices().putAll(devices);
		}
	}

	/**
	 * False when the group already exists.
	 */
	public boolean addMulticastGroup(MulticastGroup group) {
		return multicastGroups.putIfAbsent(group.getGroupId(), group) == null;
	}

	public boolean mutlicastGroupExists(int groupId) {
		return multicastGroups.containsKey(groupId);
	}

	public Map<Integer, MulticastGroup> getMulticastGroups() {
		return multicastGroups;
	}

	/**
	 * False when the channel is already blacklisted.
	 */
	public synchronized boolean addBlacklistedChannel(int channel) {
		if (blacklistedChannels.contains(channel)) {
			return false;
		}
		return blacklistedChannels.add(channel);
	}

	public void removeBlacklistedChannel(int channel) {
		blacklistedChannels.remove(Integer.valueOf(channel));
	}

	public List<Integer> getBlacklistedChannels() {
		return blacklistedChannels;
	}

	/**
	 * The BS parameters in file order; views address them by position.
	 */
	public ArrayList<BSParameter> getBSParameters() {
		return bsParameters;
	}

	/**
	 * The parameter at this position of getBSParameters(), or null.
	 */
	public BSParameter getBSParameterForIdx(int idx) {
		return idx >= 0 && idx < bsParameters.size() ? bsParameters.get(idx) : null;
	}

	public void setBSParameterValue(int idx, Long value) {
		bsParameters.get(idx).setValue(value);
	}

	/**
	 * From UserManager's SDRParameterFactory.
	 */
	public Collection<SDRParameter> getSDRParameters() {
		return UserManager.getInstance().getSdrParameterFactory().getSDRParameters();
	}

	public void setScheduleTransferForDevice(byte[] uuid, byte flag, int window, int interval) {
		device(uuid).setScheduleTransfer(flag, window, interval);
	}

	public synchronized byte[] getBaseStationId() {
		return baseStationId;
	}

	public synchronized byte[] getBsVersion() {
		return bsVersion;
	}

	public synchronized Date getBsBuildDate() {
		return bsBuildDate;
	}

	public synchronized String getHardwareInfo() {
		return hardwareInfo;
	}

	public synchronized void setBaseFrequency(int baseFrequency) {
		this.baseFrequency = baseFrequency;
	}

	public synchronized Integer getRunMode() {
		return runMode;
	}

	public synchronized void setRunMode(Integer runMode) {
		this.runMode = runMode;
	}

	public synchronized UUSIB0 getSIB() {
		return sib;
	}

	public synchronized void setSIB(UUSIB0 sib) {
		this.sib = sib;
	}

	/**
	 * Forgets, after a new login, the end devices and multicast groups (devices) and what was read
	 * or set on the base station (settings). Its id, version and build time come again with its
	 * status. The blacklist stays, as the Configuration screen lists it, until the login's read
	 * replaces it.
	 */
	public synchronized void restart(boolean devices, boolean settings) {
		if (devices) {
			DevicesStorage.getInstance().clear();
			multicastGroups.clear();
			nextIdx = maxIdx;
		}
		if (settings) {
			baseFrequency = null;
			runMode = null;
			sib = defaultSIB();
			hardwareInfo = null;
			for (BSParameter p : bsParameters) {
				p.setValue(null);
			}
		}
	}

	/*************************************************************************/
	// Inactive devices
	/*************************************************************************/

	public synchronized boolean isInactiveDevicesMonitoringEnabled() {
		return inactiveTimer != null;
	}

	/**
	 * Every TRACKING_TICK ms: a device silent for longer than the inactive period is pinged (again
	 * after another period while it stays inactive); one whose ping got no pong within the ping
	 * timeout is marked inactive. A pong, or any activity after the ping, clears it.
	 */
	public synchronized void startTrackingInactiveDevices(MessageController mc) {
		stopTrackingInactiveDevices();
		inactiveTimer = new Timer("inactive-devices", true);
		inactiveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				long period = getInactiveDevicesInactivePeriod() == null ? DEFAULT_INACTIVE_PERIOD
						: getInactiveDevicesInactivePeriod();
				long timeout = getInactiveDevicesPingTimeout() == null ? DEFAULT_PING_TIMEOUT
						: getInactiveDevicesPingTimeout();
				for (UUEndDevice ed : new ArrayList<>(DevicesStorage.getInstance().getDevices())) {
					Date ping = ed.getLastPingSent();
					Date last = ed.getLastActivity() != null ? ed.getLastActivity() : ed.getDateAdded();
					if (ping != null && last != null && last.after(ping)) {
						ed.setInactive(false);
						ed.setLastPingSent(null);
						ping = null;
					} else if (ping != null && now - ping.getTime() > timeout) {
						ed.setInactive(true);
					}
					boolean silent = last == null || now - last.getTime() > period;
					if (silent && (ping == null || (ed.isInactive() && now - ping.getTime() > period))) {
						ed.setLastPingSent(new Date(now));
						mc.sendMessage(new PSCommandPingEndDevice(null, ed.getUuid(), 0));
					}
				}
			}
		}, TRACKING_TICK, TRACKING_TICK);
	}

	public synchronized void stopTrackingInactiveDevices() {
		if (inactiveTimer != null) {
			inactiveTimer.cancel();
			inactiveTimer = null;
		}
	}

	public synchronized Long getInactiveDevicesInactivePeriod() {
		return inactivePeriod;
	}

	public synchronized void setInactiveDevicesInactivePeriod(long inactivePeriod) {
		this.inactivePeriod = inactivePeriod;
	}

	public synchronized Long getInactiveDevicesPingTimeout() {
		return pingTimeout;
	}

	public synchronized void setInactiveDevicesPingTimeout(long pingTimeout) {
		this.pingTimeout = pingTimeout;
	}
}
