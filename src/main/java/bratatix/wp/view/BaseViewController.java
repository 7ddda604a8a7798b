/*
 * Gives every view controller the shared devices and message controllers, a status receiver, and
 * helpers for dialogs, field marking and integer validation, mostly by delegating to
 * ValidationView. Text changes to fields, labels and text areas are posted through runOnFxThread,
 * so they can be called from the thread a response arrives on. Sending a command and judging its
 * answer both end in setLastStatus. Subclasses send with sendCommandAndUpdateStatusBar and, in
 * their response callback, call setStatusBarCommandResult first to branch on success.
 */
package bratatix.wp.view;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import bratatix.utils.view.ValidationView;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;

/**
 * Base of the view controllers: the shared controllers, and helpers that may be called from any
 * thread (command responses arrive on the connection's thread), so UI changes go through the FX
 * thread.
 */
public abstract class BaseViewController extends RefreshableViewController {

	protected DevicesController devicesController;
	protected MessageController messageController;
	/**
	 * May be null; setLastStatus then drops every status line, and commands are still sent.
	 */
	protected CommandStatusReceiver commandStatusReceiver;

	public BaseViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		this.devicesController = devicesController;
		this.messageController = messageController;
		this.commandStatusReceiver = commandStatusReceiver;
	}

	public MessageController getMessageController() {
		return messageController;
	}

	public void displayErrorMessage(String title, String message) {
		ValidationView.displayErrorMessage(title, message);
	}

	public void displayWarningMessage(String title, String message) {
		ValidationView.displayMessage(AlertType.WARNING, title, message);
	}

	public void displayInfoMessage(String title, String message) {
		ValidationView.displayMessage(AlertType.INFORMATION, title, message);
	}

	protected void setTextFieldHasError(TextField field, boolean hasError) {
		ValidationView.setTextFieldHasError(field, hasError);
	}

	protected void setTextFieldIsSuccessful(TextField field, boolean successful) {
		ValidationView.setTextFieldIsSuccessful(field, successful);
	}

	protected void cleanInput(TextField field) {
		// An empty string clears the field.
		cleanInput(field, "");
	}

	protected void cleanInput(TextField field, String text) {
		// Resetting also removes any error marking, so a field cleared after a failed validation
		// shows plain.
		ValidationView.runOnFxThread(() -> field.setText(text));
		setTextFieldHasError(field, false);
	}

	protected void setLabelText(Label label, String text) {
		ValidationView.runOnFxThread(() -> label.setText(text));
	}

	protected void appendToTextArea(TextArea textArea, String text) {
		ValidationView.runOnFxThread(() -> textArea.appendText(text));
	}

	protected Integer validateAndGetIntegerTextFieldMinMax(TextField field, int min, int max) {
		return ValidationView.validateAndGetIntegerTextFieldMinMax(field, min, max);
	}

	protected Integer validateAndGetIntegerTextFieldSetValues(TextField field, int[] validValues) {
		return ValidationView.validateAndGetIntegerTextFieldSetValues(field, validValues);
	}

	protected void sendCommandAndUpdateStatusBar(PSCommand command) {
		// The default shows the "sent" line.
		sendCommandAndUpdateStatusBar(command, true);
	}

	/**
	 * Sends the command; with display set, the status bar says it was sent, before the answer can
	 * say more.
	 */
	protected void sendCommandAndUpdateStatusBar(PSCommand command, boolean display) {
		if (display) {
			// For a command whose getTypeString gives T, the bar reads "T command sent".
			setLastStatus(command.getTypeString() + " command sent");
		}
		// The status is written before sending, so an answer that arrives quickly overwrites
		// "sent" with its result instead of the reverse.
		messageController.sendMessage(command);
	}

	protected void setStatusBarCommandSuccess(PSCommand command) {
		setLastStatus(command.getTypeString() + " command succeeded");
	}

	protected void setStatusBarCommandFailed(PSCommand command) {
		// With an error code of 5 this reads "T command failed (error 5)"; a command without a
		// response reads "(error none)".
		setLastStatus(command.getTypeString() + " command failed (error "
				+ (command.getResponse() != null ? command.getResponse().getErrorCode() : "none") + ")");
	}

	/**
	 * Shows on the status bar whether the command succeeded, and returns that.
	 */
	protected boolean setStatusBarCommandResult(PSCommand command) {
		// Expects the command to carry a response, since getResponse is read here without a null
		// check.
		boolean success = command.getResponse().isSuccess();
		if (success) {
			setStatusBarCommandSuccess(command);
		} else {
			setStatusBarCommandFailed(command);
		}
		return success;
	}

	private void setLastStatus(String status) {
		// Without a receiver, the status is dropped.
		if (commandStatusReceiver != null) {
			commandStatusReceiver.setLastStatus(status);
		}
	}
}
