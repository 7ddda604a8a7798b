package bratatix.wp.admin.psconnection.auth;

import java.nio.charset.StandardCharsets;

/**
 * Administrator of TPAdminMain: every command, with its own authentication.
 */
public class TPPSAuthAdmin extends PSAuthAdmin {

	@Override
	public byte[] getAuthData() {
		return "tp".getBytes(StandardCharsets.UTF_8);
	}
}
