/*
 * Checks integer text fields against a range or a set of allowed values, marking the field red
 * when the check fails, and shows alert dialogs. Each change to a control or dialog goes through
 * runOnFxThread, so background threads may call these methods.
 */
package bratatix.utils.view;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextField;

/**
 * Input validation marks and message dialogs, callable from any thread.
 */
public class ValidationView {

	public static final String ERROR_STYLE_CLASS = "error";
	public static final String SUCCESS_STYLE_CLASS = "success";

	/**
	 * The field's integer when it lies in min..max, else null with the field marked as an error.
	 */
	public static Integer validateAndGetIntegerTextFieldMinMax(TextField field, int min, int max) {
		Integer value = parseInteger(field);
		// Bounds are inclusive: with min 1 and max 10, "10" passes and "11" gives null and an
		// error mark.
		if (value != null && (value < min || value > max)) {
			value = null;
		}
		setTextFieldHasError(field, value == null);
		return value;
	}

	/**
	 * The field's integer when it is one of the valid values, else null with the field marked.
	 */
	public static Integer validateAndGetIntegerTextFieldSetValues(TextField field, int[] validValues) {
		Integer value = parseInteger(field);
		boolean valid = false;
		// When the text did not parse, the loop never runs, so valid stays false.
		for (int i = 0; value != null && i < validValues.length; i++) {
			valid |= validValues[i] == value;
		}
		setTextFieldHasError(field, !valid);
		return valid ? value : null;
	}

	private static Integer parseInteger(TextField field) {
		try {
			// Spaces are trimmed, so " 42 " reads 42; an empty field throws and gives null.
			return Integer.valueOf(field.getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void setTextFieldHasError(TextField field, boolean hasError) {
		setStyleClass(field, ERROR_STYLE_CLASS, "-fx-text-box-border: red; -fx-focus-color: red;", hasError);
	}

	public static void setTextFieldIsSuccessful(TextField field, boolean successful) {
		setStyleClass(field, SUCCESS_STYLE_CLASS, "-fx-text-box-border: green; -fx-focus-color: green;", successful);
	}

	private static void setStyleClass(TextField field, String styleClass, String style, boolean on) {
		runOnFxThread(() -> {
			// Both classes are removed first so the marks never stack; setting either one off
			// clears both.
			field.getStyleClass().removeAll(ERROR_STYLE_CLASS, SUCCESS_STYLE_CLASS);
			if (on) {
				field.getStyleClass().add(styleClass);
			}
			// Off clears the field's whole inline style, not just the border colours.
			field.setStyle(on ? style : "");
		});
	}

	public static void displayErrorMessage(String title, String message) {
		displayMessage(AlertType.ERROR, title, message);
	}

	public static void displayMessage(AlertType type, String title, String message) {
		runOnFxThread(() -> {
			Alert alert = new Alert(type, message);
			alert.setTitle(title);
			alert.setHeaderText(title);
			alert.show();
		});
	}

	public static void runOnFxThread(Runnable runnable) {
		// Off the FX thread the work is queued with runLater, so the caller returns before the
		// change is made.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}
}
