/*
 * Parses a formula's text into a list of code lines, classifies it with a numeric type and
 * extracts a generic id. If the text begins with "<formula" the constructor reads it as XML and
 * also collects input bindings; otherwise it splits the text into lines. The parsed line list is
 * used for display (prettyPrint), property-name extraction, line reports through DiffWriter and
 * the diff method that reports unmatched lines to a DiffModel. changeText edits only rawText, so
 * the parsed lines and type keep the values they had at construction.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.DiffWriter;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds and parses the code of a formula, either SNMP text or CME XML
 * 
 */

class FormulaCode implements Cloneable, APDiffable {
   /**
    * Set from a DEF SAVEALIAS line in plain text or from the root genericId attribute in XML, and
    * null when neither is present.
    */
   private String genericId;
    /**
     * Holds one String per text line for plain text, or one trimmed String per source element for
     * XML.
     */
    private ArrayList theCode;
    /**
     * Created only by parseCme and stays null for plain-text formulas, so getInputIds and
     * getInputsAsString need a formula built from XML text.
     */
    private ArrayList inputBindings;
    private String rawText;
    /**
     * 1 is plain text by default, 6 a generic metric, 2 an INDEX line with "||", 8 a STAT( line
     * and 3 XML.
     */
    public int type;
    private final Formula formula;
    
    public FormulaCode(String theText, Formula formula) {
        
        // theText must not be null, because startsWith is called on it.
        rawText = theText;
        this.formula = formula;
        theCode = new ArrayList();
        if (theText.startsWith("<formula")) {
            parseCme(theText);
        } else {
            parseSnmp(theText);
        }
    }
    
    /**
     * super.clone is shallow, so theCode stays shared between the original and the clone. Only the
     * bindings are copied element by element.
     */
    public Object clone() throws CloneNotSupportedException {
    	
    	// Copy the input bindings so the clone does not share them
    	FormulaCode fc = (FormulaCode)super.clone();
    	if( inputBindings != null ) {
    		ArrayList bindCopy = new ArrayList();
    		for(int i=0; i<inputBindings.size(); i++) {
    			InputBinding ib = (InputBinding)inputBindings.get(i);
    			bindCopy.add(ib.clone());
    		}
    		fc.inputBindings = bindCopy;
    	}
    	return fc;
    }
    
    public String getRawText() {
        return rawText;
    }
    
    /**
     * Returns the NMS code for display
     * @return
     */
    public String prettyPrint() {
        return prettyPrint(true);
    }
    
    /**
     * Returns the NMS code for display, but with or without [Code...]
     * @return
     */
    public String prettyPrint(boolean tag) {
        StringBuffer sb = new StringBuffer();
        // An empty formula returns "<Null>" without the "Code: " prefix, even when tag is true.
        if( theCode.isEmpty() ) {
            return "<Null>";
        }
        int n = theCode.size();
        if( tag ) {
        	sb.append( "Code: " );
        }
        for(int i=0; i<n; i++) {
        	sb.append( (String) theCode.get(i) );
        	if( i<n-1 ) {
        		// The six spaces match the width of "Code: ", so continuation lines line up. For
        		// example, ["a","b"] gives "Code: a\n      b".
        		sb.append( "\n      " );
        	}
        }
        return sb.toString();
    }
    
    public ArrayList getInputBindings() {
        return inputBindings;
    }
    
    /**
     * Returns a list of just the ids from getInputBindings
     * @return
     */
    public ArrayList getInputIds() {
        ArrayList idList = new ArrayList();
        for(int i=0; i<inputBindings.size(); i++) {
            InputBinding ib = (InputBinding)inputBindings.get(i);
            idList.add(ib.getId());
        }
        return idList;
    }
    

    
    public String getGenericId() {
    	return genericId;
    }
    
    public ArrayList getPropertyNames(){
    	String line = null, propName=null;
    	String[] sections;
    	Set propNames = new HashSet();
    	ArrayList alpropNames = null;
    	for (int i = 0; i < theCode.size(); i++) {
			// Only lines that contain " INDEX " (in any case) and "||", neither at position 0, are
			// used. The text between the first and last double quote is split on "||", and
			// sections 0 and 2 are searched for property names.
			line = (String) theCode.get(i).toString();
			if ((line.toUpperCase().indexOf(" INDEX ")>0) && (line.indexOf("||")>0)){

				line = line.substring((line.indexOf("\"")+1), line.lastIndexOf("\""));
				sections = line.split("\\|\\|");			
				for (int j = 0; j < sections.length; j++) {
					
					if(j==0||j==2){
						String[] properties;
						// Splitting on tags keeps the text between them. For example, "<a>ifSpeed"
						// gives ["", "ifSpeed"], and the empty leading piece is dropped by the
						// length check below.
						properties = sections[j].split("<[^>]+>");
						
						for (int k = 0; k < properties.length; k++) {
							if(properties[k]!=null && properties[k].length()>0) {
								propName = properties[k];
								// These fixed names are left out of the result.
								if(!propName.equals("ipAddress")&&!propName.equals("rCommunity")) {
									if(!propName.equals("sysName")&&!propName.equals("sysDescr")&&!propName.equals("ifNumber")) {
										if(!propName.equals("physAddress")&&!propName.equals("name")) {
											propNames.add(propName );
											}
									}
								}
							}
						}
					}
				}
			}
		}
    	// The HashSet removes duplicates, so each name appears once, but the order of the returned
    	// list is not defined.
    	alpropNames = new ArrayList(propNames);
    	return alpropNames;
    }
    
    /**
     * Returns a string representation of all the Inputs 
     * @return
     */
    public String getInputsAsString() {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<inputBindings.size(); i++) {
            InputBinding ib = (InputBinding)inputBindings.get(i);
            sb.append(ib.getName());
            sb.append(" (");
            sb.append(ib.getId());
            sb.append(")");
            if( i<inputBindings.size()-1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Does a line by line comparison on NMS Formula code
     * @param updated
     * @return true if every line is the same
     */
    public boolean equalsContent(FormulaCode updated) {
    	boolean theSame = true;
    	
    	ArrayList updatedCode = updated.theCode;
    	// With equal line counts, lines are compared by position and each difference is reported
    	// as changed, using a 1-based line number.
    	if( theCode.size() == updatedCode.size() ) {
    		// Do a line for line comparison
    		for(int i=0; i<theCode.size(); i++) {
    			String refLine = (String)theCode.get(i);
    			String updLine = (String)updatedCode.get(i);
    			if( !refLine.equals(updLine) ) {
    				theSame = false;
    				DiffWriter.lineChanged(i+1, refLine, updLine);
    			}
    		}
    	} else {
    		theSame = false;
    		if( theCode.size() > updatedCode.size() ) {
    			// Check for deletions
    			for(int i=0; i<theCode.size(); i++) {
    				String refLine = (String)theCode.get(i);
    				// A line counts as kept if it appears anywhere in the other raw text as a
    				// substring, not only as a whole line. The reported number is its position in
    				// this formula.
    				if( updated.rawText.indexOf(refLine) == -1 ) {
    					DiffWriter.lineRemoved(i+1, refLine);
    				}
    			}
    		} else {
    			// Check for insertions
    			for(int i=0; i<updatedCode.size(); i++) {
    				String refLine = (String)updatedCode.get(i);
    				// An inserted line is reported with its 1-based position in the updated
    				// formula when it does not occur anywhere in this raw text.
    				if( rawText.indexOf(refLine) == -1 ) {
    					DiffWriter.lineInserted(i+1, refLine);
    				}
    			}
    		}
    	}
    	
    	return theSame;
    }

    /**
     * Sets the list of lines in theCode and the formula type,
     * and fills in genericId from genericMetric code
     */
    private void parseSnmp(String theText) {

        String line;
        // Plain text starts as type 1, and the loop below can overwrite it.
        type = 1;
        BufferedReader br = new BufferedReader( 
                new StringReader(theText) );

        try {  
            line = br.readLine();
            while( line != null ) {
                theCode.add(line);
                line = br.readLine();
            }
        } catch(IOException ex) {
            Logging.error("Internal read error ", ex );
        }
        
        for(int i=0; i<theCode.size(); i++) {
	        // Each matching line overwrites type, so the last matching line decides the type.
	        line = ((String)theCode.get(i)).toUpperCase();
	        if( line.equals("#GENERIC METRIC") ) {
	            type = 6;
	        } else if( line.startsWith("DEF SAVEALIAS") ) {
	        	String rawLine = (String)theCode.get(i);
	        	int inx = rawLine.indexOf(";");
	        	if( inx < 0 ) {
	        		inx = rawLine.length();
	        	}
	        	// The id runs from index 14, past "DEF SAVEALIAS" and one separator, up to the
	        	// first semicolon or the end. For example, "DEF SAVEALIAS X123;" gives
	        	// substring(14,18) = "X123". Math.min keeps a short line like "DEF SAVEALIAS;"
	        	// (inx 13) from throwing and yields "".
	        	genericId = rawLine.substring(Math.min(14, inx), inx);
	        } else if( (line.indexOf(" INDEX ")>0) && (line.indexOf("||")>0) ) {
	            type = 2;
	        } else if( line.startsWith("STAT(") ) {
	            type = 8;
	        }
        }
        
        
    }
    
    /*
     * Extract the underlying CME code
     *    Currently reads source lines and input bindings;
     *    test and unboundVariable constructs are skipped.
     */
    private void parseCme(String theText) {
        Document doc = null;
        SAXBuilder builder = new SAXBuilder();
        // type and the binding list are set before parsing, so malformed XML still leaves type 3
        // and an empty binding list.
        type = 3;
        inputBindings = new ArrayList();
        
        try {
            doc = builder.build( new StringReader(theText) );
        } catch( JDOMException e ) {
            Logging.error("CME formula is not well-formed: "+theText);
        } catch ( IOException e ) {
            Logging.error("IO Exception on CME formula: "+theText);
        }
        // After a parse failure no lines are added, so prettyPrint returns "<Null>" and both lists
        // stay empty.
        if( doc == null ) {
            return;
        }
        
        //FirstNode will be formula DTD but with GenericId
        Element el = doc.getRootElement();
        genericId = el.getAttributeValue("genericId");
        List fields = el.getChildren();
        Iterator it = fields.iterator();
        
        while(it.hasNext()) {
            el = (Element)it.next();
            String elName = el.getName();
            // Child elements are handled in document order, so theCode keeps the order of the
            // source elements.
            if( elName.equals("source") ) {
                String text = el.getTextTrim();
                theCode.add( text );
            } else if( elName.equals("inputBinding") ) {
                InputBinding ib = new InputBinding(
                        el.getAttributeValue("metricId"), 
                        el.getAttributeValue("localName"), 
                        el.getAttributeValue("type"));
                inputBindings.add( ib );
            } else if( elName.equals("test") ||
            		elName.equals("unboundVariable") ) {
            	// Nothing to do at the moment
            } else {
            	Logging.debug("Write the code for CME construct "+elName);
            }
            
            
        }
        
       
    }
    
    
    /**
     * Some rudimentary changes to the code
     * 
     * @param oldStr
     * @param newStr
     */
    public void changeText(String oldStr, String newStr) {
        // oldStr is used as a regular expression. If nothing changes, rawText is left as it was
        // and a warning is logged.
        String newText = rawText.replaceAll(oldStr,newStr);
        if( newText.equals(rawText) ) {
            Logging.warning("FormulaCode::changeText: cannot change "+oldStr+" to "+newStr+" in "+rawText);
        } else {
            rawText = newText;
        }
    }
    
   
    /**
     * Describe an input to a CME formula
     * 
     */
    class InputBinding implements Cloneable {
        private String id;
        private String name;
        private String type;
        
        
		public InputBinding(String anId, String aName, String aType) {
		    id = anId;
		    name = aName;
		    type = aType;
		}
		
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public String getType() {
			return type;
		}
		public void setId(String aValue) {
		    id = aValue;
		}
        public Object clone() throws CloneNotSupportedException {
            // The fields are all immutable Strings, so the shallow copy is independent of the
            // original.
            return super.clone();
        }
    }

    /* ---------------- Diff methods --------------*/

    public void diff(APDiffable diffable, DiffModel diffModel) {
        // A diffable that is not a FormulaCode causes a ClassCastException.
        FormulaCode compCode = (FormulaCode)diffable;

        // Because the objects do not have unique element values
        // that could be used for diffKey we have to use a shallow copy
        List myList   = new ArrayList( theCode );
        List compList = new ArrayList( compCode.getCodeList() );
        Iterator myIterator = myList.iterator();
        while( myIterator.hasNext() ) { // Go through all my nodes
            String  myNode  = myIterator.next().toString();
            Iterator compIterator = compList.iterator();
            boolean found = false;
            // Each of my lines removes at most the first equal line from the other list, so
            // duplicates pair one-for-one. For example, mine [a,a,b] and the other [a,c] leave
            // srcValue "a\nb\n" and compValue "c\n".
            while( compIterator.hasNext() && !found ) {
                String compNode = compIterator.next().toString();
                if( myNode.compareTo(compNode) == 0 )   { // matching nodes
                    // Remove both from the lists
                    myIterator.remove();
                    compIterator.remove();
                    found = true;
                }
            }
        }
        myIterator = myList.iterator();
        String srcValue = "";
        while( myIterator.hasNext() ) { // Go through all unmatched nodes
            srcValue += myIterator.next().toString()+"\n";
        }
        String compValue = "";
        Iterator compIterator = compList.iterator();
        while( compIterator.hasNext() ) { // Go through all unmatched nodes
            compValue += compIterator.next().toString()+"\n";
        }
        // Line order is ignored, and a difference is reported only when some line has no partner
        // on either side.
        if( srcValue.length() > 0 || compValue.length() >0 ){
            diffModel.diffNonKeyValue("formula Code(parital)" , formula ,
                srcValue , compCode.formula , compValue );
        }
    }
    private Collection getCodeList() {
        return theCode;
    }




    /**
     * No key-based diffing is done, and diffEquals reports every pair as not equal.
     */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {}

    public boolean diffEquals(APDiffable diffable) { return false ;}

    /**
     * The identity and name come from the owning formula, which must not be null.
     */
    public String getID() {
        return formula.getID();
    }
    public String toString() { return "Formula Code"; }
    public String getName()  { return "Formula Code for:"+formula.getName(); 
    }
}
