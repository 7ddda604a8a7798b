/*
 * Builds the downlink screen: a form for composing downlinks and a table of recent ones. Four
 * target modes come from three checkboxes, checked in this order: a multicast group, every end
 * device with status 2, a typed list of UUIDs, and otherwise the single device picked in the
 * combo. validateAndSendDownlink is the common path for typed data, AT commands and firmware
 * files. It builds the targets, parses the payload, creates one PSDownlink per target, passes each
 * to messageController, and gathers every problem into one error alert. doReloadView refills the
 * table from PSMessageStorage and rebuilds the combo through setupIdInput, which also refreshes
 * comboEds, the list that combo indexes point into.
 */
package bratatix.wp.view;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

import bratatix.utils.DatatypeConverter;
import bratatix.utils.view.ColumnFormatter;
import bratatix.utils.view.InputHistoryHandler;
import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.DownlinkAcknowledgement;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSDownlinkATCommand;
import bratatix.wp.model.messages.PSMulticastDownlink;

public class DownlinksViewController extends BaseViewController {
	
	/**
	 * Upper bound on how many downlinks doReloadView asks PSMessageStorage for on each reload.
	 */
	private static final int DOWNLINKS_IN_LIST = 500;
	@FXML protected CheckBox checkboxMulticast;
	@FXML protected CheckBox checkboxAck;
	@FXML private TextField inputEDUUIDs;
	@FXML protected TextField inputDownlinkData;
	@FXML protected Pane downlinkActionsContainer;	
	@FXML protected Pane containerDownlinkExtraAction;	
	@FXML protected ComboBox<Object> comboEUUID;
	@FXML protected CheckBox checkboxAllDevices;
	@FXML protected CheckBox checkboxListDevices;
	/**
	 * Holds the devices loaded into the combo in unicast mode, in the same order, so a combo
	 * selection index is also an index here. It is null until the first unicast rebuild runs on
	 * the FX thread, and it is not refreshed while multicast mode is active.
	 */
	private List<UUEndDevice> comboEds;
	@FXML protected Label labelFileSelected;
	@FXML protected TableView<PSDownlink> tableView;
	/**
	 * Set only by selectFirmwareFilePressed, and only for files of at most 262144 bytes; null
	 * until then.
	 */
	private File currentFirmwareFile;	
	private final ObservableList<PSDownlink> data = FXCollections.observableArrayList();
	/**
	 * When false, initialize removes the extra-action container from the layout.
	 */
	private boolean enableExtraAction;
	@FXML protected TextField inputDownlinkExtraAction;
	@FXML private Label labelDownlinkExtraAction;
	@FXML private Button btnExtraDownlinkAction;
	private InputHistoryHandler inputDataHistoryHandler;
	private InputHistoryHandler inputExtraHistoryHandler;
	private AutoCompletionBinding<Object> autoCompletionBinding;
	

	/**
	 * FXML fields are not injected yet at this point, so all widget setup waits for initialize.
	 */
	public DownlinksViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, boolean enableExtraAction) {
		super(devicesController, messageController, commandStatusReceiver);
		currentFirmwareFile = null;
		this.enableExtraAction = enableExtraAction;
		comboEds = null;
		inputDataHistoryHandler = null;
		inputExtraHistoryHandler = null;
	}
	
    /**
     * Runs after FXML injection and builds the table from scratch. The column widths are fractions
     * of the table width that add up to exactly 1.00 (0.07+0.25+0.25+0.10+0.10+0.08+0.15), so the
     * columns fill the table as it is resized.
     */
    public void initialize() {
        
		// Clean all columns
    	tableView.getColumns().clear();
        
        TableColumn<PSDownlink, String> idCol = new TableColumn<>("ID");
        TableColumn<PSDownlink, String> deviceCol = new TableColumn<>("Device / Group");
        TableColumn<PSDownlink, String> dataCol = new TableColumn<>("Data");
        TableColumn<PSDownlink, Integer> dataSizeCol = new TableColumn<>("Bytes");
        TableColumn<PSDownlink, Integer> modeCol = new TableColumn<>("Mode");
        TableColumn<PSDownlink, Integer> statusCol = new TableColumn<>("Status");
        TableColumn<PSDownlink, Date> datelCol = new TableColumn<>("Date");
        
        idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.07)); 
        deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
        dataCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
        dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.10));
        modeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.10));
        statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.08));
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
        
        idCol.setSortable(true);
        deviceCol.setSortable(true);
        dataCol.setSortable(false);
        dataSizeCol.setSortable(false);
        modeCol.setSortable(true);
        statusCol.setSortable(true);
        datelCol.setSortable(true);
         
        // PropertyValueFactory resolves each name to the matching getter or property on
        // PSDownlink, for example "applicationId" to getApplicationId().
        idCol.setCellValueFactory(new PropertyValueFactory<>("applicationId"));
        deviceCol.setCellValueFactory(new PropertyValueFactory<>("targetName"));
        dataCol.setCellValueFactory(new PropertyValueFactory<>("applicationDataString"));
        dataSizeCol.setCellValueFactory(new PropertyValueFactory<>("applicationDataSize"));
        modeCol.setCellValueFactory(new PropertyValueFactory<>("endpointStr"));
        datelCol.setCellValueFactory(new PropertyValueFactory<>("timestamp"));                
        datelCol.setCellFactory(new ColumnFormatter<PSDownlink, Date>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("ackStatus"));
        
        // The status cell shows the name DownlinkAcknowledgement gives the code. Status 0 is
        // painted green and any other code tomato. Empty or null cells reset the style, because
        // JavaFX reuses cells and would otherwise keep an old colour.
        statusCol.setCellFactory(column -> {
            return new TableCell<PSDownlink, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                    	String intHex = Integer.toHexString(item);
                        setText("0x" + (intHex.length() % 2 == 0 ? intHex : "0" + intHex));
                        setText(DownlinkAcknowledgement.getNameForStatus(item));
                        
                        if (item.intValue() == 0) {
                            setStyle("-fx-background-color: #90EE90");
                        } else {
                            setStyle("-fx-background-color: tomato");
                        }
                    }
                }
            };
        });        
              
        tableView.getColumns().addAll(idCol, deviceCol, dataCol, dataSizeCol, modeCol, statusCol, datelCol);
        // A row turns tomato only when getTargetExists is explicitly false; null means unknown and
        // leaves the row unstyled.
        tableView.setRowFactory(tv -> new TableRow<PSDownlink>() {
            @Override
            public void updateItem(PSDownlink item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null) {
                    setStyle("");
                } else if (item.getTargetExists() != null && !item.getTargetExists()) {
                    setStyle("-fx-background-color: tomato;");
                } else {
                    setStyle("");
                }
            }
        });
        tableView.setItems(data);

        // The form starts in single-device mode with the combo filled from DevicesStorage.
        checkboxMulticast.setSelected(false);       
        setupIdInput(false);
        
        if (!enableExtraAction) {
        	downlinkActionsContainer.getChildren().remove(containerDownlinkExtraAction);
        }
        
        // Each edit, including a paste, has its tabs, CRs and LFs turned into spaces, so a pasted
        // column of UUIDs becomes one space-separated list. The anchor and caret are shifted by
        // the length change, which is zero because each character is swapped for exactly one
        // space.
        inputEDUUIDs.setTextFormatter(new TextFormatter<String>(c -> {
        	String text = c.getText();
        	int oldAnchor = c.getAnchor();
            int oldCaretPos = c.getCaretPosition();
            int initialLength = text.length();
        	// Remove tabs and new lines
            text = text.replaceAll("\t", " ");
            text = text.replaceAll("\n", " ");
            text = text.replaceAll("\r", " ");
            c.setText(text);
            c.setAnchor(oldAnchor + text.length() - initialLength);
            c.setCaretPosition(oldCaretPos + text.length() - initialLength);
            
            return c; 
        }));

        labelDownlinkExtraAction.setText("AT Command");
        cleanInput(inputDownlinkExtraAction, "AT");
        inputDownlinkExtraAction.setPromptText("AT Command");
        btnExtraDownlinkAction.setText("Send Command");
		containerDownlinkExtraAction.setVisible(true);
        
        // Fills the table now; the history handlers below must exist before any send, since
        // validateAndSendDownlink and the AT handler use them.
        reloadView();
        
        TableUtils.installCopyPasteHandler(tableView);
        
        inputDataHistoryHandler = new InputHistoryHandler(inputDownlinkData);
        inputExtraHistoryHandler = new InputHistoryHandler(inputDownlinkExtraAction);
    }
	
	/**
	 * Deferred with Platform.runLater, so the combo and comboEds change after this returns, on the
	 * FX thread. Multicast mode lists the group keys as strings in a non-editable combo. Unicast
	 * mode lists the device objects in an editable combo with autocompletion and selects the first
	 * one.
	 */
	private void setupIdInput(boolean isMulticast) {
		Platform.runLater(new Runnable() {			
			@Override
			public void run() {
				comboEUUID.getItems().clear();
				if (isMulticast) {
					comboEUUID.getItems().addAll(
							devicesController.getMulticastGroups().keySet().stream()
							.map(s -> s.toString())
							.collect(Collectors.toList())); 
					comboEUUID.setEditable(false);
				} else {
					// A fresh copy is made on every rebuild, and the same objects are added to the
					// combo in the same order, which keeps the combo indexes aligned with
					// comboEds.
					comboEds = new LinkedList<>(DevicesStorage.getInstance().getDevices());
					comboEUUID.getItems().addAll(comboEds); 
					comboEUUID.setEditable(true);
					// Each rebuild replaces the editor's autocompletion with one over the new items.
					if (autoCompletionBinding != null) {
						autoCompletionBinding.dispose();
					}
					autoCompletionBinding = TextFields.bindAutoCompletion(comboEUUID.getEditor(), comboEUUID.getItems());
					if (comboEUUID.getItems().size() > 0) {
						comboEUUID.getSelectionModel().select(0);
					}
				}
			}
		});
	}
	
	/**
	 * Called after a successful send to empty the hex data field.
	 */
	private void setupDataInput() {
		inputDownlinkData.setText("");
    }

    /**
     * Selecting multicast clears the other two modes; clearing it leaves them untouched. With none
     * selected, the single device from the combo is used. Selecting either of the other two clears
     * multicast and puts the devices back in the combo.
     */
    @FXML
    public void checkboxMulticastChanged() {
    	
    	// The combo is rebuilt for the new mode before the other checkboxes are cleared.
    	setupIdInput(checkboxMulticast.isSelected());
    	
    	if (checkboxMulticast.isSelected()) {
    		checkboxListDevices.setSelected(false);
    		checkboxAllDevices.setSelected(false);
    	}
    }
    
    @FXML
    public void checkboxListDevicesChanged() {
    	// Unchecking this box changes nothing else, so with every box clear, sends fall back to
    	// the single device in the combo. The combo is only reloaded with devices when it was
    	// showing multicast groups.
    	if (checkboxListDevices.isSelected()) {
    		if (checkboxMulticast.isSelected()) {
    			setupIdInput(false);
    		}
    		checkboxMulticast.setSelected(false);
    		checkboxAllDevices.setSelected(false);
    	}
    }
    
    @FXML
    public void checkboxAllDevicesChanged() {
    	if (checkboxAllDevices.isSelected()) {
    		if (checkboxMulticast.isSelected()) {
    			setupIdInput(false);
    		}
    		checkboxMulticast.setSelected(false);
    		checkboxListDevices.setSelected(false);
    	}
    }
	
	/**
	 * Passing null for dataToSend means the payload is parsed as hex from inputDownlinkData;
	 * endpoint is copied into every downlink created. All target and data checks run before
	 * anything is sent, so a single alert can list several errors. Returns true only when every
	 * downlink was handed to messageController.
	 */
	protected boolean validateAndSendDownlink(byte[] dataToSend, int endpoint) {
		
		byte[] target = null;
		byte[] data = dataToSend;
		List<byte[]> devices = new LinkedList<byte[]>();
		List<PSDownlink> downlinks = new LinkedList<PSDownlink>();
		
		boolean valid = true;
		String error = "";

		boolean isMulticast = checkboxMulticast.isSelected();
		boolean sendToAllEDs = checkboxAllDevices.isSelected();
		boolean sendToListOfEDs = checkboxListDevices.isSelected();
		
		boolean dataFromInput = false;
		
		if (isMulticast) {
			try {
				// The combo value must be a String holding a decimal group ID; a cast or parse
				// failure reports that no group is selected. IDs 1 to 65535 become 2 little-endian
				// bytes, for example 258 becomes {0x02, 0x01} and 65535 becomes {0xFF, 0xFF}.
				int groupId = Integer.parseInt((String) comboEUUID.getValue());
				if (groupId>=1 && groupId<=65535) {
					target = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) groupId).array();
				} else {
					valid = false;
					error = "Multicast group must be a value between 1 and 65535";
				}
			} catch (Exception e) {
				valid = false;
				error = "Please Select a Multicast group";
			}			
		} else if (sendToAllEDs) {
			// Only devices whose status equals 2 are included; they contribute their UUID bytes.
			devices = DevicesStorage.getInstance().getDevices().stream().filter(ed -> ed.getStatus() == 2).map(UUEndDevice::getUuid).collect(Collectors.toList());
		} else if (sendToListOfEDs) {			
			// Hyphens and outer spaces are stripped first, so dashed UUID forms are accepted. 16
			// bytes equals 32 hex characters per device.
			String[] uueds = inputEDUUIDs.getText().replaceAll("-", "").trim().split("\\s+");
			// Each whitespace-separated token is decoded as hex. The first token that does not
			// decode to exactly 16 bytes stops the check with one error, whatever the number of
			// bad tokens.
			try {
				devices = Arrays.stream(uueds).map(uueid -> 
						DatatypeConverter.parseHexBinary(uueid)
						).collect(Collectors.toList());
				
				for (byte [] uueid : devices) {
					if (uueid.length != 16) {
						error += "Invalid UUEID format. End Devices must include 32 Hexadecimal characters\n";
						valid = false;
						break;
					}
				}				
			} catch (Exception e) {
				error += "Invalid UUEID format. End Devices must include 32 Hexadecimal characters\n";
				valid = false;
			}
			
		} else {
			try {
				// The combo selection index is looked up in comboEds. An index of -1 (nothing
				// selected) or a null comboEds throws, and that is reported as no device selected.
				target = comboEds.get(comboEUUID.getSelectionModel().getSelectedIndex()).getUuid();
			} catch (Exception e) {
				e.printStackTrace();
				error += "Please Select an End Device\n";
				valid = false;
			}
		}
		
		try {
			// The payload is validated even when the target already failed, so the alert can show
			// both problems. Empty hex input is rejected.
			if (data == null) {
				dataFromInput = true;
				data = DatatypeConverter.parseHexBinary(inputDownlinkData.getText());
				if (data.length == 0) {
					error += "Please type your data\n";
					valid = false;
				}					
			}			
		} catch (Exception e) {
			error += "Invalid format.HEX Data must include only Hexadecimal characters\n";
			valid = false;
		}
		
		// target is set only in the multicast and single-device paths; the all-devices and list
		// paths fill devices instead.
		if (target != null) {
			// 1 target
			if (isMulticast) {				
				if (target.length == 2) {
					downlinks.add(new PSMulticastDownlink(data, target, endpoint));
				} else {
					error += "Multicast group ID must be 2 bytes\n";
					valid = false;
				}				
			} else {
				//Unicast
				if (target.length == 16) {
					downlinks.add(new PSDownlink(data, target, endpoint));
				} else {
					error += "Please Select an End Device\n";
					valid = false;
				}
			}			
		} else if (sendToAllEDs || sendToListOfEDs){
			// Multiple devices
			if (devices.size() > 0) {
				for (byte[] uueid : devices) {
					downlinks.add(new PSDownlink(data, uueid, endpoint));
				}				
			} else {
				error += "No End Devices Found";
				valid = false;
			}
		}
		
		if (valid) {
			// Sends happen in list order on the calling thread, each followed by the pause
			// described below.
			for (PSDownlink downlink : downlinks) {
				messageController.sendMessage(downlink);

				// sleep for a millisecond between downlinks
				try {
					// This runs on the calling thread, so a list of 300 devices blocks it for at
					// least 300 ms.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			setupDataInput();
			commandStatusReceiver.setLastStatus("Downlink Sent");
			
			// Only payloads typed into the field go into its history, re-encoded as hex from the
			// parsed bytes; AT commands and firmware are not recorded.
			if (dataFromInput) {
				inputDataHistoryHandler.addCommandToHistory(DatatypeConverter.printHexBinary(data));
				inputDataHistoryHandler.resetPosition();
			}
		} else {
			// showAndWait blocks until the user closes the dialog, and the form keeps its input so
			// it can be corrected.
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Couldn't create downlink");
			alert.setContentText(error);
			alert.showAndWait();			
		}
		
		return valid;
		
	}
	
	@FXML
	public void btnSendDownLinkPressed() {
		// A checked Ack box sends on endpoint 1, otherwise endpoint 0.
		int port = checkboxAck.isSelected() ? 1 : 0;
		validateAndSendDownlink(null, port);
	}
	
	@FXML
	public void btnExtraDownlinkActionPressed() {
		
		int port = checkboxAck.isSelected() ? 1 : 0;
		
		String atCmd = inputDownlinkExtraAction.getText();
		// A null result means the command was rejected before sending: the field is flagged and
		// validateAndSendDownlink is never called. After a successful send the field is reset with
		// "AT" and the command is stored in its own history.
		byte[] atCmdData = PSDownlinkATCommand.createDownlinkATData(atCmd);
		
		if (atCmdData != null) {
			boolean valid = validateAndSendDownlink(atCmdData, port);
			if (valid) {
				cleanInput(inputDownlinkExtraAction, "AT");
				setTextFieldHasError(inputDownlinkExtraAction, false);
				inputExtraHistoryHandler.addCommandToHistory(atCmd);
				inputExtraHistoryHandler.resetPosition();
			}
		} else {
			setTextFieldHasError(inputDownlinkExtraAction, true);
		}
	}
	
	
	
	@FXML
	public void selectFirmwareFilePressed() {
	    FileChooser fileChooser = new FileChooser();
	    fileChooser.setTitle("Open Firmware File");	    
	    File file = fileChooser.showOpenDialog(tableView.getScene().getWindow());
	    if (file != null) {
	    	// 262144 bytes is the 256KB named in the error. A rejected file leaves the previous
	    	// selection in place.
	    	if (file.length() <= 262144L) {
	    		currentFirmwareFile = file;
	    		labelFileSelected.setText(file.getName());	    		
	    	} else {
	    		displayErrorMessage("File is too large", "Max file size allowed is 256KB");
	    	}
	    }	    
	}
	
	@FXML
	public void sendFirmwarePressed() {
		if (currentFirmwareFile != null) {
			try {
				byte[] content = Files.readAllBytes(currentFirmwareFile.toPath());
				// The whole file is read into memory and sent as one payload on endpoint 255, to
				// whatever targets the checkboxes currently select.
				validateAndSendDownlink(content, 255);
			} catch (IOException e) {
				displayErrorMessage("Error opening file", "Couldn't open file");
			}
		} else {
			displayErrorMessage("Select file", "Please select a file first");
		}
	}
	
	@Override
	public void doReloadView() {
		// Locks data so copyDownlinksToClipboard never iterates a half-rebuilt list. The list is
		// reversed before tableView.sort(), so an active column sort still wins over newest-first
		// order. The previous selection is then selected again.
		synchronized (data) {
			PSDownlink selectedDL =  tableView.getSelectionModel().getSelectedItem();
			PSMessageStorage ms = PSMessageStorage.getInstance();
			List<PSDownlink> downlinks = ms.getDownlinks(DOWNLINKS_IN_LIST);
			data.clear();
			data.addAll(downlinks);
			// Show latest at the top
			Collections.reverse(data);
			tableView.sort();
			tableView.getSelectionModel().select(selectedDL);
			
			Collection<?> collection = null;
			boolean isMulticast = checkboxMulticast.isSelected();
			if (isMulticast) {
				collection = devicesController.getMulticastGroups().keySet();
			} else {
				collection = DevicesStorage.getInstance().getDevices();
			}
					
			// The combo is rebuilt only when its item count differs from the current source.
			// Reloads that keep the count leave the user's selection and typed text alone.
			if (comboEUUID.getItems().size() != collection.size()) {
				setupIdInput(isMulticast);
			}
		}
	}
	
	/**
	 * Deletes the stored downlinks, then reloads so the table empties at once.
	 */
	public void btnClearPressed() {
		PSMessageStorage.getInstance().clearDownlinks();
		doReloadView();
	}
	
	public void btnRefreshPressed() {
		doReloadView();
	}
	
	/**
	 * Builds one toString line per downlink, in the table's current order. With onlyFailed, only
	 * rows with a non-null, non-zero ack status are kept, so downlinks with no status yet are
	 * skipped. The clipboard is written after the lock is released.
	 */
	public void copyDownlinksToClipboard(boolean onlyFailed) {
		final ClipboardContent clipboardContent = new ClipboardContent();
	    synchronized (data) { 
	    	String clipStr = "";
	    	boolean copyItem = false;
	    	for (PSDownlink dl : data) {
	    		copyItem = false;
	    		if (onlyFailed) {
	    			Integer ackStatus = dl.getAckStatus();
	    			if (ackStatus != null && ackStatus.intValue() != 0) {
		    			copyItem = true;
	    			}
	    		} else {
	    			copyItem = true;
	    		}
	    		if (copyItem) {
    				clipStr += (dl.toString() + "\n");
	    		}
	    	}
	    	clipboardContent.putString(clipStr);
	    }
	    // Set the Clipboard contents to our data
	    Clipboard.getSystemClipboard().setContent(clipboardContent);
	}
	
	public void btnCopyFailedPressed() {
		copyDownlinksToClipboard(true);
	}
	
	public void btnCopyAllPressed() {
		copyDownlinksToClipboard(false);
	}

	/**
	 * An editable combo can hold typed or autocompleted text instead of a device. This method
	 * finds the first device whose toString matches and selects it by index, so
	 * validateAndSendDownlink can map the selection back through comboEds. Nothing happens in
	 * multicast mode or when no device matches.
	 */
	public void comboEUUIDChanged() {
		boolean isMulticast = checkboxMulticast.isSelected();
		
		if (!isMulticast && comboEUUID.getSelectionModel().getSelectedItem() != null) {
			Optional<UUEndDevice> optionalEd = comboEds.stream()
					.filter(ed -> ed.toString().equals(comboEUUID.getSelectionModel().getSelectedItem().toString())).findFirst();
			if (optionalEd.isPresent()) {
				int idx = comboEds.indexOf(optionalEd.get());
				comboEUUID.getSelectionModel().select(idx);
			}
		}
	}
    
}
