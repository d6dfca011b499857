package gls.common;

import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSTag;

import java.net.Socket;

/**
 * plug-in function of the tests: answers its function with the id of
 * its instance and the name of the thread that serves the request
 */
public class GLSTestFunc implements SockFunc
{
	public void executeBefore() throws Exception
	{
	}

	public String execute(GLSTag tag, Socket sock, Thread thStart) throws Exception
	{
		// The identity hash tells instances apart; ':', '@' and '|' are the points the tests split
		// the answer at.
		return GLSSocketConstants.IBSEQSTART + tag.getFuncOrRet() + ":" + System.identityHashCode(this) + "@"
				+ thStart.getName() + "|" + GLSSocketConstants.IBSEQEND;
	}

	public void executeAfter() throws Exception
	{
	}
}
