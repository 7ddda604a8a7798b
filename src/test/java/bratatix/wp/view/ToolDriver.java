package bratatix.wp.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import bratatix.FxTest;
import stubs.BaseStationStandIn;

/**
 * A config tool started as BaseApplication.start starts it and connected with its connection bar to
 * a stand-in on loopback, whose LISTED device answers downlinks starting F0 and whose TICKING
 * device sends a capacity-test uplink (sequence 1, length 6) every 300 ms; drives its screens.
 */
class ToolDriver {
	static final String LISTED = "B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2", TICKING = "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1";

	interface Fx {
		void run() throws Exception;
	}

	final BaseStationStandIn bs;
	final BaseApplication app;
	final Scene scene;
	final MainViewController main;

	ToolDriver(BaseApplication app) throws Exception {
		FxTest.start();
		System.setProperty("bratatix.discovery.address", "127.0.0.1");
		bs = new BaseStationStandIn(0, Files.writeString(Files.createTempFile("uplinks", ".txt"),
				LISTED + " 09 reply:F0\n" + TICKING + " 010000000600 300ms\n"));
		bs.start();
		this.app = app;
		scene = FxTest.onFx(() -> {
			Stage stage = new Stage();
			app.start(stage);
			return stage.getScene();
		});
		main = (MainViewController) app.mainController;
		fx(() -> {
			main.inputHost.setText("127.0.0.1");
			main.inputPort.setText(Integer.toString(bs.getPort()));
			main.connectionButtonPressed();
		});
		await(() -> "Connected".equals(main.labelConnectionStatus.getText()));
	}

	/** Disconnects with the connection bar, connects again and waits for the new login. */
	void reconnect() throws Exception {
		fx(main::connectionButtonPressed);
		await(() -> "Disconnected".equals(main.labelConnectionStatus.getText()));
		fx(main::connectionButtonPressed);
		await(() -> "Connected".equals(main.labelConnectionStatus.getText()));
	}

	void stop() throws Exception {
		fx(() -> {
			app.stop();
			scene.getWindow().hide();
		});
		bs.stop();
	}

	static void fx(Fx r) throws Exception {
		FxTest.onFx(() -> {
			r.run();
			return null;
		});
	}

	static void await(BooleanSupplier condition) throws Exception {
		assertTrue(FxTest.waitFor(condition, 10000), "timed out");
	}

	/** The screen shown, its skins built so that lookups reach into scroll panes. */
	Parent screen() {
		Parent p = (Parent) main.rootPane.getCenter();
		p.applyCss();
		return p;
	}

	@SuppressWarnings("unchecked")
	<T> T node(String id) {
		return (T) screen().lookup("#" + id);
	}

	<T> T get(String id) throws Exception {
		return FxTest.onFx(() -> node(id));
	}

	static Button button(Parent p, String text) {
		return (Button) p.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().get();
	}

	void press(String text) throws Exception {
		fx(() -> button(screen(), text).fire());
	}

	void type(String id, String text) throws Exception {
		fx(() -> this.<TextField>node(id).setText(text));
	}

	String status() {
		return main.labelStatus.getText();
	}

	static boolean hasError(Node n) {
		return n.getStyleClass().contains("error");
	}

	/** A private field of the main controller, for what only a table cell's mouse handler reaches. */
	Object field(String name) throws Exception {
		Field f = MainViewController.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main);
	}

	/** Runs a handler that waits in a dialog; types the text (if any) into it and presses OK. */
	static void answer(Runnable handler, String text) throws Exception {
		answer(handler, text, ButtonType.OK);
	}

	static void answer(Runnable handler, String text, ButtonType button) throws Exception {
		fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
				.forEach(Window::hide));
		Platform.runLater(handler);
		await(() -> dialog() != null);
		fx(() -> {
			DialogPane p = dialog();
			if (text != null) {
				((TextField) p.lookup(".text-field")).setText(text);
			}
			((Button) p.lookupButton(button)).fire();
		});
	}

	/** The last dialog showing, or null. */
	static DialogPane dialog() {
		DialogPane d = null;
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p) {
				d = p;
			}
		}
		return d;
	}
}
