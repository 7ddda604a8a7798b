/*
 * Starts the same admin application as its parent with a different main view controller. It keeps
 * the parent's authentication and factory setup.
 */
package bratatix.wp.admin;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.admin.view.AdminMainViewControllerWS;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class AdminMainWS extends AdminMain {

	@Override
	protected void doSetUpMainController(Stage stage, DevicesController dc, MessageController mc) {
		mainLoader = new FXMLLoader(getClass().getResource("/bratatix/wp/view/MainView.fxml"));
		mainController = new AdminMainViewControllerWS(stage, mc, dc);
		mainLoader.setController(mainController);
	}

	public static void main(String[] args) {
		// Called explicitly because this static main hides, rather than calls, the parent's.
		AdminMain.setUpUserManager();
		launch(args);
	}
}
