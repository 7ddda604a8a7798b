package bratatix.wp.model.firmwareupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Checks base station firmware files. Layout: 4-byte magic "BXFW", 4-byte version (as the
 * base station reports it, compared byte by byte, unsigned, first byte most significant), then
 * the image (at least one byte).
 */
public class BSFirmwareFileManager {

	public static final byte[] MAGIC = "BXFW".getBytes(StandardCharsets.US_ASCII);
	public static final int HEADER_SIZE = 8;

	/**
	 * Invalid if the file cannot be read or has not the layout. The compare result is <0, 0 or >0
	 * as the file's version is older than, the same as or newer than currentVersion (newer when
	 * currentVersion is null).
	 */
	public static BSFirmwareFileValidationResult validateFirmwareFile(File file, byte[] currentVersion) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (bytes.length <= HEADER_SIZE || !Arrays.equals(bytes, 0, 4, MAGIC, 0, 4)) {
				return new BSFirmwareFileValidationResult(false, 0);
			}
			return new BSFirmwareFileValidationResult(true,
					Arrays.compareUnsigned(Arrays.copyOfRange(bytes, 4, HEADER_SIZE), currentVersion));
		} catch (IOException e) {
			return new BSFirmwareFileValidationResult(false, 0);
		}
	}
}
