package bratatix.utils;

/**
 * Hex printing and parsing of byte arrays.
 */
public class DatatypeConverter
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String printHexBinary(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Either case is read. An odd length or a non-hex digit throws IllegalArgumentException.
	 */
	public static byte[] parseHexBinary(String hex)
	{
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Hex text needs an even length: " + hex);
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex digit in: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
