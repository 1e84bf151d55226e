/*
 * Validates and splits the text of a MimeType element in the constructor, which throws
 * UnsupportedContentTypeException for anything outside its accepted forms. Only text/plain,
 * text/xml and text/html are accepted bare, plus text/plain followed directly by ";charset=". The
 * results are kept in two fields that the getters return and setCharset can overwrite.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;

public class MimeType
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

  public MimeType(Element elem) throws
      UnsupportedContentTypeException, Exception
  {
    log.write("class MimeType: constructor: start",2);
    mimeType = elem;

    /*
     * determine MimeType and charset
    */
    sMimeType = null;
    sCharset = null;

    String s = null;
    if (mimeType.hasChildNodes())
    {
      log.write("class MimeType: constructor: hasChildNodes",2);
      // The first child's node value is taken as the whole type, without trimming, so the first
      // child must be text; lowercasing makes the matching below ignore case.
      s = mimeType.getFirstChild().getNodeValue();
      s = s.toLowerCase();
      
      
      sMimeType = null;

      if ((s.equals("text/plain")) ||
      (s.equals("text/xml")) ||
      (s.equals("text/html")))
      {
        sMimeType = s;
        if (s.equals("text/plain"))
        {
          // A bare text/plain gets the lowercase default charset, while xml and html leave it
          // null.
          sCharset = DEFAULT_CHARSET_PLAIN;
        }
      }
      else if (s.startsWith("text/plain;charset="))
      {
        sMimeType = "text/plain";
        // Everything after "charset=" becomes the charset, uppercased: "text/plain;charset=utf-8"
        // yields type "text/plain" and charset "UTF-8". A space before "charset" fails the prefix
        // test and is rejected below.
        String sTempCharset = s.substring(s.indexOf("charset=") + 8, s.length());
        sCharset = sTempCharset.toUpperCase();
      }
      
      //throw exception if invalid mimeType
      if (sMimeType == null)
      {
        log.write("class MimeType: constructor: invalid mimeType:" + s, 0);
        throw new UnsupportedContentTypeException("invalid mimeType:" + s);
      }

      //throw exception if xml or html and charset specified
      if ((sMimeType.equals("text/xml") || sMimeType.equals("text/html")) && (sCharset != null))
      {
        log.write("class MimeType: constructor: mimeType = text/xml or text/html and charset specified", 0);
        throw new UnsupportedContentTypeException("mimeType = text/xml or text/html and charset specified");
      }

    }
    //no mimeType specified
    else
    {
      log.write("class MimeType: constructor: no mimetype specified", 0);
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
    log.write("class MimeType: getMimeType:",2);
    return sMimeType;
  }

  /**
    * read the charset
    *
    * @return String charset
   */
  public String getCharset()
  {
    log.write("class MimeType: getCharset:",2);
    return sCharset;
  }
  
  public void setCharset(String charset)
  {
  	log.write("class MimeType: setCharset:",2);
  	sCharset = charset;
  }
}
