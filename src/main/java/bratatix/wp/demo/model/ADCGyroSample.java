package bratatix.wp.demo.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import bratatix.wp.model.messages.PSUplink;

/**
 * The four ADC readings (mV) and the gyro's X, Y and Z of an end device, at the time of its uplink.
 */
public class ADCGyroSample {

	private final String uuid;
	private final Date timestamp;
	private final double ADC1, ADC2, ADC3, ADC4;
	private final double gyroX, gyroY, gyroZ;

	public ADCGyroSample(String uuid, Date timestamp, double ADC1, double ADC2, double ADC3, double ADC4,
			double gyroX, double gyroY, double gyroZ) {
		this.uuid = uuid;
		this.timestamp = timestamp;
		this.ADC1 = ADC1;
		this.ADC2 = ADC2;
		this.ADC3 = ADC3;
		this.ADC4 = ADC4;
		this.gyroX = gyroX;
		this.gyroY = gyroY;
		this.gyroZ = gyroZ;
	}

	/**
	 * Layout, little-endian, 15 bytes: type 0x30 (1), ADC1..ADC4 in mV (unsigned 16-bit each),
	 * gyro X, Y, Z (signed 16-bit each). Returns null for any other type byte or length.
	 */
	public static ADCGyroSample getSampleFromUplink(PSUplink uplink) {
		byte[] data = uplink.getApplicationData();
		if (data.length != 15 || data[0] != 0x30) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, 1, 14).order(ByteOrder.LITTLE_ENDIAN);
		return new ADCGyroSample(uplink.getTargetString(), uplink.getTimestamp(), buffer.getShort() & 0xFFFF,
				buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF,
				buffer.getShort(), buffer.getShort(), buffer.getShort());
	}

	public String getUuid() {
		return uuid;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public double getADC1() {
		return ADC1;
	}

	public double getADC2() {
		return ADC2;
	}

	public double getADC3() {
		return ADC3;
	}

	public double getADC4() {
		return ADC4;
	}

	public double getGyroX() {
		return gyroX;
	}

	public double getGyroY() {
		return gyroY;
	}

	public double getGyroZ() {
		return gyroZ;
	}
}
