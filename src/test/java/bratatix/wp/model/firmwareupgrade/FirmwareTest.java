/*
 * Tests the firmware file checks and the upgrade error texts. Files are written to a JUnit
 * temporary directory. A file counts as valid when it starts with the BXFW header, and its
 * four-byte version is compared with the one supplied; a file holding only the header and version
 * is rejected, and so is a missing file.
 */
package bratatix.wp.model.firmwareupgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareTest {

	@TempDir
	Path dir;

	File file(String name, byte[] bytes) throws Exception {
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	@Test
	void validatesLayoutAndComparesVersion() throws Exception {
		File fw = file("fw.bin", new byte[] { 'B', 'X', 'F', 'W', 1, 2, (byte) 200, 0, 42 });
		assertTrue(BSFirmwareFileManager.validateFirmwareFile(fw, new byte[] { 1, 2, (byte) 200, 0 }).isValid());
		assertEquals(0, BSFirmwareFileManager.validateFirmwareFile(fw, new byte[] { 1, 2, (byte) 200, 0 }).getFileCompareResult());
		// Versions compare byte by byte from the first byte. {1,2,200,0} against {1,2,100,9} is
		// decided at the third byte, where 200 read unsigned is above 100, so the file is newer.
		// {1,3,0,0} is decided at the second byte, so the file is older.
		assertTrue(BSFirmwareFileManager.validateFirmwareFile(fw, new byte[] { 1, 2, 100, 9 }).getFileCompareResult() > 0);
		assertTrue(BSFirmwareFileManager.validateFirmwareFile(fw, new byte[] { 1, 3, 0, 0 }).getFileCompareResult() < 0);
		// A null current version makes any valid file count as newer.
		assertTrue(BSFirmwareFileManager.validateFirmwareFile(fw, null).getFileCompareResult() > 0);
		assertFalse(BSFirmwareFileManager.validateFirmwareFile(file("bad.bin", new byte[] { 'B', 'X', 'F', 'X', 1, 2, 3, 4, 5 }), null).isValid());
		assertFalse(BSFirmwareFileManager.validateFirmwareFile(file("short.bin", new byte[] { 'B', 'X', 'F', 'W', 1, 2, 3, 4 }), null).isValid());
		// A file that does not exist gives an invalid result rather than an exception.
		assertFalse(BSFirmwareFileManager.validateFirmwareFile(dir.resolve("missing.bin").toFile(), null).isValid());
	}

	@Test
	void errorTexts() {
		assertEquals("Unknown", FirmwareUpgradeStatus.getErrorForCode(null));
		assertEquals("Unknown", FirmwareUpgradeStatus.getErrorForCode(99));
		assertEquals("Invalid firmware file", FirmwareUpgradeStatus.getErrorForCode(1));
	}
}
