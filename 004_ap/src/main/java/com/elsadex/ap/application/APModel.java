/*
 * Holds one App Pack's content as a set of toolkit trees and sets built from a single JDOM root
 * element, whether that root comes from a file, an input stream or a database download. Every
 * loading constructor passes the root to createDataStructures, which hands it to each section's
 * constructor and then links the formula, group and report trees with the property set into a
 * PropertyTree. Writing goes the other way: writeContents emits each section in a fixed order
 * inside an APContent element, followed by the retained root's own children, either to a file
 * through saveToFile or into a Document through getXmlDoc. diff compares two models section by
 * section into a shared DiffModel.
 */
package com.elsadex.ap.application;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.toolkit.AggregateRequestSet;
import com.elsadex.ap.toolkit.CollectRequestSet;
import com.elsadex.ap.toolkit.ContentGroup;
import com.elsadex.ap.toolkit.FormulaTree;
import com.elsadex.ap.toolkit.IdMapList;
import com.elsadex.ap.toolkit.MibsRepository;
import com.elsadex.ap.toolkit.PropertySet;
import com.elsadex.ap.toolkit.PropertyTree;
import com.elsadex.ap.toolkit.ReportTree;
import com.elsadex.ap.toolkit.SubElementGroup;
import com.elsadex.ap.toolkit.SubElementRelationSet;
import com.elsadex.ap.toolkit.SubElementTree;
import com.elsadex.ap.toolkit.ThresholdSet;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * APModel - Contains the data model for a set of App Pack XML source data.
 *
 * <p>The APModel is constructed by reading App Pack data from an XML file,
 *  an input stream or a database.  The pertinent data is then broken out into
 *  separate trees and sets, and can be written back out as XML.
 * </p>
 */


public class APModel implements APDiffable {
    protected PackParameters packParameters;
    protected FormulaTree formulaTree;
    protected ReportTree reportTree;
    protected SubElementTree groupTree;
    protected PropertyTree propertyTree;
    protected PropertySet propertySet;
    protected CollectRequestSet collectRequests;
    protected AggregateRequestSet aggregateRequests;
    protected ThresholdSet thresholdSet;
    protected SubElementRelationSet subElementRelationSet;
    protected MibsRepository mibsRepository;
    protected IdMapList dynStatList;
    /**
     * Root of the parsed source, kept so writeContents can copy its child elements back out after
     * the sections rebuilt from it.
     */
    protected Element rootElement;

    private String title;
    /**
     * Target of saveToFile; set by the File constructor, otherwise given a default on first access
     * in getSaveFile.
     */
    private java.io.File saveFile;
    /**
     * True only when the model was loaded through the database constructor.
     */
    private boolean dataBase;
    /**
     * Pack name with the text after the last dot and any directory part removed, computed in
     * createDataStructures.
     */
    private String packName;
    private APStatusListener statusListener;

    public APModel() {
    }

    /**
     * Use this constructor to download the database contents from the database
     * specified in the <tt>DatabaseAccess</tt> class
     */
    public APModel(DatabaseAccess dba) {
       this(dba,null);
    }

    /**
     * Use this constructor to download the database contents from the database
     * specified in the <tt>DatabaseAccess</tt> class
     *
     * <p>Status updates will be sent thru the parameter <tt>statusListener</tt>
     */

    public APModel(DatabaseAccess dba, APStatusListener statusListener) {
       Logging.timing("Start loading model from db");
       setStatusListener(statusListener);

       // The same listener is given to the database layer so that progress from the download also
       // reaches the caller.
       dba.setStatusListener(statusListener);

       packParameters = new PackParameters();
       title = dba.getDbName();
       dataBase = true;
       DBBulkDownLoad bulkDownLoad = new DBBulkDownLoad(dba, statusListener);
       Element rootEl = bulkDownLoad.getDBContents();
       // The trailing dot is appended so that createDataStructures, which cuts at the last dot,
       // recovers exactly the database name.
       createDataStructures(rootEl, dba.getDbName()+"." );
       Logging.timing("Finish loading model from db");
    }

    /**
     * <tt>APModel</tt> constructor using <tt>inputstream</tt>(file contents).
     * <p><tt>packName</tt> parameter is used as the name of the pack
     */
    public APModel(InputStream finstreamile, String packName) {
       Logging.timing("Start loading model from inputstream");
       Logging.debug("Building data model from inputstream:" + packName);

       Document xmlDoc = null;
       Element rootEl = null;

       SAXBuilder builder = createBuilder();
       try {
          xmlDoc = builder.build(finstreamile);
          rootEl = xmlDoc.getRootElement();
       } catch (JDOMException e) {
          Logging.error("Reference file is not well-formed: " + packName, e);
       } catch (IOException e) {
          Logging.error("IO Exception on reference file: " + packName, e);
       }
       // The appended dot makes packName come out equal to the given name once
       // createDataStructures cuts at the last dot.
       createDataStructures(rootEl, packName+"." );
       Logging.timing("Finish loading model from file");
    }

    public APModel(File file) {
      Logging.timing("Start loading model from file");
      saveFile = file;
      Logging.debug("Building data model from File");
      // The canonical path resolves relative segments; if that lookup fails only a warning is
      // logged, the title stays null and loading continues.
      try { title = file.getCanonicalPath(); } catch (Exception e) {
         Logging.warning("Java Exception encountered:"+e.getMessage());
      }

      Document xmlDoc = null;
      Element rootEl = null;

      SAXBuilder builder = createBuilder();
      Logging.info("Reading reference file " + file.getPath());
      try {
        xmlDoc = builder.build(file);
        rootEl = xmlDoc.getRootElement();
        // Reached only when parsing succeeds; on a malformed or unreadable file the error is
        // logged and every section field stays null. The whole file name is passed, so the cut at
        // the last dot drops its extension.
        createDataStructures(rootEl, file.toString() );
        Logging.timing("Finish loading model from file");
      } catch (JDOMException e) {
        Logging.error("Reference file is not well-formed: " + file, e);
      } catch (IOException e) {
        Logging.error("IO Exception on reference file: " + file, e);
      }
    }

    public APModel(String packFileName) {
      this(new File(packFileName));      
    }

    /**
     * Creates a non-validating builder over the named SAX parser class. Its entity resolver
     * answers every external entity with an in-memory reader, so DOCTYPE and entity references are
     * never loaded from their system ids.
     */
    private static SAXBuilder createBuilder() {
      SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
      builder.setEntityResolver(new EntityResolver() {
         public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
         }
      });
      return builder;
    }
    
    private void createDataStructures(Element rootElement, String packContentName) {
        this.rootElement = rootElement;

        packParameters = new PackParameters(rootElement);
        dynStatList = new IdMapList(rootElement);
        reportTree = new ReportTree(rootElement);
        Logging.timing("Report tree read complete");
        //------------------------------------------------------
        formulaTree = new FormulaTree(rootElement);
        Logging.timing("Formula  tree read complete");
         //------------------------------------------------------
        groupTree = new SubElementTree(rootElement);
        Logging.timing("SEGroup tree read complete");        
        //-------------------------------------------------------
        propertySet = new PropertySet(rootElement);
        collectRequests = new CollectRequestSet(rootElement);
        aggregateRequests = new AggregateRequestSet(rootElement);
        subElementRelationSet = new SubElementRelationSet(rootElement);
        thresholdSet = new ThresholdSet(rootElement);

        // Cuts at the last dot: a file "C:\packs\demo.xml" becomes "C:\packs\demo", and a database
        // name "prod" passed as "prod." becomes "prod".
        packName = packContentName.substring(0,packContentName.lastIndexOf("."));

        // Receives packName before the directory is stripped below, so the repository gets the
        // full path form.
        mibsRepository = new MibsRepository(packName,rootElement);

        // prevent path information
        if(packName.indexOf(java.io.File.separatorChar) != -1 ) {
          packName = packName.substring(packName.lastIndexOf(java.io.File.separatorChar)+1);
        }
        // Built last because it needs the formula, group and report trees and the property set
        // already in place.
        propertyTree = new PropertyTree();
        propertyTree.buildTreeStructure(getFormulaTree(), getGroupTree(), getReportTree(), propertySet);

    }

  /**
   * Writes the whole model to fileName. Failure to open the file is logged and rethrown as
   * IllegalStateException before the mibs repository or the zip name are touched.
   */
  private void writeAPContentFile(String fileName) {
      BufferedWriter bw=null;
      String name = null;

      // A model built with the no-argument constructor has no parameters, and writeContents needs
      // an instance to write its first section.
      if (packParameters==null) {
         packParameters = new PackParameters();
         packParameters.setPackName(name);
      }
      try { bw = new BufferedWriter(new FileWriter(fileName));  }
      catch (IOException e) {
         Logging.warning("Could not open file for writing: "+ e.getMessage() );
         throw new IllegalStateException("Could not open file for writing: " + fileName, e);
      }
      
      // Create a mibs repository for the file if none was read from the source
      if (mibsRepository == null) {
        // When no repository came from a source, one is named after the target file.
        mibsRepository = new MibsRepository(fileName);
      }
	  // The zip name is set before writeContents runs, and the shared zip output instance is
	  // closed only after all content is written; a failure on close is only logged.
	  AppPackZipFile.setZipName(mibsRepository.getName());
      writeContents(bw);      

      try {
	  	  AppPackZipFile.getOutputInstance().close();
      }catch (IOException e) { Logging.warning("Problem closing Mibs.zip file: "+e.getMessage()); }
   }

   /**
    * Section order: XML declaration, APContent start tag, pack parameters, ID map list, stylesheet
    * names, then the flattened group and formula trees, mibs, report tree, and the property,
    * collect, aggregate, threshold and relation sets. Each optional section is skipped when null
    * or when its tree has no root. The writer is flushed and closed here, so callers cannot reuse
    * it; an IOException is logged and leaves the output unfinished.
    */
   private void writeContents(BufferedWriter bw) {
      Format fmt = Format.getPrettyFormat();
      // Uses the platform line separator instead of the JDOM pretty format's default.
      fmt.setLineSeparator(System.getProperty("line.separator"));

      XMLOutputter xmlOutput = new XMLOutputter(fmt);

      try {

         bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); bw.newLine();
         bw.write("<APContent>");

         // Write newly-defined elements
         packParameters.writeXML(xmlOutput, bw);

         bw.newLine();
         // getDynStatList never returns null because it creates an empty list on demand; the size
         // test skips the section when that list is empty.
         if (getDynStatList() != null && getDynStatList().size() > 0)
            getDynStatList().write(1,xmlOutput,bw);

         // Only the stylesheet names are written here; the report tree itself follows later, after
         // the mibs repository.
         if (getReportTree() != null &&  getReportTree().getRoot() != null)
            getReportTree().writeStylesheetNames(xmlOutput,bw);

         if (getGroupTree() != null &&  getGroupTree().getRoot() != null)
            ((ContentGroup)getGroupTree().getRoot()).writeFlatXml(xmlOutput,bw);

         if (getFormulaTree() != null &&  getFormulaTree().getRoot() != null)
            ((ContentGroup)getFormulaTree().getRoot()).writeFlatXml(xmlOutput,bw);

         if (getMibsRepository() != null)
            getMibsRepository().writeXml(xmlOutput, bw);


         if  (getReportTree() != null &&  getReportTree().getRoot() != null)
            ((ContentGroup)getReportTree().getRoot()).writeFlatXml(xmlOutput,bw);

         if (getPropertySet() != null)
            getPropertySet().writeFlatXml(xmlOutput,bw);
         if (getCollectRequests() != null)
            getCollectRequests().writeXml(xmlOutput,bw);
         if (getAggregateRequests() != null)
            getAggregateRequests().writeXml(xmlOutput,bw);
         if (getThresholdSet() != null)
            getThresholdSet().writeXml(xmlOutput,bw);
         if (getSubElementRelationSet() != null)
            getSubElementRelationSet().writeXml(xmlOutput,bw);
            // Write any other element that may have been included in an original source file

         if (rootElement != null && rootElement.getChildren().size() > 0) {
            Iterator iter = rootElement.getChildren().iterator();
            while (iter.hasNext()) {
               Element element = (Element)iter.next();
               xmlOutput.output(element, bw); bw.newLine();
            }
         }
         bw.write("</APContent>"); bw.newLine();

       bw.flush();

       bw.close();
       } catch (IOException ex) { Logging.error("Error writing save file", ex); }
   }

   public CollectRequestSet getCollectRequests() { return collectRequests; }
   public AggregateRequestSet getAggregateRequests() { return aggregateRequests; }
   /**
    * Lazily creates an empty list so that diff and writeContents always have one to work with.
    */
   public IdMapList getDynStatList() {
      if (dynStatList == null)
         dynStatList = new IdMapList();
      return dynStatList;
   }

   public FormulaTree getFormulaTree() {  return formulaTree; }
   public SubElementTree getGroupTree() { return groupTree; }

   public MibsRepository getMibsRepository() { return mibsRepository; }
   public PropertySet getPropertySet() { return propertySet; }
   public ReportTree getReportTree() { return reportTree; }

   public void setAggregateRequests(AggregateRequestSet aggregateRequests) { this.aggregateRequests = aggregateRequests; }
   public ThresholdSet getThresholdSet() { return thresholdSet; }


   public void setCollectRequests(CollectRequestSet collectRequests) { this.collectRequests = collectRequests; }
   public void setDynStatList(IdMapList dynStatList) {  this.dynStatList = dynStatList; }
   public void setFormulaTree(FormulaTree formulaTree) {this.formulaTree = formulaTree; }
   public void setGroupTree(SubElementTree groupTree) {this.groupTree = groupTree; }

   public void setMibsRepository(MibsRepository mibsRepository) {this.mibsRepository = mibsRepository; }


   public void setPropertySet(PropertySet propertySet) {this.propertySet = propertySet; }
   public void setReportTree(ReportTree reportTree) { this.reportTree = reportTree; }
   public void setThresholdSet(ThresholdSet thresholdSet) { this.thresholdSet = thresholdSet; }
   //--------------------------------------------------------


   public Document getXmlDoc( ) {
      Document doc = new Document();
      writeContents(new BufferedWriter(new XMLDocumentWriter(doc)));
      return doc;
   }

   public Element getRootElement() { return rootElement; }

   public String getTitle() { return title; }

   public java.io.File getSaveFile() {
      // Defaults to AppPack.xml, a relative path resolved against the working directory.
      if (saveFile == null)
         saveFile = new java.io.File("AppPack.xml");
      return saveFile;
   }

   public void setSaveFile(java.io.File saveFile) {
      this.saveFile = saveFile;
   }

   public void saveToFile() {  writeAPContentFile(getSaveFile().toString()); }

   public PropertyTree getPropertyTree() { return propertyTree; }

   public boolean isDataBase() { return dataBase; }

   public PackParameters getPackParameters() { return packParameters; }

   /**
    * Removes a group and its descendants depth-first. Children are visited from the last index
    * down so that removing one does not shift the indices still to be visited, and each nested
    * group is fully removed before its parent. After the node is detached, report deployments for
    * its subtree ids and collect and aggregate requests for its index value are dropped.
    */
   public void removeSubElementGroup(SubElementGroup subElementGroup) {

      // Read before the node is detached, so the log message names where it was.
      String pathName = subElementGroup.getProvisoPath();

      for (int i=subElementGroup.getChildCount()-1; i>=0; i--) {
         TreeNode child = subElementGroup.getChildAt(i);
         if (child instanceof SubElementGroup) removeSubElementGroup( (SubElementGroup)child );
      }
      getGroupTree().removeNodeFromParent(subElementGroup);
      getReportTree().removeDeployments(subElementGroup.getSubTreeIds());  

      getCollectRequests().removeGroup(subElementGroup.getIndexValue());
      getAggregateRequests().removeGroup(subElementGroup.getIndexValue());

         Logging.debug("SubElement Group node " + pathName + " removed");
   }

   public void setPackParameters(PackParameters packParameters) {
        this.packParameters = packParameters;
    }
    public boolean isFullyDefined() {
        // packParameters must not be null here; a model built with the no-argument constructor has
        // none until setPackParameters or writeAPContentFile supplies it.
        return packParameters.isFullyDefined();
    }

    public String getPackFileName() {
      return packName;
    }

    /**
     * The argument must be an APModel, or the cast throws ClassCastException. Each section
     * compares itself with the matching section of updateModel and records results in diffModel,
     * one section after another with a timing entry after each. Every section except the lazily
     * created ID map list must be non-null on this model.
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
           APModel updateModel =  (APModel)diffable;
           Logging.timing("Begin comparison");

           getDynStatList().diff(updateModel.getDynStatList(), diffModel);
           Logging.timing("Finished comparing ID lists");
           getFormulaTree().diff(updateModel.getFormulaTree(), diffModel);
           Logging.timing("Finished comparing formula trees");
           getReportTree().diff(updateModel.getReportTree(), diffModel);
           Logging.timing("Finished comparing reporter trees");
           getGroupTree().diff(updateModel.getGroupTree(), diffModel);
           Logging.timing("Finished comparing subelement group trees");
           getCollectRequests().diff(updateModel.getCollectRequests(), diffModel);
           Logging.timing("Finished comparing collection requests");
           getThresholdSet().diff(updateModel.getThresholdSet(), diffModel);
           Logging.timing("Finished comparing thresholds");
           getAggregateRequests().diff(updateModel.getAggregateRequests(), diffModel);
           Logging.timing("Finished comparing AggregateRequests");
           getPropertySet().diff(updateModel.getPropertySet(), diffModel);
           Logging.timing("Finished comparing properties");
           getMibsRepository().diff(updateModel.getMibsRepository(), diffModel);
           Logging.timing("Finished comparing mib files");
           Logging.timing("Finished comparison");
    }
    /**
     * The model as a whole always counts as equal and has no keys or ID; differences come only
     * from its sections in diff.
     */
    public boolean diffEquals(APDiffable refDiffable) { return true; }
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {}
    public String getID() { return null; }

	public APStatusListener getStatusListener() {
		return statusListener;
	}

	public void setStatusListener(APStatusListener statusListener) {
		this.statusListener = statusListener;
	}
    
    
    public String getName() {
        return "";
    }

	public SubElementRelationSet getSubElementRelationSet() {
		return subElementRelationSet;
	}

	public void setSubElementRelationSet(SubElementRelationSet subElementRelationSet) {
		this.subElementRelationSet = subElementRelationSet;
	}
}
