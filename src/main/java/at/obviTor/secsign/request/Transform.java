/*
 * Parses one XML-DSIG Transform element and accepts it only when its Algorithm attribute equals
 * the XSLT identifier exactly. For XSLT, the first child element is taken as the stylesheet and
 * copied into a standalone DOM document held in styleSheet. Any other algorithm makes the
 * constructor throw UnsupportedTransformException, and so does an XSLT transform without a child
 * element, so a constructed instance always holds a stylesheet.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents an XML-DSIG transform element.
 *
 */
public class Transform
{
  private Element transform;

  /**
   * Standalone document whose root is a deep import of the transform's first child element; it is
   * set only on the XSLT path.
   */
  public Document styleSheet;

  private String sAlgorithm;

  private Log log = Log.getInstance();
  
  private static final String ALG_XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";

  private static final String ALG_TransformImplCanonicalXML = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  private static final String ALG_TransformImplCanonicalXMLWithComments = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

  private static final String ALG_TransformImplBase64Decode = "http://www.w3.org/2000/09/xmldsig#base64";

  private static final String ALG_TransformImplXPath = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  private static final String ALG_TransformImplEnvelopedSignature = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
  
  /**
   * Creates a new Transform object.
   *
   * @param tElement transform element to parse.
   * @exception UnsupportedTransformException if transform is not supported (only XSLT transforms are supported).
   * @exception Exception if transform cannnot be parsed.
   */
  public Transform( Element tElement ) throws UnsupportedTransformException, Exception
  {
    log.write( "class Transform: constructor: start", 2 );
    
    transform = tElement;

    // DOM getAttribute returns an empty string when the attribute is missing, so a transform
    // without Algorithm falls into the unsupported branch below.
    sAlgorithm = transform.getAttribute( "Algorithm" );
    log.write( "class Transform: constructor: Algorithm:" + sAlgorithm, 2 );

    // Exact, case-sensitive comparison, unlike Transform_10, whose branches match ignoring case.
    if ( sAlgorithm.equals( ALG_XSLT ) )
    {
      if ( XMLUtils.getFirstElementNode( transform ) != null )
      {
        log.write( "class Transform: constructor: transform specified", 2 );
        
        // Importing into a fresh document gives the stylesheet its own document root apart from
        // the request DOM, and the deep import carries all of its descendants along.
        styleSheet = new DocumentImpl();
        Node stylesheet = styleSheet.importNode( XMLUtils.getFirstElementNode( transform ), true );
        styleSheet.appendChild( (Element)stylesheet ); // append template 
      }
      else
      {
      	log.write( "class Transform: constructor: no transform specified", 0 );
      	throw new UnsupportedTransformException( "no transform specified" );
      }

    }
    else
    {
      log.write( "class Transform: constructor: UnsupportedTransformException", 2 );
      
      throw new UnsupportedTransformException( "unsupported transform algorithm:" + sAlgorithm );
    }
    
    log.write( "class Transform: constructor: end", 2 );
  }

  /**
   * Returns the transform's algorithm.
   *
   * @return the transform's algorithm.
   */
  public String getAlgorithm()
  {
  	log.write( "class Transform: getAlgorithm:", 2 );
  	
    return sAlgorithm;
  }

}
