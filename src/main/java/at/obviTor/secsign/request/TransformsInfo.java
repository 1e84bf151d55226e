/*
 * Parses a TransformsInfo element into an optional Transforms and an optional FinalDataMetaInfo.
 * The element is deep-copied into its own document with the in-scope namespace declarations
 * written onto the copy's root. Both children are then located in that copy by path search, and
 * either field stays null when its element is absent. Exceptions from the child parsers propagate,
 * so an unsupported transform or more than one transform aborts construction.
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
public class TransformsInfo
{
  private Element transformsInfo;

  public Transforms transforms;

  public FinalDataMetaInfo finalDataMetaInfo;
  
  private Log log = Log.getInstance();

  public TransformsInfo( Element tiElement ) throws UnsupportedContentTypeException, UnsupportedTransformException, Exception
  {
    log.write( "class TransformsInfo: constructor: start", 2 );
    
    transforms = null;
    finalDataMetaInfo = null;
    
    transformsInfo = tiElement;

    // The copy loses declarations made on ancestors of tiElement; writing them onto its root keeps
    // prefixes such as dsig bound in the copy that the searches below run on.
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

    log.write( "class TransformsInfo: constructor: get Transforms", 2 );
    
    Element transformsAsElement = XMLUtils.searchElement( "//dsig:Transforms", d );
    if ( transformsAsElement != null )
    {
      transforms = new Transforms( transformsAsElement );
    }

    log.write( "class TransformsInfo: constructor: get FinalDataMetaInfo", 2 );
    
    // Searched without a prefix, unlike the dsig-qualified Transforms lookup.
    Element finalDataMetaInfoAsElement = XMLUtils.searchElement( "//FinalDataMetaInfo", d );
    if ( finalDataMetaInfoAsElement != null )
    {
      finalDataMetaInfo = new FinalDataMetaInfo( finalDataMetaInfoAsElement );
    }
  }

}
