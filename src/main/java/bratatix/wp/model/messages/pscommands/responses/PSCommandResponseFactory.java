package bratatix.wp.model.messages.pscommands.responses;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.messages.pscommands.*;

/**
 * Builds command responses (type 0x84). Data, little-endian: 4-byte header size (10), 4-byte
 * payload size, then the header (protocol version 4, command code 2, id of the answered command
 * message 2, error code 2, 0 = success) and the payload, whose layout depends on the command.
 */
public class PSCommandResponseFactory {

	public PSCommandResponseFactory() {
	}

	/**
	 * Picks the response class by the command code at bytes 12-13. Data too short for the
	 * header or its payload throws IllegalArgumentException.
	 */
	public PSCommandResponse createCommandResponseFromData(int messageId, byte type, byte[] data) {
		short code = data.length < 14 ? -1 : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(12);
		try {
			switch (code) {
			case PSCommandRunMode.CODE: return new PSCommandResponseRunMode(messageId, data);
			case PSCommandGetBaseChannel.CODE: return new PSCommandResponseGetBaseChannel(messageId, data);
			case PSCommandReadBlacklistedChannels.CODE: return new PSCommandResponseReadBlacklistedChannels(messageId, data);
			case PSCommandParameter.CODE: return new PSCommandResponseBSParameter(messageId, data);
			case PSCommandReadMulticastGroups.CODE: return new PSCommandResponseReadMulticastGroups(messageId, data);
			case PSCommandReadSIB.CODE: return new PSCommandResponseReadSIB(messageId, data);
			case PSCommandGetScheduleTransfer.CODE: return new PSCommandResponseGetScheduleTransfer(messageId, data);
			case PSCommandBSFirmwareUpgrade.CODE: return new PSCommandResponseBSFirmwareUpgrade(messageId, data);
			default: return new PSCommandResponse(messageId, data);
			}
		} catch (BufferUnderflowException ex) {
			throw new IllegalArgumentException("Command response payload too short", ex);
		}
	}
}
