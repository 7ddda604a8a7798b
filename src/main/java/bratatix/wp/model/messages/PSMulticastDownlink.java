/*
 * Downlink addressed to a multicast group. Each constructor defers to the matching PSDownlink
 * constructor, then sets type code 3 and a 2-byte target.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PSMulticastDownlink extends PSDownlink {

	
	public PSMulticastDownlink(int applicationID, byte[] messageData,
			byte[] target, int endpoint) {
		super(applicationID, messageData, target, endpoint);
		this.setTypeCode((byte) 3);
		this.setBytesForTarget(2);
		
	}

	
	public PSMulticastDownlink(int messageID, int applicationID, byte[] messageData,
			byte[] target) {
		super(applicationID, messageData, target);
		// This superclass constructor takes no message id, so the id is assigned afterwards.
		this.messageId = messageID;
		this.setTypeCode((byte) 3);
		this.setBytesForTarget(2);
	}

	public PSMulticastDownlink(byte[] messageData, byte[] target,
			int endpoint) {
		super(messageData, target, endpoint);
		this.setTypeCode((byte) 3);
		this.setBytesForTarget(2);
	}
	
	public PSMulticastDownlink(byte[] messageData, byte[] target) {
		super(messageData, target);
		this.setTypeCode((byte) 3);
		this.setBytesForTarget(2);
	}



	@Override
	public String getTargetString() {
		
		// The two target bytes form an unsigned little-endian group number, so {0x01, 0x02} gives
		// 513.
		int multicastGroup=0xFFFF & ByteBuffer.wrap(target).order(ByteOrder.LITTLE_ENDIAN).getShort();
		return "Multicast group "+multicastGroup;
	}

}
