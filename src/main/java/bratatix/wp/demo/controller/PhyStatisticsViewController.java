/*
 * Shows per-device radio statistics decoded from uplinks: a table with one row per device, one or
 * two line charts of uplink and downlink RSSI, and a CSV log of every decoded sample.
 * processUplink decodes the payload, writes the CSV row on the calling thread and posts the chart
 * and table changes to the JavaFX thread. Chart points live in per-device lists in
 * rssiSeriesDataMap, and updateSeries rebuilds the series the charts show from those lists when a
 * device is added or the table filter changes. A CSV file is opened on each successful
 * authentication and closed on the next authentication or on disconnect.
 */
package bratatix.wp.demo.controller;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.table.TableFilter;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.model.PhySample;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.util.ApplicationLogger;

public class PhyStatisticsViewController extends UplinksDemoViewController {

	private ObservableList<PhySample> latestPhySamples = FXCollections.observableArrayList();
	
	/**
	 * Point lists keyed "U-" or "D-" plus the device id. The lists outlive the Series objects that
	 * updateSeries wraps around them, so points keep building up across rebuilds.
	 */
	private LinkedHashMap<String, ObservableList<XYChart.Data<Date, Number>>> rssiSeriesDataMap = new LinkedHashMap<>();

	/**
	 * Every series for the combined chart; the next two lists hold the same Series objects split
	 * by direction for the separate charts.
	 */
	private ObservableList<XYChart.Series<Date, Number>> rssiSeries = FXCollections.observableArrayList();

	private ObservableList<XYChart.Series<Date, Number>> uplinkRssiSeries = FXCollections.observableArrayList();

	private ObservableList<XYChart.Series<Date, Number>> downlinkRssiSeries = FXCollections.observableArrayList();

	private LineChart<Date, Number> rssiChart;

	private LineChart<Date, Number> uplinkRssiChart;

	private LineChart<Date, Number> downlinkRssiChart;
	
	@FXML
	protected TableView<PhySample> tableView;
	
	private TableFilter<PhySample> filter;
	
	/**
	 * Null whenever no file is open, and writeSampleToCsv then drops the row.
	 */
	private CSVWriter csvWriter = null;
	
	private boolean useOneChartForAllSeries = true;
	
	public PhyStatisticsViewController(DevicesController devicesController, MessageController messageController) {
		super(devicesController, messageController);
	}
	
	/**
	 * Names the file from the current local time as yyyyMMdd_HHmmss plus .csv, resolved against
	 * the working directory, and writes the header. On IOException it returns false and leaves
	 * csvWriter null, so rows are dropped until the next successful setup.
	 */
	private boolean setUpCsvFile() {
		
		Date startTime = Calendar.getInstance().getTime();
		boolean success = true;
		
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String fileName = dateFormat.format(startTime) + ".csv";
			
			File file = new File(fileName);
		    FileWriter fWriter = new FileWriter(file);
		    csvWriter = new CSVWriter(fWriter);
		    
			String[] header = { "UUEID", "Uplink RSSI", "Downlink RSSI", "Received Time", "Sample time",
					"Battery Voltage", "Temperature", "# Packets" };
		    csvWriter.writeNext(header);
		} catch (IOException e) {
			success = false;
			csvWriter = null;
			e.printStackTrace();
		}

		return success;
	}

	@Override
	public void authenticationFinished(boolean autheticated) {
		super.authenticationFinished(autheticated);
		// The file of the previous login is closed, so its buffered rows reach it. Every
		// successful authentication starts a new file.
		if (csvWriter != null) {
			try {
				csvWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (autheticated) {
			setUpCsvFile();
		} else {
			csvWriter = null;
		}
	}


	@Override
	public void disconnect() {
		super.disconnect();
		
		if (csvWriter != null) {
			try {
				csvWriter.flush();
				csvWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			csvWriter = null;
		}
	}


	/**
	 * Runs on the thread that delivered the uplink, not the JavaFX thread; the values follow the
	 * header order set in setUpCsvFile.
	 */
	private void writeSampleToCsv(PhySample sample) {
		if (csvWriter != null) {
			String[] stringList = { 
					sample.getUuid(),
					sample.getUplinkRssiStr(),
					Integer.toString(sample.getRssi()),
					sample.getUplinkTimeStr(),
					sample.getSampleTimeStr(),
					Integer.toString(sample.getBatteryVoltage()),
					Integer.toString(sample.getTemperature()),
					Integer.toString(sample.getPackets()), };
			csvWriter.writeNext(stringList);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		setUpRssiChart();
		setUpSamplesTable();
		
		setTitle("Phy Statistics");

		// The filter's listener rebuilds the chart series whenever the visible rows change, so
		// filtering the table also filters the charts.
		filter =  TableFilter.forTableView(tableView).apply();
		
		filter.getFilteredList().addListener(new ListChangeListener<PhySample>(){

			@Override
			public void onChanged(Change<? extends PhySample> c) {
				updateSeries();
			}});
	}

	/**
	 * For each row that passes the filter, builds a new Series over the existing point list,
	 * uplink before downlink, and adds it to the combined list and to the list for its direction.
	 * A device without an uplink list gets only a downlink series. Because the point lists are
	 * shared, points added later appear without another rebuild.
	 */
	private void updateSeries() {
		rssiSeries.clear();
		uplinkRssiSeries.clear();
		downlinkRssiSeries.clear();
		for (PhySample sample : filter.getFilteredList()) {
			String uuid = sample.getUuid();
			ObservableList<XYChart.Data<Date, Number>> downlinksSeries = rssiSeriesDataMap.get("D-" + uuid);
			ObservableList<XYChart.Data<Date, Number>> uplinksSeries = rssiSeriesDataMap.get("U-" + uuid);
			if (uplinksSeries != null) {
				XYChart.Series<Date, Number> ulS = new XYChart.Series<Date, Number>("U-" + uuid, uplinksSeries);
				rssiSeries.add(ulS);
				uplinkRssiSeries.add(ulS);
			}
			if (downlinksSeries != null) {
				XYChart.Series<Date, Number> dlS = new XYChart.Series<Date, Number>("D-" + uuid, downlinksSeries);
				rssiSeries.add(dlS);
				downlinkRssiSeries.add(dlS);
			}
		}
	}

	/**
	 * setUpLineChart removes each previous chart node before adding the new one, so calling this
	 * again does not duplicate charts.
	 */
	private void setUpRssiChart() {
		if (useOneChartForAllSeries) {
			rssiChart = setUpLineChart(rssiChart, rssiSeries, "Uplink/Downlink RSSI");
		} else {
			uplinkRssiChart = setUpLineChart(uplinkRssiChart, uplinkRssiSeries, "Uplink RSSI");
			downlinkRssiChart = setUpLineChart(downlinkRssiChart, downlinkRssiSeries, "Downlink RSSI");
		}
	}

	
	private void setUpSamplesTable() {
		
		tableView.getColumns().clear();
		
		TableColumn<PhySample, String> deviceCol = new TableColumn<PhySample, String>("End Device");
		TableColumn<PhySample, Integer> appRssiCol = new TableColumn<PhySample, Integer>("Downlink RSSI");
		TableColumn<PhySample, Integer> uplinkRssiCol = new TableColumn<PhySample, Integer>("Uplink RSSI");
		TableColumn<PhySample, String> datelCol = new TableColumn<PhySample, String>("Date");

		deviceCol.prefWidthProperty().set(350);
		appRssiCol.prefWidthProperty().set(200);
		uplinkRssiCol.prefWidthProperty().set(200);
		datelCol.prefWidthProperty().set(250);

		deviceCol.setSortable(true);
		appRssiCol.setSortable(false);
		uplinkRssiCol.setSortable(false);
		datelCol.setSortable(false);

		// PropertyValueFactory resolves each name to a property method or getter on PhySample,
		// e.g. "uplinkTimeStr" to getUplinkTimeStr.
		deviceCol.setCellValueFactory(new PropertyValueFactory<PhySample, String>("uuid"));
		appRssiCol.setCellValueFactory(new PropertyValueFactory<PhySample, Integer>("rssi"));
		uplinkRssiCol.setCellValueFactory(new PropertyValueFactory<PhySample, Integer>("uplinkRssi"));
		datelCol.setCellValueFactory(new PropertyValueFactory<PhySample, String>("uplinkTimeStr"));
		
		tableView.getColumns().addAll(deviceCol, appRssiCol, uplinkRssiCol, datelCol);
		tableView.setItems(latestPhySamples);
	}
	

	/**
	 * Little-endian payload: a type byte that must be 32, four 16-bit fields (packets, RSSI,
	 * battery voltage, temperature) and a 32-bit sample time in seconds, 1 + 4 × 2 + 4 = 13 bytes.
	 * Any other length or type, or any exception such as null data, yields null.
	 */
	private PhySample getPhyReadingFromUplink(PSUplink uplink) {
		PhySample phySample = null;
		byte[] data = uplink.getApplicationData();
		try {
			// Data must have 13 bytes length
			if ( data.length == 13 ){
				ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				byte appType = buffer.get();
				if (appType == 32){ // 0x20
	        		// The mask reads the packet count as unsigned, 0 to 65535; the other shorts
	        		// keep their sign, e.g. bytes 0xB5 0xFF give an RSSI of -75.
	        		int npkt = 0xffff & buffer.getShort();
	        		int rssi =  buffer.getShort();
	        		int batteryVoltage = buffer.getShort();
	        		int temperature = buffer.getShort();
	        		// Widened to long before multiplying, so 3600 seconds becomes 3,600,000 ms
	        		// without int overflow.
	        		long intSampleTime = buffer.getInt();
	        		Date sampleTime = new Date(intSampleTime * 1000);
					ApplicationLogger.debug("Sample time: " + intSampleTime + " " + sampleTime.toString());
	        		phySample = new PhySample(uplink.getTargetString(), uplink.getTimestamp(), uplink.getRssi(), npkt, rssi, 
	        				batteryVoltage, temperature, uplink.getCreationDate(), sampleTime);
	        		
	        		ApplicationLogger.debug("New sample: " + phySample.toString());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return phySample;
	}

	@Override
	protected void processUplink(PSUplink uplink) {
		PhySample sample = getPhyReadingFromUplink(uplink);
		if (sample != null) {
			String target = uplink.getTargetString();
			// Table and chart lists are bound to visible controls, so they change on the JavaFX
			// thread; the series rebuild runs only when a device got a new point list.
			Platform.runLater(new Runnable() {
				public void run() {
					boolean newSeries = addUplinkRssiSample(sample, target);
					updateLatestSamples(sample);
					if (newSeries) {
						updateSeries();
					}
				}
			});

			writeSampleToCsv(sample);
		}
	}

	/**
	 * Creates any missing point lists before calling addSample, so addSample finds them and adds
	 * no Series of its own; the charts get new lists only through updateSeries, which
	 * processUplink runs when this returns true. An uplink list is made only when the sample has
	 * an uplink RSSI, a downlink list for every sample, and both points use the uplink time as x.
	 */
	private boolean addUplinkRssiSample(PhySample sample, String uuid) {

		boolean newSeries = false;

		if ( sample.getUplinkRssi() != null && rssiSeriesDataMap.get("U-" + uuid) == null ) {
			ObservableList<XYChart.Data<Date, Number>> seriesDataU = FXCollections.observableArrayList();
			rssiSeriesDataMap.put("U-" + uuid, seriesDataU);
			newSeries = true;
		}

		if (rssiSeriesDataMap.get("D-" + uuid) == null) {
			ObservableList<XYChart.Data<Date, Number>> seriesDataD = FXCollections.observableArrayList();
			rssiSeriesDataMap.put("D-" + uuid, seriesDataD);
			newSeries = true;
		}
		
		if (sample.getUplinkRssi() != null) {
			addSample(sample.getUplinkTime(), sample.getUplinkRssi(), "U-" + uuid, rssiSeriesDataMap, rssiSeries);
		}
		addSample(sample.getUplinkTime(), sample.getRssi(), "D-" + uuid, rssiSeriesDataMap, rssiSeries);

		if (newSeries) {
			setUpRssiChart();
		}

		return newSeries;
	}

	
	
	/**
	 * Keeps one row per device id. The first sample is copied into a new row; later samples
	 * overwrite that row's fields, and refresh redraws it because the row list itself did not
	 * change.
	 */
	private void updateLatestSamples(PhySample sample) {
		String sampleUuid = sample.getUuid();
		Optional<PhySample> matchingObjects = latestPhySamples.stream()
		.filter(p -> p.getUuid().equals(sampleUuid))
		.findAny();

		PhySample sampleInTable = matchingObjects.orElse(null);
		if (sampleInTable == null) {
			sampleInTable = new PhySample(sample.getUuid(), sample.getTimestamp(), sample.getUplinkRssi(), sample.getPackets(), sample.getRssi(), sample.getBatteryVoltage(),
					sample.getTemperature(), sample.getUplinkTime(), sample.getSampleTime());
			latestPhySamples.add(sampleInTable);
		} else {
			sampleInTable.setTimestamp(sample.getTimestamp());
			sampleInTable.setUplinkRssi(sample.getUplinkRssi());
			sampleInTable.setPackets(sample.getPackets());
			sampleInTable.setRssi(sample.getRssi());
			sampleInTable.setBatteryVoltage(sample.getBatteryVoltage());
			sampleInTable.setTemperature(sample.getTemperature());
			sampleInTable.setUplinkTime(sample.getUplinkTime());
			sampleInTable.setSampleTime(sample.getSampleTime());
		}
		tableView.refresh();
	}
	
	
	/**
	 * Handler for the shared checkbox; selected means one combined chart.
	 */
	public void cbUseOneChartChanged() {
		setUseOneChartForAllSeries(cbUseOneChart.isSelected());
	}
	
	/**
	 * Does nothing if the mode is unchanged. The charts of the unused mode are detached from their
	 * series and nulled after the container is cleared, so they no longer follow the shared lists
	 * and setUpLineChart does not try to remove them again.
	 */
	public void setUseOneChartForAllSeries(boolean useOne) {
		if (useOne != useOneChartForAllSeries) {
			useOneChartForAllSeries = useOne;
			chartsContainer.getChildren().clear();
			if (useOneChartForAllSeries) {
				uplinkRssiChart.setData(null);
				downlinkRssiChart.setData(null);
				uplinkRssiChart = null;
				downlinkRssiChart = null;
			} else {
				rssiChart.setData(null);
				rssiChart = null;
			}
			setUpRssiChart();
		}
	}
	

}
