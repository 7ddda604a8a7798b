package bratatix.wp.psconnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.messages.MessageFormatException;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageDiscovery;
import bratatix.wp.model.messages.PSMessageFactory;
import bratatix.wp.util.ApplicationLogger;

/**
 * Finds base stations with a discovery datagram to the broadcast address, which the system
 * property bratatix.discovery.address sets (255.255.255.255 by default).
 */
public class UUBaseFinder {

	private final HashMap<String, InetAddress> results = new HashMap<>();

	/**
	 * Sends the discovery to the UDP port and collects answers for waitMs.
	 */
	public void findBaseStations(int port, int waitMs) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			byte[] request = new PSMessageDiscovery(PSMessage.nextMessageId(), new byte[0]).getBytes();
			InetAddress address = InetAddress.getByName(
					System.getProperty("bratatix.discovery.address", "255.255.255.255"));
			socket.send(new DatagramPacket(request, request.length, address, port));
			long end = System.currentTimeMillis() + waitMs;
			byte[] buffer = new byte[512];
			for (long left = waitMs; left > 0; left = end - System.currentTimeMillis()) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException ex) {
					break;
				}
				addAnswer(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress());
			}
		} catch (IOException | MessageFormatException ex) {
			ApplicationLogger.debug("Base station discovery failed: " + ex);
		}
	}

	/**
	 * Keeps an answer's 2-byte base id, in hex, with its sender; anything else is skipped.
	 */
	private void addAnswer(byte[] bytes, InetAddress sender) {
		try {
			PSMessage answer = PSMessageFactory.createMessageFromBytes(bytes);
			if (answer instanceof PSMessageDiscovery && answer.getData().length >= 2) {
				results.put(DatatypeConverter.printHexBinary(Arrays.copyOf(answer.getData(), 2)), sender);
			}
		} catch (RuntimeException ex) {
			ApplicationLogger.debug("Skipping discovery answer: " + ex);
		}
	}

	public HashMap<String, InetAddress> getResults() {
		return results;
	}
}
