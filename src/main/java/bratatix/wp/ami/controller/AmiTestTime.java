package bratatix.wp.ami.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.simple.JSONObject;

import bratatix.wp.ami.model.AMIMessage;

/**
 * Test of type "time": sets the device's clock. Each AMI message it sends carries the tool's
 * current time after the step's payload, as 4-byte little-endian Unix seconds.
 */
public class AmiTestTime extends AMITest {

	public AmiTestTime(FANTestController fanController, JSONObject json, int endpoint) {
		super(fanController, json, endpoint);
	}

	@Override
	protected AMIMessage prepare(AMIMessage step) {
		byte[] p = step.getPayload();
		if (p == null) {
			return step;
		}
		return new AMIMessage(ByteBuffer.allocate(p.length + 4).order(ByteOrder.LITTLE_ENDIAN).put(p)
				.putInt((int) (System.currentTimeMillis() / 1000)).array(), AMIMessage.Direction.out);
	}
}
