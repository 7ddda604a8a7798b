package bratatix.wp.model.capacity;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUEndDevice;

/**
 * Builds downlink capacity tests.
 */
public class MessageCapacityTestFactory {

	/**
	 * @param channel index in MessageCapacityTest.CHANNEL_NAMES, -1 for none
	 * @param total downlinks to send, null or 0 for no limit
	 */
	public static MessageCapacityTest createTest(int interval, int dataSize, UUEndDevice endDevice, int channel,
			MessageController messageController, DevicesController devicesController, Integer total) {
		return new MessageCapacityTest(interval, dataSize, endDevice, channel, messageController, total);
	}
}
