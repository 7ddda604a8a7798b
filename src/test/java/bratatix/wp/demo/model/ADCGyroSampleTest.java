/*
 * Checks ADCGyroSample.getSampleFromUplink on one fixed 15-byte payload. It yields seven values
 * and a UUID printed from the uplink's 16-byte target, and it returns null when the first byte
 * differs or the payload is one byte shorter or longer.
 */
package bratatix.wp.demo.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.messages.PSUplink;

class ADCGyroSampleTest {

	static ADCGyroSample parse(String payload) {
		return ADCGyroSample.getSampleFromUplink(new PSUplink(1, DatatypeConverter.parseHexBinary(payload), new byte[16], (short) 1));
	}

	@Test
	void readsOnlyTheADCGyroLayout() {
		ADCGyroSample s = parse("30FFFF2003B603E40C0C00FBFFD503");
		assertEquals("00000000000000000000000000000000", s.getUuid());
		assertArrayEquals(new double[] { 65535, 800, 950, 3300, 12, -5, 981 }, new double[] { s.getADC1(), s.getADC2(),
				s.getADC3(), s.getADC4(), s.getGyroX(), s.getGyroY(), s.getGyroZ() });
		assertNull(parse("31FFFF2003B603E40C0C00FBFFD503"), "type byte");
		assertNull(parse("30FFFF2003B603E40C0C00FBFFD5"), "short");
		assertNull(parse("30FFFF2003B603E40C0C00FBFFD50300"), "long");
	}
}
