package bratatix.wp.ami.model;

/**
 * A test step that connects the tool to the base station (nothing when already connected).
 */
public class AmiBSConnect extends AMIMessage {

	public AmiBSConnect() {
		super(null, Direction.out);
	}

	@Override
	public String toString() {
		return "connect to the base station";
	}
}
