/*
 * Shows up to the 500 newest uplinks from PSMessageStorage in a sortable table with multiple
 * selection. initialize defines the columns and binds the table to the observable data list, and
 * each reload replaces that list's contents. A reload also reverses the order, applies the table's
 * current sort and tries to restore the previous selection. Buttons clear the stored uplinks,
 * reload, or copy every row's text to the system clipboard.
 */
package bratatix.wp.view;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import bratatix.utils.view.ColumnFormatter;
import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.messages.PSUplink;

public class UplinksViewController extends RefreshableViewController {
	/**
	 * Maximum number of uplinks requested from storage on each reload.
	 */
	private static final int UPLINKS_IN_LIST = 500;
	@FXML private TableView<PSUplink> tableView;

	/**
	 * The table's backing list; reloads refill it in place, so the table binding stays valid.
	 */
	private final ObservableList<PSUplink> data = FXCollections.observableArrayList();

	public void initialize() {
		tableView.getColumns().clear();
		
		TableColumn<PSUplink,String> idCol = new TableColumn<>("ID");
		TableColumn<PSUplink,String> deviceCol = new TableColumn<>("Device");
		TableColumn<PSUplink,String> dataCol = new TableColumn<>("Data");
		TableColumn<PSUplink,Integer> dataSizeCol = new TableColumn<>("Bytes");
		TableColumn<PSUplink,Integer> rssiCol = new TableColumn<>("RSSI");
		TableColumn<PSUplink,String > modeCol = new TableColumn<>("Mode");
		TableColumn<PSUplink,Date > datelCol = new TableColumn<>("Date");
		
		// The width fractions add up to the full table width: 0.07+0.29+0.29+0.05+0.05+0.1+0.15 =
		// 1.0.
		idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.07));
		deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.29));
		dataCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.29));
		dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));
		rssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));
		modeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
		datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
		
		idCol.setSortable(true);
		deviceCol.setSortable(true);
		dataCol.setSortable(false);
		dataSizeCol.setSortable(false);
		rssiCol.setSortable(true);
		modeCol.setSortable(true);
		datelCol.setSortable(true);
		
		// Each PropertyValueFactory reads the uplink property with the given name, such as
		// applicationId or rssi.
		idCol.setCellValueFactory(new PropertyValueFactory<PSUplink, String>("applicationId"));
		deviceCol.setCellValueFactory(new PropertyValueFactory<PSUplink, String>("targetName"));	
		dataCol.setCellValueFactory(new PropertyValueFactory<PSUplink, String>("applicationDataString"));
		dataSizeCol.setCellValueFactory(new PropertyValueFactory<PSUplink, Integer>("applicationDataSize"));
		rssiCol.setCellValueFactory(new PropertyValueFactory<PSUplink,Integer>("rssi"));
		modeCol.setCellValueFactory(new PropertyValueFactory<PSUplink,String >("endpointStr"));
		datelCol.setCellValueFactory(new PropertyValueFactory<PSUplink,Date>("timestamp"));
		datelCol.setCellFactory(new ColumnFormatter<PSUplink, Date>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

		tableView.getColumns().addAll(idCol, deviceCol, dataCol, dataSizeCol, rssiCol, modeCol, datelCol);
		tableView.setItems(data);
		// Called after setItems so the first fill goes into the list the table displays.
		reloadView();

		// set selection mode to multi and install copy paste handler to copy cell contents on ctrl+C
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		TableUtils.installCopyPasteHandler(tableView);
	}

	@Override
	public void doReloadView() {
		// Captured before data.clear(), because clearing the list drops the table's selection.
		PSUplink selectedUL = tableView.getSelectionModel().getSelectedItem();

		PSMessageStorage ms = PSMessageStorage.getInstance();
		List<PSUplink> uplinks = ms.getUplinks(UPLINKS_IN_LIST);
		data.clear();
		data.addAll(uplinks);
		// Reversing puts the newest uplink first; the sort below then changes this order only if a
		// sort column is active.
		Collections.reverse(data);	// we add first the newest

		// Reapplies the user's chosen column sort to the new contents.
		tableView.sort();
		// restore selection

		tableView.getSelectionModel().select(selectedUL);
	}

	public void btnClearPressed() {
		PSMessageStorage.getInstance().clearUplinks();
		// Reloads at once so the table empties without waiting for a refresh.
		doReloadView();
	}

	public void btnRefreshPressed() {
		doReloadView();
	}

	public void btnCopyAllPressed() {
		final ClipboardContent clipboardContent = new ClipboardContent();
		synchronized (data) {
			String clipStr = "";
			// One line per uplink, in the order currently held in data.
			for (final PSUplink ul : data) {
				clipStr += ul.toString() + "\n";
			}
			clipboardContent.putString(clipStr);
		}
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}
}
