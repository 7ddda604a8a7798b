package bratatix.wp.view;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

/**
 * Main window that shows one view at a time in the centre of rootPane.
 */
public abstract class WPMainViewController extends ConnectionManagerViewController {

	private RefreshableViewController currentController = null;

	public WPMainViewController(MessageController messageController, DevicesController devicesController) {
		super(messageController, devicesController);
	}

	/**
	 * Loads the view from url with the controller set, unless pane is already loaded, shows it in
	 * the centre, hides the previous view and shows this one. Returns the pane to keep.
	 */
	protected Parent setCurrentView(RefreshableViewController controller, Parent pane, URL url) {
		if (pane == null) {
			FXMLLoader loader = new FXMLLoader(url);
			loader.setController(controller);
			try {
				pane = loader.load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (currentController != null) {
			currentController.onHide();
		}
		currentController = controller;
		rootPane.setCenter(pane);
		controller.onShow();
		return pane;
	}
}
