/*
 * Runs the test-mode screen: it registers with the shared TestModesManager, then fills a container
 * with a test-mode choice box and a Start Test button, or with a "No Test Modes available" label.
 * If the user may send parameter commands, it also loads one sub-view per "UT" base-station
 * parameter. Start and stop buttons send run-mode commands, and the response callback writes the
 * outcome to the text area and the status bar. Each reload appends only the log messages newer
 * than the last one shown, then refreshes every parameter sub-view.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.controller.TestModesManager;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.messages.PSLogMessage;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;
import bratatix.wp.model.testmode.TestModesListener;
import bratatix.wp.model.testmode.UUTestMode;

public class TestModeViewController extends BaseViewController implements PSCommandDelegate, TestModesListener{
	@FXML
	protected TextArea textArea;
	@FXML
	protected Pane testModeBtnsContainer;
	/**
	 * Timestamp of the newest log message already appended; null means nothing is shown yet, so
	 * the next reload appends every stored log.
	 */
	private Date lastTimestamp = null;
	private List<UUTestMode> testModes;
	/**
	 * Built on the JavaFX thread by setUpTestModesUI and set to null when the list of modes is
	 * empty.
	 */
	private ChoiceBox<UUTestMode> choiceboxTestMode;
	/**
	 * One controller per loaded parameter view, kept so doReloadView can refresh their inputs.
	 */
	private ArrayList<BSParameterViewController> bsParameterVCs = new ArrayList<BSParameterViewController>();
	@FXML
	private Pane bsParametersContainer;
	
	public TestModeViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}
	
	public void initialize() {
		TestModesManager testModesManager = TestModesManager.getInstance();
		// The listener is added before any refresh is requested, so an updateTestModes or
		// updateTestModesFailed callback from that refresh reaches this controller.
		testModesManager.addListener(this);
		
		this.testModes = testModesManager.getTestModes();
		// With no cached modes the manager is asked to fetch them, and the UI is built later in
		// updateTestModes; otherwise the cached list is shown at once.
		if (testModes.isEmpty())
		{
			testModesManager.setMessageController(messageController);
			testModesManager.refreshTestModes();
		}
		else
		{
			setUpTestModesUI();
		}

		if (UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandParameter.class)) {
			loadBSParameters();
		}
	}

	private void loadBSParameters()
	{
		ArrayList<BSParameter> parameters = devicesController.getBSParameters();

		// The index passed to each sub-controller is the parameter's position in the full device
		// list, not its position among the "UT" entries.
		for (int i=0; i<parameters.size(); i++)
		{
			if (parameters.get(i).getCategory().compareTo("UT")==0)
			{
				// Is an unit test parameter
				BSParameterViewController vc = new BSParameterViewController(devicesController, messageController, commandStatusReceiver, i);
				bsParameterVCs.add(vc);

				FXMLLoader loader = new FXMLLoader(getClass().getResource("BSParameterView.fxml"));
				loader.setController(vc);
				try {
					// If the FXML fails to load, the stack trace is printed and the loop moves on,
					// but the controller stays in bsParameterVCs.
					bsParametersContainer.getChildren().add(loader.load());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void btnStartTestModePressed()
	{
		UUTestMode testMode = choiceboxTestMode.getValue();
		if (testMode!=null)
		{
			// Sends a run-mode command with the selected mode's run mode; the result arrives later
			// in commandandReceivedResponse.
			sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, testMode.getRunMode()));
		}
		else
		{
			displayErrorMessage("Select Test Mode", "Please select a Test Mode from the list.");
		}
	}

	@FXML
	public void btnStartPressed() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Restart Protocol Stack");
		alert.setHeaderText("This will cause the Protocol Stack to restart and this application will be disconnected.");
		alert.setContentText("Continue?");

		Optional<ButtonType> result = alert.showAndWait();
		// Only an explicit OK sends the command; closing the dialog or pressing Cancel does
		// nothing.
		if (result.isPresent() && result.get() == ButtonType.OK) {
			sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, 1));
		}
	}
	
	@FXML
	public void btnStopPressed() {
		// Unlike start, run mode 0 is sent with no confirmation.
		sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, 0));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		PSCommandResponse resp = command.getResponse();
		
		if (resp.isSuccess() == true) {
			setStatusBarCommandSuccess(command);
			if (command instanceof PSCommandRunMode && resp instanceof PSCommandResponseRunMode) {
				PSCommandRunMode rmCmd = (PSCommandRunMode)command;
				String s = rmCmd.getRunModeStr();
				// A successful command with an empty run-mode string still marks the status bar as
				// successful but adds no line.
				if (s.compareTo("") != 0) {
					appendToTextArea(textArea, "> " + s + "\n");
				}
				
			}
		}
		else {
			appendToTextArea(textArea, "\nCommand Failed");
			setStatusBarCommandFailed(command);
		}

	}

	private void setUpTestModesUI(){
		// Deferred to the JavaFX application thread, so the container can be rebuilt whichever
		// thread calls updateTestModes.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Clearing first keeps repeated updates from stacking duplicate controls.
				testModeBtnsContainer.getChildren().clear();
				if (testModes.isEmpty()){
					Label label = new Label();
					label.setText("No Test Modes available");
					testModeBtnsContainer.getChildren().add(label);
					choiceboxTestMode = null;
				}
				else {
					choiceboxTestMode = new ChoiceBox<UUTestMode>();
					choiceboxTestMode.getItems().addAll(testModes);
					// The first mode is preselected, so the choice box has a value as soon as it
					// appears.
					choiceboxTestMode.getSelectionModel().select(0);
					
					Button testModeBtn = new Button();
					testModeBtn.setOnAction(e -> btnStartTestModePressed());
					testModeBtn.setText("Start Test");
					
					testModeBtnsContainer.getChildren().addAll(choiceboxTestMode, testModeBtn);
				}
			}
		});
		
	}

	/*************************************************************************/
	// UU TestModes
	/*************************************************************************/
	@Override
	public void updateTestModes() {
		// The list is read again from the manager instead of being taken from the callback.
		this.testModes = TestModesManager.getInstance().getTestModes();
		setUpTestModesUI();
		
	}

	@Override
	public void updateTestModesFailed() {
		displayErrorMessage("Error", "Failed to get the list of available Test Modes");
	}

	@Override
	public void doReloadView() {
		PSMessageStorage ms = PSMessageStorage.getInstance();
		
		List<PSLogMessage> logs = ms.getLogs();
		int logsSize = logs.size();
		if (logsSize > 0) {
			List<PSLogMessage> subList = null;
			if (lastTimestamp != null) {
				// Only messages strictly newer than lastTimestamp are kept: with lastTimestamp
				// 10:00:05, logs at 10:00:05 and 10:00:06 append only the 10:00:06 one.
				subList = logs.stream().filter(elem -> elem.getTimestamp().compareTo(lastTimestamp)>0).collect(Collectors.toList());
			}
			else {
				subList = logs;
			}
			
			for (PSLogMessage log : subList) {
				appendToTextArea(textArea, log.getMessage() + "\n");
			}
			if (subList.size()>0) {
				// The last element of the appended batch becomes the new cutoff for the next
				// reload.
				lastTimestamp = subList.get(subList.size()-1).getTimestamp();
			}
		}

		// Parameter sub-views are refreshed on every reload, even when no log is appended.
		for (BSParameterViewController bsParameterViewController : bsParameterVCs) {
			bsParameterViewController.updateInput();
		}
	}
	
	public void btnClearTerminalPressed() {
		textArea.clear();
	}
}
