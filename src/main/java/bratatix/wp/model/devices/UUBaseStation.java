package bratatix.wp.model.devices;

/**
 * Base station rules.
 */
public class UUBaseStation {

	/** Channels are numbered 0..10000, the range the SIB hop channels use (SIBViewController). */
	public static final short MAX_CHANNEL = 10000;

	public static boolean validateBaseChannel(short channel) {
		return channel >= 0 && channel <= MAX_CHANNEL;
	}
}
