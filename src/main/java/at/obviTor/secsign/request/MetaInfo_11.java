/*
 * Parses a meta-info element using the wider MimeType_11 list of types and also exposes the
 * description. The constructor scans direct children by local name. MimeType and Description are
 * parsed into objects, with the last one of each winning on repeats, and every other child element
 * goes into an array enlarged by one slot per element. Mime type and charset calls go to
 * MimeType_11 and need a MimeType child to have been present.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaInfo_11
{
  //mandatory
  private Element metaInfo = null;
  private MimeType_11 mimeType = null;

  //optional
  private Description description = null;
  private int otherCount = 0;
  private Element[] other = null;

  /*
   * modules
  */
 private Log log = Log.getInstance();

  public MetaInfo_11(Element elem) throws
   UnsupportedContentTypeException, Exception
  {
    log.write("class MetaInfo_11: constructor: start",2);
    metaInfo = elem;

    otherCount = 0;

    //search for sub tags
    for (Node node=elem.getFirstChild();node!=null;node=node.getNextSibling())
    {
      //is element?
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String s = node.getLocalName();
        //found MimeType
        if (s.equals("MimeType"))
        {
          log.write("class MetaInfo_11: constructor: found MimeType",2);
          mimeType = new MimeType_11((Element) node);
        }
        else if (s.equals("Description"))
        {
          log.write("class MetaInfo_11: constructor: found Description",2);
          description = new Description((Element) node);
        }
        else
        //found other
        {
          log.write("class MetaInfo_11: constructor: found Others",2);
          Element[] extension = null;
          if (otherCount > 0)
          {
            extension =  new Element[otherCount];
            System.arraycopy(other, 0, extension, 0, other.length);
          }
          // Each extra element costs a full copy of the array: the old content goes to a
          // temporary, a one-larger array is allocated and refilled, and the new node takes the
          // last slot.
          other = new Element[otherCount+1];
          if (extension != null)
          {
            System.arraycopy(extension, 0, other, 0, extension.length);
          }
          other[otherCount] = (Element)node;
          otherCount++;
        }
      }
    }
    log.write("class MetaInfo_11: constructor: end",2);
  }

  public String getMimeType()
  {
    log.write("class MetaInfo_11: getMimeType:",2);
    return mimeType.getMimeType();
  }

  public String getDescription()
  {
    log.write("class MetaInfo_11: getDescription:",2);
    // Description is optional, so null here means the element had no Description child.
    if (description != null)
    {
      return description.getDescription();
    }
    else
    {
      return null;
    }
  }

  public String getCharset()
  {
    log.write("class MetaInfo_11: getCharset:",2);
    return mimeType.getCharset();
  }

  public void setCharset(String s)
  {
    log.write("class MetaInfo_11: setCharset:",2);
    mimeType.setCharset(s);
  }

}
