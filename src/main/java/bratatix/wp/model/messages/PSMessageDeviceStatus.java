/*
 * Parses a little-endian device status report (message type 5) into a device type, an identifier,
 * a status byte and extra fields that depend on the type. The constructor does all decoding up
 * front, and the getters then read the parsed fields. Any field that the layout for that type
 * lacks stays null, or Short.MAX_VALUE for rssi. Each failure while parsing, including an unknown
 * device type or a buffer that runs short, is reported as IllegalArgumentException. Only the type,
 * identifier and status can be written back.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class PSMessageDeviceStatus extends PSMessage {

	
	private static final int BYTES_FOR_ED_TOTAL_UL = 16;
	
	public static final byte DEVICE_TYPE_ED=0;
	public static final byte DEVICE_TYPE_BASE_STATION=1;
	
	public static final byte DEVICE_TYPE_FOREIGN_ED=100;
	public static final byte DEVICE_TYPE_FOREIGN_BASE_STATION=101;
		
	public static final int BYTES_FOR_BS_VERSION = 4;
	public static final int BYTES_FOR_BS_BUILD_TIME = 16;
	
	private byte[] deviceId;
	private byte status;
	private byte deviceType;
	
	private Date joinTime;
	/**
	 * Short.MAX_VALUE stays here for every device type except DEVICE_TYPE_ED, the only type whose
	 * report carries an RSSI.
	 */
	private short rssi=Short.MAX_VALUE;
	private Date lastActivityTime;
	private Date connectionTime;
	
	private Long totalULACK;
	private Long totalULUNACK;
	
	private Byte txMaxPower;
	private Byte txPower;
	private Integer mtu;

	private byte[] firmwareVersion;
	private String bsBuildDateTime;

	
	
	public PSMessageDeviceStatus(int messageId, byte[] messageData) {
		super(messageId, -1, messageData, (byte) 5);
		
		joinTime=null;
		totalULACK=null;
		totalULUNACK=null;
		lastActivityTime=null;
		connectionTime=null;
		firmwareVersion=null;
		bsBuildDateTime=null;
		
		try {
			ByteBuffer buffer = ByteBuffer.wrap(messageData).order(ByteOrder.LITTLE_ENDIAN);
			
			// The first byte selects both the identifier length and which optional fields follow.
			deviceType=buffer.get();
			
			int deviceTypeLen=0;
			if (deviceType==DEVICE_TYPE_ED || deviceType==DEVICE_TYPE_FOREIGN_ED) {
				// end device id
				deviceTypeLen=16;
			} else if (deviceType==DEVICE_TYPE_BASE_STATION || deviceType==DEVICE_TYPE_FOREIGN_BASE_STATION) {
				// base station id
				deviceTypeLen=2;
			} else {
				// Caught by the handler below and rethrown as a fresh IllegalArgumentException.
				throw new IllegalArgumentException();
			}
			
			deviceId=new byte[deviceTypeLen];
			buffer.get(deviceId);
			status=buffer.get();
			
			
			
			// After the 18-byte prefix, own end devices carry 30 bytes: join time 4, rssi 2,
			// connection time 4, last activity 4, two uplink counters 4 each, two TX power bytes,
			// mtu 2 and firmware version 4. Foreign end devices carry only connection time and
			// firmware version.
			if (deviceType==DEVICE_TYPE_ED || deviceType==DEVICE_TYPE_FOREIGN_ED) {
    			if (deviceType==DEVICE_TYPE_ED) {
    				// Timestamps arrive as unsigned 32-bit seconds. Masking before multiplying by
    				// 1000 keeps values above 0x7FFFFFFF positive, so 0x80000000 becomes
    				// 2147483648000 ms rather than a negative date.
    				long jtime = 1000 * (buffer.getInt() & 0xffffffffL);
    				joinTime = new Date(jtime);
    				rssi = buffer.getShort();
    			}
    			long connAT = 1000 * (buffer.getInt() & 0xffffffffL);
    			connectionTime = new Date(connAT);
    			if (deviceType==DEVICE_TYPE_ED) {
    				long lastAT = 1000 * (buffer.getInt() & 0xffffffffL);
    				lastActivityTime = new Date(lastAT);
    				totalULUNACK = buffer.getInt() & 0xffffffffL;
    				totalULACK = buffer.getInt() & 0xffffffffL;
    				txMaxPower = buffer.get();
    				txPower = buffer.get();
    				mtu = buffer.getShort() & 0xFFFF;
    			}
    			firmwareVersion = new byte[PSMessageDeviceStatus.BYTES_FOR_BS_VERSION];
    			buffer.get(firmwareVersion);
			} else if ((deviceType==DEVICE_TYPE_BASE_STATION || deviceType==DEVICE_TYPE_FOREIGN_BASE_STATION)) {
				// Base station extras are optional and are read only when 20 more bytes remain. A
				// 4-byte report (type, 2-byte id, status) leaves firmwareVersion and
				// bsBuildDateTime null instead of failing.
				if (buffer.position() + PSMessageDeviceStatus.BYTES_FOR_BS_VERSION
						+ PSMessageDeviceStatus.BYTES_FOR_BS_BUILD_TIME <= buffer.capacity()) {
					firmwareVersion = new byte[PSMessageDeviceStatus.BYTES_FOR_BS_VERSION];
					buffer.get(firmwareVersion);
					byte[] charBsBuildDateTime = new byte[PSMessageDeviceStatus.BYTES_FOR_BS_BUILD_TIME];
					buffer.get(charBsBuildDateTime);
					// Decoded with the platform default charset, and all 16 bytes are kept,
					// including any trailing padding.
					bsBuildDateTime = new String(charBsBuildDateTime);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is printed but not attached as the cause.
			throw new IllegalArgumentException();
			
		}
		
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		
		// Writes only type, identifier and status, which is 2 bytes plus the identifier: 18 bytes
		// for an end device and 4 for a base station. Byte order does not matter because only
		// single bytes and arrays are written.
		ByteBuffer buffer=ByteBuffer.allocate(2+deviceId.length)
				.put(deviceType)
				.put(deviceId)
				.put(status);
				
		return buffer.array();	
	}

	
	

	/**
	 * True for both own and foreign end devices, which share the 16-byte identifier.
	 */
	public boolean isForEndDevice() {
		return (deviceType==DEVICE_TYPE_ED) || (deviceType==DEVICE_TYPE_FOREIGN_ED);
	}

	
	/**
	 * @return the deviceId
	 */
	public byte[] getDeviceId() {
		return deviceId;
	}
	/**
	 * @return the status
	 */
	public byte getStatus() {
		return status;
	}
	/**
	 * @return the deviceType
	 */
	public byte getDeviceType() {
		return deviceType;
	}

	/**
	 * @return the joinTime
	 */
	public Date getJoinTime() {
		return joinTime;
	}

	/**
	 * @return the rssi
	 */
	public short getRssi() {
		return rssi;
	}

	/**
	 * @return the connectionTime
	 */
	public Date getConnectionTime() {
		return connectionTime;
	}

	/**
	 * @return the lastActivityTime
	 */
	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	/**
	 * @return the totalULACK
	 */
	synchronized public Long getTotalULACK() {
		return totalULACK;
	}

	/**
	 * @return the totalULUNACK
	 */
	synchronized public Long getTotalULUNACK() {
		return totalULUNACK;
	}

	/**
	 * @return the firmwareVersion
	 */
	synchronized public byte[] getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * @return the bsBuildDateTime
	 */
	synchronized public String getBsBuildDateTime() {
		return bsBuildDateTime;
	}
	
	
	
	
}
