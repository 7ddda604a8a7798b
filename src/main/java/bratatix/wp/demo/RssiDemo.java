/*
 * Starts the RSSI chart demo by pairing the charts-and-table FXML view with a
 * PhyStatisticsViewController built from the device and message controllers, then calling its
 * onShow.
 */
package bratatix.wp.demo;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.controller.PhyStatisticsViewController;
import bratatix.wp.view.BaseApplication;

public class RssiDemo extends BaseApplication {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    protected void doSetUpMainController(Stage appStage, DevicesController dc, MessageController mc) {
        // init chartsTableDemoViewController GUI
        mainLoader = new FXMLLoader(getClass().getResource("view/chartsTableDemoViewController.fxml"));
        // The same FXML file is used by TemperatureDemo; only the controller instance differs.
        mainController = new PhyStatisticsViewController(dc, mc);
        mainLoader.setController(mainController);
        // call #onShow
        mainController.onShow();
    }
}
