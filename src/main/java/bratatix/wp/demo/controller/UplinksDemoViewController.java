/*
 * Base for the uplink demo views, holding the FXML chart container, title label and one-chart
 * checkbox, and the helpers subclasses use to store points and rebuild date-axis line charts.
 */
package bratatix.wp.demo.controller;

import java.util.Date;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import bratatix.utils.view.DateAxis;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.view.UplinkSamplesViewController;

public abstract class UplinksDemoViewController extends UplinkSamplesViewController {

	protected static final int MAX_SAMPLES_IN_LIST = 400;
	
	@FXML
	protected Pane chartsContainer;
	
	@FXML
	protected Label labelTitle;
	
	@FXML
	protected CheckBox cbUseOneChart;


	public UplinksDemoViewController(DevicesController devicesController, MessageController messageController) {
		super(messageController, devicesController);
	}

	
	/**
	 * The chart takes the given list as its data, so later changes to that list appear without
	 * recreating the chart.
	 */
	protected LineChart<Date, Number> createDateAxisChart(ObservableList<XYChart.Series<Date, Number>> series) {
		NumberAxis numberAxis = new NumberAxis();
		DateAxis dateAxis = new DateAxis();
		LineChart<Date, Number> lineChart = new LineChart<Date, Number>(dateAxis, numberAxis);
		lineChart.setData(series);
		return lineChart;
	}

	public void setTitle(String title) {
		// Posted to the JavaFX thread so it can be called from any thread.
		Platform.runLater(() -> labelTitle.setText(title));
	}
	
	/**
	 * Appends a point to the list for the key. On first use it creates the list and a Series over
	 * it in series, then returns true. Each list keeps at most 400 points: adding the 401st
	 * removes the oldest.
	 */
	protected boolean addSample(Date sampleTime, int sampleValue, String uuid,
			Map<String, ObservableList<XYChart.Data<Date, Number>>> seriesDataMap, ObservableList<XYChart.Series<Date, Number>> series) {

		boolean createdSeries = false;

		if (seriesDataMap.get(uuid) == null) {
			ObservableList<XYChart.Data<Date, Number>> seriesData = FXCollections.observableArrayList();
			seriesDataMap.put(uuid, seriesData);
			series.add(new XYChart.Series<>(uuid, seriesData));
			createdSeries = true;
		}

		ObservableList<XYChart.Data<Date, Number>> seriesData = seriesDataMap.get(uuid);
		seriesData.add(new XYChart.Data<Date, Number>(sampleTime, sampleValue));
		if (seriesData.size() > MAX_SAMPLES_IN_LIST){
			seriesData.remove(0);
		}
		return createdSeries;
	}
	
	/**
	 * Removes the previous chart node, if any, and adds a fresh chart over the same series list;
	 * callers must store the returned chart for the next call.
	 */
	protected LineChart<Date, Number> setUpLineChart(LineChart<Date, Number> lineChart, ObservableList<XYChart.Series<Date, Number>> series, String title) {
		if (lineChart != null) {
			chartsContainer.getChildren().remove(lineChart);
		}
		lineChart = createDateAxisChart(series);
		lineChart.setAnimated(true);
		lineChart.setTitle(title);
		chartsContainer.getChildren().add(lineChart);
		return lineChart;
	}
}
