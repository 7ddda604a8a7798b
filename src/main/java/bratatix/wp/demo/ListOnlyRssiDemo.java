/*
 * Starts the RSSI list demo, whose doSetUpMainController points the loader at the list-only FXML
 * view and attaches a ListOnlyRSSI controller built from the device and message controllers.
 */
package bratatix.wp.demo;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.controller.ListOnlyRSSI;
import bratatix.wp.view.BaseApplication;

public class ListOnlyRssiDemo extends BaseApplication {

    public static void main(String[] args) {
        // call to Application launch
        launch(args);
    }

    @Override
    protected void doSetUpMainController(Stage appStage, DevicesController dc, MessageController mc) {
        // init ListOnlyDemoViewController GUI
        mainLoader = new FXMLLoader(getClass().getResource("view/ListOnlyDemoViewController.fxml"));
        mainController = new ListOnlyRSSI(dc, mc);
        // setController must come before the loader loads the view, which then binds its @FXML
        // fields to this controller.
        mainLoader.setController(mainController);
        // call #onShow
        mainController.onShow();
    }

}
