/*
 * Serves one client connection at a time, reading request lines. Each line is decoded, parsed into
 * a GLSTag and then either relayed to another host through a SocketClient or given to a SockFunc
 * object. That object comes from GLSFunctionList or is created by class loading. The encoded reply
 * is written back ending in a line feed. execute repeats while the request carries the
 * keep-connection tag, and any failure becomes an E503 reply that ends keep-alive. run ties the
 * thread to GLSThreadPool: after each connection the thread offers itself back to the pool and
 * waits on its own monitor until the pool hands it a new socket, or it exits. Timings go to the
 * shared GLSStatFunc singleton while statistics are active.
 */
package gls.common;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSClassLoader;
import gls.common.utils.GLSServerUtils;
import gls.common.utils.GLSTag;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class is a server tread wich is used for each connection to GLSServer.
 * 
 * @version $Revision: 31570 $
 */
public class GLSServerThread extends Thread  {

    final static String GLSServerThread_ID = "$Id: GLSServerThread.java 31570 2014-12-12 10:31:05Z devuser1 $";

    /**
     * Replaced through setSocket when the thread is reused. It is set to null after a normal
     * close, so the final cleanup in execute skips it.
     */
    private Socket sockThread = null;

    /**
     * Keyed by the function name taken from the tag; an entry supplies the forwarding flag, host,
     * port, timeouts, package and class name.
     */
    private TreeMap<String, GLSFunctionMap> mapFunctions = null;

    private GLSStatFunc clsStatFunc = GLSStatFunc.getInstance();

    private Logger logLogger = Logger.getLogger(GLSGlobalConstants.GLSLOGGER);

    /**
     * Passed to GLSClassLoader with the package and class name. It stays empty when the
     * constructor gets null, and setSocket does not change it on reuse.
     */
    private String strAddClassPath = "";

    /**
     * Used for the request reader, every reply writer and the forwarding client.
     */
    private String strCharSet = SocketClient.UTF8;
    
    /**
     * When true, run returns after the first connection instead of rejoining the pool;
     * GLSThreadPool passes true when its maximum pool size is 0.
     */
    private boolean bStopThread = false;

    /**
     * Default Constructor.
     */
    public GLSServerThread() {
        // With no socket, execute only logs an error and returns until setSocket supplies one.
        sockThread = null;
    }

    /**
     * Constructor
     * 
     * @param sock socket with connection
     * @param mapFuncs tree map with functions
     * @param strClassPath String with additional classPath
     */
    public GLSServerThread(Socket sock, TreeMap<String, GLSFunctionMap> mapFuncs,
            String strClassPath, String strCharS, boolean bStop) {

        this.sockThread = sock;
        this.mapFunctions = mapFuncs;

        // A null class path keeps the empty default.
        if (strClassPath != null) {
            strAddClassPath = strClassPath;
        }

        strCharSet = strCharS;
        
        bStopThread = bStop;
    }
    
    /**
     * New thread map for functions.
     * @param mapFuncs Function map
     */
    public void setFuncMap(TreeMap<String, GLSFunctionMap> mapFuncs) {
        // GLSThreadPool calls these setters while holding this thread's monitor and then calls
        // notify, so the thread woken in run sees the new values.
        this.mapFunctions = mapFuncs;
    }
    
    /**
     * Sets the new socket
     * @param sock New socket, that thread.
     */
    public void setSocket(Socket sock) {
        
        this.sockThread = sock;
    }

    public void setCharset(String strCharS) {
        strCharSet = strCharS;
    }
        
    /**
     * Method called by GLSThreadPool.
     * 
     * @see gls.common.GLSThreadPool
     */
      @Override
      public void run() {
          // Each pass serves one connection, then parks the thread in the pool until it is woken
          // with a new socket.
          for(;;) {
            try {
              execute();
              if(bStopThread) break;
              // Adding to the pool and waiting happen inside one block synchronized on this
              // thread. The pool must take the same monitor before it calls notify, so its notify
              // cannot fall between add and wait and be lost.
              synchronized(this) {
                  // add returns false once the pool already holds iMaxPool threads; the thread
                  // then ends.
                  if(!GLSThreadPool.getInstance().add(this)) break;
                  this.wait();
              }
          } 
          catch(InterruptedException ex) {
              // An interruption is only logged; the loop goes on unless the stop flag is set.
              logLogger.error("run " + ex.getClass().getSimpleName() + " " +ex.getMessage(), ex);
          }
          if(bStopThread) break;
        }
    };

    /**
     * Executes the information transmission between the server and the client.
     */
    public void execute() {

        // Set only when statistics are active at the start of a request.
        Date           dtStart         = null;
        String         strLine         = "";
        String         strFunction     = "";
        GLSReader      inBuf           = null;
        OutputStreamWriter outBuf      = null;
        SocketClient   clsSockClient   = null;
        // False on the first request of a connection, so an empty first line gets no
        // keep-connection note in its error text.
        boolean        bKeepConnected  = false;
        // Set only by the outer catch blocks, so a connection that fails with an IOException or
        // Error still records its timing in the finally block.
        boolean        bAddStat        = false;
        // Once true, later steps hand the object back with freeFunction after executeBefore fails
        // or after executeAfter.
        boolean        bFuncFromMem    = false;

        try {

            // A thread built with the default constructor and no socket lands here.
            if (sockThread == null ) {
                logLogger.error("socket object missing !");
                return;
            }

           if(logLogger.isDebugEnabled())
            logLogger.debug("start thread " + this.getName() + " id "
                    + this.getId() + " State: " + this.getState()
                    + " Port : " + sockThread.getPort());

            // Each pass handles one request line; the loop repeats only while the last request
            // asked to stay connected.
            do {
                if(clsStatFunc.getStatActive()) dtStart = new Date();

                // one reader per connection: it keeps what was read after the line
                if(inBuf == null) inBuf = new GLSReader(sockThread.getInputStream(), strCharSet );
                // The single GLSReader is kept across passes so data read past one line is still
                // there for the next request.
                strLine = inBuf.readLine();

                // An empty line gets an E503 error reply instead of a function call.
                if(strLine.isEmpty()) {

                    String strErr = "Missing tag stream content" + (bKeepConnected ? " (tag " + GLSSocketConstants.SSI_T8114_KEEPCONNECTION
                            + " was set!)" : "") + "." + " [" + sockThread.getInetAddress().getHostAddress() + "]";
                    strLine = GLSSocketConstants.IBSEQSTART +
                        GLSSocketConstants.SSI_E503_WRONGPARAMCODE + GLSGlobalConstants.COLON + strErr
                        + GLSSocketConstants.IBSEQEND;
                    logLogger.error(strErr);

                    if (!strLine.isEmpty()) {
                        outBuf = new OutputStreamWriter (sockThread.getOutputStream(), strCharSet);
                        // Replies go through encodeChar with the line feed before the line feed
                        // terminator is written; decodeChar at request time is the matching step.
                        strLine = GLSServerUtils.encodeChar(strLine, GLSGlobalConstants.LINEFEED);
                        outBuf.write(strLine);
                        outBuf.write(GLSGlobalConstants.LINEFEED);
                        outBuf.flush();
                    }

                    logLogger.info(">> " + strLine);

                    // On a kept connection everything is closed and nulled here, which also ends
                    // the do loop. Otherwise the loop ends because keep-alive is false, and the
                    // final cleanup closes the socket.
                    if (bKeepConnected) {
                        logLogger.debug("Connection-keeping is set to false, because of missing stream content.");
                        bKeepConnected = false;
                        sockThread.close();
                        if( outBuf != null ) outBuf.close();
                        inBuf.close();
                        sockThread = null;
                        outBuf = null;
                        inBuf = null;
                    }

                } else {
                    logLogger.info("<< " + strLine + " [" + sockThread.getInetAddress().getHostAddress() + "]");
                    strLine = GLSServerUtils.decodeChar(strLine, GLSGlobalConstants.LINEFEED);
                    try {
                        // A line that cannot be parsed throws into the catch below and becomes an
                        // E503 reply.
                        GLSTag clsTag = new GLSTag(strLine);

                        //check Tag
                        // -1- SSI_T8114_KEEPCONNECTION
                        bKeepConnected = clsTag.tagExists(GLSSocketConstants.SSI_T8114_KEEPCONNECTION);

                        // -2- create object for function
                        // -2a-  check for forwarding
                        // -2b-  execute function

                        //get function name
                        strFunction = clsTag.getFuncOrRet();

                        //get function properties
                        GLSFunctionMap clsFuncMap = mapFunctions.get(strFunction);

                        // A function with no map entry is never forwarded; it falls through to the
                        // local lookup and fails there if no free object exists.
                        if(clsFuncMap != null && clsFuncMap.getForward()) {

                            if(logLogger.isDebugEnabled())
                                logLogger.debug("Request will be forwarded");
                            //create Socket client object
                            if(clsSockClient == null) {
                                // Created once per connection with the host and port of the first
                                // forwarded function; later forwarded requests on the same
                                // connection reuse it.
                                clsSockClient = new SocketClient();
                                clsSockClient.setCharset(strCharSet);
                                clsSockClient.setHost(clsFuncMap.getHost());
                                clsSockClient.setPort(clsFuncMap.getPort());
                            }

                            //execute
                            clsSockClient.setAlive(false);
                            // The response is kept as a string, so getLastResponse can be written
                            // straight to the client.
                            clsSockClient.setSaveLastRespAsString(true); //save as String
                            // Work with strings from here, not byte-Arrays-
                            clsSockClient.setConnectTimeout(clsFuncMap.getConnectionTimeOut());
                            // Timeouts are set from the map entry of each request before the call.
                            clsSockClient.setReadTimeOut(clsFuncMap.getReadTimeOut());


                            clsSockClient.execute(clsTag);

                            //get response
                            strLine = clsSockClient.getLastResponse();

                            // A new writer is wrapped around the same output stream for each reply
                            // and only flushed, not closed, so the socket stays open.
                            outBuf = new OutputStreamWriter (sockThread.getOutputStream(), strCharSet);
                            strLine = GLSServerUtils.encodeChar(strLine, GLSGlobalConstants.LINEFEED);
                            outBuf.write(strLine + GLSGlobalConstants.LINEFEED);
                            outBuf.flush();


                        } else {
                            //execute function from buffer or get object

                            GLSFunctionList clsFunctionList = GLSFunctionList.getInstance();
                            SockFunc clsSockFunc = null;

                            if(logLogger.isDebugEnabled()) logLogger.debug(
                                    "try to find class '" + strFunction + "'");

                            // A ready object from the shared list is preferred; null means one
                            // must be created from the map entry.
                            clsSockFunc = clsFunctionList.getFreeFunction(strFunction);
                            if(clsSockFunc != null) {
                                //used from memory
                                if(logLogger.isDebugEnabled()) logLogger.debug("using function from memory ! (" + clsSockFunc.toString() + ")");
                                bFuncFromMem = true;
                            } else {
                                //no ready function object create it
                                if(clsFuncMap == null) {
                                    // The messages thrown here reach the client inside the E503
                                    // reply built in the catch below.
                                    String strErr = "No entry in list for function "  + strFunction + " not found";
                                    throw new Exception(strErr);
                                }

                                String strPackage = clsFuncMap.getPackage();
                                if(strPackage == null) {
                                    String strErr = "Package(s) for function "  + strFunction + " not found";
                                    throw new Exception(strErr);
                                }

                                if(logLogger.isDebugEnabled()) logLogger.debug("try to create the class for function : " + strFunction);
                                // The class is loaded from the extra class path, package and class
                                // name; newInstance needs a public no-argument constructor.
                                Class<SockFunc> clsFunction = GLSClassLoader.getClass(strAddClassPath, strPackage, clsFuncMap.getClassName());
                                clsSockFunc = clsFunction.newInstance();
                                if(logLogger.isDebugEnabled()) {
                                    logLogger.debug("object '" + clsSockFunc.toString() + "' created");
                                    logLogger.debug("call execute of '" + clsSockFunc.toString() + "'");
                                }
                            }

                            //execute before
                            String strMessageExcecuteOK = "";
                            try {
                                // If executeBefore fails, executeAfter is not called, so a
                                // borrowed object is freed here before the exception is rethrown.
                                clsSockFunc.executeBefore();
                            } catch(Exception ex) {
                                logLogger.error("exception during executeBefore (" + ex.getMessage() + ")");
                                //than stop here and free function, not freed in ...After
                                if(bFuncFromMem) clsFunctionList.freeFunction(clsSockFunc);

                                //throw exception to main routine, same behaviour as execute
                                throw ex;
                            }

                            //execute function call
                            try {

                                // The function gets the parsed tag, the live socket and this
                                // thread.
                                strLine = clsSockFunc.execute(clsTag, sockThread, this);

                                if(logLogger.isDebugEnabled())
                                    logLogger.debug("returned from execute of '" + clsSockFunc.toString() + "'");

                                // A null or empty result counts as a failure and produces an error
                                // reply instead of an empty line.
                                if(strLine == null || strLine.isEmpty()) {
                                    throw new Exception(clsSockFunc.toString() + " returned without response.");
                                }

                                outBuf = new OutputStreamWriter (sockThread.getOutputStream(), strCharSet);
                                strLine = GLSServerUtils.encodeChar(strLine, GLSGlobalConstants.LINEFEED);
                                outBuf.write(strLine + GLSGlobalConstants.LINEFEED);
                                outBuf.flush();

                            } catch(Exception ex ) {
                                // The failure is stored, not thrown, so executeAfter still runs
                                // and a borrowed object is returned before the error is rethrown
                                // from finally.
                                strMessageExcecuteOK = "exception during execute (" + ex.getMessage() + ")";
                                logLogger.error(strMessageExcecuteOK);
                            } finally {
                                try {
                                    clsSockFunc.executeAfter();
                                } catch(Exception ex) {
                                    // This message replaces one from execute; if both fail, the
                                    // client sees only the executeAfter error.
                                    strMessageExcecuteOK = "exception during executeAfter (" + ex.getMessage() + ")";
                                    logLogger.error(strMessageExcecuteOK);
                                }
                                if(bFuncFromMem) clsFunctionList.freeFunction(clsSockFunc);
                                // Any stored message is raised here so the outer catch sends the
                                // E503 reply.
                                if(!strMessageExcecuteOK.isEmpty()) {
                                    throw new Exception(strMessageExcecuteOK);
                                }
                            }                                                

                        }
                    } catch (Exception ex ) {
                        logLogger.error(ex.getClass().getSimpleName() + " occured (" + ex.getMessage() + ")");
                        // Example: for a function X with no map entry the reply is IBSEQSTART +
                        // E503 code + ":Function 'X' missing or wrong (No entry in list for
                        // function X not found)|" + IBSEQEND.
                        String strErr = "Function '" + strFunction + "' missing or wrong ("  + ex.getMessage() + ")|";
                        strLine = GLSSocketConstants.IBSEQSTART +
                                GLSSocketConstants.SSI_E503_WRONGPARAMCODE + GLSGlobalConstants.COLON + strErr + GLSSocketConstants.IBSEQEND;

                        //stop repeating connection because of error
                        bKeepConnected = false;

                        outBuf = new OutputStreamWriter (sockThread.getOutputStream(), strCharSet);
                        strLine = GLSServerUtils.encodeChar(strLine, GLSGlobalConstants.LINEFEED);
                        outBuf.write(strLine + GLSGlobalConstants.LINEFEED);
                        outBuf.flush();
                    } finally {
                        // Logs the last line held, normally the reply; String.valueOf lets a null
                        // value be logged.
                        logLogger.info(">> " + String.valueOf(strLine));
                    }

                    if(logLogger.isDebugEnabled())
                        logLogger.debug("end thread " + this.getName() +
                                " id " + this.getId() + " State: " + this.getState() + " Port : " + sockThread.getPort());

                    //statistics
                    if(clsStatFunc.getStatActive() && strFunction != null && strFunction.length() != 0) {
                        // Records one duration per handled request under its function name.
                        clsStatFunc.setStatistics(strFunction, dtStart, new Date());
                    }

                    // Closing and nulling here leaves nothing for the final cleanup to close
                    // again.
                    if(!bKeepConnected) {
                        sockThread.close();
                        if( outBuf != null ) outBuf.close();
                        inBuf.close();
                        sockThread = null;
                        outBuf = null;
                        inBuf = null;
                    } else {
                        if(logLogger.isDebugEnabled())
                            logLogger.debug("keep connected " + this.getName());
                    }
                }
            } while(bKeepConnected);

        } catch(IOException ex){
            // A read or write failure ends the connection; bAddStat makes the finally block still
            // record the timing.
            logLogger.error(ex.getClass().getSimpleName() + " occured during run (" + ex.getMessage() + ")", ex);
            bAddStat = true;
        } catch(Error err){
            logLogger.error(err.getClass().getSimpleName() + " occured during run (" + err.getMessage() + ")", err);
            //try to call garbage collector
            if(err instanceof OutOfMemoryError || err instanceof StackOverflowError) System.gc();
            bAddStat = true;
        } finally{
            if(bAddStat && clsStatFunc.getStatActive() && strFunction != null && strFunction.length() != 0) {
                clsStatFunc.setStatistics(strFunction, dtStart, new Date());
            }

            // Closes whatever an exception left open; a failure while closing is only logged.
            try {
                if (sockThread != null) sockThread.close();
                if (inBuf != null) inBuf.close();
                if (outBuf != null) outBuf.close();
            }
            catch (IOException ex) {
                logLogger.error(ex.getMessage());
            }

        }
    } //execute

}
