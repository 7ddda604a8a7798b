package bratatix.wp.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import bratatix.FxTest;
import bratatix.wp.admin.view.AdminMainViewControllerWS;
import bratatix.wp.controller.ConnectionObserver;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.PSConnectionManager;
import stubs.WebSocketStandIn;

class WebSocketControllersTest {

	@Test
	void adminWebSocketControllerConnectsAuthenticatesAndGetsAResponse() throws Exception {
		FxTest.start();
		WebSocketStandIn standIn = new WebSocketStandIn(0, null);
		standIn.startAndWait();
		try {
			DevicesController dc = new DevicesController();
			MessageController mc = new MessageController(dc);
			// A connection failure completes the future with false, so the assertion fails at once
			// instead of waiting out the five seconds.
			CompletableFuture<Boolean> authenticated = new CompletableFuture<>();
			mc.addConnectionObserver(new ConnectionObserver() {
				@Override
				public void connectionFailed(PSConnectionErrorCode errorCode) {
					authenticated.complete(false);
				}

				@Override
				public void authenticationFinished(boolean autheticated) {
					authenticated.complete(autheticated);
				}
			});
			// Built on the FX thread because the controller takes a new Stage.
			PSConnectionManager manager = FxTest.onFx(() -> new AdminMainViewControllerWS(new Stage(), mc, dc)
					.getNewPSConnectionManager("127.0.0.1", standIn.getPort()));
			mc.connect("127.0.0.1", standIn.getPort(), manager);
			assertTrue(authenticated.get(5, TimeUnit.SECONDS));

			// Each answer call waits for its reply, so the set is done before the query is sent.
			answer(mc, "AT+NAME=ws");
			assertEquals("+NAME: ws", answer(mc, "AT+NAME?"));
			mc.disconnect();
		} finally {
			standIn.stopServer();
		}
	}

	/** Sends the command and returns its answer's text, null if it failed. */
	private static String answer(MessageController mc, String atCommand) throws Exception {
		CompletableFuture<PSCommand> answered = new CompletableFuture<>();
		mc.sendMessage(new PSCommandATCommand(atCommand, answered::complete));
		PSCommand done = answered.get(5, TimeUnit.SECONDS);
		// A failed response gives null, which makes the equality check fail; the payload is
		// decoded with the platform charset and trimmed.
		return done.getResponse().isSuccess() ? new String(done.getResponse().getPayload()).trim() : null;
	}
}
