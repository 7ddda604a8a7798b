/*
 * Decodes a type 9 message whose little-endian header gives a header size, a payload size and a
 * protocol version, and keeps only the payload bytes. getJsonObject parses those bytes as a JSON
 * object again on each call.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 
 * Message of type 09
 * 
 * Message structure:
 * 4B Header size
 * 4B Payload size
 * 4B Protocol version
 * xxB String with json object (variable size)
 * 
 *
 */


public class PSMessageJson extends PSMessage {

	
	private int protocolVersion;
	
	private static final int BYTES_FOR_HEADER_SIZE=4;
	private static final int BYTES_FOR_PAYLOAD_SIZE=4;
	
	
	
	public PSMessageJson(int messageId, byte[] data) {
		super(messageId, 0, data, (byte) 9);
		
		try {

			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			// read header
			int headerSize=buffer.getInt();
			int payloadSize=buffer.getInt();
			protocolVersion=buffer.getInt();
			
			// This check only bounds the allocation; a payload that runs past the end still fails
			// in the read below.
			if (payloadSize < 0 || payloadSize > buffer.capacity()) {
				throw new IllegalArgumentException("Invalid payload size");
			}
			
			this.data=new byte[payloadSize];
			
			// headerSize counts the bytes after the two size fields, so the payload starts at
			// headerSize + 8. With a 4-byte header holding only the protocol version, it begins at
			// offset 12.
			buffer.position(headerSize + BYTES_FOR_HEADER_SIZE + BYTES_FOR_PAYLOAD_SIZE);
			buffer.get(this.data);
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
		
		
	}

	
	
	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return null;
	}
	

	
	/**
	 * @return the json
	 */
	public JSONObject getJsonObject() {
		
		
		JSONParser jsonParser=new JSONParser();
		JSONObject root = null;
		// Decoded with the platform default charset.
		String jsonStr = new String(data);
		
		try {
			
			// Returns null when the text is not valid JSON or its top level is not an object,
			// because the cast failure is caught too.
			root = (JSONObject)jsonParser.parse(jsonStr);    		
    		
			
		} catch (Exception ie) {
			System.err.println("Error parsing JSON message");
		}
		
		return root;
	}

}
