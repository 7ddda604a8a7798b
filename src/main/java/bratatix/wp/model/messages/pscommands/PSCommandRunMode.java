package bratatix.wp.model.messages.pscommands;

/**
 * Gets (action 0) or sets (action 1) the run mode: 0 stop, 1 start, others test modes.
 * Arguments: action(1), mode(1).
 */
public class PSCommandRunMode extends PSCommand {

	public static final short CODE = 0x01;

	private final byte action;
	private final int mode;

	public PSCommandRunMode(PSCommandDelegate delegate, byte action, int mode) {
		super(delegate, CODE, "Run mode");
		this.action = action;
		this.mode = mode;
	}

	@Override
	protected byte[] getArguments() {
		return new byte[] { action, (byte) mode };
	}

	@Override
	public String getContentString() {
		return isGet() ? "Get" : "Set " + getRunModeStr();
	}

	public boolean isSet() {
		return action == 1;
	}

	public boolean isGet() {
		return action == 0;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * What was set ("Stop", "Start", "Test mode N"); empty for a get.
	 */
	public String getRunModeStr() {
		if (isGet()) {
			return "";
		}
		return mode == 0 ? "Stop" : mode == 1 ? "Start" : "Test mode " + mode;
	}
}
