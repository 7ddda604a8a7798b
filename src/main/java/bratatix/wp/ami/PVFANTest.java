/*
 * JavaFX entry point for the PV FAN test tool. main hands off to launch, and the base
 * application's hook then receives the shared device and message controllers. The hook points a
 * loader at the same AMI test view FXML as FANTest, attaches a PVFANTestController to it and calls
 * onShow. The loader is only configured here, not loaded.
 */
package bratatix.wp.ami;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.ami.controller.PVFANTestController;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.view.BaseApplication;

public class PVFANTest extends BaseApplication {

	public static void main(String[] args) {
		launch(args);
	}

	/* (non-Javadoc)
	 * @see bratatix.wp.view.BaseApplication#doSetUpMainController(javafx.stage.Stage, bratatix.wp.controller.DevicesController, bratatix.wp.controller.MessageController)
	 */
	@Override
	protected void doSetUpMainController(Stage stage, DevicesController dc, MessageController mc) {
		mainLoader = new FXMLLoader(getClass().getResource("view/AmiTestView.fxml"));
		mainController = new PVFANTestController(dc, mc, stage);
		mainLoader.setController(mainController);
		
		mainController.onShow();
	}

}
