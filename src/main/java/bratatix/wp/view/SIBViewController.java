/*
 * Edits and shows the base station's SIB0 and the optional SIB1 carried inside it. Write validates
 * the text fields, builds a UUSIB0 that holds a UUSIB1 only when the checkbox is ticked, and sends
 * it; Read sends a read command. Both commands use this object as their delegate. On success the
 * SIB is stored in the devices controller, taken from the command for a write and from the
 * response for a read, and doReloadView copies the stored SIB into the labels.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUBaseStation;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandReadSIB;
import bratatix.wp.model.messages.pscommands.PSCommandSetSIB0and1;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadSIB;

public class SIBViewController extends BaseViewController implements PSCommandDelegate {

	@FXML
	private TextField input_frame_duration;
	@FXML
	private Label label_frame_duration;
	@FXML
	private TextField input_even_ra_mcs;
	@FXML
	private Label label_even_ra_mcs;
	@FXML
	private TextField input_odd_ra_mcs;
	@FXML
	private Label label_odd_ra_mcs;
	
	@FXML
	private CheckBox checkboxIsSIB1;
	@FXML
	private Label label_include_sib1;
	
	@FXML
	private TextField input_hop_first_ch;
	@FXML
	private Label label_hop_first_ch;
	@FXML
	private TextField input_hop_last_ch;
	@FXML
	private Label label_hop_last_ch;
	@FXML
	private TextField input_hop_ch_nb;
	@FXML
	private Label label_hop_ch_nb;
	@FXML
	private TextField input_nb_ncell_hop_ch;
	@FXML
	private Label label_nb_ncell_hop_ch;
	
	@FXML
	private TextField input_ncell_ch;
	@FXML
	private Pane ncellHopChContainer;

	public SIBViewController(DevicesController devicesController, MessageController messageController, 
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}	
	
	public void initialize() {
	}
	
	@FXML
	public void input_nb_ncell_hop_chChanged() {
	}	
	
	/**
	 * If a validation helper throws, the exception is printed and caught below, and no command is
	 * sent.
	 */
	@FXML
	public synchronized void btnWriteSIBPressed() {
		
		try {
			
			UUSIB0 sib0 = null;
			UUSIB1 sib1 = null;
			
			Integer i_frame_duration = validateAndGetIntegerTextFieldMinMax(input_frame_duration, 0, 3);
			// The MCS fields accept only the values in the sets defined by UUSIB0.
			Integer i_even_ra_mcs = validateAndGetIntegerTextFieldSetValues(input_even_ra_mcs, UUSIB0.EVEN_RA_MCS_VALID_VALUES);			
			Integer i_odd_ra_mcs = validateAndGetIntegerTextFieldSetValues(input_odd_ra_mcs, UUSIB0.ODD_RA_MCS_VALID_VALUES);
			boolean includeSIB1 = checkboxIsSIB1.isSelected();

			// With the box unticked, the SIB1 fields are not read and sib1 stays null when it is
			// passed to UUSIB0.
			if (includeSIB1) {
				
				Integer i_hop_first_ch = validateAndGetIntegerTextFieldMinMax(input_hop_first_ch, 0, UUBaseStation.MAX_CHANNEL);
				Integer i_hop_last_ch = validateAndGetIntegerTextFieldMinMax(input_hop_last_ch, 0, 255);
				Integer i_hop_ch_nb = validateAndGetIntegerTextFieldMinMax(input_hop_ch_nb, 0, 63);
				
				// The validated bounds are 255 or less, so narrowing to short keeps the values
				// unchanged.
				short hop_first_ch = i_hop_first_ch.shortValue();
				short hop_last_ch = i_hop_last_ch.shortValue();
				short hop_ch_nb = i_hop_ch_nb.shortValue();
				
				// The last two arguments are always a zero and an empty short array;
				// input_ncell_ch and input_nb_ncell_hop_ch are not read here.
				sib1 = new UUSIB1(hop_first_ch, hop_last_ch, hop_ch_nb, ((short)0), new short[0]);				
			}
			
			short frame_duration = i_frame_duration.shortValue();
			short even_ra_mcs = i_even_ra_mcs.shortValue();
			short odd_ra_mcs = i_odd_ra_mcs.shortValue();
			
			// The second field is always sent as -1.
			sib0 = new UUSIB0(frame_duration, ((short)-1), even_ra_mcs, odd_ra_mcs, sib1);

			PSCommandSetSIB0and1 cmd = new PSCommandSetSIB0and1(this, sib0);
			
			sendCommandAndUpdateStatusBar(cmd);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void btnReadSIBPressed() {
		
		readSIB();
	}
	
	/**
	 * Synchronized on the same object as btnWriteSIBPressed, so the two never build and send their
	 * commands at the same time.
	 */
	public synchronized void readSIB() {

		PSCommandReadSIB cmd = new PSCommandReadSIB(this);

		sendCommandAndUpdateStatusBar(cmd);	
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		
		if (command.getResponse().isSuccess()) {
			
			setStatusBarCommandSuccess(command);
			
			// For a write, the SIB0 the command sent is stored; for a read, the SIB0 decoded from
			// the response is stored.
			if (command instanceof PSCommandSetSIB0and1) {
				devicesController.setSIB(((PSCommandSetSIB0and1)command).getSib0());
				
			} else if (command instanceof PSCommandReadSIB) {
				
				PSCommandResponse resp = command.getResponse();
				
				// Checks the response type before the cast, so a response in another format shows
				// an error and leaves the stored SIB unchanged.
				if (resp instanceof PSCommandResponseReadSIB) {
					devicesController.setSIB(((PSCommandResponseReadSIB)resp).getSib0());
				} else {
					displayErrorMessage("Error", "Error in command response format");
				}
			}
			
		} else {
			displayErrorMessage("Error", "Command failed");
			setStatusBarCommandFailed(command);
		}
	}
	
	@Override
	public void doReloadView() {
		
		UUSIB0 sib0 = devicesController.getSIB();
		
		// sib1 is used only in the branch where isSib1_present is true.
		UUSIB1 sib1 = sib0.getSib1();
		
		label_frame_duration.setText(Short.toString(sib0.getFrame_duration()));
		label_even_ra_mcs.setText(Short.toString(sib0.getEven_ra_mcs()));
		label_odd_ra_mcs.setText(Short.toString(sib0.getOdd_ra_mcs()));
		// Shows "true" or "false".
		label_include_sib1.setText(new Boolean(sib0.isSib1_present()).toString());
				
		if (sib0.isSib1_present()) {
			
			label_hop_first_ch.setText(Short.toString(sib1.getHop_first_ch()));
			label_hop_last_ch.setText(Short.toString(sib1.getHop_ch_spacing()));
			label_hop_ch_nb.setText(Short.toString(sib1.getHop_ch_nb()));
			
		} else {
			// A dash in each SIB1 label shows that no SIB1 is present.
			label_hop_first_ch.setText("-");
			label_hop_last_ch.setText("-");
			label_hop_ch_nb.setText("-");
		}
	}
}
