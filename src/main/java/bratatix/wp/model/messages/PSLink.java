package bratatix.wp.model.messages;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;

/**
 * Application data between the tool and one target (an end device, or a multicast group), with
 * its endpoint.
 */
public abstract class PSLink extends PSMessage {

	protected byte[] target;
	protected int endpoint;

	public PSLink() {
	}

	public PSLink(int applicationId, byte typeCode, byte[] data, byte[] target) {
		this(applicationId, typeCode, data, target, 0);
	}

	public PSLink(int applicationId, byte typeCode, byte[] data, byte[] target, int endpoint) {
		super(-1, applicationId, data, typeCode);
		this.target = target;
		this.endpoint = endpoint;
	}

	public byte[] getTarget() {
		return target;
	}

	public String getTargetString() {
		return DatatypeConverter.printHexBinary(target);
	}

	/**
	 * The end device's name where DevicesStorage knows one, else the target in hex.
	 */
	public String getTargetName() {
		UUEndDevice endDevice = getEndDevice();
		return endDevice != null ? endDevice.getName() : getTargetString();
	}

	/**
	 * The stored end device with this target's id, or null.
	 */
	public UUEndDevice getEndDevice() {
		return DevicesStorage.getInstance().getDevice(target);
	}

	public byte[] getApplicationData() {
		return data;
	}

	public String getApplicationDataString() {
		return DatatypeConverter.printHexBinary(data);
	}

	public int getApplicationDataSize() {
		return data.length;
	}

	public int getEndpoint() {
		return endpoint;
	}

	public String getEndpointStr() {
		return Integer.toString(endpoint);
	}
}
