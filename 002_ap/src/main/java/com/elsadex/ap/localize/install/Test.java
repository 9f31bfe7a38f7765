/*
 * Loads a properties bundle from a fixed local path and prints the value stored under one key.
 */
package com.elsadex.ap.localize.install;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Test {

	public static void main(String[] args) throws IOException {
		Properties prop = new Properties();
		FileInputStream fin = new FileInputStream(
				"F:\\packs\\unpack\\APFiles\\alcatel_5620_sam\\dataview\\DVAppPacksBundle.properties");
		prop.load(fin);

		// A missing key makes get return null, which println prints as "null".
		System.out.println(prop.get("AP.alcatel_5620_sam.Traffic_Dashboard"));

	}

}
