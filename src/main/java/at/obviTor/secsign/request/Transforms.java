/*
 * Parses a Transforms element into Transform objects and accepts at most one of them. The
 * constructor collects every descendant whose qualified name is literally dsig:Transform and
 * builds a Transform for each, which throws for anything but an XSLT transform. It then throws if
 * more than one was found. Zero transforms leaves an empty array without error.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents XML-DSIG transform elements contained in a transforms element.
 *
 */
public class Transforms
{
  private Element transforms = null;

  public Transform[] transform;

  private Log log = Log.getInstance();

  /**
   * Creates a new Transforms object.
   *
   * @param tElement element to parse.
   * @exception Exception if element cannot be parsed.
   */
  public Transforms( Element tElement ) throws Exception
  {
    log.write( "class Transforms: constructor: start", 2 );
    
    transforms = tElement;

    Document d = new DocumentImpl();
    d.appendChild( (Element)d.importNode( transforms, true ) );

    NamespaceDeclarations[] n = XMLUtils.getNamespaceOfElement( tElement );
    Element rootElement = d.getDocumentElement(); // copy in-scope namespace declarations onto the new root
    for( int j = 0; j < n.length; j++ )
    {
      Attr a = d.createAttributeNS( "http://www.w3.org/2000/xmlns/",  n[ j ].sPrefix );
      a.setNodeValue( n[ j ].sNamespace );
      rootElement.setAttributeNode( a );
    }  

    transform = getTransforms( transforms );

    // Checked only after every Transform was constructed, so an unsupported algorithm surfaces as
    // UnsupportedTransformException before a count error would.
    if ( transform.length > 1 )
    {
      log.write( "class Transforms: constructor: more than one transform specified", 0 );
      
      throw new Exception( "Mehrere Transformationen wurden angegeben. Es wird nur eine Transformation unterstützt." );
    }
    
    log.write( "class Transforms: constructor: end", 2 );
  }

  private Transform[] getTransforms( Element transforms ) throws UnsupportedTransformException, Exception
  {
    log.write( "class Supplements: getTransforms: start", 2 );
    
    Transform[] transformArray;

    // Matches by qualified name without namespace awareness, so a Transform under a prefix other
    // than dsig is not found; descendants at any depth come back in document order.
    NodeList transforms2nodes = transforms.getElementsByTagName( "dsig:Transform" );
    transformArray = new Transform[ transforms2nodes.getLength() ];

    for ( int i = 0; i < transforms2nodes.getLength(); i++ )
    {
      Element child = (Element)transforms2nodes.item( i );
      transformArray[ i ] = new Transform( child );
    }
    
    log.write( "class Supplements: getTransforms: end", 2 );
    
    return transformArray;
  }

}
