/*
 * Bit masks that read signed bytes, shorts and ints as unsigned.
 */
package bratatix.utils;

public class UUConstants
{
	public final static long MASK_INT_TO_LONG = 0xFFFFFFFFL;
	public final static int MASK_SHORT = 0xFFFF;
	public final static int MASK_BYTE = 0xFF;

}
