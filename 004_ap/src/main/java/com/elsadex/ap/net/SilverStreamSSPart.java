/*
 * Reads one tagged text part, taking its relative path, file name and content type once at
 * construction and rebuilding its content bytes on every request for them. Content is
 * Base64-decoded from ByteData unless the content type equals one fixed meta type. For that type,
 * the obj element body is wrapped in a fresh XML header and obj element instead.
 */
package com.elsadex.ap.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.xerces.impl.dv.util.Base64;

public class SilverStreamSSPart
{
	private static final String
		NON_ENCODED_TYPE =
			"text/x-silver-meta;subtype=HtmlForDynamic;resource-class=com.sssw.srv.resources.AgDynamicPageResource";
	private static final String FILE_NAME = "FileName";
	private static final String REL_PATH = "RelPath";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String PART_KIND = "PartKind";
	private static final String BYTE_DATA = "ByteData";
	private static final String OBJ = "obj";
	private final String part;
	private String relPath;
	private String fileName;
	private String contentType;

	public SilverStreamSSPart(String part)
	{
		this.part = part;

		relPath = parseTag(REL_PATH);
		fileName = parseTag(FILE_NAME);
		contentType = parseTag(CONTENT_TYPE);
	}

	private String parseTag(String tag)
	{
		int openTag;
		int closeTag;
		try
		{
			// The value runs from the first '>' after the opening tag to the last closing tag,
			// then is trimmed; "<RelPath x='1'> docs/ </RelPath>" gives "docs/".
			openTag = part.indexOf("<" + tag);
			openTag = part.indexOf(">", openTag) + 1;
			closeTag = part.lastIndexOf("</" + tag);
			return part.substring(openTag, closeTag).trim();
		}
		catch (Exception e)
		{
			openTag = part.indexOf("<" + tag);
			openTag = part.indexOf(">", openTag) + 2;
			closeTag = part.lastIndexOf("</" + tag);
			// Any failure, such as a missing closing tag making substring throw, yields null.
			return null;
		}
	}

	public String getURL()
	{
		// relPath is joined directly to fileName, so it must end with its own separator; a null
		// field appears as the text "null".
		return "/" + relPath + fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public InputStream getContentInputStream()
	{
		InputStream inputStream = null;
		inputStream = new ByteArrayInputStream(getContentBytes());
		return inputStream;
	}

	public int getContentLength()
	{
		// The content is parsed and decoded again on each call, so the length and stream each
		// repeat that work.
		int len = getContentBytes().length;
		return len;
	}

	private byte[] getContentBytes()
	{
		byte[] results = null;
		if (this.isEncoded())
		{
			String content = parseTag(BYTE_DATA);
			results = Base64.decode(content);
		}
		else
		{
			String resultStr =
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
					+ "<?AgMetaXML 1.0?>\n"
					+ "<obj isObject=\"true\">\n";
			resultStr += parseTag(OBJ);
			resultStr += "</obj>\n";
			results = resultStr.getBytes();
		}
		return results;
	}

	private boolean isEncoded()
	{
		// contentType must have parsed, or this throws NullPointerException.
		return !contentType.equals(NON_ENCODED_TYPE);

	}

}
