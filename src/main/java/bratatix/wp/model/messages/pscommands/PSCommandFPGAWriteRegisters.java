/*
 * Builds a command that writes FPGA register values, taken as an address-to-value map; the map's
 * iteration order sets the order in which pairs are written and shown.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Writes FPGA registers. Arguments: count(2), then per register address(4), value(4).
 */
public class PSCommandFPGAWriteRegisters extends PSCommand {

	public static final short CODE = 0x1A;

	private final Map<Integer, Integer> values;

	public PSCommandFPGAWriteRegisters(PSCommandDelegate delegate, Map<Integer, Integer> values) {
		super(delegate, CODE, "Write FPGA registers");
		this.values = values;
	}

	@Override
	protected byte[] getArguments() {
		// There are eight bytes per entry after the two-byte count, so one register gives a
		// 10-byte argument array.
		ByteBuffer buffer = arguments(2 + 8 * values.size()).putShort((short) values.size());
		values.forEach((address, value) -> buffer.putInt(address).putInt(value));
		return buffer.array();
	}

	@Override
	public String getContentString() {
		StringBuilder sb = new StringBuilder();
		// Shows each pair as eight-digit hex, so address 0x10 with value 0xFF shows as
		// 00000010=000000FF.
		values.forEach((a, v) -> sb.append(sb.length() > 0 ? ", " : "").append(String.format("%08X=%08X", a, v)));
		return sb.toString();
	}
}
