/*
 * Reads an input-data meta-info element by scanning its direct child elements once in the
 * constructor: a MimeType child is parsed into a MimeType object and every other child element is
 * kept in an array. The three IDataMetaInfo methods all delegate to that MimeType, so they need
 * one to have been found.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InputDataMetaInfo implements IDataMetaInfo
{
  //mandatory
  private Element inputDataMetaInfo = null;
  private MimeType mimeType = null;

  //optional
  private int otherCount = 0;
  private Element[] other = null;

  /*
   * modules
  */
 private Log log = Log.getInstance();

  public InputDataMetaInfo(Element elem) throws
   UnsupportedContentTypeException, Exception
  {
    inputDataMetaInfo = elem;

    otherCount = 0;

    //search for tags
    for (Node node=elem.getFirstChild();node!=null;node=node.getNextSibling())
    {
      //element
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        //found MimeType
        if (node.getLocalName().equals("MimeType"))
        {
          log.write("class InputDataMetaInfo: constructor: found MimeType",2);
          // A later MimeType sibling replaces an earlier one, so only the last is kept.
          mimeType = new MimeType((Element) node);
        }
        else
        //found other
        {
          log.write("class InputDataMetaInfo: constructor: found Others",2);
          Element[] extension = null;
          if (otherCount > 0)
          {
            extension =  new Element[otherCount];
            System.arraycopy(other, 0, extension, 0, other.length);
          }
          // Grows the array by exactly one per extra element: with two held, they are copied to a
          // temporary of length 2, a length-3 array is made, the two are copied back and the new
          // node is stored at index 2.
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
    log.write("class InputDataMetaInfo: constructor: end",2);
  }

  @Override
  public String getMimeType()
  {
    log.write("class InputDataMetaInfo: getMimeType:",2);
    return mimeType.getMimeType();
  }

  @Override
  public String getCharset()
  {
    log.write("class InputDataMetaInfo: getCharset:",2);
    return mimeType.getCharset();
  }

  @Override
  public void setCharset(String s)
  {
    log.write("class InputDataMetaInfo: setCharset:",2);
    mimeType.setCharset(s);
  }

}
