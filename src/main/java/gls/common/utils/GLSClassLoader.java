package gls.common.utils;

import gls.common.SockFunc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * loads the classes of the functions
 *
 * from the class path of the program, the added jars and the
 * additional class path of the config
 *
 **/
public class GLSClassLoader extends URLClassLoader
{
	static final String GLSClassLoader_ID = "$Id$";

	/** loader of the added jars */
	private static final GLSClassLoader clsJarLoader = new GLSClassLoader();

	/** additional class path of clsPathLoader */
	private static String strLoaderPath = null;

	/** loader of the additional class path */
	private static ClassLoader clsPathLoader = clsJarLoader;

	/**
	 * constructor
	 */
	private GLSClassLoader()
	{
		super(new URL[0], GLSClassLoader.class.getClassLoader());
	}

	/**
	 * adds a jar to the loader of the functions
	 * @param strPath path of jar
	 * @throws MalformedURLException
	 */
	public static void addJar(String strPath) throws MalformedURLException
	{
		clsJarLoader.addURL(new File(strPath).toURI().toURL());
	}

	/**
	 * loads the class of a function
	 * @param strAddClassPath additional class path, may be empty
	 * @param strPackage package of class
	 * @param strClassName name of class
	 * @return class
	 * @throws MalformedURLException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Class<SockFunc> getClass(String strAddClassPath, String strPackage,
			String strClassName) throws MalformedURLException, ClassNotFoundException
	{
		if (!strAddClassPath.equals(strLoaderPath))
		{
			strLoaderPath = strAddClassPath;
			clsPathLoader = strAddClassPath.length() == 0 ? clsJarLoader
					: new URLClassLoader(new URL[]{new File(strAddClassPath).toURI().toURL()}, clsJarLoader);
		}
		return (Class<SockFunc>)Class.forName(strPackage + "." + strClassName, true, clsPathLoader);
	}
}
