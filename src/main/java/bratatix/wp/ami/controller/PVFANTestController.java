package bratatix.wp.ami.controller;

import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

/**
 * The PV variant of the FAN test runner (PVFANTest): the same runner and view, under its own title.
 */
public class PVFANTestController extends FANTestController {

	public PVFANTestController(DevicesController devicesController, MessageController messageController, Stage mainStage) {
		super(devicesController, messageController, mainStage);
	}

	@Override
	public void initialize() {
		super.initialize();
		labelTitle.setText("PV FAN test");
	}
}
