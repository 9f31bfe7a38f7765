package com.elsadex.ap.localize.install;

import com.elsadex.ap.util.logging.Logging;
import java.nio.charset.Charset;

/**
 * Simple Base 64 encoder decoder.
 * 
 */
public class Base64Converter {
	public static final String alphAllowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public static final char [] alphArr = alphAllowed.toCharArray();
	/**
	 * 64 encode a string 
	 * @param string to be encoded
	 * @return base 64 encoded string
	 */
	public static String encode(String string){
		String pad = "";
		String encoded = "";
		byte [] bytes = string.getBytes();
		//Length divisible by 3 check
		for(int rmd = bytes.length%3; rmd>0 && rmd <3; rmd++){
			pad = pad+"=";
			string = string+'\u0000';
		}
		bytes = string.getBytes();
		for(int i=0; i<bytes.length ; i+=3){
			if(i>0 && i/3*4 %76 == 0)
				encoded = encoded + "\r\n";
			int bites = ((bytes[i] & 0xff) << 16) + ((bytes[i+1] & 0xff)<<8)+(bytes[i+2] & 0xff);
			int number = (bites>>>18)&0x3f;
			encoded += alphArr[(bites>>>18)&0x3f];
			encoded += alphArr[(bites>>>12)&0x3f];
			encoded += alphArr[(bites>>>6)&0x3f];
			encoded += alphArr[(bites)&0x3f];
		}
		//apply pading
		encoded = encoded.substring(0,encoded.length()-pad.length())+pad;
		return encoded;
	}
	/**
	 * 64 decode, characters outside the alphabet are dropped
	 * @param encoded
	 * @return decoded bytes
	 */
	public static byte[] decode(String encoded){
		String pad = encoded.charAt(encoded.length()-1) == '=' ? (encoded.charAt(encoded.length()-2) == '=' ? "AA" : "A") : "";
		char [] chars;
		encoded = encoded.replaceAll("=","A");
		encoded = encoded.replaceAll("[^"+alphAllowed+"]","");
		chars = encoded.toCharArray();
		String decode = "";
		for(int i=0;i<encoded.length();i+=4){
			int num = (charDex(chars[i])<<18) + (charDex(chars[i+1])<<12) + (charDex(chars[i+2])<<6) + (charDex(chars[i+3]));
			decode = decode + (char)((num>>>16) & 0xff);
			decode = decode + (char)((num>>>8) & 0xff);
			decode = decode + (char)(num & 0xff);
		}
		//remove pading
		return decode.substring(0,decode.length()-pad.length()).getBytes(Charset.forName("ISO-8859-1"));
	}
	/**
	 * get the character position(Dex)
	 * @param c
	 * @return location of character in 64 encoding
	 */
	private static int charDex(char c){
		for(int i = 0; i<alphArr.length; i++){
			if(c == alphArr[i])
				return i;
		}
		Logging.error("Bad Char Decoding"+c);
		return -1;
	}
}
