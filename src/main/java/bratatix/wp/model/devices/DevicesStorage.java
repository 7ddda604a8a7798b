package bratatix.wp.model.devices;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bratatix.utils.DatatypeConverter;

/**
 * The known end devices, keyed by hex uuid. A concurrent map, so getDevices() may be iterated
 * while the connection thread adds devices.
 */
public class DevicesStorage {

	private static final DevicesStorage INSTANCE = new DevicesStorage();

	private final Map<String, UUEndDevice> devices = new ConcurrentHashMap<>();

	public static DevicesStorage getInstance() {
		return INSTANCE;
	}

	/**
	 * A live view in no set order.
	 */
	public Collection<UUEndDevice> getDevices() {
		return devices.values();
	}

	/**
	 * The stored device with this uuid, or null.
	 */
	public UUEndDevice getDevice(byte[] uuid) {
		return devices.get(DatatypeConverter.printHexBinary(uuid));
	}

	public UUEndDevice getOrAddDevice(byte[] uuid) {
		return devices.computeIfAbsent(DatatypeConverter.printHexBinary(uuid), k -> new UUEndDevice(uuid));
	}

	public void clear() {
		devices.clear();
	}
}
