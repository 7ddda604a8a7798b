/*
 * Runs the base-station link over a plain TCP socket. open() connects with a 5-second timeout and
 * starts two daemon threads. The reader splits the stream into length-prefixed frames and hands
 * each to bytesReceived. The writer drains the shared queue and writes each message with its
 * prefix. An I/O error in either thread goes through lost(), which reports at most one drop;
 * close() sets the closed flag first, so a drop it causes is not reported.
 */
package bratatix.wp.psconnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.util.ApplicationLogger;

/**
 * TCP connection. Each message on the stream is framed by its 4-byte little-endian length. A reader
 * and a writer thread run while the connection is open.
 */
public class SocketPSConnectionManager extends PSConnectionManager {

	private static final int CONNECT_TIMEOUT_MS = 5000;

	private Socket socket;
	private Thread writer;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	public SocketPSConnectionManager(String host, int port, MessageController messageController,
			LinkedBlockingQueue<PSMessage> queue) {
		super(host, port, messageController, queue);
	}

	@Override
	public void open() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		Thread reader = new Thread(() -> read(in), "PS reader");
		writer = new Thread(() -> write(out), "PS writer");
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	private void read(DataInputStream in) {
		try {
			while (true) {
				// The prefix is little-endian while readInt reads big-endian, so the bytes are
				// reversed: 05 00 00 00 becomes 5, and a 5-byte frame is read.
				byte[] bytes = new byte[Integer.reverseBytes(in.readInt())];
				in.readFully(bytes);
				bytesReceived(bytes);
			}
		} catch (IOException ex) {
			lost(ex);
		}
	}

	private void write(OutputStream out) {
		try {
			while (true) {
				byte[] bytes = nextBytesToSend();
				// Prefixes each message with its length in the little-endian form read() expects,
				// e.g. 5 is sent as 05 00 00 00.
				out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
				out.write(bytes);
				// Flushing after each message sends it at once instead of waiting for the buffer
				// to fill.
				out.flush();
			}
		} catch (IOException ex) {
			lost(ex);
		} catch (InterruptedException ex) {
			// closed
		}
	}

	/**
	 * The first thread to notice a drop not caused by close() reports it.
	 */
	private void lost(IOException ex) {
		if (closed.compareAndSet(false, true)) {
			ApplicationLogger.debug("Connection to " + host + ":" + port + " lost: " + ex);
			closeSocket();
			messageController.connectionLost(this);
		}
	}

	@Override
	public void close() {
		closed.set(true);
		closeSocket();
	}

	private void closeSocket() {
		if (writer != null) {
			// Interrupting ends the writer's wait in queue.take(); the reader ends when closing
			// the socket makes its blocking read throw.
			writer.interrupt();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
			ApplicationLogger.debug("Closing socket: " + ex);
		}
	}

	@Override
	public boolean isOpen() {
		return socket != null && socket.isConnected() && !closed.get();
	}
}
