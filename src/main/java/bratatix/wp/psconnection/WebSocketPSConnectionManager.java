/*
 * Carries the base-station link as binary frames over the java_websocket client. open() builds the
 * client, whose callbacks pass binary frames to bytesReceived and report a close through
 * connectionLost. It waits for the handshake and only then starts the writer thread, which drains
 * the shared queue. close() and onClose share the closed flag, so a drop is reported at most once
 * and a close() call is not reported as a loss.
 */
package bratatix.wp.psconnection;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.util.ApplicationLogger;

/**
 * WebSocket connection to ws://host:port. Each message is one binary frame; a writer thread sends
 * the queued messages in order.
 */
public class WebSocketPSConnectionManager extends PSConnectionManager {

	private WebSocketClient client;
	private Thread writer;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	public WebSocketPSConnectionManager(String host, int port, MessageController messageController,
			LinkedBlockingQueue<PSMessage> queue) {
		super(host, port, messageController, queue);
	}

	@Override
	public void open() throws IOException {
		// The writer is created before the client so that onClose, which may run during a failed
		// connect, never finds it null.
		writer = new Thread(this::write, "PS WebSocket writer");
		writer.setDaemon(true);
		client = new WebSocketClient(URI.create("ws://" + host + ":" + port)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
				ApplicationLogger.debug("Text frame ignored: " + message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] message = new byte[bytes.remaining()];
				bytes.get(message);
				bytesReceived(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// compareAndSet lets only the first of close() and this callback act; after
				// close() this callback does nothing.
				if (closed.compareAndSet(false, true)) {
					writer.interrupt();
					messageController.connectionLost(WebSocketPSConnectionManager.this);
				}
			}

			@Override
			public void onError(Exception ex) {
				ApplicationLogger.debug("WebSocket error: " + ex);
			}
		};
		try {
			// connectBlocking returns false when the handshake fails; the writer is then never
			// started, and queued messages stay in the queue.
			if (!client.connectBlocking()) {
				throw new IOException("Can't open ws://" + host + ":" + port);
			}
		} catch (InterruptedException ex) {
			throw new IOException(ex);
		}
		// Starting the writer only after the handshake keeps send() from being called on a client
		// that isn't open yet.
		writer.start();
	}

	private void write() {
		try {
			while (true) {
				client.send(nextBytesToSend());
			}
		} catch (InterruptedException ex) {
			// closed
		} catch (RuntimeException ex) {
			// A send error, for example on a client that has since closed, ends the writer for
			// good; only onClose reports the loss.
			ApplicationLogger.debug("WebSocket send failed: " + ex);
		}
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			writer.interrupt();
			client.close();
		}
	}

	@Override
	public boolean isOpen() {
		return client != null && client.isOpen() && !closed.get();
	}
}
