package bratatix;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Shared JavaFX start (headless under Monocle, as surefire sets it) and waits for the tests.
 */
public class FxTest {

	/** Starts the FX toolkit once for the whole test run; closing a window doesn't end it. */
	public static void start() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the call on the FX thread after everything posted before it, and returns its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits up to timeoutMs for the condition, checking it on the FX thread; false if it never holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			if (onFx(condition::getAsBoolean)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
