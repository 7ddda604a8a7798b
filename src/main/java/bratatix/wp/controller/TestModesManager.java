/*
 * Fetches the test modes from the base station and keeps them for readers. refreshTestModes sends
 * the AT command through the MessageController, naming this object as the command's delegate. When
 * the answer comes back through commandandReceivedResponse, it is parsed into a new list, which
 * replaces the stored one. Every listener is then told whether the refresh succeeded.
 * setMessageController must be called before the first refresh.
 */
package bratatix.wp.controller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.testmode.TestModesListener;
import bratatix.wp.model.testmode.UUTestMode;

/**
 * The test modes the base station offers, fetched with "AT+TESTMODES?", whose answer is the JSON
 * {"testModes":[{"name":"...","runMode":N},...]}.
 */
public class TestModesManager implements PSCommandDelegate {

	public static final String AT_TEST_MODES = "AT+TESTMODES?";

	private static final TestModesManager INSTANCE = new TestModesManager();

	private final List<TestModesListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * The list is only ever replaced as a whole by a newly built list, never changed in place, so
	 * a reader holds either the old list or the new one.
	 */
	private volatile List<UUTestMode> testModes = Collections.emptyList();
	private MessageController messageController;

	private TestModesManager() {
	}

	public static TestModesManager getInstance() {
		return INSTANCE;
	}

	public void addListener(TestModesListener listener) {
		listeners.add(listener);
	}

	/**
	 * Empty until loaded.
	 */
	public List<UUTestMode> getTestModes() {
		return testModes;
	}

	public synchronized void setMessageController(MessageController messageController) {
		this.messageController = messageController;
	}

	/**
	 * If not connected, MessageController drops the command, so no answer and no listener call
	 * follow.
	 */
	public synchronized void refreshTestModes() {
		messageController.sendMessage(new PSCommandATCommand(AT_TEST_MODES, this));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// Null marks a failure: an unsuccessful response, unparsable JSON, a missing "testModes"
		// array, or a mode whose name is not a string or whose runMode is not a number.
		List<UUTestMode> modes = null;
		if (command.getResponse().isSuccess()) {
			try {
				JSONObject root = (JSONObject) new JSONParser()
						.parse(new String(command.getResponse().getPayload(), StandardCharsets.UTF_8));
				modes = new ArrayList<>();
				for (Object o : (JSONArray) root.get("testModes")) {
					JSONObject mode = (JSONObject) o;
					modes.add(new UUTestMode((String) mode.get("name"), ((Number) mode.get("runMode")).intValue()));
				}
			} catch (Exception e) {
				modes = null;
			}
		}
		// On failure the earlier list stays, so getTestModes still returns the last good result.
		if (modes != null) {
			testModes = modes;
		}
		// Each listener gets exactly one call per answer, either updateTestModes or
		// updateTestModesFailed.
		for (TestModesListener listener : listeners) {
			if (modes != null) {
				listener.updateTestModes();
			} else {
				listener.updateTestModesFailed();
			}
		}
	}
}
