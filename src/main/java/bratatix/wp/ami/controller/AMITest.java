package bratatix.wp.ami.controller;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import bratatix.utils.JsonUtils;
import bratatix.wp.ami.model.AMIMessage;
import bratatix.wp.ami.model.AmiBSConnect;
import bratatix.wp.ami.model.AmiPSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;

/**
 * A test read from one JSON object of a test file: "name", "timeout" (ms to wait for each
 * expected message, default 5000) and "steps", in order, each one of
 *   {"send": "<payload hex>"}         an AMI message to the device (layout in AMIMessage)
 *   {"expect": "<id [subtype] hex>"}  an AMI message the device must send within the timeout
 *   {"connect": true}                 connects the tool to the base station; the next steps
 *                                     wait for the login, within the timeout
 *   {"command": "AT+..."}             an AT command to the base station
 */
public class AMITest {
	public static final long DEFAULT_TIMEOUT = 5000;

	protected FANTestController fanController;
	protected byte[] fan;
	protected int endpoint;
	protected String name;
	protected long timeout;
	protected List<AMIMessage> steps = new LinkedList<AMIMessage>();

	public AMITest(FANTestController fanController, JSONObject json, int endpoint) {
		this.fanController = fanController;
		this.endpoint = endpoint;
		name = (String) json.get("name");
		Long t = JsonUtils.getLongIfExists(json, "timeout");
		timeout = t != null ? t : DEFAULT_TIMEOUT;
		loadFromJson(json, steps, "steps");
	}

	/** Adds the steps of the array at key; a missing array or a step of no known kind throws. */
	protected void loadFromJson(JSONObject json, List<AMIMessage> messages, String key) {
		for (Object o : (JSONArray) json.get(key)) {
			JSONObject step = (JSONObject) o;
			if (step.containsKey("send")) {
				messages.add(new AMIMessage(JsonUtils.getByteArr(step, "send"), AMIMessage.Direction.out));
			} else if (step.containsKey("expect")) {
				messages.add(new AMIMessage(JsonUtils.getByteArr(step, "expect"), AMIMessage.Direction.in));
			} else if (step.containsKey("connect")) {
				messages.add(new AmiBSConnect());
			} else if (step.containsKey("command")) {
				messages.add(new AmiPSCommand(new PSCommandATCommand((String) step.get("command"), null)));
			} else {
				throw new IllegalArgumentException("Unknown step in \"" + key + "\": " + step);
			}
		}
	}

	/**
	 * Sends each outgoing step and waits for each expected one; the first missing one, or a connect
	 * step not logged in within the timeout, fails the test.
	 */
	public UUTestResult run() {
		StringBuilder report = new StringBuilder();
		boolean success = true;
		for (Iterator<AMIMessage> it = steps.iterator(); success && it.hasNext();) {
			AMIMessage step = it.next();
			if (step.getDirection() == AMIMessage.Direction.out) {
				AMIMessage msg = prepare(step);
				fanController.sendAmiMessage(msg, fan, endpoint);
				report.append("Sent ").append(msg).append('\n');
				if (msg instanceof AmiBSConnect) {
					success = awaitConnection(report);
				}
			} else {
				success = receive(step, report);
			}
		}
		return new UUTestResult(success, report.toString());
	}

	/** Waits up to the timeout for the login; messages sent before it would be dropped. */
	protected boolean awaitConnection(StringBuilder report) {
		AtomicBoolean connected = fanController.getMessageController().isConnected();
		for (long end = System.currentTimeMillis() + timeout; !connected.get() && System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		if (!connected.get()) {
			report.append("Not connected within ").append(timeout).append(" ms\n");
		}
		return connected.get();
	}

	/** The message sent for an outgoing step. */
	protected AMIMessage prepare(AMIMessage step) {
		return step;
	}

	/**
	 * Waits for the expected message. getAMIMessage drops non-matching ones, but returns the last
	 * of them when time runs out, so that one fails the step like a timeout.
	 */
	protected boolean receive(AMIMessage expected, StringBuilder report) {
		AMIMessage msg = fanController.getAMIMessage(timeout, expected.getMessageId(), expected.getMessageSubType());
		boolean ok = expected.matches(msg);
		report.append(ok ? "Received " + msg : "Timeout: no " + expected + " within " + timeout + " ms").append('\n');
		return ok;
	}

	public void setFan(byte[] fan) {
		this.fan = fan;
	}

	public String getName() {
		return name;
	}
}
