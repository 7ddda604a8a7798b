/*
 * Keeps a view reloaded on the JavaFX thread while it is shown. onShow starts a chain in which
 * each tick calls reloadView and then schedules the next tick on a new daemon Timer; onHide stops
 * the chain. The delay and an on/off switch are static, so all views share them.
 */
package bratatix.wp.view;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

public abstract class RefreshableViewController {
	
	public static final int DEFAULT_REFRESH_FREQUENCY = 200;
	private Timer timeOutTimerTimer;
	private static int refreshFrequency = DEFAULT_REFRESH_FREQUENCY;
	private static Object refreshFrequencyLock = new Object();
	private static AtomicBoolean refreshEnabled = new AtomicBoolean(true);
	
	private AtomicBoolean isRefreshing = new AtomicBoolean(false);
	/**
	 * Between onShow and onHide; a tick that runs after onHide schedules no further tick.
	 */
	private boolean shown = false;
	
	public abstract void doReloadView();
	
	/**
	 * The flag is set before queuing and cleared only after doReloadView runs, so calls made while
	 * a reload is pending add no second reload.
	 */
	public final void reloadView() {
		
		if (!isRefreshing.get()) {
			isRefreshing.set(true);
			
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					doReloadView();
					isRefreshing.set(false);
				}
			});
		}
	}	

	private synchronized void reloadAndSetTimer() {
		if (!shown) {
			return;
		}
		
		if(refreshEnabled.get()) {
			reloadView();
		}
		
		TimerTask reloadTask = new TimerTask() {
			@Override
			public void run() {
				reloadAndSetTimer();
			}
		};
		
		if(timeOutTimerTimer != null) {
			timeOutTimerTimer.cancel();
		}
		
		timeOutTimerTimer = new Timer(true);
		
		synchronized (refreshFrequencyLock) {
			// Timer.schedule takes a delay in milliseconds, so the default of 200 gives about five
			// reloads a second. A tick with refresh disabled still schedules the next one, so
			// enabling refresh again takes effect without a new onShow.
			timeOutTimerTimer.schedule(reloadTask, refreshFrequency);
		}
	}

	public synchronized void onShow() {
		shown = true;
		reloadAndSetTimer();
	}

	public synchronized void onHide() {
		shown = false;
		if(timeOutTimerTimer != null) {
			timeOutTimerTimer.cancel();
		}
	}
	
	public static int getRefreshFrequency() {
		return refreshFrequency;
	}

	public static void setRefreshFrequency(int freq) {
		synchronized (refreshFrequencyLock) {
			refreshFrequency = freq;
		}
	}

	public static void setRefreshEnabled(boolean enable) {
		refreshEnabled.set(enable);
	}
}
