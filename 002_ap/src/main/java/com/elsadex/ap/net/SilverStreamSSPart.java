package com.elsadex.ap.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * Path:
 * <Entry>
 *     <Value>/DAPACKSTYLES/FORMS/</Value>
 * </Entry>
 * 
 * File Name:
 * <Entry>
 *     <Value>FORMS.LEUMILIVALCOMPONENTDESCRIPTION.meta</Value>
 * </Entry>
 * 
 * Content-Type
 * <Entry>
 *     <Value>text/html</Value>
 * </Entry>
 * 
 *     --- Encoding:
 *     
 * Content:
 *     <Entry>
 *     <Value>PHN0eWxlPgo8L3N0eWxlPgo8YXBwIGFwcD0iYXBwMSIg</Value>
 * </Entry>     
 *     
 *     --- UnEncoding:
 *     
 * Content:
 *     <Entry>
 *         <Value>&lt;?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"&gt;&#xA;&lt;?AgMetaXML 1.0&gt;&#xA;"
			+ "&lt;obj obj=\"obj\"&gt;&#xA;&lt;style type=\"text/css\" xml:space=\"preserve\"&gt;&lt;![CDATA[&#xA;html { height: 100%; }&#xA;"
			+ "html, body { height: 100%; margin: 0px; padding: 0px; border: none; background-color: #FAFAFA; overflow: auto; font-family: Helvetica, Arial;"
			+ " }&#xA;.ApPack { margin: 0px; padding: 6px; border: none; background-color: #CADBEB; color: #000066; font-size: larger; font-weight: bold; }"
			+ "&#xA;.ApCaption { padding: 4px; border: none; background-color: #64A8D3; color: #000066; font-weight: bold; }&#xA;.ApTopLeft { background-color: #0097D0; border-bottom: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/topleft.gif&quot;); }&#xA;.ApTopCenter { background-color: #0097D0; border-bottom: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/topcenter.gif&quot;); }&#xA;.ApTopRight { background-color: #0097D0; border-bottom: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/topright.gif&quot;); }&#xA;.ApMiddleLeft { background-color: #0097D0; border-bottom: none; border-left: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/middleleft.gif&quot;); }&#xA;.ApMiddleCenter { background-color: #0097D0; border-bottom: none; border-left: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/middlecenter.gif&quot;); }&#xA;.ApMiddleRight { background-color: #0097D0; border-bottom: none; border-left: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/middleright.gif&quot;); }&#xA;.ApBottomLeft { background-color: #0097D0; border-top: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/bottomleft.gif&quot;); }&#xA;.ApBottomCenter { background-color: #0097D0; border-top: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/bottomcenter.gif&quot;); }&#xA;.ApBottomRight { background-color: #0097D0; border-top: none; border-right: none; image-src: url(&quot;/dvappacks/graphics/bottomright.gif&quot;); }&#xA;.ApProduct { margin: 0px; padding: 6px; border-style: solid; border-color: #E1EED0; background-color: #B7CE80; -moz-border-radius: 10px; border-radius: 10px; -webkit-border-radius: 10px; font-size: larger; font-weight: bold; }&#xA;.ApProductInstalled { margin: 0px; padding: 6px; border-style: solid; border-color: #DAEE48; background-color: #9FC71A; -moz-border-radius: 10px; border-radius: 10px; -webkit-border-radius: 10px; font-size: larger; }&#xA;.ApProductMissing { margin: 0px; padding: 6px; border-style: solid; border-color: #F3DCB3; background-color: #E0954A; -moz-border-radius: 10px; border-radius: 10px; -webkit-border-radius: 10px; font-size: larger; }&#xA;.ApGroup { padding: 6px; border-style: solid; border-color: #E1EED0; background-color: #B7CE80; -moz-border-radius: 20px; border-radius: 20px; -webkit-border-radius: 20px; font-size: large; }&#xA;.ApGroupInstalled { padding: 6px; border-style: solid; border-color: #DAEE48; background-color: #9FC71A; -moz-border-radius: 20px; border-radius: 20px; -webkit-border-radius: 20px; }&#xA;.ApGroupMissing { padding: 6px; border-style: solid; border-color: #F3DCB3; background-color: #E0954A; -moz-border-radius: 20px; border-radius: 20px; -webkit-border-radius: 20px; font-size: large; }&#xA;]]&gt;&lt;/style&gt;&#xA;
	 *
	 */
public class SilverStreamSSPart {

    private static final String NON_ENCODED_TYPE = "text/x-silver-meta;subtype=HtmlForDynamic;resource-class=com.sssw.srv.resources.AgDynamicPageResource";

    private static final String FILE_NAME = "FileName";

    private static final String REL_PATH = "RelPath";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String PART_KIND = "PartKind";

    private static final String BYTE_DATA = "ByteData";
    
    private static final String OBJ="obj";
    
    private final String part;

    private String relPath;

    private String fileName;

    private String contentType;
    
    
    public SilverStreamSSPart(String part){
        this.part = part;
        relPath = parseTag(REL_PATH);
        fileName = parseTag(FILE_NAME);
        contentType = parseTag(CONTENT_TYPE);
    }
    private String parseTag(String tag) {
        
        
        try {
            
            int openTag = part.indexOf("<" + tag );
            openTag = part.indexOf(">",openTag) + 1;
            
            int closeTag = part.lastIndexOf("</" + tag);
            return part.substring(openTag,closeTag).trim();    
        } catch (Exception e) {
            int openTag = part.indexOf("<" + tag );
            openTag = part.indexOf(">",openTag) + 2;
            
            int closeTag = part.lastIndexOf("</" + tag);
            return null;
        }
        
    }
    
    public String getURL() {
        return "/" + relPath + fileName;
        
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getContentInputStream() {
        InputStream inputStream = null;
        
            inputStream = new ByteArrayInputStream(getContentBytes());
        
        return inputStream;
        
    }

    public int getContentLength() {
        int len = getContentBytes().length;
        
        return len;
    }

    private byte[] getContentBytes() {
        
        byte[] results = null;
        
        if (isEncoded()) {
            String content = parseTag(BYTE_DATA);
            results = Base64.decode(content);
        } else {
            String resultStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<?AgMetaXML 1.0?>\n"
                + "<obj isObject=\"true\">\n";
            resultStr  += parseTag("obj");
            resultStr +="</obj>\n";
            
            results = resultStr.getBytes();
        }
        
        return results;
    }

    private boolean isEncoded() {
        return !contentType.equals(NON_ENCODED_TYPE);
    }
    
    public String getRelPath() {
        return relPath;
    }
}
