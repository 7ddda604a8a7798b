/*
 * Starts a separate admin application on TPMainView.fxml and its own controller. main sets only
 * this variant's authentication in UserManager before launching.
 */
package bratatix.wp.admin;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.admin.psconnection.auth.TPPSAuthAdmin;
import bratatix.wp.admin.view.TPMainViewController;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.view.BaseApplication;

public class TPAdminMain extends BaseApplication {
	
	@Override
	protected void doSetUpMainController(Stage stage, DevicesController dc, MessageController mc) {
		mainLoader = new FXMLLoader(getClass().getResource("/bratatix/wp/view/TPMainView.fxml"));
		mainController = new TPMainViewController(stage, mc, dc);
		mainLoader.setController(mainController);
	}

	protected static void setUpUserManager() {
		UserManager usrManager = UserManager.getInstance();
		// No FPGA register or SDR parameter factory is set here, unlike AdminMain.
		usrManager.setPsAuth(new TPPSAuthAdmin());
	}

	public static void main(String[] args) {
		setUpUserManager();
		launch(args);
	}
}
