/*
 * Writes every diff of a DiffModel to a text file, in index order, as soon as it is constructed,
 * using DiffTextFormat for each entry's text; APCompare.diff is the default name.
 */
package com.elsadex.ap.diff;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DiffFileWriter {

	

	public DiffFileWriter ( DiffModel diffModel ) throws IOException {
		this(diffModel, "APCompare.diff");
	}
	
	public DiffFileWriter ( DiffModel diffModel, String fileName ) throws IOException {
		
	
		File  file = new File( fileName );
		
		// An existing file is not an error here, because the FileWriter below replaces its
		// contents.
		file.createNewFile();		
		
		FileWriter writer = new FileWriter( file );
		Diff diff;
		String diffText;
		
		for ( int i = 0; i < diffModel.size(); i++ ) {
			diff = diffModel.getDiff( i );
			diffText = DiffTextFormat.formatFileOutPut ( diff );
			writer.write( diffText.toCharArray() );
		}
		
		writer.close ();
		
	}

	
	
}
