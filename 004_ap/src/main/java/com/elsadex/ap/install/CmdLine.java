/*
 * Runs shell commands with an environment built once in the constructor. PVMHOME's two jars are
 * appended to CLASSPATH, or a CLASSPATH entry is added if there is none, and the Java path is put
 * in front of PATH. exec starts the process in PVMHOME and pipes its output and error streams
 * through CmdEcho threads. It returns only after the process and both threads finish.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;

public class CmdLine {
	private File pvmHome;
	private String[] envVars;
	private APStatusListener statusListener;
	private String javaPath;

	public CmdLine() {

		String pvm = ToolKitData.getEnvironmentVariable("PVMHOME");
		if (pvm != null) {
			pvmHome = new File(pvm);
		}
		String[] env = ToolKitData.getEnv();
		boolean classPathfound = false;
		for (int i = 0; i < env.length; i++) {
			// CLASSPATH is matched case-sensitively, while PATH is upper-cased first. For example,
			// "PATH=/usr/bin" with Java path /jdk/bin becomes "PATH=/jdk/bin:/usr/bin" on a
			// platform whose path separator is a colon.
			if (env[i].startsWith("CLASSPATH") && pvm != null) {
				env[i] = env[i] + ":.:" + pvmHome + "/classes12.zip:" + pvmHome
						+ "/jaxp.jar";
				classPathfound = true;
			} else if (env[i].toUpperCase().startsWith("PATH=")) {
				String[] split = env[i].split("=");
				StringBuffer buf = new StringBuffer(split[0]);
				buf.append("=");

				javaPath = ToolKitData.getJavaPath();

				buf.append(javaPath).append(System.getProperty("path.separator")).append(
						split[1]);
				env[i] = buf.toString();
			}
		}

		if (classPathfound == false && pvm != null) {
			envVars = new String[env.length + 1];
			System.arraycopy(env, 0, envVars, 0, env.length);
			envVars[env.length] = "CLASSPATH=.:" + pvmHome + "/classes12.zip:"
					+ pvmHome + "/jaxp.jar";
		} else {
			envVars = new String[env.length];
			System.arraycopy(env, 0, envVars, 0, env.length);
		}

		Logging.debug("Start Env for cmd line: ---------------------------------");
		for (int env_i = 0; env_i < envVars.length; env_i++) {
			Logging.debug (envVars[env_i]);
		}
		Logging.debug("End Env for cmd line:   ---------------------------------");
	}

	public void exec(String runCall) throws Exception {

    Logging.info("Executing cmd: "+ runCall);
		Runtime rt = Runtime.getRuntime();
		Process proc = rt.exec(runCall, envVars, pvmHome);
		// any error message?

		CmdEcho error = new CmdEcho(proc.getErrorStream(), "ERROR");

		// any output?
		CmdEcho out = new CmdEcho(proc.getInputStream(), "OUT");

		// forward the output lines of both streams to the status listener
		out.setAPStatusListener(statusListener);
		error.setAPStatusListener(statusListener);
		// wait for the process to finish
		proc.waitFor();
		Logging.debug("Execut compleated:" + runCall);
		// Killing before waiting makes each echo thread stop after its next line instead of
		// reading further.
		error.kill();
		out.kill();
		error.waitFor();
		out.waitFor();
	}

	public void execJava(String propFile) throws Exception {
    // javaPath is set only when a PATH entry was found. For example, /jdk/bin and "java -jar
    // a.jar" give "/jdk/bin/java -jar a.jar".
    if (javaPath != null) {
      String cmd = javaPath + System.getProperty("file.separator") + propFile;
      exec(cmd);
    } else {
      exec(propFile);
    }
  }

	public void setStatusListener(APStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public static void main(String[] args) {
		new CmdLine();
	}
}
