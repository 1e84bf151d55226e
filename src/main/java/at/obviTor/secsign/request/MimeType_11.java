/*
 * Validates and splits the text of a MimeType element against a list of ten accepted types,
 * throwing UnsupportedContentTypeException on anything else. Five text-like types (text/plain,
 * text/tab-separated-values, application/sgml, text/sgml, message/rfc822) get a default charset
 * when bare and may carry a ";charset=" suffix. The xml, xhtml, html and pdf types are accepted
 * bare only. The parsed type and charset live in two fields read by the getters and overwritable
 * by setCharset.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;

public class MimeType_11
{

  private Element mimeType = null;
  private String sMimeType = null;
  private String sCharset = null;

  //Settings: default charset
  public static final String DEFAULT_CHARSET_PLAIN = "iso-8859-1";

  /*
   * modules
  */
 private Log log = Log.getInstance();

  public MimeType_11(Element elem) throws
      UnsupportedContentTypeException, Exception
  {
    log.write("class MimeType_11: constructor: start",2);
    mimeType = elem;

    /*
     * determine MimeType and charset
    */
    sMimeType = null;
    sCharset = null;

    String s = null;
    if (mimeType.hasChildNodes())
    {
      log.write("class MimeType_11: constructor: hasChildNodes",2);
      // The first child's value is the whole type, untrimmed and lowercased, so the element's
      // first child must be a text node.
      s = mimeType.getFirstChild().getNodeValue();
      s = s.toLowerCase();
      
      
      sMimeType = null;

      if ((s.equals("text/plain")) ||
      (s.equals("text/xml")) ||
      (s.equals("text/html")) ||
      (s.equals("text/tab-separated-values")) ||
      (s.equals("application/sgml")) ||
      (s.equals("text/sgml")) ||
      (s.equals("message/rfc822")) ||
      (s.equals("application/xml")) ||
      (s.equals("application/xhtml+xml")) ||
      (s.equals("application/pdf")))
      {
        sMimeType = s;
        // Only these five bare types get the default charset; the xml, html and pdf types keep a
        // null charset.
        if ((s.equals("text/plain")) ||
        (s.equals("text/tab-separated-values")) ||
        (s.equals("application/sgml")) ||
        (s.equals("text/sgml")) ||
        (s.equals("message/rfc822")))
        {
          sCharset = DEFAULT_CHARSET_PLAIN;
        }
      }
      else if ((s.startsWith("text/plain;charset=")) ||
      (s.startsWith("text/tab-separated-values;charset=")) ||
      (s.startsWith("application/sgml;charset=")) ||
      (s.startsWith("text/sgml;charset=")) ||
      (s.startsWith("message/rfc822;charset=")))
      {
        // The type is the part before the first semicolon and the charset is the uppercased rest
        // after "charset=": "text/sgml;charset=utf-8" gives "text/sgml" and "UTF-8".
        sMimeType = s.substring(0, s.indexOf(";"));
        String sTempCharset = s.substring(s.indexOf("charset=") + 8, s.length());
        sCharset = sTempCharset.toUpperCase();
      }
       
      //throw exception if invalid mimeType
      if (sMimeType == null)
      {
        log.write("class MimeType_11: constructor: invalid mimeType:" + s, 0);
        throw new UnsupportedContentTypeException("invalid mimeType:" + s);
      }

      //throw exception if (application/xml or application/xhtml+xml or text/xml or text/html) and charset specified
      if ((sMimeType.equals("text/xml") || sMimeType.equals("application/xml") || sMimeType.equals("text/html") || sMimeType.equals("application/xhtml+xml"))
       && (sCharset != null))
      {
        log.write("class MimeType_11: constructor: mimeType=" + sMimeType + " and charset specified", 0);
        throw new UnsupportedContentTypeException("mimeType=" + sMimeType + " and charset specified");
      }

    }
    //no mimeType specified
    else
    {
      log.write("class MimeType_11: constructor: no mimetype specified", 0);
      throw new UnsupportedContentTypeException("no mimetype specified");
    }
  }

  /**
    * read the mimetype
    *
    * @return String mimetype
   */
  public String getMimeType()
  {
    log.write("class MimeType_11: getMimeType:",2);
    return sMimeType;
  }

  /**
    * read the charset
    *
    * @return String charset
   */
  public String getCharset()
  {
    log.write("class MimeType_11: getCharset:",2);
    return sCharset;
  }
  
  public void setCharset(String charset)
  {
  	log.write("class MimeType_11: setCharset:",2);
  	sCharset = charset;
  }
}
