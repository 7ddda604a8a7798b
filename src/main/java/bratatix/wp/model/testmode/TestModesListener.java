package bratatix.wp.model.testmode;

/**
 * Told when the test mode list is loaded, or failed to load.
 */
public interface TestModesListener {

	void updateTestModes();

	void updateTestModesFailed();
}
