/*
 * Copies the localization jar between a local file and the server described by a DBConnectionInfo.
 * When the ToolkitHTTP reports isEWAS, both directions hand off to its read and write localization
 * methods. Otherwise the jar is streamed over a raw HttpURLConnection from createConnection,
 * fetched with the default request method and sent with PUT. After a download, the file is opened
 * as an AppPackBundle to see whether it is usable.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.net.ToolkitHTTP;
import com.elsadex.ap.util.logging.Logging;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

public class LocalizationJarUtil {

	private final DBConnectionInfo dbc;

	private ToolkitHTTP ssServer;

	public LocalizationJarUtil(DBConnectionInfo dbc) {
		this.dbc = dbc;
		// The ToolkitHTTP is taken once here, and on each later call it decides which transfer
		// path is used.
		this.ssServer = dbc.getToolkitHTTP();
	}

	public void writeJarToFile(File file) {
		// read from SS
		if (ssServer.isEWAS()) {
			ssServer.readLocalizationFile(file);
		} else {
			try {
				HttpURLConnection connection = createConnection();
				InputStream inputStream = connection.getInputStream();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);

				// Only bytesRead bytes are written per pass, so a 2500-byte jar is copied as 1024,
				// 1024 and 452 bytes with no padding.
				byte[] buffer = new byte[1024];
				int bytesRead;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.close();
				inputStream.close();
				connection.disconnect();
			} catch (IOException e) {
				// A failed download is only printed, and the bundle check below still runs on
				// whatever the file holds.
				e.printStackTrace();
			}
		}// end !ewas
		try {
			// Building the bundle is only a check; on failure a debug line is logged and the
			// method returns normally.
			AppPackBundle b = new AppPackBundle(file);
		} catch (Exception e) {
			Logging
					.debug("Could not retrieve jar: a clean copy with default values will be created for install");
		}
	}

	public void writeJarToServer(File file) throws IOException {

		if (ssServer.isEWAS()) {
			ssServer.writeLocalizationFile(file);
		} else {
			try {
				HttpURLConnection connection = createConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				PrintStream outStream = new PrintStream(connection.getOutputStream());
				byte[] buffer = new byte[1024];
				FileInputStream dvJarStream = new FileInputStream(file);
				int bytesRead;
				while (((bytesRead = dvJarStream.read(buffer)) != -1)) {
					outStream.write(buffer, 0, bytesRead);
				}
				outStream.close();
				dvJarStream.close();
				connection.getOutputStream().close();

				// get output from server, for logging purposes mostly
				DataInputStream inStream = new DataInputStream(connection.getInputStream());
				while ((bytesRead = inStream.read(buffer)) != -1) {
					String results = new String(buffer, 0, bytesRead);
					Logging.info(results);
				}
				inStream.close();
				connection.disconnect();
			} catch (IOException e) {
				// A 403 from the server shows up in the exception text, so it is turned into a
				// message naming the configured user; any other failure is rethrown unchanged.
				if (e.getMessage().indexOf("403") != -1) {
					throw new IOException("Permissions for user '" + dbc.getSsUser()
							+ "' are insufficient to write jar to server");
				} else {
					throw e;
				}
			}
		}
	}

	public HttpURLConnection createConnection() throws IOException {
		return dbc.getToolkitHTTP().openConnection("SilverStream/Classes/Jars/DVAppPackBundles.jar");
	}

	public static void main(String[] args) {
		try {
			File downLoad = new File("f:\\temp\\DVAppPackBundles.jar");
			downLoad.createNewFile();
			File upload = new File("f:\\temp\\upload\\DVAppPackBundles.jar");

			DBConnectionInfo dbc = new DBConnectionInfo();
			dbc.setDefaults();
			dbc.setSsHost("devserver.example");
			dbc.setSsPort("8080");
			LocalizationJarUtil util = new LocalizationJarUtil(dbc);
			util.writeJarToFile(downLoad);
			util.writeJarToServer(upload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
