/*
 * Starts the application with MainView.fxml driven by a MainViewControllerWS; the controller is
 * set on the loader before any loading, so the FXML fields are injected into it.
 */
package bratatix.wp.view;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class MainWS extends BaseApplication {

	@Override
	protected void doSetUpMainController(Stage primaryStage, DevicesController dc, MessageController mc) {
		mainLoader = new FXMLLoader(getClass().getResource("MainView.fxml"));
		mainController = new MainViewControllerWS(primaryStage, mc, dc);
		mainLoader.setController(mainController);
	}
	
	public static void main(String[] args) {
		launch(args);
	}
}
