/*
 * Reads a Supplement element by deep-copying it into its own document and re-declaring the
 * namespaces reported for the original on the copy's root. It then wraps the first DataObject
 * found anywhere in that copy. dataObject stays null when no such element exists.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**********************************************************
  Will perform processing a Supplement element.
 **********************************************************/
public class Supplement
{

  private Element            supplement = null;
  public DataObject          dataObject = null;
  private Log             log = Log.getInstance();

  public Supplement(Element supplement) throws Exception
  {
    log.write("class Supplement: constructor: start",2);
    this.supplement = supplement;
    // Working on a separate document keeps the search below inside this one Supplement rather than
    // the whole request.
    Document doc = new DocumentImpl();
    doc.appendChild((Element)doc.importNode(this.supplement,
                                                      true));

    NamespaceDeclarations[] nSps
        = XMLUtils.getNamespaceOfElement(supplement);


    //add namespace to subtree
    Element docRoot = doc.getDocumentElement();
    Attr nSpAttr;
    for (int i = 0; i < nSps.length; i++)
    {
      nSpAttr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/",
        nSps[i].sPrefix);
      nSpAttr.setNodeValue(nSps[i].sNamespace);
      docRoot.setAttributeNode(nSpAttr);
    }

    // The path has no prefix and matches the first DataObject at any depth; any later ones are
    // ignored.
    Element dataObject_element = XMLUtils.searchElement("//DataObject", doc);

    if (dataObject_element != null)
    {
      dataObject = new DataObject(dataObject_element);
    }
    log.write("class Supplement: constructor: end",2);
  }
}
