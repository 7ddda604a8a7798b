package bratatix.wp.model.fpga;

import java.util.ArrayList;
import java.util.List;

/**
 * A 32-bit FPGA register at an address, split into bit fields.
 */
public class FPGARegister {

	private final int address;
	private final List<FPGARegisterField> fields = new ArrayList<>();

	public FPGARegister(int address) {
		this.address = address;
	}

	public int getAddress() { return address; }
	public List<FPGARegisterField> getFields() { return fields; }

	public void addField(FPGARegisterField field) {
		fields.add(field);
	}

	/**
	 * The fields' values, each put at its bits.
	 */
	public int get32BitValue() {
		int value = 0;
		for (FPGARegisterField field : fields) {
			value |= (field.getValue() & field.getMask()) << field.getLsb();
		}
		return value;
	}

	/**
	 * Sets every field from its bits of the register value.
	 */
	public void setFrom32Bit(int value) {
		for (FPGARegisterField field : fields) {
			field.setFrom32Bit(value);
		}
	}
}
