package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class Signer provides capabilities to construct and digitally sign in Signature templates in XML documents that are
 * either provided in an implementation of org.w3c.dom.Document or in an InputStream. Furthermore, it allows to 
 * insert a resulting XML signature or XML signature template into its signature container specified by an XPath 
 * expression.
 */
public class Signer extends SignatureHandler {
  //*******************************************************************************************
  // Protected Member Fields
  //*******************************************************************************************
  /**
   * The insertion point where the Signature element will appear in the signature container.
   */
  protected Position signaturePosition_;
  /**
   * The Signature object created for the inserted ds:Signature element.
   */
  protected SignerSignature signature_;
	
	
  //*******************************************************************************************
  // Constructors
  //*******************************************************************************************
  /**
   * Constructs a Signer object holding a new document that consists of an empty
   * ds:Signature element only.
   *
   * @param baseURI
   *         Base URI of the document.
   * @exception SignerException
   *         Signals that an error during instantiation of the new object occurred.
   */
  public Signer(URI baseURI) throws SignatureHandlerException {
    super(baseURI);
    // TRUE selects sign mode, so the Signature object starts as an empty template rather than
    // being parsed.
    useCase_ = true;
    
    try {
      // create an empty ds:Signature template document.
      Element signatureElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      String xmlSignatureNSPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      String localPart = "";
      // The configured prefix is expected to end with its colon. For example "dsig:" yields the
      // declaration "xmlns:dsig", while an empty prefix declares the default namespace with plain
      // "xmlns".
      if (!"".equals(xmlSignatureNSPrefix)) {
        localPart = "xmlns:" + 
          xmlSignatureNSPrefix.substring(0, xmlSignatureNSPrefix.length() - 1);
      } else {
        localPart = "xmlns";
      }
      // createElementNS does not add a namespace declaration by itself, so it is set explicitly
      // for the element to carry its namespace when serialized.
      signatureElem.setAttributeNS("http://www.w3.org/2000/xmlns/", localPart, 
          "http://www.w3.org/2000/09/xmldsig#");
      // The ds:Signature element becomes the root of the document held by this Signer, so that
      // document must not have a root element yet.
      signatureDocOM_.appendChild(signatureElem);
      // There is no container position because the signature element is itself the document root.
      signaturePosition_ = null;
      // create signature object
      signature_ = new Signature(signatureElem, uriResolverParameters_, useCase_);
    } catch(Exception eXcep) {
      // Any failure here, including one from the Signature constructor, surfaces as Signer.01.
      throw new SignerException("Signer.01", eXcep);
    }    
  }

  /**
   * Constructs a Signer object using a XML document represented as an object of a class that
   * implements the Java interface org.w3c.dom.Document.
   *
   * @param docOM
   *         Document representation where the signature will be inserted.
   * @param baseURI
   *         Base URI of the document.
   * @param signaturePosition
   *         The position where the new Signature element will appear in the document.
   * @exception SignerException
   *         Signals that an error during instantiation of the new object occurred.
   */
  public Signer(Document docOM, URI baseURI, Position signaturePosition)                 
    throws SignatureHandlerException {
    
    super(docOM, baseURI);
    // The null check can only run after the base constructor, which has already taken or parsed
    // the document.
    Utils.checkArgForNull(signaturePosition, "signaturePosition");
    useCase_ = true;
    insertSignature(signaturePosition);
  }

  /**
   * Constructs a Signer object using a XML document provided as an InputStream.
   *
   * @param inSRC
   *         Input stream where the document is coming.
   * @param baseURI
   *         Base URI of the document.
   * @param signaturePosition
   *         The position where the new Signature element will appear in the document.
   * @exception SignerException
   *         Signals that an error during instantiation of the new object occurred.
   */
  public Signer(InputStream inSRC, URI baseURI, Position signaturePosition)                 
    throws SignatureHandlerException {
    // Encoding and system ID are passed on as null.
    this(inSRC, baseURI, signaturePosition, null, null);
  }

  public Signer(InputStream inSRC, URI baseURI, Position signaturePosition, String encoding,
      String systemID)  throws SignatureHandlerException {
    super(inSRC, baseURI, encoding, systemID);
    Utils.checkArgForNull(signaturePosition, "signaturePosition");
    useCase_ = true;
    insertSignature(signaturePosition);
  }


  //*******************************************************************************************
  // Public Methods
  //*******************************************************************************************
  /**
   * Creates an (empty) Manifest element that later may be inserted into a ds:Object element.
   *
   * @return
   *         The (empty) Manifest element.
   */
  public SignerManifest createManifest() {
    try {
      Element manifestElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Manifest");
      // The ManifestException is wrapped unchecked, so this method declares no checked exception.
      return new Manifest(manifestElem, uriResolverParameters_, true);
    } catch(ManifestException mfExcep) {
      throw new IXSILRuntimeException("IXSILRuntime.01", mfExcep);
    }
  }

  /**
   * Creates a (empty) SignatureProperties element that later may be inserted into a Signature element.
   *
   * @return
   *         The empty SignatureProperties element.
   */
  public SignatureProperties createSignatureProperties() {    
    return new SignatureProperties(signatureDocOM_, null);
  }

  /**
   * Returns the Signature element currently supported.
   *
   * @return
   *         The Signature element.
   */
  public SignerSignature getSignature() {
    return signature_; 
  }
    
  public Document toDocument() {
    return signatureDocOM_;
  }


  //*******************************************************************************************
  // Protected Methods
  //*******************************************************************************************
  /**
   * Inserts a new XML signature template ds:Signature at the position specified by parameter signaturePosition.
   *
   * @param signaturePosition
   *         The position where the new ds:Signature element will appear in the document.
   * @exception SignerException
   *         Signals that the offset is out of range or that the insertion failed.
   */
  protected void insertSignature(Position signaturePosition) throws SignatureHandlerException {
    try {
      // store the position of the container
      this.signaturePosition_ = signaturePosition;
      
      XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
      
      // set XPath context
      xpathUtils.setupContext(signaturePosition.containerXPathExpr_,
          signatureDocOM_.getDocumentElement(), signaturePosition.containerXPathPrefixes_, 
          null);
      
      // resolve signature container
      Node signatureContainer = xpathUtils.selectElement(signatureDocOM_.getDocumentElement());
      
      // create empty ds:Signature element
      Element signatureElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      String xmlSignatureNSPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      String localPart = "";
      // Same prefix handling as in the template constructor: the trailing colon is dropped to form
      // the xmlns attribute name.
      if (!"".equals(xmlSignatureNSPrefix)) {
        localPart = "xmlns:" + 
          xmlSignatureNSPrefix.substring(0, xmlSignatureNSPrefix.length() - 1);
      } else {
        localPart = "xmlns";
      }
      signatureElem.setAttributeNS("http://www.w3.org/2000/xmlns/", localPart, 
          "http://www.w3.org/2000/09/xmldsig#");
      
      // child nodes of the signature container
      NodeList signatureList = signatureContainer.getChildNodes();     
      
      // insert the Signature element at the specified offset 
      if (signaturePosition.containerOffset_ < 0 || 
          signaturePosition.containerOffset_ > signatureList.getLength()) {
        java.lang.Object[] inserts = {	
            signaturePosition.containerXPathExpr_, new Integer(signaturePosition.containerOffset_)};
        throw new SignerException("Signer.02", inserts);
      } else if (signaturePosition.containerOffset_ < signatureList.getLength()) {
        signatureContainer.insertBefore(signatureElem, 
            signatureList.item(signaturePosition.containerOffset_));
      } else {
        signatureContainer.appendChild(signatureElem);
      }
      
      // create signature object
      signature_ = new Signature(signatureElem, uriResolverParameters_, useCase_);
    } catch(Exception e) {
      // A SignerException such as the out-of-range Signer.02 is rethrown as it is, so only other
      // failures are wrapped as Signer.03.
      if (e instanceof SignerException) {
        throw (SignerException) e;
      } else {
        throw new SignerException("Signer.03", e);
      }
    }
  }


}
