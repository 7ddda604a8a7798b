/*
 * Tests that the admin register factory loads its configuration once, returning the same list on
 * later calls, and checks the loaded register addresses, a read-only field's default, the second
 * register's field count and writability, and its composed value.
 */
package bratatix.wp.admin.model.fpga;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;

class AdminFPGARegisterFactoryTest {

	@Test
	void loadsConfigOnce() {
		AdminFPGARegisterFactory factory = new AdminFPGARegisterFactory();
		List<FPGARegister> registers = factory.getRegisters();
		// assertSame shows the second call returns the very list of the first, not a new load.
		assertSame(registers, factory.getRegisters());
		assertEquals(List.of(0, 4, 8), registers.stream().map(FPGARegister::getAddress).toList());
		FPGARegisterField version = registers.get(0).getFields().get(0);
		assertEquals(0x10000, version.getDefaultValue());
		assertFalse(version.isWritable());
		FPGARegister control = registers.get(1);
		assertEquals(3, control.getFields().size());
		assertTrue(control.getFields().get(1).isWritable());
		assertEquals(0x10, control.getFields().get(1).getValue());
		// The second register's fields, the second holding 0x10, compose to 0x2021 as one 32-bit
		// value.
		assertEquals(0x2021, control.get32BitValue());
	}
}
