/*
 * Runs the user-rights Main program once for the whole class through a ToolDriver and takes each
 * screen through its controller and layout. start puts a fresh PSAuth into UserManager and
 * launches Main, and stop shuts the driver down after the last test. All tests share that one
 * program, its MainViewController, the singleton stores and the base station state read through
 * t.bs. A typical step opens a screen through a controller handler, types into its fields, expects
 * bad input to be flagged on the field, and then awaits the result in t.bs or on the screen.
 */
package bratatix.wp.view;

import static bratatix.wp.view.ToolDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bratatix.FxTest;
import bratatix.utils.DatatypeConverter;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.capacity.MessageCapacityTest;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandGetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandSetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandSetBlacklistedChannels;
import bratatix.wp.model.testmode.UUTestMode;
import bratatix.wp.psconnection.auth.PSAuth;

/** Main (user rights) against the stand-in, each screen through its controller and layout. */
class MainToolTest {

	/** Not in the stand-in's uplinks file: its pings go unanswered. */
	static final String UNKNOWN = "C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3";

	static ToolDriver t;
	static MainViewController m;

	@BeforeAll
	static void start() throws Exception {
		UserManager.getInstance().setPsAuth(new PSAuth());
		t = new ToolDriver(new Main());
		m = t.main;
	}

	@AfterAll
	static void stop() throws Exception {
		t.stop();
	}

	@Test
	void configurationAndItsValidation() throws Exception {
		// With user rights the port field is hidden, and the FPGA, SDR and AT command buttons are
		// absent from the scene, although the admin programs show them.
		assertEquals("Base Station 0201", m.labelBaseStationId.getText());
		assertFalse(m.inputPort.isVisible());
		for (String id : new String[] { "fpgaConfigButton", "sdrConfigButton", "buttonAtCommand" }) {
			assertNull(t.scene.lookup("#" + id));
		}
		ConfigurationViewController c = m.configController;
		fx(m::buttonConfigPressed);
		Label channel = t.get("labelLastFreqValue");
		TextField input = t.get("inputNewFrequencyValue");
		// The label shows the base station's channel, 10, only once its read has come back, so the
		// steps below wait for it.
		await(() -> channel.getText().equals("10"));
		fx(() -> {
			// 20000 is above the accepted 0..10000 base-channel range, so the field is flagged
			// straight away.
			input.setText("20000");
			c.btnSetBaseFrequencyPressed();
		});
		assertTrue(hasError(input));
		// answer runs the press together with the dialog it raises. Afterwards 42 must appear in
		// both t.bs and the label, and the field's error mark must be gone.
		answer(() -> {
			input.setText("42");
			c.btnSetBaseFrequencyPressed();
		}, null);
		await(() -> channel.getText().equals("42"));
		assertEquals("42", t.bs.get("baseChannel"));
		assertFalse(hasError(input));

		TextField blacklist = t.get("inputNewBlacklistedChannel");
		fx(() -> {
			// The entry 100 makes the whole input flagged. With 1400 and 1500, each channel gets a
			// row whose id is channel_container_ followed by the channel, and the base station
			// keeps the list comma-separated.
			blacklist.setText("1400, 100");
			c.btnAddBlacklistedChannelPressed();
		});
		assertTrue(hasError(blacklist));
		fx(() -> {
			blacklist.setText("1400, 1500");
			c.btnAddBlacklistedChannelPressed();
		});
		await(() -> t.node("channel_container_1500") != null);
		assertEquals("1400,1500", t.bs.get("blacklist"));
		// Removing 1400 deletes its row, and the base station's list shrinks to 1500.
		fx(() -> c.btnRemoveBlacklistedChannelPressed((short) 1400));
		await(() -> t.node("channel_container_1400") == null);
		assertEquals("1500", t.bs.get("blacklist"));
		// Set asks first: Cancel sends nothing, OK sends the list held here
		answer(c::btnSetBlacklistedChannelsPressed, null, ButtonType.CANCEL);
		answer(c::btnSetBlacklistedChannelsPressed, null);
		await(() -> t.status().equals("Set blacklisted channels command succeeded"));
		// Across the whole command history exactly one set-blacklist command is stored, and it is
		// the confirmed one.
		assertEquals(1, PSMessageStorage.getInstance().getCommands(Integer.MAX_VALUE).stream().filter(x -> x instanceof PSCommandSetBlacklistedChannels).count());
		// the login's read replaces the row, and lists the channel once
		Node row = t.get("channel_container_1500");
		t.reconnect();
		// Comparing with the saved node by identity shows that the row was rebuilt, not merely
		// left in place.
		await(() -> t.node("channel_container_1500") != null && t.node("channel_container_1500") != row);
		assertEquals(1, FxTest.onFx(() -> t.screen().lookupAll("#channel_container_1500").size()));

		// the first parameter row: TX Power (0..30)
		TextField txPower = t.get("input");
		// 99 is above TX Power's maximum of 30 and is flagged. 20 is sent, shown as "Value: 20"
		// and stored in t.bs as param.0.
		fx(() -> {
			txPower.setText("99");
			button(txPower.getParent(), "Set").fire();
		});
		assertTrue(hasError(txPower));
		fx(() -> {
			txPower.setText("20");
			button(txPower.getParent(), "Set").fire();
		});
		await(() -> ((Label) txPower.getParent().lookup("#labelValue")).getText().equals("Value: 20"));
		assertEquals("20", t.bs.get("param.0"));

		// Saving as default is checked only through its success text in the status bar.
		fx(c::btnSaveCurrentAsDefaultPressed);
		await(() -> t.status().equals("Save settings as default command succeeded"));
	}

	@Test
	void refusedCommandReachesTheStatusBar() throws Exception {
		// no arguments: the stand-in refuses it with error 1
		m.messageController.sendMessage(new PSCommandSetBaseChannel((short) 1, m.configController) {
			// Overriding getArguments leaves the command without arguments, so it fails with error
			// 1. The failure must reach the status bar with its code and also raise a dialog
			// headed Error.
			protected byte[] getArguments() {
				return new byte[0];
			}
		});
		await(() -> t.status().equals("Set base channel command failed (error 1)"));
		await(() -> dialog() != null && "Error".equals(dialog().getHeaderText()));
	}

	@Test
	void uplinksDownlinksAndCommandHistory() throws Exception {
		fx(m::uplinksButtonPressed);
		TableView<PSUplink> uplinks = t.get("tableView");
		// The wait ends once the uplinks table holds an uplink from TICKING.
		await(() -> uplinks.getItems().stream().anyMatch(u -> u.getTargetString().equals(TICKING)));

		fx(m::buttonDownlinksPressed);
		ComboBox<Object> target = t.get("comboEUUID");
		TableView<PSDownlink> downlinks = t.get("tableView");
		// The target combo starts out holding the two known devices.
		await(() -> target.getItems().size() == 2);
		// Multicast ticked, then the device list: with views not refreshed, unticking the list
		// leaves the devices in the combo again
		RefreshableViewController.setRefreshEnabled(false);
		fx(() -> {
			t.<CheckBox>node("checkboxMulticast").fire();
			t.<CheckBox>node("checkboxListDevices").fire();
			t.<CheckBox>node("checkboxListDevices").fire();
		});
		await(() -> target.getItems().size() == 2 && target.getItems().get(0) instanceof UUEndDevice);
		// Refresh is turned back on straight away, so the later steps see views being updated
		// again.
		RefreshableViewController.setRefreshEnabled(true);
		// Clear empties the downlink table, so the sizes checked below count only this test's
		// downlinks.
		t.press("Clear");
		await(() -> downlinks.getItems().isEmpty());
		// The target is picked by UUID string, so the check does not depend on the order of the
		// combo.
		fx(() -> {
			target.getSelectionModel().select(target.getItems().stream()
					.filter(d -> ((UUEndDevice) d).getUUIDString().equals(LISTED)).findFirst().get());
			t.<TextField>node("inputDownlinkData").setText("F001");
		});
		t.press("Send Downlink");
		// The first downlink counts only once it has been acknowledged with status 0.
		await(() -> downlinks.getItems().size() == 1 && Integer.valueOf(0).equals(downlinks.getItems().get(0).getAckStatus()));
		// "hello" is flagged because it is not an AT command. AT+LED=1 goes out as a downlink
		// whose application data is the command text, and the newest downlink appears at index 0.
		t.type("inputDownlinkExtraAction", "hello");
		t.press("Send Command");
		assertTrue(hasError(t.get("inputDownlinkExtraAction")));
		t.type("inputDownlinkExtraAction", "AT+LED=1");
		t.press("Send Command");
		await(() -> downlinks.getItems().size() == 2);
		assertEquals("AT+LED=1", new String(downlinks.getItems().get(0).getApplicationData()));
		// Copy All writes one clipboard line per downlink, two here, and the clipboard is read on
		// the FX thread.
		t.press("Copy All");
		assertEquals(2, FxTest.onFx(() -> Clipboard.getSystemClipboard().getString()).lines().count());

		fx(m::buttonCommandHistoryPressed);
		TableView<PSCommand> history = t.get("tableView");
		// Any get-base-channel command in the history with the success status satisfies this
		// check.
		await(() -> history.getItems().stream()
				.anyMatch(c -> c instanceof PSCommandGetBaseChannel && PSCommand.STATUS_SUCCESS.equals(c.getStatusStr())));
	}

	@Test
	void devicesDeviceDetailsAndMcs() throws Exception {
		fx(m::devicesButtonPressed);
		TableView<UUEndDevice> devices = t.get("tableView");
		// Both known devices are listed, and the label counts both as connected.
		await(() -> devices.getItems().size() == 2);
		assertEquals("2", t.<Label>get("labelEDsConnected").getText());
		UUEndDevice listed = devices.getItems().stream().filter(d -> d.getUUIDString().equals(LISTED)).findFirst().get();

		fx(m::buttonMCSPressed);
		TableView<UUEndDevice> mcs = t.get("tableView");
		await(() -> mcs.getItems().size() == 2);
		// Read All MCS asks for each device's settings, and the listed device's downlink MCS and
		// MCS setting must both arrive.
		t.press("Read All MCS");
		await(() -> listed.getDlMcs() != null && listed.getMCSSetting() != null);

		fx(() -> m.displayEndDeviceView(listed));
		GridPane details = t.get("detailsGrid");
		// The details grid is read by child position: child 1 holds the UUID, child 21 the ping
		// time as a number followed by ms, and child 23 the schedule transfer as flag, window and
		// interval.
		assertEquals(LISTED, ((Label) details.getChildren().get(1)).getText());
		t.press("Ping");
		await(() -> ((Label) details.getChildren().get(21)).getText().matches("\\d+ ms"));
		t.press("Read schedule transfer");
		await(() -> ((Label) details.getChildren().get(23)).getText().equals("flag 0, window 60, interval 3600"));
		// Uplink box 0 and downlink box 1 become mask bit 0 (value 1) and mask bit 1 (value 2).
		// The base station stores these as "1,2" under "mcs." followed by the UUID.
		fx(() -> {
			((CheckBox) t.<Pane>node("containerAllowedULMCSValues").getChildren().get(0)).setSelected(true);
			((CheckBox) t.<Pane>node("containerAllowedDLMCSValues").getChildren().get(1)).setSelected(true);
		});
		t.press("Set allowed MCS");
		await(() -> "1,2".equals(t.bs.get("mcs." + LISTED)));
	}

	@Test
	void multicastGroupsAndTheirRead() throws Exception {
		fx(m::multicastGroupsButtonPressed);
		TableView<MulticastGroup> groups = t.get("tableView");
		TextField id = t.get("inputNewMulticastGroup");
		// 70000 is above 65535 and is flagged. Group 7 is accepted and listed.
		t.type("inputNewMulticastGroup", "70000");
		t.press("Add Group");
		assertTrue(hasError(id));
		t.type("inputNewMulticastGroup", "7");
		t.press("Add Group");
		await(() -> groups.getItems().size() == 1);
		fx(() -> m.displayMulticastGroupView(groups.getItems().get(0)));
		// answer feeds LISTED into the dialog that Add Devices opens, and the base station then
		// holds that device as group 7's member.
		answer(() -> button(t.screen(), "Add Devices").fire(), LISTED);
		await(() -> LISTED.equals(t.bs.get("group.7")));
		// The group view is reopened from the controller's group map, so the member table shows
		// what the controller now holds.
		fx(() -> m.displayMulticastGroupView(m.devicesController.getMulticastGroups().get(7)));
		TableView<UUEndDevice> members = t.get("tableView");
		await(() -> members.getItems().size() == 1);

		// a group known only here is gone after Configuration reads the base station's
		fx(m::multicastGroupsButtonPressed);
		t.type("inputNewMulticastGroup", "9");
		t.press("Add Group");
		await(() -> groups.getItems().size() == 2);
		fx(m.configController::btnReadMulticastGroupsPressed);
		await(() -> m.devicesController.getMulticastGroups().keySet().equals(Set.of(7)));
	}

	@Test
	void sib() throws Exception {
		fx(m::buttonSIBPressed);
		Label frame = t.get("label_frame_duration");
		// The SIB screen reads from the base station when it opens, and the frame duration starts
		// at 1.
		await(() -> frame.getText().equals("1"));
		String[][] inputs = { { "input_frame_duration", "9" }, { "input_even_ra_mcs", "3" }, { "input_odd_ra_mcs", "4" },
				{ "input_hop_first_ch", "100" }, { "input_hop_last_ch", "5" }, { "input_hop_ch_nb", "10" } };
		for (String[] in : inputs) {
			t.type(in[0], in[1]);
		}
		// SIB1 is ticked, so its fields are written together with SIB0.
		fx(() -> t.<CheckBox>node("checkboxIsSIB1").setSelected(true));
		t.press("Write SIB");
		// A frame duration of 9 is flagged. Once it is changed to 2, the write goes through.
		assertTrue(hasError(t.get("input_frame_duration")));
		t.type("input_frame_duration", "2");
		t.press("Write SIB");
		// The stored bytes are the shorts 2, FFFF (-1), 3 and 4, then 01 for SIB1, then the shorts
		// 100, 5, 10 and 0 with no hop list entries after them. Read SIB then shows 2 and 100
		// again.
		await(() -> "0200FFFF0300040001640005000A000000".equals(t.bs.get("sib")));
		t.press("Read SIB");
		await(() -> frame.getText().equals("2") && t.<Label>node("label_hop_first_ch").getText().equals("100"));
	}

	@Test
	void testModesThenRunModeStop() throws Exception {
		fx(m::buttonTestModesPressed);
		Pane modes = t.get("testModeBtnsContainer");
		// The test mode container holds two children, and the first is the ChoiceBox of three
		// modes.
		await(() -> modes.getChildren().size() == 2);
		@SuppressWarnings("unchecked")
		ChoiceBox<UUTestMode> box = (ChoiceBox<UUTestMode>) modes.getChildren().get(0);
		assertEquals(3, box.getItems().size());
		fx(() -> box.getSelectionModel().select(1));
		// Starting the mode at index 1 sets the base station's run mode to 3. The log then shows
		// the authentication message, and the mode brings two parameter rows.
		t.press("Start Test");
		await(() -> "3".equals(t.bs.get("runMode")));
		TextArea log = t.get("textArea");
		await(() -> log.getText().contains("Stand-in base station: tool authenticated"));
		assertEquals(2, t.<Pane>get("bsParametersContainer").getChildren().size());

		fx(m::buttonConfigPressed);
		// Stop on the configuration screen sets run mode 0, which the label shows as STOPPED.
		fx(m.configController::btnStopPressed);
		await(() -> "0".equals(t.bs.get("runMode")) && t.<Label>node("labelLastRunMode").getText().equals("STOPPED"));
	}

	@Test
	void settingsInactiveDevicesAndFileTransfer(@TempDir Path dir) throws Exception {
		fx(m::buttonSettingsPressed);
		AppSettingsViewController s = m.settingsViewController;
		TextField beforePing = t.get("inputTimeBeforePing");
		// A time before ping of 0 is flagged. With 1 in both fields, each is stored in the devices
		// controller as 1000.
		fx(() -> {
			beforePing.setText("0");
			t.<TextField>node("inputPingResponseTimeout").setText("1");
			s.btnSetInactivePeriodsPressed();
		});
		assertTrue(hasError(beforePing));
		fx(() -> {
			beforePing.setText("1");
			s.btnSetInactivePeriodsPressed();
		});
		assertEquals(1000L, m.devicesController.getInactiveDevicesInactivePeriod());
		assertEquals(1000L, m.devicesController.getInactiveDevicesPingTimeout());
		// a device the stand-in does not answer for; the listed one answers its pings
		UUEndDevice silent = DevicesStorage.getInstance().getOrAddDevice(DatatypeConverter.parseHexBinary(UNKNOWN));
		// UNKNOWN is added directly to DevicesStorage and gets no ping answers, while LISTED
		// answers. Turning tracking on also disables the period inputs.
		fx(() -> t.<CheckBox>node("checkboxTrackInactiveDevices").fire());
		assertTrue(m.devicesController.isInactiveDevicesMonitoringEnabled());
		assertTrue(t.<Pane>get("containerInactiveDevices").isDisable());
		fx(m::devicesButtonPressed);
		TableView<UUEndDevice> devices = t.get("tableView");
		// Column 2 yields a device's status byte, which getStringForStatus turns into text.
		TableColumn<UUEndDevice, ?> status = devices.getColumns().get(2);
		await(() -> silent.isInactive());
		assertEquals("Inactive", UUEndDevice.getStringForStatus((Byte) status.getCellData(silent)));
		UUEndDevice listed = devices.getItems().stream().filter(d -> d.getUUIDString().equals(LISTED)).findFirst().get();
		assertEquals("Connected", UUEndDevice.getStringForStatus((Byte) status.getCellData(listed)));
		fx(m::buttonSettingsPressed);
		// Unticking turns monitoring off again before the next login.
		fx(() -> t.<CheckBox>node("checkboxTrackInactiveDevices").fire());
		assertFalse(m.devicesController.isInactiveDevicesMonitoringEnabled());
		// the new login forgets the silent device
		t.reconnect();
		fx(m::buttonSettingsPressed);

		byte[] content = new byte[1500];
		Arrays.fill(content, (byte) 7);
		// what btnSelectFilePressed keeps after its file chooser, which cannot open headless
		java.lang.reflect.Field chosen = AppSettingsViewController.class.getDeclaredField("selectedFileToSend");
		// setAccessible opens the private field, so a file written to the temporary directory can
		// be set as the chosen one.
		chosen.setAccessible(true);
		chosen.set(s, Files.write(dir.resolve("f.bin"), content).toFile());
		t.type("inputFileName", "/opt/t4.bin");
		// 778 is flagged because its last digit is above 7. With 644, the 1500 bytes must arrive
		// unchanged at /opt/t4.bin on the base station.
		t.type("inputPermissions", "778");
		fx(s::btnSendFilePressed);
		assertTrue(hasError(t.get("inputPermissions")));
		t.type("inputPermissions", "644");
		fx(s::btnSendFilePressed);
		await(() -> Arrays.equals(content, t.bs.getFile("/opt/t4.bin")));
	}

	@Test
	void firmwareUpgrade(@TempDir Path dir) throws Exception {
		fx(m::buttonSettingsPressed);
		AppSettingsViewController s = m.settingsViewController;
		// what btnSelectFirmwareFilePressed hands on after its file chooser, which cannot open headless
		Method selected = AppSettingsViewController.class.getDeclaredMethod("firmwareFileSelected", File.class);
		// setAccessible opens the private method, which is then called on the FX thread with the
		// written file.
		selected.setAccessible(true);
		// Nine bytes: the BXFW header, a four-byte version and one more byte. The upgrade must end
		// in the success dialog, and the base station records the whole size of 9.
		File firmware = Files.write(dir.resolve("fw.bin"), new byte[] { 'B', 'X', 'F', 'W', 1, 0, 9, 0, 42 }).toFile();
		fx(() -> selected.invoke(s, firmware));
		fx(s::btnSendFirmwareFilePressed);
		await(() -> dialog() != null && "Firmware Upgraded".equals(dialog().getHeaderText()));
		assertEquals("9", t.bs.get("firmwareSize"));
		// After the upgrade the firmware controls are enabled again.
		assertFalse(t.<Node>get("containerFirmwareUpgrade").isDisable());
	}

	@Test
	void frequencyScan() throws Exception {
		fx(m::buttonFrequencyScanPressed);
		// A first channel of 12 with a last channel of 10 is a reversed range and is flagged. 12
		// to 14 gives three rows, one per channel starting at 12, each holding the channel in [0]
		// and a negative reading in [1].
		t.type("inputFirstChannel", "12");
		t.type("inputLastChannel", "10");
		t.press("Scan");
		assertTrue(hasError(t.get("inputLastChannel")));
		t.type("inputLastChannel", "14");
		t.press("Scan");
		TableView<int[]> table = t.get("tableView");
		await(() -> table.getItems().size() == 3);
		assertEquals(12, table.getItems().get(0)[0]);
		assertTrue(table.getItems().stream().allMatch(r -> r[1] < 0));
	}

	@Test
	void capacityTests() throws Exception {
		fx(m::buttonCapacityTestPressed);
		ChoiceBox<UUEndDevice> device = t.get("choiceBoxEndDevice");
		await(() -> device.getItems().size() == 2);
		fx(() -> {
			device.getSelectionModel().select(0);
			t.<ChoiceBox<String>>node("choiceBoxChannel").getSelectionModel().select(0);
		});
		// An interval of 500 is flagged and 1000 is accepted, and Create then adds exactly one
		// test to the table.
		t.type("textFieldInterval", "500");
		t.type("textFieldDataSize", "8");
		t.type("textFieldTotalMessages", "2");
		t.press("Create");
		assertTrue(hasError(t.get("textFieldInterval")));
		t.type("textFieldInterval", "1000");
		t.press("Create");
		TableView<MessageCapacityTest> tests = t.get("tableView");
		assertEquals(1, tests.getItems().size());
		MessageCapacityTest test = tests.getItems().get(0);
		// Toggling the new test starts it. With a total of 2 it stops on its own after two sends,
		// which the Sent column shows.
		fx(() -> ((CapacityDownlinkViewController) t.field("capacityViewController")).toggleMessageCapacityTest(test));
		await(() -> test.getCounter() == 2 && !test.isRunning());
		assertEquals(2L, tests.getColumns().stream().filter(c -> c.getText().equals("Sent")).findFirst().get().getCellData(0));
		assertEquals(1000, tests.getColumns().stream().filter(c -> c.getText().equals("Interval (ms)")).findFirst().get().getCellData(0));

		fx(m::buttonCapacityUplinkTestPressed);
		// After START, the wait needs at least two samples, a packet error rate of 0.0, and an
		// average data rate that has replaced "-".
		t.press("START");
		TableView<?> samples = t.get("tableView");
		await(() -> samples.getItems().size() >= 2 && t.<Label>node("labelPER").getText().equals("0.0")
				&& !t.<Label>node("labelAvgDataRate").getText().equals("-"));
	}
}
