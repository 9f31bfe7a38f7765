/*
 * Holds the component models of an application pack and moves them between a database, pack XML
 * and a save file. A model is built from a DatabaseAccess, an XML stream or a file; the XML paths
 * parse the document with SAXBuilder and hand its root to createDataStructures, which builds every
 * component from that one root. writeContents writes the components back in a fixed order inside
 * an APContent element, either to a file through saveToFile or into a JDOM Document through
 * getXmlDoc. diff compares another model with this one component by component, and
 * removeSubElementGroup keeps the group tree, reports and requests consistent when a group is
 * deleted.
 */
package com.elsadex.ap.application;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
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
import com.elsadex.ap.toolkit.SubElementTree;
import com.elsadex.ap.toolkit.ThresholdSet;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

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
 * Application model implementation.  Serves as a container for all of the
 * individual component models.
 *  
 */
public class APModel implements APDiffable {
    // Resolves every external entity to empty content so reference files cannot pull in outside data
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            // A new StringReader is made on every call because a reader can be consumed only once,
            // and each entity needs its own empty source.
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Set by the database constructor and by createDataStructures; writeAPContentFile creates one,
     * named after the target file, when it is still null.
     */
    protected PackParameters packParameters;
    protected FormulaTree formulaTree;
    protected ReportTree reportTree;
    protected SubElementTree groupTree;
    protected PropertyTree propertyTree;
    protected PropertySet propertySet;
    protected CollectRequestSet collectRequests;
    protected AggregateRequestSet aggregateRequests;
    protected ThresholdSet thresholdSet;
    protected MibsRepository mibsRepository;
    protected IdMapList dynStatList;
    /**
     * Only createDataStructures assigns this, so a model built from the database keeps it null.
     */
    protected Element rootElement; 
    private String title;
    private File saveFile;
    /**
     * True only for models built by the DatabaseAccess constructor.
     */
    private boolean dataBase;
    /**
     * The pack name without path or extension, derived in createDataStructures; stays null for
     * database and empty models.
     */
    private String packName;
    
    /**
     * Leaves every component null, so the components must be supplied through the setters before
     * the model is saved or diffed.
     */
    public APModel() {
    }
    
    public APModel(DatabaseAccess dba) {
        packParameters = new PackParameters();
        
        Logging.timing("Start loading model from db");
        this.dataBase = true;
        Logging.debug("Building data model from DatabaseAccess");
        this.title = dba.getDbName();
        Logging.debug("Creating Formula Tree"); 
        this.formulaTree = new FormulaTree(dba);
        Logging.debug("Creating Group Tree");
        this.groupTree = new SubElementTree(dba);
        Logging.debug("Creating Property Set");
        this.propertySet = new PropertySet(dba);
        Logging.debug(" Creating Threshold Set");
        // The formula tree must be built first, because the threshold, collect and aggregate sets
        // are filtered by its current formula ids.
        this.thresholdSet = new ThresholdSet(dba, this.formulaTree.getCurrentFormulaIds());
        Logging.debug(" Creating Report Set");
        this.reportTree = new ReportTree(dba);
        this.collectRequests = new CollectRequestSet(dba, this.formulaTree.getCurrentFormulaIds());
        this.aggregateRequests = new AggregateRequestSet(dba, this.formulaTree.getCurrentFormulaIds());
        // No MIB repository or dynamic stat list is loaded from the database; getDynStatList
        // supplies an empty list on demand.
        this.propertyTree = new PropertyTree();
        // The property tree is built last because it links the formula, group and report trees
        // with the property set.
        this.propertyTree.buildTreeStructure(getFormulaTree(), getGroupTree(), getReportTree(), propertySet);
        Logging.timing("Finish loading model from db");

    }
    
    /**
     * Appending a dot to packName lets createDataStructures cut at the last dot and get the name
     * back unchanged, for example "core" becomes "core." and then "core" again.
     */
    public APModel(InputStream finstreamile, String packName) {
        Logging.timing("Start loading model from inputstream");
        Logging.debug("Building data model from inputstream");
        Document xmlDoc = null;
        Element rootEl = null;
        // The parser class is named by string and the false argument turns validation off.
        SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
        try {
            xmlDoc = builder.build(finstreamile);
            rootEl = xmlDoc.getRootElement();
        } catch (JDOMException e) {
            Logging.error("Reference file is not well-formed: " + packName, e);
        } catch (IOException e) {
            Logging.error("IO Exception on reference file: " + packName, e);
        }
        createDataStructures(rootEl, packName + ".");
        Logging.timing("Finish loading model from file");
    }
    
    public APModel(File file) {
        Logging.timing("Start loading model from file");
        
        this.saveFile = file;
        Logging.debug("Building data model from File");
        try {
            // If the canonical path cannot be resolved, the title stays null and loading still
            // goes on.
            this.title = file.getCanonicalPath();
        }catch(Exception e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());
        }
        Document xmlDoc = null;
        Element rootEl = null;
        SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
        Logging.info("Reading reference file " + file.getPath());
        try{
            xmlDoc = builder.build(file);
            rootEl = xmlDoc.getRootElement();
            // Called inside the try, so when parsing fails nothing is built and only saveFile and
            // the title are set.
            createDataStructures(rootEl, file.toString());
            Logging.timing("Finish loading model from file");
        }catch(JDOMException e){
            Logging.error("Reference file is not well-formed: " + file, e);
        }catch(IOException e){
            Logging.error("IO Exception on reference file: " + file, e);
        }
        
    }
    
    public APModel(String packFileName) {
        // Delegates to the File constructor, so the name is resolved against the working
        // directory.
        this(new File (packFileName));
    }
    
    /**
     * The content name needs at least one dot; the stream constructor makes sure of this by
     * appending one.
     */
    private void createDataStructures(Element rootElement, String packContentName) {
        this.rootElement = rootElement;
        packParameters = new PackParameters(rootElement);
        // Load the dynamic stat list before the other structures
        this.dynStatList = new IdMapList(rootElement);
        this.reportTree = new ReportTree(rootElement);
        Logging.timing("Report tree read complete");
        this.formulaTree = new FormulaTree(rootElement);
        Logging.timing("Formula  tree read complete");
        this.groupTree = new SubElementTree(rootElement);
        Logging.timing("SEGroup tree read complete");
        this.propertySet = new PropertySet(rootElement);
        this.collectRequests = new CollectRequestSet(rootElement);
        this.aggregateRequests = new AggregateRequestSet(rootElement);
        this.thresholdSet = new ThresholdSet(rootElement);
        // Drops everything from the last dot, then any leading path, for example "/packs/core.xml"
        // gives "/packs/core" and then "core".
        packName = packContentName.substring(0, packContentName.lastIndexOf("."));
        if (packName.indexOf(File.separatorChar) != -1)
            packName = packName.substring(packName.lastIndexOf(File.separatorChar) + 1);
        // Must come after the pack name is derived, since the repository is keyed by it.
        this.mibsRepository = new MibsRepository(packName, rootElement);
        this.propertyTree = new PropertyTree();
        // Built last, from the trees just read, as in the database constructor.
        this.propertyTree.buildTreeStructure(getFormulaTree(), getGroupTree(), getReportTree(), propertySet);
    }
    
    /**
     * Opens the target file and delegates to writeContents; if the file cannot be opened, only a
     * warning is logged and nothing is written.
     */
    private void writeAPContentFile(String fileName) {
        BufferedWriter bw = null;
        
        try {
            // When there is no separator, lastIndexOf gives -1 and the +1 keeps the whole string,
            // so "out/My.pack.xml" gives "My.pack.xml" and then "My".
            String lastPart = fileName.substring(fileName.lastIndexOf(File.separatorChar)+1);
            String name = lastPart.substring(0, lastPart.indexOf("."));
            // The derived name is used only when no pack parameters exist yet, so existing
            // parameters keep their own name.
            if (packParameters == null) {
                packParameters = new PackParameters();
                packParameters.setPackName(name);
            }
            bw = new BufferedWriter(new FileWriter(fileName));
        } catch (IOException e) {
            Logging.warning("Could not write pack to file. :" + e.getMessage());
        }
        if (bw != null)
            writeContents(bw);
    }

    private void writeContents(BufferedWriter bw)
    {
        // Pretty format with the platform line separator, so the hand-written newLines and the
        // XMLOutputter fragments use the same line endings.
        Format fmt = Format.getPrettyFormat();
        fmt.setLineSeparator(System.getProperty("line.separator"));
        XMLOutputter xmlOutput = new XMLOutputter(fmt);
        try {
            // Write the pieces.
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.newLine();
            // The root element is written as raw text, and each component then writes its own
            // fragment into it through the shared outputter.
            bw.write("<APContent>");
            // packParameters must be non-null here; writeAPContentFile creates one when it is
            // missing.
            packParameters.writeXML(xmlOutput, bw);
            bw.newLine();

            //
            // DynStatList
            //
            if (getDynStatList() != null && getDynStatList().size() > 0)
                getDynStatList().write(1, xmlOutput, bw);

            //
            // StyleSheet Names in Reports.
            //
            if (getReportTree() != null && getReportTree().getRoot() != null)
                getReportTree().writeStylesheetNames(xmlOutput, bw);

            //
            // Group Tree
            //
            if (getGroupTree() != null && getGroupTree().getRoot() != null) 
                ((ContentGroup)getGroupTree().getRoot()).writeFlatXml(xmlOutput, bw);

            //
            // Formula Tree
            //
            if (getFormulaTree() != null && getFormulaTree().getRoot() != null) 
                ((ContentGroup)getFormulaTree().getRoot()).writeFlatXml(xmlOutput, bw);

            //
            // MIBS
            //
            if (getMibsRepository() != null)
                getMibsRepository().writeXml(xmlOutput, bw);

            //
            // Report Tree
            //
            if (getReportTree() != null && getReportTree().getRoot() != null)
                ((ContentGroup)getReportTree().getRoot()).writeFlatXml(xmlOutput, bw);

            //
            // Property Set
            //
            if (getPropertySet() != null)
                getPropertySet().writeFlatXml(xmlOutput, bw);

            //
            // Collect Requests
            //
            if (getCollectRequests() != null)
                getCollectRequests().writeXml(xmlOutput, bw);

            //
            // Aggregate Requests
            //
            if (getAggregateRequests() != null)
                getAggregateRequests().writeXml(xmlOutput, bw);

            //
            // ThresholdSet
            //
            if (getThresholdSet() != null)
                getThresholdSet().writeXml(xmlOutput, bw);

            // Close out
            bw.write("</APContent>");
            bw.newLine();
            bw.flush();
            // The writer is closed here, so callers hand over ownership and must not reuse it;
            // after an IOException it is left open.
            bw.close();
        } catch (IOException ex) {
            Logging.error("Error writing save file", ex);
        }
    }

    public CollectRequestSet getCollectRequests() {
        return collectRequests;
    }
    
    public AggregateRequestSet getAggregateRequests() {
        return aggregateRequests;
    }
    
    public IdMapList getDynStatList() {
        // Lazily created as an empty list, so diff can call it on models that loaded no dynamic
        // stats.
        if (dynStatList == null) {
           dynStatList = new IdMapList(); 
        }
        return dynStatList;
    }
    
    public FormulaTree getFormulaTree() {
        return formulaTree;
    }
    
    public SubElementTree getGroupTree() {
        return groupTree;
    }
    
    public MibsRepository getMibsRepository() {
        return mibsRepository;
    }
    
    public PropertySet getPropertySet() {
        return propertySet;
    }
    
    public ReportTree getReportTree() {
        return reportTree;
    }
    
    public void setAggregateRequests(AggregateRequestSet aggregateRequests) {
        this.aggregateRequests = aggregateRequests;
    }
    
    public ThresholdSet getThresholdSet() {
        return thresholdSet;
    }
    
    public void setCollectRequests(CollectRequestSet collectRequests) {
        this.collectRequests = collectRequests;
    }
    
    public void setDynStatList(IdMapList dynStatList) {
        this.dynStatList = dynStatList;
    }
    
    public void setFormulaTree(FormulaTree formulaTree) {
        this.formulaTree = formulaTree;
    }
    
    public void setGroupTree(SubElementTree groupTree) {
        this.groupTree = groupTree;
    }
    
    public void setMibsRepository(MibsRepository mibsRepository) {
        this.mibsRepository = mibsRepository;
    }
    
    public void setPropertySet(PropertySet propertySet) {
        this.propertySet = propertySet;
    }
    
    public void setReportTree(ReportTree reportTree) {
        this.reportTree = reportTree;
    }
    
    public void setThresholdSet(ThresholdSet thresholdSet) {
        this.thresholdSet = thresholdSet;
    }
    
    public Document getXmlDoc() {
        // Runs the same serialization as saveToFile, but through an XMLDocumentWriter wrapped
        // around a new empty Document, so file output and in-memory output share one code path.
        Document doc = new Document();
        writeContents(new BufferedWriter(new XMLDocumentWriter(doc)));
        return doc;
    }
    
    public Element getRootElement() {
        return rootElement;
    }
    
    public java.lang.String getTitle() {
        return title;
    }
    
    public File getSaveFile() {
        // Defaults to AppPack.xml in the working directory; the default is stored, so later calls
        // return the same File.
        if (saveFile == null) {
            saveFile = new File("AppPack.xml");
        }
        return saveFile;
    }
    
    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }
    
    public void saveToFile() {
        this.writeAPContentFile(getSaveFile().toString());
    }
    
    public PropertyTree getPropertyTree() {
        return this.propertyTree;
    }

    public boolean isDataBase() {
        return dataBase;
    }
    
    /**
     * Returns the packParameters.
     * @return PackParameters
     */
    public PackParameters getPackParameters() {
        return packParameters;
    }
    
    /**
     * Remove the given group and all of it's decendants from the tree and
     * any other places that it might be referenced.
     * @param subElementGroup
     */
    public void removeSubElementGroup(SubElementGroup subElementGroup) {
        // Read before the node is detached, for the final log message.
        String pathName = subElementGroup.getProvisoPath();
        
        // Remove any descendants
        for (int iIndex = subElementGroup.getChildCount() - 1; iIndex >= 0; iIndex--) {
            
            TreeNode child = subElementGroup.getChildAt(iIndex);
            if (child instanceof SubElementGroup)
                removeSubElementGroup((SubElementGroup)child);
        }
        
        // Detached only after all descendant groups, so the removal works bottom-up.
        getGroupTree().removeNodeFromParent(subElementGroup);

        // remove dynamic references to this group
        getReportTree().removeDeployments(subElementGroup.getSubTreeIds());
        
        // remove any requests that use this group
        getCollectRequests().removeGroup(subElementGroup.getIndexValue());
        // Requests are matched by the group's index value, so both the collect and the aggregate
        // sets drop every request that names it.
        getAggregateRequests().removeGroup(subElementGroup.getIndexValue());
        
        Logging.debug("SubElement Group node " + pathName + " removed");
    }
    
    /**
     * Sets the packParameters.
     * @param packParameters The packParameters to set
     */
    public void setPackParameters(PackParameters packParameters) {
        this.packParameters = packParameters;
    }

    public boolean isFullyDefined()
    {
        // Delegates entirely to the pack parameters, so this needs a model that has them.
        return(packParameters.isFullyDefined());
    }

    public String getPackFileName()
    {
        // Returns the derived pack name, not the file path; null for models built from the
        // database.
        return(packName);
    }
    
    /*
     * APDiffable interface implementation 
     */
    
    /* 
     * Diff this object with another APDiffable.
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        // The argument must be an APModel; any other APDiffable throws ClassCastException here.
        APModel updateModel = (APModel)diffable;
        getDynStatList().diff(updateModel.getDynStatList(), diffModel);
        getFormulaTree().diff(updateModel.getFormulaTree(), diffModel);
        getReportTree().diff(updateModel.getReportTree(), diffModel);
        getGroupTree().diff(updateModel.getGroupTree(), diffModel);
        getCollectRequests().diff(updateModel.getCollectRequests(), diffModel);
        getThresholdSet().diff(updateModel.getThresholdSet(), diffModel);
        getPropertySet().diff(updateModel.getPropertySet(), diffModel);
        // MIBs are compared only when both models have a repository, which a database-built model
        // does not.
        if (getMibsRepository() != null && updateModel.getMibsRepository() != null)
            getMibsRepository().diff(updateModel.getMibsRepository(), diffModel);
    }

    /* 
     * Return value of whether diff candidates are equal or not.
     */
    public boolean diffEquals(APDiffable diffable) {
        // Always equal at this level, so any differences are found by the component diffs called
        // from diff.
        return true;
    }

    /* 
     * NO-OP. Don't need this level to do anything with keys.
     */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
    }

    /* 
     * No-OP. Since we don't call diffKeys there is no need to implement this
     * method.
     */
    public String getID() {
        // This level has no key of its own, so no id is returned.
        return null;
    }
}
