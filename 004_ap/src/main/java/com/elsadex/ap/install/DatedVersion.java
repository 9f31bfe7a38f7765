package com.elsadex.ap.install;

/**
 * This class represents a versioning information for a bundle in a bundle jar.  It is
 * composed of the version in the form of a String, an installation date, and the
 * name of the bundle affected.
 */
public class DatedVersion{
	private final String packName;
	private final String version;
	private final long date;
	private final String build;

	/**
	 * Creates a new instance of DatedVersion
	 * @param packName The name of the pack affected by this bundle
	 * @param version The version of the pack affected.
	 * @param build The build of the pack affected.
	 * @param date The date that the pack was installed.
	 */
	public DatedVersion(String packName, String version, String build, long date){
		this.packName = packName;
		this.version = version;
		this.date = date;
		if(isNumber(build))
			this.build = build;
		else
			this.build = "0";
	}

	/**
	 * Returns true if the version is a valid version number.  A valid
	 * version number is in the form of int(.int)+
	 *
	 * @param version The version in the form of a dot delimited string of
	 * integers.
	 * @return true if the version is valid and false otherwise.
	 */
	private boolean isNewVersion(String version){
		String[] nums = version.split("\\.");

		for (int i = 0; i < nums.length; i++) {
			if(!isNumber(nums[i]))
				return false;
		}

		return true;
	}

	/**
	 * Gets the name of the pack affected by the associated bundle.
	 * @return String - The name of the pack affected.
	 */
	public String getPackName(){
		return packName;
	}

	/**
	 * Gets the version of the pack affected by the associated bundle.
	 * @return String - The version affected.
	 */
	public String getVersion(){
		return version;
	}

	/**
	 * Gets the installation date for the associated bundle.
	 * @return long - The date in milliseconds past epoch.
	 */
	public long getDate(){
		return date;
	}

	/**
	 * Determines if the passed in DatedVersion instance is newer than
	 * the current.
	 * @param dv The DatedVersion instance to test.
	 * @return boolean True if the passed in version is newer, false otherwise.
     */
	public boolean isNewer(DatedVersion dv){
		return dv.getDate() > getDate();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return new StringBuffer()
		.append(getPackName()).append(" ")
		.append(getVersion()).append(" ")
		.append(getBuild()).append(" ")
		.append(getDate()).toString();
	}

	/**
	 * Convenience method to get the build for the new version.
	 * @return String The build number.
	 */
	public String getBuild() {
		return build;
	}


	/**
	 * Determines if a passed in String is a number or not.
	 *
	 * @param s The String to test.
	 * @return true if the String is a number and false otherwise.
	 */
	private boolean isNumber(String s) {
		String validChars = "0123456789";
		boolean isNumber = true;
		for (int i = 0; i < s.length() && isNumber == true; i++) {
			char c = s.charAt(i);
			if (validChars.indexOf(c) == -1) {
				isNumber = false;
			} else {
				isNumber = true;
			}
		}
		return isNumber;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o){
		if(o instanceof DatedVersion){
			DatedVersion other = (DatedVersion)o;
			return getPackName().equals(other.getPackName()) && getVersion().equals(other.getVersion())
					&& getDate() == other.getDate();
		} else
			return false;

	}
}
