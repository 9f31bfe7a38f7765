/*
 * Runs LAP.main with the toolkit's default log location after -s and a relative licenses directory
 * after -l.
 */
package com.elsadex.ap.install;

import com.ibm.lex.lapapp.LAP;
import com.elsadex.ap.util.ToolKitData;

public class LapTest{
	public static void main(String[] args){
		
		String[] lapArgs=new String[]{
				"-s",
				ToolKitData.getDefaultLogLocation(),
				"-l",
				"./APResources/build/AppPackRelease/licenses"	
		};
		
		LAP.main(lapArgs);
	}
}
