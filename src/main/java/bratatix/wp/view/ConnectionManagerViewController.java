/*
 * Abstract JavaFX controller base that drives a base-station connection from a host and port form.
 * The user either types a host or runs a network search and picks a result, and the message
 * controller reports the outcome back through the observer callbacks. Searching and connecting run
 * on new threads, while control changes from those threads are posted to the FX thread with
 * Platform.runLater. The root pane is disabled when a search or connect starts, and re-enabled
 * when discovery ends or authentication reports its result. Subclasses decide which menus and
 * actions need an authenticated connection through disableMenuAndActions.
 */
package bratatix.wp.view;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.controller.BaseStationNameManager;
import bratatix.wp.controller.ConnectionObserver;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.PSConnectionManager;
import bratatix.wp.psconnection.SocketPSConnectionManager;
import bratatix.wp.psconnection.UUBaseFinder;
import bratatix.wp.psconnection.auth.PSAuth;

/**
 * Base Controller for connection manager with common methods to manage base station connection,
 * as well as periodic devices monitoring.
 * 
 *
 */
public abstract class ConnectionManagerViewController extends BaseViewController
        implements ConnectionObserver {

    /**
     * Joins a base id to its host name in the discovery choices; only its first character, a
     * space, is used later to cut the id back out of the chosen entry.
     */
    private static final String BASE_ID_IP_SEPARATOR = " | ";

    /**
     * Passed to the base finder as the wait argument of findBaseStations.
     */
    private static final int FIND_WAIT_TIME = 2500;

    @FXML
    protected BorderPane rootPane;

    @FXML
    protected Label labelConnectionStatus;

    @FXML
    protected Button connectionButton;

    @FXML
    protected TextField labelBaseStationId;

    @FXML
    protected TextField inputHost;

    @FXML
    protected TextField inputPort;

    @FXML
    protected Label labelStatus;

    /**
     * PSAuth taken from the UserManager singleton when the controller is built.
     */
    protected PSAuth user;

    /**
     * When false, the port field stays hidden, but its default text is still validated and used
     * for connect and discovery.
     */
    protected boolean displayInputPort;

    public ConnectionManagerViewController(MessageController messageController,
            DevicesController devicesController) {
        super(devicesController, messageController, null);
        user = UserManager.getInstance().getPsAuth();
        displayInputPort = false;
    }

    /**
     * Method to initialize the view
     */
    public void initialize() {
        // The setting bratatix.host points runs and tests at another base station, such as 127.0.0.1.
        inputHost.setText(System.getProperty("bratatix.host", "192.168.5.11"));
        inputPort.setText(Integer.toString(7979));
        // Binding managed to visible makes the hidden field leave no gap in the layout instead of
        // only turning invisible.
        inputPort.managedProperty().bind(inputPort.visibleProperty());
        inputPort.setVisible(displayInputPort);
        // Registers this controller so the message controller reports connect failures and
        // authentication results back to it.
        messageController.addConnectionObserver(this);
    }

    /**
     * Each connect gets a fresh socket manager with its own new, empty queue; subclasses can
     * override this to supply another manager.
     */
    public PSConnectionManager getNewPSConnectionManager(String host, int port) {
        return new SocketPSConnectionManager(host, port, messageController,
                new LinkedBlockingQueue<>());
    }

    /**
     * A failed connect takes the same path as a rejected login, so the UI is restored and the
     * error dialog is shown in one place.
     */
    @Override
    public void connectionFailed(PSConnectionErrorCode errorCode) {
        authenticationFinished(false);
    }

    /**
     * Called only after a successful authentication, so stored messages and devices start empty
     * for the new base station.
     */
    private void restartStorages() {
        messageController.restartMessageStorage();
        devicesController.restart(true, true);
    }

    /**
     * Posts the text to the FX thread, so it may be called from any thread.
     */
    public void updateConnectionStatus(String status) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                labelConnectionStatus.setText(status);
            }
        });
    }

    public void updateConnectionStatus(boolean connected) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                if (connected) {
                    labelConnectionStatus.setText("Connected");
                    connectionButton.setText("Disconnect");
                    // The base station id is shown as hex, e.g. bytes 0x12 0x34 give "1234",
                    // unless BaseStationNameManager has a name stored for that hex string, which
                    // is shown instead.
                    byte[] bsid = devicesController.getBaseStationId();
                    String bsidStr = DatatypeConverter.printHexBinary(bsid);
                    String bsName = BaseStationNameManager.getInstance().getNameForUUID(bsidStr);
                    if (bsName != null) {
                        bsidStr = bsName;
                    }
                    labelBaseStationId.setText("Base Station " + bsidStr);
                } else {
                    labelConnectionStatus.setText("Disconnected");
                    connectionButton.setText("Connect");
                    labelBaseStationId.setText("");
                }
                // Host and port are editable only while disconnected; the button is re-enabled
                // here because connect disabled it.
                setConnectionParamsEditable(!connected);
                connectionButton.setDisable(false);
            }
        });
    }

    private void setConnectionParamsEditable(boolean editable) {
        inputHost.setEditable(editable);
        inputPort.setEditable(editable);
    }

    /**
     * The port field is shown only when both the argument and displayInputPort are true.
     */
    private void setConnectionParamsVisible(boolean visible) {
        inputHost.managedProperty().bind(inputHost.visibleProperty());
        inputHost.setVisible(visible);
        inputPort.managedProperty().bind(inputPort.visibleProperty());
        inputPort.setVisible(visible & displayInputPort);
    }

    @Override
    public void authenticationFinished(boolean autheticated) {
        // The root pane was disabled by connect or discovery, and it is re-enabled whatever the
        // result. This runs on the connection's thread, so the controls change on the FX thread.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                disableUI(false);
                // Menus and actions stay disabled unless authentication succeeded.
                disableMenuAndActions(!autheticated);
            }
        });
        updateConnectionStatus(autheticated);
        if (!autheticated) {
            displayErrorMessage("Connection Failed", "Connection failed. Please check your "
                    + "connection parameters and make sure the Base Station is connected.");
            setLastStatusLabel("Connection Failed");
        } else {
            setLastStatusLabel("Connected to base station");
            restartStorages();
        }
        updateConnectionStatus(autheticated);
    }

    public void setLastStatusLabel(String lastStatus) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                labelStatus.setText(lastStatus);

            }
        });

    }

    @FXML
    public void discoverBSPressed() {
        final UUBaseFinder baseFinder = new UUBaseFinder();
        boolean portValid = validatePort();
        // Only the port is needed for the search; if it fails validation the method returns with
        // the field marked as an error and nothing else changes.
        if (portValid) {
            final int port = Integer.parseInt(inputPort.getText());
            // The current status text is kept so finishedBSDiscovery can put it back once the
            // search ends.
            final String connectioStatus = labelConnectionStatus.getText();
            labelConnectionStatus.setText("Searching");
            setLastStatusLabel("Searching for base stations in local network");
            disableUI(true);
            // The search runs on its own thread so the FX thread is not held during the wait;
            // results go back through runLater because finishedBSDiscovery builds and shows a
            // dialog.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    baseFinder.findBaseStations(port, FIND_WAIT_TIME);
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            finishedBSDiscovery(baseFinder, connectioStatus);
                        }
                    });
                }
            });
            t.start();
        }
    }

    public void disableUI(boolean disable) {
        rootPane.setDisable(disable);
    }

    /**
     * Called with true on disconnect and with the negated result after authentication.
     */
    public abstract void disableMenuAndActions(boolean disable);

    public void disconnect() {
        // Does nothing when no connection is open; inactive-device tracking is stopped only if
        // that monitoring is on.
        if (messageController.isConnected().get()) {
            messageController.disconnect();
            if (devicesController.isInactiveDevicesMonitoringEnabled()) {
                devicesController.stopTrackingInactiveDevices();
            }
            updateConnectionStatus(false);
            disableMenuAndActions(true);
            setLastStatusLabel("Disconnected from Base Station");
        }
    }

    public void connect() {
        // Fields are read on the FX thread, so this may be called from any thread; the port text
        // must already parse as an integer, or parseInt throws there, which is why
        // connectionButtonPressed validates first.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                final String host = inputHost.getText();
                final int port = Integer.parseInt(inputPort.getText());
                labelConnectionStatus.setText("Connecting");
                setLastStatusLabel("Connecting to " + host);
                connectionButton.setDisable(true);
                disableUI(true);
                // The connect call runs on a new thread so the FX thread is not held; the outcome
                // comes back through connectionFailed or authenticationFinished, which re-enable
                // the UI.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        messageController.connect(host, port, getNewPSConnectionManager(host, port));
                    }
                });
                t.start();
            }
        });
    }

    @FXML
    public void connectionButtonPressed() {
        // One button toggles: it disconnects when connected, otherwise it connects only if host
        // and port validate.
        if (messageController.isConnected().get()) {
            disconnect();
        } else if (validateHostAndPort()) {
            connect();
        }
    }

    /**
     * Accepts any text that parses to an integer above zero: "7979" passes, while "0", "-1", ""
     * and "abc" fail; the field's error mark is set or cleared to match.
     */
    private boolean validatePort() {
        boolean portValid = true;
        try {
            int port = Integer.parseInt(inputPort.getText());
            portValid = port > 0;
        } catch (Exception e) {
            portValid = false;
        }
        setTextFieldHasError(inputPort, !portValid);
        return portValid;
    }

    private boolean validateHostAndPort() {
        boolean hostValid = true;
        // The port is checked first so both fields get their error marks in one call even when the
        // host is empty; the host only has to be non-empty.
        boolean portValid = validatePort();
        hostValid = inputHost.getText().length() > 0;
        setTextFieldHasError(inputHost, !hostValid);
        return hostValid && portValid;
    }

    public void finishedBSDiscovery(UUBaseFinder baseFinder, String prevConnectioStatus) {
        // Runs on the FX thread, which showAndWait needs, and first restores the status text saved
        // before the search.
        updateConnectionStatus(prevConnectioStatus);
        HashMap<String, InetAddress> baseIps = baseFinder.getResults();
        int totalBs = baseIps.size();
        if (totalBs > 0) {
            List<String> choices = new ArrayList<>();
            for (String baseId : baseIps.keySet()) {
                // Each entry reads id, separator, canonical host name, e.g. "ABC | host.local".
                choices.add(baseId + BASE_ID_IP_SEPARATOR
                        + baseIps.get(baseId).getCanonicalHostName());
            }
            ChoiceDialog<String> dialog = new ChoiceDialog<String>(choices.get(0), choices);
            Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            okButton.setText("Connect");
            dialog.setTitle("Choose a Base Station");
            String pl = totalBs != 1 ? "s" : "";
            dialog.setHeaderText(
                    "Found " + totalBs + " Base Station" + pl + ". " + "Please select the one"
                            + " you would like to connect to");
            setLastStatusLabel(
                    "Finished searching for base stations." + "Found " + totalBs);
    
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                String strResult = result.get();
                // Cutting at the first space turns "ABC | host.local" into "ABC", the key used to
                // look the address up again.
                String baseId = strResult.substring(0, strResult.indexOf(BASE_ID_IP_SEPARATOR
                        .charAt(0)));
                inputHost.setText(baseIps.get(baseId).getCanonicalHostName());
                // Goes through connectionButtonPressed so the chosen host is validated before
                // connecting.
                connectionButtonPressed();
            }
        } else {
            displayErrorMessage("No Base Station Found",
                    "No Base Station found in your local network");
            setLastStatusLabel("Finished searching for base stations. No Base Station Found.");
        }
        // Reached after the dialog closes or the error is shown, so the root pane is re-enabled
        // whether or not a base station was found.
        disableUI(false);
    }

}
