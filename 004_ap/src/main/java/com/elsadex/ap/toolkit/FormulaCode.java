/*
 * Parses one formula's text into a list of code lines, plus input bindings when the text is XML
 * starting with "<formula". The constructor keeps the raw text and then calls parseCme or
 * parseSnmp, and each of those sets the numeric type and genericId. The other methods read the
 * parsed lines. prettyPrint joins them, getPropertyNames pulls names out of INDEX lines,
 * equalsContent reports line changes to DiffWriter, and diff reports unmatched lines to a
 * DiffModel. changeText rewrites only the raw text, so the parsed lines keep the text given to the
 * constructor.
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

class FormulaCode
  implements Cloneable, APDiffable
{
  /**
   * Taken from the root's genericId attribute for CME text, or from a DEF SAVEALIAS line for other
   * text; it stays null when neither is present.
   */
  private String genericId;
  /**
   * Holds one entry per line of non-XML text, or the trimmed text of each source element for CME
   * text.
   */
  private ArrayList theCode;
  /**
   * Only parseCme creates this list; for non-XML text it stays null, so getInputIds and
   * getInputsAsString need CME text.
   */
  private ArrayList inputBindings;
  /**
   * Raw text, which changeText can replace; equalsContent searches it for whole lines.
   */
  private String str_data;
  /**
   * Starts at 1 for non-XML text and is overwritten by each later matching line, so the last match
   * wins; CME text gives 3.
   */
  public int type;

  /**
   * The owning formula, which supplies the name and ID used in diff reports.
   */
  private final Formula formula;



  public FormulaCode(String theText, Formula formula)
  {
    str_data = theText;
    this.formula = formula;

    theCode = new ArrayList();

    if (theText.startsWith("<formula"))
      parseCme(theText);
    else
      parseSnmp(theText);
  }

  public Object clone()
      throws CloneNotSupportedException
  {
    FormulaCode fc;
    ArrayList bindCopy;
    InputBinding ib;

    // super.clone is shallow, so the copy shares theCode with the original; only the input
    // bindings are copied one by one.
    fc = (FormulaCode) super.clone();

    if (inputBindings != null)
    {
      bindCopy = new ArrayList();
      for (int i=0;  i < inputBindings.size();  i++)
      {
        ib = (InputBinding) inputBindings.get(i);
        bindCopy.add(ib.clone());
      }
      fc.inputBindings = bindCopy;
    }

    return fc;
  }

  public String getRawText()
  {
    return str_data;
  }

  public String prettyPrint()
  {
    return prettyPrint(true);
  }

  public String prettyPrint(boolean tag)
  {
    StringBuffer sb = new StringBuffer();
    int n;

    // An empty code list returns this marker without the "Code: " tag.
    if (theCode.isEmpty())
      return "<Null>";

    n = theCode.size();
    if (tag)
      sb.append("Code: ");

    for (int i = 0;  i < n;  i++)
    {
      sb.append((String) theCode.get(i));
      // The six spaces line continuation lines up under the text that follows the six-character
      // "Code: " tag.
      if (i < n - 1)
        sb.append("\n      ");
    }

    return sb.toString();
  }

  public ArrayList getInputBindings()
  {
    return (inputBindings);
  }

  public ArrayList getInputIds()
  {
    ArrayList idList = new ArrayList();

    InputBinding ib;
    for (int i=0;  i < inputBindings.size();  i++)
    {
      ib = (InputBinding) inputBindings.get(i);
      idList.add(ib.getId());
    }

    return (idList);
  }

  public String getGenericId()
  {
    return(genericId);
  }

  public ArrayList getPropertyNames()
  {
    Set propNames = new HashSet();
    int j, k;
    String line;
    String[] sections;
    String[] properties;

    for (int i=0;  i < theCode.size();  i++)
    {
      line = theCode.get(i).toString();
      // Uses the same test as parseSnmp's type 2 check. For example, X INDEX
      // "ifDescr<1>ifSpeed||foo||sysName" strips to ifDescr<1>ifSpeed||foo||sysName. Sections 0
      // and 2 are then split on angle-bracket tags, which yields ifDescr and ifSpeed, while
      // sysName is excluded.
      if (line.toUpperCase().indexOf(" INDEX ") > 0  &&  line.indexOf("||") > 0)
      {
        // Strip off front and back of expression
        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        sections = line.split("\\|\\|");

        for (j=0;  j < sections.length;  j++)
        {
          if (j == 0  ||  j == 2)
          {
            // Here's where we extract the property names as we see them
            properties = sections[j].split("<[^>]+>");
            for (k=0;  k < properties.length;  k++)
            {
              if (properties[k] != null  &&  properties[k].length() > 0)
              {
                String propName = properties[k];
                if (propName.equals("ipAddress")   ||
                    propName.equals("rCommunity")  ||
                    propName.equals("sysName")     ||
                    propName.equals("sysDescr")    ||
                    propName.equals("ifNumber")    ||
                    propName.equals("physAddress") ||
                    propName.equals("name"))
                {} // do nothing, these propNames are dynamically generated in a plugletPack.
                else
                {
                  propNames.add(propName);
                }
              }
            }
          }
        }
      }
    }

    // The HashSet drops duplicate names and does not keep their order.
    return new ArrayList(propNames);
  }

  public String getInputsAsString()
  {
    InputBinding ib;

    StringBuffer sb = new StringBuffer();
    for (int i=0;  i < inputBindings.size();  i++)
    {
      ib = (InputBinding) inputBindings.get(i);

      // Builds text such as "cpu (12), mem (13)".
      sb.append(ib.getName());
      sb.append(" (");
      sb.append(ib.getId());
      sb.append(")");

      if (i < inputBindings.size()-1)
        sb.append(", ");
    }

    return sb.toString();
  }


  public boolean equalsContent(FormulaCode updated)
  {
    String refLine, updLine;
    boolean theSame;

    theSame = true;

    ArrayList updatedCode = updated.theCode;
    if (theCode.size() == updatedCode.size())
    {
      for (int i=0;  i < theCode.size();  i++)
      {
        refLine = (String) theCode.get(i);
        updLine = (String) updatedCode.get(i);

        if (!refLine.equals(updLine))
        {
          theSame = false;
          // Line numbers given to DiffWriter are 1-based.
          DiffWriter.lineChanged(i + 1, refLine, updLine);
        }
      }
    }
    else
    {
      theSame = false;
      // When the sizes differ, lines are not compared by position. Each line of the longer list is
      // looked up as a substring of the other side's raw text, and only that one direction is
      // reported.
      if (theCode.size() > updatedCode.size())
      {
        for (int i=0;  i < theCode.size();  i++)
        {
          refLine = (String) theCode.get(i);
          if (updated.str_data.indexOf(refLine) == -1)
            DiffWriter.lineRemoved(i + 1, refLine);
        }
      }
      else
      {
        for (int i=0;  i < updatedCode.size();  i++)
        {
          refLine = (String) updatedCode.get(i);
          if (str_data.indexOf(refLine) == -1)
            DiffWriter.lineInserted(i + 1, refLine);
        }
      }
    }

    return theSame;
  }

  private void parseSnmp(String theText)
  {
    int inx;
    BufferedReader br;
    String str;

    type = 1;

    br = new BufferedReader(new StringReader(theText));
    try
    {
      str = br.readLine();
      while (str != null)
      {
        theCode.add(str);
        str = br.readLine();
      }
    }
    catch (IOException ex)
    {
      Logging.error("Internal read error ", ex);
    }

    for (int i = 0;  i < theCode.size();  i++)
    {
      str = ((String) theCode.get(i)).toUpperCase();
      // Lines are checked in order against upper-cased text, and each line takes at most one
      // branch.
      if (str.equals("#GENERIC METRIC"))
        type = 6;
      else if (str.startsWith("DEF SAVEALIAS"))
      {
        String raw = (String) theCode.get(i);
        inx = raw.indexOf(";");
        if (inx < 0)
          inx = raw.length();
        // Skips the 14-character "DEF SAVEALIAS " prefix and cuts the original-case line at the
        // first ";". For example, "DEF SAVEALIAS myId;x" gives "myId". A bare "DEF SAVEALIAS"
        // gives an empty string, because min(14, 13) is 13.
        genericId = raw.substring(Math.min(14, inx), inx);
      }
      else if (str.indexOf(" INDEX ") > 0  &&  str.indexOf("||") > 0)
        type = 2;
      else if (str.startsWith("STAT("))
        type = 8;
    }
  }

  private void parseCme(String theText)
  {
    Document doc = null;
    SAXBuilder builder = new SAXBuilder();
    Element el;
    String str;

    // Formula text must not pull in external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    // Type and the empty binding list are set before parsing, so they hold even when the text
    // fails to parse.
    type = 3;
    inputBindings = new ArrayList();

    try
    {
      doc = builder.build(new StringReader(theText));
    }
    catch (JDOMException e)
    {
      Logging.error("CME formula is not well-formed: " + theText);
    }
    catch (IOException e)
    {
      Logging.error("IO Exception on CME formula: " + theText);
    }

    // After a parse failure, theCode stays empty and genericId stays null.
    if (doc == null)
      return;

    el = doc.getRootElement();
    genericId = el.getAttributeValue("genericId");

    // Only direct children of the root are examined.
    List fields = el.getChildren();
    for (Iterator it = fields.iterator();  it.hasNext();)
    {
      el = (Element) it.next();
      String elName = el.getName();

      if (elName.equals("source"))
      {
        str = el.getTextTrim();
        theCode.add(str);
      }
      else if (elName.equals("inputBinding"))
      {
        InputBinding ib = new InputBinding(el.getAttributeValue("metricId"),
                                           el.getAttributeValue("localName"),
                                           el.getAttributeValue("type"));
        inputBindings.add(ib);
      }
      else if (elName.equals("test")  ||
               elName.equals("unboundVariable"))
      {
        // Nothing to do for these constructs
      }
      else
      {
        Logging.debug("Write the code for CME construct " + elName);
      }
    }

  }

  public void changeText(String oldStr, String newStr)
  {
    String newText;

    // replaceAll treats oldStr as a regular expression and newStr as a replacement pattern, so
    // characters such as "$" or "\" are special. If the text does not change, only a warning is
    // logged.
    newText = str_data.replaceAll(oldStr, newStr);
    if (newText.equals(str_data))
      Logging.warning("FormulaCode::changeText: cannot change "+oldStr+" to "+newStr+" in "+str_data);
    else
      str_data = newText;
  }


  /**
   * Holds the metricId, localName and type attributes of one inputBinding element; any of them is
   * null when the attribute is absent.
   */
  class InputBinding
    implements Cloneable
  {
    private String id;
    private String name;
    private String type;

    public InputBinding(String anId, String aName, String aType)
    {
      id = anId;
      name = aName;
      type = aType;
    }

    public String getId()
    {
      return id;
    }

    public String getName()
    {
      return name;
    }

    public String getType()
    {
      return type;
    }

    public void setId(String aValue)
    {
      id = aValue;
    }

    /**
     * A shallow clone is enough because every field is a String.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
      return super.clone();
    }

  }


  public String toString()
  {
    return "Formula Code";
  }

  public String getName()
  {
    return "Formula Code for:" + formula.getName();
  }

  public String getID()
  {
    return formula.getID();
  }

  /**
   * Always false, so a container never treats two formula codes as the same keyed element.
   */
  public boolean diffEquals(APDiffable diffable)
  {
    return false;
  }

  public void diffKeys(APDiffable diffable, DiffModel diffModel)
  {
  }

  /**
   * Cancels identical lines pairwise, with each line matched at most once and order ignored, and
   * then reports whatever is left on each side. For example, mine [a, b, b] against theirs [b, c]
   * leaves [a, b] and [c], giving "a\nb\n" and "c\n".
   */
  public void diff(APDiffable diffable, DiffModel diffModel)
  {
    boolean found;
    String myNode;
    String compNode;

    FormulaCode compCode = (FormulaCode) diffable;

    List myList = new ArrayList(theCode);
    List compList = new ArrayList(compCode.getCodeList());

    for (Iterator myIterator = myList.iterator(); myIterator.hasNext();)
    {
      myNode = myIterator.next().toString();

      found = false;
      for (Iterator compIterator = compList.iterator(); (compIterator.hasNext()) && (!found);)
      {
        compNode = compIterator.next().toString();
        if (myNode.compareTo(compNode) == 0)
        {
          // identical line on both sides, drop it from both lists
          myIterator.remove();
          compIterator.remove();
          found = true;
        }
      }
    }

    String srcValue = "";
    for (Iterator myIterator = myList.iterator(); myIterator.hasNext();)
    {
      srcValue = srcValue + myIterator.next().toString() + "\n";
    }

    String compValue = "";
    for (Iterator compIterator = compList.iterator(); compIterator.hasNext();)
    {
      compValue = compValue + compIterator.next().toString() + "\n";
    }

    // Only one difference is reported, and only when some line is left unmatched on either side.
    if (srcValue.length() > 0 || compValue.length() > 0)
      diffModel.diffNonKeyValue("formula Code(parital)", formula, srcValue,
                                compCode.formula, compValue );
  }

  /**
   * Returns the live list; diff copies it before removing entries.
   */
  private Collection getCodeList()
  {
    return theCode;
  }
}
