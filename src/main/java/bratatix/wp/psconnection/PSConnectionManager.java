package bratatix.wp.psconnection;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.MessageFormatException;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageFactory;
import bratatix.wp.util.ApplicationLogger;

/**
 * One connection to a base station. Messages to send wait in the queue and are written in order;
 * each received message goes to the MessageController's messageReceived, and a link that drops
 * without close() to its connectionLost.
 */
public abstract class PSConnectionManager {

	protected final String host;
	protected final int port;
	protected final MessageController messageController;
	protected final LinkedBlockingQueue<PSMessage> queue;

	public PSConnectionManager(String host, int port, MessageController messageController,
			LinkedBlockingQueue<PSMessage> queue) {
		this.host = host;
		this.port = port;
		this.messageController = messageController;
		this.queue = queue;
	}

	/**
	 * Connects; blocks until the link is up or fails.
	 */
	public abstract void open() throws IOException;

	public abstract void close();

	public abstract boolean isOpen();

	public void sendMessage(PSMessage message) {
		queue.add(message);
	}

	/**
	 * The wire bytes of the next queued message; waits for one. A message that has no wire form
	 * is logged and skipped.
	 */
	protected byte[] nextBytesToSend() throws InterruptedException {
		while (true) {
			PSMessage message = queue.take();
			try {
				return message.getBytes();
			} catch (MessageFormatException ex) {
				ApplicationLogger.debug("Not sending message " + message.getMessageId() + ": " + ex);
			}
		}
	}

	/**
	 * Passes one received message on. A message that can't be parsed is logged and skipped.
	 */
	protected void bytesReceived(byte[] bytes) {
		PSMessage message;
		try {
			message = PSMessageFactory.createMessageFromBytes(bytes);
		} catch (RuntimeException ex) {
			ApplicationLogger.debug("Skipping a message that can't be parsed: " + ex);
			return;
		}
		messageController.messageReceived(message);
	}
}
