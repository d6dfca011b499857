package gls.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;
import gls.common.utils.GLSServerUtils;
import gls.common.utils.GLSTag;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * rules the jobs of the server rest on: tag streams, line encoding, line reading, function list
 */
public class GLSPartsTest
{
	/**
	 * A request for F0001 with T8114 set to 1; each tag ends with '|' before the end trail.
	 */
	private static final String STREAM = GLSSocketConstants.IBSEQSTART + "F0001:|T8114:1|/////GLS/////";

	@Test
	public void testTagStream()
	{
		GLSTag clsTag = new GLSTag(STREAM);
		// toString gives back the stream exactly as parsed, with the start sequence and end trail
		// included.
		assertEquals(STREAM, clsTag.toString());
		assertEquals("F0001", clsTag.getFuncOrRet());
		assertTrue(clsTag.tagExists(GLSSocketConstants.SSI_T8114_KEEPCONNECTION));
		assertFalse(clsTag.tagExists("T0001"));
		// an error answer of the server has no '|' before its end trail
		clsTag.parseTagStream(GLSSocketConstants.IBSEQSTART + "E503:Missing [::1]" + GLSSocketConstants.IBSEQEND);
		assertEquals("E503", clsTag.getFuncOrRet());
		// parseTagStream drops the tags of the stream parsed before.
		assertFalse(clsTag.tagExists("F0001"));
	}

	@Test
	public void testLineFeedInValue()
	{
		// encodeChar must remove every line feed, because a line on the socket ends at the first
		// one; decodeChar restores it.
		String strLine = GLSServerUtils.encodeChar("F0002:a\nb|", GLSGlobalConstants.LINEFEED);
		assertFalse(strLine.contains(GLSGlobalConstants.LINEFEED));
		assertEquals("F0002:a\nb|", GLSServerUtils.decodeChar(strLine, GLSGlobalConstants.LINEFEED));
	}

	private static GLSReader reader(String strStream) throws Exception
	{
		return new GLSReader(new ByteArrayInputStream(strStream.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void testReadLine() throws Exception
	{
		assertEquals(STREAM, reader(STREAM + "\n").readLine());
		// A carriage return before the line feed is stripped too.
		assertEquals(STREAM, reader(STREAM + "\r\n").readLine());
		// lines read together: what was read after a line is the start of the next
		GLSReader clsReader = reader("abcdefghijklmnopqrstuvwxyz0123456789\n" + STREAM + "\na\nb\n");
		assertEquals("abcdefghijklmnopqrstuvwxyz0123456789", clsReader.readLine());
		assertEquals(STREAM, clsReader.readLine());
		assertEquals("a", clsReader.readLine());
		assertEquals("b", clsReader.readLine());
		// a binary message ends only with the end trail and a line break
		String strBinary = GLSSocketConstants.IBSEQSTART + "F1330:a/bcdefghijklm\nn|/////GLS/////";
		clsReader = reader(strBinary + "\n" + STREAM + "\n");
		assertEquals(strBinary, clsReader.readLine());
		assertEquals(STREAM, clsReader.readLine());
		// the end of the stream ends the line
		assertEquals("a", reader("a").readLine());
		assertEquals(STREAM, reader(STREAM).readLine());
	}

	@Test
	public void testFunctionList()
	{
		// The list is a singleton for the whole JVM, so this test uses F0100, a name no config of
		// the tests defines.
		GLSFunctionList clsList = GLSFunctionList.getInstance();
		SockFunc clsFirst = new GLSTestFunc();
		clsList.addFunction("F0100", clsFirst);
		clsList.addFunction("F0100", new GLSTestFunc());
		assertSame(clsFirst, clsList.getFreeFunction("F0100"));
		// an instance in use is neither handed out again nor deleted
		clsList.deleteFunction("F0100", 2);
		assertEquals(1, clsList.getCountOfFunction("F0100"));
		assertNull(clsList.getFreeFunction("F0100"));
		clsList.freeFunction(clsFirst);
		assertSame(clsFirst, clsList.getFreeFunction("F0100"));
	}
}
