/*
 * Feeds hex strings through PSMessageFactory.createMessageFromBytes and checks three things: the
 * class chosen, the fields parsed, and, for rows marked true, that getBytes gives the same bytes
 * back. Each message starts with a two-byte little-endian message id, 5 throughout, followed by a
 * type byte; the rest is specific to the type and little-endian. Input that is too short fails
 * with BufferUnderflowException before the type byte, and with IllegalArgumentException inside the
 * type-specific parsers. Discovery is the exception: it falls back to a base id of -1.
 */
package bratatix.wp.model.messages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;

class PSMessageFactoryTest {

	static final String UUID = "00112233445566778899AABBCCDDEEFF";

	/**
	 * The spaces in the hex strings only make them easier to read, and they are removed before
	 * parsing.
	 */
	static PSMessage parse(String hex) {
		return PSMessageFactory.createMessageFromBytes(DatatypeConverter.parseHexBinary(hex.replace(" ", "")));
	}

	@Test
	void buildsEveryTypeAndRoundTrips() throws Exception {
		// hex message, expected class, whether getBytes() gives the same bytes back
		Object[][] table = {
			{ "0500 00 01", PSMessageAuthenticated.class, true },
			{ "0500 06 3412", PSAckMessage.class, true },
			{ "0500 07 6869", PSLogMessage.class, true },
			{ "0500 08 3412 0201", DownlinkAcknowledgement.class, true },
			{ "0500 0B 3412 0700", PSNakMessage.class, false },
			{ "0500 0E 6869", PSHardwareInfo.class, true },
			{ "0500 7F 0900", PSMessageDiscovery.class, true },
			{ "0500 32 0102", PSGenericMessage.class, true },
			{ "0500 05 01 0200 02", PSMessageDeviceStatus.class, true },
			{ "0500 0D 18000000 0A000000 01000000" + UUID + "05000000 00000000 1000 2A000000", PSPong.class, true },
			{ "0500 0C 04000000 00000000 01000000 0100 00 0900 0100" + UUID + "02", PSMulticastNotification.class, true },
			{ "0500 84 0A000000 01000000 01000000 0100 0700 0000 03", PSCommandResponseRunMode.class, true },
			{ "0500 01 0700 0100 02" + UUID + "ABCD", PSUplink.class, false },
			{ "0500 0A 22000000 02000000 01000000 07000000 00000000 0100 0200 A6FF" + UUID + "ABCD", PSUplink.class, false },
			{ "0500 09 04000000 07000000 01000000 7B2261223A317D", PSMessageJson.class, false },
		};
		// Rows marked false are checked only for class and message id.
		for (Object[] row : table) {
			PSMessage m = parse((String) row[0]);
			assertEquals(row[1], m.getClass(), (String) row[0]);
			assertEquals(5, m.getMessageId());
			if ((Boolean) row[2]) {
				assertEquals(((String) row[0]).replace(" ", ""), DatatypeConverter.printHexBinary(m.getBytes()));
			}
		}
		assertTrue(((PSMessageAuthenticated) parse(table[0][0] + "")).isAuthenticated());
		// The third byte is the type, and the payload byte decides the flag: 00 reads as not
		// authenticated, while 01 in the first row reads as authenticated.
		assertFalse(((PSMessageAuthenticated) parse("050000 00")).isAuthenticated());
		// The payload 3412 is little-endian, so the acknowledged message id is 0x1234.
		assertEquals(0x1234, ((PSAckMessage) parse("0500 06 3412")).getMessageIDtoACK());
		assertEquals("hi", ((PSLogMessage) parse("0500 07 6869")).getMessage());
		assertEquals(9, ((PSMessageDiscovery) parse("0500 7F 0900")).getBaseId());
		DownlinkAcknowledgement ack = (DownlinkAcknowledgement) parse("0500 08 3412 0201");
		assertEquals(0x1234, ack.getMessageIDtoACK());
		assertEquals(2, ack.getStatus());
		assertTrue(ack.getTargetExists());
		// In the type 0x0A uplink, -90 comes from the little-endian short A6FF, which is 0xFFA6.
		// The trailing ABCD is the application data, printed back as hex.
		PSUplink v10 = (PSUplink) parse((String) table[13][0]);
		assertEquals(-90, v10.getRssi());
		assertEquals("ABCD", v10.getApplicationDataString());
		// The JSON library returns the number stored under the key a as a Long, so the comparison
		// needs 1L.
		assertEquals(1L, ((PSMessageJson) parse((String) table[14][0])).getJsonObject().get("a"));
		PSMulticastNotification n = (PSMulticastNotification) parse((String) table[10][0]);
		// The notification maps group 9, written 0900, to its device list and to a parallel list
		// of status bytes, with one entry in each.
		assertEquals(UUID, DatatypeConverter.printHexBinary(n.getMulticastGroups().get(9).get(0)));
		assertEquals((byte) 2, n.getDevicesStatusInMulticastGroups().get(9).get(0));
	}

	@Test
	void multicastNotificationReadsTwoByteGroupCount() {
		// Builds a notification with 257 groups, one more than a single byte can count, each with
		// zero devices. The body is three little-endian ints, a short group count, one byte, and
		// then a two-byte id and a two-byte device count per group. The second int, 1031, equals
		// the 2 + 1 + 257 × 4 bytes that follow the 12-byte header.
		ByteBuffer b = ByteBuffer.allocate(15 + 257 * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(4).putInt(3 + 257 * 4).putInt(1).putShort((short) 257).put((byte) 0);
		for (int g = 0; g < 257; g++) {
			b.putShort((short) g).putShort((short) 0);
		}
		assertEquals(257, new PSMulticastNotification(1, b.array()).getMulticastGroups().size());
	}

	@Test
	void rejectsShortData() {
		// Two bytes hold only the message id, so reading the type byte runs past the end of the
		// buffer.
		assertThrows(BufferUnderflowException.class, () -> parse("0500"));
		// Each of these is one field short: half an acknowledged id, a DownlinkAcknowledgement
		// missing its last byte, a NAK with no further field, a response that stops after its
		// first int, and a response that declares a five-byte payload but carries one byte.
		for (String hex : new String[] { "0500 06 34", "0500 08 341202", "0500 0B 3412", "0500 84 0A000000",
				"0500 84 0A000000 05000000 01000000 0100 0700 0000 03" }) {
			assertThrows(IllegalArgumentException.class, () -> parse(hex), hex);
		}
		// A discovery message with no payload is accepted and reports base id -1.
		assertEquals(-1, ((PSMessageDiscovery) parse("0500 7F")).getBaseId());
	}

	@Test
	void namesDownlinkStatus() {
		assertEquals("Pending", DownlinkAcknowledgement.getNameForStatus(null));
		assertEquals("OK", DownlinkAcknowledgement.getNameForStatus(0));
		assertEquals("No target", DownlinkAcknowledgement.getNameForStatus(2));
		// Codes without a name are reported as "Error" followed by the number, and null is
		// reported as Pending.
		assertEquals("Error 9", DownlinkAcknowledgement.getNameForStatus(9));
	}

	@Test
	void downlinkATDataOnlyForValidCommands() {
		// Surrounding spaces are dropped and the command part is upper-cased, while the argument
		// after = keeps its case.
		assertArrayEquals("AT+CREG=ab".getBytes(), PSDownlinkATCommand.createDownlinkATData(" at+creg=ab "));
		for (String ok : new String[] { "AT", "at+x?", "AT+X=?", "AT+LOGMASK" }) {
			assertNotNull(PSDownlinkATCommand.createDownlinkATData(ok), ok);
		}
		// A null result marks a rejected command. Rejected here are empty text, text without the
		// AT prefix, a bare AT+, an = with nothing after it, a name not introduced by +, and text
		// after ?.
		for (String bad : new String[] { "", "hello", "AT+", "AT+X=", "ATX", "AT+X?1" }) {
			assertNull(PSDownlinkATCommand.createDownlinkATData(bad), bad);
		}
	}
}
