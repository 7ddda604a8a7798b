/*
 * Reads typed values from a JSON object, returning null when the key is absent. Integers are read
 * as Long and narrowed when needed.
 */
package bratatix.utils;

import org.json.simple.JSONObject;

public class JsonUtils
{

	public static byte[] getByteArr(JSONObject json, String key)
	{
		Object obj = json.get(key);

		// The value must be a hex string, which is converted to its bytes.
		if (obj != null) { return DatatypeConverter.parseHexBinary((String) obj); }
		return null;
	}

	public static Object getIfExists(JSONObject json, String key)
	{
		if (json.containsKey(key)) { return json.get(key); }
		return null;
	}

	public static Integer getIntIfExists(JSONObject json, String key)
	{
		Long l = (Long) getIfExists(json, key);
		if (l != null) { return l.intValue(); }
		return null;
	}

	public static Long getLongIfExists(JSONObject json, String key)
	{
		return (Long) getIfExists(json, key);
	}
	
	public static Byte getByteIfExists(JSONObject json, String key)
	{
		Long l = (Long) getIfExists(json, key);
		// Keeps only the low eight bits, so 300 becomes 44.
		if (l != null) { return l.byteValue(); }
		return null;
	}

}
