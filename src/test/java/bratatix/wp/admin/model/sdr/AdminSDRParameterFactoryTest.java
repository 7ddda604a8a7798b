/*
 * Checks that AdminSDRParameterFactory reads its parameters once and that each parameter's type
 * sets which strings validateValue accepts. The list is keyed by id and then probed at its bounds:
 * a double with no lower bound, an unsigned byte, an unsigned 32-bit value with no maximum set,
 * and a signed int.
 */
package bratatix.wp.admin.model.sdr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import bratatix.wp.model.sdr.SDRParameter;

class AdminSDRParameterFactoryTest {

	@Test
	void loadsConfigOnceWithTypedRanges() {
		AdminSDRParameterFactory factory = new AdminSDRParameterFactory();
		List<SDRParameter> list = factory.getSDRParameters();
		// assertSame rather than assertEquals: the second call must return the very same list
		// object, not a freshly loaded copy.
		assertSame(list, factory.getSDRParameters());
		// Collectors.toMap throws on a duplicate key, so building this map also proves the six ids
		// are distinct.
		Map<Integer, SDRParameter> p = list.stream().collect(Collectors.toMap(SDRParameter::getId, Function.identity()));
		assertEquals(6, p.size());
		assertEquals(List.of("tx", "tx", "rx_in", "rx_in", "rx_out", "rx_out"),
				list.stream().map(SDRParameter::getCategory).toList());
		// double without min: no lower bound (was Double.MIN_VALUE, refusing 0 and negatives)
		assertTrue(p.get(5).validateValue("-3.5"));
		assertTrue(p.get(5).validateValue("0"));
		assertFalse(p.get(5).validateValue("20.5"));
		assertEquals("868.0", p.get(1).getValueString());
		assertFalse(p.get(1).validateValue("abc"));
		// uint8: 0..max, integers only
		assertEquals("0", p.get(2).getMinStr());
		assertTrue(p.get(2).validateValue("60"));
		assertFalse(p.get(2).validateValue("61"));
		assertFalse(p.get(2).validateValue("1.5"));
		// uint_32 without max: up to 2^32 - 1
		assertEquals("4294967295", p.get(3).getMaxStr());
		assertTrue(p.get(3).validateValue("4294967295"));
		assertFalse(p.get(3).validateValue("4294967296"));
		assertFalse(p.get(3).validateValue("999"));
		// int: signed
		assertTrue(p.get(4).validateValue("-5000"));
		assertFalse(p.get(4).validateValue("-5001"));
	}
}
