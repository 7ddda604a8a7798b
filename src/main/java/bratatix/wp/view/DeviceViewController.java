/*
 * Shows one end device's details in a two-column grid, and sends ping, schedule transfer read, MCS
 * read and MCS set commands for it, getting their answers as the commands' delegate. initialize
 * builds the rows and MCS controls once; doReloadView refills the labels and choice box selections
 * from the device and the last ping. Answers update the devices controller or the MCS controller;
 * after an MCS setting answer the MCS controls are rebuilt on the FX thread. The last ping is kept
 * in a volatile field so a refresh sees the newest one.
 */
package bratatix.wp.view;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MCSController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSPong;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandGetScheduleTransfer;
import bratatix.wp.model.messages.pscommands.PSCommandMCSSetting;
import bratatix.wp.model.messages.pscommands.PSCommandMCSValue;
import bratatix.wp.model.messages.pscommands.PSCommandPingEndDevice;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetScheduleTransfer;

/**
 * One end device: its details, ping, MCS and schedule transfer.
 */
public class DeviceViewController extends BaseViewController implements PSCommandDelegate {

	/**
	 * Order matters: doReloadView fills values[i] from texts[i], so this list and that array must
	 * line up index by index; index 3 is Status, which gets the status colour.
	 */
	private static final String[] DETAILS = { "UUID", "#", "Device", "Status", "Date Connected", "Reg RSSI",
			"Last Activity", "UL RSSI", "Uplinks", "Downlinks", "Ping round trip", "Schedule transfer" };
	/**
	 * Passed as the data size of each ping command.
	 */
	private static final int PING_DATA_SIZE = 16;

	@FXML private GridPane detailsGrid;
	@FXML private ChoiceBox<String> choiceboxULMCSValues;
	@FXML private ChoiceBox<String> choiceboxULMCSValuesNB;
	@FXML private ChoiceBox<String> choiceboxDLMCSValues;
	@FXML private Pane containerAllowedDLMCSValues;
	@FXML private Pane containerAllowedULMCSValues;

	/**
	 * One value label per detail, created in initialize.
	 */
	private final Label[] values = new Label[DETAILS.length];
	private final List<CheckBox> ulMCSCheckboxes = new ArrayList<>();
	private final List<CheckBox> dlMCSCheckboxes = new ArrayList<>();
	private final UUEndDevice device;
	private final MCSController mcsController;
	/**
	 * Null until the first ping; holds the last ping sent, whose pong may arrive later.
	 */
	private volatile PSCommandPingEndDevice ping;

	public DeviceViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver, UUEndDevice device) {
		super(devicesController, messageController, commandStatusReceiver);
		this.device = device;
		mcsController = new MCSController(devicesController);
	}

	public void initialize() {
		for (int i = 0; i < DETAILS.length; i++) {
			values[i] = new Label();
			// Row i gets the detail name on the left and values[i] on the right.
			detailsGrid.addRow(i, new Label(DETAILS[i]), values[i]);
		}
		showMCSSettings();
	}

	/**
	 * Rebuilds the MCS choice boxes and flag checkboxes from the device.
	 */
	private void showMCSSettings() {
		// Everything is cleared first because this also runs after each MCS setting answer, so
		// items and checkboxes would otherwise pile up.
		containerAllowedDLMCSValues.getChildren().clear();
		containerAllowedULMCSValues.getChildren().clear();
		choiceboxULMCSValues.getItems().clear();
		choiceboxULMCSValuesNB.getItems().clear();
		choiceboxDLMCSValues.getItems().clear();
		MCSViewController.setMCSSettingsView(device, choiceboxULMCSValues, choiceboxULMCSValuesNB, choiceboxDLMCSValues,
				ulMCSCheckboxes, dlMCSCheckboxes, containerAllowedDLMCSValues, containerAllowedULMCSValues);
	}

	@Override
	public void doReloadView() {
		// Read once into a local so both checks below see the same ping even if a button press
		// replaces the field meanwhile.
		PSCommandPingEndDevice lastPing = ping;
		PSPong pong = lastPing == null ? null : lastPing.getPong();
		// Ping row: no ping gives an empty text, a ping without pong "waiting for pong", and a
		// round trip of 42 gives "42 ms"; the schedule row stays empty until a flag is known.
		Object[] texts = { device.getUUIDString(), device.getIdx(), device.getName(),
				UUEndDevice.getStringForStatus(device.getStatus()), device.getDateAdded(), device.getRegistrationRssi(),
				device.getLastActivity(), device.getLastUplinkRssi(), device.getUplinksCounter(),
				device.getDownlinksCounter(),
				lastPing == null ? null : pong == null ? "waiting for pong" : pong.getRoundtripDelay() + " ms",
				device.getScheduleTransferFlag() == null ? null : "flag " + device.getScheduleTransferFlag()
						+ ", window " + device.getScheduleTransferWindow() + ", interval "
						+ device.getScheduleTransferInterval() };
		for (int i = 0; i < texts.length; i++) {
			// Null becomes empty, a Date goes through the shared time and date format, anything
			// else uses toString.
			values[i].setText(texts[i] == null ? "" : texts[i] instanceof Date
					? DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE.format(texts[i]) : texts[i].toString());
		}
		String color = DevicesViewController.DEVICE_STATUS_COLORS.get(device.getStatus());
		// A status without a colour entry gets the style cleared, so an old colour does not stay.
		values[3].setStyle(color != null ? "-fx-background-color:" + color : "");

		// The first four uplink MCS are wide-band, the rest in the NB box; -1 clears a box.
		int ul = device.getUlMcs() == null ? -1 : device.getUlMcs();
		// With ulMcs 5 the wide-band box is cleared and the NB box selects index 1; with 2 the
		// wide-band box selects index 2 and the NB box is cleared; a null value clears both.
		choiceboxULMCSValues.getSelectionModel().select(ul < 4 ? ul : -1);
		choiceboxULMCSValuesNB.getSelectionModel().select(ul >= 4 ? ul - 4 : -1);
		// The downlink MCS value is used directly as the item index; null clears the selection.
		choiceboxDLMCSValues.getSelectionModel().select(device.getDlMcs() == null ? -1 : device.getDlMcs());
	}

	public void btnPingPressed() {
		// Replacing the field makes the ping row show "waiting for pong" until this ping's pong
		// arrives.
		ping = new PSCommandPingEndDevice(this, device.getUuid(), PING_DATA_SIZE);
		sendCommandAndUpdateStatusBar(ping);
	}

	public void btnReadScheduleTransferPressed() {
		sendCommandAndUpdateStatusBar(new PSCommandGetScheduleTransfer(this, device.getUuid()));
	}

	public void btnReadMCSPressed() {
		// Two separate commands, each with its own "sent" status; their answers come in one by one
		// and are routed by type in commandandReceivedResponse.
		sendCommandAndUpdateStatusBar(new PSCommandMCSValue(this, (byte) 0, device.getUuid()));
		sendCommandAndUpdateStatusBar(new PSCommandMCSSetting(this, (byte) 0, device.getUuid()));
	}

	/**
	 * Sends the checked flags; nothing unless a box is checked on each side.
	 */
	public void btnSetMCSPressed() {
		// Each side's flags come from its checkboxes as one integer; 0 means no box is checked.
		int flagsUl = MCSViewController.getFlagsFromCheckboxes(ulMCSCheckboxes);
		int flagsDl = MCSViewController.getFlagsFromCheckboxes(dlMCSCheckboxes);
		if (flagsUl == 0 || flagsDl == 0) {
			displayErrorMessage("Select values", "Please select at least one value for Uplink and Downlink MCS");
			return;
		}
		// The flags are narrowed to short for the command.
		sendCommandAndUpdateStatusBar(
				new PSCommandMCSSetting(this, (byte) 1, device.getUuid(), (short) flagsUl, (short) flagsDl));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// On failure the status bar shows the error and nothing else changes.
		if (!setStatusBarCommandResult(command)) {
			return;
		}
		// The schedule transfer answer is recognised by its response type, the MCS answers by
		// their command type.
		if (command.getResponse() instanceof PSCommandResponseGetScheduleTransfer) {
			PSCommandResponseGetScheduleTransfer resp = (PSCommandResponseGetScheduleTransfer) command.getResponse();
			// Stored in the devices controller; the schedule transfer row shows it on the next
			// doReloadView.
			devicesController.setScheduleTransferForDevice(resp.getDeviceUuid(), resp.getFlag(), resp.getWindow(),
					resp.getInterval());
		} else if (command instanceof PSCommandMCSValue) {
			mcsController.processMCSValuesCommandResponse((PSCommandMCSValue) command);
		} else if (command instanceof PSCommandMCSSetting) {
			mcsController.processMCSCommandResponse((PSCommandMCSSetting) command);
			// Only a setting answer rebuilds the controls, posted to the FX thread because answers
			// arrive on the connection's thread.
			Platform.runLater(this::showMCSSettings);
		}
	}
}
