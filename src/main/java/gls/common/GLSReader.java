package gls.common;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * read a stream line by line
 *
 * This class is responsible for reading lines from an input stream. <p>
 * A line ends either with a line feed or with the end trail tag "/////GLS/////"
 * followed by a line break, a binary message only with the latter, and
 * with the end of the stream. <p>
 * Binary messages (F1330, F1656, F1660, F4800) are read in chunks of the
 * trail tag length, text messages in larger blocks.
 *
 * The end tag is evaluated by checking the last read bytes for
 * the trail tag.
 *
 **/
public class GLSReader
{
	static final String GLSReader_ID = "$Id: GLSReader.java 50186 2015-12-10 13:22:17Z devuser3 $";

	private final Logger logLogger = Logger.getLogger(GLSGlobalConstants.GLSLOGGER);
	/** Binary flag for F1330 message */
	private final String STR_BINARY_F1330 = GLSSocketConstants.IBSEQSTART + "F1330";
	/** Binary flag for F1656 message */
	private final String STR_BINARY_F1656 = GLSSocketConstants.IBSEQSTART + "F1656";
	/** Binary flag for F1660 message */
	private final String STR_BINARY_F1660 = GLSSocketConstants.IBSEQSTART + "F1660";
	/** Binary flag for F4800 message */
	private final String STR_BINARY_F4800 = GLSSocketConstants.IBSEQSTART + "F4800";

	private InputStream inputStream = null;
	private Charset charset = null;
	private String strCharsetName = null;
	private byte[] arrTrail = null;
	private static final int iShortestTagStream = 32;
	private static final int TEXTLEN = 1024;
	private ByteArrayOutputStream arrOverflow = null;

	public GLSReader(InputStream inputStream, String strCharset)
	{
		this.inputStream = inputStream;
		// An unknown charset name throws here; the trail tag is encoded in the same charset so
		// bytes compare like for like.
		charset = Charset.forName(strCharset);
		strCharsetName = strCharset;
		arrTrail = GLSSocketConstants.IBSEQEND.getBytes(charset);
		arrOverflow = new ByteArrayOutputStream();
	}

	public String readLine() throws IOException
	{
		ByteArrayOutputStream arrResult = new ByteArrayOutputStream();
		// the bytes read after the last line feed are taken as the first read
		int iOverflow = arrOverflow.size();
		byte[] arrBuf = Arrays.copyOf(arrOverflow.toByteArray(), TEXTLEN);
		arrOverflow = new ByteArrayOutputStream();
		byte[] arrBufCopy = new byte[TEXTLEN];
		// The first read is short so the binary prefix is checked before much of the message is
		// consumed.
		int iNextReadAttempt = iShortestTagStream;
		int iBytesRead = 0;
		int iBytesInBuf = 0;
		boolean bFirstAttemp = true;
		boolean bStartFirst = true;
		boolean bIsText = true;

		if (logLogger.isDebugEnabled())
		{
			logLogger.debug("Start readLine");
		}
		while (iBytesRead >= 0)
		{
			// Leftover bytes count as the first read without touching the stream; -1 at end of
			// stream ends the loop.
			iBytesRead = iOverflow > 0 ? iOverflow : inputStream.read(arrBuf, 0, iNextReadAttempt);
			iOverflow = 0;
			if (iBytesRead > 0)
			{
				arrResult.write(arrBuf, 0, iBytesRead);
				arrBufCopy = Arrays.copyOfRange(arrBuf, 0, iBytesRead);
				if (bStartFirst)
				{
					String str = new String(arrBufCopy , strCharsetName).trim();
					int iPos = str.indexOf(GLSGlobalConstants.COLON);
					// Binary needs one of the four prefixes and a colon after the first character.
					if (iPos > 0 &&
							(
							str.startsWith(STR_BINARY_F1330) ||
							str.startsWith(STR_BINARY_F1656) ||
							str.startsWith(STR_BINARY_F1660) ||
							str.startsWith(STR_BINARY_F4800)))
					{
						bStartFirst = false;
						bIsText = false;
						logLogger.debug("Stream is binary" );
					}
				}
			}
			if (logLogger.isTraceEnabled())
			{
				logLogger.trace("byte read from socket : " + iBytesRead + " : " + Arrays.toString(arrBufCopy));
			}
			if (bFirstAttemp)
			{
				iBytesInBuf = arrBuf.length;
			}
			else
			{
				iBytesInBuf = iBytesRead;
			}
			// Only text splits at line feeds; binary data may hold 0x0a, so it ends only at the
			// trail tag.
			for (int i = 0; bIsText && i < iBytesRead; i++)
			{
				if (arrBufCopy[i] == 0x0a)
				{
					if (i + 1 < iBytesInBuf)
					{
						// Bytes after the line feed wait for the next call: a 10-byte chunk with
						// the line feed at 3 keeps 6.
						arrOverflow.write(arrBuf, i + 1, iBytesRead - 1 - i);
					}
					if (logLogger.isDebugEnabled())
					{
						logLogger.debug("End readLine 1");
					}
					// 40 earlier bytes plus line feed at 3 gives 43 bytes, line feed excluded;
					// trim drops a carriage return.
					return new String(arrResult.toByteArray(), 0, 
							arrResult.size() - iBytesRead + i,
							strCharsetName).trim();
				}
			}
			byte[] arrAllRead = arrResult.toByteArray();
			int iMaybeBytesTillEnd = endsWithTrail(arrAllRead, arrAllRead.length);
			boolean bMaybeAtEnd = false;
			// Without a partial tag, text reads whole blocks and binary tag-length chunks; with
			// one, only the missing bytes are read, so reading stops at the tag.
			if (iMaybeBytesTillEnd < 0)
			{
				if (bIsText)
				{
					iNextReadAttempt = TEXTLEN;
				}
				else
				{
					iNextReadAttempt = arrTrail.length;
				}
			}
			else if (iMaybeBytesTillEnd == 0)
			{
				iNextReadAttempt = 0;
				bMaybeAtEnd = true;
			}
			else if (iMaybeBytesTillEnd < arrTrail.length)
			{
				iNextReadAttempt = iMaybeBytesTillEnd;
			}
			if (bMaybeAtEnd)
			{
				// After the tag, an optional carriage return, then a line feed or end of stream
				// ends the line; the tag stays in the result.
				int iByte = inputStream.read();
				if (iByte == 0x0d)
				{
					arrResult.write(iByte);
					iByte = inputStream.read();
				}
				if (iByte == 0x0a || iByte < 0)
				{
					if (logLogger.isDebugEnabled())
					{
						logLogger.debug("End readLine 2");
					}
					return arrResult.toString(strCharsetName).trim();
				}
				else
				{
					arrResult.write(iByte);
				}
			}
		}
		if (logLogger.isDebugEnabled())
		{
			logLogger.debug("End readLine");
		}
		return arrResult.toString(strCharsetName).trim();
	}

	/**
	 * Returns the trail bytes still missing at the buffer end: a 13-byte tag whose first 5 bytes
	 * end the buffer gives 8, a whole tag 0, none -1.
	 */
	private int endsWithTrail(byte[] arrBuf, int iEndPos)
	{
		// not enough bytes to cover the whole trail tag
		if (iEndPos < arrTrail.length)
		{
			return -1;
		}
		boolean bMatches = false;
		// i is the candidate start of the trail tag in arrBuf,
		// j - i is where to look in the trail tag
		for (int i = iEndPos - arrTrail.length; i < iEndPos; i++)
		{
			int j = i;
			while (j < iEndPos && arrBuf[j] == arrTrail[j - i])
			{
				j++;
			}
			// all bytes from i to the end are the start of the trail tag
			bMatches = (j == iEndPos);
			if (bMatches)
			{
				return i - (iEndPos - arrTrail.length);
			}
		}
		return -1;
	}

	public void close() throws IOException
	{
		inputStream.close();
	}

}
