package gls.common.constants;

/**
 * constants used by every class of the server
 *
 **/
public class GLSGlobalConstants
{
	/**
	 * The tests write the tag separator and the line end as literals, so COLON and LINEFEED must
	 * keep these values.
	 */
	static final String GLSGlobalConstants_ID = "$Id$";

	/** name of the logger of the server */
	public static final String GLSLOGGER = "GLSLOGGER";
	/** separator between name and value of a tag */
	public static final String COLON = ":";
	/** end of a line on the socket */
	public static final String LINEFEED = "\n";
	/** default character set */
	public static final String ENCODING_UTF8 = "UTF-8";
}
