package bratatix.wp.model.messages.pscommands.responses;

/**
 * Payload: result(1, 0 = installed).
 */
public class PSCommandResponseBSFirmwareUpgrade extends PSCommandResponse {

	public PSCommandResponseBSFirmwareUpgrade(int messageId, byte[] data) {
		super(messageId, data);
	}

	/**
	 * The upgrade's result code; null when the payload has none.
	 */
	public Integer getFirmwareUpgradeResult() {
		return payload.length > 0 ? 0xFF & payload[0] : null;
	}
}
