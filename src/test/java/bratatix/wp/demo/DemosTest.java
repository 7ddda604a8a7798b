package bratatix.wp.demo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bratatix.FxTest;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.demo.model.ADCGyroSample;
import bratatix.wp.demo.model.PhySample;
import bratatix.wp.demo.model.TemperatureHumiditySample;
import bratatix.wp.view.BaseApplication;
import stubs.BaseStationStandIn;

/**
 * Each demo started as its main starts it, connected with its connection bar to the stand-in fed
 * with the demo's uplinks file (stubs/uplinks), plus uplinks of devices D...0, D...1 whose
 * payloads its parser must refuse.
 */
class DemosTest {

	static final String B2 = "B0000000000000000000000000000002";
	/** rssi.txt's B...1 with type byte 21, and cut to 12 bytes. */
	static final String[] BAD_PHY = { "217800ABFF100E170000F15365", "207800ABFF100E170000F153" };

	BaseApplication demo;
	BaseStationStandIn standIn;
	Stage stage;
	TableView<?> table;

	@BeforeAll
	static void startFx() {
		FxTest.start();
	}

	static <T> T fx(Callable<T> c) throws Exception {
		return FxTest.onFx(c);
	}

	static void onFx(Runnable r) throws Exception {
		// Executors.callable wraps the Runnable so it goes through the same onFx path and returns
		// null.
		fx(Executors.callable(r));
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// A 10-second deadline with 100 ms polls; each poll runs the condition on the FX thread.
		long end = System.currentTimeMillis() + 10000;
		while (!fx(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	static long uplinksFrom(String prefix) {
		return PSMessageStorage.getInstance().getUplinks().stream().filter(u -> u.getTargetString().startsWith(prefix)).count();
	}

	/** Starts the demo and waits until its table shows the 3 devices and the refused uplinks came. */
	Parent run(BaseApplication app, String uplinks, String... refused) throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("stubs/uplinks", uplinks)));
		for (int i = 0; i < refused.length; i++) {
			// Refused devices are numbered by position: D...0 for the first payload, D...1 for the
			// second.
			lines.add("D000000000000000000000000000000" + i + " " + refused[i] + " 500ms");
		}
		// A temporary copy, so the files in stubs/uplinks stay untouched.
		Path file = Files.write(Files.createTempFile("uplinks", ".txt"), lines);
		standIn = new BaseStationStandIn(0, file);
		standIn.start();
		int port = standIn.getPort();
		demo = app;
		Parent root = fx(() -> {
			stage = new Stage();
			app.start(stage);
			Parent r = stage.getScene().getRoot();
			((TextField) r.lookup("#inputHost")).setText("127.0.0.1");
			((TextField) r.lookup("#inputPort")).setText(Integer.toString(port));
			((Button) r.lookup("#connectionButton")).fire();
			return r;
		});
		table = (TableView<?>) root.lookup("#tableView");
		await(() -> table.getItems().size() >= 3 && uplinksFrom("D") >= 2 * refused.length);
		// More refused uplinks come during the pause, and the table must still hold exactly three
		// rows, so refused payloads add none.
		Thread.sleep(600);
		onFx(() -> assertEquals(3, table.getItems().size()));
		return root;
	}

	@SuppressWarnings("unchecked")
	<T> T row(String uuid) throws Exception {
		// Each demo fills the table with its own sample type, so the UUID getter is chosen by
		// pattern; get() throws if no row matches.
		return fx(() -> (T) table.getItems().stream().filter(s -> uuid.equals(s instanceof PhySample p ? p.getUuid()
				: s instanceof ADCGyroSample a ? a.getUuid() : ((TemperatureHumiditySample) s).getUuid())).findAny().get());
	}

	/** As on closing the window: disconnects, on the FX thread. */
	void stopDemo() throws Exception {
		if (demo != null) {
			fx(() -> {
				demo.stop();
				return null;
			});
		}
		// Cleared so that the AfterEach call, after a test's own stopDemo, does not stop the demo
		// twice.
		demo = null;
	}

	@AfterEach
	void stop() throws Exception {
		stopDemo();
		standIn.stop();
		onFx(stage::close);
	}

	@Test
	void adcGyroDemo() throws Exception {
		Parent root = run(new ADCGyroDemo(), "adcgyro.txt");
		ChoiceBox<String> devices = (ChoiceBox<String>) root.lookup("#choiceBoxEndDevices");
		await(() -> devices.getItems().size() == 3 && devices.getValue() != null);
		// Either listed value is accepted as the row's ADC1.
		assertTrue(List.of(1200.0, 1350.0).contains(this.<ADCGyroSample>row("A0000000000000000000000000000001").getADC1()));
		onFx(() -> {
			List<LineChart<?, ?>> charts = new ArrayList<>();
			((Pane) root.lookup("#gridPane")).getChildren().forEach(n -> charts.add((LineChart<?, ?>) n));
			assertEquals(4, charts.size());
			// After the third device is selected, every ADC1 point reads 2500 and every point of
			// the fourth chart's second series reads -140.
			devices.setValue("A0000000000000000000000000000003");
			XYChart.Series<?, ?> adc1 = charts.get(0).getData().get(0), gyroY = charts.get(3).getData().get(1);
			assertEquals("ADC1", adc1.getName());
			assertFalse(adc1.getData().isEmpty());
			adc1.getData().forEach(d -> assertEquals(2500.0, d.getYValue()));
			gyroY.getData().forEach(d -> assertEquals(-140.0, d.getYValue()));
		});
	}

	@Test
	void listOnlyRssiDemo() throws Exception {
		run(new ListOnlyRssiDemo(), "rssi.txt", BAD_PHY);
		PhySample s = row(B2);
		assertEquals(-72, s.getRssi());
		assertEquals(340, s.getPackets());
		assertNotNull(s.getUplinkRssi());
	}

	@Test
	void rssiDemo() throws Exception {
		long started = System.currentTimeMillis() - 1000;
		Parent root = run(new RssiDemo(), "rssi.txt", BAD_PHY);
		Pane charts = (Pane) root.lookup("#chartsContainer");
		onFx(() -> {
			// A single chart with six series first; firing the checkbox splits them into two
			// charts of three series each.
			assertEquals(6, ((LineChart<?, ?>) charts.getChildren().get(0)).getData().size());
			((CheckBox) root.lookup("#cbUseOneChart")).fire();
			assertEquals(2, charts.getChildren().size());
			for (int i = 0; i < 2; i++) {
				assertEquals(3, ((LineChart<?, ?>) charts.getChildren().get(i)).getData().size());
			}
		});
		// The demo is stopped before its CSV file is read.
		stopDemo();
		// each uplink of B...2 is one point of its downlink RSSI series
		await(() -> ((LineChart<?, ?>) charts.getChildren().get(1)).getData().stream()
				.filter(s -> s.getName().equals("D-" + B2)).findAny().get().getData().size() == uplinksFrom(B2));
		// Matches names of eight digits, an underscore and six digits. started was taken one
		// second early, so a file stamped in the same second as the run still counts.
		File[] csv = new File(".").listFiles(f -> f.getName().matches("\\d{8}_\\d{6}\\.csv") && f.lastModified() >= started);
		assertEquals(1, csv.length);
		String text = Files.readString(csv[0].toPath());
		csv[0].delete();
		assertTrue(text.startsWith("\"UUEID\""));
		// The header starts with "UUEID", and B2's row carries -72, the RSSI its table row showed.
		assertTrue(text.lines().anyMatch(l -> l.startsWith("\"" + B2 + "\"") && l.contains("\"-72\"")));
	}

	@Test
	void rssiDemoLosesTheBaseStation() throws Exception {
		long started = System.currentTimeMillis() - 1000;
		run(new RssiDemo(), "rssi.txt");
		standIn.stop();
		// the lost connection ends the login, and its file keeps the rows written so far
		File csv = new File(".").listFiles(f -> f.getName().matches("\\d{8}_\\d{6}\\.csv") && f.lastModified() >= started)[0];
		try {
			await(() -> Files.readString(csv.toPath()).contains("\"" + B2 + "\""));
		} finally {
			csv.delete();
		}
	}

	@Test
	void temperatureDemo() throws Exception {
		// Two payloads must be refused here, so the D devices send at least four uplinks before
		// run returns.
		Parent root = run(new TemperatureDemo(), "temperature.txt", "0229092D", "0129");
		assertTrue(List.of(23.45f, 24.10f).contains(this.<TemperatureHumiditySample>row("C0000000000000000000000000000001").getTemperature()));
		assertEquals(-3.5f, this.<TemperatureHumiditySample>row("C0000000000000000000000000000003").getTemperature());
		onFx(() -> {
			Pane charts = (Pane) root.lookup("#chartsContainer");
			assertEquals(2, charts.getChildren().size());
			charts.getChildren().forEach(c -> assertEquals(3, ((LineChart<?, ?>) c).getData().size()));
			// The one-chart checkbox is hidden in this demo.
			assertFalse(root.lookup("#cbUseOneChart").isVisible());
		});
	}
}
