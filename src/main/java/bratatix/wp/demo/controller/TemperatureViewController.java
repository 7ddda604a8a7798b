/*
 * Shows temperature and humidity decoded from uplinks, with one table row per device and one
 * series per device in each of two line charts. processUplink decodes the payload and posts the
 * point and table changes to the JavaFX thread. The base addSample creates a device's series on
 * its first point, and the chart is then rebuilt over the series list. The one-chart checkbox is
 * hidden here.
 */
package bratatix.wp.demo.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.model.TemperatureHumiditySample;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.util.ApplicationLogger;

public class TemperatureViewController extends UplinksDemoViewController {

	private ObservableList<TemperatureHumiditySample> latestTempHumSamples = FXCollections.observableArrayList();
	
	/**
	 * One map per chart, keyed by the plain device id and filled only through addSample.
	 */
	private LinkedHashMap<String, ObservableList<XYChart.Data<Date, Number>>> temperatureSeriesDataMap = new LinkedHashMap<>();

	private LinkedHashMap<String, ObservableList<XYChart.Data<Date, Number>>> humiditySeriesMap = new LinkedHashMap<>();
	
	private ObservableList<XYChart.Series<Date, Number>> temperatureSeries = FXCollections.observableArrayList();

	private ObservableList<XYChart.Series<Date, Number>> humiditySeries = FXCollections.observableArrayList();

	private LineChart<Date, Number> temperatureChart;

	private LineChart<Date, Number> humidityChart;
	
	@FXML
	protected TableView<TemperatureHumiditySample> tableView;
	
	public TemperatureViewController(DevicesController devicesController, MessageController messageController) {
		super(devicesController, messageController);
	}

	@Override
	public void initialize() {
		super.initialize();

		setUpTemperatureChart();
		setUpHumidityChart();
		setUpSamplesTable();
		
		setTitle("Temperature Demo");
		
		cbUseOneChart.setVisible(false);
	}

	private void setUpTemperatureChart() {
		temperatureChart = setUpLineChart(temperatureChart, temperatureSeries, "Temperature (ºC)");
	}

	private void setUpHumidityChart() {
		humidityChart = setUpLineChart(humidityChart, humiditySeries, "Humidity (%)");
	}

	
	private void setUpSamplesTable() {
		
		tableView.getColumns().clear();
		
		TableColumn<TemperatureHumiditySample, String> deviceCol = new TableColumn<TemperatureHumiditySample, String>("End Device");
		TableColumn<TemperatureHumiditySample, Float> temperatureCol = new TableColumn<TemperatureHumiditySample, Float>("Temperature (ºC)");
		TableColumn<TemperatureHumiditySample, Integer> humidityCol = new TableColumn<TemperatureHumiditySample, Integer>("Humidity");
		TableColumn<TemperatureHumiditySample, Timestamp> datelCol = new TableColumn<TemperatureHumiditySample, Timestamp>("Date");

		// Widths are bound to fractions of the table width that add up to 1.0 (0.35 + 0.2 + 0.2 +
		// 0.25), so the columns fill the table as it resizes.
		deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.35));
		temperatureCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));
		humidityCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));
		datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));

		deviceCol.setSortable(true);
		temperatureCol.setSortable(false);
		humidityCol.setSortable(false);
		datelCol.setSortable(true);

		deviceCol.setCellValueFactory(new PropertyValueFactory<TemperatureHumiditySample, String>("uuid"));
		temperatureCol.setCellValueFactory(new PropertyValueFactory<TemperatureHumiditySample, Float>("temperature"));
		humidityCol.setCellValueFactory(new PropertyValueFactory<TemperatureHumiditySample, Integer>("humidity"));
		datelCol.setCellValueFactory(new PropertyValueFactory<TemperatureHumiditySample, Timestamp>("timestamp"));
		
		tableView.getColumns().addAll(deviceCol, temperatureCol, humidityCol, datelCol);
		tableView.setItems(latestTempHumSamples);
	}
	

	/**
	 * Little-endian payload: type byte 1, a signed 16-bit temperature in hundredths of a degree,
	 * then one signed humidity byte; a short of 2345 gives 23.45 ºC. Any other type yields null,
	 * and exceptions, such as a payload too short for the reads, are swallowed and also yield
	 * null.
	 */
	private TemperatureHumiditySample getSampleFromUplink(PSUplink uplink) {
		TemperatureHumiditySample temperatureHumiditySample = null;
		byte[] data = uplink.getApplicationData();
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			if ( buffer.get() == 1 ){
				int temperature = buffer.getShort();
				int humidity = buffer.get();
				temperatureHumiditySample = new TemperatureHumiditySample(uplink.getTargetString(), uplink.getTimestamp(), temperature / 100f, humidity);
				
				ApplicationLogger.debug("New sample: " + temperatureHumiditySample.toString());
			}
		}catch (Exception e) {
		}
		
		return temperatureHumiditySample;
	}

	@Override
	protected void processUplink(PSUplink uplink) {
		TemperatureHumiditySample sample = getSampleFromUplink(uplink);
		if (sample != null) {
			// Charts and table lists are bound to visible controls, so they change on the JavaFX
			// thread.
			Platform.runLater(new Runnable() {
				public void run() {
					addTemperatureSample(sample, uplink.getTargetString());
					addHumiditySample(sample, uplink.getTargetString());
					updateLatestSamples(sample);
				}
			});
		}
	}

	private void addTemperatureSample(TemperatureHumiditySample sample, String uuid) {
		// The cast truncates toward zero, so 23.45 ºC plots as 23 and -0.5 ºC as 0, while the
		// table shows the float; a new series makes the chart be replaced.
		boolean newSeries = addSample(sample.getTimestamp(), (int)sample.getTemperature(), uuid, temperatureSeriesDataMap, temperatureSeries);
		if (newSeries) {
			setUpTemperatureChart();
		}
	}

	private void addHumiditySample(TemperatureHumiditySample sample, String uuid) {
		boolean newSeries = addSample(sample.getTimestamp(), sample.getHumidity(), uuid, humiditySeriesMap, humiditySeries);
		if (newSeries) {
			setUpHumidityChart();
		}
	}
	
	/**
	 * Keeps one row per device by removing its old row and appending the new sample, so the most
	 * recently updated device moves to the end of the list.
	 */
	private void updateLatestSamples(TemperatureHumiditySample sample) {
		String sampleUuid = sample.getUuid();
		Optional<TemperatureHumiditySample> matchingObjects = latestTempHumSamples.stream()
		.filter(p -> p.getUuid().equals(sampleUuid))
		.findAny();

		TemperatureHumiditySample oldSample = matchingObjects.orElse(null);
		if (oldSample != null) {
			latestTempHumSamples.remove(oldSample);
		}
		latestTempHumSamples.add(sample);
	}
	
	/**
	 * With the checkbox hidden, this only rebuilds both charts from their current series.
	 */
	public void cbUseOneChartChanged() {
		setUpTemperatureChart();
		setUpHumidityChart();
	}

}
