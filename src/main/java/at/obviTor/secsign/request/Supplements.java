/*
 * Builds one Supplement for each Supplement element below a Supplements element, in document
 * order. getElementsByTagName matches the exact tag name, so a prefixed sl:Supplement is not
 * picked up. The array is empty when none match, and an exception from any single Supplement
 * aborts the whole constructor.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**********************************************************
  Will perform processing a Supplements element.
 **********************************************************/
public class Supplements
{
  private Element           supplements = null;
  public Supplement[]       supplement = null;
  private Log             log = Log.getInstance();

  public Supplements(Element supplements) throws Exception
  {
    log.write("class Supplements: constructor:",2);
    this.supplements = supplements;
    supplement = getObjectInfo(this.supplements);
  }

  private Supplement[] getObjectInfo(Element supplements) throws Exception
  {
    log.write("class Supplements: getObjectInfo: start",2);
    Supplement[]  supplements_array = null;
    NodeList   results = supplements.getElementsByTagName("Supplement");
    supplements_array = new Supplement[results.getLength()];

    Element         supplement;

    for (int i = 0; i < results.getLength(); i++)
    {
      supplement = (Element)results.item(i);
      supplements_array[i] = new Supplement(supplement);
    }
    log.write("class Supplements: getObjectInfo: end",2);
    return supplements_array;  
  }
}
