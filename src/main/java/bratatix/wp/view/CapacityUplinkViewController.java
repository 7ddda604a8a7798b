/*
 * Records uplink messages from PSMessageStorage as table samples while processing is switched on,
 * and shows their average data rate and error ratio. refreshData walks the stored uplinks from the
 * one after lastUplinkProcessed and hands each to processUplink. When processing is on,
 * processUplink turns an uplink into a sample, adds it and recomputes both figures, which
 * refreshStatsLabels then shows. Uplinks read while processing is off are still passed, so they
 * are never sampled later. Clearing resets the samples and figures but keeps the bookmark.
 */
package bratatix.wp.view;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import bratatix.utils.view.ColumnFormatter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.capacity.UplinkCapacitySample;
import bratatix.wp.model.messages.PSUplink;

public class CapacityUplinkViewController extends BaseViewController {

    @FXML
    TableView<UplinkCapacitySample> tableView;
    @FXML
    private Button btnToggleProcessing;
    @FXML
    private Label labelAvgDataRate;
    @FXML
    private Label labelPER;

    private ObservableList<UplinkCapacitySample> samples;
    /**
     * Starts false, so nothing is recorded until the user presses START; toggled from the UI.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * PER and AvgDataRate stay null until computed, which the labels show as "-".
     */
    private Double PER;
    private Double AvgDataRate;

    /**
     * Bookmark into the storage's uplink list, found again by indexOf, that is by equals.
     */
    protected PSUplink lastUplinkProcessed;

    public CapacityUplinkViewController(Stage mainStage, DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
        super(devicesController, messageController, commandStatusReceiver);
        samples = FXCollections.observableArrayList();
    }

    public void initialize() {
        TableColumn<UplinkCapacitySample, Integer> sequenceCol = new TableColumn("#");
        TableColumn<UplinkCapacitySample, String> deviceCol = new TableColumn("Device");
        // Built by the static helper so the status column gets the coloured OK/ERROR cells.
        TableColumn<UplinkCapacitySample, Boolean> statusCol = createStatusCol(tableView, .1);
        TableColumn<UplinkCapacitySample, String> dataCol = new TableColumn("Data");
        TableColumn<UplinkCapacitySample, Integer> dataSizeCol = new TableColumn("Bytes");
        TableColumn<UplinkCapacitySample, Integer> rssiCol = new TableColumn("RSSI");
        TableColumn<UplinkCapacitySample, String> modeCol = new TableColumn("Mode");
        TableColumn<UplinkCapacitySample, Date> datelCol = new TableColumn("Date");
        
        // PROPERTY BINDS
        sequenceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.07));
        deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.29));
        dataCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.29));
        dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.05));
        rssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.05));
        modeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.15));
        
        // SORTABLE
        sequenceCol.setSortable(true);
        deviceCol.setSortable(true);
        dataCol.setSortable(false);
        dataSizeCol.setSortable(false);
        rssiCol.setSortable(true);        
        modeCol.setSortable(true);
        datelCol.setSortable(true);

        // VALUE FACTORY
        sequenceCol.setCellValueFactory(new PropertyValueFactory("seqNumber"));
        deviceCol.setCellValueFactory(new PropertyValueFactory("deviceName"));
        dataCol.setCellValueFactory(new PropertyValueFactory("applicationDataString"));
        dataSizeCol.setCellValueFactory(new PropertyValueFactory("applicationDataSize"));
        rssiCol.setCellValueFactory(new PropertyValueFactory("rssi"));
        modeCol.setCellValueFactory(new PropertyValueFactory("endpointStr"));
        datelCol.setCellValueFactory(new PropertyValueFactory("timestamp"));

        // CELL FACTORY
        datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        tableView.getColumns().addAll(sequenceCol, deviceCol, statusCol, dataCol, dataSizeCol, rssiCol, modeCol, datelCol);
        tableView.setItems(samples);
    }
    
    public void update() {
        refreshData();
    }

    @Override
    public void doReloadView() {
        update();
    }

    /**
     * Synchronized with btnClearListPressed so clearing cannot interleave with adding a sample and
     * recomputing the figures.
     */
    protected synchronized void processUplink(PSUplink uplink) {
        if (this.processing.get()) {
            UplinkCapacitySample ulSample = UplinkCapacitySample.createUplinkCapacitySampleFromUplink(uplink);
            // Uplinks that yield no sample are skipped and count toward neither figure.
            if (ulSample != null) {
                samples.add(ulSample);
                // A rate needs at least two samples to span any time.
                if (samples.size() > 1) {
                    if (AvgDataRate == null) {
                        AvgDataRate = 0D;
                    } 
                    
                    // Sums the application data of every sample, the first one included.
                    long totalData = 0;
                    Date firstDate = samples.get(0).getTimestamp();
                    for(UplinkCapacitySample ucs : samples) {
                        totalData += ucs.getUplink().getApplicationDataSize();
                    }
                    
                    // bits per second since the first sample
                    AvgDataRate = 8 * totalData / ((ulSample.getTimestamp().getTime() - firstDate.getTime()) / 1000.0);
                }
                
                if (samples.size() > 0) {
                    // Share of samples that are not valid: 10 samples with 9 valid give 1.0 - 0.9
                    // = 0.1.
                    PER = 1.0 - (double) samples.stream().filter(s -> s.isValid()).count() / samples.size();
                }
            }
        }
    }

    protected void refreshData() {
        PSMessageStorage ms = PSMessageStorage.getInstance();
        List<PSUplink> uplinks = ms.getUplinks();

        // Starts at the beginning when there is no bookmark or the bookmarked uplink is no longer
        // found.
        int idx = 0;
        if (lastUplinkProcessed != null) {
            int lastIdx = uplinks.indexOf(lastUplinkProcessed);
            if (lastIdx >= 0) {
                idx = lastIdx + 1;
            }
        }

        for (; idx < uplinks.size(); idx++) {
            PSUplink uplink = uplinks.get(idx);
            // The bookmark moves forward even while processing is off.
            lastUplinkProcessed = uplink;

            processUplink(uplink);
        }
        // Labels are refreshed on every call, even when no new uplinks were found.
        refreshStatsLabels();
    }

    public void btnToggleProcessingPressed() {
        boolean isProcessing = this.processing.get();
        // The button then names the next action: after switching on it reads STOP.
        this.processing.set(!isProcessing);
        String btnText = "";
        if (isProcessing) {
            btnText = "START";
        } else {
            btnText = "STOP";
        }
        btnToggleProcessing.setText(btnText);
    }

    /**
     * The bookmark is kept, so uplinks already read are not added again after clearing.
     */
    public synchronized void btnClearListPressed() {
        samples.clear();
        PER = null;
        AvgDataRate = null;
    }

    public void btnRefreshPressed() {
        doReloadView();
    }

    public void refreshStatsLabels() {
        String text = "-";
        if (AvgDataRate != null) {
            // Values are shown through Double.toString, without rounding.
            text = AvgDataRate.toString();
        }
        setLabelText(labelAvgDataRate, text);
        
        String textPER = "-";
        if (PER != null) {
            textPER = PER.toString();
        }
        setLabelText(labelPER, textPER);
    }

    /**
     * Reusable for any sample table; widthProperty is the share of the table width given to the
     * column.
     */
    public static TableColumn<UplinkCapacitySample, Boolean> createStatusCol(TableView<UplinkCapacitySample> tableView, double widthProperty) {
        TableColumn<UplinkCapacitySample, Boolean> statusCol = new TableColumn("Status");
        statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(widthProperty));
        statusCol.setSortable(true);
        statusCol.setCellValueFactory(new PropertyValueFactory("valid"));
        statusCol.setCellFactory(column -> {
            return new TableCell<UplinkCapacitySample, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty rows and a null valid flag get no text and the default style.
                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                        String color;
                        if (item) {
                            setText("OK");
                            // Valid samples use the device status colour under key 2, invalid ones
                            // the colour under key 3.
                            color = DevicesViewController.DEVICE_STATUS_COLORS.get((byte) 2);
                        } else {
                            setText("ERROR");
                            color = DevicesViewController.DEVICE_STATUS_COLORS.get((byte) 3);
                        }
                        setStyle("-fx-background-color:" + color);
                    }
                }
            };
        });
        return statusCol;
    }
}
