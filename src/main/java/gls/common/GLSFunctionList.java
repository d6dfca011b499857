package gls.common;

import gls.common.constants.GLSGlobalConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * keeps a list of running functions
 *
 * When a function is launched, this class is used to
 * find a list of available functions.
 * Free functions are marked as used and returned.
 *
 **/

public class GLSFunctionList
{

	final String GLSFunctionList_ID = "$Id: GLSFunctionList.java 3299 2011-04-18 06:57:16Z devuser1 $";
	private static GLSFunctionList instFunctionList = null;
	private Logger logLogger = Logger.getLogger(GLSGlobalConstants.GLSLOGGER);

	/**
	 * container for list of running functions
	 */
	ArrayList<GLSFuncForList> lstFunctions = new ArrayList<GLSFuncForList>();
	/**
	 * constructor
	 */
	private GLSFunctionList()
	{
	}
	/**
	 * return stored instance of this class
	 * @return stored instance of this class
	 */
	public static GLSFunctionList getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each creating one.
		if (instFunctionList == null)
		{
			synchronized (GLSFunctionList.class)
			{
				if (instFunctionList == null)
				{
					instFunctionList = new GLSFunctionList();
				}
			}
		}
		return instFunctionList;

	}

	/**
	 * return SockFunc from arraylist lstFunctions, which is not InUse
	 * @param strFunc String
	 * @return SockFunc Object
	 */
	public synchronized SockFunc getFreeFunction(String strFunc)
	{
		// A null name is only logged, not rejected; no named entry equals null, so nothing is
		// found.
		if (strFunc == null)
		{
			logLogger.warn("getFreeFunction "
					+ "missing functionname");
		}

		if (logLogger.isDebugEnabled())
		{
			logLogger.debug(
				"start getFreeFunction for '" + strFunc + "'" );
		}
		Iterator<GLSFuncForList> it = lstFunctions.iterator();
		while (it.hasNext())
		{
			GLSFuncForList clsFunc = it.next();
			// The first free entry of that name in insertion order is handed out; marking it in
			// use under this lock keeps two callers from getting the same instance.
			if (clsFunc.bIsInUse == false)
			{
				if (clsFunc.getFunctionName().equals(strFunc))
				{
					clsFunc.setIsInUse(true);
					clsFunc.setStart();

					if (logLogger.isDebugEnabled())
					{
						logLogger.debug(
							"found free instance '" + clsFunc.getSockFunc().toString() + "'" );
					}
					return clsFunc.getSockFunc();
				}
			}
		}
		if (logLogger.isDebugEnabled())
		{
			logLogger.debug(
				"nothing found " );
		}


		// Null means every instance of that name is busy or none was added.
		return null;
	}

	/**
	 * free instance clsFunction in Arraylist lstFunctions
	 * @param clsFunction SockFunc
	 */
	public synchronized void freeFunction(SockFunc clsFunction)
	{
		if (clsFunction == null)
		{
			logLogger.warn("freeFunction "
					+ "missing SockFunc");
			return;
		}
		Iterator<GLSFuncForList> it = lstFunctions.iterator();
		while (it.hasNext())
		{
			GLSFuncForList clsFunc = it.next();
			// Matched by identity, not equals; freeing an instance that is already free only logs
			// a warning.
			if (clsFunc.bIsInUse == true &&
					clsFunc.getSockFunc() == clsFunction)
			{

				if (logLogger.isDebugEnabled())
				{
					logLogger.debug(
						"found instance '" + clsFunction.toString() + "'" );
				}

				clsFunc.setIsInUse(false);
				return;
			}
		}
		logLogger.warn("instance not found for function '"
				 + clsFunction.toString() + "'");
	}

	/**
	 * return counter of running functions
	 * @param strFunction String
	 * @return int
	 */
	public synchronized int getCountOfFunction(String strFunction)
	{
		int iCount = 0;
		// Counts busy and free instances alike.
		if (strFunction == null || strFunction.length() == 0)
		{
			logLogger.warn("missing functionname");
			return iCount;
		}

		Iterator<GLSFuncForList> it = lstFunctions.iterator();
		while (it.hasNext())
		{
			GLSFuncForList clsFunc = it.next();
			if (clsFunc.strFunctionName.equals(strFunction))
			{
				iCount++;
			}
		}
		return iCount;
	}
	/**
	 * add instance to list
	 * @param strFunction String
	 * @param clsFunc SockFunc
	 */
	public synchronized void addFunction(String strFunction,
			SockFunc clsFunc)
	{
		if (logLogger.isDebugEnabled())
		{
			logLogger.debug("add function : " + strFunction + " ( " +
					clsFunc.toString() + " )");
		}
		// No duplicate check: adding the same instance twice gives two entries.
		lstFunctions.add(new GLSFuncForList(strFunction, clsFunc));
	}

	/**
	 * delete up to iCount free instances from list
	 * @param strFunction String
	 * @param iCount int
	 */
	public synchronized void deleteFunction(String strFunction,
			int iCount)
	{
		if (strFunction == null || strFunction.length() == 0 || iCount <= 0 )
		{
			logLogger.warn("missing functionname " + strFunction + " or count" +
				  iCount + "wrong ");
			return;
		}
		int iDeletes = 0;
		Iterator<GLSFuncForList> it = lstFunctions.iterator();
		while (it.hasNext())
		{
			GLSFuncForList clsFunc = it.next();
			// Busy instances are never removed; removing through the iterator keeps the loop valid
			// while the list shrinks.
			if (clsFunc.strFunctionName.equals(strFunction) == true &&
					clsFunc.bIsInUse == false)
			{
				it.remove();
				iDeletes++;
			}
			if (iDeletes == iCount)
			{
				break;
			}

		}
		// Fewer free instances existed than requested; those found stay removed.
		if (iDeletes != iCount)
		{
			if (logLogger.isDebugEnabled())
			{
				logLogger.warn("only deleted " + strFunction + iCount +
						" times" );
			}
		}
		return;
	}

	/**
	 * The list reads the private name and in-use flag directly, under its own lock.
	 */
	public class GLSFuncForList
	{
		private String strFunctionName = "";
		private boolean bIsInUse = false;
		private Date dtStart = null;
		private SockFunc clsSockFunc = null;
		/**
		 * constructor
		 * @param strFunc String
		 * @param clsFunc SockFunc
		 */
		public GLSFuncForList(String strFunc, SockFunc clsFunc)
		{
			strFunctionName = strFunc;
			clsSockFunc = clsFunc;
		}

		public String getFunctionName()
		{
			return strFunctionName;
		}

		public void setFunctionName(String strName)
		{
			strFunctionName = strName;
		}

		public boolean getIsInUse()
		{
			return bIsInUse;
		}

		public void setIsInUse(boolean bUse)
		{
			bIsInUse = bUse;
		}

		public void setStart()
		{
			dtStart = new Date();
		}
		public SockFunc getSockFunc()
		{
			return clsSockFunc;
		}

	}

}
