/*
 * Parses a meta-info element by walking its direct children once. MimeType and Description
 * children become parsed objects, and any other child element is appended to an array that grows
 * by one slot per element. The getters and setCharset forward to the parsed MimeType, which is the
 * only source for mime type and charset here; the stored Description and extra elements are not
 * read by any method in this class.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaInfo
{
  //mandatory
  private Element metaInfo = null;
  private MimeType mimeType = null;

  //optional
  private Description description = null;
  private int otherCount = 0;
  private Element[] other = null;

  /*
   * modules
  */
 private Log log = Log.getInstance();

 /**
  * Creates new instance of MetaInfo
  */

  public MetaInfo(Element elem) throws
   UnsupportedContentTypeException, Exception
  {
    log.write("class MetaInfo: constructor: start",2);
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
          log.write("class MetaInfo: constructor: found MimeType",2);
          // Children are matched by local name only, so the namespace prefix does not matter; a
          // repeated MimeType overwrites the earlier one.
          mimeType = new MimeType((Element) node);
        }
        else if (s.equals("Description"))
        {
          log.write("class MetaInfo: constructor: found Description",2);
          description = new Description((Element) node);
        }
        else
        //found other
        {
          log.write("class MetaInfo: constructor: found Others",2);
          Element[] extension = null;
          if (otherCount > 0)
          {
            extension =  new Element[otherCount];
            System.arraycopy(other, 0, extension, 0, other.length);
          }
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
    log.write("class MetaInfo: constructor: end",2);
  }

  public String getMimeType()
  {
    log.write("class MetaInfo: getMimeType:",2);
    return mimeType.getMimeType();
  }

  public String getCharset()
  {
    log.write("class MetaInfo: getCharset:",2);
    return mimeType.getCharset();
  }

  /**
   * Changes the charset on the MimeType object without re-running its validity checks.
   */
  public void setCharset(String s)
  {
    log.write("class MetaInfo: setCharset:",2);
    mimeType.setCharset(s);
  }



}
