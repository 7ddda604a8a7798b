/*
 * Shows one SDR parameter, looked up by id in the devices controller's list each time it is
 * needed, with name, limits and description set once and the value label refreshed on every
 * reload. Setting validates the typed text with the parameter itself, sends the parsed value and
 * empties the field. Only a successful answer stores the sent value into the parameter and updates
 * the label; a failure shows an error dialog and a failed status.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandSDRSet;
import bratatix.wp.model.sdr.SDRParameter;

/**
 * View for the one SDR parameter with the given id, set through PSCommandSDRSet.
 */
public class SDRParameterViewController extends BaseViewController implements PSCommandDelegate {
	/**
	 * Fixed at construction; the parameter itself is found again on each use.
	 */
	private int id;
	@FXML private TextField input;
	@FXML private Label labelName;
	@FXML private Label labelValue;
	@FXML private Label labelMin;
	@FXML private Label labelMax;
	@FXML private Label labelDescription;

	public SDRParameterViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver, int id) {
		super(devicesController, messageController, commandStatusReceiver);
		this.id = id;
	}

	private SDRParameter getParameter() {
		// The first parameter with a matching id wins; null is returned when none matches.
		for (SDRParameter param : devicesController.getSDRParameters()) {
			if (param.getId() == id) {
				return param;
			}
		}
		return null;
	}

	public void initialize() {
		SDRParameter param = getParameter();
		labelName.setText(param.getName());
		labelMin.setText("Min: " + param.getMinStr());
		labelMax.setText("Max: " + param.getMaxStr());
		labelDescription.setText(param.getDescription());
		updateInput();
	}

	@Override
	public void doReloadView() {
		updateInput();
	}

	/**
	 * An invalid text marks the field and sends nothing; the value changes once the base station
	 * confirms it.
	 */
	public void buttonSetParameterPressed() {
		SDRParameter param = getParameter();
		boolean valid = param.validateValue(input.getText());
		setTextFieldHasError(input, !valid);
		if (valid) {
			// The text is parsed before the field is emptied on the next line, since it is read
			// again here.
			PSCommandSDRSet cmd = new PSCommandSDRSet(this, id, param.parse(input.getText()));
			// The field is emptied as soon as the command is built and is not refilled if the base
			// station refuses.
			input.setText("");
			sendCommandAndUpdateStatusBar(cmd);
		}
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// Checks the response directly instead of through setStatusBarCommandResult, because a
		// failure here also shows an error dialog.
		if (command.getResponse().isSuccess()) {
			setStatusBarCommandSuccess(command);
			// The value stored is the one the command carried; this view sends only
			// PSCommandSDRSet, which the cast depends on.
			getParameter().setValue(((PSCommandSDRSet) command).getValue());
			updateInput();
		} else {
			displayErrorMessage("Error", command.getTypeString() + " failed");
			setStatusBarCommandFailed(command);
		}
	}

	public void updateInput() {
		// setLabelText posts to the FX thread, so this works from a response's thread too.
		setLabelText(labelValue, "Value: " + getParameter().getValueString());
	}
}
