package gls.common;

import gls.common.constants.GLSGlobalConstants;
import gls.common.utils.GLSServerUtils;
import gls.common.utils.GLSTag;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * SocketClient class that sends a GLSTag request as one line over a socket and reads the one-line response.
 */
public class SocketClient {
	// Class Information
	static final String SocketClient_ID = "$Id: SocketClient.java 28043 2014-10-21 16:40:58Z devuser $";

	static final String UTF8 = GLSGlobalConstants.ENCODING_UTF8;

	private final Logger logLogger = Logger.getLogger(GLSGlobalConstants.GLSLOGGER);

	private GLSTag clsTagRequest = new GLSTag();
	/**
	 * The same instance is returned by every execute call and cleared at its start, so a caller
	 * that keeps an earlier result sees it emptied by the next call.
	 */
	private final GLSTag clsTagResponse = new GLSTag();

	private String strHost = "";
	private String strLastResponse = "";
	private String strCharSet = UTF8;
	private int iPort = 0;
	private int iConnectTimeout = 0;
	private int iReadTimeOut = 0;
	private boolean bKeepAlive = false;
	private boolean bSaveLastRespAsString = false;
	private OutputStreamWriter outBuf = null;
	private GLSReader clsSocketReader = null;
	private Socket socSocket = null;

	/**
	 * Each resource is set to null after closing, so calling close twice does nothing more.
	 */
	public void close() throws IOException {
		if (outBuf != null) {
			outBuf.close();
			outBuf = null;
		}
		if (clsSocketReader != null) {
			clsSocketReader.close();
			clsSocketReader = null;
		}
		if (socSocket != null) {
			socSocket.close();
			socSocket = null;
		}
	}

	/**
	 * The request is stored, so later execute() calls send it again.
	 */
	public GLSTag execute(GLSTag clsReq) throws ProtocolException, SocketException {
		clsTagRequest = clsReq;
		return execute();
	}

	public GLSTag execute() throws ProtocolException, SocketException {
		if (strHost == null || strHost.isEmpty()) {
			logLogger.error("the host name is null or empty");
			throw new ProtocolException("the host name is null or empty");
		} else if (iPort <= 0) {
			logLogger.error("the portnumber (" + iPort + ") is wrong");
			throw new ProtocolException("the portnumber (" + iPort + ") is wrong");
		} else {
			if (logLogger.isDebugEnabled()) {
				logLogger.debug("Call Function '" + clsTagRequest.getFuncOrRet() + "' on host '" + strHost + "' on port "
						+ Integer.toString(iPort));
			}

			SocketAddress socAddr;

			clsTagResponse.clear();

			// Create socket and connect to given location
			try {
				if (socSocket == null || !socSocket.isConnected()) {
					socAddr = new InetSocketAddress(strHost, iPort);
					socSocket = new Socket();
					// For both the connect and read timeouts, 0 means waiting without limit.
					socSocket.connect(socAddr, iConnectTimeout);
					socSocket.setSoTimeout(iReadTimeOut);
				}
				// The writer and reader are created once per socket and dropped together with it
				// in close.
				if (outBuf == null) {
					outBuf = new OutputStreamWriter(socSocket.getOutputStream(), strCharSet);
				}
				if (clsSocketReader == null) {
					clsSocketReader = new GLSReader(socSocket.getInputStream(), strCharSet);
				}
			} catch (IOException exIO) {				
				String strErrorMsg = "I/O error, when creating the socket at host " + strHost + "("
						+ exIO.getMessage() + ")";
				throw new ProtocolException(strErrorMsg);
			}

			// Workflow to send and receive information
			try {
				try {
					// Linefeeds inside the request are encoded so the whole request stays on one
					// line; the single LINEFEED appended below ends the request.
					String strRequest = GLSServerUtils.encodeChar(clsTagRequest.toString(),
							GLSGlobalConstants.LINEFEED);
					logLogger.info(">>>> " + strRequest);
					strRequest += GLSGlobalConstants.LINEFEED;

					outBuf.write(strRequest);
					outBuf.flush();
				} catch (IOException exIO) {
					String strErrorMsg = "I/O error, while writing to host " + strHost + " (" + exIO.getMessage() + ")";
					// Closing nulls the socket, writer and reader, so the next execute opens a
					// fresh connection.
					close();
					throw new SocketException(strErrorMsg);
				}
				String strResponse = null;

				try {
					strResponse = clsSocketReader.readLine();
					// A request must get exactly one non-empty response line; a null or empty line
					// is handled like a read failure.
					if (strResponse == null || strResponse.isEmpty()) {
						// A missing or empty response is an error.
						String strErrorMsg = "Invalid response (" + (strResponse == null ? "null" : "empty") + ")!";
						throw new IOException(strErrorMsg);
					}
				} catch (IOException exIO) {
					String strErrorMsg = "I/O error, while reading from host " + strHost + " (" + exIO.getMessage()
							+ ")";
					close();
					throw new SocketException(strErrorMsg);
				}

				logLogger.info("<<<< " + strResponse);
				strResponse = GLSServerUtils.decodeChar(strResponse,
						GLSGlobalConstants.LINEFEED);

				// assign response
				if (bSaveLastRespAsString) {
					strLastResponse = strResponse;
				} else {
					clsTagResponse.parseTagStream(strResponse);
				}
				// Without keep-alive, every call opens and closes its own connection; with it,
				// socket, writer and reader are reused.
				if (!bKeepAlive) {
					close();
				}
			} catch (IOException exIOa) {
				String strErrorMsg = ", I/O error, while closing the socket (" + exIOa.getMessage() + ")";
				throw new SocketException(strErrorMsg);
			}
			return clsTagResponse;
		}
	}

	/**
	 * getter for the LastResponse
	 * 
	 * @return String strLastResponse the last response
	 */
	public String getLastResponse() {
		return strLastResponse;
	}

	/**
	 * setter for the clsTagRequest
	 * 
	 * @param clsTagRequest the GLSTag The request
	 */
	public void setTagRequest(GLSTag clsTagRequest) {
		this.clsTagRequest = clsTagRequest;
	}

	/**
	 * setter for setConnectTimeout
	 * 
	 * @param iConnectTimeout the int ConnectTimeout
	 */
	public void setConnectTimeout(int iConnectTimeout) {
		this.iConnectTimeout = iConnectTimeout;
	}

	/**
	 * setter for the iPort
	 * 
	 * @param iPort the int Port
	 */
	public void setPort(int iPort) {
		this.iPort = iPort;
	}

	/**
	 * setter for the ReadTimeOut
	 * 
	 * @param iReadTimeOut the int ReadTimeOut
	 */
	public void setReadTimeOut(int iReadTimeOut) {
		this.iReadTimeOut = iReadTimeOut;
	}

	/**
	 * setter for the Host
	 * 
	 * @param strHost the String host
	 */
	public void setHost(String strHost) {
		this.strHost = strHost;
	}

	/**
	 * setter for the KeepAlive param
	 * 
	 * @param bAlive the boolean alive
	 */
	public void setAlive(boolean bAlive) {
		bKeepAlive = bAlive;
	}

	/**
	 * setter of the char set
	 * 
	 * @param strCharS the string char set
	 */
	public void setCharset(String strCharS) {
		strCharSet = strCharS;
	}

	/**
	 * setter for the SaveLastRespAsString
	 * 
	 * @param bSaveLastRespAsString the boolean save last response as String
	 */
	public void setSaveLastRespAsString(boolean bSaveLastRespAsString) {
		this.bSaveLastRespAsString = bSaveLastRespAsString;
		// Leaving string mode discards the stored response.
		if (!this.bSaveLastRespAsString) {
			strLastResponse = "";
		}
	}
}
