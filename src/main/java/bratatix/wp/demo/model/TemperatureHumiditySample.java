package bratatix.wp.demo.model;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A temperature (ºC) and relative humidity (%) reading of an end device, at the time of its uplink.
 */
public class TemperatureHumiditySample {

	private final String uuid;
	private final Timestamp timestamp;
	private final float temperature;
	private final int humidity;

	public TemperatureHumiditySample(String uuid, Date timestamp, float temperature, int humidity) {
		this.uuid = uuid;
		this.timestamp = new Timestamp(timestamp.getTime());
		this.temperature = temperature;
		this.humidity = humidity;
	}

	public String getUuid() {
		return uuid;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public float getTemperature() {
		return temperature;
	}

	public int getHumidity() {
		return humidity;
	}
}
