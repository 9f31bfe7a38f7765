package com.elsadex.ap.util;

public class VersionData {
	// This Class will contain a string version number that is in the following dot format.
	// version.release.minor.fix
	private String version;
	private String build;
	
	public VersionData(String version, String build) {
		this.version = version;
		this.build = build;
	}
	
	public VersionData(String rawVersioString){
		if (rawVersioString.indexOf("_build_") == -1){
			System.out.println("un parsed:" + rawVersioString);
		}else{
			int index =  rawVersioString.indexOf("_build_");
			this.version = rawVersioString.substring(0, index);
			this.build = rawVersioString.substring(index+7);
		}
		
	}
	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * @return Returns the build.
	 */
	public String getBuild() {
		return build;
	}
	/**
	 * @param build The build to set.
	 */
	public void setBuild(String build) {
		this.build = build;
	}
	
	
	public boolean isNewerThan(VersionData d2){
		if(d2.isValid() && this.isValid()){
			String[] myVersion = this.getVersion().split("\\.");
			String[] hisVersion = d2.getVersion().split("\\.");
			for(int i=0; i<myVersion.length; i++){
				int my = Integer.valueOf(myVersion[i].trim()).intValue();
				int his = Integer.valueOf(hisVersion[i].trim()).intValue();
				if(my != his){
					return (my > his) ;
				}
			}
			String my = this.getBuild();
			String his = d2.getBuild();
			if(!my.equals(his)){
				return Integer.valueOf(my).intValue() > Integer.valueOf(his).intValue();
			}
		}
		return false;
	}
	
	private boolean isValid(){
		try{
			Integer.valueOf(build);
		}catch(Exception  ex){
			return false;
		}
		return version.split("\\.").length == 4;
		
	}
	
	public String toString(){
		return version + " Build " + build;
	}
}
