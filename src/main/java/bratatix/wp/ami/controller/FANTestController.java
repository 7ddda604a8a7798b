/*
 * Runs AMI tests against one selected device from a JavaFX view. processUplink parses incoming
 * uplinks onto a blocking queue, tests read replies through getAMIMessage, and tests send through
 * sendAmiMessage. Loading a file parses JSON and builds a queue of tests chosen by "type". Start
 * runs run() on a new thread, guarded by runningTests, which rebuilds the tests from the stored
 * JSON and runs them in order until the queue empties or Stop clears the flag. Results are
 * appended to the text area.
 */
package bratatix.wp.ami.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import bratatix.utils.DatatypeConverter;
import bratatix.utils.JsonUtils;
import bratatix.wp.ami.model.AMIMessage;
import bratatix.wp.ami.model.AmiBSConnect;
import bratatix.wp.ami.model.AmiMessageFactory;
import bratatix.wp.ami.model.AmiPSCommand;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.controller.UplinksDemoViewController;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.view.DisplayConstants;

public class FANTestController extends UplinksDemoViewController implements Runnable {
    /**
     * Volatile because loadTests on the UI thread writes it, and the test thread reads it.
     */
    private volatile Queue<AMITest> amiTests;
    /**
     * Unbounded, so put never waits for space.
     */
    private LinkedBlockingQueue<AMIMessage> amiMsgQueue = new LinkedBlockingQueue<AMIMessage>();
    private AutoCompletionBinding<String> autoCompletionBinding;
    private AtomicBoolean runningTests;
    /**
     * Kept so that each run can rebuild fresh test objects from it.
     */
    private JSONObject jsonTests;
    
    private Stage mainStage;
        
	@FXML
	protected ComboBox<String> comboEUUID;
	
	@FXML
	protected TextArea textArea;
	
	@FXML
	protected CheckBox cbAck;
	
	public FANTestController(DevicesController devicesController, MessageController messageController, Stage mainStage) {
		super(devicesController, messageController);
		amiTests = new LinkedList<>();
		runningTests = new AtomicBoolean(false);
		this.mainStage = mainStage;
	}
	
	@Override
	protected void processUplink(PSUplink uplink) {
		System.out.println("Received " + DatatypeConverter.printHexBinary(uplink.getApplicationData()));
		
		/* Parse message */
		AMIMessage msg = AmiMessageFactory.createAmiMessage(uplink);
		
		// Uplinks the factory cannot turn into an AMI message are dropped.
		if (msg != null) {
			try {
				amiMsgQueue.put(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public AMIMessage getAMIMessage(long millisTimeout) {
		AMIMessage msg = null;
		try {
			// Returns null on timeout.
			msg = amiMsgQueue.poll(millisTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return msg;
	}
	
	/**
	 * Poll the queue looking until millisTimeout to find a message of type msgType
	 * (and subType if it is not null)
	 * @param millisTimeout
	 * @param msgType
	 * @param subtype
	 * @return The last message polled, or null if none arrived
	 */
	public AMIMessage getAMIMessage(long millisTimeout, byte msgType, Byte subtype) {
		long timeStart = System.currentTimeMillis();
		long remaining = millisTimeout;
		AMIMessage msg = null;
		boolean found = false;

		// A message that does not match is consumed and lost: while waiting for type 5, an
		// arriving type 3 is discarded. If time runs out after a mismatch, that last message is
		// still returned, so callers must check its type. A timeout of 0 or less returns null
		// without polling.
		while (remaining > 0 && !found) {
			msg = getAMIMessage(remaining);
			// The remaining time is measured from the start, so the total wait never grows past
			// millisTimeout.
			remaining = millisTimeout - (System.currentTimeMillis() - timeStart);
			if (msg != null) {
				found = msg.getMessageId() == msgType;
				if (subtype != null) {
					// A null subtype accepts any subtype.
					found = found && subtype.equals(msg.getMessageSubType());
				}
			}
		}
		
		return msg;
	}

	@Override
	public void doReloadView() {
		super.doReloadView();
		// The device list is rebuilt only when the item count differs from the stored device
		// count.
		if (comboEUUID.getItems().size() != DevicesStorage.getInstance().getDevices().size()) {
			setupIdInput();
		}
	}

	private void setupIdInput() {
		// Changes to the combo are queued onto the JavaFX application thread.
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				comboEUUID.getItems().clear();
				comboEUUID.getItems().addAll(DevicesStorage.getInstance().getDevices()
						.stream().map(d -> d.toString()).collect(Collectors.toList()));
				comboEUUID.setEditable(true);
				// The editor's autocompletion is replaced with one over the new items.
				if (autoCompletionBinding != null) {
					// The old binding is disposed before a new one is made over the fresh item
					// list.
					autoCompletionBinding.dispose();
				}
				autoCompletionBinding = TextFields.bindAutoCompletion(comboEUUID.getEditor(), comboEUUID.getItems());
				if (comboEUUID.getItems().size() > 0)
					comboEUUID.getSelectionModel().select(0);
			}
		});
	}
	
	public synchronized void btnStartPressed() {
		// getAndSet means a second press during a run starts no second thread.
		boolean wasRunning = runningTests.getAndSet(true);
		if (!wasRunning) {
			Thread threadRt = new Thread(this);
			threadRt.start();
		}
	}
	
	public synchronized void btnLoadTestsPressed() {
		FileChooser fileChooser = new FileChooser();
        
        fileChooser.setTitle("Open Multicast Groups File");
        
        // Null when the dialog is cancelled, leaving the loaded tests as they were.
        File selectedFile = fileChooser.showOpenDialog(mainStage);
        if (selectedFile != null) {
            try (InputStream is = new FileInputStream(selectedFile)) {
                JSONParser parser = new JSONParser();
                
                jsonTests = (JSONObject) parser.parse(new InputStreamReader(is, "UTF-8"));
                
                loadTests(jsonTests);
            } catch (Exception e) {
                // Cleared so that Start reports that no file is loaded.
                jsonTests = null;
                e.printStackTrace();
                StringBuilder errMsg = new StringBuilder("Make sure you are trying to open a valid AMI Test File.");
                if (e.getMessage() != null) {
                    errMsg.append("\nError: ");
                    errMsg.append(e.getMessage());
                }
                displayErrorMessage("Error parsing file", errMsg.toString());
            }
        }
	}
	
	public void btnStopPressed() {
		runningTests.set(false);
	}
	
	public void btnClearTerminalPressed() {
		textArea.clear();
	}
	
	public void loadTests(JSONObject json) {
		// A new queue, so a load during a run leaves the queue that run polls alone.
		Queue<AMITest> queue = new LinkedList<>();
		JSONArray tests = (JSONArray) json.get("tests");
		
		// The checkbox is read at load time. Since run() reloads the tests, its state when Start
		// is pressed is what counts.
		int endpoint = cbAck.isSelected() ? 1 : 0;
		
		for (int i = 0; i < tests.size(); i++) {
			AMITest amiTest = null;
			
			// A missing or unknown type falls back to a plain AMITest.
			String testType = (String) JsonUtils.getIfExists((JSONObject) tests.get(i), "type");
			if (testType != null) {
				 if (testType.compareTo("time") == 0) {
					amiTest = new AmiTestTime(this, (JSONObject) tests.get(i), endpoint);
				} else if (testType.compareTo("xanLog") == 0) {
					amiTest = new AmiXanLogTest(this, (JSONObject) tests.get(i), endpoint);
				} else if (testType.compareTo("stress") == 0) {
	                amiTest = new AmiParallelStressTest(this, (JSONObject) tests.get(i), endpoint);
				}
			}
			
			if (amiTest == null) {
				amiTest = new AMITest(this, (JSONObject) tests.get(i), endpoint);
			}
			
			queue.add(amiTest);
		}
		amiTests = queue;
	}
	
	@Override
	public void run() {
		if (jsonTests == null) {
			displayErrorMessage("Select a test file", "Please load a test file");
		} else {
			appendToTextArea(textArea, "------ Starting tests ------\n");
			
			String strDevice = comboEUUID.getSelectionModel().getSelectedItem();
			// Uplinks that arrived before the start are discarded, so tests see only fresh
			// replies.
			amiMsgQueue.clear();
			
			System.out.println("Selected device: " + strDevice);
			byte[] device = strDevice != null ? DatatypeConverter.parseHexBinary(strDevice) : null;
			// The selection must decode to 16 bytes, which is 32 hex digits.
			if (device == null || device.length != 16) {
				displayErrorMessage("No device selected", "Please select a device");
			} else {
				// Reloading gives every run new test objects and picks up the current checkbox
				// state.
				loadTests(jsonTests);
				Queue<AMITest> queue = amiTests;
				
				// Stop is honoured only between tests; the current test runs to its end.
				while (!queue.isEmpty() && this.runningTests.get()) {
					AMITest amiTest = queue.poll();
					amiTest.setFan(device);
					
					appendToTextArea(textArea, DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE.format(Calendar.getInstance().getTime()) + " Running test: " + amiTest.getName() + "\n");
					
					UUTestResult result = amiTest.run();
					appendToTextArea(textArea, result.getMessage());
					appendToTextArea(textArea, result.isSuccess() ? "OK" : "Failed");
					appendToTextArea(textArea, "\n\n");
				}
				
				appendToTextArea(textArea, "------ Finished running tests ------\n");
			}
		}
		
		// Reached on every path, error paths included, so Start works again afterwards.
		runningTests.set(false);
	}

	/**
	 * Send an AMI message: a PS command, a connection request, or a downlink
	 * carrying the message payload to the given device
	 * @param amiMessage
	 * @param uuid
	 * @param endpoint
	 */
	public void sendAmiMessage(AMIMessage amiMessage, byte[] uuid, int endpoint) {
		// PS commands are sent as they are; uuid and endpoint are not used for them.
		if (amiMessage instanceof AmiPSCommand) {
			PSCommand psCmd = ((AmiPSCommand) amiMessage).getPsCommand();
			if (psCmd != null) {
				System.out.println("Send PSCommand");
				messageController.sendMessage(psCmd);
			}
		} else if (amiMessage instanceof AmiBSConnect) {
			// The connect action runs only when disconnected. It is queued on the FX thread and
			// not waited for.
			if (!messageController.isConnected().get()) {
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		            	connectionButtonPressed();
		            }
		        });
			}
		} else {
			if (amiMessage.getPayload() != null) {
				System.out.println("Send AMI message: " + DatatypeConverter.printHexBinary(amiMessage.getPayload()));
				// Only this branch uses the target device and endpoint.
				messageController.sendMessage(new PSDownlink(amiMessage.getPayload(), uuid, endpoint));
			} else {
				// Skip downlinks with no payload
				System.out.println("Skip message with no payload (type " + amiMessage.getMessageId() + ")");
			}
		}
	}
}
