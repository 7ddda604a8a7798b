package bratatix.wp.controller;

import bratatix.wp.psconnection.PSConnectionErrorCode;

/**
 * Told by MessageController how a connection to the base station goes.
 */
public interface ConnectionObserver {

	/**
	 * The connection could not be made, the base station did not answer the authentication in
	 * time, or an established connection dropped.
	 */
	public void connectionFailed(PSConnectionErrorCode errorCode);

	/**
	 * The base station's answer to the authentication; false also when the link dropped before it.
	 */
	public void authenticationFinished(boolean authenticated);
}
