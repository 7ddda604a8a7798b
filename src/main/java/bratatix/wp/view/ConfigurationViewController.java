/*
 * Drives a configuration screen for a base station's protocol stack. It trims its FXML sections to
 * the commands the current user may use, turns button presses and text input into protocol-stack
 * commands, and gets each command back in commandandReceivedResponse once a response arrives.
 * Responses update state kept in devicesController (base channel, blacklist, multicast groups, run
 * mode) and the labels and rows shown here; widget changes made from response handling go through
 * Platform.runLater. Per-parameter editors are child controllers in bsParameterVCs, which
 * readStatus and sendCommandGetAllParameters fan out over, while doReloadView redraws parameters,
 * run mode and version from devicesController. initialize, which FXMLLoader calls after injecting
 * the fields, must run before the other methods so that the parameter list exists.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.UUBaseStation;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandBlacklistChannels;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandGetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.PSCommandReadBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.PSCommandReadMulticastGroups;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveBlacklistChannel;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.PSCommandSetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandSetBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.PSCommandSetCurrentSettingsAsDefault;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetBaseChannel;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadMulticastGroups;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;

/**
 * Every command built here passes this as its delegate, so all results for those commands come
 * back to commandandReceivedResponse.
 */
public class ConfigurationViewController extends BaseViewController implements PSCommandDelegate{

    @FXML private Label labelBSVersion;
    @FXML private VBox commandsContainer;
    @FXML private VBox baseFrequencyContainer;
    @FXML private TextField inputNewFrequencyValue;
    @FXML private Button buttonSetBaseFrequency;
    @FXML private Label labelLastFreqValue;
    @FXML private Label labelBaseFreqMaxVal;
    @FXML private Label labelBaseFreqMinVal;
    @FXML private Pane blacklistChannelContainer;
    @FXML private TextField inputNewBlacklistedChannel;
    @FXML private Button buttonBlacklistChannel;
    @FXML private Label labelLastRunMode;

    /**
     * Indexed by run mode value: 0 shows STOPPED and 1 shows STARTED; updateRunMode guards the
     * index against the array length.
     */
    public final static String[] RUN_MODE_STATUS = {"STOPPED", "STARTED"};

    /**
     * Filled by loadBSParameters with one controller per parameter whose category is not "UT";
     * each child keeps its index into the full devicesController.getBSParameters() list.
     */
    private ArrayList<BSParameterViewController> bsParameterVCs = new ArrayList<>();
    @FXML private Pane bsParametersContainer;

    public ConfigurationViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
        super(devicesController, messageController, commandStatusReceiver);
    }

    /**
     * Removing a container from commandsContainer hides that whole section; the blacklist section
     * depends on the read command's permission, not on the add or remove ones.
     */
    public void initialize() {
        if (!UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandSetBaseChannel.class)) {
            commandsContainer.getChildren().remove(baseFrequencyContainer);
        }
        if (!UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandReadBlacklistedChannels.class)) {
            commandsContainer.getChildren().remove(blacklistChannelContainer);
        }

        if(UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandParameter.class)) {
            loadBSParameters();
        }
    }

    /**
     * Loops by index rather than for-each because i is passed to each child as its position in the
     * full list, skipped "UT" entries included; if parameter 0 is "UT", the first view gets index
     * 1. A failed FXML load prints the stack trace and leaves that view out, but its controller
     * stays in bsParameterVCs.
     */
    private void loadBSParameters() {
        ArrayList<BSParameter> parameters = devicesController.getBSParameters();
        for(int i = 0; i < parameters.size(); i++) {
            if(parameters.get(i).getCategory().compareTo("UT") != 0) {
                BSParameterViewController vc = new BSParameterViewController(devicesController, messageController, commandStatusReceiver, i);
                bsParameterVCs.add(vc);
                FXMLLoader loader = new FXMLLoader(getClass().getResource("BSParameterView.fxml"));
                loader.setController(vc);
                try {
                    bsParametersContainer.getChildren().add(loader.load());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each child builds and sends its own get command, with the false flag passed through
     * unchanged.
     */
    public void sendCommandGetAllParameters() {
        for (BSParameterViewController vc : bsParameterVCs) {
            vc.sendCommandGetParameter(false);
        }
    }

    /**
     * Batches the reads in a fixed order (run mode, base channel, each parameter, blacklist,
     * multicast groups) and hands the whole list to messageController.sendMessages in one call
     * instead of sending each through sendCommandAndUpdateStatusBar.
     */
    public void readStatus() {
        List<PSMessage> messages = new LinkedList<>();
        // Byte 0x00 builds the query form of the run mode command, the same one
        // sendCommandGetRunMode sends; start and stop use 0x01 to set a mode.
        messages.add(new PSCommandRunMode(this, (byte) 0x00, 0));
        messages.add(new PSCommandGetBaseChannel(this));
        for (BSParameterViewController vc : bsParameterVCs) {
            messages.add(vc.getCommandGetParameter());
        }
        messages.add(new PSCommandReadBlacklistedChannels(this));
        messages.add(new PSCommandReadMulticastGroups(this));
        messageController.sendMessages(messages);
    }


    @FXML public void btnGetBaseFrequencyPressed() {
        sendCommandGetBaseChannel();
    }

    public void sendCommandGetBaseChannel() {
        PSCommandGetBaseChannel cmd = new PSCommandGetBaseChannel(this);
        sendCommandAndUpdateStatusBar(cmd);
    }

    /**
     * The text must parse as a short and pass UUBaseStation.validateBaseChannel, or the field is
     * marked as an error. showAndWait blocks until the dialog closes, and Cancel or closing it
     * sends nothing. The displayed channel changes only when a success response comes back.
     */
    @FXML public void btnSetBaseFrequencyPressed() {
        boolean valid = true;
        short channel = -1;
        try{
            channel = Short.parseShort(inputNewFrequencyValue.getText());
        }catch (NumberFormatException e) {
            valid = false;
        }
        valid = UUBaseStation.validateBaseChannel(channel);
        setTextFieldHasError(inputNewFrequencyValue, !valid);
        if(valid) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Set Base Channel");
            alert.setHeaderText("Setting the Base Channel will cause the Base Station to restart. " +
                    "All End Devices connected must also be restarted and set to the new channel.");
            alert.setContentText("Continue?");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                cleanInput(inputNewFrequencyValue);
                PSCommandSetBaseChannel cmd = new PSCommandSetBaseChannel(channel, this);
                sendCommandAndUpdateStatusBar(cmd);
            }
        }

    }

    /**
     * Sets mode 1 only after confirmation, because the stack restarts and this application loses
     * its connection.
     */
    @FXML public void btnStartPressed() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Restart Protocol Stack");
        alert.setHeaderText("This will cause the Protocol Stack to restart and this application will be disconnected.");
        alert.setContentText("Continue?");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 0x01, 1));
        }

    }

    /**
     * Sets mode 0 with no confirmation step.
     */
    @FXML public void btnStopPressed() {
        sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 0x01, 0));
    }

    @FXML public void getRunModePressed() {
        sendCommandGetRunMode();
    }

    public void sendCommandGetRunMode() {
        sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 0x00, 0));
    }

    /**
     * Defers the text change to the JavaFX application thread, so callers outside that thread can
     * use it; the label changes after this method returns, not during it.
     */
    private void updateLabel(Label label, String text) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                label.setText(text);
            }
        });
    }

    /**
     * A row is built only when devicesController.addBlacklistedChannel returns true. The row id
     * "channel_container_N" is what removeBlacklistedChannel looks up, and the button id stores
     * the channel number as text, which the click handler parses back.
     */
    private void addBlacklistedChannel(int[] channels) {
        for(int channel : channels) {
            if(devicesController.addBlacklistedChannel(channel)){
                Button btnRemove = new Button();
                btnRemove.setId(Integer.toString(channel));
                btnRemove.setText("Remove");
                EventHandler<ActionEvent> btnHandler = new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        Object source = event.getSource();
                        if(source instanceof Button) {
                            Button clickedBtn = (Button) source;
                            btnRemoveBlacklistedChannelPressed(Short.parseShort(clickedBtn.getId()));
                        }
                        event.consume();
                    }
                };
                btnRemove.setOnAction(btnHandler);

                HBox channelContainer = new HBox();
                channelContainer.setAlignment(Pos.CENTER_LEFT);
                channelContainer.setSpacing(5);
                channelContainer.setId("channel_container_"+Integer.toString(channel));

                channelContainer.getChildren().add(new Label("Channel "+Integer.toString(channel)));
                channelContainer.getChildren().add(btnRemove);

                // The row is built on the calling thread, but it is attached to the live scene
                // only on the JavaFX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        blacklistChannelContainer.getChildren().add(channelContainer);
                    }
                });
            }
        }
    }

    /**
     * Each channel is removed from devicesController even when no row with its id is found. In
     * that case there is simply nothing to take off the screen.
     */
    private void removeBlacklistedChannel (int[] channels){
        for(int channel : channels) {
            devicesController.removeBlacklistedChannel(channel);
            HBox channelContainer = (HBox)blacklistChannelContainer.lookup("#channel_container_"+Integer.toString(channel));
            if (channelContainer != null) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        blacklistChannelContainer.getChildren().remove(channelContainer);
                    }
                });
            }
        }
    }

    /**
     * The current list is turned into an array first, so the loop in removeBlacklistedChannel
     * walks a fixed array while devicesController's list shrinks.
     */
    private void clearBlacklistedChannels() {
        removeBlacklistedChannel(devicesController.getBlacklistedChannels().stream().mapToInt(i->i).toArray());
    }

    @FXML public void btnReadBlacklistChannelsPressed() {
        sendCommandGetBlacklistedChannels();
    }

    public void sendCommandGetBlacklistedChannels() {
        sendCommandAndUpdateStatusBar(new PSCommandReadBlacklistedChannels(this));
    }

    @FXML public void btnReadMulticastGroupsPressed() {
        sendCommandReadMulticastGroups();
    }

    /**
     * The groups read here are stored in devicesController by the response handler; this screen
     * shows nothing from them.
     */
    public void sendCommandReadMulticastGroups() {
        PSCommandReadMulticastGroups cmd = new PSCommandReadMulticastGroups(this);
        sendCommandAndUpdateStatusBar(cmd);
    }

    /**
     * Input is comma-separated with optional spaces around commas: "1500, 2000,3000" gives [1500,
     * 2000, 3000]. One bad item rejects the whole input and sends nothing: "1500, 9300" fails the
     * range check, and "40000" overflows short and throws NumberFormatException. The rows and
     * devicesController change only when the response arrives.
     */
    @FXML public void btnAddBlacklistedChannelPressed() {
        boolean valid = true;
        ArrayList<Integer> channels = new ArrayList<>();
        try{
            List<String> items = Arrays.asList(inputNewBlacklistedChannel.getText().split("\\s*,\\s*"));
            for(String item : items) {
                short channel = Short.parseShort(item);
                // Only channels within 1382..9297 may be blacklisted
                if (channel > 9297 || channel < 1382) {
                    valid = false;
                }else {
                    channels.add((int) channel);
                }
            }
        }catch (NumberFormatException e) {
            valid = false;
        }
        setTextFieldHasError(inputNewBlacklistedChannel, !valid);
        if(valid) {
            sendCommandAndUpdateStatusBar(new PSCommandBlacklistChannels(channels.stream().mapToInt(i->i).toArray(), this));
        }
    }

    /**
     * Sends devicesController's current list as the complete blacklist, replacing whatever the
     * device holds. The dialog lists those channels, or says none will remain when the list is
     * empty.
     */
    @FXML public void btnSetBlacklistedChannelsPressed() {
        Alert alert = new Alert(Alert.AlertType.WARNING, "", ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("Set Blacklisted Channels");
        alert.setHeaderText("You are about to override the Blacklisted Channels");

        List<Integer> blacklistedChannels = devicesController.getBlacklistedChannels();
        StringBuilder sb = new StringBuilder();
        if(blacklistedChannels.size() != 0) {
            sb.append("The following channels will be set as blacklisted:\n");
            sb.append(blacklistedChannels.stream().map(Object::toString)
                    .collect(Collectors.joining(", ")));
            sb.append("\nAll other channels will not be blacklisted any longer.");
        }else {
            sb.append("There will be no blacklisted channels after this action");
        }
        sb.append("\n\nContinue?");

        alert.setContentText(sb.toString());

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK){
            int[] channels = devicesController.getBlacklistedChannels().stream().mapToInt(i->i).toArray();
            sendCommandAndUpdateStatusBar(new PSCommandSetBlacklistedChannels(channels, this));
        }
    }

    /**
     * Wraps the single channel in an array because the remove command takes int[]. It is called
     * from the Remove button on each blacklist row.
     */
    public void btnRemoveBlacklistedChannelPressed(short channel) {
        int[] channels = new int[1];
        channels[0] = channel;
        sendCommandAndUpdateStatusBar(new PSCommandRemoveBlacklistChannel(channels, this));
    }

    /**
     * On success it marks the status bar and then acts by concrete command type; commands with no
     * branch here, such as save-as-default or set-blacklist, only update the status bar. On
     * failure it shows an error dialog and marks the command failed.
     */
    @Override
    public void commandandReceivedResponse(PSCommand command) {
        if (command.getResponse().isSuccess()) {
            setStatusBarCommandSuccess(command);
            if(command instanceof PSCommandSetBaseChannel) {
                PSCommandSetBaseChannel bsfreqcommand = (PSCommandSetBaseChannel)command;
                // Uses the channel that was sent in the command, not a value read from the
                // response.
                updateLabel(labelLastFreqValue, Integer.toString(bsfreqcommand.getChannel()));
                devicesController.setBaseFrequency(bsfreqcommand.getChannel());
            } else if(command instanceof PSCommandGetBaseChannel) {
                if(command.getResponse() instanceof PSCommandResponseGetBaseChannel) {
                    int baseFrequency = ((PSCommandResponseGetBaseChannel) command.getResponse()).getBaseChannel();
                    updateLabel(labelLastFreqValue, Integer.toString(baseFrequency));
                    devicesController.setBaseFrequency(baseFrequency);
                }
            } else if(command instanceof PSCommandRemoveBlacklistChannel) {
                removeBlacklistedChannel(((PSCommandRemoveBlacklistChannel) command).getChannel());
            } else if(command instanceof PSCommandBlacklistChannels) {
                addBlacklistedChannel(((PSCommandBlacklistChannels) command).getChannel());
            } else if(command instanceof PSCommandReadBlacklistedChannels) {
                try {
                    // Clears all stored channels and rows before adding the device's list, so
                    // channels the device no longer blacklists disappear. A response of the wrong
                    // type throws ClassCastException here, which is caught and reported in a
                    // dialog.
                    clearBlacklistedChannels();
                    PSCommandResponseReadBlacklistedChannels response = (PSCommandResponseReadBlacklistedChannels) command.getResponse();
                    addBlacklistedChannel(response.getChannels());
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorMessage("Command Failed", "Read Blacklisted Channels failed");
                }
            } else if(command instanceof PSCommandReadMulticastGroups) {
                try {
                    PSCommandResponseReadMulticastGroups resp = (PSCommandResponseReadMulticastGroups)command.getResponse();
                    devicesController.setMulticastGroups(resp.getMulticastGroups(), resp.getDevicesStatusInMulticastGroups());
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorMessage("Error", "Error reading command response for Read Multicast Groups");
                }
            } else if(command instanceof PSCommandRunMode) {
                PSCommandRunMode runModeCmd = (PSCommandRunMode) command;
                // The set form takes the mode from the command that was sent, and the get form
                // takes it from the response. The label itself is refreshed later by updateRunMode
                // in doReloadView.
                if(runModeCmd.isSet()) {
                    devicesController.setRunMode(runModeCmd.getMode());
                } else if(runModeCmd.isGet()) {
                    PSCommandResponseRunMode resp = (PSCommandResponseRunMode) command.getResponse();
                    devicesController.setRunMode(resp.getMode());
                }
            }
        }else{
            displayErrorMessage("Error", "Error reading command response");
            setStatusBarCommandFailed(command);
        }

    }

    @FXML public void btnSaveCurrentAsDefaultPressed() {
        sendCommandSaveCurrentAsDefault();
    }

    /**
     * This controller has no response branch for this command, so a success only updates the
     * status bar.
     */
    public void sendCommandSaveCurrentAsDefault() {
        PSCommandSetCurrentSettingsAsDefault cmd = new PSCommandSetCurrentSettingsAsDefault(this);
        sendCommandAndUpdateStatusBar(cmd);
    }

    private void updateBsParameters() {
        for (BSParameterViewController bsParameterViewController : bsParameterVCs) {
            bsParameterViewController.updateInput();
        }
    }

    /**
     * Shows "-----" when no mode is stored or the mode is past the array end: 1 gives STARTED,
     * while null or 2 gives "-----".
     */
    private void updateRunMode() {
        Integer mode = devicesController.getRunMode();
        String modeStr = "-----";
        if(mode != null) {
            if(mode < RUN_MODE_STATUS.length) {
                modeStr = RUN_MODE_STATUS[mode];
            }
        }

        setLabelText(labelLastRunMode, modeStr);
    }

    /**
     * Joins the version bytes with dots, so {1, 4, 2} gives "Protocol Stack version 1.4.2 " with a
     * trailing space. Bytes print as signed decimals, and a null version empties the label.
     */
    private void updateBSVersion() {
        String version = "";
        byte[] bsVersion = devicesController.getBsVersion();
        if (bsVersion != null) {
            version += "Protocol Stack version ";
            for (int i = 0; i < bsVersion.length; i++) {
                if (i > 0) {
                    version +=".";
                }
                version += bsVersion[i];
            }
            version +=" ";
        }
        labelBSVersion.setText(version);
    }

    /**
     * Redraws parameter inputs, run mode and version from devicesController only; no commands are
     * sent.
     */
    @Override
    public void doReloadView() {
        updateBsParameters();
        updateRunMode();
        updateBSVersion();
    }
}
