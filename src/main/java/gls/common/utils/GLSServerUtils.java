package gls.common.utils;

/**
 * helpers for the lines on the socket
 *
 **/
public class GLSServerUtils
{
	static final String GLSServerUtils_ID = "$Id$";

	/**
	 * replaces each strChar in strLine by its escape, e.g. "&amp;#10;" for a line feed
	 * @param strLine line
	 * @param strChar character to hide
	 * @return line without strChar
	 */
	public static String encodeChar(String strLine, String strChar)
	{
		return strLine.replace(strChar, getEscape(strChar));
	}

	/**
	 * restores each strChar that encodeChar hid in strLine
	 * @param strLine line
	 * @param strChar hidden character
	 * @return line with strChar
	 */
	public static String decodeChar(String strLine, String strChar)
	{
		return strLine.replace(getEscape(strChar), strChar);
	}

	/**
	 * @param strChar character
	 * @return escape of strChar
	 */
	private static String getEscape(String strChar)
	{
		return "&#" + strChar.codePointAt(0) + ";";
	}
}
