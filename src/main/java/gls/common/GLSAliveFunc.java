package gls.common;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSTag;

import java.net.Socket;

/**
 * function F0001: answers that the server is alive, with its version
 *
 **/
public class GLSAliveFunc implements SockFunc
{
	static final String GLSAliveFunc_ID = "$Id$";

	/** version of server */
	private String strVersion = "";

	/**
	 * constructor
	 * @param strVers version of server
	 */
	public GLSAliveFunc(String strVers)
	{
		strVersion = strVers;
	}

	public void executeBefore() throws Exception
	{
	}

	public String execute(GLSTag tag, Socket sock, Thread thStart) throws Exception
	{
		return GLSSocketConstants.IBSEQSTART + GLSSocketConstants.SSI_F0001_ALIVE + GLSGlobalConstants.COLON
				+ strVersion + "|" + GLSSocketConstants.IBSEQEND;
	}

	public void executeAfter() throws Exception
	{
	}
}
