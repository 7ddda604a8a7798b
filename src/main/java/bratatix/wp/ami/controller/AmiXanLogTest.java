package bratatix.wp.ami.controller;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

import bratatix.wp.ami.model.AMIMessage;

/**
 * Test of type "xanLog": reads the device's log. An expected step takes every matching message
 * until none comes within the timeout and reports the data of each (after id and subtype) as a
 * UTF-8 log line; it passes when at least one came.
 */
public class AmiXanLogTest extends AMITest {

	public AmiXanLogTest(FANTestController fanController, JSONObject json, int endpoint) {
		super(fanController, json, endpoint);
	}

	@Override
	protected boolean receive(AMIMessage expected, StringBuilder report) {
		int lines = 0;
		AMIMessage msg;
		while (expected.matches(msg = fanController.getAMIMessage(timeout, expected.getMessageId(),
				expected.getMessageSubType()))) {
			byte[] p = msg.getPayload();
			report.append("Log: ").append(new String(p, 2, p.length - 2, StandardCharsets.UTF_8)).append('\n');
			lines++;
		}
		if (lines == 0) {
			report.append("Timeout: no log ").append(expected).append(" within ").append(timeout).append(" ms\n");
		}
		return lines > 0;
	}
}
