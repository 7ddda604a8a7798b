/*
 * Starts the temperature demo, loading the charts-and-table FXML view with a
 * TemperatureViewController created from the device and message controllers, then calling its
 * onShow.
 */
package bratatix.wp.demo;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.controller.TemperatureViewController;
import bratatix.wp.view.BaseApplication;

public class TemperatureDemo extends BaseApplication {

    public static void main(String[] args) {
        // call to Application launch
        launch(args);
    }

    @Override
    protected void doSetUpMainController(Stage appStage, DevicesController dc, MessageController mc) {
        // init chartsTableDemoViewController GUI
        mainLoader = new FXMLLoader(getClass().getResource("view/chartsTableDemoViewController.fxml"));
        // getResource resolves the relative FXML path under this class's package,
        // bratatix/wp/demo/view.
        mainController = new TemperatureViewController(dc, mc);
        mainLoader.setController(mainController);
        // call #onShow
        mainController.onShow();
    }

}
