/*
 * Lets the user define downlink capacity tests, import them from or export them to a JSON file,
 * and start or stop them from a table. The observable list capacityTests backs the table. Creating
 * a test from the form fields or importing a file appends to it, and exporting writes all of it.
 * Each row's button is cached per test in startStopButtons; pressing it either stops the test or
 * runs it on a new Thread. initialize must run before the handlers, since it builds the columns,
 * binds the list and fills the channel choices; doReloadView later redraws rows and syncs the
 * device choices.
 */
package bratatix.wp.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.capacity.MessageCapacityTest;
import bratatix.wp.model.capacity.MessageCapacityTestFactory;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.persistence.MessageCapacityTestJSONParser;

public class CapacityDownlinkViewController extends BaseViewController {

  @FXML
  private TableView<MessageCapacityTest> tableView;
  @FXML
  private TextField textFieldInterval;
  @FXML
  private TextField textFieldDataSize;
  @FXML
  private ChoiceBox<String> choiceBoxChannel;
  @FXML
  private ChoiceBox<UUEndDevice> choiceBoxEndDevice;
  @FXML
  private TextField textFieldTotalMessages;
    
  /**
   * Backing list for the table, shared by create, import, export and stop-all; adding to it shows
   * the row at once because the table is bound to it.
   */
  private final ObservableList<MessageCapacityTest> capacityTests = FXCollections.observableArrayList();
  /**
   * One button per test, so a redrawn cell reuses the same button for the same test; entries are
   * only added here, never removed.
   */
  private final Map<MessageCapacityTest, Button> startStopButtons = new HashMap<>();

  private Stage mainStage;

  /**
   * mainStage is kept as the owner window for the file dialogs.
   */
  public CapacityDownlinkViewController(Stage mainStage, DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
    super(devicesController, messageController, commandStatusReceiver);
    this.mainStage = mainStage;
  }

  @Override
  public void doReloadView() {
    // Redrawing the cells lets the Running and Sent columns and the START/STOP labels show changes
    // made by the test threads since the last reload.
    tableView.refresh();

    Collection<UUEndDevice> collection = DevicesStorage.getInstance().getDevices();
    // Only the counts are compared, so the choice box is rebuilt when devices are added or
    // removed; a change that keeps the same count leaves the old items in place.
    if (choiceBoxEndDevice.getItems().size() != collection.size()) {
      choiceBoxEndDevice.getItems().clear();
      choiceBoxEndDevice.getItems().addAll(collection);
    }
  }

  public void btnImportPressed() {

    final FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Open Multicast Groups File");
    File selectedFile = fileChooser.showOpenDialog(mainStage);
    // A null file means the dialog was cancelled, so nothing is imported.
    if (selectedFile != null) {

      // try-with-resources closes the stream whether parsing succeeds or throws.
      try (InputStream is = new FileInputStream(selectedFile)) {

        // This local list shadows the field; the parser is given both controllers so the tests it
        // builds are tied to them.
        List<MessageCapacityTest> capacityTests = MessageCapacityTestJSONParser.parseJSON(new InputStreamReader(is), messageController, devicesController);

        // Imported tests are appended to those already listed, not swapped in for them.
        this.capacityTests.addAll(capacityTests);

      } catch (Exception e) {
        // Every exception type lands here; the exception text is added only when it is non-null.
        StringBuilder errMsg = new StringBuilder("Make sure you are trying to open a valid Capacity Tests File.");
        if (e.getMessage() != null) {
          errMsg.append("\nError: ");
          errMsg.append(e.getMessage());
        }
        displayErrorMessage("Error parsing file", errMsg.toString());
      }

    }
  }

  public void btnExportPressed() {
    final FileChooser fileChooser = new FileChooser();
    File file = fileChooser.showSaveDialog(mainStage);
    // A null file means the save dialog was cancelled, so nothing is written.
    if (file != null) {
      try {
        MessageCapacityTestJSONParser.capacityTestsToFile(capacityTests, file.getAbsolutePath());
      } catch (IOException e) {
        // Only IOException is reported in a dialog here.
        displayErrorMessage("Error saving file", e.getMessage());
      }
    }
  }

  public void btnStopAllPressed() {
    // Stopped tests stay in the list and can be restarted from their row button.
    for(MessageCapacityTest mct: capacityTests) {
        mct.stop();
    }
  }

  public void btnCreatePressed() {
    // Gives -1 when no channel is chosen, which falls into the zero-minimum branch below.
    int selectedChannelIdx = choiceBoxChannel.getSelectionModel().getSelectedIndex();
    Integer interval = validateAndGetIntegerTextFieldMinMax(textFieldInterval, 1000, Integer.MAX_VALUE);
    int minDataSize;
    // the first two channels need a minimum payload size
    if (selectedChannelIdx == 0 || selectedChannelIdx == 1) {
        minDataSize = 5;
    } else {
        minDataSize = 0;
    }
    // Allowed size depends on the channel: index 0 or 1 gives 5..4096, any other gives 0..4096, so
    // entering 3 on channel 1 is rejected.
    Integer dataSize = validateAndGetIntegerTextFieldMinMax(textFieldDataSize, minDataSize, 4096);
    Integer totalMsg = validateAndGetIntegerTextFieldMinMax(textFieldTotalMessages, 0, Integer.MAX_VALUE);
    UUEndDevice ed = choiceBoxEndDevice.getValue();
    // Only interval and data size are checked; the device and total-message count are passed on
    // even when they are null.
    if (interval != null && dataSize != null) {
      MessageCapacityTest mcTest = MessageCapacityTestFactory.createTest(interval, dataSize, ed, selectedChannelIdx, messageController, devicesController, totalMsg);
      capacityTests.add(mcTest);
    }
  }

  public void initialize() {
    // Drops any columns defined in the FXML so only the ones built here are shown.
    tableView.getColumns().clear();

    TableColumn<MessageCapacityTest, UUEndDevice> deviceCol = new TableColumn("Device");
    // The device column takes 0.25 of the table width and the six others 0.1 each, 0.85 in total.
    deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.25));
    deviceCol.setSortable(true);
    // PropertyValueFactory looks up the named property on each MessageCapacityTest by reflection.
    deviceCol.setCellValueFactory(new PropertyValueFactory("endDevice"));

    TableColumn<MessageCapacityTest, Integer> dataSizeCol = new TableColumn("Data Size");
    dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    dataSizeCol.setSortable(true);
    dataSizeCol.setCellValueFactory(new PropertyValueFactory("dataSize"));

    TableColumn<MessageCapacityTest, String> channelCol = new TableColumn("Channel");
    channelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    channelCol.setSortable(true);
    channelCol.setCellValueFactory(new PropertyValueFactory("channelName"));

    TableColumn<MessageCapacityTest, Integer> frequencyCol = new TableColumn("Interval (ms)");
    frequencyCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    frequencyCol.setSortable(true);
    frequencyCol.setCellValueFactory(new PropertyValueFactory("frequencyCol"));

    TableColumn<MessageCapacityTest, Boolean> statusCol = new TableColumn("Running");
    statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    statusCol.setSortable(true);
    statusCol.setCellValueFactory(new PropertyValueFactory("running"));

    TableColumn<MessageCapacityTest, Long> totalCol = new TableColumn("Sent");
    totalCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    totalCol.setSortable(true);
    totalCol.setCellValueFactory(new PropertyValueFactory("counter"));

    // The column's value type is MessageCapacityTest itself, so each cell gets the whole test to
    // drive its button.
    TableColumn<MessageCapacityTest, MessageCapacityTest> startStopColumn
            = TableUtils.column("", ReadOnlyObjectWrapper::new, 60.0);

    startStopColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
    startStopColumn.setSortable(false);
    startStopColumn.setCellFactory(column -> {
      final TableCell<MessageCapacityTest, MessageCapacityTest> cell
              = new TableCell<MessageCapacityTest, MessageCapacityTest>() {

        @Override
        public void updateItem(MessageCapacityTest mct, boolean empty) {
          super.updateItem(mct, empty);

          // The lookup and cache insert happen before the empty check, so empty cells also pass
          // through the map.
          Button startStopButton = startStopButtons.get(mct);
          if (startStopButton == null) {
            startStopButton = new Button();

            startStopButtons.put(mct, startStopButton);
          }
          if (empty) {
            setGraphic(null);
          } else {
            // The label reflects isRunning only at draw time and changes after a table refresh.
            if (mct.isRunning()) {
              startStopButton.setText("STOP");
            } else {
              startStopButton.setText("START");
            }
            // The handler is reset on every update so a reused cell always acts on the test it
            // currently shows; it fires on mouse press, not on button action.
            startStopButton.setOnMousePressed(e -> toggleMessageCapacityTest(mct));
            setGraphic(startStopButton);
          }
        }
      };
      return cell;
    });

    tableView.getColumns().addAll(deviceCol, dataSizeCol, channelCol, frequencyCol, statusCol, totalCol, startStopColumn);

    tableView.setItems(capacityTests);
    // A channel's position in CHANNEL_NAMES is the index that btnCreatePressed passes to the
    // factory.
    choiceBoxChannel.getItems().addAll(MessageCapacityTest.CHANNEL_NAMES);
  }

  /**
   * A test that is not running is run as a Runnable on a fresh Thread each time it is started; the
   * row label only changes on the next redraw.
   */
  public void toggleMessageCapacityTest(MessageCapacityTest mct) {
    if (mct.isRunning()) {
      mct.stop();
    } else {
        Thread t = new Thread(mct);
        t.start();
    }
  }

}
