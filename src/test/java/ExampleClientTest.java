/*
 * Checks that a WebSocket client can connect to a local echo server, close, reconnect on the same
 * object and get each sent text back on both connections. The anonymous subclass copies every
 * received message into a queue, so the test thread can wait up to five seconds for each echo.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.WebSocketStandIn;

class ExampleClientTest {

	@Test
	void reconnectCycleGetsEachEcho() throws Exception {
		// Port 0 lets the server pick a free port, read back with getPort.
		WebSocketStandIn standIn = new WebSocketStandIn(0, null);
		standIn.startAndWait();
		LinkedBlockingQueue<String> echoes = new LinkedBlockingQueue<>();
		try {
			ExampleClient client = new ExampleClient(new URI("ws://127.0.0.1:" + standIn.getPort())) {
				@Override
				public void onMessage(String message) {
					super.onMessage(message);
					echoes.add(message);
				}
			};
			assertTrue(client.connectBlocking());
			client.send("hi");
			// poll returns null after the timeout, so a missing echo fails the assertion.
			assertEquals("hi", echoes.poll(5, TimeUnit.SECONDS));
			client.closeBlocking();
			// The same client object connects again after closeBlocking.
			assertTrue(client.reconnectBlocking());
			client.send("it's");
			assertEquals("it's", echoes.poll(5, TimeUnit.SECONDS));
			client.closeBlocking();
		} finally {
			// The server is stopped even when an assertion fails.
			standIn.stopServer();
		}
	}
}
