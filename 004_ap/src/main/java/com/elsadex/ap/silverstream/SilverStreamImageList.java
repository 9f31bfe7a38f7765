/*
 * Holds SilverStreamImage entries in a raw ArrayList and forwards each output call to every
 * element in list order.
 */
package com.elsadex.ap.silverstream;

import com.elsadex.ap.io.AppPackZipFile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom.output.XMLOutputter;

/**
 * Contains a list of SilverStreamImage objects
 */
public class SilverStreamImageList extends ArrayList {

	/**
	 * Every element must be a SilverStreamImage or the cast throws ClassCastException; an
	 * exception from any image stops the loop.
	 */
	public void writeAPContent(XMLOutputter xmlOutput, BufferedWriter bw, AppPackZipFile zipout) 
		throws IOException {
		for (int i=0; i<size(); ++i) {
			SilverStreamImage ssImage = (SilverStreamImage)get(i);
			ssImage.writeAPContent(xmlOutput, bw, zipout);
		}
	}
	
	public void write(AppPackZipFile zipout) 
		throws IOException {
		for (int i=0; i<size(); ++i) {
				SilverStreamImage ssImage = (SilverStreamImage)get(i);
				ssImage.writePackZipFile(zipout);
			}
		}
}
