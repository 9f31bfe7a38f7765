/*
 * Downloads the bundle jar over HTTP with Basic authentication, merges local properties files into
 * it, uploads the result with PUT and asks the server to restart. getJarFromSS must run first,
 * because it sets retrievedJarFile, which every merge and upload reads. Each directory merge opens
 * the current jar, writes a merged temp jar through AppPackBundle and copies it back over
 * retrievedJarFile, so later merges build on earlier ones. install reports SUCCESS or an error
 * message instead of throwing.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.install.DataBaseConnectionInfo;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.filefilters.APFilter;
import com.elsadex.ap.util.logging.Logging;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;

public class LocalizationInstaller {

	public static final String SUCCESS = "Success";
	private String userName;
	private String password;
	private String host;
	private String dataBase;
	private String runDir;
	private File retrievedJarFile;
	/**
	 * Names both the jar in the server URL and the local file the default download writes,
	 * relative to the working directory.
	 */
	private String DVAPPPACKBUNDLE = "DVAppPackBundles.jar";
	/**
	 * Set by mergeLocalPropFiles on failure and cleared by install before each merge.
	 */
	private String mergeError;

	
	/**
	 * Uses PVMHOME as run directory, falling back to the user directory.
	 */
	public LocalizationInstaller(){
		this.userName = null;
		this.password = null;
		this.host = null;
		this.dataBase = "PV";
		try {
			this.runDir = ToolKitData.getEnvironmentVariable("PVMHOME");
			if (runDir == null)
			this.runDir = ToolKitData.getUserDirectory().getCanonicalPath();
		} catch (IOException e) {
			Logging.error(e);
		}
		
	}
	
	public String install() {
		Logging.debug("Run Dir = " + this.getRunDir());
		String results = SUCCESS;
		// The merge still runs after a failed download, but a download error takes precedence over
		// mergeError in the result.
		results = getJarFromSS();
		
		mergeError = null;
		mergeLocalPropFiles();
		if (results.equals(SUCCESS) && mergeError != null)
			results = mergeError;

		if (results.equals(SUCCESS)){
			try {
				// This is the same relative path the default download wrote and the merges rewrote
				// in place, so the upload sends the merged content.
				this.writeJarToServer(new File(DVAPPPACKBUNDLE));
				
				this.restartSilverStream();
				
				retrievedJarFile.deleteOnExit();
				
			} catch (IOException e) {
				Logging.error(e.getMessage(),e);
				return e.getMessage();
			}
			
		}
		return results;
	}
	
	/**
	 * Merges the run directory, then each APFiles/<folder>/dataview, then APLocalization, and each
	 * step sees the previous step's output. Any exception stops the remaining steps and is stored
	 * in mergeError. String.valueOf keeps mergeError non-null even when the message is null.
	 */
	private void mergeLocalPropFiles(){
		
		Logging.debug("Starting file merge");
		
		try {
			
			AppPackBundle apJar = new AppPackBundle(retrievedJarFile);
			
			FileFilter filter = new APFilter(".properties",false);
			File propFiles = new File(this.runDir);
			
			Logging.debug("Looking for propertyFiles");
			
			this.mergePropertyFilesFromDir(propFiles,apJar,filter);
			
			propFiles = new File(propFiles,"APFiles");
			if (propFiles.exists()){
				File[] apFolders = propFiles.listFiles();
				for (int i=0;i<apFolders.length;i++){
					if (apFolders[i].isDirectory()){
						File dvPropFiles = new File(apFolders[i],"dataview");
						this.mergePropertyFilesFromDir(dvPropFiles,apJar,filter);
					}
				}
			}
			
			//Finally repeat for additional files found in APLocalization
			propFiles = new File(this.runDir,"APLocalization");
			this.mergePropertyFilesFromDir(propFiles,apJar,filter);
			
		} catch (Exception ex){
			ex.printStackTrace();
			mergeError = String.valueOf(ex.getMessage());
		}
		
		Logging.debug("File merge complete");
		
		
	}
	
	private void mergePropertyFilesFromDir(File propFiles,AppPackBundle  apJar,FileFilter filter) throws IOException{
		
		Logging.debug("Merging files from directory: " + propFiles);
		if (propFiles.exists()){
			
			Logging.debug("Directory Found");
			
			// Reopened from retrievedJarFile so that it reflects the merges done for earlier
			// directories.
			apJar = new AppPackBundle(retrievedJarFile);
			
			File[] files = propFiles.listFiles(filter);
			
			Logging.debug(files.length + " child Property files found");
			
			this.copyFileToRetrievedJar(apJar.merge(files));
			apJar.close();
		} else {
			Logging.debug("Directory does not exist");
		}
	}	
		
	/**
	 * Deletes and recreates retrievedJarFile at the same canonical path, then copies the temp jar
	 * into it in 1024-byte chunks.
	 */
	private void copyFileToRetrievedJar(File tempFile) throws IOException {
		String jarName = this.retrievedJarFile.getCanonicalPath();
		this.retrievedJarFile.delete();
		this.retrievedJarFile = new File(jarName);
		
		this.retrievedJarFile.createNewFile();
		
		byte[] buffer = new byte[1024];

		int readCnt = 0;

		FileOutputStream outStream = new FileOutputStream(this.retrievedJarFile);
		FileInputStream inStream = new FileInputStream(tempFile);

		while ((readCnt = inStream.read(buffer)) > -1) {
			outStream.write(buffer, 0, readCnt);
		}

		outStream.close();
		inStream.close();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRunDir() {
		return runDir;
	}

	public void setRunDir(String runDir) {
		this.runDir = runDir;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDataBaseConnectionInfo(DataBaseConnectionInfo info) {
		this.userName = info.getUser();
		this.password = info.getPw();
		this.dataBase = info.getDBName();
		this.host = info.getHost() + ":" + info.getPort();
	}

	public String getJarFromSS() {
		return getJarFromSS(DVAPPPACKBUNDLE);
	}

	/**
	 * fileName only picks the local path; the URL always names DVAPPPACKBUNDLE. retrievedJarFile
	 * changes only after a complete download, and on failure the exception message is returned.
	 */
	public String getJarFromSS(String fileName) {

		try {
			URLConnection conn = createConnection();
			InputStream is = conn.getInputStream();
			File dvJar = new File(fileName);
			dvJar.createNewFile();
			FileOutputStream fos = new FileOutputStream(dvJar);
			byte[] buffer = new byte[1024];
			int numChars;
			while ((numChars = is.read(buffer)) != -1)
				fos.write(buffer, 0, numChars);
			fos.close();
			is.close();
			this.retrievedJarFile = dvJar;
		} catch (Exception e) {
			e.printStackTrace();
			Logging.debug("SS jar retrieve error",e);
			Logging.warning(e.getMessage());
			return e.getMessage();
		}
		return SUCCESS;
	}

	public String getDataBase() {
		return dataBase;
	}

	public void setDataBase(String dataBase) {
		this.dataBase = dataBase;
	}

	/**
	 * tempJar is the local side and the downloaded jar is the remote side. Entries found only in
	 * tempJar are not kept, and equal versions keep tempJar's groups.
	 */
	public void mergeBundle(AppPackBundle tempJar) throws IOException {
		JarFile remote = new JarFile(this.retrievedJarFile);
		File tempJarFile = tempJar.merge(remote);
		remote.close();
		
		this.copyFileToRetrievedJar(tempJarFile);
		
		tempJarFile.deleteOnExit();
		
	}
	
	public String writeJarToServer() throws IOException {
		return writeJarToServer( this.retrievedJarFile );
	}

	/**
	 * Streams the file as the PUT body, then reads and logs the response, which completes the
	 * request. An IOException whose message contains 403 becomes a permission error naming the
	 * user; any other is rethrown.
	 */
	public String writeJarToServer(File dvJarToWrite) throws IOException {
		try {
			URLConnection conn = createConnection();
			((HttpURLConnection) conn).setDoOutput(true);
			((HttpURLConnection) conn).setRequestMethod("PUT");
			PrintStream ps = new PrintStream(conn.getOutputStream());

			byte[] buffer = new byte[1024];
			int numChars;
			FileInputStream is = new FileInputStream(dvJarToWrite);
			while ((numChars = is.read(buffer)) != -1)
				ps.write(buffer, 0, numChars);
			ps.close();
			is.close();
			conn.getOutputStream().close();

			DataInputStream dis = new DataInputStream(conn.getInputStream());
			String inputLine;
			while ((numChars = dis.read(buffer)) != -1) {
				inputLine = new String(buffer, 0, numChars);
				Logging.info(inputLine);
			}

			dis.close();
			((HttpURLConnection) conn).disconnect();

		} catch (IOException e) {

			if (e.getMessage().indexOf("403") != -1) {
				throw new IOException(
						"Permissions for user '"
								+ getUserName()
								+ "' are insufficient to write jar to server");
			} else
				throw e;
		}
		return SUCCESS;
	}

	public void restartSilverStream() throws IOException {
		URL updateEngine = new URL("http://" + this.host
				+ "/SilverStream/Administration?action=restart");
		Logging.debug("RESTART cmd =" + updateEngine);
		String userPass = userName + ":" + password;

		HttpURLConnection hsConn = (HttpURLConnection) updateEngine
				.openConnection();
		hsConn.setRequestProperty("Authorization", "Basic "
				+ Base64Converter.encode(userPass.getBytes()));
		hsConn.setDoOutput(true);
		hsConn.setRequestMethod("POST");
		// The POST is sent when getResponseMessage is called; no body is written.
		Logging.info(hsConn.getResponseMessage());
	}

	/**
	 * Every request uses the same jar URL built from host and dataBase, with a Basic Authorization
	 * header made from userName:password encoded by Base64Converter.
	 */
	private URLConnection createConnection() throws IOException {
		URL jarURL = new URL("http://" + this.host + "/" + dataBase
				+ "/SilverStream/Classes/Jars/" + DVAPPPACKBUNDLE);
		String userPass = userName + ":" + password;
		URLConnection conn = jarURL.openConnection();
		conn.setRequestProperty("Authorization", "Basic "
				+ Base64Converter.encode(userPass.getBytes()));
		return conn;
	}

	/**
	 * Returns true when the GET succeeds; a failure surfaces as an IOException.
	 */
	public boolean testConnect() throws IOException {
		URLConnection conn = createConnection();
		InputStream is = conn.getInputStream();
		is.close();
		return true;
	}

}
