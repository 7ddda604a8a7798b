package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;

/**
 * Reads FPGA registers. Arguments: count(2), addresses(4 each). The response payload is
 * count(2), then per register address(4), value(4).
 */
public class PSCommandFPGAReadRegisters extends PSCommand {

	public static final short CODE = 0x18;

	private final int[] addresses;

	public PSCommandFPGAReadRegisters(PSCommandDelegate delegate, int[] addresses) {
		super(delegate, CODE, "Read FPGA registers");
		this.addresses = addresses;
	}

	@Override
	protected byte[] getArguments() {
		ByteBuffer buffer = arguments(2 + 4 * addresses.length).putShort((short) addresses.length);
		for (int a : addresses) {
			buffer.putInt(a);
		}
		return buffer.array();
	}

	@Override
	public String getContentString() {
		return "Addresses " + Arrays.toString(addresses);
	}

	/**
	 * Address to value, in the response's order; null without a successful response. A payload
	 * shorter than its count throws BufferUnderflowException.
	 */
	public Map<Integer, Integer> getValues() {
		PSCommandResponse response = getResponse();
		if (response == null || !response.isSuccess()) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(response.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
		Map<Integer, Integer> values = new LinkedHashMap<>();
		for (int i = 0xFFFF & buffer.getShort(); i > 0; i--) {
			values.put(buffer.getInt(), buffer.getInt());
		}
		return values;
	}
}
