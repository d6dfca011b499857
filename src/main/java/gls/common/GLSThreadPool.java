package gls.common;

import gls.common.constants.GLSGlobalConstants;

import java.net.Socket;
import java.util.LinkedList;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This singleton class assigns the sockets accepted by GLSSERVER
 * to GLSServerThread objects of the pool. If there is no GLSServerThread object in the pool
 * a new GLSServerThread object is created.
 * After the information transmission the GLSServerThread object is placed to the pool.
 * 
 * @version $Revision: 1665 $
 */
public class GLSThreadPool {

    final String GLSThreadPool_ID = "$Id: GLSThreadPool.java 1665 2010-10-18 14:25:23Z devuser2 $";

    private static GLSThreadPool instance = new GLSThreadPool();

    /**
     * With the default 0, no thread is ever pooled, and each connection gets a new thread that
     * ends afterwards.
     */
    static final int MAXPOOL = 0; //Maximum thread objects hold in pool
    static final long AMOUNT = 10000; //Counter which calls logging
    private int iMaxPool = MAXPOOL;
    private long lNew = 0;
    private long lPool = 0;

    private Logger logLogger = Logger.getLogger(GLSGlobalConstants.GLSLOGGER);

    LinkedList<GLSServerThread> arList = new LinkedList<GLSServerThread>();

    /**
     * Returns in instance of the GLSThreadPool object
     * @return instance a thread object
     */
    public static GLSThreadPool getInstance() {
        return instance;
    }

    /**
     * Assigns a socket to a GLSServerThread object of the pool.
     * If there is no GLSServerThread object in the pool a new one is created.
     * 
     * @param sock Socket object from GLSServer 
     * @param mapFuncs A treeMap with functions
     * @param strClassPath A string with additional classPath
     * @throws java.lang.Exception
     * @see    gls.common.GLSServerThread
     * @see    gls.common.GLSSERVER
     */

    public synchronized void execute(Socket sock, TreeMap<String, GLSFunctionMap> mapFuncs,
            String strClassPath, String strCharSet) throws Exception {

        GLSServerThread clsGLSThread = null;

        // The thread taken from the pool is waiting on its own monitor; socket, map and charset
        // are set under that monitor before it is woken.
        if (arList.size() > 0) {
            //use thread from pool
            clsGLSThread = arList.get(0);
            arList.remove(0);
            synchronized (clsGLSThread) {
                clsGLSThread.setSocket(sock);
                clsGLSThread.setFuncMap(mapFuncs);
                clsGLSThread.setCharset(strCharSet);
                clsGLSThread.notify();
                lPool++;
                // Usage is logged every AMOUNT (10000) uses. The counter restarts at 0 when it
                // reaches Long.MAX_VALUE.
                if(lPool%AMOUNT == 0) logLogger.info(lPool + " threads used from pool");

                if(lPool == Long.MAX_VALUE) {
                    logLogger.info(lPool + " threads used from pool");
                    logLogger.info("maximum poolcounter(pool) reset to 0");
                    lPool = 0;
                }
            }
        } else {

            //create new thread and start it
            clsGLSThread = new GLSServerThread(sock, mapFuncs, strClassPath, strCharSet, iMaxPool == 0);
            // Daemon threads do not keep the JVM running at shutdown.
            clsGLSThread.setDaemon(true);
            clsGLSThread.start();

            lNew++;

            if(lNew%AMOUNT == 0) logLogger.info(lNew + " threads created");

            if(lNew == Long.MAX_VALUE) {
                logLogger.info(lNew + " threads created");
                logLogger.info("maximum poolcounter(new) reset to 0");
                lNew = 0;
            }
        }
    }

    /**
     * Adds the used GLSServerThread object to the pool is the maximum size is not reached.
     * If the maximum size of pool is reached this method return false and the GLSServerThread
     * will be stopped in its run method, add(GLSServerThread clsGLSThread) is called.
     * @param clsGLSThread A GLSServerThread.
     * @return true added to the pool.
     * @throws java.lang.InterruptedException
     * @see  run method of GLSServerThread
     */
    public synchronized boolean add(GLSServerThread clsGLSThread) throws InterruptedException {
        // Returning false makes the caller end its run loop instead of waiting.
        if (arList.size() >= iMaxPool) {
            return false;
        }
        arList.add(clsGLSThread);

        return true;
    }

    /**
     * @param iMaxSize Maximum count the thread object of the pool.
     */
    public synchronized void setiMaxPool(int iMaxSize) {
        // Sizes are accepted from 0 to 1000; anything else keeps the current size.
        if(iMaxSize > 1000 || iMaxSize < 0) {
            logLogger.warn("Invalid thread pool size (" + iMaxSize + "). The pool size remains (" + this.iMaxPool + ").");
        } else {
            this.iMaxPool = iMaxSize;
            if (logLogger.isDebugEnabled()) logLogger.debug("Maximum thread pool size set to " + iMaxSize);
        }
    }
}
