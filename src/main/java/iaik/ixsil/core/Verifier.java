package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Signature handler for the verification of XML signatures.
 * It selects the signature element from the input document, checks that it
 * is an XML signature element, schema validates it and builds the signature
 * object model from it.
 *
 * The verifier provides public access to its signature through a 
 * {@link iaik.ixsil.core.VerifierSignature} interface.
 */

public class Verifier
extends SignatureHandler 
{

  /**
   * Creates a signature verifier for a signature contained in a DOM document.
   *
   * If IXSIL is initialized to print a debug log, the duration of the
   * schema validation is written to it.
   *
   * @param signatureOM Object model with the signature as content.
   * @param uri the resource wrapper for the signature to be verified.
   * @param verifySignatureXPathQuery The xpath query to select the signature.
   * @param signNSPrefix The namespace prefix information used when evaluating the xpath query.
   * @throws iaik.ixsil.exceptions.VerifierException any checks preprocessing the signature failed.
   */
  
  public Verifier(Document signatureOM, URI uri, String verifySignatureXPathQuery, String signNSPrefix)
  throws SignatureHandlerException {
    // Handle the current signature
    super(signatureOM, uri);
    // Make sure we verify
    useCase_ = false;
    // A null query is rejected here, before initialize hands it to the XPath context setup.
    Utils.checkArgForNull(verifySignatureXPathQuery,"signatureSelectorXPath");
    // No schema location or signature namespace URI comes with an already parsed Document, so both
    // are passed as null to schema validation.
    initialize(verifySignatureXPathQuery, signNSPrefix, null, null);
  }
  
  
  /**
   * Creates a signature verifier for a signature read from a stream.
   * 
   * @param inputSignature The {@link java.io.InputStream} with the saved signature XML document as content.
   * @param uri the resource wrapper for the signature to be verified.
   * @param verifySignatureXPathQuery The xpath query to select the signature.
   * @param signNSPrefix The namespace prefix information used when evaluating the xpath query.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException any checks preprocessing the signature failed.
   */
  public Verifier(InputStream inputSignature, URI uri, String verifySignatureXPathQuery, String signNSPrefix)
  throws SignatureHandlerException {
    // Delegates with null schema location and null signature namespace URI.
    this(inputSignature, uri, verifySignatureXPathQuery, signNSPrefix, null, null);
  }
  
  
  /**
   * Creates a signature verifier for a signature read from a stream,
   * using the given schema location information for schema validation.
   * 
   * @param inputSignature The {@link java.io.InputStream} with the saved signature XML document as content.
   * @param uri the resource wrapper for the signature to be verified.
   * @param verifySignatureXPathQuery The xpath query to select the signature.
   * @param signNSPrefix The namespace prefix information used when evaluating the xpath query.
   * @param signNSLocation The location of the signature schema.
   * @param signNamespaceURI The signature namespace URI.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException any checks preprocessing the signature failed.
   */
  public Verifier(InputStream inputSignature, URI uri, String verifySignatureXPathQuery, String signNSPrefix, String signNSLocation, String signNamespaceURI)
  throws SignatureHandlerException {
    // Handle the current signature
    super(inputSignature,uri,signNSLocation,signNamespaceURI);
    // Make sure we verify
    useCase_ = false;
    Utils.checkArgForNull(verifySignatureXPathQuery,"signatureSelectorXPath");
    initialize(verifySignatureXPathQuery, signNSPrefix, signNSLocation, signNamespaceURI);
  }
  
  
  
  
  /**
   * Returns the access interface to the signature object model.
   *
   */
  public VerifierSignature getSignature() {
    // initialize assigns this as its last step, so it is set once any constructor has returned.
    return signature_;
  }
  
  
  /**
   * Returns the document containing the signature.
   *
   */
  public Document getDocument() {
    // When initialize replaced the selected element, this document holds the schema-validated
    // copy.
    return signatureDocOM_;
  }
  
  
  
  
  
  /**
   * Selects, checks and schema validates the signature element and
   * builds the signature object model.
   *
   * If initialization fails, a {@link iaik.ixsil.exceptions.VerifierException} will be thrown.
   */
  protected void initialize(String verifySignatureXPathQuery, String nsPrefix, String propertiesURL, String namespaceURI)
  throws SignatureHandlerException {
    // Every failure below leaves this method as a VerifierException. Ones already of that type
    // keep their message ID, and all others are wrapped under Verifier.02 with the cause kept.
    try {
      // Mind preprocessing time.
      Date firstProfilingDate = new Date();
      // Initialize / verify signature DOM
      XPathUtilsInterface myXPathUtilsImpl = XPathUtilsInterface.getInstance();
      
      // The query is evaluated relative to the document element, with nsPrefix as the prefix
      // information for it.
      myXPathUtilsImpl.setupContext(verifySignatureXPathQuery, signatureDocOM_.getDocumentElement(), nsPrefix, null);
      
      Element currentSignatureElement = myXPathUtilsImpl.selectElement(signatureDocOM_.getDocumentElement());
      
      // Check whether we have an xmldsig signature element
      if (!DOMUtils.checkExpandedElementName( currentSignatureElement,
              IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
              IXSILConstants.SIGNATURE_TAG_)) {
        // Both the namespace and the local name must match, so an element named Signature in
        // another namespace is rejected here. Its tag name is the message parameter.
        throw new VerifierException("Verifier.01",
                new java.lang.Object[] {currentSignatureElement.getTagName()});
      }
      
      // propertiesURL and namespaceURI are the schema location and signature namespace URI given
      // to the stream constructor, or null from the Document constructor.
      Element currentSchemaValidatedSignatureElement = DOMUtils.schemaValidateSignatureElement(currentSignatureElement, propertiesURL, namespaceURI);
      
      // Only when validated_ is false does the validated copy take the selected element's place in
      // the document and become the element the object model is built from.
      if (!validated_) {
        // Replace the original signature element by the schema validated one
        DOMUtils.replaceSignatureElement(currentSignatureElement, currentSchemaValidatedSignatureElement);
        currentSignatureElement = currentSchemaValidatedSignatureElement;
      }
      
      // profiling
      if (IXSILInit.getPrintDebugLog()) {
        Date secondProfilingDate = new Date();
        // Five-digit zero padding: 42 ms prints as 00042, and 123456 ms prints all six digits. The
        // span starts before XPath setup, so it covers more than validation alone.
        String duration = (new DecimalFormat("00000"))
        .format(secondProfilingDate.getTime() - firstProfilingDate.getTime());
        IXSILInit.getDebugLogPrintStream().print("-------------- Schema validated XML Signature ");
        IXSILInit.getDebugLogPrintStream().println("(Duration = "+duration+"ms) -------------");
      }
      // Process the document Element
      signature_ = new Signature(currentSignatureElement,
              uriResolverParameters_, useCase_);
    }
    catch (Exception e) {
      if (e instanceof VerifierException) {
        throw (VerifierException) e;
      }
      else {
        throw new VerifierException("Verifier.02", e);
      }
    }
  }
  
  
  
  /* The XML Signature itself */
  protected Signature signature_;
  /* The XPath expression selecting the signature. */
  protected String signatureSelectorXPath_;
  
}
