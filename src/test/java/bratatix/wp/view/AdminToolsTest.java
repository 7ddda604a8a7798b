/*
 * Drives the two admin programs through ToolDriver against a base station whose state t.bs
 * exposes. AdminMain is checked on its FPGA register, SDR and AT command screens; TPAdminMain is
 * checked on Discover and the same screens. OrderAnnotation runs the @Order(1) TPAdminMain test
 * first and the unannotated test after it, because TPAdminMain needs the UserManager factories as
 * they are before AdminMain's setup has run. Each test stops its driver in finally, so the next
 * test can start its own.
 */
package bratatix.wp.view;

import static bratatix.wp.view.ToolDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import bratatix.FxTest;
import bratatix.wp.admin.AdminMain;
import bratatix.wp.admin.TPAdminMain;

/** AdminMain and TPAdminMain against the stand-in: the admin screens, and Discover. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminToolsTest {

	/** Reach the programs' own user setup, which their mains run before launch. */
	static class Admin extends AdminMain {
		static void setUp() {
			setUpUserManager();
		}
	}

	/**
	 * Gives the TPAdminMain test the same access to that program's user setup.
	 */
	static class TP extends TPAdminMain {
		static void setUp() {
			setUpUserManager();
		}
	}

	@Test
	void fpgaSdrAndAtCommands() throws Exception {
		Admin.setUp();
		ToolDriver t = new ToolDriver(new AdminMain());
		try {
			MainViewController m = t.main;
			assertTrue(m.inputPort.isVisible());

			// rows: VERSION (r), TX_ENABLE, TX_GAIN (bits 7..1), RX_GAIN, PLL_LOCKED (r), RX_OVERFLOW (r)
			fx(m::fpgaButtonPressed);
			// The lookup runs on the FX thread through FxTest.onFx, and the row order is the one
			// in the comment above, so index 2 is TX_GAIN.
			List<TextField> rows = FxTest.onFx(() -> {
				List<TextField> l = new ArrayList<>();
				t.screen().lookupAll("#inputValue").forEach(n -> l.add((TextField) n));
				return l;
			});
			assertEquals(6, rows.size());
			TextField gain = rows.get(2);
			fx(() -> gain.setText("2A"));
			t.press("Write");
			// TX_GAIN sits in bits 7..1, so 0x2A is shifted left by one to 0x54. The other bits, 1
			// and 0x20 << 8, are expected unchanged, which gives 1 | 0x54 | 0x2000 = 8277 in
			// register 4.
			await(() -> String.valueOf(1 | 0x2A << 1 | 0x20 << 8).equals(t.bs.get("fpga.4")));
			// Register 0 is expected to stay at 65536 after the write.
			assertEquals("65536", t.bs.get("fpga.0"));
			// FF does not fit the seven bits of bits 7..1, so the field gets the error
			// pseudo-class. Read then brings back 2A and removes the mark.
			fx(() -> gain.setText("FF"));
			t.press("Write");
			PseudoClass error = PseudoClass.getPseudoClass("error");
			assertTrue(gain.getPseudoClassStates().contains(error));
			t.press("Read");
			await(() -> gain.getText().equals("2A") && !gain.getPseudoClassStates().contains(error));
			assertEquals(String.valueOf(1 | 0x2A << 1 | 0x20 << 8), t.bs.get("fpga.4"));

			// the first row: TX frequency, 400..1000 MHz
			fx(m::sdrButtonPressed);
			TextField frequency = t.get("input");
			// 2000 is above the 400..1000 MHz range, so the field is flagged. 915.5 must then
			// reach sdr.1 and the row's value label.
			fx(() -> {
				frequency.setText("2000");
				button(frequency.getParent(), "Set").fire();
			});
			assertTrue(hasError(frequency));
			fx(() -> {
				frequency.setText("915.5");
				button(frequency.getParent(), "Set").fire();
			});
			await(() -> "915.5".equals(t.bs.get("sdr.1"))
					&& ((Label) frequency.getParent().lookup("#labelValue")).getText().contains("915.5"));

			fx(m::buttonAtCommandPressed);
			TextField command = t.get("inputCommand");
			TextArea terminal = t.get("textArea");
			// "hello" is flagged because it has no AT prefix, while the two AT commands are sent
			// in turn. The query's reply in the terminal shows that the set took effect.
			for (String c : new String[] { "hello", "AT+NAME=t4", "AT+NAME?" }) {
				fx(() -> {
					command.setText(c);
					command.fireEvent(new ActionEvent());
				});
				assertEquals(c.equals("hello"), hasError(command));
			}
			await(() -> terminal.getText().contains("+NAME: t4"));
			assertEquals("t4", t.bs.get("AT+NAME"));
		} finally {
			t.stop();
		}
	}

	/** First, before AdminMain's setup has run: TPAdminMain keeps the factories UserManager holds. */
	@Test
	@Order(1)
	void tpAdminMainFindsTheStandInWithDiscover() throws Exception {
		// Runs TPAdminMain's own user setup before its driver starts.
		TP.setUp();
		ToolDriver t = new ToolDriver(new TPAdminMain());
		try {
			MainViewController m = t.main;
			assertEquals("Bratatix TP Admin Config Tool", ((Stage) t.scene.getWindow()).getTitle());
			fx(m::connectionButtonPressed);
			// The connection button drops the running session, so Discover starts from the
			// disconnected state.
			await(() -> m.labelConnectionStatus.getText().equals("Disconnected"));
			fx(() -> m.inputHost.setText(""));
			// With the host field emptied, Discover has to find the base station by itself,
			// connect, and fill the host field.
			answer(m::discoverBSPressed, null);
			await(() -> m.labelConnectionStatus.getText().equals("Connected") && !m.inputHost.getText().isEmpty());
			// AdminMain's FPGA registers (6 fields) and SDR parameters (6)
			fx(m::fpgaButtonPressed);
			assertEquals(6, FxTest.onFx(() -> t.screen().lookupAll("#inputValue").size()));
			fx(m::sdrButtonPressed);
			assertEquals(6, FxTest.onFx(() -> t.screen().lookupAll("#input").size()));
			fx(m::buttonAtCommandPressed);
			// An AT command sent from this program must reach t.bs in the same way as in
			// AdminMain.
			fx(() -> {
				TextField command = t.node("inputCommand");
				command.setText("AT+MODE=tp");
				command.fireEvent(new ActionEvent());
			});
			await(() -> "tp".equals(t.bs.get("AT+MODE")));
		} finally {
			t.stop();
		}
	}
}
