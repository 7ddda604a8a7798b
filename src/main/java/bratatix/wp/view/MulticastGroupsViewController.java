/*
 * Shows the multicast groups held by the devices controller in a table, with per-status device
 * counts and a Details button on each row, and lets the user add a group by ID, import groups from
 * a JSON file or export them to one. The FXMLLoader must inject the fields and call initialize
 * before any reload, because initialize builds the columns and binds the observable list to the
 * table. Each reload copies the controller's groups into that list and keeps the user's selection.
 * An import turns the file into a map from group ID to device UUIDs and sends a PS command with
 * this object as its delegate, so the response comes back to commandandReceivedResponse, which
 * updates the status bar.
 */
package bratatix.wp.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandAddDevicesToMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandSetMulticastGroups;
import bratatix.wp.persistence.MulticastGroupJSONParser;

public class MulticastGroupsViewController extends BaseViewController implements PSCommandDelegate {

	@FXML
	private TextField inputNewMulticastGroup;
	@FXML
	private TableView<MulticastGroup> tableView;
	
	/**
	 * Used only to open the detail view of a group chosen with a Details button.
	 */
	private MainViewController mainViewController;

	/**
	 * The table's backing list: initialize hands it to the table, and doReloadView replaces its
	 * contents, so the table updates without its items being set again.
	 */
	private final ObservableList<MulticastGroup> data = FXCollections.observableArrayList();

	
	/**
	 * Owner window for the open and save file dialogs.
	 */
	private Stage mainStage;

	/**
	 * The dialog's answer is matched against these strings with equals, so the visible text also
	 * identifies which import mode was picked.
	 */
	private static final String IMPORT_CHOICE_OVERRIDE_ALL = "Override all groups and devices with the contents of this file";
	private static final String IMPORT_CHOICE_OVERRIDE_GROUPS = "Override only groups in this file (keep other groups not in the file as they are)";
	private static final String IMPORT_CHOICE_ADD = "Add devices to existing groups and create new groups if necessary";

	
	public MulticastGroupsViewController(Stage mainStage, DevicesController devicesController, MessageController messageController, 
			CommandStatusReceiver commandStatusReceiver, MainViewController mainViewController) {
		super(devicesController, messageController, commandStatusReceiver);
		
		this.mainViewController = mainViewController;		
		this.mainStage = mainStage;
	}	
	
	// This method is called by the FXMLLoader when initialization is complete
	public void initialize() {
		
		// Removes any columns declared in the FXML so that only the columns built below are shown.
		tableView.getColumns().clear();
		TableColumn<MulticastGroup, Integer> idCol = new TableColumn<>("Group ID");
		// Each preferred width is a share of the table width: six columns at 10% plus the Details
		// column at 15% take 75% of it.
		idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));		
		idCol.setSortable(true);
		// PropertyValueFactory finds the getter by name at run time, so renaming groupId in
		// MulticastGroup leaves the cells empty without a compile error.
		idCol.setCellValueFactory(new PropertyValueFactory<MulticastGroup, Integer>("groupId"));
		
		TableColumn<MulticastGroup, Integer> countCol = new TableColumn<>("# Devices");
		countCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));		
		countCol.setSortable(true);
		countCol.setCellValueFactory(new PropertyValueFactory<MulticastGroup, Integer>("totalDevices"));
		
		TableColumn<MulticastGroup, MulticastGroup> editColumn = TableUtils.column("", ReadOnlyObjectWrapper<MulticastGroup>::new, 
				60);

		editColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));		
		editColumn.setSortable(false);
		// TableView reuses cells across rows, so the button's action reads cell.getItem() when it
		// is clicked instead of capturing a group when the cell is made.
		editColumn.setCellFactory(col -> {
			
			// this factory manages a Details button per row
		    
			Button editButton = new Button("Details");

			TableCell<MulticastGroup, MulticastGroup> cell = new TableCell<MulticastGroup, MulticastGroup>() {						
				@Override
				public void updateItem(MulticastGroup group, boolean empty) {
					super.updateItem(group, empty);
					// Cells past the last row are empty and show no button, so Details cannot be
					// clicked without a group.
					if (empty) {
						setGraphic(null);
					} else {
						setGraphic(editButton);
					}
				}
			};

			editButton.setOnAction(event -> showDetails(cell.getItem()));
	    
			return cell ;
		});
		
		// status codes: 0 = unknown, 1 = joining, 2 = joined, 3 = leaving
		TableColumn<MulticastGroup, Long> joinedCol = createStatusCountCol("Joined", tableView, 0.1, (byte) 2);
		TableColumn<MulticastGroup, Long> joiningCol = createStatusCountCol("Joining", tableView, 0.1, (byte) 1);
		TableColumn<MulticastGroup, Long> leavingCol = createStatusCountCol("Leaving", tableView, 0.1, (byte) 3);
		TableColumn<MulticastGroup, Long> unknownCol = createStatusCountCol("Unknown", tableView, 0.1, (byte) 0);
		
		// The order here is the order of the columns on screen.
		tableView.getColumns().addAll(idCol, countCol, joinedCol, joiningCol, leavingCol, unknownCol, editColumn);

		tableView.setItems(data);
	}

	
    @Override
    public void doReloadView() {
			// clear() drops the selection, so the previously selected group is looked up again in
			// the refilled list afterwards.
			MulticastGroup selectedGroup = tableView.getSelectionModel().getSelectedItem();
			data.clear();
			data.addAll(devicesController.getMulticastGroups().values());
			// Status counts are computed when a cell asks for its value, so refresh is needed for
			// the counts to update when the same group objects come back with new contents.
			tableView.refresh();
			tableView.getSelectionModel().select(selectedGroup);
    }

	/**
	 * Goes through reloadView so the reload runs on the JavaFX thread and merges with a reload
	 * that is already queued.
	 */
	public void btnRefreshPressed() {
		reloadView();
	}
    
	@FXML
	public void btnAddMulticastGroupPressed() {

		// Stays -1 when the text cannot be parsed, and that case is already marked as an error.
		int groupId = -1;
		boolean error = false;
		
		try {
			// Empty or non-numeric text throws and is caught below. Accepted IDs run from 1 to
			// 0xFFFF: "0" and "70000" are both marked as errors.
			groupId = Integer.parseInt(inputNewMulticastGroup.getText());
			if (groupId < 1 || groupId > 0xFFFF) {
				error = true;
			}
			if (devicesController.mutlicastGroupExists(groupId)) {
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}
		
		if(!error && groupId >= 0) {
			MulticastGroup mcg = new MulticastGroup(groupId);
			// Even after the existence check, a false result from the controller marks the field
			// as an error.
			error = !devicesController.addMulticastGroup(mcg);
		}		
		// The field's error state is set on failure and cleared on success, and the text is left
		// as the user typed it.
		setTextFieldHasError(inputNewMulticastGroup, error);
	}

	public void btnImportMulticastGroupsPressed() {
		
		FileChooser fileChooser = new FileChooser();

		//Show open file dialog
		fileChooser.setTitle("Open Multicast Groups File");
		// Null when the user cancels, in which case nothing happens.
		File selectedFile = fileChooser.showOpenDialog(this.mainStage);

		if (selectedFile != null) {
		    
			try {
				
				Map<Integer, List<byte[]>> groups;
				// The stream is closed as soon as parsing ends, before the dialog opens.
				// InputStreamReader here uses the platform's default charset.
				try (InputStream is = new FileInputStream(selectedFile)) {
					groups = MulticastGroupJSONParser.parseJSON(new InputStreamReader(is));
				}
				
				String choiceOverride = IMPORT_CHOICE_OVERRIDE_ALL;
				String choiceOverrideGroups = IMPORT_CHOICE_OVERRIDE_GROUPS;
				String choiceAdd = IMPORT_CHOICE_ADD;
								
				List<String> choices = new ArrayList<>();
				choices.add(choiceOverride);
				choices.add(choiceOverrideGroups);
				choices.add(choiceAdd);

				// "Add" is preselected so that just pressing OK leaves existing groups in place.
				ChoiceDialog<String> dialog = new ChoiceDialog<>(choiceAdd, choices);
				dialog.setTitle("Import Multicast Groups");
				dialog.setHeaderText("Choose how to import multicast groups");
				dialog.setContentText("The file contains " + groups.size() + " multicast groups. Please select how to import them:\n");

				// Cancelling the dialog returns an empty Optional, and no command is sent.
				Optional<String> result = dialog.showAndWait();
				if (result.isPresent()) {

					PSCommand cmd = null;
		    		if (result.get().equals(choiceOverride)) {
		    			cmd = new PSCommandSetMulticastGroups(groups, this);
		    			
		    		} else if (result.get().equals(choiceAdd)) {
		    			cmd = new PSCommandAddDevicesToMulticastGroup(groups, this);
		    			
		    		} else if (result.get().equals(choiceOverrideGroups)) {
		    			// keep the current groups that the file does not mention
		    			Map<Integer, MulticastGroup> currentGroups = devicesController.getMulticastGroups();
		    			// Merges into the parsed map every current group the file does not name,
		    			// then sends a full set. Example: current groups {1, 2} and file {2, 3}
		    			// give group 1 with its current devices and groups 2 and 3 as given in the
		    			// file.
		    			for (Map.Entry<Integer, MulticastGroup> entry : currentGroups.entrySet()) {
		    				if (!groups.containsKey(entry.getKey())) {
		    					// A group's device UUIDs come from the keys of its device map.
		    					List<byte[]> groupDevices = entry.getValue().getDevices().keySet().stream().map(dev -> dev.getUuid()).collect(Collectors.toList());
		    					groups.put(entry.getKey(), groupDevices);
		    				}
		    			}
		    			cmd = new PSCommandSetMulticastGroups(groups, this);		    			
		    		}
					
		    		if (cmd != null) {
		    			sendCommandAndUpdateStatusBar(cmd);
		    		}		    		
				}				
			} catch (IOException e) {
				// A read or parse failure shows a dialog, and no command is sent.
				e.printStackTrace();
				// Only IOException is caught here.
				displayErrorMessage("Error parsing file", "Make sure you are trying to open a valid Multicast Groups File.\nError: " + e.getMessage());
			}
		}
	}
	
    public void btnExportMulticastGroupsPressed() {
		
		FileChooser fileChooser = new FileChooser();

		//Show save file dialog
		File file = fileChooser.showSaveDialog(this.mainStage);
		
		if (file != null) {
			try {
				// Writes every group the controller currently holds to the chosen path.
				MulticastGroupJSONParser.multicastGroupsToFile(devicesController.getMulticastGroups().values(), file.getAbsolutePath());
			} catch (IOException e) {
				displayErrorMessage("Error saving file", e.getMessage());				
			}
		}
	}	

	/**
	 * Ignores a null group, which an empty cell can pass.
	 */
	public void showDetails(MulticastGroup mcg) {
		if (mcg != null) {			
			mainViewController.displayMulticastGroupView(mcg);
		}
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		
		// The response decides the status bar text; a failure also opens an error dialog.
		if (command.getResponse().isSuccess()) {
			setStatusBarCommandSuccess(command);
		} else {
			displayErrorMessage("Error", "The command failed");
			setStatusBarCommandFailed(command);
		}

	}
	
	/**
	 * Static, so any table of MulticastGroup rows can reuse it. Each cell shows getStatusCount for
	 * the given status byte, computed when the cell value is requested.
	 */
	public static TableColumn<MulticastGroup, Long> createStatusCountCol(String name, TableView<MulticastGroup> tableView, double widthProperty, byte status) {
		TableColumn<MulticastGroup, Long> statusCol = new TableColumn<>(name);
		statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));		
		statusCol.setSortable(true);
		statusCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MulticastGroup, Long>, ObservableValue<Long>>() {
			
			@Override
			public ObservableValue<Long> call(TableColumn.CellDataFeatures<MulticastGroup, Long> cellData) {
				
				return new ReadOnlyObjectWrapper<Long>(cellData.getValue().getStatusCount(status));
			}
		});
		
		return statusCol;
	}	
}
