package com.elsadex.ap.install;

/**
 * Holds name and date information for use in sorting and determining
 * if there is a newer version available
 */
public class DatedVersion
{
    /** version number of this version */
	private final String version;
	/** name of package */
	private final String packName;
	/** date item was/is created */
    private final long date;
    /** build number, "0" if the given one is not numeric */
    private final String build;
    
    /**
     * Creates a new dated version.
     */
	public DatedVersion (String packName, String version, String build, long date)
	{
		this.packName = packName;
		this.version = version;
		this.date = date;
		if (isNumber(build))
			this.build = build;
		else
			this.build = "0";
	}
	
	/**
	 * Checks to see that version is in the new style i.e. 1.0.0
	 */
	private boolean isNewVersion(String ver)
	{
	    boolean newVersion = true;
	    String[] nums = ver.split("\\.");
	    for (int i = 0; i < nums.length; i++)
	    {
	        if (!isNumber(nums[i]))
                return false;
	    }
	    return newVersion;
	}
	
	/**
	 * @return Returns the packName.
	 */
	public String getPackName()
	{
		return packName;
	}
	
	/**
	 * @return Returns the version.
	 */
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * @return Returns the date.
	 */
	public long getDate()
	{
		return date;
	}

    /**
     * @param existingPack A currently installed pack.
     * @return true if the pack passed in has a later date than this one.
     */
    public boolean isNewer(DatedVersion existingPack)
    {
        boolean result = false;
        
        result = existingPack.getDate() > this.getDate();
        
        return result;
    }

    /**
     * @return The string representation of this dated version.
     */
    public String toString()
    {
    	return getPackName() + " " + getVersion() + " " + getBuild() + " " + getDate();
    }
	
    /**
	 * @return Returns the build.
	 */
    public String getBuild()
	{
		return build;
	}
    
    /**
     * Utility to get if string is a number or not.
     * @param s String to check
     * @return boolean Is number or not
     */
    private boolean isNumber(String s)
    {
        // just go through each character in the input string 
        // and make sure it's a number, keep looping until
        // it reaches the end of the string or an invalid 
        // character is found
        String validChars = "0123456789";
        boolean isNumber = true;
        char c;
        for (int i = 0; i < s.length() && isNumber; i++)
        {
    	    c = s.charAt(i);
    	    if (validChars.indexOf(c) == -1)
                isNumber = false;
            else
                isNumber = true;
        }
        return isNumber;
    }
    
    /**
	 * Is this version equal to the passed in one (same name, version and date).
	 */
	public boolean equals(Object swRel)
	{
		boolean isEqual = false;
		if (swRel instanceof DatedVersion)
		{
		    DatedVersion dt = (DatedVersion)swRel;
		    isEqual = getPackName().equals(dt.getPackName()) && 
		    		  getVersion().equals(dt.getVersion()) &&
		              getDate() == dt.getDate();
		}
		return isEqual;
	}
}
