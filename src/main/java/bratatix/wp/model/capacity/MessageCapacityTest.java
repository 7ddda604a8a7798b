package bratatix.wp.model.capacity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSDownlink;

/**
 * A downlink capacity test: while running (on its own thread) it sends a downlink of dataSize bytes
 * to its end device every interval ms, until stopped or until total downlinks are sent (null or 0:
 * no limit). Channel i sends on endpoint i + 1 (no channel, -1: endpoint 0). The numbered channels
 * 0 and 1 start each payload with the capacity-test header of UplinkCapacitySample (sequence
 * number, then payload length), so they need at least 5 bytes; the others send zeros.
 */
public class MessageCapacityTest implements Runnable {

	public static String[] CHANNEL_NAMES = { "Endpoint 1 (numbered)", "Endpoint 2 (numbered)", "Endpoint 3",
			"Endpoint 4" };

	private final int interval;
	private final int dataSize;
	private final UUEndDevice endDevice;
	private final int channel;
	private final MessageController messageController;
	private final Integer total;
	private final AtomicLong counter = new AtomicLong();
	private volatile boolean running = false;
	private volatile Thread thread;

	public MessageCapacityTest(int interval, int dataSize, UUEndDevice endDevice, int channel,
			MessageController messageController, Integer total) {
		this.interval = interval;
		this.dataSize = dataSize;
		this.endDevice = endDevice;
		this.channel = channel;
		this.messageController = messageController;
		this.total = total;
	}

	@Override
	public void run() {
		thread = Thread.currentThread();
		running = true;
		try {
			while (running && (total == null || total <= 0 || counter.get() < total)) {
				ByteBuffer payload = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);
				if (channel == 0 || channel == 1) {
					payload.putInt((int) counter.get()).put((byte) dataSize);
				}
				messageController.sendMessage(new PSDownlink(payload.array(), endDevice.getUuid(), channel + 1));
				counter.incrementAndGet();
				Thread.sleep(interval);
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			running = false;
		}
	}

	public void stop() {
		running = false;
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public UUEndDevice getEndDevice() {
		return endDevice;
	}

	public Integer getDataSize() {
		return dataSize;
	}

	/**
	 * The channel index, -1 for none.
	 */
	public int getChannel() {
		return channel;
	}

	public String getChannelName() {
		return channel >= 0 && channel < CHANNEL_NAMES.length ? CHANNEL_NAMES[channel] : "-";
	}

	/**
	 * The interval in ms.
	 */
	public Integer getFrequencyCol() {
		return interval;
	}

	public Integer getTotal() {
		return total;
	}

	public Long getCounter() {
		return counter.get();
	}
}
