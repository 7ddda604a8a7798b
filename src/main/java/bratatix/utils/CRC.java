package bratatix.utils;

/**
 * CRC algos
 * 
 */
public class CRC
{

	/**
	 * Byte-wise CRC-16 with polynomial 0x1021, start value 0xFFFF and no final XOR.
	 */
	public static short crc16(byte[] data)
	{
		int crc = 0xFFFF;

		int length = data.length;
		int i = 0;
		while (length-- > 0)
		{
			// Masking with 0xFF drops the sign extension of negative bytes.
			int x = (crc >>> 8 ^ data[i++]) & 0xFF;
			x ^= x >>> 4;
			crc = ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) & 0xFFFF;
		}

		// Returned as a signed short; mask with 0xFFFF to read it as 0..65535.
		return ((short) (crc & 0xffff));
	}

	/**
	 * crc16
	 * 
	 * Computes the CRC16 of the bytes of the stream from iStart (inclusive)
	 * to iStop (exclusive).
	 * @param stream
	 * @param iStart
	 * @param iStop
	 * @return
	 */
	public static short crc16(byte[] stream, int iStart, int iStop)
	{
		int crc = 0xFFFF;

		int i = iStart;

		while (i < iStop)
		{
			int x = (crc >>> 8 ^ stream[i]) & 0xFF;
			x ^= x >>> 4;
			crc = ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) & 0xFFFF;
			i++;
		}

		return (short) (crc & 0xFFFF);
	}
}
