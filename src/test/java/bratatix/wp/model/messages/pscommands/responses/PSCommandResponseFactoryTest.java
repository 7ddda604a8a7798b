/*
 * Frames command responses byte by byte and checks what PSCommandResponseFactory parses from each.
 * parse puts an 18-byte little-endian header in front of a payload, and the factory chooses the
 * response class from the command code. A non-zero error code keeps that class but makes the
 * response unsuccessful. The SIB test feeds the arguments that PSCommandSetSIB0and1 writes
 * straight back as a read response, so the writer and the reader must agree on the layout.
 */
package bratatix.wp.model.messages.pscommands.responses;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.messages.pscommands.PSCommandSetSIB0and1;

class PSCommandResponseFactoryTest {

	static final String UUID = "00112233445566778899AABBCCDDEEFF";

	static PSCommandResponse parse(int code, int error, String payloadHex) {
		byte[] payload = DatatypeConverter.parseHexBinary(payloadHex.replace(" ", ""));
		// The header holds ints 10, the payload length and 1, then shorts for the command code,
		// the acknowledged id 7 and the error code: 4 + 4 + 4 + 2 + 2 + 2 = 18 bytes.
		byte[] data = ByteBuffer.allocate(18 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(10)
				.putInt(payload.length).putInt(1).putShort((short) code).putShort((short) 7)
				.putShort((short) error).put(payload).array();
		// The message id 3 and the type byte 0x84 are passed separately, so the data starts
		// directly with the header.
		return new PSCommandResponseFactory().createCommandResponseFromData(3, (byte) 0x84, data);
	}

	@Test
	void parsesEachResponsePayload() {
		PSCommandResponse r = parse(0x01, 0, "03");
		assertEquals(7, r.getMessageIDtoACK());
		assertTrue(r.isSuccess());
		assertEquals(3, ((PSCommandResponseRunMode) r).getMode());
		// FFFF is read unsigned, so the base channel is 65535 and not -1.
		assertEquals(65535, ((PSCommandResponseGetBaseChannel) parse(0x03, 0, "FFFF")).getBaseChannel());
		assertArrayEquals(new int[] { 10, 11 },
				((PSCommandResponseReadBlacklistedChannels) parse(0x07, 0, "0200 0A00 0B00")).getChannels());
		// The parameter id 5 comes first, and the eight bytes FE followed by seven FF make the
		// long -2.
		assertEquals(-2L, ((PSCommandResponseBSParameter) parse(0x08, 0, "0500 FEFFFFFFFFFFFFFF")).getValue());
		// The payload holds two groups: 0x0102, written 0201, with one device of status 02, and
		// group 3 with no devices.
		PSCommandResponseReadMulticastGroups g = (PSCommandResponseReadMulticastGroups) parse(0x0A, 0,
				"0200 0201 0100" + UUID + "02 0300 0000");
		assertEquals(UUID, DatatypeConverter.printHexBinary(g.getMulticastGroups().get(0x0102).get(0)));
		assertEquals((byte) 2, g.getDevicesStatusInMulticastGroups().get(0x0102).get(0));
		assertTrue(g.getMulticastGroups().get(3).isEmpty());
		// The UUID comes first, then a one-byte flag and then window and interval as ints, so
		// 3C000000 is 60 and FFFFFFFF is -1.
		PSCommandResponseGetScheduleTransfer s = (PSCommandResponseGetScheduleTransfer) parse(0x12, 0,
				UUID + "01 3C000000 FFFFFFFF");
		assertEquals(UUID, DatatypeConverter.printHexBinary(s.getDeviceUuid()));
		assertEquals(1, s.getFlag());
		assertEquals(60, s.getWindow());
		assertEquals(-1, s.getInterval());
		assertEquals(0, ((PSCommandResponseBSFirmwareUpgrade) parse(0x15, 0, "00")).getFirmwareUpgradeResult());
		// An empty payload leaves the upgrade result null instead of failing.
		assertNull(((PSCommandResponseBSFirmwareUpgrade) parse(0x15, 0, "")).getFirmwareUpgradeResult());
		// Code 0x09 gives back the base PSCommandResponse class itself.
		assertEquals(PSCommandResponse.class, parse(0x09, 0, "").getClass());
	}

	@Test
	void readSIBParsesWhatSetSIBWrites() throws Exception {
		UUSIB1 sib1 = new UUSIB1((short) 10, (short) 2, (short) 3, (short) 2, new short[] { 11, 12 });
		for (UUSIB1 s1 : new UUSIB1[] { sib1, null }) {
			// getBytes returns the whole command. Skipping the first 17 bytes (id 2, type 1, three
			// ints 12, one short 2) leaves only the SIB arguments.
			byte[] cmd = new PSCommandSetSIB0and1(null, new UUSIB0((short) 100, (short) -1, (short) 2, (short) 4, s1)).getBytes();
			UUSIB0 sib0 = ((PSCommandResponseReadSIB) parse(0x0E, 0,
					DatatypeConverter.printHexBinary(Arrays.copyOfRange(cmd, 17, cmd.length)))).getSib0();
			assertEquals(100, sib0.getFrame_duration());
			assertEquals(-1, sib0.getSib1_ind());
			assertEquals(4, sib0.getOdd_ra_mcs());
			assertEquals(s1 != null, sib0.isSib1_present());
			if (s1 != null) {
				assertEquals(2, sib0.getSib1().getHop_ch_spacing());
				assertArrayEquals(new short[] { 11, 12 }, sib0.getSib1().getHop_ch_list());
			}
		}
	}

	@Test
	void failedResponsesKeepErrorAndShortPayloadsFail() {
		PSCommandResponse failed = parse(0x03, 5, "");
		assertFalse(failed.isSuccess());
		assertEquals(5, failed.getErrorCode());
		assertEquals(PSCommandResponseGetBaseChannel.class, failed.getClass());
		// Code 3 needs a two-byte channel, so a single byte fails even though the error code is 0.
		assertThrows(IllegalArgumentException.class, () -> parse(0x03, 0, "01"));
		// Group 5 claims one device, but the UUID and status bytes are missing.
		assertThrows(IllegalArgumentException.class, () -> parse(0x0A, 0, "0100 0500 0100"));
		// Thirteen bytes are fewer than the 18-byte header, so the data is rejected.
		assertThrows(IllegalArgumentException.class,
				() -> new PSCommandResponseFactory().createCommandResponseFromData(1, (byte) 0x84, new byte[13]));
	}
}
