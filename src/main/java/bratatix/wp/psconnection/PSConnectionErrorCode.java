package bratatix.wp.psconnection;

/**
 * Why a connection to the base station failed.
 */
public enum PSConnectionErrorCode {
	CONNECTION_REFUSED, CONNECTION_LOST, AUTHENTICATION_TIMEOUT
}
