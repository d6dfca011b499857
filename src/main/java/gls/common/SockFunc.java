package gls.common;

import gls.common.utils.GLSTag;

import java.net.Socket;

/**
 * This interface defines the methods which are nessecary for functions 
 * with call by tag transmission.
 * 
 * @version $Revision: 1393 $
 */
public interface SockFunc {

    final String SockFunc_ID = "$Id: SockFunc.java 1393 2010-09-22 07:25:52Z devuser2 $";

    /**
     * Call order is executeBefore, execute, executeAfter. executeAfter still runs when execute
     * throws, but not when executeBefore throws. The server may reuse one instance for many
     * requests.
     */
    final String EXECUTE = "execute";
    final String EXECBEFORE = "executeBefore";
    final String EXECAFTER = "executeAfter";

    /**
     * This method is executed before execute().
     * @throws java.lang.Exception
     */
    void executeBefore() throws Exception;

    /**
     * This method holds the function content.
     * @param tag Bekannte Tags auf dieser Ebene
     * @param sock Socket with connection
     * @param thStart Thread which executes this request
     * @return Result as string
     * @throws java.lang.Exception  
     */
    String execute(GLSTag tag, Socket sock, Thread thStart) throws Exception;

    /**
     * This method is executed after execute().
     * @throws java.lang.Exception
     */
    void executeAfter() throws Exception;
}
