package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class represents the enveloped signature transform
 * with URI http://www.w3.org/2000/09/xmldsig#enveloped-signature.
 * <br/>
 * The implementation simply calls the XPath transformation
 * with the following XPath expression, where <code>DSIG_PREFIX</code>
 * is replaced by the <code>namespacePrefix.XMLSignature</code> init property:
 * <pre>
 * count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) >
 * count(ancestor-or-self::DSIG_PREFIXSignature)
 * </pre>
 * <p/>
 * If the <code>namespacePrefix.XMLSignature</code> init property is empty,
 * the <code>http://www.w3.org/2000/09/xmldsig#</code> namespace is mapped
 * to the <code>dsig:</code> prefix.
 *
 */
public class TransformImplEnvelopedSignature
  extends Transform
{
  /**
   * URI of the default algorithm.
   */
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

  /**
   * XPath transformation to be performed.
   */
  protected TransformImplXPath xPathTransform_;

  /**
   * XPath parameters as DOM element.
   */
  protected Element xPathParamDOMElem_;

  /**
   * Transform element of the serialized transform or
   * <code>null</code>, if it has not been serialized.
   */
  protected Element xPathTransformDOMElem_;




  /**
   * The constructor creates an enveloped signature transform algorithm object
   * and initializes it with the IXSIL defaults.
   *
   */
  public TransformImplEnvelopedSignature(
  )
  {
    super();

    // Must exist before the setURI call below, because this class's setURI writes into
    // xPathTransform_.
    xPathTransform_ = new TransformImplXPath();
    xPathTransformDOMElem_ = null;
    xPathParamDOMElem_ = null;

    try {
      // The URI lands in the XPath transform, not in uri_, so getURI and toElement report the
      // enveloped-signature URI.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException uriE) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }

    // set the XPath expression to be used for the query
    String expression =
      Utils.searchReplace(
        "count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) >"
          + " count(ancestor-or-self::DSIG_PREFIXSignature)",
        "DSIG_PREFIX",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
      );

    // setup XPath transformation
    xPathTransform_.setXPath(expression);
  }


  /**
   * Returns the algorithm URI.
   * @return the algorithm URI
   */
  public URI getURI(
  )
  {
    // Delegates, so the URI stays in one place, the wrapped XPath transform.
    return xPathTransform_.getURI();
  }

  /**
   * Sets the algorithm URI.
   * @param uri the algorithm URI to be set
   */
  public void setURI(
    URI uri
  )
  {
    xPathTransform_.setURI(uri);
  }


  /**
   * Sets the input of the transform to the node set.
   *
   * @param input  the input to be transformed
   * @param inputURI  the absolute URI of <code>input</code>,
   *   according to [XMLDSIG], section 8.2. If this information is unknown
   *   <code>null</code> has to be specified.
   *   Normally you only need to set a URI if you want to implement a
   *   portal, that means if your transform resolves relative URIs
   *   (relative to the <code>inputURI</code>)
   *   found in the input data.
   */
  public void setInput(
    NodeList input,
    URI inputURI
  )
  {
    // Input is held only by the XPath transform; the inherited input fields stay null.
    xPathTransform_.setInput(input, inputURI);
  }

  /**
   * Sets the input of the transform to the byte stream.
   *
   * @param input  the input to be transformed
   * @param inputURI  the absolute URI of <code>input</code>,
   *   according to [XMLDSIG], section 8.2. If this information is unknown
   *   <code>null</code> has to be specified.
   *   Normally you only need to set a URI if you want to implement a
   *   portal, that means if your transform resolves relative URIs
   *   (relative to the <code>inputURI</code>)
   *   found in the input data.
   */
  public void setInput(
    InputStream input,
    URI inputURI
  )
  {
    xPathTransform_.setInput(input, inputURI);
  }


  /**
   * Sets the transform DOM element to which the XPath parameter
   * is attached during the transformation.
   *
   * @param transformElement the transform DOM element
   *
   * @exception AlgorithmException declared by the overridden method
   */
  public void setParameters(
    Element transformElement
  )
    throws AlgorithmException
  {
    // check args
    Utils.checkArgForNull(transformElement, "tranformElement");

    // transform() creates its XPath child in this element's document and attaches it here, so this
    // or toElement must run first.
    xPathTransformDOMElem_ = transformElement;
  }





  //////////////////////////////////////////////////////////////////////////////
  // Algorithm implementation
  //////////////////////////////////////////////////////////////////////////////


  /**
   * Serializes this algorithm to DOM and returns the resulting DOM element.
   *
   * @param signatureDOMDoc  the DOM document of the signature to which the
   *   returned DOM element should be assigned
   *
   * @return the DOM element which represents this algorithm
   *
   * @exception AlgorithmException thrown if some error occured during
   *   the serialization
   */
  public Element toElement(
    Document signatureDOMDoc
  )
    throws AlgorithmException
  {
    // check args
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    // Checks the URI held by the XPath transform, where setURI stores it.
    if (xPathTransform_.getURI() == null) {
      throw new AlgorithmException("Algorithm.20");
    }


    // construct a new DOM node for <Transform>
    xPathTransformDOMElem_ =
      signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "Transform"
      );
    xPathTransformDOMElem_.setAttributeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      xPathTransform_.getURI().toString()
    );

    // Kept as well as returned, so a later transform() can attach the XPath parameter to it.
    return xPathTransformDOMElem_;
  }


  /**
   * Performs the transformation and returns the result.
   * A call of <code>setInput</code> must preceed this method call.
   * <BR>
   * The implementation simply creates an internal
   * XPath representation and calls the XPath
   * transformation.
   *
   * @return the result of the XPath transformation
   *
   * @exception AlgorithmException is thrown if no input was set
   *   or in case of any other transformation error
   */
  public Object transform(
  )
    throws AlgorithmException
  {
    // create the XPath element
    xPathParamDOMElem_ =
      xPathTransformDOMElem_.getOwnerDocument().createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "XPath"
      );

    // insert the expression as text
    String expression =
      Utils.searchReplace(
        "count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) > count(ancestor-or-self::DSIG_PREFIXSignature)",
        "DSIG_PREFIX",
        "".equals(IXSILInit.getInitProperty("namespacePrefix.XMLSignature"))
          ? "dsig:" : IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
      );
    // The prefix property is concatenated directly, so it must carry its colon: "dsig:" gives
    // dsig:Signature. A node is kept when adding the Signature nearest to here() raises the count,
    // i.e. when that Signature is not its ancestor-or-self. This drops that Signature and its
    // subtree.
    Text xPathExpr =
      xPathTransformDOMElem_.getOwnerDocument().createTextNode(expression);
    xPathParamDOMElem_.appendChild(xPathExpr);

    // serialize the XPath transform
    xPathTransformDOMElem_.appendChild(xPathParamDOMElem_);


    // define namespace for XMLDSIG
    String nsPrefix =
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
    // An empty prefix cannot be declared through an xmlns: attribute, so dsig: is declared
    // instead.
    if ("".equals(nsPrefix)) {
      nsPrefix = "dsig:";
    }

    // Drops the trailing colon: "dsig:" becomes "xmlns:dsig".
    String dsigNamespacePrefix =
      "xmlns:" +
      nsPrefix.substring(0, (nsPrefix.length() - 1));

    // Declared on the XPath element itself so the prefix in the expression resolves there.
    xPathParamDOMElem_.setAttributeNS(
      "http://www.w3.org/2000/xmlns/",
      dsigNamespacePrefix,
      "http://www.w3.org/2000/09/xmldsig#"
    );


    // sets the parameters of the transformation
    xPathTransform_.setParameters(xPathTransformDOMElem_);

    // transform the data
    Object transformResult;
    try {
      transformResult = xPathTransform_.transform();
    }
    finally {
      // trim the xPathTransformDOMElem_-xPathExpr subtree
      xPathTransformDOMElem_.removeChild(xPathParamDOMElem_);
    }

    // The XPath child has been removed again, leaving the Transform element as toElement built it,
    // so repeated calls do not stack children.
    return transformResult;
  }



}
