/*
 * Parses a dotted version string of up to three integer parts and bumps the build part if there is
 * one, otherwise the minor part; output always shows at least major.minor.
 */
package com.elsadex.ap.util;

public class APVersion {
	boolean hasBuildNo;
	int major;
	int minor;
	int build;
	
	public APVersion(String v) {
		String[] parts = v.split("\\.");
		this.major = Integer.parseInt(parts[0]);
		if (parts.length > 1)
			this.minor = Integer.parseInt(parts[1]);
		if (parts.length > 2) {
			this.hasBuildNo = true;
			this.build = Integer.parseInt(parts[2]);
		}
	}
	
	/**
	 * For example, 1.2.3 becomes 1.2.4, while 1 and 1.2 become 1.1 and 1.3.
	 */
	public void increment() {
		if (this.hasBuildNo)
			this.build++;
		else
			this.minor++;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(String.valueOf(this.major));
		sb.append(".");
		sb.append(this.minor);
		if (this.hasBuildNo) {
			sb.append(".");
			sb.append(this.build);
		}
		return sb.toString();
	}
	
	public static String increment(String ver) {
		APVersion v = new APVersion(ver);
		v.increment();
		return v.toString();
	}
}
