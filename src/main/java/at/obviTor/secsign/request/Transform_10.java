/*
 * Parses one XML-DSIG Transform element without rejecting it. The constructor records whether the
 * Algorithm URI appears in a fixed list of accepted identifiers. For four algorithm families it
 * also extracts the element or text that carries the transform's parameters. XSLT yields the
 * stylesheet element; XPath and XPath filter 2 yield the expression text plus the namespace
 * declarations in scope at the chosen element; the two exclusive canonicalization variants keep
 * the transform element and its character data. Callers must check isTransformSupported
 * themselves, since an unknown algorithm leaves that flag false and both parameter fields null.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.DOMUtils;

import org.w3c.dom.Element;

/**
 * This class represents an XML-DSIG transform element.
 *
 */
public class Transform_10
{
  /**
   * Set only when sAlgorithm matches an ALG_SUPPORTED entry exactly, including case.
   */
  private boolean bTransformsSupported = false;
  
  /**
   * Element holding the transform's parameters; it stays null for listed algorithms without a
   * branch below, such as base64 or enveloped-signature.
   */
  public Element eTransformation = null;
  
  public String sTransformation = null;

  /**
   * Membership here decides isTransformSupported, but listing an identifier does not make the
   * constructor extract parameters for it.
   */
  private String[] ALG_SUPPORTED = {
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
    "http://www.w3.org/2001/10/xml-exc-c14n#",
    "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
    "http://www.w3.org/2000/09/xmldsig#base64",
    "http://www.w3.org/TR/1999/REC-xpath-19991116",
    "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
    "http://www.w3.org/TR/1999/REC-xslt-19991116",
    "http://www.w3.org/2002/06/xmldsig-filter2"
  };
  
  private Element transform;

  private String sAlgorithm;
  
  private NamespaceDeclarations[] namespaceDecls;

  private Log log = Log.getInstance();

  private static final String ALG_CANONICALIZATION_METHOD_ALGORITHM_EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
  
  private static final String ALG_CANONICALIZATION_METHOD_ALGORITHM_WITHCOMMENTS_EXC = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
  
  private static final String ALG_XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";

  private static final String ALG_TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  private static final String ALG_TRANSFORM_EXCLUSIVE_XPATH = "http://www.w3.org/2002/06/xmldsig-filter2";
  
  /**
   * Creates a new Transform_10 object.
   *
   * @param tElement transform element to parse.
   * @exception UnsupportedTransformException if transform is not supported.
   * @exception Exception if transform cannnot be parsed.
   */
  public Transform_10( Element tElement ) throws UnsupportedTransformException, Exception
  {
    log.write( "class Transform_10: constructor: start", 2 );
       
    transform = tElement;

    sAlgorithm = transform.getAttribute( "Algorithm" );
    log.write( "class Transform_10: constructor: Algorithm:" + sAlgorithm, 2 );

    // Case-sensitive match, while the branches below use equalsIgnoreCase, so an identifier
    // differing only in case gets its parameters extracted yet is reported as unsupported.
    for( int i = 0; i < this.ALG_SUPPORTED.length; i++ )
    {
      if( sAlgorithm.equals( this.ALG_SUPPORTED[ i ] ))
      {
        this.bTransformsSupported = true;
        break;
      }
    }
      
    if( sAlgorithm.equalsIgnoreCase( this.ALG_XSLT ))
    {
        this.eTransformation = ( Element )XMLUtils.getFirstElementNode( transform );
    }
    else
    {  
      // For XPath filter 2 the expression comes from the first child element, and that element's
      // in-scope namespace declarations are kept alongside it.
      if( sAlgorithm.equalsIgnoreCase( this.ALG_TRANSFORM_EXCLUSIVE_XPATH ))
      {
        this.eTransformation = ( Element )XMLUtils.getFirstElementNode( transform );
        this.namespaceDecls = XMLUtils.getNamespaceOfElement1( this.eTransformation );
        this.sTransformation = DOMUtils.getCharacterData( this.eTransformation );
      }
      else
      {
        if( sAlgorithm.equalsIgnoreCase( this.ALG_TRANSFORM_XPATH ))
        {    
          this.eTransformation = transform;
          // The text obtained from the transform element itself is tried first, and its trimmed
          // value decides whether to fall back.
          this.sTransformation = DOMUtils.getCharacterData( this.eTransformation );

          if( sTransformation != null )
            this.sTransformation = sTransformation.trim();
          
          // When that text is null or only whitespace, for example when the expression sits in a
          // child element, the first child element becomes the source instead; its text is not
          // trimmed.
          if( sTransformation == null || sTransformation.length() == 0 )
          {
            // no text content: use the first child element instead
            this.eTransformation = ( Element )XMLUtils.getFirstElementNode( transform );
            this.sTransformation = DOMUtils.getCharacterData( this.eTransformation );
          }  

          // Namespaces are taken from whichever element was finally chosen, the transform itself
          // or its first child.
          this.namespaceDecls = XMLUtils.getNamespaceOfElement1( this.eTransformation );
        }
        else
        {
          if( sAlgorithm.equalsIgnoreCase( this.ALG_CANONICALIZATION_METHOD_ALGORITHM_EXC ))
          {
            this.eTransformation = transform;
            this.sTransformation = DOMUtils.getCharacterData( transform );
          }
          else
          {
            if( sAlgorithm.equalsIgnoreCase( this.ALG_CANONICALIZATION_METHOD_ALGORITHM_WITHCOMMENTS_EXC ))
            {
              this.eTransformation = transform;
              this.sTransformation = DOMUtils.getCharacterData( transform );
            }
          }
        }
      }
    }

    log.write( "class Transform_10: constructor: end", 2 );
  }

  /**
   * Returns the transform's algorithm.
   *
   * @return the transform's algorithm.
   */
  public String getAlgorithm()
  {
  	log.write( "class Transform_10: getAlgorithm:", 2 );
  	
    return sAlgorithm;
  }
  
  /**
   * True only if the Algorithm URI appeared in ALG_SUPPORTED, regardless of whether parameters
   * were extracted.
   */
  public boolean isTransformSupported()
  {
    return bTransformsSupported;
  }
  
  /**
   * Null unless the algorithm was XPath or XPath filter 2.
   */
  public NamespaceDeclarations[] getNamespaceDecls()
  {
    return this.namespaceDecls;
  }

}
