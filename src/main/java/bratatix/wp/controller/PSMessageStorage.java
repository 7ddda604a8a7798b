package bratatix.wp.controller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSLogMessage;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommand;

/**
 * The uplinks, downlinks, commands and logs of the connection, oldest first. Each list keeps the
 * newest MAX_MESSAGES; the getters return copies.
 */
public class PSMessageStorage {

	private static final int MAX_MESSAGES = 10000;

	private static final PSMessageStorage INSTANCE = new PSMessageStorage();

	private final ArrayDeque<PSUplink> uplinks = new ArrayDeque<>();
	private final ArrayDeque<PSDownlink> downlinks = new ArrayDeque<>();
	private final ArrayDeque<PSCommand> commands = new ArrayDeque<>();
	private final ArrayDeque<PSLogMessage> logs = new ArrayDeque<>();

	/**
	 * Every uplink and downlink stored since the last restart, cleared ones too.
	 */
	private long uplinksCount = 0;
	private long downlinksCount = 0;

	/**
	 * The devices controller the stored messages belong to (BaseApplication shares it).
	 */
	private DevicesController devicesController;

	public static PSMessageStorage getInstance() {
		return INSTANCE;
	}

	synchronized public void setDevicesController(DevicesController devicesController) {
		this.devicesController = devicesController;
	}

	synchronized public void addUplink(PSUplink uplink) {
		add(uplinks, uplink);
		uplinksCount++;
	}

	synchronized public void addDownlink(PSDownlink downlink) {
		add(downlinks, downlink);
		downlinksCount++;
	}

	synchronized public void addCommand(PSCommand command) {
		add(commands, command);
	}

	synchronized public void addLog(PSLogMessage log) {
		add(logs, log);
	}

	private static <T> void add(ArrayDeque<T> list, T message) {
		list.addLast(message);
		if (list.size() > MAX_MESSAGES) {
			list.removeFirst();
		}
	}

	/**
	 * The newest n of the list, oldest first.
	 */
	private static <T> List<T> last(ArrayDeque<T> list, int n) {
		List<T> all = new ArrayList<>(list);
		return new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size()));
	}

	synchronized public List<PSUplink> getUplinks() {
		return new ArrayList<>(uplinks);
	}

	synchronized public List<PSUplink> getUplinks(int n) {
		return last(uplinks, n);
	}

	synchronized public List<PSDownlink> getDownlinks(int n) {
		return last(downlinks, n);
	}

	synchronized public List<PSCommand> getCommands(int n) {
		return last(commands, n);
	}

	synchronized public List<PSLogMessage> getLogs() {
		return new ArrayList<>(logs);
	}

	synchronized public long getUplinksCount() {
		return uplinksCount;
	}

	synchronized public long getDownlinksCount() {
		return downlinksCount;
	}

	synchronized public void clearUplinks() {
		uplinks.clear();
	}

	synchronized public void clearDownlinks() {
		downlinks.clear();
	}

	/**
	 * Empties every list and the counts, for a new connection.
	 */
	synchronized public void restart() {
		uplinks.clear();
		downlinks.clear();
		commands.clear();
		logs.clear();
		uplinksCount = 0;
		downlinksCount = 0;
	}
}
