package com.elsadex.ap.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** The test packs agree with what the installer requires of them (jobs.md §9) and with its resources. */
public class SamplePacksTest {
    /** The shipped resources, read from their source: a test resource of the same name may shadow them. */
    private static final File RESOURCES = new File("src/main/resources");

    @Test
    public void stylesheetDefinitionsAreValidAgainstTheirSchema() throws Exception {
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new File(RESOURCES, "StylesheetDefinitions.xsd"))
                .newValidator()
                .validate(new StreamSource(new File(RESOURCES, "StylesheetDefinitions.xml")));
    }

    @Test
    public void sampleRowsMatchTheirCompanions() throws Exception {
        Element pack = new SAXBuilder().build(SamplePacks.folder("Sample.ap")).getRootElement();

        // REP_MIBS: STR_PATH is an entry of SampleMibs.zip and INT_FILE_SIZE its exact size
        for (Iterator it = pack.getChildren("REP_MIBS").iterator(); it.hasNext(); ) {
            Element mib = (Element) it.next();
            File file = new File(SamplePacks.folder("SampleMibs"), mib.getChildTextTrim("STR_PATH"));
            assertEquals(file.toString(), file.length(), Long.parseLong(mib.getChildTextTrim("INT_FILE_SIZE")));
        }

        // every reporter's style sheet is defined, and is uploaded from the style sheet zip
        Set defined = new HashSet();
        Element definitions = new SAXBuilder().build(new File(RESOURCES, "StylesheetDefinitions.xml")).getRootElement();
        for (Iterator it = definitions.getChildren().iterator(); it.hasNext(); ) {
            defined.add(((Element) it.next()).getAttributeValue("Name"));
        }
        for (Iterator it = pack.getChildren("APP_DESC").iterator(); it.hasNext(); ) {
            String styleSheet = ((Element) it.next()).getChildTextTrim("STR_URL");
            assertTrue(styleSheet, defined.contains(styleSheet));
            assertTrue(styleSheet, new File(SamplePacks.folder("APSyleSheets"), "APStyleSheets/" + styleSheet + ".meta").isFile());
        }

        // zips unzipped into $PVMHOME must hold no directory entries
        for (String folder : new String[] {"Sample", "APSyleSheets", "SampleMibs"}) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(SamplePacks.zip(SamplePacks.folder(folder))))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    assertFalse(entry.getName(), entry.isDirectory());
                }
            }
        }
    }
}
