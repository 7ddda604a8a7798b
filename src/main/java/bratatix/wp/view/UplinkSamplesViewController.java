package bratatix.wp.view;

import java.util.List;

import javafx.application.Platform;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.messages.PSUplink;

/**
 * Main window of the demos: the connection bar, and on each refresh the uplinks stored since the
 * last refresh go to processUplink, once each and oldest first.
 */
public abstract class UplinkSamplesViewController extends ConnectionManagerViewController {

	/**
	 * The last uplink handed on. When the storage no longer holds it (restarted at login, cleared
	 * or rolled over), every stored uplink is new.
	 */
	private PSUplink lastUplink;

	public UplinkSamplesViewController(MessageController messageController, DevicesController devicesController) {
		super(messageController, devicesController);
	}

	protected abstract void processUplink(PSUplink uplink);

	@Override
	public void doReloadView() {
		List<PSUplink> uplinks = PSMessageStorage.getInstance().getUplinks();
		int next = uplinks.size();
		while (next > 0 && uplinks.get(next - 1) != lastUplink) {
			next--;
		}
		for (PSUplink uplink : uplinks.subList(next, uplinks.size())) {
			processUplink(uplink);
			lastUplink = uplink;
		}
	}

	/**
	 * The demo windows have no menu, so this disables their content (the centre of rootPane).
	 */
	@Override
	public void disableMenuAndActions(boolean disable) {
		Platform.runLater(() -> {
			if (rootPane.getCenter() != null) {
				rootPane.getCenter().setDisable(disable);
			}
		});
	}
}
