/*
 * Builds an environment for child processes from the current one, then runs commands under it. The
 * constructor adds CLASSPATH entries based on PVMHOME when that variable is set, and puts the Java
 * path in front of PATH. exec starts a command with that environment, passes its error and output
 * streams to CmdEcho objects, and waits for it to finish. setStatusListener only affects exec
 * calls made after it.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;

public class CmdLine 
{
	private File pvmHome;
	private String [] envVars;
	private APStatusListener statusListener;
	private String javaPath;
	
	public CmdLine ()
	{
		String pvm = ToolKitData.getEnvironmentVariable("PVMHOME");
		if (pvm != null){
			pvmHome = new File(pvm);
		}
		
		String [] env = ToolKitData.getEnv();
		
		boolean classPathfound = false;
		
		// The loop stops at the first CLASSPATH entry when PVMHOME is set; PATH entries are
		// rewritten to begin with the Java path.
		for(int i = 0; i < env.length && !classPathfound; i++){
			if (env[i].startsWith("CLASSPATH") && pvm != null){
				env[i] = env[i] + ":.:" + pvmHome + "/classes12.zip:" + pvmHome + "/jaxp.jar";
				classPathfound = true;
			} else if (env[i].toUpperCase().startsWith("PATH=")){
				String [] split = env[i].split("=");
				StringBuffer buf = new StringBuffer(split[0]);
				buf.append("=");
				// javaPath is only assigned here, so execJava falls back to the bare call when no
				// PATH entry is rewritten.
				javaPath = ToolKitData.getJavaPath();
				if (javaPath != null){
					buf.append(javaPath)
					   .append(System.getProperty("path.separator"));
				}
				buf.append(split[1]);
				
				env[i] = buf.toString();
			}
		}
		
		// When PVMHOME is set but the environment has no CLASSPATH, one extra slot holds a new
		// CLASSPATH built from PVMHOME.
		if (! classPathfound && pvm != null){
			envVars = new String[env.length + 1];
			System.arraycopy(env, 0, envVars, 0, env.length);
			envVars[env.length] = "CLASSPATH=.:" + pvmHome + "/classes12.zip:" + pvmHome + "/jaxp.jar";;
		}
		else{
			envVars = new String[env.length];
			System.arraycopy(env, 0, envVars, 0, env.length);
		}
		
		Logging.debug("Start Env for cmd line: ---------------------------------");
		for(int i = 0; i < envVars.length; i ++){
			Logging.debug(envVars[i]);
		}
		
		Logging.debug("End Env for cmd line:   ---------------------------------");
	}
	
	public void exec(String runCall) throws Exception
	{
		Logging.info("Executing cmd: " + runCall);
		Runtime runtime = Runtime.getRuntime();
		// pvmHome is null when PVMHOME is unset, and the process then runs in the current
		// directory.
		Process exec = runtime.exec(runCall,envVars,pvmHome);
		CmdEcho error = new CmdEcho(exec.getErrorStream(),"ERROR");
		CmdEcho out = new CmdEcho(exec.getInputStream(),"OUT");
		
		out.setAPStatusListener(statusListener);
		error.setAPStatusListener(statusListener);
		
		exec.waitFor();
		
		Logging.debug("Execut compleated:" + runCall);
		error.kill();
		out.kill();
		error.waitFor();
		out.waitFor();
	}
	/**
	 * Runs a java call in the same java home bin where the current java program is called
	 * @param javaCall - The java command arguments.
	 * @throws Exception 
	 */
	public void execJava(String javaCall) throws Exception
	{
		if (javaPath != null){
			exec(javaPath + System.getProperty("file.separator") + javaCall);
		} else {
			exec(javaCall);
		}
	}
	
	public void setStatusListener(APStatusListener statusListener)
	{
		this.statusListener = statusListener;
	}
	public static void main(String[] args) {
		CmdLine cmd = new CmdLine();
	}
}
