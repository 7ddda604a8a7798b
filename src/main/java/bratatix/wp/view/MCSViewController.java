package bratatix.wp.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MCSController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.devices.mcs.MCSSetting;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandGetScheduleTransfer;
import bratatix.wp.model.messages.pscommands.PSCommandMCSSetting;
import bratatix.wp.model.messages.pscommands.PSCommandMCSValue;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetScheduleTransfer;

/**
 * This class controls the MCS settings and data for End Devices of Bratatix.
 * The class handles the displaying of the MCS information and also prepares the commands to send them.
 *
 */
public class MCSViewController extends BaseViewController implements PSCommandDelegate {

	private static final double WIDTH_COLUMN_SELECT = 0.03;
	private static final double WIDTH_COLUMN_STATUS =  0.072;
	private static final double WIDTH_COLUMN_UUEID = 0.2;

	private static final double WITDH_COLUMN_IDX = 0.05;
	
	//Constants to identify MCS types
	private static final int DL_MCS = 0;
	private static final int UL_MCS = 1;

	@FXML private TableView<UUEndDevice> tableView;
	private final ObservableList<UUEndDevice> data = FXCollections.observableArrayList();

	//Selected devices (i.e. checkbox)
	private Set<UUEndDevice> selectedDevices = new HashSet<>(); 

	private MCSController mcsController;
	
	public MCSViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver ) 
	{
		super(devicesController, messageController, commandStatusReceiver);
		mcsController = new MCSController(devicesController);
	}

	public void initialize() 
	{
		// Removes any columns declared in the FXML so that only the columns built here are shown.
		tableView.getColumns().clear();		

		TableColumn<UUEndDevice, Integer> idxCol = DevicesViewController.createIdxCol(tableView,WITDH_COLUMN_IDX);
		TableColumn<UUEndDevice, String> deviceCol = DevicesViewController.createNameCol(tableView,WIDTH_COLUMN_UUEID);
		TableColumn<UUEndDevice, Byte> statusCol = DevicesViewController.createStatusCol(tableView,WIDTH_COLUMN_STATUS);

		TableColumn<UUEndDevice, Boolean> dlMCSAllowedCol = new TableColumn<>("Allowed Downlink MCS [Kbps]");
		TableColumn<UUEndDevice, Boolean> ulMCSAllowedCol = new TableColumn<>("Allowed Uplink MCS [Kbps]");

		final TableColumn<UUEndDevice, UUEndDevice> selectColumn = TableUtils.column("",ReadOnlyObjectWrapper::new, 10);
		selectColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(WIDTH_COLUMN_SELECT));
		selectColumn.setSortable(false);

		selectColumn.setCellFactory(col -> {
			final CheckBox cb = new CheckBox();
			final TableCell<UUEndDevice, UUEndDevice> cell = new TableCell<UUEndDevice, UUEndDevice>() {
				@Override
				public void updateItem(final UUEndDevice ed, final boolean empty) {
					super.updateItem(ed, empty);
					if (empty) {
						setGraphic(null);
					} else {
						// Cells are reused for different rows, so the box is reset from
						// selectedDevices on every update, not kept from an earlier row.
						cb.setSelected(selectedDevices.contains(ed));
						setGraphic(cb);						
					}
				}
			};
			// The item is read when the box is clicked, so it is the row the cell shows at that
			// moment.
			cb.setOnAction(e -> endDeviceItemSelected(cell.getItem(), cb.isSelected()));
			return cell;
		});

		// Splits the width left over by the fixed columns equally across all MCS sub-columns.
		// Example: 1 - (0.03 + 0.05 + 0.072 + 0.2) = 0.648; with 10 names in total, each column
		// gets 0.0648 of the table width.
		double mcsColWidth = (1-(WIDTH_COLUMN_SELECT+WITDH_COLUMN_IDX+WIDTH_COLUMN_STATUS+WIDTH_COLUMN_UUEID))
				/(MCSSetting.DL_MCS_NAMES_SHORT.size()+MCSSetting.UL_MCS_NAMES_SHORT.size());

		//Create the colums for the multiple values for the MCS		
		for( int i = 0; i < MCSSetting.DL_MCS_NAMES_SHORT.size(); i++ )
			dlMCSAllowedCol.getColumns().add(createMCSAvailableCol(tableView, mcsColWidth, i, DL_MCS));

		for( int i = 0; i < MCSSetting.UL_MCS_NAMES_SHORT.size(); i++ )
			ulMCSAllowedCol.getColumns().add(createMCSAvailableCol(tableView, mcsColWidth, i, UL_MCS));

		tableView.getColumns().addAll(idxCol,selectColumn,deviceCol,statusCol,dlMCSAllowedCol,ulMCSAllowedCol);		
		tableView.setItems(data);		
	}
	/**
	 * Method used to handle multiple used of selections for the individual End Devices.
	 * @param ed End Device selected.
	 * @param selected Flag indicating if the device has to be selected or not.
	 */
	private synchronized void endDeviceItemSelected(UUEndDevice ed, boolean selected)
	{
		// Runs under the same lock as doReloadView, which swaps the whole set, so a click cannot
		// add to a set that is being replaced.
		if( selected )
			selectedDevices.add(ed);
		else		
			selectedDevices.remove(ed);
	}
	/**
	 * This method is used to display the MCS values for an End Devices.
	 * @param tableView Table view to display the info.
	 * @param widthProperty Percentage of the width for the column, usage based on the current width of the display.
	 * @param flagIdx Index of the flag to display, depending on the mask.
	 * @param mcsType Type of MCS, based on the constants for Uplink and Downlink (0 = downlink, 1 = uplink)
	 * @return Table Column with the MCS values
	 */
	public static TableColumn<UUEndDevice, Boolean> createMCSAvailableCol(TableView<UUEndDevice> tableView,double widthProperty, int flagIdx, int mcsType)
	{
		String title;
		// Any type other than DL_MCS or UL_MCS gives a null column.
		if( mcsType == DL_MCS )
			title = MCSSetting.DL_MCS_NAMES_SHORT.get(flagIdx);
		else if( mcsType == UL_MCS )  
			title = MCSSetting.UL_MCS_NAMES_SHORT.get(flagIdx);
		else 
			return null;

		TableColumn<UUEndDevice, Boolean> mcsCol = new TableColumn<>(title );
		mcsCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
		mcsCol.setSortable(true);

		// A device without an MCSSetting gets a null value, so its cell stays empty.
		if( mcsType == DL_MCS )
			mcsCol.setCellValueFactory(
					cellData ->
					cellData.getValue().getMCSSetting() != null ? 
								new SimpleBooleanProperty( cellData.getValue().getMCSSetting().getIndexesDLMCSAvailable().contains(flagIdx))
								: null );		
		else if( mcsType == UL_MCS )
			mcsCol.setCellValueFactory(
					cellData ->
					cellData.getValue().getMCSSetting() != null ? 
								new SimpleBooleanProperty( cellData.getValue().getMCSSetting().getIndexesULMCSAvailable().contains(flagIdx))
								: null);
					
		return mcsCol;
	}
	/**
	 * Event listener for the button for refresh the View.
	 */
	public void btnRefreshPressed()
	{
		doReloadView();
	}
	/**
	 * Method used to reload the view with the information about the End Devices.
	 */
	@Override
	public synchronized void doReloadView()
	{
		// Read before data.clear(), because clearing the items drops the table's row selection.
		UUEndDevice selectedDevice =  tableView.getSelectionModel().getSelectedItem();
		Collection<UUEndDevice> endDevices = DevicesStorage.getInstance().getDevices();

		data.clear();
		for (UUEndDevice uuEndDevice : endDevices) {        
			data.add(uuEndDevice);
		}
		// Keeps only checked devices that are still stored, so a removed device cannot be sent a
		// setting later. Membership uses the devices' equals.
		selectedDevices = selectedDevices.stream()
				.filter(ed -> endDevices.contains(ed))
				.collect(Collectors.toSet());

		tableView.sort();
		tableView.refresh();
		
		// Re-selects the same row after the reload and sort.
		tableView.getSelectionModel().select(selectedDevice);
	}	
	/**
	 * Event Handler to read/load the MCS values for the registered End Devices.
	 */
	public synchronized void btnReadAllMCSPressed()
	{
		UUEndDevice endDevice;
		PSCommand cmd;

		Collection<UUEndDevice> endDevices = DevicesStorage.getInstance().getDevices();		

		for (Iterator<UUEndDevice> iterator = endDevices.iterator(); iterator.hasNext();) 
		{
			endDevice =  iterator.next();
			// Each device gets two commands: a value read, then a settings read. Both pass 0 and
			// no flags, unlike the set path, which passes 1 with both masks.
			cmd = new PSCommandMCSValue(this, (byte) 0, endDevice.getUuid());	
			sendCommandAndUpdateStatusBar(cmd);

			cmd = new PSCommandMCSSetting(this, (byte) 0, endDevice.getUuid());
			sendCommandAndUpdateStatusBar(cmd);
		}				
	}	
	/**
	 * Event handler to change the MCS values.
	 */
	public synchronized void btnSetMCSPressed()
	{		
		//Populate interface with values
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Set Allowed MCS");
		alert.setHeaderText("Please, select the allowed MCS for uplink and downlink");		
		VBox content = new VBox();

		int flagsUl,flagsDl;
		List<CheckBox> ulMCSCheckboxes  = new ArrayList<CheckBox>();
		List<CheckBox> dlMCSCheckboxes = new ArrayList<CheckBox>();

		FlowPane containerAllowedDLMCSValues = new FlowPane();
		FlowPane containerAllowedULMCSValues = new FlowPane();

		containerAllowedDLMCSValues.setVgap(10);
		containerAllowedDLMCSValues.setHgap(10);
		containerAllowedDLMCSValues.setPadding(new Insets(10,0,10,0));

		containerAllowedULMCSValues.setVgap(10);
		containerAllowedULMCSValues.setHgap(10);
		containerAllowedULMCSValues.setPadding(new Insets(10,0,10,0));

		// With no device, both masks stay 0, so the dialog opens with every box unchecked. The
		// null choice boxes are skipped.
		setMCSSettingsView(null, null, null, null, ulMCSCheckboxes, dlMCSCheckboxes, 
				containerAllowedDLMCSValues, containerAllowedULMCSValues);

		content.getChildren().add(new Label("Allowed Downlink MCS values"));
		content.getChildren().add(containerAllowedDLMCSValues);
		content.getChildren().add(new Label("Allowed uplink MCS values"));
		content.getChildren().add(containerAllowedULMCSValues);

		alert.getDialogPane().setContent(content);
		Optional<ButtonType> result = alert.showAndWait();

 		if ( result.get() == ButtonType.OK)
		{
			flagsUl = getFlagsFromCheckboxes(ulMCSCheckboxes);
			flagsDl = getFlagsFromCheckboxes(dlMCSCheckboxes);

			// A mask of 0 means no box was checked on that side; nothing is sent to any device in
			// that case.
			if( flagsUl == 0 || flagsDl == 0) {
				displayErrorMessage("Select values", "Please select at least one value for Uplink and Downlink MCS");
				return;
			}

			for (Iterator<UUEndDevice> iterator = selectedDevices.iterator(); iterator.hasNext();) 
			{
				UUEndDevice endDevice	=  iterator.next();
				// The short casts keep only the low 16 bits of each mask.
				PSCommandMCSSetting cmd = new PSCommandMCSSetting(this,(byte) 1,endDevice.getUuid(),(short)flagsUl,(short)flagsDl);
				sendCommandAndUpdateStatusBar(cmd);
			}
			
			// The count is taken from selectedDevices, so with no devices checked this still
			// reports 0 commands sent.
			displayInfoMessage("MCS commands sent", "Commands sent to " + selectedDevices.size() + " end devices");
		}		
	}
	/**
	 * Method to obtain the flags value for the check box. 
	 * @param checkboxes List of checkbox components.
	 * @return The integer representing the flags.
	 */
	public static int getFlagsFromCheckboxes(List<CheckBox> checkboxes)
	{
		int flags = 0;
				
		// Walks the boxes from last to first and shifts left each step, so box i ends up as bit i,
		// matching setUpCheckboxesForMCSFlags. Example: three boxes with the first and third
		// checked gives binary 101 = 5. An empty list gives 0.
		for (int i = checkboxes.size(); i >0 ; i--) {
			flags <<= 1;
			if( checkboxes.get((i-1)).isSelected())
				flags++; 
		}
		
		return flags;
	}
	/**
	 * Handles the responses to the commands sent from this view.
	 */
	@Override
	public void commandandReceivedResponse(PSCommand command) 
	{
		// A failed response only updates the status bar; no device data is changed.
		if (command.getResponse().isSuccess()) 
		{
			if( command instanceof PSCommandGetScheduleTransfer )
			{	
				// The response type is checked before the cast, so a successful response of
				// another type is ignored.
				if( command.getResponse() instanceof PSCommandResponseGetScheduleTransfer )
				{
					PSCommandResponseGetScheduleTransfer cmdResp = (PSCommandResponseGetScheduleTransfer)command.getResponse();
					devicesController.setScheduleTransferForDevice(cmdResp.getDeviceUuid(), cmdResp.getFlag(), cmdResp.getWindow(), cmdResp.getInterval());
				}
			} else if( command instanceof PSCommandMCSValue )
			{
				mcsController.processMCSValuesCommandResponse((PSCommandMCSValue)command);
			}else if( command instanceof PSCommandMCSSetting )
			{
				mcsController.processMCSCommandResponse((PSCommandMCSSetting)command);
			}
		}
		else
			setStatusBarCommandFailed(command);		
	}
	/**
	 * Method to display the available MCS values.
	 * @param uuEndDevice Device to display the current set MCS values.
	 * @param choiceboxULMCSValues Choices for MCS values.
	 * @param choiceboxULMCSValuesNB Choices for MCS values.
	 * @param choiceboxDLMCSValues Choices for MCS values.
	 * @param ulMCSCheckboxes Checkboxes for the uplink MCS flags
	 * @param dlMCSCheckboxes Checkboxes for the downlink MCS flags
	 * @param containerAllowedDLMCSValues Container panel for the downlink checkboxes
	 * @param containerAllowedULMCSValues Container panel for the uplink checkboxes
	 */
	public static void setMCSSettingsView(UUEndDevice uuEndDevice, ChoiceBox<String> choiceboxULMCSValues, ChoiceBox<String> choiceboxULMCSValuesNB, ChoiceBox<String> choiceboxDLMCSValues, 
			List<CheckBox> ulMCSCheckboxes, List<CheckBox> dlMCSCheckboxes, Pane containerAllowedDLMCSValues, Pane containerAllowedULMCSValues)
	{
		short dlMcsFlags=0,ulMcsFlags = 0;

		if( uuEndDevice != null )
		{
			MCSSetting mcsSettings = uuEndDevice.getMCSSetting();
			if( mcsSettings != null )
			{
				dlMcsFlags = mcsSettings.getDownlinkMcsFlags();
				ulMcsFlags = mcsSettings.getUplinkMcsFlags();
			}
		}

		setUpCheckboxesForMCSFlags(MCSSetting.DL_MCS_NAMES, dlMCSCheckboxes, dlMcsFlags,containerAllowedDLMCSValues);
		setUpCheckboxesForMCSFlags(MCSSetting.UL_MCS_NAMES, ulMCSCheckboxes, ulMcsFlags, containerAllowedULMCSValues);

		if( choiceboxDLMCSValues != null )
			choiceboxDLMCSValues.getItems().addAll(MCSSetting.DL_MCS_NAMES);

		if( choiceboxULMCSValues != null )
			choiceboxULMCSValues.getItems().addAll( MCSSetting.UL_MCS_NAMES.subList(0, 4) );

		if( choiceboxULMCSValuesNB != null )
			choiceboxULMCSValuesNB.getItems().addAll( MCSSetting.UL_MCS_NAMES.subList(4,MCSSetting.UL_MCS_NAMES.size() ) );
	}
	/**
	 * Method to present the checkbox for the MCS values.
	 * @param names Names of the values
	 * @param checkboxes Checkbox components
	 * @param mcsFlags Flags to be presented
	 * @param container  Container panel
	 */
	public static void setUpCheckboxesForMCSFlags(List<String> names, List<CheckBox> checkboxes, short mcsFlags, Pane container)
	{
		// currVal is a short, so after 16 shifts it becomes 0 and any name past the 16th is always
		// shown unchecked.
		short currVal = 1;		
		// Clears the list so that repeated calls do not keep boxes from an earlier call. The order
		// of the list sets each box's bit.
		checkboxes.clear();
		CheckBox cb;

		for (int i = 0; i < names.size() ; i++) 
		{
			cb = new CheckBox(names.get(i));		
			cb.setSelected( (short)(currVal & mcsFlags) != 0 );
			cb.setMinWidth(150);
			checkboxes.add(cb);

			currVal <<= 1;
			container.getChildren().add(cb);
		}				
	}
}
