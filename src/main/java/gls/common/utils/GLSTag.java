package gls.common.utils;

import gls.common.constants.GLSGlobalConstants;
import gls.common.constants.GLSSocketConstants;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * a parsed tag stream
 *
 * The stream is the start sequence, then tags NAME:VALUE each followed
 * by '|', then the end trail. The first tag is the function of a request
 * or the return code of a response.
 *
 **/
public class GLSTag
{
	static final String GLSTag_ID = "$Id$";

	/** separator behind each tag */
	private static final String SEPARATOR = "|";

	/** tags { name, value } in their order */
	private LinkedHashMap<String, String> mapTags = new LinkedHashMap<String, String>();

	/**
	 * constructor: empty tag stream
	 */
	public GLSTag()
	{
	}

	/**
	 * constructor: parses a tag stream
	 * @param strStream tag stream
	 */
	public GLSTag(String strStream)
	{
		parseTagStream(strStream);
	}

	/**
	 * parses a tag stream, the tags it held before are dropped
	 * @param strStream tag stream
	 */
	public void parseTagStream(String strStream)
	{
		clear();
		String strContent = strStream;
		if (strContent.startsWith(GLSSocketConstants.IBSEQSTART))
		{
			strContent = strContent.substring(GLSSocketConstants.IBSEQSTART.length());
		}
		if (strContent.endsWith(GLSSocketConstants.IBSEQEND))
		{
			strContent = strContent.substring(0, strContent.length() - GLSSocketConstants.IBSEQEND.length());
		}
		for (String strTag : strContent.split(Pattern.quote(SEPARATOR)))
		{
			if (strTag.length() > 0)
			{
				String[] arrTag = strTag.split(GLSGlobalConstants.COLON, 2);
				mapTags.put(arrTag[0], arrTag.length > 1 ? arrTag[1] : "");
			}
		}
	}

	/**
	 * removes all tags
	 */
	public void clear()
	{
		mapTags.clear();
	}

	/**
	 * @param strName name of tag
	 * @return true if the stream holds the tag
	 */
	public boolean tagExists(String strName)
	{
		return mapTags.containsKey(strName);
	}

	/**
	 * @return name of the first tag: function of a request or return code of a response
	 */
	public String getFuncOrRet()
	{
		return mapTags.isEmpty() ? "" : mapTags.keySet().iterator().next();
	}

	/**
	 * @return the tag stream
	 */
	public String toString()
	{
		StringBuilder sbStream = new StringBuilder(GLSSocketConstants.IBSEQSTART);
		for (Map.Entry<String, String> entTag : mapTags.entrySet())
		{
			sbStream.append(entTag.getKey()).append(GLSGlobalConstants.COLON).append(entTag.getValue()).append(SEPARATOR);
		}
		return sbStream.append(GLSSocketConstants.IBSEQEND).toString();
	}
}
