/*
 * Negative acknowledgement (type 11) carrying the id of the rejected message and a 16-bit error
 * code. It is built either for sending or from received bytes, and both directions use the same
 * 4-byte little-endian layout.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PSNakMessage extends PSMessageResponse {

	
	
	private short errorCode;
	
	
	
	
	
	
	public PSNakMessage(int messageIDtoACK) {
		super(messageIDtoACK, (byte) 11);
		this.messageIDtoACK=messageIDtoACK;
		
	}
	
	
	
	public PSNakMessage(byte[] data, int messageId) {
	
		this.messageId=messageId;
		
		try {
			ByteBuffer buffer=ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			// Masked to 0..65535, so an id written as (short) 40000 reads back as 40000.
			this.messageIDtoACK=0xFFFF & buffer.getShort();
			this.errorCode=buffer.getShort();
		} catch (Exception ex) {
			// Input shorter than four bytes ends here.
			throw new IllegalArgumentException();
		}
	}


	



	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
			
		
		ByteBuffer buffer=ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) (this.messageIDtoACK & 0xFFFF));
		buffer.putShort(this.errorCode);
		
		return buffer.array();
	}




	/**
	 * @return the errorCode
	 */
	public short getErrorCode() {
		return errorCode;
	}




	
	
	
}
