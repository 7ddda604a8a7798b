/*
 * Models an uplink from a device identified by a 16-byte target, built either locally or by
 * parsing message type 1 or type 10, each with its own byte layout. Parsing fills the application
 * id, base id, endpoint, target and payload, and for type 10 also the protocol version, RSSI and
 * creation time. Serialization always writes the shorter type 1 layout. toString lays these values
 * out as one tab-separated row.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bratatix.wp.util.ApplicationLogger;

public final class PSUplink extends PSLink {

	private static final int BYTES_FOR_UPLINK_ID=2;
	private static final int BYTES_FOR_BASE_ID=2;
	private static final int BYTES_FOR_ENDPOINT=1;
	private static final int BYTES_FOR_HEADER_SIZE=4;
	private static final int BYTES_FOR_PAYLOAD_SIZE=4;
	
	private short baseId;
		
	private Integer rssi;
	
	private Date creationDate;
	
	/**
	 * @param uplinkId
	 * @param messageData
	 * @param ueid
	 * 
	 * Constructor of endpoint-less uplink
	 */
	public PSUplink(int uplinkId, byte[] messageData, byte[] ueid, short baseid) {
		super(uplinkId, (byte) 1, messageData, ueid);
		baseId=baseid;
		this.rssi=null;
	}

	/**
	 * @param uplinkId
	 * @param messageData
	 * @param ueid
	 * 
	 * Constructor of uplink with endpoint
	 */
	public PSUplink(int uplinkId, byte[] messageData, byte[] ueid, int endpoint, short baseid) {
		super(uplinkId, (byte) 1, messageData, ueid, endpoint);
		baseId=baseid;
		this.rssi=null;
	}

	
	public PSUplink(byte[] data, int messageId, int messageType) {

		this.messageId=messageId;
		
		// Allocated before parsing because both parsers fill it with a fixed 16-byte read.
		target=new byte[16];
		
		if (messageType==1) {
			createUplinkV1(data, messageId);
		}else if (messageType==10) {
			createUplinkV1_0_8(data, messageId);
		} else {
			throw new IllegalArgumentException("Invalid Message Type for Uplink");
		}
		
	    // Runs after parsing, so creationDate is already set for both layouts.
	    ApplicationLogger.debug("["+getApplicationId()+"] [UL TIME "+getCreationDateStr()+"]");			
	}

	private void createUplinkV1(byte[] data, int messageId) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			
			// read header

			this.applicationId=0xFFFF & buffer.getShort();
			baseId=buffer.getShort();
			endpoint=0xFF & buffer.get();
			buffer.get(target);
			
			this.data=new byte[buffer.capacity()-buffer.position()];
			buffer.get(this.data);
			
			// Copies the superclass timestamp, because this layout has no creation time of its
			// own.
			this.creationDate = new Date(this.getTimestamp().getTime());
			
			// In this message, there is no value for the protocol version, and the RSSI is not sent
			rssi=null;
			protocolVersion = -1;
			
		} catch (Exception ex) {
			// Rethrown without printing a stack trace, unlike the type 10 parser.
			throw new IllegalArgumentException();
		}
		
	}

	private void createUplinkV1_0_8(byte[] data, int messageId) {
		
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			
			// read header
			
			int headerSize=buffer.getInt();
			int payloadSize=buffer.getInt();
			
			// Type 10 fixed fields take 34 bytes after the size fields: protocol version, 4-byte
			// application id, creation time in unsigned seconds, base id, unsigned 16-bit
			// endpoint, signed 16-bit RSSI and the target.
			this.protocolVersion = buffer.getInt();
			
			this.applicationId=buffer.getInt();
			long timeCreation = (0xFFFFFFFFL & buffer.getInt())*1000;
			creationDate = new Date(timeCreation);
			
			
			baseId=buffer.getShort();
			endpoint=0xFFFF & buffer.getShort();
			rssi=(int)buffer.getShort();
			buffer.get(target);
			
			if (payloadSize < 0 || payloadSize > buffer.capacity()) {
				throw new IllegalArgumentException("Invalid payload size");
			}
			
			this.data=new byte[payloadSize];
			// The payload starts headerSize bytes after the two 4-byte size fields. A 34-byte
			// header puts it at offset 42, and a larger header value skips bytes this parser does
			// not read.
			buffer.position(headerSize+BYTES_FOR_HEADER_SIZE+BYTES_FOR_PAYLOAD_SIZE);
			buffer.get(this.data);				
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
	}	


	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		
		if (target.length!=16) {
			throw new MessageFormatException();
		}
		
		// Always the type 1 layout of 21 bytes plus payload. The application id keeps only its low
		// 16 bits and the endpoint its low 8, so endpoint 300 is written as 44.
		ByteBuffer buffer=ByteBuffer.allocate(BYTES_FOR_UPLINK_ID+BYTES_FOR_BASE_ID+BYTES_FOR_ENDPOINT+16+this.data.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)(0xFFFFL & this.applicationId));
		
		buffer.putShort(baseId);
		buffer.put((byte)(0xFF & this.endpoint));
		
		
		buffer.put(this.target);
		buffer.put(this.data);
		
		return buffer.array();
	}

	
		
	/**
	 * @return the rssi
	 */
	public Integer getRssi() {
		return rssi;
	}

	public String getRssiStr() {
		if (rssi!=null) {
			return Integer.toString(rssi);
		}
		// Shown when no RSSI was received, as with type 1 uplinks and the two local constructors.
		return "-";
	}
	
	
	
	
	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	public String getCreationDateStr() {
		// Puts the time of day before the date and uses the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.ENGLISH);
		return sdf.format(creationDate);
	}
	
	
	
	
	/**
	 * Returns the message represented in a tab-based table row format
	 */
	@Override
	public String toString() {
		
		return Long.toString(applicationId)+"\t"
		+ getTargetString()+"\t"
		+ getApplicationDataString()+"\t"
		+ getApplicationDataSize()+"\t"
		+ getRssiStr()+ "\t"
		+ getEndpointStr()+ "\t"
		+ getTimestampStr();
	}
	
	

	
	
	
}
