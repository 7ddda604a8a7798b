package bratatix.wp.model.fpga;

import java.util.ArrayList;

/**
 * Source of the FPGA registers; getRegisters() loads them once.
 */
public abstract class FPGARegisterFactory {

	private ArrayList<FPGARegister> registers;

	public abstract ArrayList<FPGARegister> loadRegisters();

	public synchronized ArrayList<FPGARegister> getRegisters() {
		if (registers == null) {
			registers = loadRegisters();
		}
		return registers;
	}
}
