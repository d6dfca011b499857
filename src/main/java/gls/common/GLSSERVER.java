package gls.common;

import gls.common.utils.GLSServerConfiguration;

/**
 * starts the socket server
 *
 * usage: GLSSERVER [config file]
 *
 **/
public class GLSSERVER
{
	static final String GLSSERVER_ID = "$Id$";

	/** version of server */
	public static final String VERSION = "1.0.0";

	/** config file if none is given */
	public static final String CONFIGFILE = "config/glsserver.xml";

	/**
	 * reads the config and starts the server
	 * @param args config file
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		GLSServerConfiguration.getInstance().parseXML(args.length > 0 ? args[0] : CONFIGFILE, false);
		new SocketServ(VERSION).start();
	}
}
