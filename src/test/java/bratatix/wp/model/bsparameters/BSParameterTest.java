/*
 * Checks that a BSParameter accepts only non-null values within its inclusive minimum and maximum
 * and shows "-" while unset, and that the copy constructor gives an object whose later value
 * changes leave the source unchanged.
 */
package bratatix.wp.model.bsparameters;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BSParameterTest {

	@Test
	void valueWithinMinMaxAndCopyIsIndependent() {
		BSParameter p = new BSParameter(3, "power", "", "RF", -10, 20, null);
		assertTrue(p.validateValue(-10L));
		assertTrue(p.validateValue(20L));
		assertFalse(p.validateValue(21L));
		assertFalse(p.validateValue(-11L));
		assertFalse(p.validateValue(null));
		assertEquals("-", p.getValueString());
		BSParameter copy = new BSParameter(p);
		copy.setValue(5L);
		assertEquals("5", copy.getValueString());
		assertEquals("-", p.getValueString());
	}
}
