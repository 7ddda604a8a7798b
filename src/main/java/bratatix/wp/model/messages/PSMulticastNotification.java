/*
 * Parses a type 12 notification: a three-field header, a group count and a notification type byte
 * (full or partial update). PSCommandResponseReadMulticastGroups then fills two maps keyed by
 * integer, one holding byte arrays per group and one holding status bytes. The getters return
 * those same map objects.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadMulticastGroups;

public class PSMulticastNotification extends PSMessage {

	public static final byte NOTIFICATION_TYPE_FULL_UPDATE = 0;
	public static final byte NOTIFICATION_TYPE_PARTIAL_UPDATE = 1;
	
	private byte notificationType;
	private HashMap<Integer, List<byte[]>> multicastGroups;
	private HashMap<Integer, List<Byte>> devicesStatus;
	
	public PSMulticastNotification(int messageId, byte[] messageData) {
		super(messageId, 0, messageData, (byte) 12);
		
		try {
			multicastGroups = new HashMap<Integer, List<byte[]>>();
			devicesStatus = new HashMap<Integer, List<Byte>>();
			
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

			// Both sizes are skipped, and the group loader consumes the rest of the buffer in
			// sequence.
			buffer.getInt(); // header size
			buffer.getInt(); // payload size
			protocolVersion = buffer.getInt();
			
			// The 2-byte count is unsigned, 0 to 65535; 0x0101 gives 257.
			int groupsCount = buffer.getShort() & 0xFFFF;
        	notificationType=buffer.get();

			// Any exception from this shared loader is rethrown below as IllegalArgumentException.
			PSCommandResponseReadMulticastGroups.loadMulticastGroupsFromData(buffer, groupsCount, multicastGroups, devicesStatus);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
	
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		// The received bytes are returned unchanged.
		return this.data;
	}

	/**
	 * @return the multicastGroups
	 */
	public HashMap<Integer, List<byte[]>> getMulticastGroups() {
		return multicastGroups;
	}
	
	/**
	 * @return the devicesStatus
	 */
	public HashMap<Integer, List<Byte>> getDevicesStatusInMulticastGroups() {
		return devicesStatus;
	}

	/**
	 * @return the notificationType
	 */
	public byte getNotificationType() {
		return notificationType;
	}

	
}
