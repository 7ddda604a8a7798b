package bratatix.wp.psconnection.auth;

import java.nio.charset.StandardCharsets;
import java.util.List;

import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAReadRegisters;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAWriteRegisters;
import bratatix.wp.model.messages.pscommands.PSCommandSDRSet;

/**
 * The default user: every command but those of the admin screens (FPGA registers, SDR parameters,
 * AT commands).
 */
public class PSAuth {

	private static final List<Class<?>> ADMIN_COMMANDS = List.of(PSCommandFPGAReadRegisters.class,
			PSCommandFPGAWriteRegisters.class, PSCommandSDRSet.class, PSCommandATCommand.class);

	public boolean isCommandAvailable(Class<?> command) {
		return !ADMIN_COMMANDS.contains(command);
	}

	/**
	 * What the tool sends to authenticate.
	 */
	public byte[] getAuthData() {
		return "user".getBytes(StandardCharsets.UTF_8);
	}
}
