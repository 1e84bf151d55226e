/*
 * Walks only the direct element children of a Supplement and keeps the MetaInfo and Content
 * elements it finds, matching them by local name so any namespace prefix is accepted. Text and
 * comment nodes are skipped, a later element with the same name replaces an earlier one, and a
 * field stays null when its element is absent.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**********************************************************
  Will perform processing a Supplement element.
 **********************************************************/
public class Supplement_10
{

  private Element            supplement = null;
  private MetaInfo metaInfo = null;
  public DataObject_10          dataObject = null;
  private Log             log = Log.getInstance();
  
  public Supplement_10(Element supplement) throws Exception
  {
    log.write("class Supplement_10: constructor: start",2);
    this.supplement = supplement;
    Node child = supplement.getFirstChild();
    while (child != null)
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        String nodeName = child.getLocalName();
        if (nodeName.equals("MetaInfo"))
        {
          //get MetaInfo
          log.write("class Supplement: constructor: found MetaInfo",2);
          metaInfo = new MetaInfo((Element)child);  
        }
        else if (nodeName.equals("Content"))
        {
          //get DataObject
          log.write("class Supplement: constructor: found Content",2);
          dataObject = new DataObject_10((Element)child);
        }
      }
      child = child.getNextSibling();
    }
  }
}
