package bratatix.wp.ami.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bratatix.FxTest;
import bratatix.wp.ami.FANTest;
import bratatix.wp.ami.model.AMIMessage;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.messages.PSUplink;
import stubs.BaseStationStandIn;

class AmiTestRunnerTest {

	/**
	 * Shared by every test in the class: it is started once before all tests and stopped after
	 * all, so the tests share one server and one port.
	 */
	static BaseStationStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		FxTest.start();
		System.setProperty("bratatix.host", "127.0.0.1");
		// Port 0 is passed and the port in use is read back with getPort when filling the view's
		// port field.
		standIn = new BaseStationStandIn(0, Path.of("stubs/uplinks/ami.txt"));
		standIn.start();
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, up to 200 times (about 20 seconds), then checks once more, so a
		// condition that turns true on the last poll still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** Loads the view, connects to the stand-in, runs examples/ami_tests.json on its device; the terminal. */
	static String runExample(FANTestController c, FXMLLoader loader) throws Exception {
		return run(c, loader, new JSONParser().parse(new FileReader("examples/ami_tests.json")), false);
	}

	/** The same with these tests, started disconnected from the stand-in if asked. */
	static String run(FANTestController c, FXMLLoader loader, Object json, boolean disconnected) throws Exception {
		// Devices left by other tests would fill the combo before the login resets them.
		DevicesStorage.getInstance().clear();
		// The view is loaded and the connect button pressed on the FX thread. The port field
		// exists only after load, so it is filled between load and the button press.
		FxTest.onFx(() -> {
			loader.setController(c);
			loader.load();
			((TextField) loader.getNamespace().get("inputPort")).setText("" + standIn.getPort());
			c.connectionButtonPressed();
			return null;
		});
		c.onShow();
		try {
			await(() -> c.comboEUUID.getSelectionModel().getSelectedItem() != null);
			assertEquals("0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A01", c.comboEUUID.getSelectionModel().getSelectedItem());
			// What btnLoadTestsPressed keeps after its file chooser, which cannot open headless.
			Field tests = FANTestController.class.getDeclaredField("jsonTests");
			tests.setAccessible(true);
			tests.set(c, json);
			if (disconnected) {
				c.disconnect();
			}
			c.btnStartPressed();
			await(() -> c.textArea.getText().contains("Finished running tests"));
			return FxTest.onFx(() -> c.textArea.getText());
		} finally {
			c.onHide();
			c.disconnect();
		}
	}

	static void assertAllPassed(String text) {
		assertFalse(text.contains("Failed"), text);
		// split returns one more piece than there are separators, so length - 1 counts the OK
		// lines. For example, "x\nOK\ny\nOK\nz" gives 3 pieces, so 2 OKs. Four OKs means four
		// passed tests.
		assertEquals(4, text.split("\nOK\n").length - 1, text);
	}

	@Test
	void fanTestRunsTheExampleFileAgainstTheStandIn() throws Exception {
		DevicesController dc = new DevicesController();
		PSMessageStorage.getInstance().setDevicesController(dc);
		String text = runExample(new FANTestController(dc, new MessageController(dc), null), new FXMLLoader(FANTest.class.getResource("view/AmiTestView.fxml")));
		assertAllPassed(text);
		assertTrue(text.contains("Running test: Read meter\nSent command AT+LOGLEVEL=2\nSent 0100\nReceived 810034120000\nOK"), text);
		// The 0201 message carries eight hex digits that the test does not fix, so it is matched
		// by a regex; (?s) lets .* span newlines.
		assertTrue(text.matches("(?s).*Sent 0201[0-9A-F]{8}\nReceived 820100\nOK.*"), text);
		assertTrue(text.contains("Sent 0500\nLog: boot ok\nLog: clock set\nOK"), text);
	}

	@Test
	void pvFanTestRunsTheExampleFileUnderItsTitle() throws Exception {
		DevicesController dc = new DevicesController();
		PSMessageStorage.getInstance().setDevicesController(dc);
		FXMLLoader loader = new FXMLLoader(FANTest.class.getResource("view/AmiTestView.fxml"));
		assertAllPassed(runExample(new PVFANTestController(dc, new MessageController(dc), null), loader));
		assertEquals("PV FAN test", ((Label) loader.getNamespace().get("labelTitle")).getText());
	}

	@Test
	void aConnectStepLogsInBeforeTheNextSteps() throws Exception {
		DevicesController dc = new DevicesController();
		PSMessageStorage.getInstance().setDevicesController(dc);
		String text = run(new FANTestController(dc, new MessageController(dc), null), new FXMLLoader(FANTest.class.getResource("view/AmiTestView.fxml")),
				json("{\"tests\":[{\"name\":\"C1\",\"timeout\":2000,\"steps\":[{\"connect\":true},{\"send\":\"0100\"},{\"expect\":\"8100\"}]}]}"), true);
		// The stand-in answers 0100 only when the downlink reaches it.
		assertTrue(text.contains("Sent connect to the base station\nSent 0100\nReceived 810034120000\nOK"), text);

		// No login comes (Fan does not connect): the test fails there and sends nothing more.
		Fan fan = new Fan();
		UUTestResult r = new AMITest(fan, json("{\"timeout\":200,\"steps\":[{\"connect\":true},{\"send\":\"0100\"}]}"), 0).run();
		assertFalse(r.isSuccess());
		assertEquals("Sent connect to the base station\nNot connected within 200 ms\n", r.getMessage());
		// The one counted send is the connect step's own request; the 0100 step never runs.
		assertEquals(1, fan.sent.get());
	}

	/** Counts what it would send; uplinks are handed in through processUplink. */
	static class Fan extends FANTestController {
		final AtomicInteger sent = new AtomicInteger();

		Fan() {
			super(new DevicesController(), new MessageController(null), null);
		}

		@Override
		public void sendAmiMessage(AMIMessage amiMessage, byte[] uuid, int endpoint) {
			sent.incrementAndGet();
		}

		void uplink(String hex) {
			// Hands the hex to processUplink as the application data of a PSUplink with an empty
			// 16-byte target, the same path a received uplink would take.
			processUplink(new PSUplink(1, bratatix.utils.DatatypeConverter.parseHexBinary(hex), new byte[16], (short) 1));
		}
	}

	static JSONObject json(String text) throws Exception {
		return (JSONObject) new JSONParser().parse(text);
	}

	@Test
	void anExpectedMessageSkipsOthersAndFailsOnTimeout() throws Exception {
		Fan fan = new Fan();
		JSONObject test = json("{\"timeout\":200,\"steps\":[{\"expect\":\"8100\"},{\"send\":\"0100\"}]}");
		// Queued before the run: 8300 and 8101 do not start with 8100 and are skipped, while
		// 810007 does. So only 810007 is logged as Received, and the send step follows.
		fan.uplink("8300");
		fan.uplink("8101");
		fan.uplink("810007");
		UUTestResult r = new AMITest(fan, test, 0).run();
		assertTrue(r.isSuccess(), r.getMessage());
		assertEquals("Received 810007\nSent 0100\n", r.getMessage());

		// Only a non-matching message: getAMIMessage hands it back at the timeout; the step fails
		// and the test stops there.
		fan.uplink("8300");
		// The start time shows the failing run waited out the whole 200 ms timeout before giving
		// up.
		long t0 = System.currentTimeMillis();
		r = new AMITest(fan, test, 0).run();
		assertFalse(r.isSuccess());
		assertTrue(System.currentTimeMillis() - t0 >= 200);
		assertEquals("Timeout: no 8100 within 200 ms\n", r.getMessage());
		// Still 1: that send is the first run's 0100. The failed run stops at its expect step and
		// sends nothing.
		assertEquals(1, fan.sent.get());

		// The unknown step key "sned" is refused in the constructor, before any run starts.
		assertThrows(IllegalArgumentException.class, () -> new AMITest(fan, json("{\"steps\":[{\"sned\":\"01\"}]}"), 0));
	}

	@Test
	void stressMessagesAreSentRepeatTimes() throws Exception {
		// repeat 3 must send the stress message three times, and repeat 0 still sends it once.
		for (String repeat : new String[] { "3", "0" }) {
			Fan fan = new Fan();
			new AmiParallelStressTest(fan, json("{\"timeout\":300,\"repeat\":" + repeat
					+ ",\"steps\":[{\"expect\":\"81\"}],\"stressMessages\":[{\"send\":\"0300\"}]}"), 0).run();
			// run returns before the stress messages are all counted, so the test waits briefly
			// before reading the count.
			Thread.sleep(100);
			assertEquals(repeat.equals("3") ? 3 : 1, fan.sent.get());
		}
	}

	@Test
	void aStressSenderWithoutRepeatStopsWhenTheBaseTestEndsBeforeItStarts() throws Exception {
		Fan fan = new Fan();
		CountDownLatch ended = new CountDownLatch(1), stopped = new CountDownLatch(1);
		// runStress is held on the ended latch until run has returned, so the stress sender starts
		// only after the base test is over. With no repeat key it must still stop, which the
		// stopped latch shows within five seconds.
		new AmiParallelStressTest(fan, json("{\"steps\":[],\"stressMessages\":[{\"send\":\"0300\"}]}"), 0) {
			@Override
			public void runStress() {
				try {
					ended.await();
				} catch (InterruptedException e) {
				}
				super.runStress();
				stopped.countDown();
			}
		}.run();
		ended.countDown();
		assertTrue(stopped.await(5, TimeUnit.SECONDS), "sent " + fan.sent.get());
	}

	@Test
	void loadingTestsDuringARunLeavesTheRunningTestsAlone() throws Exception {
		Fan fan = new Fan();
		FXMLLoader loader = new FXMLLoader(FANTest.class.getResource("view/AmiTestView.fxml"));
		FxTest.onFx(() -> {
			loader.setController(fan);
			loader.load();
			// Fan has no connection that would list devices, so the combo is filled and selected
			// by hand.
			fan.comboEUUID.getItems().setAll("0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A01");
			fan.comboEUUID.getSelectionModel().select(0);
			return null;
		});
		Field tests = FANTestController.class.getDeclaredField("jsonTests");
		tests.setAccessible(true);
		// Test A waits up to 10 seconds for an uplink starting 81, which holds the run at A while
		// other tests are loaded.
		tests.set(fan, json("{\"tests\":[{\"name\":\"A\",\"timeout\":10000,\"steps\":[{\"expect\":\"81\"}]},{\"name\":\"B\",\"steps\":[]}]}"));
		fan.btnStartPressed();
		await(() -> fan.textArea.getText().contains("Running test: A"));
		// What btnLoadTestsPressed does with another file while A waits for its uplink.
		fan.loadTests(json("{\"tests\":[{\"name\":\"Z\",\"steps\":[]}]}"));
		fan.uplink("8100");
		await(() -> fan.textArea.getText().contains("Finished running tests"));
		String text = FxTest.onFx(() -> fan.textArea.getText());
		// B runs after A and Z never does, so the run keeps the test list it started with.
		assertTrue(text.contains("Running test: B") && !text.contains("Running test: Z"), text);
	}
}
