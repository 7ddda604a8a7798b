/*
 * Starts the admin application. main puts admin authentication and admin FPGA register and SDR
 * parameter factories into the shared UserManager, then launches JavaFX. The override pairs
 * MainView.fxml with an admin controller given the stage, the message controller and the devices
 * controller. Setup must come first because launch returns only when the application exits.
 */
package bratatix.wp.admin;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.admin.model.fpga.AdminFPGARegisterFactory;
import bratatix.wp.admin.model.sdr.AdminSDRParameterFactory;
import bratatix.wp.admin.psconnection.auth.PSAuthAdmin;
import bratatix.wp.admin.view.AdminMainViewController;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.view.BaseApplication;

public class AdminMain extends BaseApplication {
	
	@Override
	protected void doSetUpMainController(Stage stage, DevicesController dc, MessageController mc) {
		// The controller is attached to the loader in code, so it is built with its arguments here
		// rather than by the loader.
		mainLoader = new FXMLLoader(getClass().getResource("/bratatix/wp/view/MainView.fxml"));
		mainController = new AdminMainViewController(stage, mc, dc);
		mainLoader.setController(mainController);
	}

	/**
	 * Protected and static so subclasses' main methods can reuse the same setup.
	 */
	protected static void setUpUserManager() {
		UserManager usrManager = UserManager.getInstance();
		usrManager.setPsAuth(new PSAuthAdmin());
		usrManager.setFpgaRegisterFactory(new AdminFPGARegisterFactory());
		usrManager.setSdrParameterFactory(new AdminSDRParameterFactory());
	}

	public static void main(String[] args) {
		setUpUserManager();
		launch(args);
	}
}
