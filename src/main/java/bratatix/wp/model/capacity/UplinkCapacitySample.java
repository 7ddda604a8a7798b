package bratatix.wp.model.capacity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import bratatix.wp.model.messages.PSUplink;

/**
 * One received uplink of a capacity test. Its payload starts with the capacity-test header: a
 * 4-byte little-endian sequence number and a 1-byte payload length (total bytes, modulo 256). It
 * is valid when the header is complete and the length byte matches the payload's size.
 */
public class UplinkCapacitySample {

	private final PSUplink uplink;
	private final int seqNumber;
	private final boolean valid;

	private UplinkCapacitySample(PSUplink uplink, int seqNumber, boolean valid) {
		this.uplink = uplink;
		this.seqNumber = seqNumber;
		this.valid = valid;
	}

	/**
	 * Null when the payload is too short to hold a sequence number.
	 */
	public static UplinkCapacitySample createUplinkCapacitySampleFromUplink(PSUplink uplink) {
		byte[] data = uplink.getApplicationData();
		if (data.length < 4) {
			return null;
		}
		int seq = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return new UplinkCapacitySample(uplink, seq, data.length >= 5 && data[4] == (byte) data.length);
	}

	public PSUplink getUplink() {
		return uplink;
	}

	public Integer getSeqNumber() {
		return seqNumber;
	}

	public boolean isValid() {
		return valid;
	}

	public String getDeviceName() {
		return uplink.getTargetName();
	}

	public String getApplicationDataString() {
		return uplink.getApplicationDataString();
	}

	public Integer getApplicationDataSize() {
		return uplink.getApplicationDataSize();
	}

	public Integer getRssi() {
		return uplink.getRssi();
	}

	public String getEndpointStr() {
		return uplink.getEndpointStr();
	}

	public Date getTimestamp() {
		return uplink.getTimestamp();
	}
}
