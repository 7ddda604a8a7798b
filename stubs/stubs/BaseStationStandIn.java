/*
 * A stand-in for the base station device, for running and testing the tools on loopback. It is
 * not part of the tools (it uses none of their classes): an independent peer speaking their
 * protocol on 127.0.0.1 only. This class is the transport: TCP, each message framed
 * by a 4-byte little-endian length, and UDP discovery (type 127) on the same port number;
 * BaseStationLogic handles the messages.
 *
 * Run: BaseStationStandIn [TCP port, default 7979] [uplinks file]
 *  or: BaseStationStandIn --ws [WebSocket port, default 8887] [uplinks file]   (WebSocketStandIn)
 *
 * Uplinks file: its end devices and their uplinks, one a line (empty lines and # lines skipped):
 *   <end-device uuid, 32 hex digits> <payload hex> <period, e.g. 5s or 500ms | reply:<hex prefix>>
 * A period line is sent that often while a tool is connected; a reply line each time a downlink
 * to that device arrives whose payload starts with the prefix. Each listed device's status is
 * sent on connect, before its uplinks. Example: stubs/uplinks/example.txt.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseStationStandIn {

	private final int port;
	private final BaseStationLogic logic;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private DatagramSocket discovery;

	/** Port 0 picks a free one; uplinksFile may be null (no end devices). */
	public BaseStationStandIn(int port, Path uplinksFile) throws IOException {
		this.port = port;
		logic = new BaseStationLogic(uplinksFile);
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("--ws")) {
			new WebSocketStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 8887,
					args.length > 2 ? Path.of(args[2]) : null).start();
			Thread.currentThread().join();
		}
		BaseStationStandIn standIn = new BaseStationStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7979,
				args.length > 1 ? Path.of(args[1]) : null);
		standIn.start();
		System.out.println("Base-station stand-in on 127.0.0.1:" + standIn.getPort() + " (TCP and UDP discovery), "
				+ standIn.logic.devices.size() + " end devices. Ctrl+C stops it.");
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(port, 50, loopback);
		discovery = new DatagramSocket(server.getLocalPort(), loopback);
		daemon(this::accept);
		daemon(this::discover);
	}

	public void stop() {
		close(server);
		close(discovery);
		connections.forEach(BaseStationStandIn::close);
		logic.stop();
	}

	public int getPort() {
		return server == null ? port : server.getLocalPort();
	}

	/** A kept setting, or null (keys: BaseStationLogic.get). */
	public String get(String key) {
		return logic.get(key);
	}

	/** The file assembled from the fragments sent to this path, or null. */
	public byte[] getFile(String path) {
		return logic.getFile(path);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				connections.add(socket);
				daemon(() -> serve(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		BaseStationLogic.Session session = null;
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			session = logic.open(new BaseStationLogic.Peer() {
				@Override
				public void send(byte[] message) {
					synchronized (out) {
						try {
							out.write(BaseStationLogic.le(4).putInt(message.length).array());
							out.write(message);
							out.flush();
						} catch (IOException e) {
							close();
						}
					}
				}

				@Override
				public void close() {
					BaseStationStandIn.close(socket);
				}
			});
			while (true) {
				int length = Integer.reverseBytes(in.readInt());
				if (length < 0 || length > 1 << 24) {
					return; // framing lost
				}
				byte[] message = new byte[length];
				in.readFully(message);
				session.receive(message);
			}
		} catch (IOException e) {
			// the tool closed the connection
		} finally {
			connections.remove(socket);
			if (session != null) {
				session.close();
			}
		}
	}

	/** Answers each discovery datagram (type 127) to its sender with the 2-byte base id. */
	private void discover() {
		byte[] buffer = new byte[1500];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				discovery.receive(packet);
				if (packet.getLength() >= 3 && buffer[2] == 127) {
					byte[] answer = { buffer[0], buffer[1], 127, (byte) BaseStationLogic.BASE_ID,
							(byte) (BaseStationLogic.BASE_ID >> 8) };
					discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "base-station stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
