/*
 * Checks that FPGARegisterFields, each given by inclusive high and low bit positions, take their
 * bits from a 32-bit register value and write changes back into it, and that a field accepts only
 * values that fit its width.
 */
package bratatix.wp.model.fpga;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FPGARegisterTest {

	@Test
	void fieldsSplitAndComposeTheRegister() {
		FPGARegister r = new FPGARegister(4);
		FPGARegisterField low = new FPGARegisterField(r, "low", (short) 3, (short) 0, 0, 0, "", true);
		FPGARegisterField mid = new FPGARegisterField(r, "mid", (short) 11, (short) 4, 0, 0, "", true);
		FPGARegisterField top = new FPGARegisterField(r, "top", (short) 31, (short) 31, 0, 0, "", false);
		r.addField(low);
		r.addField(mid);
		r.addField(top);
		// 0x80000ABC gives bits 3..0 = 0xC, bits 11..4 = 0xAB and bit 31 = 1. Setting mid to 0x12
		// replaces only bits 11..4, which gives 0x8000012C.
		r.setFrom32Bit(0x80000ABC);
		assertEquals(0xC, low.getValue());
		assertEquals(0xAB, mid.getValue());
		assertEquals(1, top.getValue());
		assertEquals(0x80000ABC, r.get32BitValue());
		mid.setValue(0x12);
		assertEquals(0x8000012C, r.get32BitValue());
	}

	@Test
	void valueMustFitTheFieldWidth() {
		FPGARegisterField mid = new FPGARegisterField(null, "mid", (short) 11, (short) 4, 0, 0, "", true);
		assertTrue(mid.validateValue(0xFF));
		assertFalse(mid.validateValue(0x100));
		assertFalse(mid.validateValue(-1));
		FPGARegisterField whole = new FPGARegisterField(null, "all", (short) 31, (short) 0, 0, 0, "", true);
		// A 32-bit field treats -1 as all ones, so -1 passes validation and reads back as -1. The
		// eight-bit field rejects it.
		assertTrue(whole.validateValue(-1));
		whole.setFrom32Bit(0xFFFFFFFF);
		assertEquals(-1, whole.getValue());
	}
}
