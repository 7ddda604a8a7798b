package bratatix.wp.admin.view;

import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.view.MainViewController;

/**
 * The Class {@link AdminMainViewController} implements a Main View
 * Controller for the Admin version of the project
 */
public class AdminMainViewController extends MainViewController {

	/**
	 * Differs from the base controller only in its window title and in setting displayInputPort to
	 * true.
	 */
	public AdminMainViewController(Stage stage, MessageController messageController, DevicesController devicesController) {
		super(stage, messageController, devicesController);
		stage.setTitle("Bratatix Admin Config Tool");
		displayInputPort = true;
	}
}
