package bratatix.wp.controller;

import bratatix.wp.admin.model.fpga.AdminFPGARegisterFactory;
import bratatix.wp.admin.model.sdr.AdminSDRParameterFactory;
import bratatix.wp.model.fpga.FPGARegisterFactory;
import bratatix.wp.model.sdr.SDRParameterFactory;
import bratatix.wp.psconnection.auth.PSAuth;

/**
 * The user the tool runs as: its PSAuth (which commands it may send, and how it authenticates) and
 * the factories of the admin screens, AdminMain's until a program sets others.
 */
public class UserManager {

	private static final UserManager INSTANCE = new UserManager();

	private PSAuth psAuth = new PSAuth();
	private FPGARegisterFactory fpgaRegisterFactory = new AdminFPGARegisterFactory();
	private SDRParameterFactory sdrParameterFactory = new AdminSDRParameterFactory();

	private UserManager() {
	}

	public static UserManager getInstance() {
		return INSTANCE;
	}

	public synchronized PSAuth getPsAuth() {
		return psAuth;
	}

	public synchronized void setPsAuth(PSAuth psAuth) {
		this.psAuth = psAuth;
	}

	public synchronized FPGARegisterFactory getFpgaRegisterFactory() {
		return fpgaRegisterFactory;
	}

	public synchronized void setFpgaRegisterFactory(FPGARegisterFactory fpgaRegisterFactory) {
		this.fpgaRegisterFactory = fpgaRegisterFactory;
	}

	public synchronized SDRParameterFactory getSdrParameterFactory() {
		return sdrParameterFactory;
	}

	public synchronized void setSdrParameterFactory(SDRParameterFactory sdrParameterFactory) {
		this.sdrParameterFactory = sdrParameterFactory;
	}
}
