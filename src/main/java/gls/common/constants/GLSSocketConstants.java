package gls.common.constants;

/**
 * constants of the tag stream protocol
 *
 **/
public class GLSSocketConstants
{
	/**
	 * The Java escapes halve IBSEQSTART to five backslashes on each side of GLS, mirroring the
	 * five slashes of IBSEQEND.
	 */
	static final String GLSSocketConstants_ID = "$Id$";

	/** start sequence of a tag stream */
	public static final String IBSEQSTART = "\\\\\\\\\\GLS\\\\\\\\\\";
	/** end trail of a tag stream */
	public static final String IBSEQEND = "/////GLS/////";
	/** return code: function or parameter missing or wrong */
	public static final String SSI_E503_WRONGPARAMCODE = "E503";
	/** tag: keep the connection open for the next request */
	public static final String SSI_T8114_KEEPCONNECTION = "T8114";
	/** function: is the server alive */
	public static final String SSI_F0001_ALIVE = "F0001";
}
