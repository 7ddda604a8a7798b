/*
 * Lists the registers from the current user's FPGA register factory, each as a header label
 * followed by one loaded row view per field, and keeps the rows' controllers per register. Reading
 * sends every register address; on success each register and its rows are set from the returned
 * 32-bit value on the FX thread. Writing first validates every row, then sends each register's
 * composed 32-bit value keyed by address. doReloadView does nothing, so shown values change only
 * through reads.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAReadRegisters;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAWriteRegisters;

/**
 * The FPGA registers of the user's register factory, a row per field; read from and written to
 * the base station.
 */
public class FPGAViewController extends BaseViewController implements PSCommandDelegate {

	@FXML private Pane registersContainer;

	private List<FPGARegister> registers;
	/**
	 * A LinkedHashMap keeps the registers in list order, so reads update them in that order.
	 */
	private Map<FPGARegister, List<FPGARegisterFieldController>> fieldControllers = new LinkedHashMap<>();

	public FPGAViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}

	public void initialize() {
		registers = UserManager.getInstance().getFpgaRegisterFactory().getRegisters();
		for (FPGARegister register : registers) {
			// Address 4, for example, is shown as "Register 0x00000004".
			registersContainer.getChildren().add(new Label(String.format("Register 0x%08X", register.getAddress())));
			List<FPGARegisterFieldController> controllers = new ArrayList<>();
			for (FPGARegisterField field : register.getFields()) {
				FPGARegisterFieldController vc = new FPGARegisterFieldController(field);
				// Each field gets its own loader and controller, so every row is an independent
				// view bound to its own field.
				FXMLLoader loader = new FXMLLoader(getClass().getResource("FPGARegisterFieldView.fxml"));
				loader.setController(vc);
				try {
					registersContainer.getChildren().add(loader.load());
				} catch (IOException e) {
					// A view that fails to load is rethrown unchecked, which stops initialize.
					throw new UncheckedIOException(e);
				}
				controllers.add(vc);
			}
			fieldControllers.put(register, controllers);
		}
	}

	@Override
	public void doReloadView() {
		// Values change only on a read, which shows them.
	}

	public void btnReadPressed() {
		// The read asks for every register's address, in list order.
		sendCommandAndUpdateStatusBar(new PSCommandFPGAReadRegisters(this,
				registers.stream().mapToInt(FPGARegister::getAddress).toArray()));
	}

	/**
	 * Sends every register composed from its fields; nothing if a field's input is invalid.
	 */
	public void btnWritePressed() {
		boolean valid = true;
		for (List<FPGARegisterFieldController> controllers : fieldControllers.values()) {
			for (FPGARegisterFieldController vc : controllers) {
				// The &= keeps the loop going after an invalid row, so every row is validated and
				// marked, not only the first bad one.
				valid &= vc.validateInput(true);
			}
		}
		if (!valid) {
			displayErrorMessage("Invalid value", "Some field values are not valid hexadecimal values for their width");
			return;
		}
		Map<Integer, Integer> values = new LinkedHashMap<>();
		// Each register composes its own 32-bit value from its fields; the map keeps addresses in
		// list order.
		for (FPGARegister register : registers) {
			values.put(register.getAddress(), register.get32BitValue());
		}
		sendCommandAndUpdateStatusBar(new PSCommandFPGAWriteRegisters(this, values));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		if (!setStatusBarCommandResult(command)) {
			return;
		}
		if (command instanceof PSCommandFPGAReadRegisters) {
			Map<Integer, Integer> values = ((PSCommandFPGAReadRegisters) command).getValues();
			// Posted to the FX thread because the answer arrives on the connection's thread and
			// the rows are controls.
			Platform.runLater(() -> fieldControllers.forEach((register, controllers) -> {
				Integer value = values.get(register.getAddress());
				// A register missing from the answer keeps its shown values.
				if (value != null) {
					// The register sets read-only fields too, which the rows then show.
					register.setFrom32Bit(value);
					controllers.forEach(vc -> vc.setFrom32Bit(value));
				}
			}));
		}
	}
}
