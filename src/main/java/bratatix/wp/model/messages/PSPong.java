/*
 * Parses a type 13 ping reply. A little-endian header holds the protocol version, a 16-byte device
 * identifier and the ping id, and the payload holds the ping timestamp, data size and round-trip
 * delay. The matching PSCommandPingEndDevice can be attached later through the synchronized
 * setter.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import bratatix.wp.model.messages.pscommands.PSCommandPingEndDevice;

public class PSPong extends PSMessage {

	private Date pingTimestamp;
	private int dataSize;
	private int roundtripDelay;
	private int pingId;
	private byte[] uueid;
	
	private PSCommandPingEndDevice ping=null;
	
	
	public PSPong(int messageId, byte[] messageData) {
		
		super(messageId, 0, messageData, (byte) 13);
		
		try {
        	ByteBuffer buffer=ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        	
        	int headerSize=buffer.getInt();
        	int payloadSize=buffer.getInt();
        	// After the two size ints, exactly headerSize + payloadSize bytes must remain. For
        	// example, a 24-byte header plus a 10-byte payload needs a 42-byte message.
        	if(buffer.remaining()!=(headerSize+payloadSize)){
        		throw new IllegalArgumentException("Invalid header and payload size");
        	}
        	
        	uueid=new byte[16];
    		
    		protocolVersion=buffer.getInt();
    		buffer.get(uueid);
    		pingId=buffer.getInt();
    		
        	// Jumps to the payload, which starts headerSize bytes after the 8 bytes of size
        	// fields, so any header bytes past pingId are ignored.
        	buffer.position(headerSize+8);
        	// Unsigned seconds converted to milliseconds.
        	pingTimestamp=new Date(1000 * (0xFFFFFFFFL & buffer.getInt()));
        	dataSize=0xFFFF & buffer.getShort();
        	roundtripDelay=buffer.getInt();
        	
            
            
            
    	} catch (Exception ex) {
    		ex.printStackTrace();
			throw new IllegalArgumentException();
    	}
		
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return data;
	}
	
	
	

	/**
	 * @return the pingTimestamp
	 */
	public Date getPingTimestamp() {
		return pingTimestamp;
	}

	/**
	 * @return the dataSize
	 */
	public int getDataSize() {
		return dataSize;
	}

	/**
	 * @return the roundtripDelay
	 */
	public int getRoundtripDelay() {
		return roundtripDelay;
	}
	

	/**
	 * @return the uueid
	 */
	public byte[] getUueid() {
		return uueid;
	}

	
	/**
	 * @return the pingId
	 */
	public int getPingId() {
		return pingId;
	}

	
	

	/**
	 * @return the ping
	 */
	synchronized public PSCommandPingEndDevice getPing() {
		return ping;
	}


	
	/**
	 * @param ping the ping to set
	 */
	synchronized public void setPing(PSCommandPingEndDevice ping) {
		this.ping = ping;
	}
	
	
	
}
