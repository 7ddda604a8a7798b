/*
 * Tests the input history of a text field and several view helpers on a JavaFX toolkit started
 * once for the class. Each check runs inside fx, which posts to the FX thread and blocks until it
 * ends, so an assertion failing there comes back from task.get as an exception and fails the test.
 */
package bratatix.utils.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;

import bratatix.FxTest;
import org.junit.jupiter.api.Test;

class FxUtilsTest {

	@BeforeAll
	static void startFx() {
		FxTest.start();
	}

	/** Runs r on the FX thread after everything posted before it. */
	static void fx(Runnable r) throws Exception {
		FutureTask<Void> task = new FutureTask<>(r, null);
		Platform.runLater(task);
		// get has no timeout, so a hung FX thread blocks the test.
		task.get();
	}

	static void key(TextField field, KeyCode code) {
		// Only a KEY_PRESSED event, with no modifiers and empty character and text.
		field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	@Test
	void historyBrowsesNewestFirst() throws Exception {
		fx(() -> {
			TextField field = new TextField();
			InputHistoryHandler h = new InputHistoryHandler(field);
			h.addCommandToHistory("a");
			h.addCommandToHistory("b");
			// UP from no position shows the newest entry "b"; two more UPs stop at the oldest "a";
			// DOWN returns to "b", and DOWN past the newest empties the field.
			key(field, KeyCode.UP);
			assertEquals("b", field.getText());
			key(field, KeyCode.UP);
			key(field, KeyCode.UP);
			assertEquals("a", field.getText());
			key(field, KeyCode.DOWN);
			assertEquals("b", field.getText());
			key(field, KeyCode.DOWN);
			assertEquals("", field.getText());
			key(field, KeyCode.UP);
			// After resetPosition the next UP starts at the newest entry again.
			h.resetPosition();
			key(field, KeyCode.UP);
			assertEquals("b", field.getText());
		});
	}

	@Test
	void viewUtils() throws Exception {
		ProgressBar bar = new ProgressBar();
		fx(() -> {
			Pane pane = new Pane();
			ViewUtils.clipChildren(pane, 8);
			// The clip follows the pane's size, so a width of 100 and arcs from the radius 8 are
			// expected.
			pane.resize(100, 50);
			Rectangle clip = (Rectangle) pane.getClip();
			assertEquals(100, clip.getWidth());
			assertEquals(8, clip.getArcWidth());
			// Three extension filters are expected, the first containing the lowercase "*.jpg".
			assertEquals(3, ViewUtils.getImageFileChooser().getExtensionFilters().size());
			// lowercase names too, for choosers that match case
			assertTrue(ViewUtils.getImageFileChooser().getExtensionFilters().get(0).getExtensions().contains("*.jpg"));
		});
		// 3 of 4 gives 0.75 and a total of 0 gives 0; the update is called from the test thread
		// and read through fx, so the read runs on the FX thread after anything the call posted.
		ViewUtils.updateProgressBar(bar, 3, 4);
		fx(() -> assertEquals(0.75, bar.getProgress()));
		ViewUtils.updateProgressBar(bar, 3, 0);
		fx(() -> assertEquals(0, bar.getProgress()));
	}
}
