/*
 * Checks the bytes that PSCommand subclasses produce: the whole message from getBytes for one
 * command, and the argument block from getArguments for many, all little-endian. It also checks
 * that PSCommandFPGAReadRegisters fills its values only from a successful response and clears them
 * again when a failed one arrives.
 */
package bratatix.wp.model.messages.pscommands;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;

class PSCommandBytesTest {

	static final String UUID = "00112233445566778899AABBCCDDEEFF";
	static final byte[] UUID_BYTES = DatatypeConverter.parseHexBinary(UUID);

	/**
	 * Compares the arguments as upper-case hex, with the spaces removed from the expected text.
	 */
	static void assertArgs(String hex, PSCommand command) {
		assertEquals(hex.replace(" ", ""), DatatypeConverter.printHexBinary(command.getArguments()));
	}

	@Test
	void wholeMessageHasCommandHeader() throws Exception {
		PSCommand cmd = new PSCommandSetBaseChannel((short) 300, null);
		byte[] bytes = cmd.getBytes();
		// The first two bytes are the message id, low byte first. The expected bytes end with
		// 2C01, which is the channel 300 as a little-endian short.
		assertEquals(cmd.getMessageId(), (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
		assertEquals("04 06000000 02000000 01000000 0200 2C01".replace(" ", ""),
				DatatypeConverter.printHexBinary(bytes).substring(4));
	}

	@Test
	void writesArgumentLayouts() {
		assertArgs("0105", new PSCommandRunMode(null, (byte) 1, 5));
		BSParameter p = new BSParameter(3, "n", "d", "c", -5, 5, -1L);
		// A one-byte flag comes first, then parameter id 3 as a short, then the value as eight
		// bytes, so -1 becomes all FF. With flag 0 the value goes out as zeros even though the
		// parameter holds -1.
		assertArgs("01 0300 FFFFFFFFFFFFFFFF", new PSCommandParameter(null, p, (byte) 1));
		assertArgs("00 0300 0000000000000000", new PSCommandParameter(null, p, (byte) 0));
		// A short count comes first, then each channel as a short, so 258 becomes 0201. An empty
		// array gives only the zero count.
		assertArgs("0200 0100 0201", new PSCommandBlacklistChannels(new int[] { 1, 258 }, null));
		assertArgs("0000", new PSCommandRemoveBlacklistChannel(new int[0], null));
		// The number of groups comes first, then group id 5, the device count 1 and the 16 UUID
		// bytes.
		assertArgs("0100 0500 0100" + UUID, new PSCommandAddDevicesToMulticastGroup(Map.of(5, List.of(UUID_BYTES)), null));
		assertArgs("01" + UUID + "3412 7856", new PSCommandMCSSetting(null, (byte) 1, UUID_BYTES, (short) 0x1234, (short) 0x5678));
		assertArgs("00" + UUID, new PSCommandMCSSetting(null, (byte) 0, UUID_BYTES));
		assertArgs(UUID + "2000", new PSCommandPingEndDevice(null, UUID_BYTES, 32));
		// The double 1.5 is written as its eight IEEE 754 bytes, low byte first.
		assertArgs("0700 000000000000F83F", new PSCommandSDRSet(null, 7, 1.5));
		assertArgs("0100 10000000 44332211", new PSCommandFPGAWriteRegisters(null, Map.of(0x10, 0x11223344)));
		assertArgs("616263", new PSCommandBSFirmwareUpgrade(new ByteArrayInputStream("abc".getBytes()), null));
		assertArgs("41542B583F", new PSCommandATCommand("AT+X?", null));
		assertArgs("", new PSCommandReadSIB(null));
		// The ints go out in a different order from the constructor: 10 and 20 first, then -1.
		// Next come "/", "u" and "g", each as a short length followed by its characters, and
		// finally the content length as an int and the content bytes.
		assertArgs("0A000000 14000000 FFFFFFFF 0100 2F 0100 75 0100 67 02000000 0102",
				new PSCommandPutFileEx(null, "/", "u", "g", -1, 10, 20, new byte[] { 1, 2 }));
	}

	@Test
	void writesSIBWithAndWithoutSIB1() {
		UUSIB1 sib1 = new UUSIB1((short) 10, (short) 2, (short) 3, (short) 2, new short[] { 11, 12 });
		// The four SIB0 values come first as shorts. Then a byte of 01 or 00 says whether SIB1
		// follows. With SIB1, its four shorts come next and then its hop list entries.
		assertArgs("6400 FFFF 0200 0400 01 0A00 0200 0300 0200 0B00 0C00",
				new PSCommandSetSIB0and1(null, new UUSIB0((short) 100, (short) -1, (short) 2, (short) 4, sib1)));
		assertArgs("6400 FFFF 0200 0400 00",
				new PSCommandSetSIB0and1(null, new UUSIB0((short) 100, (short) -1, (short) 2, (short) 4, null)));
	}

	@Test
	void fpgaReadParsesValuesFromResponse() {
		PSCommandFPGAReadRegisters cmd = new PSCommandFPGAReadRegisters(null, new int[] { 1, 2 });
		assertArgs("0200 01000000 02000000", cmd);
		assertNull(cmd.getValues());
		// The response payload is a count of 2 followed by id and value ints. FFFFFFFF reads back
		// as -1, and the map keeps the ids in the order they were read.
		cmd.receiveResponse(new PSCommandResponse(9, DatatypeConverter.parseHexBinary(
				"0A000000 12000000 01000000 1800 0100 0000 0200 01000000 FFFFFFFF 02000000 05000000".replace(" ", ""))));
		Map<Integer, Integer> expected = new LinkedHashMap<>();
		expected.put(1, -1);
		expected.put(2, 5);
		assertEquals(expected, cmd.getValues());
		// A response built from only the command's id and 3 does not fill the values, and
		// getValues becomes null again.
		cmd.receiveResponse(new PSCommandResponse(cmd.getMessageId(), 3));
		assertNull(cmd.getValues());
	}
}
