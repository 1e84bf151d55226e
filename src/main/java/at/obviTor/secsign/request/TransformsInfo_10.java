/*
 * Parses a TransformsInfo element and judges whether it can be processed. Like TransformsInfo, it
 * works on a standalone copy carrying the in-scope namespace declarations. It locates an optional
 * dsig Transforms element and an optional FinalDataMetaInfo element, leaving each field null when
 * absent, and the request type picks the namespace prefix used for FinalDataMetaInfo.
 * isTransformsInfoSupported then combines a MIME-type allow list, which also depends on the
 * request type, with the support flags of the parsed transforms.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an XML-DSIG context for XML-DSIG transform elements.
 *
 */
public class TransformsInfo_10
{
  public Transforms_10 transforms = null;
  
  private Element transformsInfo;
  
  public FinalDataMetaInfo_10 finalDataMetaInfo;
  
  /**
   * Request type 2 selects the sl10 prefix and the three-entry MIME list; any other value selects
   * sl12 and the ten-entry list.
   */
  private int iRequestType;
  
  private Log log = Log.getInstance();

  public TransformsInfo_10( Element tiElement, int iRequestType ) 
    throws UnsupportedContentTypeException, UnsupportedTransformException, Exception
  {
    log.write( "class TransformsInfo_10: constructor: start", 2 );
    
    this.iRequestType = iRequestType;
    
    transforms = null;
    finalDataMetaInfo = null;
    
    transformsInfo = tiElement;

    Document d = new DocumentImpl();
    d.appendChild( (Element)d.importNode( transformsInfo, true ) );

    NamespaceDeclarations[] n = XMLUtils.getNamespaceOfElement( tiElement );
    Element rootElement = d.getDocumentElement(); // copy in-scope namespace declarations onto the new root
    for( int j = 0; j < n.length; j++ )
    {
      Attr a = d.createAttributeNS( "http://www.w3.org/2000/xmlns/",  n[ j ].sPrefix );
      a.setNodeValue( n[ j ].sNamespace );
      rootElement.setAttributeNode( a );
    }  

    log.write( "class TransformsInfo_10: constructor: get Transforms", 2 );
    
    // Transforms_10, unlike Transforms, does not reject unknown or multiple transforms; support is
    // decided later by isTransformsInfoSupported.
    Element transformsAsElement = XMLUtils.getElement( "//", "Transforms", d, "dsig" );
    if ( transformsAsElement != null )
    {
      transforms = new Transforms_10( transformsAsElement );
    }

    log.write( "class TransformsInfo_10: constructor: get FinalDataMetaInfo", 2 );
    
    String sNS = this.iRequestType == 2 ? "sl10" : "sl12";  
    
    Element finalDataMetaInfoAsElement = XMLUtils.getElement( "//", "FinalDataMetaInfo", d, sNS );

    if ( finalDataMetaInfoAsElement != null )
    {
      finalDataMetaInfo = new FinalDataMetaInfo_10( finalDataMetaInfoAsElement );
    }
  }


  /**
   * Expects finalDataMetaInfo to have been found, since its MIME type is read without a null
   * check; the comparison is exact and case-sensitive. Example: application/pdf passes for any
   * request type other than 2 but returns false for type 2, while text/plain passes for both.
   */
  public boolean isTransformsInfoSupported()
  {
    String sMimeType = this.finalDataMetaInfo.getMimeType();

    if( this.iRequestType == 2 )
    {
      if( !sMimeType.equals( "text/plain" )
        && !sMimeType.equals( "text/xml" )
        && !sMimeType.equals( "text/html" )) return false;
    }
    else
    {
      if( !sMimeType.equals( "text/tab-separated-values" )
        && !sMimeType.equals( "application/sgml" )
        && !sMimeType.equals( "text/sgml" )
        && !sMimeType.equals( "message/rfc822" )
        && !sMimeType.equals( "text/plain" )
        && !sMimeType.equals( "application/xml" )
        && !sMimeType.equals( "text/xml" )
        && !sMimeType.equals( "text/html" )
        && !sMimeType.equals( "application/xhtml+xml" )
        && !sMimeType.equals( "application/pdf" )) return false;
    }  
    
    // Without a Transforms element only the MIME check counts, so the result is true here.
    if( this.transforms != null )
      return this.transforms.isTransformSupported();
    else
        return true;
  }

  public boolean hasXMLDSIGTransforms()
  {
    return transforms != null;
  }
    
}
