package bratatix.wp.controller;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import bratatix.wp.model.messages.DownlinkAcknowledgement;
import bratatix.wp.model.messages.PSAckMessage;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSHardwareInfo;
import bratatix.wp.model.messages.PSLogMessage;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageAuthenticated;
import bratatix.wp.model.messages.PSMessageDeviceStatus;
import bratatix.wp.model.messages.PSMulticastNotification;
import bratatix.wp.model.messages.PSNakMessage;
import bratatix.wp.model.messages.PSPong;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandPingEndDevice;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.PSConnectionManager;
import bratatix.wp.util.ApplicationLogger;

/**
 * The connection to the base station: authenticates, sends messages through the connection
 * manager and routes what the base station sends. Observers are told of a failure on the
 * connecting thread, of a success or a dropped link on the manager's reader thread.
 */
public class MessageController {

	private static final long AUTHENTICATION_TIMEOUT_MS = 5000;

	private final DevicesController devicesController;
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private final List<ConnectionObserver> observers = new CopyOnWriteArrayList<>();
	private volatile PSConnectionManager manager;
	private volatile CompletableFuture<Boolean> authentication = new CompletableFuture<>();

	/**
	 * Sent commands and downlinks by message id, until their answer comes; pings until their pong.
	 */
	private final Map<Integer, PSCommand> commands = new ConcurrentHashMap<>();
	private final Map<Integer, PSDownlink> downlinks = new ConcurrentHashMap<>();
	private final Map<Integer, PSCommandPingEndDevice> pings = new ConcurrentHashMap<>();

	public MessageController(DevicesController devicesController) {
		this.devicesController = devicesController;
	}

	public DevicesController getDevicesController() {
		return devicesController;
	}

	public void addConnectionObserver(ConnectionObserver observer) {
		observers.add(observer);
	}

	public AtomicBoolean isConnected() {
		return connected;
	}

	/**
	 * Opens the connection and authenticates with UserManager's PSAuth. Blocks until the base
	 * station answers, AUTHENTICATION_TIMEOUT_MS at most.
	 */
	public void connect(String host, int port, PSConnectionManager manager) {
		authentication = new CompletableFuture<>();
		this.manager = manager;
		try {
			manager.open();
		} catch (IOException ex) {
			ApplicationLogger.debug("Can't connect to " + host + ":" + port + ": " + ex);
			observers.forEach(o -> o.connectionFailed(PSConnectionErrorCode.CONNECTION_REFUSED));
			return;
		}
		manager.sendMessage(new PSMessageAuthenticated(UserManager.getInstance().getPsAuth().getAuthData()));
		boolean authenticated;
		try {
			authenticated = authentication.get(AUTHENTICATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException ex) {
			manager.close();
			observers.forEach(o -> o.connectionFailed(PSConnectionErrorCode.AUTHENTICATION_TIMEOUT));
			return;
		} catch (Exception ex) {
			authenticated = false;
		}
		if (!authenticated) {
			manager.close();
			observers.forEach(o -> o.authenticationFinished(false));
		}
	}

	public void disconnect() {
		connected.set(false);
		if (manager != null) {
			manager.close();
		}
	}

	/**
	 * Called by the connection manager when the link drops; a report from an earlier manager,
	 * already replaced by a new connect, is ignored.
	 */
	public void connectionLost(PSConnectionManager lost) {
		if (lost != manager) {
			return;
		}
		if (connected.getAndSet(false)) {
			observers.forEach(o -> o.connectionFailed(PSConnectionErrorCode.CONNECTION_LOST));
		} else {
			authentication.complete(false);
		}
	}

	/**
	 * Queues the message; commands and downlinks are stored and kept for their answers. Nothing
	 * is sent while not connected.
	 */
	public void sendMessage(PSMessage message) {
		if (!connected.get()) {
			ApplicationLogger.debug("Not connected, message " + message.getMessageId() + " not sent");
			return;
		}
		if (message instanceof PSCommand) {
			commands.put(message.getMessageId(), (PSCommand) message);
			if (message instanceof PSCommandPingEndDevice) {
				pings.put(message.getMessageId(), (PSCommandPingEndDevice) message);
			}
			PSMessageStorage.getInstance().addCommand((PSCommand) message);
		} else if (message instanceof PSDownlink) {
			downlinks.put(message.getMessageId(), (PSDownlink) message);
			PSMessageStorage.getInstance().addDownlink((PSDownlink) message);
			devicesController.processDownlink((PSDownlink) message);
		}
		manager.sendMessage(message);
	}

	public void sendMessages(List<? extends PSMessage> messages) {
		messages.forEach(this::sendMessage);
	}

	public void restartMessageStorage() {
		PSMessageStorage.getInstance().restart();
	}

	/**
	 * Routes a message from the base station; called on the manager's reader thread.
	 */
	public void messageReceived(PSMessage message) {
		if (message instanceof PSMessageAuthenticated) {
			// Observers hear of a success here, before the reader hands on the next message, so
			// what they reset at login is not what the base station sends right after it.
			boolean authenticated = ((PSMessageAuthenticated) message).isAuthenticated();
			connected.set(authenticated);
			if (authenticated) {
				observers.forEach(o -> o.authenticationFinished(true));
			}
			authentication.complete(authenticated);
		} else if (message instanceof PSUplink) {
			devicesController.processUplink((PSUplink) message);
			PSMessageStorage.getInstance().addUplink((PSUplink) message);
		} else if (message instanceof PSLogMessage) {
			PSMessageStorage.getInstance().addLog((PSLogMessage) message);
		} else if (message instanceof PSMessageDeviceStatus) {
			devicesController.processDeviceStatus((PSMessageDeviceStatus) message);
		} else if (message instanceof PSHardwareInfo) {
			devicesController.processHardwareInfo((PSHardwareInfo) message);
		} else if (message instanceof PSMulticastNotification) {
			devicesController.processMulticastNotification((PSMulticastNotification) message);
		} else if (message instanceof PSCommandResponse) {
			PSCommandResponse response = (PSCommandResponse) message;
			PSCommand command = commands.remove(response.getMessageIDtoACK());
			if (command != null) {
				command.receiveResponse(response);
			}
		} else if (message instanceof DownlinkAcknowledgement) {
			DownlinkAcknowledgement ack = (DownlinkAcknowledgement) message;
			PSDownlink downlink = downlinks.remove(ack.getMessageIDtoACK());
			if (downlink != null) {
				downlink.setAckStatus(ack.getStatus());
				downlink.setTargetExists(ack.getTargetExists());
			}
		} else if (message instanceof PSPong) {
			PSPong pong = (PSPong) message;
			PSCommandPingEndDevice ping = pings.remove(pong.getPingId());
			if (ping != null) {
				pong.setPing(ping);
				ping.setPong(pong);
			}
			devicesController.processPong(pong);
		} else if (message instanceof PSNakMessage) {
			PSNakMessage nak = (PSNakMessage) message;
			ApplicationLogger.debug("NAK for message " + nak.getMessageIDtoACK() + ", error " + nak.getErrorCode());
			PSCommand command = commands.remove(nak.getMessageIDtoACK());
			if (command != null) {
				command.receiveResponse(new PSCommandResponse(nak.getMessageIDtoACK(), nak.getErrorCode()));
			}
		} else if (message instanceof PSAckMessage) {
			ApplicationLogger.debug("ACK for message " + ((PSAckMessage) message).getMessageIDtoACK());
		} else {
			ApplicationLogger.debug("Unhandled message of type " + message.getTypeCode());
		}
	}
}
