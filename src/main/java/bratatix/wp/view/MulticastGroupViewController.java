/*
 * Shows the end devices of one multicast group in a table, with each device's status in the group
 * colour coded. Checkbox ticks are kept in a set apart from the table's row selection. Add and
 * remove commands are built either from UUIDs typed into a dialog or from the ticked set, and they
 * are sent through the base controller's status bar helper. Command responses come back through
 * commandandReceivedResponse. doReloadView rebuilds the rows from the group's device map and drops
 * ticks for devices that have left the group.
 */
package bratatix.wp.view;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.util.Callback;

import bratatix.utils.DatatypeConverter;
import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandAddDevicesToMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveDevicesFromMulticastGroup;

public class MulticastGroupViewController extends BaseViewController implements PSCommandDelegate {
	private MulticastGroup multicastGroup;
	/**
	 * Maps a device's status byte in the group to a CSS background colour; a status missing from
	 * the map gets no background.
	 */
	private static final Map<Byte, String> GROUP_STATUS_COLORS = new HashMap<>();
	
	@FXML
	private Label labelGroupId;
	
	private final ObservableList<UUEndDevice> data = FXCollections.observableArrayList();
	
	@FXML
	private TableView<UUEndDevice> tableView;
	
	/**
	 * Devices ticked in the checkbox column; this set is replaced by a filtered copy on each
	 * reload.
	 */
	private Set<UUEndDevice> selectedDevices;
	
	static {
		GROUP_STATUS_COLORS.put((byte) 0, "#BBBBBB"); // gray
		GROUP_STATUS_COLORS.put((byte) 1, "#FEDF00"); // yellow
		GROUP_STATUS_COLORS.put((byte) 2, "#90EE90"); // light green
		GROUP_STATUS_COLORS.put((byte) 3, "#FE7700"); // dark orange
		GROUP_STATUS_COLORS.put((byte) 4, "#FE2700"); // red
	}

	public MulticastGroupViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver, MulticastGroup multicastGroup) {
		super(devicesController, messageController, commandStatusReceiver);
		this.multicastGroup = multicastGroup;
		this.selectedDevices = new HashSet<UUEndDevice>();
	}

	public void initialize() {
		labelGroupId.setText(Integer.toString(multicastGroup.getGroupId()));
		// Columns are cleared before the coded ones are added, so any columns declared in the FXML
		// are not kept.
		tableView.getColumns().clear();
		TableColumn<UUEndDevice, Integer> idxCol = DevicesViewController.createIdxCol(tableView, 0.05);
		TableColumn<UUEndDevice, String> deviceCol = DevicesViewController.createNameCol(tableView, 0.3);
		TableColumn<UUEndDevice, Byte> statusCol = DevicesViewController.createStatusCol(tableView, 0.1);
		TableColumn<UUEndDevice, Long> uplinksCol = DevicesViewController.createUplinksCol(tableView, 0.075);
		TableColumn<UUEndDevice, Date> lastActivityCol = DevicesViewController.createLastActivityCol(tableView, 0.125);
		TableColumn<UUEndDevice, Integer> groupStatus = new TableColumn<>("Status in group");
		groupStatus.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));
		groupStatus.setSortable(true);
		groupStatus.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<UUEndDevice,Integer>, ObservableValue<Integer>>() {

			@Override
			public ObservableValue<Integer> call(TableColumn.CellDataFeatures<UUEndDevice, Integer> param) {
				// The group's device map is keyed by device, so a device with no entry yields null
				// and its status cell stays blank.
				Byte status = multicastGroup.getDevices().get(param.getValue());
				if (status != null) {
					return new SimpleIntegerProperty(status).asObject();
				}
				return null;
			}
		});
		groupStatus.setCellFactory(column -> {
            return new TableCell<UUEndDevice, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused across rows, so both text and style are reset when a cell
                    // becomes empty or has no status.
                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                    	setText(MulticastGroup.getNameForStatus(item.byteValue()));
                    	String color = GROUP_STATUS_COLORS.get(item.byteValue());
                    	if (color != null) {
                    		setStyle("-fx-background-color:" + color);
                    	} else {
                    		setStyle("");
                    	}
                    }
                }
            };
		});

		// The cell value is the row's device itself, wrapped read-only, so the checkbox cell knows
		// which device it stands for.
		TableColumn<UUEndDevice, UUEndDevice> selectColumn = TableUtils.column("", ReadOnlyObjectWrapper::new, 60.0);
		selectColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
		selectColumn.setSortable(false);
		selectColumn.setCellFactory(column -> {
			// Each cell owns one checkbox; its tick is set from selectedDevices on every update,
			// so a recycled cell never shows a stale tick.
			CheckBox cb = new CheckBox();
			TableCell<UUEndDevice, UUEndDevice> cell = new TableCell<UUEndDevice, UUEndDevice>() {
				@Override
				public void updateItem(UUEndDevice ed, boolean empty) {
					super.updateItem(ed, empty);
					if (empty) {
						setGraphic(null);
					} else {
						cb.setSelected(selectedDevices.contains(ed));
						setGraphic(cb);
					}
				}
			};
			// cell.getItem() is read at click time, so the tick is recorded for the device the
			// cell currently shows.
			cb.setOnAction(e -> endDeviceItemSelected(cell.getItem(), cb.isSelected()));
			return cell;
		});

		tableView.getColumns().addAll(idxCol, deviceCol, groupStatus, statusCol, lastActivityCol, uplinksCol, selectColumn);
		tableView.setItems(data);
		reloadView();
	}

	public int getMulticastGroupId() {
		return multicastGroup.getGroupId();
	}
	
	/**
	 * Returns null if any token is not hex or is not exactly 16 bytes, and returns an empty list
	 * when the dialog is cancelled. For example, "00112233445566778899AABBCCDDEEFF,0011" gives
	 * null because the second token is only 2 bytes.
	 */
	private List<byte[]> getDevicesInputDialog(String title) {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(title);
		dialog.setHeaderText("Type devices UUIDs separated by ','");
		List<byte[]> uuids = new LinkedList<>();
		boolean error = false;
		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()) {
			// The pattern also removes spaces around each comma, so "a , b" splits into "a" and
			// "b".
			List<String> items = Arrays.asList(result.get().split("\\s*,\\s*"));
			for (String string : items) {
				try {
					byte[] uuid = DatatypeConverter.parseHexBinary(string);
					if (uuid.length == 16) {
						uuids.add(uuid);
					} else {
						error = true;
					}
				} catch (Exception e) {
					error = true;
				}
			}
		}
		if (error) {
			return null;
		}
		return uuids;
	}

	@FXML
	public void btnAddDevicesPressed() {
		List<byte[]> uuids = getDevicesInputDialog("Add Devices to Multicast Group");
		if (uuids != null) {
			// An empty list, for example after cancelling the dialog, sends nothing and shows no
			// error.
			if (uuids.size() > 0) {
				HashMap<Integer, List<byte[]>> groups = new HashMap<Integer, List<byte[]>>();
				// The group id is masked to its low 16 bits, so an id of -1 becomes 65535 and
				// 70000 becomes 4464.
				groups.put(0xFFFF & multicastGroup.getGroupId(), uuids);
				PSCommandAddDevicesToMulticastGroup cmd = new PSCommandAddDevicesToMulticastGroup(groups, this);
				sendCommandAndUpdateStatusBar(cmd);
			}
		} else {
			displayErrorMessage("Format error", "Devices UUIDs are 32 HEX character long separated by ','");
		}
	}
	
	@FXML
	public void btnRemoveDevicesPressed() {
		List<byte[]> uuids = getDevicesInputDialog("Remove Devices from Multicast Group");
		if (uuids != null) {
			if (uuids.size() > 0) {
				HashMap<Integer, List<byte[]>> groups = new HashMap<Integer, List<byte[]>>();
				groups.put(0xFFFF & multicastGroup.getGroupId(), uuids);
				PSCommandRemoveDevicesFromMulticastGroup cmd = new PSCommandRemoveDevicesFromMulticastGroup(groups, this);
				sendCommandAndUpdateStatusBar(cmd);
			}
		} else {
			displayErrorMessage("Format error", "Devices UUIDs are 32 HEX character long separated by ','");
		}
	}
	
	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// On failure, the user gets both a dialog and a failed-command status bar entry.
		if  (command.getResponse().isSuccess()) {
			setStatusBarCommandSuccess(command);
		} else {
			displayErrorMessage("Error", "The command failed");
			setStatusBarCommandFailed(command);
		}
	}

	/**
	 * Synchronized with doReloadView and removeSelectedDevices, which replace or read
	 * selectedDevices.
	 */
	private synchronized void endDeviceItemSelected(UUEndDevice ed, boolean selected) {
		if (selected) {
			selectedDevices.add(ed);
		} else {
			selectedDevices.remove(ed);
		}		
	}
	
	@Override
	public synchronized void doReloadView() {
		// The row selection is saved before the items are cleared, because clearing drops it; it
		// is reselected after the rebuild.
		UUEndDevice selectedDevice = tableView.getSelectionModel().getSelectedItem();
		data.clear();
		Set<UUEndDevice> endDevices = multicastGroup.getDevices().keySet();
		data.addAll(endDevices);
		// Ticks for devices no longer in the group are dropped, so the removal count and command
		// cover only current members.
		selectedDevices = selectedDevices.stream().filter(ed -> endDevices.contains(ed)).collect(Collectors.toSet());
		// sort reapplies the current column ordering to the new items, and refresh redraws cells
		// so the ticks and group status match the updated state.
		tableView.sort();
		tableView.refresh();
		tableView.getSelectionModel().select(selectedDevice);
	}
	
	public void btnRemoveSelectedDevicesPressed() {
		// Confirmation is asked only when at least one device is ticked; otherwise an error dialog
		// is shown.
		if (selectedDevices.size() > 0) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Remove Devices");
			alert.setHeaderText("You are about to remove " + selectedDevices.size() + " devices from this group");
			alert.setContentText("Continue?");
			Optional<ButtonType> result = alert.showAndWait();
			// Only OK proceeds; cancelling or closing the alert sends nothing.
			if (result.isPresent() && result.get() == ButtonType.OK) {
				removeSelectedDevices();
			}
		} else {
			displayErrorMessage("No devices selected", "Please select at least one device to remove");
		}
	}
	
	private synchronized void removeSelectedDevices() {
		Map<Integer, List<byte[]>> multicastGroups = new HashMap<Integer, List<byte[]>>();
		// UUIDs are taken from the ticked set, whose order is not defined. The ticks stay after
		// sending and are dropped on reload only once the devices leave the group.
		List<byte[]> devices = selectedDevices.stream().map(ed -> ed.getUuid()).collect(Collectors.toList());
		multicastGroups.put(multicastGroup.getGroupId(), devices);
		PSCommandRemoveDevicesFromMulticastGroup cmd = new PSCommandRemoveDevicesFromMulticastGroup(multicastGroups, this);
		sendCommandAndUpdateStatusBar(cmd);
	}

}
