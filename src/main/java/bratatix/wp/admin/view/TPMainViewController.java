package bratatix.wp.admin.view;

import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

/**
 * Main View Controller of the TP Admin tool (TPMainView.fxml); differs from the admin controller
 * only in its window title.
 */
public class TPMainViewController extends AdminMainViewController {

	public TPMainViewController(Stage stage, MessageController messageController, DevicesController devicesController) {
		super(stage, messageController, devicesController);
		stage.setTitle("Bratatix TP Admin Config Tool");
	}
}
