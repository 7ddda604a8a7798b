/*
 * Main window whose connection goes over WebSocket: each call to getNewPSConnectionManager builds
 * a new WebSocketPSConnectionManager for the given host and port, passing it the message
 * controller and a fresh unbounded LinkedBlockingQueue.
 */
package bratatix.wp.view;

import java.util.concurrent.LinkedBlockingQueue;

import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.psconnection.PSConnectionManager;
import bratatix.wp.psconnection.WebSocketPSConnectionManager;

/**
 * The config tool connected to the base station over WebSocket.
 */
public class MainViewControllerWS extends MainViewController {

	public MainViewControllerWS(Stage primaryStage, MessageController mc, DevicesController dc) {
		super(primaryStage, mc, dc);
	}

	@Override
	public PSConnectionManager getNewPSConnectionManager(String host, int port) {
		return new WebSocketPSConnectionManager(host, port, messageController, new LinkedBlockingQueue<>());
	}
}
