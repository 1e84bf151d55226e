package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the XSL Transformations (XSLT) Version 1.0 Transform algorithm.
 * A {@link #setStyleSheet} method is available for the specification of the stylesheet.
 * This implementation is based on JAXP (the transformer is obtained from
 * {@link javax.xml.transform.TransformerFactory}).
 * <p>
 * During the transform, the XSLT processor may retrieve additional resources; this can be
 * controlled by setting a {@link javax.xml.transform.URIResolver}.
 */
public class TransformImplXSLT extends Transform
{

  //==========================================
  // private constants
  //==========================================

  /** The algorithm URI of XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116"  */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xslt-19991116";

  /** The namespace URI of XSLT = "http://www.w3.org/1999/XSL/Transform" */
  protected static final String NAMESPACE_URI_XSLT_ = "http://www.w3.org/1999/XSL/Transform";

  /** The name of the stylesheet element = "stylesheet" */
  protected static final String STYLESHEET_TAG_ = "stylesheet";



  //=========================================
  //  private members
  //=========================================

  /**
   * The XSLT stylesheet element
   */
  protected Element styleSheetDOMElem_ = null;


  /**
   * The URI resolver passed to the transformer.
   * This can be used to define how to retrieve resources from a specific URI.
   */
  protected URIResolver uRIResolver_ = null;


  /**
   * The internal transformer object (initialized on demand)
   */
  protected Transformer transformer_ = null;


  /**
   * A variable that may hold the URI of the stylesheet if available
   */
  protected URI styleSheetURI_ = null;



  //==========================================
  // public methods
  //==========================================

  /**
   * Constructor. Creates a TransformImplXSLT object, setting the objects algorithm URI to
   * {@link #DEFAULT_ALGORITHM_URI_}.
   */
  public TransformImplXSLT()
  {
    try {
      // The algorithm URI is a fixed constant, so a parse failure is unexpected and is rethrown
      // unchecked.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
  }



  /**
   * Sets the parameters for the XSLT Transform method.
   * <p>
   * The parameter element should look like this:
   * <p>
   * &lt;<i>/Transform/stylesheet</i> &gt;
   *
   * @param transformElement the XSLT transform element.
   * @throws AlgorithmException if the specified transform element does not contain
   *                            a stylesheet element.
   */
  public void setParameters(Element transformElement)
    throws AlgorithmException
  {
    Utils.checkArgForNull(transformElement, "transformElement");

    // Get the first stylesheet child element
    Element styleSheetDOMElem = DOMUtils.getChildElementByTagNameNS(transformElement,
            NAMESPACE_URI_XSLT_,
            STYLESHEET_TAG_,
            1);
    if (styleSheetDOMElem == null) {
      throw new AlgorithmException("Algorithm.38");
    }
    styleSheetDOMElem_ = styleSheetDOMElem;
  }



  /**
   * Sets the stylesheet that is used for this XSLT Transform.
   *
   * @param styleSheetDOMElem The XSLT stylesheet element.
   * @param styleSheetURI An optional parameter specifying the URI where the stylesheet comes from.
   *                      This may be <CODE>null</CODE>.
   * @throws IllegalArgumentException if the specified element is not an XSLT stylesheet element.
   */
  public void setStyleSheet(Element styleSheetDOMElem, URI styleSheetURI)
    throws AlgorithmException
  {
    Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem");
    // The element is rejected unless its local name is "stylesheet" and its namespace is the XSLT
    // namespace. Only the namespaced form is accepted.
    Utils.checkArgForCondition("styleSheetDOMElem",
      ! STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName()));
    Utils.checkArgForCondition("styleSheetDOMElem",
      ! NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem.getNamespaceURI()));
    this.styleSheetDOMElem_ = styleSheetDOMElem;
    this.styleSheetURI_ = styleSheetURI;
  }



  /**
   * Sets the stylesheet that is used for this XSLT Transform by parsing it from a stream.
   *
   * @param styleSheetXMLStream The stream containing the XSLT stylesheet document.
   * @param styleSheetURI An optional parameter specifying the URI where the stylesheet comes from.
   *                      This may be <CODE>null</CODE>.
   * @throws AlgorithmException if the stylesheet could not be parsed or is not an XSLT stylesheet.
   */
  public void setStyleSheet(InputStream styleSheetXMLStream, URI styleSheetURI)
    throws AlgorithmException
  {
    Utils.checkArgForNull(styleSheetXMLStream, "styleSheetXMLStream");
    try {
      // Parsing failures from DOMUtils are wrapped as Algorithm.40. AlgorithmExceptions thrown
      // inside the block are not caught and pass through unchanged.
      Element styleSheetDOMElem = DOMUtils.createDocumentFromXMLInstance(styleSheetXMLStream,
        styleSheetURI, 1, null, null).getDocumentElement();
      if (styleSheetDOMElem == null) {
        throw new AlgorithmException("Algorithm.38");
      }
      if (! STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName()) ||
          ! NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem.getNamespaceURI())) {
        throw new AlgorithmException("Algorithm.39", new Object[] {
          styleSheetDOMElem.getLocalName() + " in NS " + styleSheetDOMElem.getNamespaceURI()});
      }
      styleSheetDOMElem_ = styleSheetDOMElem;
      this.styleSheetURI_ = styleSheetURI;
    } catch (DOMUtilsException ex) {
      throw new AlgorithmException("Algorithm.40", ex);
    }
  }



  /**
   * Sets the URI resolver for this XSLT Transform.
   * It is passed to the XSLT processor, which uses it for resolving
   * the URIs it encounters during the transformation. This can be used
   * e.g. for blocking the retrieval of resources.
   *
   * @param uRIResolver The URI resolver of the application.
   */
  public void setURIResolver(URIResolver uRIResolver)
  {
    uRIResolver_ = uRIResolver;
  }



  /**
   * Gets the URI resolver for this XSLT Transform.
   *
   * @return The URI resolver of the application.
   */
  public URIResolver getURIResolver()
    throws AlgorithmException
  {
    return uRIResolver_;
  }



  /**
   * See {@link Transform#toElement}.
   *
   * @param signatureDOMDoc  (@see iaik.ixsil.util.DOMUtils#createDocument) for details.
   * @return (@see iaik.ixsil.algorithms.Transform#toElement) for details.
   * @throws AlgorithmException (@see iaik.ixsil.algorithms.Transform#toElement) for details.
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException
  {
    // genereates the corresponding stylesheet parameter element
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    if (styleSheetDOMElem_ == null) {
      throw new AlgorithmException("Algorithm.41");
    }

    // Create parent Transform element
    Element transformElement = signatureDOMDoc.createElementNS
      ("http://www.w3.org/2000/09/xmldsig#",
       String.valueOf(IXSILInit.getInitProperty("namespacePrefix.XMLSignature")) + "Transform");

    transformElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm", uri_.toString());

    // Append the stylesheet Element to it
    if (signatureDOMDoc != styleSheetDOMElem_.getOwnerDocument()) {
      // import the stylesheetDOMElem_
      Element importedStylesheetDOMElem =
        (Element) signatureDOMDoc.importNode(styleSheetDOMElem_, true);
      transformElement.appendChild(importedStylesheetDOMElem);
    } else {
      transformElement.appendChild(styleSheetDOMElem_);
    }

    return transformElement;
  }



  /**
   * See {@link iaik.ixsil.algorithms.Transform#transform} for details.
   *
   * @return (@see iaik.ixsil.algorithms.Transform#transform) for details.
   * @throws AlgorithmException (@see iaik.ixsil.algorithms.Transform#transform) for details.
   */
  public Object transform()
    throws AlgorithmException
  {
    // Check whether everything is set up appropriately
    if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
      throw new AlgorithmException("Algorithm.43");
    }
    if (styleSheetDOMElem_ == null) {
      throw new AlgorithmException("Algorithm.41");
    }

    // Create a new Transformer
    initTransformer();

    // Apply the canonicalization to the inputNodeSet_ if there wasn't a octetStream specified
    if (inputOctetStream_ == null) {
      try {
        TransformImplCanonicalXML inputC14NtrafoImpl = new TransformImplCanonicalXML();
        inputC14NtrafoImpl.setInput(inputNodeSet_, null);
        inputOctetStream_ = (InputStream) inputC14NtrafoImpl.transform();
      } catch (Exception ex) {
        throw new AlgorithmException("Algorithm.44", ex);
      }
    }
    // Transform the octet stream into a new octet stream
    try {
      Source tmpSource = new StreamSource(inputOctetStream_);
      // The whole output is buffered in memory before being returned as a stream.
      ByteArrayOutputStream tmpOS = new ByteArrayOutputStream();
      StreamResult tmpResult = new StreamResult(tmpOS);
      transformer_.transform(tmpSource, tmpResult);
      return new ByteArrayInputStream(tmpOS.toByteArray());
    } catch (TransformerException trEx) {
      throw new AlgorithmException("Algorithm.45", trEx);
    }
  }



  //==========================================
  // private methods
  //==========================================

  /**
   * This method creates a new transformer based on information in this instance.
   *
   * @throws AlgorithmException
   */
  private void initTransformer()
    throws AlgorithmException
  {
    try {
      // Serialize the stylesheetDOMElem_
      ByteArrayOutputStream styleSheetOS = new ByteArrayOutputStream();
      // The stylesheet is serialized and then reparsed from bytes, so the transformer is built
      // from a copy, not from the DOM element.
      DOMUtilsImpl.serializeElement(styleSheetDOMElem_, styleSheetOS);
      String styleSheetBaseURIStr = null;
      // The base URI for relative references in the stylesheet is the stylesheet's own URI if
      // known, else the input's URI, else none.
      if (styleSheetURI_ !=null) {
        // Highest priority for the URI of the stylesheet
        styleSheetBaseURIStr = styleSheetURI_.toString();
      } else if (inputURI_ != null) {
        // Then the URI of the input data
        styleSheetBaseURIStr = inputURI_.toString();
      }

      // Initialize the transformer with the platform factory (xalan 2.3.1 on the class path lacks setFeature)
      TransformerFactory tFactory = TransformerFactory.newDefaultInstance();
      // Secure processing limits what the stylesheet can do, such as calling extension functions.
      tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      if (uRIResolver_ != null) {
        // The resolver on the factory handles xsl:import and xsl:include while compiling. The one
        // on the transformer handles document() calls at run time.
        tFactory.setURIResolver(uRIResolver_);
      }
      Source xsltSource =
              new StreamSource(new ByteArrayInputStream(styleSheetOS.toByteArray()),
                               styleSheetBaseURIStr);
      transformer_ = tFactory.newTransformer(xsltSource);
      if (uRIResolver_ != null) {
        transformer_.setURIResolver(uRIResolver_);
      }
    } catch (Exception eEx) {
      throw new AlgorithmException("Algorithm.42", eEx);
    }
  }

}
