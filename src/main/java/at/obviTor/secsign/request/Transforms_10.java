/*
 * Collects every Transform element in the XML-DSIG namespace below a Transforms element into
 * Transform_10 objects and reports whether all of them are supported. Lookup is namespace-aware,
 * so any prefix bound to that namespace matches, and no limit is placed on how many transforms are
 * accepted.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents XML-DSIG transform elements contained in a transforms element.
 *
 */
public class Transforms_10
{
  private Element transforms = null;
  
  public Transform_10[] transform;
  
  private Log log = Log.getInstance();
  
  
  /**
   * Creates a new Transforms_10 object.
   *
   * @param tElement element to parse.
   * @exception Exception if element cannot be parsed.
   */
  public Transforms_10( Element tElement ) throws Exception
  {
    log.write( "class Transforms_10: constructor: start", 2 );
    
    transforms = tElement;

    transform = getTransforms( transforms );
    log.write( "class Transforms_10: constructor: end", 2 );
  }


  private Transform_10[] getTransforms( Element transforms ) throws UnsupportedTransformException, Exception
  {
    log.write( "class Supplements: getTransforms: start", 2 );
    
    Transform_10[] transformArray;

    // Returns descendants at any depth in document order; Transform_10 does not throw for unknown
    // algorithms, so such transforms are kept and flagged instead.
    NodeList transforms2nodes = transforms.getElementsByTagNameNS(
      "http://www.w3.org/2000/09/xmldsig#", "Transform" );
    transformArray = new Transform_10[ transforms2nodes.getLength() ];

    for ( int i = 0; i < transforms2nodes.getLength(); i++ )
    {
      Element child = (Element)transforms2nodes.item( i );
      transformArray[ i ] = new Transform_10( child );
    }
    
    log.write( "class Supplements: getTransforms: end", 2 );
    
    return transformArray;
  }

  
  /**
   * Stops at the first unsupported transform; an empty array yields true.
   */
  public boolean isTransformSupported()
  {
    for( int i = 0; i < this.transform.length; i++ )
    {
      if( !this.transform[ i ].isTransformSupported() )
        return false;        
    }
    
    return true;
  }
  

}
