package bratatix.wp.model.messages;

/**
 * Base for messages that answer another message, keeping the id being acknowledged.
 */
public abstract class PSMessageResponse extends PSMessage {
	
	protected int messageIDtoACK;

	
	public PSMessageResponse() {}

	/**
	 * 
	 * @param messageIDtoACK
	 * @param typeCode
	 * 
	 * Constructor useful to create from outside PS Messages which are Responses of other types of Messages. 
	 * 
	 */
	public PSMessageResponse(int messageIDtoACK, byte typeCode) {
		// Responses built locally carry no data of their own.
		super(-1, new byte[0], typeCode);
		
		this.messageIDtoACK=messageIDtoACK;
	}


	/**
	 * @return the messageIDtoACK
	 */
	public int getMessageIDtoACK() {
		return messageIDtoACK;
	}

	
	
	
}
