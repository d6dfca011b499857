package gls.common;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSClassLoader;
import gls.common.utils.GLSServerConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * socket server, reads its functions from config and hands
 * accepted sockets to the thread pool
 */
public class SocketServ
{

	/***
	 * ID
	 */
	static final String SocketServ_ID = "$Id: SocketServ.java 31570 2014-12-12 10:31:05Z devuser $";
	/*
	 * constants fo accessing to config
	 */
	
	public static final String CONNECTION = "connection";
	public static final String PORT = "port";
	public static final String BACKLOG = "backlog";
	public static final String TIMEOUT = "timeout";
	public static final String READTIMEOUT = "readtimeout";
	public static final String NAME = "name";
	public static final String FUNCTIONS = "functions";
	public static final String FUNCTION = "function";
	public static final String CLASSNAME = "classname";
	public static final String PACKAGE = "package";
	public static final String MEMCOUNT = "memcount";
	public static final String FORWARD = "forward";
	public static final String HOST = "host";
	public static final String STATISTICS = "statistics";
	public static final String TABLESCLASSPATH = "tablesclasspath";
	public static final String MODULESCLASSPATH = "modulesclasspath";
	public static final String ADD_CLASSPATH = "classpath";
	public static final String PATH = "path";
	public static final String ACTIVE = "active";
	public static final String TIMERS = "timers";
	public static final String CONFIG = "config";
	public static final String CHARSET = "charset";
	public static final String SOCKET = "socket";
	public static final String THREADPOOL = "threadpool";
	public static final String SIZE = "size";

	/**
	 * logger
	 */
	private Logger logLogger = Logger
			.getLogger(GLSGlobalConstants.GLSLOGGER);
	/**
	 * modified timestamp of config-file
	 */
	private long lConfigModified;

	/**
	 * port to listen
	 */
	private int iPort = -1;

	/**
	 * address to listen on (null = all)
	 */
	private String strHost = null;

	/**
	 * how many connect requests at the same time
	 */
	private int iBackLog = 0;

	/**
	 * timeout of one wait for a connection (in msec), then it waits again; 0 = unendingly
	 */
	private int iTimeout = 0;

	/**
	 * timeout for reading socket (in msec) 0 = unendingly
	 */
	private int iReadTimeOut = 0;

	/**
	 * time to refresh config (in sec)
	 */
	private int iConfigTimer = 0;

	/**
	 * Maximum number of threads in pool (0 no)
	 */
	private int iThreadpoolSize = 0;

	/**
	 * if true server writes statistics
	 */
	private boolean bStatisticActive = false;

	/**
	 * version of server
	 */
	private String strVersion = "";

	/**
	 * additional path for classloader
	 */
	private String strAddClassPath = "";
	
	/**
	 * character set for socket communication
	 */
	private String strCharSet = SocketClient.UTF8;

	/***
	 * map with functions { name, GLSFunctionMap }
	 */
	private TreeMap<String, GLSFunctionMap> mapFunctions = new TreeMap<String, GLSFunctionMap>();

	/**
	 * socket instance
	 */
	private ServerSocket srvSock = null;

	/**
	 * instance of FunctionList
	 */
	private GLSFunctionList clsFunctionList = GLSFunctionList.getInstance();

	/**
	 * instance of statistics function
	 */
	private GLSStatFunc clsGLSStatFunc = GLSStatFunc.getInstance();

	/**
	 * Timer class for configtimer
	 */
	private Timer timConfig = null;

	/**
	 * constructor: sets version and reads config
	 */
	public SocketServ(String strVers)
	{
		/*
		 * set version
		 */
		strVersion = strVers;

		/*
		 * init instance var
		 */
		init();

	}

	/**
	 * read values from Config
	 */
	private void init()
	{
		String strStatistics = "";
		String strThreadPoolSize = "";
		try
		{
			GLSServerConfiguration clsGLSConfig = GLSServerConfiguration.getInstance();

			if (logLogger.isDebugEnabled( ))
			{
				logLogger.debug( "reading Config : ");
			}

			// get last modified from config
			File fConfig = new File( clsGLSConfig.getConfigName( ));
			// The timestamp is stored at startup so that the first watcher run does not reread an
			// unchanged file.
			lConfigModified = fConfig.lastModified( );

			/* port */
			String strPort = clsGLSConfig.getConfigValue( CONNECTION,PORT);
			/* host */
			strHost = clsGLSConfig.getConfigValue( CONNECTION,HOST);
			/* backlog */
			String strBackLog = clsGLSConfig.getConfigValue( CONNECTION,BACKLOG);
			/* timeout */
			String strTimeout = clsGLSConfig.getConfigValue( CONNECTION,TIMEOUT);
			/* readtimeout */
			String strReadTimeout = clsGLSConfig.getConfigValue( CONNECTION,READTIMEOUT);
			/* characterset */
			String strCharS = clsGLSConfig.getConfigValue( CHARSET,SOCKET);
			// Without a charset entry, the previous value is kept, starting with
			// SocketClient.UTF8.
			if (strCharS !=null)
			{
				strCharSet = strCharS;
			}
			
			
			// Port, backlog, timeout and readtimeout are required. A missing or non-numeric value
			// throws NumberFormatException, which ends the process below.
			iPort = Integer.parseInt( strPort);
			iBackLog = Integer.parseInt( strBackLog);
			iTimeout = Integer.parseInt( strTimeout);
			iReadTimeOut = Integer.parseInt( strReadTimeout);

			if (logLogger.isDebugEnabled( ))
			{
				logLogger.debug( "create socketserver port = " + iPort 
						+ " backlog = " + iBackLog 
						+ " Timeout = " + iTimeout 
						+ " ReadTimeout = " + iReadTimeOut);
			}

			// create timer for refresh config
			// timer every iConfigTimer seconds

			String strConfigTimer = clsGLSConfig.getConfigValue( TIMERS,CONFIG);
			if (strConfigTimer == null)
			{
				iConfigTimer = 0;
			}
			else
			{
				iConfigTimer = Integer.parseInt( strConfigTimer);
			}
			// Values below 10 seconds, including 0, negatives and a missing entry, start no config
			// watcher at all.
			if (iConfigTimer >= 10)
			{
				// The long cast keeps the comparison from overflowing int. The limit is one day:
				// 86400 s (86,400,000 ms) is kept, while 86401 s falls back to a 10 second period.
				// Values that pass fit in int for the schedule below.
				if (((long)iConfigTimer * 1000) > 24 * 60 * 60 * 1000)
				{
					iConfigTimer = 10;
					logLogger.warn( "Configtimer too big ! Set to 10 !");
				}
				// A daemon timer, so the watcher alone does not keep the JVM running.
				timConfig = new Timer( true);
				timConfig.scheduleAtFixedRate( new ConfigWatcher( ), iConfigTimer * 1000, iConfigTimer * 1000);
			}

			// create threadpool
			strThreadPoolSize = clsGLSConfig.getConfigValue( THREADPOOL,SIZE);
			// A missing, empty or non-numeric size becomes 0, meaning no maximum for the pool.
			if (strThreadPoolSize == null || strThreadPoolSize.length( ) == 0)
			{
				// no maximum
				iThreadpoolSize = 0;
			}
			else
			{
				try
				{
					iThreadpoolSize = Integer.parseInt( strThreadPoolSize);
				}
				catch (NumberFormatException ex)
				{
					// wrong size
					iThreadpoolSize = 0;
					logLogger.error( "wrong threadpool size was set(" + strThreadPoolSize + ") set size to 0");
				}
			}
			GLSThreadPool.getInstance( ).setiMaxPool( iThreadpoolSize);

			// get tables file list
			String strTablesClasspath = clsGLSConfig.getConfigValue( TABLESCLASSPATH,PATH);
			// add the files
			addClasspath( strTablesClasspath);

			// get functions file list
			String strModulesClasspath = clsGLSConfig.getConfigValue( MODULESCLASSPATH,PATH);
			// add the files
			addClasspath( strModulesClasspath);

			// set add Classpath
			Element elm = clsGLSConfig.getElement( FUNCTIONS);
			if (elm != null)
			{
				elm = elm.getChild( ADD_CLASSPATH);
				if (elm != null)
				{
					strAddClassPath = elm.getAttributeValue( PATH);
				}
			}

			if (strAddClassPath == null)
			{
				strAddClassPath = "";
			}

			// should the server makes statistics
			elm = clsGLSConfig.getElement( FUNCTIONS);
			if (elm != null)
			{
				elm = elm.getChild( STATISTICS);
				if (elm != null)
				{
					strStatistics = elm.getAttributeValue( ACTIVE);
				}
			}
			// Statistics are on only when the active attribute parses as true, ignoring case. A
			// missing, blank or any other value turns them off.
			if (strStatistics == null || strStatistics.trim( ).length( ) == 0 || !Boolean.parseBoolean( strStatistics))
			{
				if (bStatisticActive)
				{
					clsGLSStatFunc.setStatActive( false);
				}
				bStatisticActive = false;
			}
			else
			{
				bStatisticActive = true;
			}
			clsGLSStatFunc.setStatActive( bStatisticActive);
			if (logLogger.isDebugEnabled( ))
			{
				logLogger.debug( "Statistics are " + (bStatisticActive ? "on" : "off"));
			}

			List lstChildren = clsGLSConfig.getChildren( FUNCTIONS,FUNCTION);
			for (int i = 0; i < lstChildren.size( ); i++)
			{
				Element elmF = (Element)lstChildren.get( i);
				GLSFunctionMap clsFuncMap = new GLSFunctionMap( );
				// get package
				String strPackage = elmF.getAttributeValue( PACKAGE);
				// get classname
				String strClassName = elmF.getAttributeValue( CLASSNAME);
				// When no classname attribute is given, the function name is used as the class
				// name.
				if (strClassName == null)
				{
					strClassName = elmF.getAttributeValue( NAME);
				}
				clsFuncMap.setPackage( strPackage);
				clsFuncMap.setClassName( strClassName);
				// should it must be forwarded
				String strTemp = elmF.getAttributeValue( FORWARD);
				// Unlike statistics, forward must be exactly "true", in lower case.
				if (strTemp != null && strTemp.equals( "true"))
				{
					// forward
					clsFuncMap.setForward( true);
					// set parameters
					strTemp = elmF.getAttributeValue( PORT);
					if (strTemp != null)
					{
						clsFuncMap.setPort( Integer.parseInt( strTemp));
					}
					strTemp = elmF.getAttributeValue( HOST);
					clsFuncMap.setHost( strTemp);
					strTemp = elmF.getAttributeValue( TIMEOUT);
					if (strTemp != null)
					{
						clsFuncMap.setConnectionTimeOut( Integer.parseInt( strTemp));
					}
					strTemp = elmF.getAttributeValue( READTIMEOUT);
					if (strTemp != null)
					{
						clsFuncMap.setReadTimeOut( Integer.parseInt( strTemp));
					}
				}
				else
				{

					/*
					 * normal local function
					 * get instance
					 */
					addFunctionToMemory( elmF.getAttributeValue( NAME), strPackage, strClassName, elmF.getAttributeValue( MEMCOUNT));

				}

				// to function map
				mapFunctions.put( elmF.getAttributeValue( NAME),clsFuncMap);
			}


		}
		catch (NumberFormatException ex)
		{
			logLogger.error( ex.getMessage( ));
			// Any NumberFormatException in init, including a bad port or timeout on a forwarded
			// function, stops the JVM with status 1. Other exceptions are not caught here.
			System.exit( 1);
		}
	}

	/**
	 * Add JAR-lib to add class path
	 * @param strDirectory
	 */
	private void addClasspath(String strDirectory)
	{

		if (logLogger.isDebugEnabled( ))
		{
			logLogger.debug( "start adding clsspath for directory : " + strDirectory);
		}

		// A null or blank directory is skipped silently. This happens when tablesclasspath or
		// modulesclasspath is not configured.
		if (strDirectory == null || strDirectory.trim( ).length( ) == 0)
		{
			return;
		}


		// create file object
		try
		{
			File fDir = new File( strDirectory);
			if (!fDir.isDirectory( ))
			{
				logLogger.warn( "nothing found for " + strDirectory);
				return;
			}
			// should only search jar-files
			FilenameFilter fFilter = new FilenameFilter( ) {
				public boolean accept(File fDir,String strName)
				{
					// The match is case-sensitive, so a file ending in ".JAR" is not added.
					return (strName.endsWith( ".jar"));
				}
			};

			// read filelist
			File[] fJarFiles = fDir.listFiles( fFilter);
			// listFiles returns null on an I/O error. An empty directory gives an empty array and
			// adds nothing.
			if (fJarFiles == null)
			{
				logLogger.warn( "no jarfiles found in " + strDirectory);
				return;
			}

			// add files
			for (File fJFile : fJarFiles)
			{

				// Each jar has its own try, so one jar that cannot be added does not stop the
				// others.
				try
				{
					if (logLogger.isDebugEnabled( ))
					{
						logLogger.debug( "file to add : " + fJFile.getAbsolutePath( ));
					}

					GLSClassLoader.addJar( fJFile.getAbsolutePath( ));
					if (logLogger.isDebugEnabled( ))
					{
						logLogger.debug( "class added : " + fJFile.getName( ));
					}
				}
				catch (Exception exFor)
				{
					logLogger.error( "MalformedURLException " + fJFile.getName( ));
				}
			}
		}
		catch (Exception ex)
		{
			logLogger.error( ex.getClass( ).getSimpleName( )
					+ " occuredduring add classpath " + "(" + ex.getMessage( ) + ")");
		}
		if (logLogger.isDebugEnabled( ))
		{
			logLogger.debug( "end  adding clsspath for directory: " + strDirectory);
		}
	}

	/**
	 * every x seconds starttimer calls servermethod to reread config if config
	 * was modified
	 */
	private void reReadConfig()
	{
		String strStatistics = "";
		String strThreadPoolSize = "";

		if (logLogger.isDebugEnabled( ))
		{
			logLogger.debug( "watching the config");
		}

		GLSServerConfiguration clsGLSConfig = GLSServerConfiguration.getInstance( );

		// get last modified from config
		File fConfig = new File( clsGLSConfig.getConfigName( ));
		long lModified = fConfig.lastModified( );

		// File.lastModified returns 0 for a missing file, so a deleted config differs from the
		// stored time and a reread is attempted.
		if (lConfigModified == lModified)
		{
			return;
		}

		try
		{

			// reread
			clsGLSConfig.parseXML( clsGLSConfig.getConfigName( ),false);

			if (logLogger.isDebugEnabled( ))
			{
				logLogger.debug( "rereading Config : ");
			}

			// The new timestamp is stored before the values are applied. If a later step throws,
			// the remaining steps are skipped and this file version is not read again until it
			// changes.
			lConfigModified = lModified;

			/* readtimeout */
			String strReadTimeout = clsGLSConfig.getConfigValue( CONNECTION,READTIMEOUT);
			/* characterset */
			String strCharS = clsGLSConfig.getConfigValue( CHARSET,SOCKET);
			if (strCharS !=null)
			{
				strCharSet = strCharS;
			}
			
			// Only readtimeout is taken over on reread. Port, backlog and accept timeout are only
			// logged; they take effect only in start, so a change needs a restart. The new read
			// timeout applies to sockets accepted afterwards.
			int iNewReadTimeOut = Integer.parseInt( strReadTimeout);
			if (iNewReadTimeOut != iReadTimeOut)
			{
				iReadTimeOut = iNewReadTimeOut;
				if (logLogger.isDebugEnabled( ))
				{
					logLogger.debug( "changed  socketserver port = " + iPort
							+ " backlog = " + iBackLog
							+ " Timeout = " + iTimeout
							+ " ReadTimeout = " + iReadTimeOut);
				}
			}

			// create timer for refresh config
			// timer every iConfigTimer seconds
			String strConfigTimer = clsGLSConfig.getConfigValue( TIMERS,CONFIG);
			int iNewConfigTimer;
			if (strConfigTimer == null)
			{
				iNewConfigTimer = 0;
			}
			else
			{
				iNewConfigTimer = Integer.parseInt( strConfigTimer);
			}
			if (iNewConfigTimer != iConfigTimer)
			{
				// new time chg
				if (timConfig != null)
				{
					// Cancelling from inside this timer's own task lets the current run finish and
					// stops further runs. A new timer is then made only when the new period is at
					// least 10 seconds. Unlike init, no one day limit is applied here.
					timConfig.cancel( );
				}
				iConfigTimer = iNewConfigTimer;
				if (iConfigTimer >= 10)
				{
					timConfig = new Timer( true);
					timConfig.scheduleAtFixedRate( new ConfigWatcher( ), iConfigTimer * 1000, iConfigTimer * 1000);
				}
			}

			// create threadpool
			strThreadPoolSize = clsGLSConfig.getConfigValue( THREADPOOL,SIZE);
			if (strThreadPoolSize == null || strThreadPoolSize.length( ) == 0)
			{
				// no maximum
				iThreadpoolSize = 0;
			}
			else
			{
				try
				{
					iThreadpoolSize = Integer.parseInt( strThreadPoolSize);
				}
				catch (NumberFormatException ex)
				{
					// wrong size
					iThreadpoolSize = 0;
					logLogger.error( "wrong threadpool size was set(" + strThreadPoolSize + ") set size to 0");
				}
			}
			GLSThreadPool.getInstance( ).setiMaxPool( iThreadpoolSize);

			// get tables file list
			String strTablesClasspath = clsGLSConfig.getConfigValue( TABLESCLASSPATH,PATH);
			// add the files
			addClasspath( strTablesClasspath);

			// get functions file list
			String strModulesClasspath = clsGLSConfig.getConfigValue( MODULESCLASSPATH,PATH);
			// add the files
			addClasspath( strModulesClasspath);

			// set add Classpath
			Element elm = clsGLSConfig.getElement( FUNCTIONS);
			// If the element or its path attribute is absent, strAddClassPath ends as "" (or stays
			// unchanged when the element is missing) rather than null.
			if (elm != null)
			{
				elm = elm.getChild( ADD_CLASSPATH);
				if (elm != null)
				{
					strAddClassPath = elm.getAttributeValue( PATH);
				}
			}

			if (strAddClassPath == null)
			{
				strAddClassPath = "";
			}

			// should the server makes statistics
			elm = clsGLSConfig.getElement( FUNCTIONS);
			if (elm != null)
			{
				elm = elm.getChild( STATISTICS);
				if (elm != null)
				{
					strStatistics = elm.getAttributeValue( ACTIVE);
				}
			}
			if (strStatistics == null || strStatistics.trim( ).length( ) == 0 || !Boolean.parseBoolean( strStatistics))
			{
				if (bStatisticActive)
				{
					clsGLSStatFunc.setStatActive( false);
				}
				bStatisticActive = false;
			}
			else
			{
				bStatisticActive = true;
			}
			clsGLSStatFunc.setStatActive( bStatisticActive);
			if (logLogger.isDebugEnabled( ))
			{
				logLogger.debug( "Statistics are " + (bStatisticActive ? "on" : "off"));
			}

			// The new map is built apart and swapped in only at the end. start therefore hands
			// either the old or the new complete map to the pool, never a half filled one.
			TreeMap<String, GLSFunctionMap> mapRereadFunc = new TreeMap<String, GLSFunctionMap>( );

			List lstChildren = clsGLSConfig.getChildren( FUNCTIONS,FUNCTION);
			for (int i = 0; i < lstChildren.size( ); i++)
			{
				Element elmF = (Element)lstChildren.get( i);
				// get function
				String strFunction = elmF.getAttributeValue( NAME);
				// get package
				String strPackage = elmF.getAttributeValue( PACKAGE);
				// get class
				String strClassName = elmF.getAttributeValue( CLASSNAME);
				if (strClassName == null)
				{
					strClassName = strFunction;
				}
				// create entry for map
				GLSFunctionMap clsFuncMap = new GLSFunctionMap( );
				// set package
				clsFuncMap.setPackage( strPackage);
				// set classname
				clsFuncMap.setClassName( strClassName);
				// should it must be forwarded
				String strTemp = elmF.getAttributeValue( FORWARD);
				if (strTemp != null && strTemp.equals( "true"))
				{
					// forward
					clsFuncMap.setForward( true);
					// set parameters
					strTemp = elmF.getAttributeValue( PORT);
					if (strTemp != null)
					{
						clsFuncMap.setPort( Integer.parseInt( strTemp));
					}
					strTemp = elmF.getAttributeValue( HOST);
					clsFuncMap.setHost( strTemp);
					strTemp = elmF.getAttributeValue( TIMEOUT);
					if (strTemp != null)
					{
						clsFuncMap.setConnectionTimeOut( Integer.parseInt( strTemp));
					}
					strTemp = elmF.getAttributeValue( READTIMEOUT);
					if (strTemp != null)
					{
						clsFuncMap.setReadTimeOut( Integer.parseInt( strTemp));
					}
				}
				// to function map
				mapRereadFunc.put( strFunction,clsFuncMap);


				/*
				 * interpret count information 
				 */
				// in count
				String strCount = elmF.getAttributeValue( MEMCOUNT);
				// Reconciles loaded instances with memcount for every function, forwarded or not.
				// Example: memcount 5 with 3 loaded adds 2; memcount 1 with 3 loaded deletes 2. A
				// missing memcount counts as 0 and removes all instances.
				int iCount = strCount == null ? 0 : Integer.parseInt( strCount);
				// in memory at moment
				int iFunctionCount = clsFunctionList.getCountOfFunction( strFunction);
				if (iCount != iFunctionCount)
				{
					if (iCount > iFunctionCount)
					{
						// The difference is passed as a string because addFunctionToMemory parses
						// and checks it again.
						addFunctionToMemory( strFunction, strPackage, strClassName, Integer.toString( iCount - iFunctionCount));
					}
					else
					{
						// to much functions loaded
						clsFunctionList.deleteFunction( strFunction, (iFunctionCount - iCount));
					}
					if (logLogger.isDebugEnabled( ))
					{
						logLogger.debug( "count of function " + strFunction + " before " + iFunctionCount
								+ " after " + clsFunctionList.getCountOfFunction( strFunction));
					}
				}
			}

			// look for deleted functions
			Iterator<String> it = mapFunctions.keySet( ).iterator( );
			// Functions no longer in the config lose every loaded instance before the map is
			// replaced.
			while (it.hasNext( ))
			{
				String strKey = it.next( );
				if (!mapRereadFunc.containsKey( strKey))
				{
					// if in count = 0 no function must be in list
					int iFunctionCount = clsFunctionList.getCountOfFunction( strKey);
					clsFunctionList.deleteFunction( strKey, iFunctionCount);
					if (logLogger.isDebugEnabled( ))
					{
						logLogger.debug( "count of function " + strKey + " before " + iFunctionCount
								+ " after " + clsFunctionList.getCountOfFunction( strKey));
					}
				}
			}

			// set new map
			mapFunctions = mapRereadFunc;

		}
		catch (Exception ex)
		{
			// Any failure during reread is only logged; the server keeps running with whatever was
			// applied up to that point.
			logLogger.error( ex.getMessage( ));
		}


	}

	/**
	 * add class to memory
	 * @param strFunction
	 * @param strPackage
	 * @param strClassName
	 * @param strMemCount
	 */
	public void addFunctionToMemory(String strFunction, String strPackage, String strClassName, String strMemCount)
	{
		//----------------------------------------
		// check parameters and load memory if necessary
		//----------------------------------------
		if (strFunction == null || strFunction.length( ) == 0)
		{
			// A missing name, package, class name or memcount loads nothing and logs nothing. A
			// function without a package attribute therefore never gets an instance.
			return;
		}
		if (strPackage == null || strPackage.length( ) == 0)
		{
			return;
		}
		if (strClassName == null || strClassName.length( ) == 0)
		{
			return;
		}
		if (strMemCount == null || strMemCount.length( ) == 0)
		{
			return;
		}

		int iMemCount;
		try
		{
			iMemCount = Integer.parseInt( strMemCount);

		}
		catch (NumberFormatException e)
		{
			logLogger.error( "Memcount(" + strMemCount + ") for function \'" + strFunction + "\' is wrong");
			iMemCount = 0;
		}

		// A memcount of 0 loads nothing quietly. Negative or non-numeric values are logged and
		// load nothing.
		if (iMemCount <= 0)
		{
			if (iMemCount < 0)
			{
				logLogger.error( "Memcount(" + strMemCount + ") for function \'" + strFunction + "\' is wrong");
			}
			return;
		}

		// One try covers the whole loop. If creating instance k fails, the k instances already
		// added stay in the list and the rest are skipped.
		try
		{
			// create instance of functionobject class
			for (int iFunc = 0; iFunc < iMemCount; iFunc++)
			{

				if (logLogger.isDebugEnabled( ))
				{
					logLogger.debug( "try to add function " + strAddClassPath + " " + strPackage
							+ " " + strClassName);
				}

				// create function instance
				Class<SockFunc> clsFunction = GLSClassLoader.getClass( strAddClassPath, strPackage,
						strClassName);

				SockFunc objInst;
				// The alive function is built through its single String constructor and receives
				// the server version. Every other function class needs a public no-argument
				// constructor.
				if (strFunction.equals( GLSSocketConstants.SSI_F0001_ALIVE))
				{
					Constructor<SockFunc> conStruct = clsFunction.getConstructor( new Class[]{String.class});
					objInst = conStruct.newInstance( new Object[]{strVersion});
				}
				else
				{
					objInst = clsFunction.newInstance( );
				}
				if (logLogger.isDebugEnabled( ))
				{
					logLogger.debug( "object \'" 
								+ objInst.toString( )
								+ "\' created");
				}

				// add to list
				addFunction( strFunction, objInst);

			}
		}
		catch (Exception ex)
		{

			logLogger.error( ex.getMessage( ), ex);

		}

	}

	/**
	 * add a new function to function-list
	 * 
	 * @param strFName
	 *            name of function
	 * @param clsF
	 *            instance of function
	 */
	public void addFunction(String strFName,SockFunc clsF)
	{
		clsFunctionList.addFunction( strFName,clsF);
	}

	/**
	 * start the server
	 */
	public void start() throws IOException
	{
		try
		{
			// A null host binds all local addresses.
			srvSock = new ServerSocket( iPort,iBackLog,strHost == null ? null : InetAddress.getByName( strHost));

			// set timeout (0 = unendig)
			srvSock.setSoTimeout( iTimeout);
			
			logLogger.info( "Start listening on port " + srvSock.getLocalPort( ));
			
			// mapFunctions is read anew for every accepted socket. A reread on the timer thread
			// therefore reaches connections accepted after the swap.
			while (true)
			{
				
				// listen for connection on socket
				Socket sock;
				try
				{
					// With a non-zero timeout, accept wakes after that many milliseconds without a
					// connection and the loop simply waits again.
					sock = srvSock.accept( );
				}
				catch (SocketTimeoutException exTimeout)
				{
					// no connection within the timeout: listen again
					continue;
				}
				// set per socket the timeout for reading socket (msec)
				sock.setSoTimeout( iReadTimeOut);
				if (logLogger.isDebugEnabled( ))
				{
					logLogger.debug( "new socket call accepted [" 
								+ sock.getInetAddress( ).getHostAddress( ) 
								+ "]");
				}

				// Thread to own thread-pool
				// instance of target functions (mapFunctions) is given
				GLSThreadPool.getInstance( ).execute( sock, mapFunctions,strAddClassPath, strCharSet);
			}
		}
		catch (Exception ex)
		{
			// Any failure other than an accept timeout ends listening. start then returns normally
			// after logging, without throwing IOException.
			logLogger.error( ex.getMessage( ));
			return;
		}
	}

	/********************************************************************************************
	 * end of socketServ
	 * 
	 * classes wihin socketServ
	 * 
	 *******************************************************************************************/

	/***************************************************************************
	 * Timertask to reread config
	 * 
	 **************************************************************************/
	private class ConfigWatcher extends TimerTask
	{
		// just call servermethod
		public void run()
		{
			// Runs on the timer's background thread, alongside the accept loop in start.
			reReadConfig( );
		}
	}

}
//***********************************************************************************************
//eof 
//***********************************************************************************************
