package bratatix.wp.view;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.admin.psconnection.auth.PSAuthAdmin;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;

public class Main extends BaseApplication {
	/**
	 * Setting up the main controller and setting its controller.
	 */
	@Override
	protected void doSetUpMainController( Stage primaryStage, DevicesController dc,  MessageController mc )
	{
		// The controller is given to the loader in code, so it must be set before the loader is
		// used.
		mainLoader = new FXMLLoader( getClass().getResource("MainView.fxml") );		
		mainController = new MainViewController(primaryStage, mc, dc);
		mainLoader.setController(mainController);		
	}
	  /**
	   * Start point of the application.
	   */
	public static void main(String[] args) { launch(args); }
	/**
	 * Setting up the User Manager with an administrator.
	 */
	protected static void setUpUserManager(  )
	{
		UserManager usrManager = UserManager.getInstance();
		// Gives the shared user manager administrator authentication for this application.
		usrManager.setPsAuth(new PSAuthAdmin() );
	}
}
