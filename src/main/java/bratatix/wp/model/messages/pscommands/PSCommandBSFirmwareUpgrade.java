package bratatix.wp.model.messages.pscommands;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Sends a firmware file to the base station. Arguments: the file bytes.
 */
public class PSCommandBSFirmwareUpgrade extends PSCommand {

	public static final short CODE = 0x15;

	private final byte[] firmware;

	/**
	 * Reads the whole stream now; a read failure throws UncheckedIOException.
	 */
	public PSCommandBSFirmwareUpgrade(InputStream input, PSCommandDelegate delegate) {
		super(delegate, CODE, "Firmware upgrade");
		try {
			firmware = input.readAllBytes();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	protected byte[] getArguments() {
		return firmware;
	}

	@Override
	public String getContentString() {
		return firmware.length + " bytes";
	}
}
