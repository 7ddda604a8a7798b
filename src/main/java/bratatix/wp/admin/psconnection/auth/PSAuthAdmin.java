/*
 * Grants every command and sends a fixed UTF-8 byte string as its authentication data.
 */
package bratatix.wp.admin.psconnection.auth;

import java.nio.charset.StandardCharsets;

import bratatix.wp.psconnection.auth.PSAuth;

/**
 * Administrator: every command.
 */
public class PSAuthAdmin extends PSAuth {

	@Override
	public boolean isCommandAvailable(Class<?> command) {
		return true;
	}

	@Override
	public byte[] getAuthData() {
		return "admin".getBytes(StandardCharsets.UTF_8);
	}
}
