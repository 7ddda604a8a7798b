package bratatix.wp.ami.controller;

/**
 * The outcome of a test run: whether it passed, and a report of its steps.
 */
public class UUTestResult {

	private final boolean success;
	private final String message;

	public UUTestResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
