/*
 * Acts as the main window controller: it hides menu buttons for commands the user cannot run,
 * loads base station and end device names from CSV files, and swaps the center of the window
 * between sub-views. Each menu handler creates its view controller on first use. It then passes
 * that view's previously returned pane back into setCurrentView and stores the new result, so the
 * controller and pane pair is kept for later presses. Device and multicast group detail views are
 * rebuilt on every call because each is bound to one object. After a successful authentication,
 * the configuration status and SIB are read and the configuration view is shown again.
 */
package bratatix.wp.view;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import bratatix.wp.controller.BaseStationNameManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.EndDeviceNameAndIdxManager;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.MulticastGroup;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAReadRegisters;
import bratatix.wp.model.messages.pscommands.PSCommandSDRSet;
import bratatix.wp.model.messages.pscommands.PSCommandSetSIB0and1;

public class MainViewController extends WPMainViewController implements CommandStatusReceiver {
	private static final String DEFAULT_BS_NAMES_CSV = "bs_names.csv";

	private static final String DEFAULT_ED_NAMES_CSV = "ed_names.csv";

	@FXML
	private Button fpgaConfigButton;

	@FXML
	private Button configButton;

	@FXML
	private Button sdrConfigButton;
	
	@FXML
	private Button buttonSIB;

	@FXML
	private Button buttonAtCommand;

	@FXML
	private VBox buttonsMenu;

	@FXML
	protected VBox noConnectionButtonsMenu;

	/**
	 * Each sub-view has a controller and pane pair that stays null until the view is first
	 * requested, and the pane field then holds whatever setCurrentView returned for that view.
	 */
	private FPGAViewController fpgaController = null;

	private Parent fpgaPane = null;

	private UplinksViewController uplinksController = null;

	private Parent uplinksPane = null;

	protected DownlinksViewController downlinksController = null;

	protected Parent downlinksPane = null;

	private DevicesViewController devicesViewController;

	private Parent devicesPane;
	
	private MulticastGroupsViewController multicastViewController;

	private Parent multicastPane;
	
	protected ConfigurationViewController configController = null;

	protected Parent configPane = null;

	private CommandHistoryViewController commandHistoryController;

	private Parent commandHistoryPane;

	private SIBViewController sibViewController = null;

	private Parent sibPane = null;

	private SDRViewController sdrViewController = null;

	private Parent sdrPane = null;

	private ATCommandViewController atCommandViewController = null;

	private Parent atCommandPane = null;

	private TestModeViewController testModeViewController;

	private Parent testModePane;

	private DeviceViewController deviceViewController;

	private Parent devicePane;

	protected AppSettingsViewController settingsViewController = null;

	protected Parent settingsPane = null;

	private FrequencyScannerViewController frequencyScanViewController;

	private Parent frequencyScanPane;

	private MulticastGroupViewController multicastGroupViewController = null;

	private Parent multicastGroupPane;

	private MCSViewController mcsViewController;

	private Parent mcsPane;

	private CapacityDownlinkViewController capacityViewController = null;

	private Parent capacityPane = null;

	private CapacityUplinkViewController capacityUplinkViewController = null;

	private Parent capacityUplinkPane = null;

	/**
	 * The window whose title the constructor sets; settings, multicast groups and capacity views
	 * also receive it.
	 */
	protected Stage primaryStage;

	public MainViewController(Stage primaryStage, MessageController mc, DevicesController dc) {
		super(mc, dc);
		this.primaryStage = primaryStage;
		primaryStage.setTitle("Bratatix Config Tool");
	}

	@Override
	public void initialize() {
		super.initialize();
		// Names are loaded before indexes are applied, because the index step reads the device
		// list that the end device manager filled from its CSV.
		BaseStationNameManager.getInstance().loadNamesFromPath(DEFAULT_BS_NAMES_CSV);
		EndDeviceNameAndIdxManager edIdxManager = EndDeviceNameAndIdxManager.getInstance();
		edIdxManager.loadNamesFromPath(DEFAULT_ED_NAMES_CSV);
		// A negative maximum index skips assigning indexes, so end devices keep whatever indexes
		// they already had.
		if (edIdxManager.getMaxIndex() >= 0) {
			devicesController.setIdxForEds(edIdxManager.getDevicesAndIndexes(), edIdxManager.getMaxIndex(), true);
		}
		// Menu buttons are removed, not disabled, when the user's command set lacks the command
		// behind them, so they never appear for that user.
		if (!user.isCommandAvailable(PSCommandFPGAReadRegisters.class)) {
			buttonsMenu.getChildren().remove(fpgaConfigButton);
		}
		if (!user.isCommandAvailable(PSCommandSDRSet.class)) {
			buttonsMenu.getChildren().remove(sdrConfigButton);
		}
		if (!user.isCommandAvailable(PSCommandSetSIB0and1.class)) {
			buttonsMenu.getChildren().remove(buttonSIB);
		}
		if (!user.isCommandAvailable(PSCommandSDRSet.class)) {
			buttonsMenu.getChildren().remove(sdrConfigButton);
		}
		if (!user.isCommandAvailable(PSCommandATCommand.class)) {
			buttonsMenu.getChildren().remove(buttonAtCommand);
		}
		// Clears any status text left in the inherited label before the first command runs.
		labelStatus.setText("");
		// Deferred with runLater so it runs after initialize has returned and the FXML fields are
		// in place.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				displayConfig();
				// Creates the SIB controller without showing it, so authenticationFinished can
				// read the SIB even if the SIB button was never pressed.
				loadSibViewController();
				// The menu and center view start disabled.
				disableMenuAndActions(true);
			}

		});

	}

	/**
	 * Calls the superclass first, then only on success refreshes whichever of the config and SIB
	 * views already exist; null controllers are skipped.
	 */
	@Override
	public void authenticationFinished(boolean autheticated) {
		super.authenticationFinished(autheticated);
		if (autheticated) {
			if (configController != null) {
				configController.readStatus();
			}
			if (sibViewController != null) {
				sibViewController.readSIB();
			}
			// Inactive device tracking starts only when monitoring is enabled in the devices
			// controller, and it uses the shared message controller.
			if (devicesController.isInactiveDevicesMonitoringEnabled()) {
				devicesController.startTrackingInactiveDevices(messageController);
			}
			// Showing the configuration view again is posted to the JavaFX application thread,
			// which scene graph changes require.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					displayConfig();
				}
			});
		}
	}

	@Override
	public void disableMenuAndActions(boolean disable) {
		buttonsMenu.setDisable(disable);
		if (rootPane != null && rootPane.getCenter() != null) {
			rootPane.getCenter().setDisable(disable);
		}
	}

	/**
	 * Same pattern as the other handlers: the controller is built once, and the pane from the last
	 * call is handed back to setCurrentView and replaced by its result.
	 */
	@FXML
	public void uplinksButtonPressed() {
		if (uplinksController == null) {
			uplinksController = new UplinksViewController();
		}
		uplinksPane = setCurrentView(uplinksController, uplinksPane,
				MainViewController.class.getResource("UplinksView.fxml"));
	}

	@FXML
	public void fpgaButtonPressed() {
		if (fpgaController == null) {
			fpgaController = new FPGAViewController(messageController.getDevicesController(), messageController, this);
		}
		fpgaPane = setCurrentView(fpgaController, fpgaPane, MainViewController.class.getResource("FPGAView.fxml"));
	}

	@FXML
	public void devicesButtonPressed() {
		if (devicesViewController == null) {
			devicesViewController = new DevicesViewController(messageController.getDevicesController(),
					messageController, this, this);
		}
		devicesPane = setCurrentView(devicesViewController, devicesPane,
				MainViewController.class.getResource("DevicesView.fxml"));
	}
	
	@FXML
	public void multicastGroupsButtonPressed() {
		if (multicastViewController == null) {
			multicastViewController = new MulticastGroupsViewController(primaryStage, messageController.getDevicesController(),
					messageController, this, this);
		}
		multicastPane = setCurrentView(multicastViewController, multicastPane,
				MainViewController.class.getResource("MulticastGroupsView.fxml"));
	}

	/**
	 * Shared by initialize, authenticationFinished and the config button, so the same
	 * configuration controller and pane serve all three.
	 */
	protected void displayConfig() {
		if (configController == null) {
			configController = new ConfigurationViewController(messageController.getDevicesController(), messageController,
					this);
		}
		configPane = setCurrentView(configController, configPane,
				MainViewController.class.getResource("ConfigurationView.fxml"));
	}

	@FXML
	public void buttonConfigPressed() {
		displayConfig();
	}

	@FXML
	public void sdrButtonPressed() {
		if (sdrViewController == null) {
			sdrViewController = new SDRViewController(messageController.getDevicesController(), messageController, this);
		}
		sdrPane = setCurrentView(sdrViewController, sdrPane, MainViewController.class.getResource("SDRView.fxml"));
	}

	@FXML
	public void buttonDownlinksPressed() {
		if (downlinksController == null) {
			// The last argument true is passed only from this view to DownlinksViewController.
			downlinksController = new DownlinksViewController(messageController.getDevicesController(), messageController,
					this, true);
		}
		downlinksPane = setCurrentView(downlinksController, downlinksPane,
				MainViewController.class.getResource("DownlinksViewController.fxml"));
	}

	@FXML
	public void buttonCommandHistoryPressed() {
		if (commandHistoryController == null) {
			commandHistoryController = new CommandHistoryViewController(messageController.getDevicesController(),
					messageController, this);
		}
		commandHistoryPane = setCurrentView(commandHistoryController, commandHistoryPane,
				MainViewController.class.getResource("CommandHistoryView.fxml"));
	}

	/**
	 * Kept separate from the button handler so initialize can create the SIB controller without
	 * switching the view.
	 */
	private void loadSibViewController() {
		if (sibViewController == null) {
			sibViewController = new SIBViewController(messageController.getDevicesController(), messageController, this);
		}
	}

	@FXML
	public void buttonSIBPressed() {
		loadSibViewController();
		sibPane = setCurrentView(sibViewController, sibPane, MainViewController.class.getResource("SIBView.fxml"));
	}

	@FXML
	public void buttonAtCommandPressed() {
		if (atCommandViewController == null) {
			atCommandViewController = new ATCommandViewController(messageController.getDevicesController(),
					messageController, this);
		}
		atCommandPane = setCurrentView(atCommandViewController, atCommandPane,
				MainViewController.class.getResource("ATCommandView.fxml"));
	}

	@FXML
	public void buttonTestModesPressed() {
		if (testModeViewController == null) {
			testModeViewController = new TestModeViewController(messageController.getDevicesController(), messageController,
					this);
		}
		// The test mode controller is paired with TerminalView.fxml, not a file named after the
		// test mode.
		testModePane = setCurrentView(testModeViewController, testModePane,
				MainViewController.class.getResource("TerminalView.fxml"));
	}

	public void buttonSettingsPressed() {
		if (settingsViewController == null) {
			settingsViewController = new AppSettingsViewController(primaryStage, this, devicesController, messageController,
					this);
		}
		settingsPane = setCurrentView(settingsViewController, settingsPane,
				MainViewController.class.getResource("SettingsView.fxml"));

	}

	public void buttonFrequencyScanPressed() {
		if (frequencyScanViewController == null) {
			frequencyScanViewController = new FrequencyScannerViewController(devicesController, messageController, this);
		}
		frequencyScanPane = setCurrentView(frequencyScanViewController, frequencyScanPane,
				MainViewController.class.getResource("FrequencyScannerView.fxml"));
	}

	public void buttonMCSPressed() {
		if (mcsViewController == null) {
			mcsViewController = new MCSViewController(devicesController, messageController, this);
		}
		mcsPane = setCurrentView(mcsViewController, mcsPane, MainViewController.class.getResource("mcsView.fxml"));
	}

	public void buttonCapacityTestPressed() {
		if (capacityViewController == null) {
			capacityViewController = new CapacityDownlinkViewController(primaryStage, devicesController, messageController, this);
		}
		capacityPane = setCurrentView(capacityViewController, capacityPane,
				MainViewController.class.getResource("CapacityView.fxml"));
	}

	public void buttonCapacityUplinkTestPressed() {
		if (capacityUplinkViewController == null) {
			capacityUplinkViewController = new CapacityUplinkViewController(primaryStage, devicesController, messageController, this);
		}
		capacityUplinkPane = setCurrentView(capacityUplinkViewController, capacityUplinkPane,
				MainViewController.class.getResource("CapacityUplinkView.fxml"));
	}

	/**
	 * The old controller and pane are dropped and a null pane is passed in, so each call builds a
	 * fresh view for the given device instead of reusing the previous device's pane.
	 */
	public void displayEndDeviceView(UUEndDevice uuEndDevice) {
		deviceViewController = null;
		devicePane = null;
		deviceViewController = new DeviceViewController(devicesController, messageController, this, uuEndDevice);
		devicePane = setCurrentView(deviceViewController, devicePane,
				MainViewController.class.getResource("DeviceView.fxml"));
	}

	/**
	 * Like displayEndDeviceView, it rebuilds the view for the given group on every call rather
	 * than reusing the last group's pane.
	 */
	public void displayMulticastGroupView(MulticastGroup mcg) {
		multicastGroupViewController = null;
		multicastGroupPane = null;
		multicastGroupViewController = new MulticastGroupViewController(devicesController, messageController, this, mcg);
		multicastGroupPane = setCurrentView(multicastGroupViewController, multicastGroupPane,
				MainViewController.class.getResource("MulticastGroupView.fxml"));
	}

	@Override
	public void setLastStatus(String lastStatus) {
		setLastStatusLabel(lastStatus);
	}

	@Override
	public void doReloadView() {

	}

}
