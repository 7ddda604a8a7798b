/*
 * Holds one end device's PHY report as a mutable value object with a getter and setter for each
 * field. The uplink RSSI may be absent and shows as "-" in text. The uplink time and the sample
 * time turn into display strings through one shared formatter.
 */
package bratatix.wp.demo.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * PHY statistics an end device reports in an uplink: packets, downlink RSSI, battery voltage and
 * temperature as it measured them at sampleTime, plus the uplink's own RSSI (null when unknown)
 * and time.
 */
public class PhySample {

	/**
	 * The uuid is the only final field; every other value can be replaced through its setter after
	 * construction.
	 */
	private final String uuid;
	private Date timestamp;
	/**
	 * Boxed so that null can mean the uplink carried no RSSI; the other measurements are plain
	 * ints and always hold a value.
	 */
	private Integer uplinkRssi;
	private int packets;
	private int rssi;
	private int batteryVoltage;
	private int temperature;
	private Date uplinkTime;
	/**
	 * The sample time is when the device took its measurements, which may differ from the uplink
	 * time at which they arrived.
	 */
	private Date sampleTime;

	public PhySample(String uuid, Date timestamp, Integer uplinkRssi, int packets, int rssi, int batteryVoltage,
			int temperature, Date uplinkTime, Date sampleTime) {
		this.uuid = uuid;
		this.timestamp = timestamp;
		this.uplinkRssi = uplinkRssi;
		this.packets = packets;
		this.rssi = rssi;
		this.batteryVoltage = batteryVoltage;
		this.temperature = temperature;
		this.uplinkTime = uplinkTime;
		this.sampleTime = sampleTime;
	}

	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe. The
	 * pattern puts the time of day first and the date second. The fixed English locale keeps the
	 * output the same whatever the default locale is.
	 */
	private static String format(Date date) {
		return new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.ENGLISH).format(date);
	}

	public String getUuid() {
		return uuid;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getUplinkRssi() {
		return uplinkRssi;
	}

	public void setUplinkRssi(Integer uplinkRssi) {
		this.uplinkRssi = uplinkRssi;
	}

	/**
	 * "-" when the uplink carried no RSSI.
	 */
	public String getUplinkRssiStr() {
		return uplinkRssi != null ? uplinkRssi.toString() : "-";
	}

	public int getPackets() {
		return packets;
	}

	public void setPackets(int packets) {
		this.packets = packets;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(int batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public Date getUplinkTime() {
		return uplinkTime;
	}

	public void setUplinkTime(Date uplinkTime) {
		this.uplinkTime = uplinkTime;
	}

	/**
	 * Formatting needs a non-null uplinkTime; a null one fails here rather than printing a
	 * placeholder.
	 */
	public String getUplinkTimeStr() {
		return format(uplinkTime);
	}

	public Date getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	/**
	 * This needs a non-null sampleTime, the same as getUplinkTimeStr.
	 */
	public String getSampleTimeStr() {
		return format(sampleTime);
	}
}
