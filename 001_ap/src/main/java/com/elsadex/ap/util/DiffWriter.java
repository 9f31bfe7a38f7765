package com.elsadex.ap.util;

import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Output the differences between a reference (test case) Xml file and the
 * output of an update (write statements). The results are also shown as
 * Information statements
 * 
 */
public class DiffWriter {
	private static int INDENT_BY = 3;
	private static int indent;
	
	private static BufferedWriter diffLog;
	private static StringBuffer differences;
	
	public static final String crlf = System.getProperty("line.separator");
	
	/**
	 * DiffWriter::init Create a DiffWriter (singleton)
	 * 
	 * @param fPath
	 *            the f path
	 * @param oldFile
	 *            the old file
	 * @param newFile
	 *            the new file
	 */
	public static void init(String fPath, String oldFile, String newFile) {
		StringBuffer sb = new StringBuffer("Differences between reference file ");
		sb.append(oldFile);
		sb.append(" and update file ");
		sb.append(newFile);
		
		try {
			diffLog = new BufferedWriter(new FileWriter(fPath));
			
			// Just the one line text information
			diffLog.write(sb.toString());
			diffLog.newLine();
			diffLog.newLine();
			
			diffLog.flush();
			
		} catch (IOException ex) {
			Logging.error("DiffWriter::init: failed opening differences file: ", ex);
		}
		
	}
	
	/**
	 * DiffWriter::close All done
	 */
	public static void close() {
		if (diffLog == null) {
			return;
		}
		
		try {
			diffLog.write("Comparison finished.");
			diffLog.newLine();
			diffLog.flush();
			diffLog.close();
			
		} catch (IOException ex) {
			Logging.warning("DiffWriter::init: failed closing differences file: " + ex);
		}
	}
	
	/**
	 * DiffWriter::begin
	 * 
	 * @param name
	 *            Start an section with a message, assumes that a differences
	 *            section is alredy started
	 */
	public static void begin(String name) {
		if (diffLog == null) {
			return;
		}
		
		// Not written yet ?
		if (differences != null) {
			try {
				diffLog.write(differences.toString());
			} catch (IOException ex) {
				Logging.error("DiffWriter::begin: ", ex);
			}
		}
		
		differences = new StringBuffer(name);
		differences.append(crlf);
		Logging.info(differences.toString());
		
		indent = INDENT_BY;
	}
	
	/**
	 * DiffWriter::cancel
	 */
	public static void cancel() {
		if (diffLog == null) {
			return;
		}
		
		differences.setLength(0);
	}
	
	/**
	 * DiffWriter::flush
	 */
	public static void flush() {
		if (diffLog == null) {
			return;
		}
		
		try {
			if ((differences != null) && (differences.length() > 0)) {
				diffLog.write(differences.toString());
				diffLog.newLine();
				differences.setLength(0);
			}
			
			diffLog.flush();
			
		} catch (IOException ex) {
			Logging.error("DiffWriter::flush: failed writing differences file: ", ex);
		}
	}
	
	/**
	 * DiffWriter::lineChanged
	 * 
	 * @param lNum
	 *            the l num
	 * @param refLine
	 *            the ref line
	 * @param updLine
	 *            the upd line
	 */
	public static void lineChanged(int lNum, String refLine, String updLine) {
		StringBuffer sb = new StringBuffer();
		String sNum = Integer.toString(lNum);
		
		if (diffLog == null) {
			return;
		}
		
		addSpaces(sb);
		sb.append("LINE ");
		sb.append(sNum);
		sb.append(" ");
		sb.append("REF: ");
		sb.append(refLine);
		sb.append(crlf);
		
		addSpaces(sb);
		int nSpaces = 5 + sNum.length() + 5 - 7;
		addSpaces(sb, nSpaces);
		sb.append("UPDATE: ");
		sb.append(updLine);
		sb.append(crlf);
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::lineInserted
	 * 
	 * @param lNum
	 *            the l num
	 * @param text
	 *            the text
	 */
	public static void lineInserted(int lNum, String text) {
		if (diffLog == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		addSpaces(sb);
		sb.append("LINE ");
		sb.append(Integer.toString(lNum));
		sb.append(" INSERTED ");
		sb.append(text);
		sb.append(crlf);
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::lineInserted
	 * 
	 * @param name
	 *            the name
	 * @param text
	 *            the text
	 */
	public static void lineInserted(String name, String text) {
		if (diffLog == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		addSpaces(sb);
		sb.append(name);
		sb.append(" VALUE ");
		sb.append(text);
		sb.append(" INSERTED.");
		sb.append(crlf);
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::lineRemoved
	 * 
	 * @param lNum
	 *            the l num
	 * @param text
	 *            the text
	 */
	public static void lineRemoved(int lNum, String text) {
		if (diffLog == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		addSpaces(sb);
		sb.append("LINE ");
		sb.append(Integer.toString(lNum));
		sb.append(" REMOVED ");
		sb.append(text);
		sb.append(crlf);
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::lineRemoved
	 * 
	 * @param name
	 *            the name
	 * @param text
	 *            the text
	 */
	public static void lineRemoved(String name, String text) {
		if (diffLog == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		addSpaces(sb);
		sb.append(name);
		sb.append(" VALUE ");
		sb.append(text);
		sb.append(" REMOVED.");
		sb.append(crlf);
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::append
	 * 
	 * @param name
	 *            the name
	 * @param old
	 *            the old
	 * @param now
	 *            the now
	 */
	public static void append(String name, String old, String now) {
		if (diffLog == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		if (old.indexOf("\n") < -10) {
			appendMultiLine(name, old, now);
		} else {
			addSpaces(sb);
			sb.append(name);
			sb.append(" REFERENCE: ");
			sb.append(old);
			sb.append(crlf);
			
			addSpaces(sb);
			addSpaces(sb, name.length());
			sb.append("    UPDATE: ");
			sb.append(now);
			sb.append(crlf);
			
			differences.append(sb.toString());
			Logging.info(sb.toString());
		}
	}
	
	/**
	 * DiffWriter::appendMultiLine
	 * 
	 * @param name
	 *            the name
	 * @param old
	 *            the old
	 * @param now
	 *            the now
	 */
	private static void appendMultiLine(String name, String old, String now) {
		StringTokenizer stOld = new StringTokenizer(old, "\n");
		StringTokenizer stNow = new StringTokenizer(now, "\n");
		
		String oldLine, nowLine;
		int line = 1;
		boolean firstDifference = true;
		StringBuffer sb = new StringBuffer();
		while (stOld.hasMoreTokens() && stNow.hasMoreTokens()) {
			oldLine = stOld.nextToken();
			nowLine = stNow.nextToken();
			if (!oldLine.equals(nowLine)) {
				addSpaces(sb);
				if (firstDifference) {
					sb.append(name);
					firstDifference = false;
				} else {
					addSpaces(sb, name.length());
				}
				sb.append(" line ");
				String lineNumber = Integer.toString(line);
				sb.append(lineNumber);
				addSpaces(sb, 1);
				sb.append(oldLine);
				sb.append(crlf);
				
				addSpaces(sb, indent + name.length() + lineNumber.length() + 7);
				sb.append(nowLine);
				sb.append(crlf);
			}
			line++;
		}
		
		if (stOld.hasMoreTokens()) {
			addSpaces(sb, indent + name.length());
			sb.append("Reference file has more lines");
			sb.append(crlf);
		}
		
		if (stNow.hasMoreTokens()) {
			addSpaces(sb, indent + name.length());
			sb.append("Update file has more lines");
			sb.append(crlf);
		}
		
		differences.append(sb.toString());
		Logging.info(sb.toString());
	}
	
	/**
	 * DiffWriter::indentMore
	 */
	public static void indentMore() {
		indent += INDENT_BY;
	}
	
	/**
	 * DiffWriter::indentLess
	 */
	public static void indentLess() {
		indent -= INDENT_BY;
		if (indent < 0) {
			indent = 0;
		}
	}
	
	/**
	 * DiffWriter::add spaces
	 * 
	 * @param sb
	 *            the sb
	 */
	private static void addSpaces(StringBuffer sb) {
		for (int i = 0; i < indent; ++i) {
			sb.append(" ");
		}
	}
	
	/**
	 * DiffWriter::add spaces
	 * 
	 * @param sb
	 *            the sb
	 * @param n
	 *            the n
	 */
	private static void addSpaces(StringBuffer sb, int n) {
		for (int i = 0; i < n; ++i) {
			sb.append(" ");
		}
	}
}
