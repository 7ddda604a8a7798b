/*
 * Shows every known end device in a table, together with totals for uplinks, downlinks, devices,
 * connected and registered devices. After FXML injection, initialize replaces any FXML-defined
 * columns with ones from the public static factories below, each sized as a fraction of the table
 * width, plus a Details button column that hands the row's device to mainViewController.
 * doReloadView reads the totals from the PSMessageStorage and DevicesStorage singletons, refills
 * the shared data list, re-sorts it and restores the previous selection. The static factories are
 * public, so other device tables can reuse the same columns.
 */
package bratatix.wp.view;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import bratatix.utils.view.ColumnFormatter;
import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;

public class DevicesViewController extends BaseViewController {
	
	/**
	 * Singleton fetched once in the constructor; it supplies only the uplink and downlink totals.
	 */
	private PSMessageStorage messageStorage;
	/**
	 * Used only to switch to the single-device view when a Details button is pressed.
	 */
	private MainViewController mainViewController;

	
	@FXML
	private Label labelEDCount;

	@FXML
	private Label labelEDsRegistered;

	@FXML
	private Label labelEDsConnected;

	@FXML
	private Label labelUplinksCount;

	@FXML
	private Label labelDownlinksCount;
	
	@FXML
	private Label labelLastChannel;


	@FXML
	private TableView<UUEndDevice> tableView;

	/**
	 * Stays the table's items list for the view's whole life; doReloadView refills it in place
	 * rather than swapping in a new list.
	 */
	private final ObservableList<UUEndDevice> data = FXCollections.observableArrayList();

	
	public DevicesViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, MainViewController mainViewController) {
		super(devicesController, messageController, commandStatusReceiver);
		messageStorage = PSMessageStorage.getInstance();
		this.mainViewController = mainViewController;
	}
	
	public void initialize() {

		// Drops any columns declared in the FXML so that only the columns built here appear.
		tableView.getColumns().clear();
		
		// The width fractions add up to the whole table: .05+.25+.1+.06+.06+.125+.055+.125+.075 =
		// .9, plus .1 for the Details column = 1.0.
		TableColumn<UUEndDevice, Integer> idxCol = createIdxCol(tableView, .05);
		TableColumn<UUEndDevice, String> deviceCol = createNameCol(tableView, .25);
		TableColumn<UUEndDevice, Byte> statusCol = createStatusCol(tableView, .1);
		TableColumn<UUEndDevice, Long> uplinksCol = createUplinksCol(tableView, .06);
		TableColumn<UUEndDevice, Long> downlinksCol = createDownlinksCol(tableView, .06);
		TableColumn<UUEndDevice, Date> datelCol = createDateCreatedCol(tableView, .125);
		TableColumn<UUEndDevice, Short> regRssiCol = createRegRssiCol(tableView, .055);
		TableColumn<UUEndDevice, Date> lastActivityCol = createLastActivityCol(tableView, .125);
		TableColumn<UUEndDevice, Short> ulRssiCol = createUlRssiCol(tableView, .075);

		// Cells in this column hold the row's UUEndDevice itself, which is what the button needs
		// to pass on.
		TableColumn<UUEndDevice, UUEndDevice> editColumn = TableUtils.column("", ReadOnlyObjectWrapper::new, 60.0);
		editColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
		editColumn.setSortable(false);
		editColumn.setCellFactory(col -> {
			// One button per cell, created once and shown again each time the cell is recycled for
			// a different row.
			Button editButton = new Button("Details");
			TableCell<UUEndDevice, UUEndDevice> cell = new TableCell<UUEndDevice, UUEndDevice>() {
				@Override
				public void updateItem(UUEndDevice ed, boolean empty) {
					super.updateItem(ed, empty);
					// Empty rows below the data get no button, so there is no click without a
					// device.
					if (empty) {
						setGraphic(null);
					} else {
						setGraphic(editButton);
					}
				}
			};
			// The item is read when the button is pressed, so a recycled cell opens the device it
			// currently shows, not the one it first showed.
			editButton.setOnMousePressed(e -> showUuedDetailView(cell.getItem()));
			return cell;
		});

		

		// The display order is set here and differs from the creation order above: the date and
		// RSSI columns come before the link counters.
		tableView.getColumns().addAll(idxCol, deviceCol, statusCol, datelCol, regRssiCol, lastActivityCol, ulRssiCol, uplinksCol, downlinksCol, editColumn);
		tableView.setItems(data);

		reloadView();

	}


	
	public void showUuedDetailView(UUEndDevice uued) {
		mainViewController.displayEndDeviceView(uued);
	}

	@Override
	public void doReloadView() {

		// Captured before data.clear(), which would otherwise drop the selection.
		UUEndDevice selectedDevice = tableView.getSelectionModel().getSelectedItem();
		
		labelUplinksCount.setText(Long.toString(messageStorage.getUplinksCount()));
		labelDownlinksCount.setText(Long.toString(messageStorage.getDownlinksCount()));
		labelEDCount.setText(Long.toString(DevicesStorage.getInstance().getDevices().size()));

		// Uses the raw status: code 2 counts as connected and codes 1 or 6 as registered, with no
		// isInactive override as in the status column.
		long connectedCount = DevicesStorage.getInstance().getDevices().stream().filter(ed -> ed.getStatus() == 2).count();
		labelEDsConnected.setText(Long.toString(connectedCount));

		long registeredCount = DevicesStorage.getInstance().getDevices().stream()
				.filter(ed -> ed.getStatus() == 1 || ed.getStatus() == 6)
				.count();
		labelEDsRegistered.setText(Long.toString(registeredCount));

		// Clearing and re-adding the same device objects keeps the table bound to this list.
		data.clear();
		for (UUEndDevice uuEndDevice : DevicesStorage.getInstance().getDevices()) {
			data.add(uuEndDevice);
		}
		// New items are appended unsorted, so sort() re-applies the user's current column order.
		// refresh() redraws cells whose device fields changed even when the same objects came
		// back.
		tableView.sort();
		tableView.refresh();
		// select looks the old object up in the new items, so the selection holds while the device
		// is still in storage.
		tableView.getSelectionModel().select(selectedDevice);

	}

	/**
	 * Calls doReloadView directly rather than going through reloadView.
	 */
	public void btnRefreshPressed() {
		doReloadView();
	}
	
	/**
	 * Read by the status cell factory; a status code with no entry gets no background colour.
	 */
	public static final Map<Byte, String> DEVICE_STATUS_COLORS;
	
	// Background colour of the status cell, keyed by device status code
	static {
		DEVICE_STATUS_COLORS = new HashMap<>();
		DEVICE_STATUS_COLORS.put((byte) 2, "#71A1F0");
		DEVICE_STATUS_COLORS.put((byte) 1, "#FEDF00");
		DEVICE_STATUS_COLORS.put((byte) 3, "#FFBE92");
		DEVICE_STATUS_COLORS.put((byte) 0, "#BBBBBB");
		DEVICE_STATUS_COLORS.put((byte) -2, "#BBBBBB");
		DEVICE_STATUS_COLORS.put((byte) 4, "#FF6600");
		DEVICE_STATUS_COLORS.put((byte) 5, "#FF6600");
		DEVICE_STATUS_COLORS.put((byte) 6, "#90EE90");
		DEVICE_STATUS_COLORS.put((byte) 7, "#CC00CC");
		DEVICE_STATUS_COLORS.put(UUEndDevice.STATUS_INACTIVE, "#F0833E");
	}

	
	/**
	 * Static so other views can build the same status column. A device marked inactive shows
	 * UUEndDevice.STATUS_INACTIVE in place of its own status.
	 */
	public static TableColumn<UUEndDevice, Byte> createStatusCol(TableView<UUEndDevice> tableView, double widthProperty) {

		TableColumn<UUEndDevice, Byte> statusCol = new TableColumn<>("Status");
		statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		statusCol.setSortable(true);
		// The cell value is the numeric code, so sorting follows the code order, not the text
		// label.
		statusCol.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
				cell.getValue().isInactive() ? UUEndDevice.STATUS_INACTIVE : cell.getValue().getStatus()));

		statusCol.setCellFactory(column -> {
		    return new TableCell<UUEndDevice, Byte>() {
		        @Override
		        protected void updateItem(Byte item, boolean empty) {
		            super.updateItem(item, empty);

		            // Cells are recycled, so text and style must both be cleared, or an old colour
		            // stays on an empty row.
		            if (item == null || empty) {
		                setText(null);
		                setStyle("");
		            } else {
		                setText(UUEndDevice.getStringForStatus(item));
		                String color = DEVICE_STATUS_COLORS.get(item);
		                // Resetting the style here stops a colour from the cell's previous row
		                // carrying over to an unmapped code.
		                if (color != null)
		                	setStyle("-fx-background-color:" + color);
		                else
		                	setStyle("");
		            }
		        }
		    };
		});
		return statusCol;
	}
	
	public static TableColumn<UUEndDevice, Integer> createIdxCol(TableView<UUEndDevice> tableView, double widthProperty) {
		TableColumn<UUEndDevice, Integer> idxCol = new TableColumn<>("#");
		idxCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		idxCol.setSortable(true);
		// PropertyValueFactory finds the "idx" property of UUEndDevice by reflection; a name that
		// doesn't match leaves the cells blank.
		idxCol.setCellValueFactory(new PropertyValueFactory<>("idx"));

		return idxCol;
	}
	
	public static TableColumn<UUEndDevice, String> createNameCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, String> deviceCol = new TableColumn<>("Device");
		deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		deviceCol.setSortable(true);
		deviceCol.setCellValueFactory(new PropertyValueFactory<>("name"));
		
		return deviceCol;
	}
	
	public static TableColumn<UUEndDevice, Long> createUplinksCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Long> uplinksCol  = new TableColumn<>("Uplinks");
		uplinksCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		uplinksCol.setSortable(true);
		uplinksCol.setCellValueFactory(new PropertyValueFactory<>("uplinksCounter")); 
		
		return uplinksCol;
	}
	
	public static TableColumn<UUEndDevice, Long> createDownlinksCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Long> downlinksCol = new TableColumn<>("Downlinks");
		downlinksCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		downlinksCol.setSortable(true);
		downlinksCol.setCellValueFactory(new PropertyValueFactory<>("downlinksCounter")); 

		return downlinksCol;
	}
	
	public static TableColumn<UUEndDevice, Date> createDateCreatedCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		// The header says "Date Connected", but the value comes from the device's dateAdded
		// property, shown time first, then date.
		TableColumn<UUEndDevice, Date> datelCol = new TableColumn<>("Date Connected");
		datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		datelCol.setSortable(true);
		datelCol.setCellValueFactory(new PropertyValueFactory<>("dateAdded")); 
		datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));
		
		return datelCol;
	}
	
	public static TableColumn<UUEndDevice, Short> createRegRssiCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Short> regRssiCol = new TableColumn<>("Reg RSSI");
		regRssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		regRssiCol.setSortable(true);
		regRssiCol.setCellValueFactory(new PropertyValueFactory<>("registrationRssi")); 
		
		return regRssiCol;
	}
	
	/**
	 * Same layout as the other date columns, reading lastUplinkDate.
	 */
	public static TableColumn<UUEndDevice, Date> createLastUplinklCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Date> lastUplinklCol = new TableColumn<>("Last Uplink");
		lastUplinklCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		lastUplinklCol.setSortable(true);
		lastUplinklCol.setCellValueFactory(new PropertyValueFactory<>("lastUplinkDate")); 
		lastUplinklCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));
		
		return lastUplinklCol;
	}
	
	/**
	 * Reads the device's lastActivity property, shown in the time-then-date form.
	 */
	public static TableColumn<UUEndDevice, Date> createLastActivityCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Date> lastUplinklCol = new TableColumn<>("Last Activity");
		lastUplinklCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		lastUplinklCol.setSortable(true);
		lastUplinklCol.setCellValueFactory(new PropertyValueFactory<>("lastActivity")); 
		lastUplinklCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));
		
		return lastUplinklCol;
	}
	
	public static TableColumn<UUEndDevice, Short> createUlRssiCol(TableView<UUEndDevice> tableView, double widthProperty) {
		
		TableColumn<UUEndDevice, Short> ulRssiCol = new TableColumn<>("UL RSSI");
		ulRssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		ulRssiCol.setSortable(true);
		// Shows the RSSI of the device's last uplink, whereas the Reg RSSI column shows the value
		// from registration.
		ulRssiCol.setCellValueFactory(new PropertyValueFactory<>("lastUplinkRssi")); 
		
		return ulRssiCol;
	}
}
