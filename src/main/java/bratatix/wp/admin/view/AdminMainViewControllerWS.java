/*
 * Admin tool controller that reaches the base station over WebSocket; only the connection manager
 * it creates differs from its parent's.
 */
package bratatix.wp.admin.view;

import java.util.concurrent.LinkedBlockingQueue;

import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.psconnection.PSConnectionManager;
import bratatix.wp.psconnection.WebSocketPSConnectionManager;

/**
 * The admin config tool connected to the base station over WebSocket.
 */
public class AdminMainViewControllerWS extends AdminMainViewController {

	public AdminMainViewControllerWS(Stage stage, MessageController messageController,
			DevicesController devicesController) {
		super(stage, messageController, devicesController);
	}

	@Override
	public PSConnectionManager getNewPSConnectionManager(String host, int port) {
		// Each call makes a new manager with a fresh empty queue of its own and the inherited
		// message controller.
		return new WebSocketPSConnectionManager(host, port, messageController, new LinkedBlockingQueue<>());
	}
}
