/*
 * Decodes a framed message by reading a little-endian 2-byte message id and a 1-byte type, then
 * copying the remaining bytes. Those bytes go to the constructor that matches the type, and
 * unknown types become a generic message that keeps the raw data. Constructor failures propagate
 * to the caller.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseFactory;
import bratatix.wp.util.ApplicationLogger;

public class PSMessageFactory {

	public static PSMessage createMessageFromBytes(byte[] bytes) throws IllegalArgumentException {
		
		PSMessage message=null;
		
		ByteBuffer buffer=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		
		// Read as a signed short, so ids above 32767 arrive negative. Input shorter than three
		// bytes fails here or on the next read with BufferUnderflowException.
		short messageId=buffer.getShort();
		byte messageType=buffer.get();
		byte[] data=new byte[buffer.capacity()-buffer.position()];
		buffer.get(data);
			
		ApplicationLogger.debug("Trying to create message with type: "+messageType+" with ID: "+messageId);
		
		
		switch(messageType) {
		
		case 127:
			message=new PSMessageDiscovery(messageId, data);
			break;
		case 0:
			message=new PSMessageAuthenticated(messageId, data);
			break;
		case 6:
			message=new PSAckMessage(data, messageId);
			break;
		case 1:
		// Types 1 and 10 both go to PSUplink, which picks its parser from the type passed along.
		case 10:
			message=new PSUplink(data, messageId, messageType);
			break;
		case 13:
			message=new PSPong(messageId, data);
			break;
		case 14:
			message=new PSHardwareInfo(messageId, data);
			break;
		case 7:
			message=new PSLogMessage(messageId, data);
			break;	
		case 5:
			message=new PSMessageDeviceStatus(messageId, data);
			break;
		case 8:
			message=new DownlinkAcknowledgement(messageId, data);
			break;
		case 9:
			message=new PSMessageJson(messageId, data);
			break;
		// -124 is the signed value of type byte 0x84. Command responses are built by a separate
		// factory that also receives the type.
		case -124:
			PSCommandResponseFactory responseFactory=new PSCommandResponseFactory();
			message=responseFactory.createCommandResponseFromData(messageId, messageType, data);
			break;
		case 12:
			message=new PSMulticastNotification(messageId, data);
			break;			
		case 11:
			message=new PSNakMessage(data, messageId);
			break;
		default:
			// generic message 
			message=new PSGenericMessage(messageId, -1, data, messageType);
		}
		
		
		return message;
	}

	
	
	
	
}
