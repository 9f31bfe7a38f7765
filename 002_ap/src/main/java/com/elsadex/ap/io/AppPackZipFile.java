/*
 * Reads named entries from, or writes entries to, one zip archive that is either a file on disk or
 * an entry inside an open jar. Settings live in static fields: callers set the name, and for
 * nested archives the jar and entry, before asking for an input or output instance. The single
 * shared instance is open in only one mode at a time. Reads move forward through the stream and
 * record entry names, so later lookups can skip ahead or reopen the stream. close clears every
 * setting.
 */
package com.elsadex.ap.io;

import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AppPackZipFile {
	/**
	 * Shared instance; close clears it, so the next get call builds a new stream from the current
	 * settings.
	 */
	private static AppPackZipFile theInstance;

	private static String zipName;
	/**
	 * When set, input comes from jarFileEntry inside this jar instead of from zipName on disk, and
	 * output is refused.
	 */
	private static JarFile jarFile;
	private static java.util.jar.JarEntry jarFileEntry;
	private static boolean openForInput;
	private static boolean openForOutput;
	private static int filesWritten; // Keep a count of how many files were written so that we can accomodate an empty zip file.

	private ZipInputStream zipin;
	private ZipOutputStream zipout;

	/**
	 * Entry names in archive order as getEntry passes them; a name's index is its position in the
	 * stream.
	 */
	private ArrayList zipFileContents;
	/**
	 * Set once a scan reaches the end of the archive; after that, lookups go through
	 * zipFileContents.
	 */
	private boolean contentsBuilt;
	/**
	 * Count of entries consumed from zipin; reset to 0 when the stream is reopened.
	 */
	private int currentPosition;

	/**
	 * zipName is required even for jar input, where it only appears in log messages.
	 */
	private AppPackZipFile(boolean forOutput) throws IllegalStateException, FileNotFoundException, IOException {

		if (zipName == null) {
			throw new IllegalStateException("Zip file name not initialized.");
		}

		if (jarFile == null) {
			// Not inside a jar file
			if (forOutput) {
				zipout = new ZipOutputStream(new FileOutputStream(zipName));
			}
			else {
				zipin = new ZipInputStream(new FileInputStream(zipName));
			}
		}
		else {
			if (forOutput) {
				throw new IllegalStateException("Can't open output zip file directly inside jar.");
			}
			zipin = new ZipInputStream(jarFile.getInputStream(jarFileEntry));
		}
		zipFileContents = new ArrayList();


	}

	public static AppPackZipFile getInputInstance() throws IllegalStateException, FileNotFoundException, IOException {
		if (openForOutput) {
			throw new IllegalStateException("File already open for output.");
		}

		if (theInstance == null) {
			theInstance = new AppPackZipFile(false);
		}
		openForInput = true;

		return theInstance;
	}

	public static AppPackZipFile getOutputInstance() throws IllegalStateException, FileNotFoundException, IOException {
		if (openForInput) {
			throw new IllegalStateException("File already open for input.");
		}

		if (theInstance == null) {
			theInstance = new AppPackZipFile(true);
		}	
		openForOutput = true;
		// Reset here because close checks it to tell an archive with no entries apart.
		filesWritten = 0;
		return theInstance;
	}

	public static void setZipName(String aStr) {
		// Any open instance is closed first, which also clears the jar settings.
		if (theInstance != null) {
			Logging.debug("Previous file not closed properly " + zipName);
			try {
				theInstance.close();
			}
			catch (IOException ioex) {
				// nada
			}
		}
		zipName = aStr;
	}

	/**
	 * This form does not close an open instance, and a null entry leaves the settings unchanged;
	 * the entry's name becomes zipName.
	 */
	public static void setZipName(JarEntry jarEnt){
		if (jarEnt != null) {
			jarFileEntry = jarEnt;
			zipName = jarEnt.getName();
		}
	}

	/**
	 * Closing the open instance clears zipName and jarFileEntry, so call this before
	 * setZipName(JarEntry).
	 */
	public static void setJarFile(JarFile aJar) {
		if (theInstance != null) {
			Logging.debug("Previous file not closed properly " + zipName);
			try {
				theInstance.close();
			}
			catch (IOException ioex) {
				// nada
			}
		}
		jarFile = aJar;
	}	

	public void addFile(String path, long dtm, InputStream iStream) throws IOException {
		// Copies in 2000-byte chunks until the stream ends; the stream itself is left open.
		byte[] buffer = new byte[2000];	        		
		ZipEntry ze = new ZipEntry(path);
		// -1 means no timestamp was given, so the entry's time is not set here.
		if (dtm != -1) ze.setTime(dtm);
		zipout.putNextEntry(ze);
		int bytesRead;
		while ((bytesRead = iStream.read(buffer)) != -1) {
			zipout.write(buffer, 0, bytesRead);
		}
		zipout.closeEntry();
		filesWritten++;
	}	

	public void addFile(String path, long dtm, byte[] buffer) throws IOException {
		ZipEntry ze = new ZipEntry(path);
		if (dtm != -1) ze.setTime(dtm);
		zipout.putNextEntry(ze);
		zipout.write(buffer);
		zipout.closeEntry();
		filesWritten++;
	}

	/**
	 * Copies the whole named entry into buffer and returns its length, or -1 if there is no such
	 * entry; buffer must be at least that long or arraycopy throws. Example: with entries a, b and
	 * c, asking for b records a and b and returns b; asking next for a scans past c to the end,
	 * finds a at index 0 behind the stream, reopens the stream and reads the first entry.
	 */
	public long getEntry(String desiredName, byte[] buffer) throws IOException {
		int desiredPosition;

		if (!contentsBuilt) {
			ZipEntry ze = zipin.getNextEntry();
			if (ze != null) {
				zipFileContents.add(ze.getName());
				Logging.debug("Added " + ze.getName() + " to zipFileContents for " + zipName);
				currentPosition++;
			}
			// Entries before the wanted one are skipped without reading their data.
			while (ze != null && !desiredName.equals(ze.getName())) {
				zipin.closeEntry();
				ze = zipin.getNextEntry();
				if (ze != null) {
					zipFileContents.add(ze.getName());
					Logging.debug("Added " + ze.getName() + " to zipFileContents for " + zipName);
					currentPosition++;
				}
			}
			if (ze != null && desiredName.equals(ze.getName())) {
				// We just read the file that we want. Read it.
				final ByteArrayOutputStream in = new ByteArrayOutputStream();
				byte[] b = new byte[6000];
				int len = 0;
				// Reads until the entry ends, so its size does not have to be known in advance.
				while ((len = zipin.read(b)) > -1) {
					in.write(b, 0, len);
				}
				b = in.toByteArray();
				// Only the first b.length bytes of the caller's buffer are overwritten.
				System.arraycopy(b, 0, buffer, 0, b.length);
				zipin.closeEntry();
				currentPosition++;
				return b.length;
			}
			// If we get here, we read all of the contents.
			contentsBuilt = true;
		}

		desiredPosition = zipFileContents.indexOf(desiredName);
		if (desiredPosition == -1) {
			Logging.debug("Desired file " + desiredName + " not found in " + zipName);
			return -1;
		}

		Logging.debug("Hunting for file " + desiredName + " at position " + desiredPosition);

		// The stream only moves forward, so an entry already passed is reached by reopening from
		// the start, from the jar entry when one is set.
		if (currentPosition > desiredPosition) {
			zipin.close();
			Logging.debug("Just closed zip file " + zipName);
			if (jarFile == null) {
				zipin = new ZipInputStream(new FileInputStream(zipName));
			}
			else {
				zipin = new ZipInputStream(jarFile.getInputStream(jarFileEntry));
			}
			Logging.debug("Re-opened zip file " + zipName);
			currentPosition = 0;
		}

		// Skips entries up to the wanted index without reading their data.
		while (currentPosition < desiredPosition) {
			zipin.getNextEntry();
			zipin.closeEntry();
			currentPosition++;
		}

		// Just before the one we want.
		ZipEntry ze = zipin.getNextEntry();
		Logging.debug("Finally read " + ze.getName());
		byte[] b = new byte[6000];
		int len = 0;
		final ByteArrayOutputStream in = new ByteArrayOutputStream();
		while ((len = zipin.read(b)) > -1) {
			in.write(b, 0, len);
		}
		b = in.toByteArray();
		System.arraycopy(b, 0, buffer, 0, b.length);
		zipin.closeEntry();
		currentPosition++;
		return b.length;		
	}

	public void close() throws IOException {
		Logging.debug("Closing zip file " + zipName);
		// Only one mode can be open, since each getter refuses while the other mode is open.
		if (openForInput) {
			zipin.close();
			zipin = null;
			openForInput = false;
		}
		else if (openForOutput) {
			try {
				zipout.close();
			}
			catch (ZipException zex) {
				if (filesWritten == 0) {
					Logging.debug("An empty zip file is Just Not Allowed");
					new File(zipName).delete();
				}
			}
			zipout = null;
			openForOutput = false;
		}
		// All settings are cleared, so the name and jar must be set again before asking for a new
		// instance.
		zipName = null;
		jarFile = null;
		jarFileEntry = null;
		theInstance = null;
	}
}
