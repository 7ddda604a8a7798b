package bratatix.wp.model.testmode;

/**
 * A test mode the base station offers, run with PSCommandRunMode and its run mode.
 */
public class UUTestMode {

	private final String name;
	private final int runMode;

	public UUTestMode(String name, int runMode) {
		this.name = name;
		this.runMode = runMode;
	}

	public String getName() { return name; }
	public int getRunMode() { return runMode; }

	@Override
	public String toString() {
		return name;
	}
}
