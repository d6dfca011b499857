/*
 * Holds one function's settings: package and class name, a forwarding flag with host and port, and
 * connection and read timeouts. Each value is stored and returned unchanged through plain getters
 * and setters, with no checks, so callers must validate them.
 */
package gls.common;

/**
 * holds the settings of a function
 *
 * package, class name, forwarding host and port and the timeouts.
 *
 **/

public class GLSFunctionMap
{
	final String GLSFunctionMap_ID = "$Id: GLSFunctionMap.java 1393 2010-09-22 07:25:52Z devuser2 $";
	private String strPackage = "";
	/**
	 * Package-private, unlike the other fields, so classes in this package can change it without
	 * calling setForward.
	 */
	boolean bForward = false;
	private String strHost = "";
	private String strClassName = "";
	private int iPort = 0;
	private int iConnectionTimeOut = 0;
	private int iReadTimeOut = 0;

	public boolean getForward()
	{
		return bForward;
	}


	public void setForward(boolean bForward)
	{
		this.bForward = bForward;
	}


	public int getPort()
	{
		return iPort;
	}


	public void setPort(int iPort)
	{
		this.iPort = iPort;
	}


	public String getClassName()
	{
		return strClassName;
	}


	/**
	 * Stores the argument as given, so a null passed here makes getClassName return null despite
	 * the empty default.
	 */
	public void setClassName(String strClass)
	{
		this.strClassName = strClass;
	}


	public String getHost()
	{
		return strHost;
	}


	public void setHost(String strHost)
	{
		this.strHost = strHost;
	}


	public String getPackage()
	{
		return strPackage;
	}


	public void setPackage(String strPackage)
	{
		this.strPackage = strPackage;
	}

	public int getConnectionTimeOut()
	{
		return iConnectionTimeOut;
	}

	public void setConnectionTimeOut(int iTimeOut)
	{
		iConnectionTimeOut = iTimeOut;
	}

	public int getReadTimeOut()
	{
		return iReadTimeOut;
	}

	public void setReadTimeOut(int iTimeOut)
	{
		iReadTimeOut = iTimeOut;
	}

}
