package bratatix.wp.view;

import java.nio.charset.StandardCharsets;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import bratatix.utils.view.InputHistoryHandler;
import bratatix.wp.admin.model.atcommand.ATCommand;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;

/**
 * Terminal for the base station's AT commands: Enter sends the typed command, each answer is
 * appended; up and down browse the commands sent.
 */
public class ATCommandViewController extends BaseViewController implements PSCommandDelegate {

	@FXML private TextArea textArea;
	@FXML private TextField inputCommand;

	private InputHistoryHandler history;

	public ATCommandViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}

	public void initialize() {
		history = new InputHistoryHandler(inputCommand);
	}

	@Override
	public void doReloadView() {
		// Answers are appended as they arrive.
	}

	/**
	 * Text not starting with "AT" marks the field and sends nothing.
	 */
	public void inputCommandEntered() {
		String cmd = ATCommand.standarizeATCommand(inputCommand.getText().trim());
		if (!cmd.startsWith(ATCommand.AT_ROOT)) {
			setTextFieldHasError(inputCommand, true);
			return;
		}
		history.addCommandToHistory(cmd);
		history.resetPosition();
		cleanInput(inputCommand);
		appendToTextArea(textArea, "> " + cmd + "\n");
		sendCommandAndUpdateStatusBar(new PSCommandATCommand(cmd, this));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		if (command.getResponse().isSuccess()) {
			appendToTextArea(textArea, new String(command.getResponse().getPayload(), StandardCharsets.UTF_8) + "\n");
		} else {
			appendToTextArea(textArea, "ERROR " + command.getResponse().getErrorCode() + "\n");
			setStatusBarCommandFailed(command);
		}
	}
}
