/*
 * Runs a settings screen that sets the refresh rate of refreshable views and the inactive-device
 * tracking periods, upgrades the base station firmware and pushes a file to the device. Commands
 * go out through the base class, and their responses come back to commandandReceivedResponse,
 * which hands file-fragment responses to the transfer loop and firmware responses to the upgrade
 * handling. An upgrade shows a blocking alert, records in silentFw whether it is silent and starts
 * a two-minute timeout timer; the response cancels that timer and hides the alert, at once or
 * after a delay. A file send builds a FileTransferManager and sends the next fragment after each
 * successful response until none remain.
 */
package bratatix.wp.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import bratatix.utils.view.ValidationView;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.FileTransferManager;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.firmwareupgrade.BSFirmwareFileManager;
import bratatix.wp.model.firmwareupgrade.BSFirmwareFileValidationResult;
import bratatix.wp.model.firmwareupgrade.FirmwareUpgradeStatus;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandBSFirmwareUpgrade;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandPutFileEx;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseBSFirmwareUpgrade;

public class AppSettingsViewController extends BaseViewController implements PSCommandDelegate {
    private Stage mainStage;
    private Alert blockingAlert;
    private Timer blockingAlertTimer;
    /**
     * Delay between a silent upgrade's response and hiding its blocking alert.
     */
    private static final long FIRMWARE_BLOCKING_TIMER_TIMEOUT = 10*1000; //10 seconds
    private ConnectionManagerViewController connectionManagerViewController;
    /**
     * Delay between sending AT+REBOOT after a successful silent upgrade and dropping the
     * connection.
     */
    private static final long DISCONNECT_TIMER = 2000; //2 seconds
    /**
     * Firmware file accepted by firmwareFileSelected; it is only assigned after validation passes
     * and stays set after an upgrade is sent.
     */
    private File selectedFile;
    /**
     * Timeout timer of the upgrade in flight; each upgrade replaces it and any firmware response
     * cancels it.
     */
    private Timer firmwareTimer;
    @FXML private Label labelFwFileSelected;
    @FXML private Parent containerFirmwareUpgrade;
    @FXML private Label labelBSVersion;
    private static final long FIRMWARE_UPGRADE_TIMEOUT = 2*60*1000; //2 minutes
    /**
     * Bounds, in milliseconds, checked by btnSetRefreshFrequencyPressed before the value reaches
     * RefreshableViewController.
     */
    public static final int REFRESH_TIME_MIN = 50; // min refresh time
    public static final int REFRESH_TIME_MAX = 300*1000; // max refresh time (ms)
    /**
     * Mode of the most recent upgrade, read when its response arrives: silent suppresses the
     * status bar and dialogs and, on success, reboots the device and disconnects. It is a single
     * field, so a second upgrade started before the first response overwrites it.
     */
    private boolean silentFw;
    @FXML private TextField inputRefreshFrequency;
    @FXML private Label labelRefreshFrequency;
    @FXML private CheckBox checkboxRefreshViews;
    @FXML private Parent containerInactiveDevices;
    @FXML private TextField inputTimeBeforePing;
    @FXML private TextField inputPingResponseTimeout;
    @FXML private CheckBox checkboxTrackInactiveDevices;
    /**
     * Null while no transfer runs; set by btnSendFilePressed and cleared when the last fragment
     * succeeds or any fragment fails.
     */
    private FileTransferManager fileTransferManager;
    /**
     * Cleared after every send attempt, so each send needs a fresh choice from
     * btnSelectFilePressed.
     */
    private File selectedFileToSend;
    @FXML private TextField inputFileName;
    @FXML private TextField inputUserName;
    @FXML private TextField inputGroupName;
    @FXML private TextField inputPermissions;

    public AppSettingsViewController(Stage mainStage, ConnectionManagerViewController connectionManagerViewController, DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
        super(devicesController,messageController,commandStatusReceiver);
        this.mainStage = mainStage;
        this.firmwareTimer = null;
        this.connectionManagerViewController = connectionManagerViewController;
    }

    /**
     * Fills the fields from the current controller state. The controller stores periods in
     * milliseconds and the fields show seconds; when no period is set, 300000 and 60000 ms are
     * used, which display as 300 and 60.
     */
    public void initialize(){
        silentFw = false;
        labelRefreshFrequency.setText(Integer.toString(RefreshableViewController.getRefreshFrequency()));
        boolean inactiveMonitoringEnabled = devicesController.isInactiveDevicesMonitoringEnabled();
        checkboxTrackInactiveDevices.setSelected(inactiveMonitoringEnabled);
        Long timeBeforePing = devicesController.getInactiveDevicesInactivePeriod();
        if(timeBeforePing == null) timeBeforePing = 300000L;
        inputTimeBeforePing.setText(Long.toString(timeBeforePing/1000));

        Long pingTimeout = devicesController.getInactiveDevicesPingTimeout();
        if(pingTimeout == null) pingTimeout = 60000L;
        inputPingResponseTimeout.setText(Long.toString(pingTimeout/1000));
        this.fileTransferManager = null;
        this.selectedFileToSend = null;
    }

    /**
     * Builds the label text, e.g. version bytes {1,2,3} and a build date give "Protocol Stack
     * version 1.2.3 build time " plus the formatted date. Each part is left out when its value is
     * null, so with both null the label is emptied.
     */
    private void updateBSVersion(){
        String str = "";
        byte[] bsVersion = this.devicesController.getBsVersion();
        if(bsVersion != null){
            str += "Protocol Stack version ";
            for(int i = 0; i < bsVersion.length; i++) {
                if(i>0) str += ".";
                str += bsVersion[i];
            }
            str += " ";
        }
        Date bsBuildDate = this.devicesController.getBsBuildDate();
        if(bsBuildDate != null){
            str += "build time ";
            str += DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE.format(bsBuildDate);
        }
        labelBSVersion.setText(str);
    }

    @Override
    public void doReloadView() {
        updateBSVersion();
    }

    /**
     * Out-of-range or unparsable input leaves the frequency and its label unchanged and shows the
     * allowed range instead.
     */
    public void btnSetRefreshFrequencyPressed(){
        Integer refreshValue = ValidationView.validateAndGetIntegerTextFieldMinMax(inputRefreshFrequency, REFRESH_TIME_MIN, REFRESH_TIME_MAX);
        if(refreshValue != null){
            RefreshableViewController.setRefreshFrequency(refreshValue);
            labelRefreshFrequency.setText(Integer.toString(refreshValue));
        }else{
            ValidationView.displayErrorMessage("Invalid Refresh Time", "Refresh Time must be between " + REFRESH_TIME_MIN + " and " + REFRESH_TIME_MAX + " ms");
        }
    }

    public void checkboxEnableRefreshChanged(){
        RefreshableViewController.setRefreshEnabled(this.checkboxRefreshViews.isSelected());
    }

    /**
     * A cancelled dialog returns null, so the earlier selection is kept.
     */
    public void btnSelectFirmwareFilePressed(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Firmware File");
        File selectedFile = fileChooser.showOpenDialog(mainStage);
        if (selectedFile != null) {
            firmwareFileSelected(selectedFile);
        }
    }

    /**
     * Checks the file against the running version. An invalid file leaves selectedFile and its
     * label untouched. A same or older version still becomes the selection and only brings up a
     * warning.
     */
    private void firmwareFileSelected(File firmwareFile){
        byte[] currentVersion = devicesController.getBsVersion();
        BSFirmwareFileValidationResult result = BSFirmwareFileManager.validateFirmwareFile(firmwareFile, currentVersion);
        if(result.isValid()){
            labelFwFileSelected.setText(firmwareFile.getPath());
            selectedFile = firmwareFile;
            String alertDesc = null;
            // A result of 0 means the same version and a negative result an older one; a positive
            // result, a newer file, needs no warning.
            if(result.getFileCompareResult() == 0){
                alertDesc = "The firmware file you are trying to load is the same version that is running currently";
            }else if(result.getFileCompareResult() < 0){
                alertDesc = "The firmware file you are trying to load is older than the firmweare currently running";
            }
            if(alertDesc != null){
                displayWarningMessage("Warning", alertDesc);
            }
        }else{
            displayErrorMessage("Invalid File", "Please select a valid Firmware File");
        }
    }

    /**
     * Sends PutFileEx responses to the transfer loop and handles firmware upgrade responses here;
     * other command types are ignored.
     */
    @Override
    public void commandandReceivedResponse(PSCommand command) {
        if(command instanceof PSCommandPutFileEx){
            handlePutFileCommandResponse((PSCommandPutFileEx)command);
        }else if(command instanceof PSCommandBSFirmwareUpgrade){

            // A normal upgrade re-enables the panel that btnSendFirmwareFilePressed disabled and
            // hides the "Initializing" alert. A silent upgrade hides that alert 10 s after the response.
            if(!silentFw){
                containerFirmwareUpgrade.setDisable(false);
                hideBlockingAlert();
            }else{
                // Cancels any pending hide, so only the latest response schedules one; the daemon
                // timer does not keep the JVM running.
                if(this.blockingAlertTimer != null) this.blockingAlertTimer.cancel();
                this.blockingAlertTimer = new Timer(true);
                this.blockingAlertTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        hideBlockingAlert();
                    }
                }, FIRMWARE_BLOCKING_TIMER_TIMEOUT);
            }
            // The response has arrived, so the two-minute timeout warning must not fire.
            if(this.firmwareTimer != null) this.firmwareTimer.cancel();
            // When the response itself reports failure, only the panel and alert handling above
            // takes place.
            if(command.getResponse().isSuccess()){
                if(!silentFw){
                    setStatusBarCommandSuccess(command);
                }
                PSCommandResponseBSFirmwareUpgrade resp = (PSCommandResponseBSFirmwareUpgrade) command.getResponse();
                Integer errCode = resp.getFirmwareUpgradeResult();
                // A null result code counts as failure. For example, code 0 gives success, while
                // any other code, or null, is passed to FirmwareUpgradeStatus.getErrorForCode and
                // shown as an error when not silent.
                boolean success = (errCode != null);
                if(success){
                    if(!silentFw && errCode == 0)    displayInfoMessage("Firmware Upgraded","The new firmware has been installed. Please restart (power off/on) your base station to start running with the new firmware");
                    success = (errCode == 0);
                    if(success && silentFw){
                        // A successful silent upgrade reboots the device with an AT command,
                        // without touching the status bar, and two seconds later disconnects and
                        // re-enables the connection UI.
                        PSCommandATCommand cmd = new PSCommandATCommand("AT+REBOOT", this);
                        sendCommandAndUpdateStatusBar(cmd,false);

                        Timer disconnectTimer = new Timer(true);
                        disconnectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                connectionManagerViewController.disconnect();
                                connectionManagerViewController.disableUI(false);
                            }
                        },DISCONNECT_TIMER);
                    }
                }
                if(!success && !silentFw){
                    String errStr = FirmwareUpgradeStatus.getErrorForCode(errCode);
                    displayErrorMessage("Firmware Upgrade Failed", errStr);
                }
            }
        }
    }

    /**
     * Disables the upgrade panel until the response or the timeout re-enables it; if the file
     * cannot be opened, it is re-enabled at once.
     */
    public void btnSendFirmwareFilePressed(){
        if(selectedFile != null){
            this.containerFirmwareUpgrade.setDisable(true);
            try {
                doFWUpgrade(selectedFile,true,false);
            } catch (FileNotFoundException e) {
                this.containerFirmwareUpgrade.setDisable(false);
                displayErrorMessage("Invalid file", "Please select a valid file");
            }
        }else{
            displayErrorMessage("No file selected", "Please select a file");
        }
    }

    /**
     * Opens the stream first, so a missing file throws before any alert is shown or any command is
     * sent.
     */
    public void doFWUpgrade(File file, boolean displayBar, boolean silent) throws FileNotFoundException{
        doFWUpgrade(new FileInputStream(file), displayBar, silent);
    }

    /**
     * Shows the blocking alert and sets silentFw before sending, so the response handler sees this
     * upgrade's mode. A timer started after the send re-enables the panel and warns after two
     * minutes unless a response cancels it first.
     */
    public void doFWUpgrade(InputStream inputStream, boolean displayBar, boolean silent){
        displayBlockingMessage("Initializing", "Initializing, please wait. Do not disconnect the device.", Alert.AlertType.INFORMATION);
        silentFw = silent;
        PSCommandBSFirmwareUpgrade cmd = new PSCommandBSFirmwareUpgrade(inputStream, this);
        sendCommandAndUpdateStatusBar(cmd,displayBar);
        if(this.firmwareTimer != null) this.firmwareTimer.cancel();
        this.firmwareTimer = new Timer(true);
        this.firmwareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the panel change is posted to the JavaFX
                // thread.
                Platform.runLater(() -> containerFirmwareUpgrade.setDisable(false));
                displayWarningMessage("Firmware Update Timeout", "Firmware Update has timed out");
            }
        }, FIRMWARE_UPGRADE_TIMEOUT);
    }

    /**
     * The period fields are disabled while tracking is on, so they can only be edited while it is
     * off.
     */
    public void checkboxInactiveDevicesChanged(){
        boolean cbSelected = this.checkboxTrackInactiveDevices.isSelected();
        this.containerInactiveDevices.setDisable(cbSelected);
        if(cbSelected){
            devicesController.startTrackingInactiveDevices(messageController);
        }else{
            devicesController.stopTrackingInactiveDevices();
        }
    }

    /**
     * Both fields take seconds from 1 to 86400 and are stored in milliseconds, e.g. 300 becomes
     * 300000. If either field is invalid, neither value is stored.
     */
    public void btnSetInactivePeriodsPressed(){
        Integer selectedTimeBeforePing = validateAndGetIntegerTextFieldMinMax(this.inputTimeBeforePing, 1, 24*60*60); // 1 to 1 day, seconds
        Integer selectedPingTimeout = validateAndGetIntegerTextFieldMinMax(this.inputPingResponseTimeout, 1, 24*60*60); //1 to 1 day, seconds
        if(selectedTimeBeforePing != null && selectedPingTimeout != null){
            devicesController.setInactiveDevicesInactivePeriod(1000L*selectedTimeBeforePing);
            devicesController.setInactiveDevicesPingTimeout(1000L*selectedPingTimeout);
        }
    }

    /**
     * Runs on the JavaFX thread and hides any alert already showing, so at most one blocking alert
     * exists. show() does not wait for the user, so callers carry on at once.
     */
    private void displayBlockingMessage(final String title, final String message, final Alert.AlertType alertType){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(blockingAlert != null){
                    blockingAlert.hide();
                    blockingAlert = null;
                }
                blockingAlert = new Alert(alertType);
                blockingAlert.setTitle(title);
                blockingAlert.setContentText(message);
                blockingAlert.show();
            }
        });
    }

    /**
     * Does nothing when no blocking alert is showing; the work is posted to the JavaFX thread so
     * timer threads can call it.
     */
    private void hideBlockingAlert(){
        Platform.runLater(() -> {
            if(blockingAlert != null){
                blockingAlert.hide();
                blockingAlert = null;
            }
        });
    }

    /**
     * A cancelled dialog stores null and so clears any earlier choice.
     */
    public void btnSelectFilePressed(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");
        this.selectedFileToSend = fileChooser.showOpenDialog(mainStage);
    }

    /**
     * Does nothing without a chosen file. Permissions are entered as a decimal integer from 0 to
     * 777 and then have their digits read as octal below.
     */
    public void btnSendFilePressed(){
        if(this.selectedFileToSend != null){
            Integer permissions = ValidationView.validateAndGetIntegerTextFieldMinMax(this.inputPermissions, 0, 777);
            String filename = this.inputFileName.getText();
            if(filename.length() <= 0 ||  permissions == null){
                displayErrorMessage("Error", "File Name (absolute path) must not be empty. Permissions must be between 0 and 777");
            }else{
                try {
                    if(permissions == 0){
                        // 0 keeps the permissions unchanged
                        permissions = -1;
                    }else{
                        // parse the digits as octal
                        String strPerm = Integer.toString(permissions);
                        // Reads the digits as octal, e.g. "755" gives ((7<<3)+5)<<3)+5 = 493, and
                        // "7" gives 7.
                        int permTemp = 0;
                        for(int i = 0; i < strPerm.length(); i++){
                            permTemp = permTemp << 3;
                            permTemp += ((int)strPerm.charAt(i)) - ((int)'0');
                        }
                        permissions = permTemp;
                    }
                    // The manager keeps the transfer state. Only the first fragment is sent here;
                    // handlePutFileCommandResponse sends the rest as responses arrive.
                    fileTransferManager = new FileTransferManager(this.selectedFileToSend,filename,this.inputUserName.getText(),this.inputGroupName.getText(),permissions);
                    PSCommandPutFileEx cmd = fileTransferManager.getNextCommandFileFragment(this);
                    sendCommandAndUpdateStatusBar(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorMessage("Invalid File", e.getMessage());
                }
                // Cleared whether or not the transfer started.
                this.selectedFileToSend = null;
            }
        }
    }

    /**
     * Each successful response asks the manager for the next fragment, and null means the whole
     * file has gone. A failed fragment drops the manager and shows the response's error code.
     */
    private void handlePutFileCommandResponse(PSCommandPutFileEx command){
        if(command.getResponse().isSuccess()){
            PSCommandPutFileEx nextCmd = fileTransferManager.getNextCommandFileFragment(this);
            if(nextCmd != null){
                sendCommandAndUpdateStatusBar(nextCmd);
            }else{
                displayInfoMessage("File Sent","The file has been sent");
                fileTransferManager = null;
            }
        }else{
            fileTransferManager = null;
            displayErrorMessage("Error", "Failed to load file. " + command.getResponse().getErrorCode());
        }
    }

}
