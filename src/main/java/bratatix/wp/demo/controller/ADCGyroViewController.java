/*
 * Shows ADC and gyro readings decoded from uplinks, per end device. processUplink turns each
 * uplink into an ADCGyroSample, appends its seven values to point lists kept per device UUID in
 * dataForEd, offers new UUIDs in the choice box and keeps one table row per device. The four
 * charts show only the device in currentEd: the first device to send a sample is picked
 * automatically, and later choice box selections give the charts another device's stored lists.
 * initialize must run first, since setCurrenEndDevice writes into the charts it creates.
 */
package bratatix.wp.demo.controller;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;

import bratatix.utils.view.ColumnFormatter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.model.ADCGyroSample;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.view.DisplayConstants;

public class ADCGyroViewController extends UplinksDemoViewController {

    /**
     * These names are both keys in each device's map of point lists and the series names shown in
     * the chart legends.
     */
    private static final String NAME_ADC1 = "ADC1";
    private static final String NAME_ADC2 = "ADC2";
    private static final String NAME_ADC3 = "ADC3";
    private static final String NAME_ADC4 = "ADC4";

    private static final String NAME_GYRO_X = "X";
    private static final String NAME_GYRO_Y = "Y";
    private static final String NAME_GYRO_Z = "Z";

    private LineChart<Date, Number> ADC1Chart;
    private LineChart<Date, Number> ADC2_3_Chart;
    private LineChart<Date, Number> ADC4Chart;
    private LineChart<Date, Number> XYZChart;

    @FXML
    private GridPane gridPane;

    @FXML
    private ChoiceBox<String> choiceBoxEndDevices;

    /**
     * UUIDs already offered in the choice box; checked before adding so each device appears once.
     */
    private List<String> availableEds;
    /**
     * Null until the first sample arrives, which is how processUplink knows to select a device on
     * its own.
     */
    private String currentEd;

    /**
     * Maps a device UUID to a map from series name to that device's chart points.
     */
    private Map<String, Map<String, ObservableList<XYChart.Data<Date, Number>>>> dataForEd = new HashMap<>();

    @FXML
    protected TableView<ADCGyroSample> tableView;
    private ObservableList<ADCGyroSample> latestSamples;

    public ADCGyroViewController(DevicesController devicesController, MessageController messageController) {
        super(devicesController, messageController);
        availableEds = new LinkedList<>();
        latestSamples = FXCollections.observableArrayList();
    }

    @Override
    public void initialize() {
        super.initialize();


        // The selected value is read back from the selection model, so the listener ignores its
        // arguments; it also fires for the select that processUplink posts.
        choiceBoxEndDevices.valueProperty().addListener(new ChangeListener() {

            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                choiceboxEdChanged();
            }

        });

        // The grid becomes the charts container before any chart is built, because setUpLineChart
        // removes a previous chart from that container; on this first call the chart fields are
        // still null, so nothing is removed.
        chartsContainer = gridPane;
        setUpCharts();
        setTitle("ADC and Gyro Demo");
        setUpSamplesTable();
    }

    private void setUpCharts() {
        ADC1Chart = setUpLineChart(ADC1Chart, FXCollections.observableArrayList(), "Water Sensor (ADC1)");
        ADC2_3_Chart = setUpLineChart(ADC2_3_Chart, FXCollections.observableArrayList(), "Tilt Meter (ADC2 / ADC3)");
        ADC4Chart = setUpLineChart(ADC4Chart, FXCollections.observableArrayList(), "Crack Meter (ADC4)");
        // Gyro
        XYZChart = setUpLineChart(XYZChart, FXCollections.observableArrayList(), "Gyro (XYZ)");

        // GridPane.add takes column then row, giving ADC1 top left, ADC2/ADC3 bottom left, ADC4
        // top right and the gyro chart bottom right.
        gridPane.add(ADC1Chart, 0, 0);
        gridPane.add(ADC2_3_Chart, 0, 1);
        gridPane.add(ADC4Chart, 1, 0);
        gridPane.add(XYZChart, 1, 1);
    }


    private void setUpSamplesTable() {
        tableView.getColumns().clear();

        TableColumn<ADCGyroSample, String> deviceCol = new TableColumn<>("End Device");
        TableColumn<ADCGyroSample, Double> adc1Col = createDoublePropertyCol("ADC1 (mV)", "ADC1");
        TableColumn<ADCGyroSample, Double> adc2Col = createDoublePropertyCol("ADC2 (mV)", "ADC2");
        TableColumn<ADCGyroSample, Double> adc3Col = createDoublePropertyCol("ADC3 (mV)", "ADC3");
        TableColumn<ADCGyroSample, Double> adc4Col = createDoublePropertyCol("ADC4 (mV)", "ADC4");
        TableColumn<ADCGyroSample, Double> gyroXCol = createDoublePropertyCol("Gyro x", "gyroX");
        TableColumn<ADCGyroSample, Double> gyroYCol = createDoublePropertyCol("Gyro y", "gyroY");
        TableColumn<ADCGyroSample, Double> gyroZCol = createDoublePropertyCol("Gyro z", "gyroZ");
        TableColumn<ADCGyroSample, Date> datelCol = new TableColumn<>("Date");

        // Widths are fractions of the table width: 0.25 for the device, 0.12 for the date and 0.09
        // for each of the seven value columns, so 0.25 + 0.12 + 7 × 0.09 = 1.0.
        deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.12));

        deviceCol.setSortable(true);
        datelCol.setSortable(true);

        // PropertyValueFactory looks for a uuidProperty() method on each row object and falls back
        // to getUuid().
        deviceCol.setCellValueFactory(new PropertyValueFactory<ADCGyroSample, String>("uuid"));
        datelCol.setCellValueFactory(new PropertyValueFactory<ADCGyroSample, Date>("timestamp"));
        datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        tableView.getColumns().addAll(deviceCol, datelCol,
                adc1Col, adc2Col, adc3Col, adc4Col,
                gyroXCol, gyroYCol, gyroZCol);

        tableView.setItems(latestSamples);
    }

    /**
     * Builds a sortable value column; propertyName is matched to a getter with its first letter
     * capitalised, so "gyroX" reads getGyroX() and "ADC1" reads getADC1().
     */
    private TableColumn<ADCGyroSample, Double> createDoublePropertyCol(String title, String propertyName) {
        TableColumn<ADCGyroSample, Double> propertyCol = new TableColumn<>(title);
        propertyCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.09));
        propertyCol.setSortable(true);
        propertyCol.setCellValueFactory(new PropertyValueFactory<ADCGyroSample, Double>(propertyName));
        return propertyCol;
    }

    @Override
    protected void processUplink(PSUplink uplink) {
        ADCGyroSample sample = ADCGyroSample.getSampleFromUplink(uplink);
        // Uplinks that yield no sample are ignored.
        if (sample != null) {
            addSample(sample);

            // Only the first sample selects a device automatically: the charts are switched at
            // once, and the choice box selection is posted to the FX thread, where it fires the
            // listener and switches to the same device again.
            if (currentEd == null) {
                setCurrenEndDevice(uplink.getEndDevice().getUUIDString());
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        choiceBoxEndDevices.getSelectionModel().select(uplink.getEndDevice().getUUIDString());
                    }
                });
            }
            updateLatestSamples(sample);
        }
    }

    /**
     * Creates the seven empty point lists for a device on first use and returns that same map on
     * every later call. It is not synchronized itself; its callers addSample and
     * setCurrenEndDevice are.
     */
    private Map<String, ObservableList<XYChart.Data<Date, Number>>> getOrCreateListsForEd(String uueid) {
        Map<String, ObservableList<XYChart.Data<Date, Number>>> listsForDevice = dataForEd.get(uueid);
        if (listsForDevice == null) {
            listsForDevice = new HashMap<String, ObservableList<XYChart.Data<Date, Number>>>();
            listsForDevice.put(NAME_ADC1, FXCollections.observableArrayList());
            listsForDevice.put(NAME_ADC2, FXCollections.observableArrayList());
            listsForDevice.put(NAME_ADC3, FXCollections.observableArrayList());
            listsForDevice.put(NAME_ADC4, FXCollections.observableArrayList());
            listsForDevice.put(NAME_GYRO_X, FXCollections.observableArrayList());
            listsForDevice.put(NAME_GYRO_Y, FXCollections.observableArrayList());
            listsForDevice.put(NAME_GYRO_Z, FXCollections.observableArrayList());
            dataForEd.put(uueid, listsForDevice);
        }
        return listsForDevice;
    }

    /**
     * Synchronized on the controller, like updateEndDevices and setCurrenEndDevice, so appends and
     * chart switches don't interleave on the shared maps and lists. Each value becomes one point
     * at the sample's timestamp, boxed as a Double.
     */
    private synchronized void addSample(ADCGyroSample sample) {
        Map<String, ObservableList<XYChart.Data<Date, Number>>> listsForDevice = getOrCreateListsForEd(sample.getUuid());

        Date sampleTime = sample.getTimestamp();
        listsForDevice.get(NAME_ADC1).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getADC1())));
        listsForDevice.get(NAME_ADC2).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getADC2())));
        listsForDevice.get(NAME_ADC3).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getADC3())));
        listsForDevice.get(NAME_ADC4).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getADC4())));
        listsForDevice.get(NAME_GYRO_X).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getGyroX())));
        listsForDevice.get(NAME_GYRO_Y).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getGyroY())));
        listsForDevice.get(NAME_GYRO_Z).add(new XYChart.Data<Date, Number>(sampleTime, Double.valueOf(sample.getGyroZ())));

        updateEndDevices(sample);

        System.out.print("Sample: " + sample.getUuid() + " ");
        System.out.print("ADC1: " + sample.getADC1() + " ");
        System.out.print("ADC2: " + sample.getADC2() + " ");
        System.out.print("ADC3: " + sample.getADC3() + " ");
        System.out.print("ADC4: " + sample.getADC4() + " ");
        System.out.print("X: " + sample.getGyroX() + " ");
        System.out.print("Y: " + sample.getGyroY() + " ");
        System.out.print("Z: " + sample.getGyroZ() + " ");
        System.out.println();
    }

    private synchronized void updateEndDevices(ADCGyroSample sample) {
        // availableEds changes at once, while the choice box change is posted to the FX thread; a
        // second sample from the same device that arrives before that task runs finds the UUID and
        // posts nothing.
        if (!availableEds.contains(sample.getUuid())) {
            availableEds.add(sample.getUuid());

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    choiceBoxEndDevices.getItems().add(sample.getUuid());
                }
            });
        }
    }

    /**
     * Called by the value listener; makes the selected device the one shown in the charts.
     */
    public void choiceboxEdChanged() {
        setCurrenEndDevice(choiceBoxEndDevices.getSelectionModel().getSelectedItem());
    }

    /**
     * Gives each chart new Series built on the device's stored point lists, two for the ADC2/ADC3
     * chart and three for the gyro chart, then records the device as current.
     */
    private synchronized void setCurrenEndDevice(String endDevice) {
        Map<String, ObservableList<XYChart.Data<Date, Number>>> listsForDevice = getOrCreateListsForEd(endDevice);

        ObservableList<XYChart.Series<Date, Number>> data = FXCollections.observableArrayList();
        data.add(new XYChart.Series<>(NAME_ADC1, listsForDevice.get(NAME_ADC1)));
        ADC1Chart.setData(data);

        data = FXCollections.observableArrayList();
        data.add(new XYChart.Series<>(NAME_ADC2, listsForDevice.get(NAME_ADC2)));
        data.add(new XYChart.Series<>(NAME_ADC3, listsForDevice.get(NAME_ADC3)));
        ADC2_3_Chart.setData(data);

        data = FXCollections.observableArrayList();
        data.add(new XYChart.Series<>(NAME_ADC4, listsForDevice.get(NAME_ADC4)));
        ADC4Chart.setData(data);

        data = FXCollections.observableArrayList();
        data.add(new XYChart.Series<>(NAME_GYRO_X, listsForDevice.get(NAME_GYRO_X)));
        data.add(new XYChart.Series<>(NAME_GYRO_Y, listsForDevice.get(NAME_GYRO_Y)));
        data.add(new XYChart.Series<>(NAME_GYRO_Z, listsForDevice.get(NAME_GYRO_Z)));
        XYZChart.setData(data);

        currentEd = endDevice;
    }

    /**
     * Replaces a chart: a previous instance is removed from chartsContainer and a new one comes
     * from createDateAxisChart with the given series, animation on and the title set. The caller
     * must add the returned chart to the grid, as setUpCharts does.
     */
    @Override
    protected LineChart<Date, Number> setUpLineChart(LineChart<Date, Number> lineChart,
                                                     ObservableList<XYChart.Series<Date, Number>> series, String title) {
        if (lineChart != null) {
            chartsContainer.getChildren().remove(lineChart);
        }
        lineChart = createDateAxisChart(series);
        lineChart.setAnimated(true);
        lineChart.setTitle(title);
        return lineChart;
    }

    /**
     * Keeps one row per device: a row with the same UUID is removed and the new sample appended,
     * so the updated device moves to the end, e.g. rows [A, B] become [B, A] after a sample from
     * A.
     */
    private void updateLatestSamples(ADCGyroSample sample) {
        String sampleUuid = sample.getUuid();
        Optional<ADCGyroSample> matchingObjects = latestSamples.stream().filter(p -> p.getUuid().equals(sampleUuid)).findAny();
        ADCGyroSample oldSample = matchingObjects.orElse(null);
        if (oldSample != null) {
            latestSamples.remove(oldSample);
        }
        latestSamples.add(sample);
    }
}
