/*
 * Tests the server end to end: each test writes an XML config into a temporary folder, starts
 * GLSSERVER as its own JVM on a free loopback port, waits until the port accepts connections and
 * then sends tag stream lines and checks the answers. Every started process goes into lstServers
 * and is destroyed after the test. The test classes are cut from the child class path, so
 * GLSTestFunc loads there only from a configured jar or class path, which makes plug-in loading
 * visible in the answers.
 */
package gls.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSServerConfiguration;
import gls.common.utils.GLSTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * the jobs of the server: each test starts GLSSERVER with its own config on a loopback port
 * and sends it requests over a socket
 */
public class GLSServerTest
{
	private static final String ALIVE = "<function name=\"F0001\" package=\"gls.common\" classname=\"GLSAliveFunc\" memcount=\"1\"/>";
	/**
	 * The answer GLSAliveFunc.execute builds for version 1.0.0: start sequence, "F0001:1.0.0|",
	 * then the end trail.
	 */
	private static final String ALIVE_ANSWER = GLSSocketConstants.IBSEQSTART + "F0001:" + GLSSERVER.VERSION + "|" + GLSSocketConstants.IBSEQEND;
	/**
	 * Error answers are matched only by this prefix, because the message after the colon varies.
	 */
	private static final String E503 = GLSSocketConstants.IBSEQSTART + "E503:";

	@Rule
	public TemporaryFolder tmpFolder = new TemporaryFolder();

	/**
	 * One process per startServer call, in start order; testForward relies on index 0 being the
	 * first server started.
	 */
	private final List<Process> lstServers = new ArrayList<Process>();

	@After
	public void stopServers() throws Exception
	{
		for (Process prcServer : lstServers)
		{
			prcServer.destroy();
			// The bounded wait returns after 10 seconds even if the process still runs.
			prcServer.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** folder of the compiled tests, which the servers don't have on their class path */
	private static File testClasses() throws Exception
	{
		// Directory (or jar) that GLSTestFunc was loaded from; it is cut from the servers' class
		// path and also named as their configured class path.
		return new File(GLSTestFunc.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static String function(String strName, String strMemCount)
	{
		return "<function name=\"" + strName + "\" package=\"gls.common\" classname=\"GLSTestFunc\" memcount=\"" + strMemCount + "\"/>";
	}

	private static String request(String strFunction)
	{
		// For example request("F0001") gives start sequence + "F0001:|" + end trail, one tag with
		// an empty value.
		return GLSSocketConstants.IBSEQSTART + strFunction + ":|" + GLSSocketConstants.IBSEQEND;
	}

	/** writes the config of the server on iPort, iTimeout ms to wait for a connection */
	private File writeConfig(int iPort, int iTimeout, String strSettings, String strFunctions) throws Exception
	{
		// The file is named by its port, so several servers in one test get separate configs and
		// logs.
		File fConfig = new File(tmpFolder.getRoot(), iPort + ".xml");
		Writer wrConfig = new OutputStreamWriter(new FileOutputStream(fConfig), "UTF-8");
		// Child servers get timeout 0; testStatistics passes 500 ms to make the accept timeout run
		// out.
		wrConfig.write("<glsserver><connection host=\"127.0.0.1\" port=\"" + iPort
				+ "\" backlog=\"10\" timeout=\"" + iTimeout + "\" readtimeout=\"5000\"/>" + strSettings
				+ "<functions>" + strFunctions + "</functions></glsserver>");
		wrConfig.close();
		return fConfig;
	}

	/** starts a server, returns its port */
	private int startServer(String strSettings, String strFunctions) throws Exception
	{
		int iPort = freePort();
		File fConfig = writeConfig(iPort, 0, strSettings, strFunctions);
		// Removes the test classes entry by plain text replacement, leaving the rest of the class
		// path as it was.
		String strClassPath = System.getProperty("java.class.path").replace(testClasses().getPath(), "");
		ProcessBuilder prcBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", strClassPath,
				"gls.common.GLSSERVER", fConfig.getPath());
		// Output and errors of the child go to "<port>.xml.log" next to its config.
		prcBuilder.redirectErrorStream(true).redirectOutput(new File(fConfig.getPath() + ".log"));
		lstServers.add(prcBuilder.start());
		return waitForPort(iPort);
	}

	private static int freePort() throws Exception
	{
		ServerSocket srvFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		srvFree.close();
		return srvFree.getLocalPort();
	}

	/** waits until a server accepts connections on the port */
	private static int waitForPort(int iPort) throws Exception
	{
		// Up to 100 probes 200 ms apart, about 20 seconds before the start counts as failed.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				// Each probe opens and at once closes a connection that the server also sees.
				new Socket(InetAddress.getLoopbackAddress(), iPort).close();
				return iPort;
			}
			catch (Exception ex)
			{
				Thread.sleep(200);
			}
		}
		throw new Exception("server on port " + iPort + " did not start");
	}

	/** sends one line on a new connection, returns the answer */
	private static String send(int iPort, String strLine) throws Exception
	{
		Socket sock = new Socket(InetAddress.getLoopbackAddress(), iPort);
		try
		{
			// A server that never answers fails the test after 10 seconds instead of blocking it.
			sock.setSoTimeout(10000);
			sock.getOutputStream().write((strLine + "\n").getBytes("UTF-8"));
			// Only the first answer line is read; the finally block closes the socket either way.
			return new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8")).readLine();
		}
		finally
		{
			sock.close();
		}
	}

	@Test
	public void testAlive() throws Exception
	{
		assertEquals(ALIVE_ANSWER, send(startServer("", ALIVE), request("F0001")));
	}

	@Test
	public void testErrors() throws Exception
	{
		// F0003 names a class that cannot be found, while F9999 has no entry at all; both must
		// give E503.
		int iPort = startServer("", ALIVE + "<function name=\"F0003\" package=\"gls.none\" classname=\"Missing\" memcount=\"0\"/>");
		assertTrue(send(iPort, request("F9999")).startsWith(E503 + "Function 'F9999' missing or wrong (No entry in list"));
		assertTrue(send(iPort, request("F0003")).startsWith(E503 + "Function 'F0003' missing or wrong (gls.none.Missing)"));
		// An empty line must be answered with the "Missing tag stream content" error.
		assertTrue(send(iPort, "").startsWith(E503 + "Missing tag stream content"));
	}

	@Test
	public void testKeepConnection() throws Exception
	{
		Socket sock = new Socket(InetAddress.getLoopbackAddress(), startServer("", ALIVE));
		sock.setSoTimeout(10000);
		BufferedReader rdAnswer = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
		// T8114 asks the server to keep the connection open after this answer.
		String strKeep = GLSSocketConstants.IBSEQSTART + "F0001:|T8114:1|" + GLSSocketConstants.IBSEQEND + "\n";
		sock.getOutputStream().write(strKeep.getBytes("UTF-8"));
		assertEquals(ALIVE_ANSWER, rdAnswer.readLine());
		// two requests in one write: both are answered
		String strLong = GLSSocketConstants.IBSEQSTART + "F0001:|T8114:1|T0002:abcdefghijklmnopqrstuvwxyz|" + GLSSocketConstants.IBSEQEND;
		// The first request carries T8114 and a long extra tag, so the second request in the same
		// write must still be read and answered on the same connection.
		sock.getOutputStream().write((strLong + "\n" + request("F0001") + "\n").getBytes("UTF-8"));
		assertEquals(ALIVE_ANSWER, rdAnswer.readLine());
		assertEquals(ALIVE_ANSWER, rdAnswer.readLine());
		// no T8114: closed after the answer
		assertEquals(null, rdAnswer.readLine());
		sock.close();
	}

	@Test
	public void testSocketClientKeepAlive() throws Exception
	{
		SocketClient clsClient = new SocketClient();
		clsClient.setHost("127.0.0.1");
		clsClient.setPort(startServer("", ALIVE));
		clsClient.setReadTimeOut(10000);
		// The request carries T8114 and the client is set to keep its connection, and both calls
		// through the same client must get the alive answer.
		clsClient.setAlive(true);
		GLSTag clsRequest = new GLSTag(GLSSocketConstants.IBSEQSTART + "F0001:|T8114:1|" + GLSSocketConstants.IBSEQEND);
		assertEquals(ALIVE_ANSWER, clsClient.execute(clsRequest).toString());
		assertEquals(ALIVE_ANSWER, clsClient.execute(clsRequest).toString());
		clsClient.close();
	}

	@Test
	public void testForward() throws Exception
	{
		int iTarget = startServer("", ALIVE);
		// This server has no local F0001 class; it forwards F0001 to the first server's port.
		int iPort = startServer("", "<function name=\"F0001\" forward=\"true\" host=\"127.0.0.1\" port=\"" + iTarget
				+ "\" timeout=\"5000\" readtimeout=\"10000\" memcount=\"0\"/>");
		assertEquals(ALIVE_ANSWER, send(iPort, request("F0001")));
		// Stops the target so that forwarding fails and must come back as E503 with an I/O error
		// text.
		lstServers.get(0).destroy();
		lstServers.get(0).waitFor(10, TimeUnit.SECONDS);
		assertTrue(send(iPort, request("F0001")).startsWith(E503 + "Function 'F0001' missing or wrong (I/O error"));
	}

	@Test
	public void testPlugins() throws Exception
	{
		// from a jar in the modules folder: the preloaded instance is used again
		File fModules = tmpFolder.newFolder();
		// The jar holds only GLSTestFunc.class, copied from the compiled tests.
		JarOutputStream jarFunc = new JarOutputStream(new FileOutputStream(new File(fModules, "func.jar")));
		jarFunc.putNextEntry(new JarEntry("gls/common/GLSTestFunc.class"));
		jarFunc.write(Files.readAllBytes(new File(testClasses(), "gls/common/GLSTestFunc.class").toPath()));
		jarFunc.close();
		// The second entry has no classname, so its class is found by the function name
		// GLSTestFunc.
		int iPort = startServer("<modulesclasspath path=\"" + fModules + "\"/>", function("F0002", "1")
				+ "<function name=\"GLSTestFunc\" package=\"gls.common\" memcount=\"1\"/>");
		// without classname the class is named by the function
		assertTrue(send(iPort, request("GLSTestFunc")).startsWith(GLSSocketConstants.IBSEQSTART + "GLSTestFunc:"));
		// The answer is "...F0002:<identity hash>@<thread>|...", so splitting on ':' or '@' puts
		// the instance's hash at index 1; equal hashes show that the instance kept in memory was
		// reused.
		String[] arrFirst = send(iPort, request("F0002")).split("[:@]");
		assertEquals(GLSSocketConstants.IBSEQSTART + "F0002", arrFirst[0]);
		assertEquals(arrFirst[1], send(iPort, request("F0002")).split("[:@]")[1]);
		// from the additional class path, none in memory: a new instance each time
		iPort = startServer("", "<classpath path=\"" + testClasses() + "\"/>" + function("F0002", "0"));
		arrFirst = send(iPort, request("F0002")).split("[:@]");
		assertEquals(GLSSocketConstants.IBSEQSTART + "F0002", arrFirst[0]);
		// With memcount 0 each request must be served by a new instance, so the hashes differ.
		assertNotEquals(arrFirst[1], send(iPort, request("F0002")).split("[:@]")[1]);
	}

	@Test
	public void testThreadPool() throws Exception
	{
		// One pool thread; splitting the answer on '@' or '|' puts the thread name at index 1.
		int iPort = startServer("<threadpool size=\"1\"/>", "<classpath path=\"" + testClasses() + "\"/>" + function("F0002", "1"));
		// the thread that served the start probe waits in the pool
		Thread.sleep(500);
		String strThread = send(iPort, request("F0002")).split("[@|]")[1];
		// Gives the thread time to return to the pool before the second request, which must then
		// name the same thread.
		Thread.sleep(500);
		assertEquals(strThread, send(iPort, request("F0002")).split("[@|]")[1]);
	}

	@Test
	public void testConfigReread() throws Exception
	{
		String strSettings = "<timers config=\"10\"/>";
		int iPort = startServer(strSettings, ALIVE);
		assertEquals(ALIVE_ANSWER, send(iPort, request("F0001")));
		// a forwarded function without memcount
		writeConfig(iPort, 0, strSettings, "<classpath path=\"" + testClasses() + "\"/>"
				+ "<function name=\"F0003\" forward=\"true\" host=\"127.0.0.1\" port=\"" + iPort + "\"/>" + function("F0002", "1"));
		String strAnswer = "";
		// Polls once a second, at most 30 times, until the re-read config answers F0002.
		for (int i = 0; i < 30 && !strAnswer.contains("F0002:"); i++)
		{
			Thread.sleep(1000);
			strAnswer = send(iPort, request("F0002"));
		}
		assertTrue(strAnswer, strAnswer.startsWith(GLSSocketConstants.IBSEQSTART + "F0002:"));
		// After the re-read F0001 is no longer configured and must give E503.
		assertTrue(send(iPort, request("F0001")).startsWith(E503));
	}

	@Test
	public void testStatistics() throws Exception
	{
		// in this process, to read the statistics
		int iPort = freePort();
		File fConfig = writeConfig(iPort, 500, "", "<statistics active=\"true\"/>" + ALIVE);
		// The config is parsed into the singleton of this JVM, which the SocketServ created next
		// reads.
		GLSServerConfiguration.getInstance().parseXML(fConfig.getPath(), false);
		final SocketServ clsServ = new SocketServ(GLSSERVER.VERSION);
		Thread thServer = new Thread()
		{
			public void run()
			{
				try
				{
					// Any exception from start, such as the one after srvSock is closed below, is
					// ignored so the thread just ends.
					clsServ.start();
				}
				catch (Exception ex)
				{
				}
			}
		};
		thServer.start();
		waitForPort(iPort);
		assertEquals(ALIVE_ANSWER, send(iPort, request("F0001")));
		// the accept timeout passes: the server listens on
		Thread.sleep(1000);
		assertEquals(ALIVE_ANSWER, send(iPort, request("F0001")));
		// srvSock is private, so it is reached by reflection and closed to end the server thread.
		Field fSock = SocketServ.class.getDeclaredField("srvSock");
		fSock.setAccessible(true);
		((ServerSocket)fSock.get(clsServ)).close();
		thServer.join(20000);
		GLSStatFunc.GLSStatFuncForList clsStat = (GLSStatFunc.GLSStatFuncForList)GLSStatFunc.getInstance().getStatisticMap().get("F0001");
		// Only the two F0001 requests are counted, not the probe connection of waitForPort.
		assertEquals(2, clsStat.getCount());
		assertTrue(clsStat.getMinDuration() <= clsStat.getAvgDuration() && clsStat.getAvgDuration() <= clsStat.getMaxDuration());
		// a first duration of 0 ms stays the minimum
		Date dtStart = new Date();
		GLSStatFunc.getInstance().setStatistics("F0200", dtStart, dtStart);
		GLSStatFunc.getInstance().setStatistics("F0200", dtStart, new Date(dtStart.getTime() + 10));
		// Durations of 0 ms then 10 ms: the minimum must stay 0, so a first value of 0 is kept as
		// the minimum.
		assertEquals(0, ((GLSStatFunc.GLSStatFuncForList)GLSStatFunc.getInstance().getStatisticMap().get("F0200")).getMinDuration());
		GLSStatFunc.getInstance().setStatActive(false);
		// Switching statistics off must reset the count of an entry already held.
		assertEquals(0, clsStat.getCount());
	}
}
