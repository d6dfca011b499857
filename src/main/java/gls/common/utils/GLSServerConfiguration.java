package gls.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * holds the XML config file of the server (singleton)
 *
 **/
public class GLSServerConfiguration
{
	static final String GLSServerConfiguration_ID = "$Id$";

	/** instance of this class */
	private static final GLSServerConfiguration instConfig = new GLSServerConfiguration();

	/** name of config file */
	private String strConfigName = null;

	/** root element of config */
	private Element elmRoot = null;

	/**
	 * constructor
	 */
	private GLSServerConfiguration()
	{
	}

	/**
	 * @return instance of this class
	 */
	public static GLSServerConfiguration getInstance()
	{
		return instConfig;
	}

	/**
	 * reads the config file
	 * @param strFileName name of config file
	 * @param bValidate validate against the DTD of the file
	 * @throws JDOMException
	 * @throws IOException
	 */
	public synchronized void parseXML(String strFileName, boolean bValidate) throws JDOMException, IOException
	{
		elmRoot = new SAXBuilder(bValidate).build(new File(strFileName)).getRootElement();
		strConfigName = strFileName;
	}

	/**
	 * @return name of config file
	 */
	public String getConfigName()
	{
		return strConfigName;
	}

	/**
	 * @param strElement name of element
	 * @return child of root or null
	 */
	public Element getElement(String strElement)
	{
		return elmRoot.getChild(strElement);
	}

	/**
	 * @param strElement name of element
	 * @param strAttribute name of attribute
	 * @return value of attribute of the child of root or null
	 */
	public String getConfigValue(String strElement, String strAttribute)
	{
		Element elm = getElement(strElement);
		return elm == null ? null : elm.getAttributeValue(strAttribute);
	}

	/**
	 * @param strElement name of element
	 * @param strChild name of children
	 * @return children of the child of root, empty if it is missing
	 */
	public List getChildren(String strElement, String strChild)
	{
		Element elm = getElement(strElement);
		return elm == null ? Collections.EMPTY_LIST : elm.getChildren(strChild);
	}
}
