/*
 * Starts the JavaFX application. start creates a DevicesController and a MessageController and
 * registers the first with PSMessageStorage. It then lets the subclass prepare mainLoader in
 * doSetUpMainController, loads the scene from it and shows the stage. stop disconnects through
 * mainController when the subclass has set it.
 */
package bratatix.wp.view;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import bratatix.utils.view.ValidationView;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.util.ApplicationLogger;

public abstract class BaseApplication extends Application {
    protected static final int STAGE_MIN_W = 1024;
    protected static final int STAGE_MIN_H = 650;
    protected ConnectionManagerViewController mainController;
    protected FXMLLoader mainLoader;

    /**
     * Any exception during setup is printed and shown in an error dialog instead of being thrown
     * out of start.
     */
    public void start(Stage primaryStage) {
        try {

            DevicesController dc = new DevicesController();
            MessageController mc = new MessageController(dc);

            PSMessageStorage.getInstance().setDevicesController(dc);

            doSetUpMainController(primaryStage, dc, mc);
            Parent root = mainLoader.load();
            Scene scene = new Scene(root,STAGE_MIN_W,STAGE_MIN_H);
            primaryStage.getIcons().add(new Image("res/bratatix_icon_152.png"));
            primaryStage.setScene(scene);
            primaryStage.show();

            primaryStage.setMinWidth(STAGE_MIN_W);
            primaryStage.setMinHeight(STAGE_MIN_H);

        } catch(Exception e) {
            e.printStackTrace();
            ValidationView.displayErrorMessage("Error starting the application", e.toString());
        }
    }

    /**
     * Must assign mainLoader, which start loads right after this call; it may also set
     * mainController, which stop uses.
     */
    protected abstract void doSetUpMainController(Stage primaryStage, DevicesController dc, MessageController mc);

    @Override
    public void stop() throws Exception{
        super.stop();
        ApplicationLogger.debug("Application is closing");
        if(mainController != null)    mainController.disconnect();
    }
}
