package bratatix.wp.view;

/**
 * Shows the last status line, such as the main window's status bar.
 */
public interface CommandStatusReceiver {

	public void setLastStatus(String lastStatus);
}
