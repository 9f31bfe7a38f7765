/*
 * Converts between strings and Base64 text by hand. encode packs each 3 input bytes into four
 * 6-bit indices into alphArr and breaks lines with CRLF, and decode reverses this and returns
 * bytes.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.util.logging.Logging;

import java.nio.charset.Charset;

public class Base64Converter {
	
    public static final String alphAllowed = 
    	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    
    /**
     * An index in this array is the 6-bit value, from 'A' = 0 to '/' = 63.
     */
    public static final char[] alphArr = alphAllowed.toCharArray();
    
    
    public static String encode(String string){
        String pad = "";
        String encoded = "";
        byte[] bytes = string.getBytes();  
        int rmd = bytes.length%3;
        
        // A remainder of 1 adds two '=' and two NUL chars, and a remainder of 2 adds one of each,
        // filling the last 3-byte group.
        for (; rmd > 0 && rmd < 3; rmd++){
        	pad += "=";
        	string += "\0";
        }
        
        bytes = string.getBytes();
        
        for (int i=0; i < bytes.length; i+=3){
        	// i/3*4 is the output length so far, so a CRLF is inserted before each group that
        	// starts at a multiple of 76 characters.
        	if (i > 0 && (i/3 * 4) % 76 == 0){
        		encoded += "\r\n";
        	}
        	
        	int bites = ((bytes[i] & 0xFF) << 16) + ((bytes[i+1] & 0xFF) << 8) + (bytes[i+2] & 0xFF);
        	int number = (bites >>> 18) & 0x3F;
            encoded += alphArr[(bites >>> 18) & 0x3F];
            encoded += alphArr[(bites >>> 12) & 0x3F];
            encoded += alphArr[(bites >>> 6) & 0x3F];
            encoded += alphArr[bites & 0x3F];
        }
        // Example: "M" is 0x4D, padded to 0x4D0000, which gives indices 19, 16, 0, 0 and so
        // "TQAA"; the last two chars become '=' to make "TQ==".
        encoded = encoded.substring(0,encoded.length()-pad.length()) + pad;
        return encoded;
    }
    
	public static byte[] decode(String encoded){
		// Only '=' at the very end of the input counts as padding.
		String pad = encoded.charAt(encoded.length()-1) == '=' ?
					 (encoded.charAt(encoded.length()-2) == '=' ? "AA" : "A") : "";
                     
        // Mapping '=' to 'A' (value 0) makes padded positions decode as zero bits. CRLF and other
        // characters outside the alphabet are then removed.
        encoded = encoded.replaceAll("=","A");
        encoded = encoded.replaceAll(
        	"[^ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/]",
                	"");
        
        
        char[] chars = encoded.toCharArray();
        String decode = "";
        
        for (int i=0; i < encoded.length(); i+=4){
            int num = (charDex(chars[i]) << 18) + (charDex(chars[i+1]) << 12) + 
            		  (charDex(chars[i+2]) << 6) + (charDex(chars[i+3]));
            
            decode += (char) ((num >>> 16) & 0xFF);
            decode += (char) ((num >>> 8) & 0xFF);
            decode += (char) (num & 0xFF);
        }
        // Dropping pad.length chars removes the padding bytes, and ISO-8859-1 turns each char
        // 0-255 into one byte, so "TQ==" decodes to the single byte 0x4D.
        return decode.substring(0,decode.length()-pad.length()).getBytes(Charset.forName("ISO-8859-1"));
    }
    
    /**
     * Returns the position of the char in the alphArray.  All other chars are ignored
     * and return -1;
     * @param c
     * @return
     */
    private static int charDex(char c){
        for (int i=0; i < alphArr.length; i++){
            if (c == alphArr[i]){
                return i;
            }
        }
        Logging.error("Bad Char Decoding" + c);
        return -1;
    }
}
