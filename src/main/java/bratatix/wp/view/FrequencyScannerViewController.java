/*
 * Sends an AT scan for the channel range typed in two fields and fills a two-column table from the
 * answer. Each table row is an int pair, channel then RSSI. The answer is parsed on the thread
 * that delivers it, and only the replacement of the table items is posted to the FX thread.
 */
package bratatix.wp.view;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUBaseStation;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;

/**
 * Scans a channel range through the base station (AT+SCAN=first,last, answered by a
 * "channel:rssi" line per channel) and shows the RSSI per channel.
 */
public class FrequencyScannerViewController extends BaseViewController implements PSCommandDelegate {

	@FXML private TextField inputFirstChannel;
	@FXML private TextField inputLastChannel;
	@FXML private TableView<int[]> tableView;

	public FrequencyScannerViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}

	public void initialize() {
		// Column values read r[0] as the channel and r[1] as the RSSI.
		tableView.getColumns().add(TableUtils.column("Channel", (int[] r) -> new ReadOnlyObjectWrapper<>(r[0]), 120));
		tableView.getColumns().add(TableUtils.column("RSSI", (int[] r) -> new ReadOnlyObjectWrapper<>(r[1]), 120));
		TableUtils.installCopyPasteHandler(tableView);
	}

	@Override
	public void doReloadView() {
		// The table changes only when a scan answers.
	}

	public void btnScanPressed() {
		// The first channel must lie between 0 and MAX_CHANNEL.
		Integer first = validateAndGetIntegerTextFieldMinMax(inputFirstChannel, 0, UUBaseStation.MAX_CHANNEL);
		// The last channel's minimum is the first, so last below first fails: first 10 and last 5
		// sends nothing; when first is invalid the range starts at 0, so the last field is still
		// checked and marked.
		Integer last = validateAndGetIntegerTextFieldMinMax(inputLastChannel, first != null ? first : 0,
				UUBaseStation.MAX_CHANNEL);
		if (first != null && last != null) {
			// Channels 10 to 20 give "AT+SCAN=10,20".
			sendCommandAndUpdateStatusBar(new PSCommandATCommand("AT+SCAN=" + first + "," + last, this));
		}
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		if (!setStatusBarCommandResult(command)) {
			return;
		}
		List<int[]> rows = new ArrayList<>();
		// Splitting on "\n" and trimming each line also drops a trailing "\r".
		for (String line : new String(command.getResponse().getPayload(), StandardCharsets.UTF_8).split("\n")) {
			String[] parts = line.trim().split(":");
			// Only lines with exactly one colon become rows, so blank lines and lines without a
			// colon are skipped; " 12 : -80 " gives the row {12, -80}.
			if (parts.length == 2) {
				rows.add(new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) });
			}
		}
		// setAll replaces the rows of the previous scan.
		Platform.runLater(() -> tableView.getItems().setAll(rows));
	}
}
