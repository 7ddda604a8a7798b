/*
 * Converts a possibly null object to text, with null becoming empty.
 */
package bratatix.utils;

public class StringUtils
{

	public static String elementToString(Object o)
	{
		return (o != null ? o.toString() : "");
	}
}
