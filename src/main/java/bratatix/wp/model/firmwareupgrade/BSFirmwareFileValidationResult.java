package bratatix.wp.model.firmwareupgrade;

/**
 * Outcome of BSFirmwareFileManager.validateFirmwareFile.
 */
public class BSFirmwareFileValidationResult {

	private final boolean valid;
	private final int fileCompareResult;

	public BSFirmwareFileValidationResult(boolean valid, int fileCompareResult) {
		this.valid = valid;
		this.fileCompareResult = fileCompareResult;
	}

	public boolean isValid() { return valid; }

	/**
	 * <0 older than the running firmware, 0 the same, >0 newer.
	 */
	public int getFileCompareResult() { return fileCompareResult; }
}
