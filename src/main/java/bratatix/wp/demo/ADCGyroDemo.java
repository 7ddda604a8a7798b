/*
 * Supplies the main controller for the ADC and gyro demo: doSetUpMainController pairs the grid
 * pane FXML view with an ADCGyroViewController built from the device and message controllers, then
 * calls its onShow.
 */
package bratatix.wp.demo;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.controller.ADCGyroViewController;
import bratatix.wp.view.BaseApplication;

public class ADCGyroDemo extends BaseApplication {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    protected void doSetUpMainController(Stage appStage, DevicesController dc, MessageController mc) {
        mainLoader = new FXMLLoader(getClass().getResource("view/gridPaneDemoViewController.fxml"));
        mainController = new ADCGyroViewController(dc, mc);
        mainLoader.setController(mainController);
        mainController.onShow();
    }

}
