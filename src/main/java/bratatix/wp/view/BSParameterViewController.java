/*
 * Edits a single base station parameter, picked by its index in the list held by
 * DevicesController. initialize shows its name, range, value and description. The set and get
 * buttons each build a PSCommandParameter from a new BSParameter made from the stored one, with
 * byte 1 in the set path and 0 in the get path. The response handler writes the confirmed value
 * back into DevicesController, and updateInput refreshes the value label from there.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseBSParameter;

public class BSParameterViewController extends BaseViewController implements PSCommandDelegate {
    /**
     * Index passed to getBSParameterForIdx and setBSParameterValue for every read and write.
     */
    private int parameterIdx;
    @FXML private TextField input;
    @FXML private Label labelName;
    @FXML private Label labelValue;
    @FXML private Label labelMin;
    @FXML private Label labelMax;
    @FXML private Label labelDescription;

    public BSParameterViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, int parameterIdx) {
        super(devicesController,messageController,commandStatusReceiver);
        this.parameterIdx = parameterIdx;
    }

    /**
     * When no parameter exists at the index, the labels keep their FXML text.
     */
    public void initialize(){
        BSParameter param = devicesController.getBSParameterForIdx(parameterIdx);
        if(param != null){
            labelName.setText(param.getName());
            labelMin.setText("Min: " + param.getMinStr());
            labelMax.setText("Max: " + param.getMaxStr());
            labelValue.setText("Value: " + param.getValueString());
            labelDescription.setText(param.getDescription());
        }
    }

    /**
     * Nothing to reload here; updateInput refreshes the value label.
     */
    @Override
    public void doReloadView() {
        return;
    }

    /**
     * On success, a set stores the value it sent, and a get stores the value from the response,
     * but only when that response is a PSCommandResponseBSParameter. On failure, an error dialog
     * is shown and the status bar marks the command failed.
     */
    @Override
    public void commandandReceivedResponse(PSCommand command) {
        if(command.getResponse().isSuccess()){
            setStatusBarCommandSuccess(command);
            if(command instanceof PSCommandParameter){

                PSCommandParameter psCommandParameter = (PSCommandParameter)command;
                if(psCommandParameter.isSet()) {
                    devicesController.setBSParameterValue(parameterIdx, psCommandParameter.getLongValue());
                }else if(psCommandParameter.isGet() && command.getResponse() instanceof PSCommandResponseBSParameter){
                    PSCommandResponseBSParameter resp = (PSCommandResponseBSParameter) command.getResponse();
                    devicesController.setBSParameterValue(parameterIdx, resp.getValue());
                }
            }
        }else{
            displayErrorMessage("Error", command.getTypeString() + " failed");
            setStatusBarCommandFailed(command);
        }
    }

    /**
     * Text that does not parse, or a value that validateValue rejects, marks the field with an
     * error and sends nothing. A valid value clears the field. The command is built inside the
     * lock and sent outside it.
     */
    public void buttonSetParameterPressed(){
        PSCommandParameter cmd = null;
        boolean valid = false;
        synchronized (this){
            BSParameter paramToSend = new BSParameter(devicesController.getBSParameterForIdx(this.parameterIdx));
            Long value = null;
            try{
                value = Long.parseLong(input.getText());
                valid = paramToSend.validateValue(value);
            }catch (Exception e){
                valid = false;
            }
            setTextFieldIsSuccessful(input,false);
            setTextFieldHasError(input,!valid);
            if(valid){
                paramToSend.setValue(value);
                cmd = new PSCommandParameter(this,paramToSend,(byte) 1);
                input.setText("");
            }
        }
        if(cmd != null){
            sendCommandAndUpdateStatusBar(cmd);
        }
    }

    public void buttonGetParameterPressed(){
        sendCommandGetParameter(true);
    }

    /**
     * displayInUI chooses between sending with a status bar update and a plain send through
     * messageController; the command is returned either way so callers can follow it.
     */
    public PSCommandParameter sendCommandGetParameter(boolean displayInUI){
        PSCommandParameter cmd = null;
        synchronized (this) {
            BSParameter paramToSend = new BSParameter(devicesController.getBSParameterForIdx(this.parameterIdx));
            paramToSend.setValue(null);
            cmd = new PSCommandParameter(this, paramToSend,  (byte) 0);
        }
        if(cmd != null) {
            if (displayInUI) {
                sendCommandAndUpdateStatusBar(cmd);
            }else{
                messageController.sendMessage(cmd);
            }
        }
        return cmd;
    }

    /**
     * Builds the same get command as sendCommandGetParameter without sending it.
     */
    public PSCommandParameter getCommandGetParameter(){
        BSParameter paramToSend = new BSParameter(devicesController.getBSParameterForIdx(this.parameterIdx));
        paramToSend.setValue(null);
        return new PSCommandParameter(this, paramToSend,  (byte) 0);
    }

    /**
     * Updates only the value label; nothing happens when no parameter exists at the index.
     */
    public void updateInput(){
        BSParameter param = devicesController.getBSParameterForIdx(parameterIdx);
        if(param != null){
            setLabelText(labelValue,"Value: " + param.getValueString());
        }
    }
}
