package bratatix.wp.model.sdr;

import java.util.ArrayList;

/**
 * Source of the SDR parameters; getSDRParameters() loads them once.
 */
public abstract class SDRParameterFactory {

	private ArrayList<SDRParameter> parameters;

	public abstract ArrayList<SDRParameter> loadSDRParameters();

	public synchronized ArrayList<SDRParameter> getSDRParameters() {
		if (parameters == null) {
			parameters = loadSDRParameters();
		}
		return parameters;
	}
}
