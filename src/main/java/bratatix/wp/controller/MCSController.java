package bratatix.wp.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.devices.mcs.MCSSetting;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandMCSSetting;
import bratatix.wp.model.messages.pscommands.PSCommandMCSValue;

/**
 * Stores the MCS settings and values that the base station reports onto their end devices. Both
 * responses start with the device's 16-byte uuid.
 */
public class MCSController {

	private final DevicesController devicesController;

	public MCSController(DevicesController devicesController) {
		this.devicesController = devicesController;
	}

	/**
	 * Payload: uuid, ulMcs(1), dlMcs(1).
	 */
	public void processMCSValuesCommandResponse(PSCommandMCSValue command) {
		ByteBuffer buffer = payload(command);
		UUEndDevice ed = device(buffer);
		ed.setMcsValues(buffer.get(), buffer.get());
	}

	/**
	 * Payload: uuid, ulFlags(2), dlFlags(2).
	 */
	public void processMCSCommandResponse(PSCommandMCSSetting command) {
		ByteBuffer buffer = payload(command);
		UUEndDevice ed = device(buffer);
		ed.setMCSSetting(new MCSSetting(buffer.getShort(), buffer.getShort()));
	}

	private static ByteBuffer payload(PSCommand command) {
		return ByteBuffer.wrap(command.getResponse().getPayload()).order(ByteOrder.LITTLE_ENDIAN);
	}

	private UUEndDevice device(ByteBuffer buffer) {
		byte[] uuid = new byte[16];
		buffer.get(uuid);
		return devicesController.device(uuid);
	}
}
