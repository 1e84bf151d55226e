/*
 * Verifies an XML signature request of the security-layer interface and returns the serialized
 * VerifyXMLSignatureResponse. validate must run before process: it reads the Silent and Details
 * flags, the verification DateTime, the SignatureInfo and the Supplement elements, and puts a
 * RefResolver_11 into the signature environment. process then runs core validation with IXSIL,
 * checks signature manifests and common manifests, picks the signing certificate and matches it
 * against the ETSI signed properties, and reads its status from the trust manager. When the
 * signature is valid it can also show the signed data in the viewer. createResponse turns the
 * collected codes and elements into XML, using the sl11 prefix and the 20020831 namespace for
 * protocol version 2 and sl12 with the 1.2 namespace otherwise.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.SignatureIndeterminateException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.MyDigestAlgorithmImpl;
import at.obviTor.secsign.util.MyTransformImplXSLT;
import at.obviTor.secsign.util.MyX509TrustManagerImpl;
import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.ImgTag;
import at.obviTor.secsign.viewer.SecureHTMLProcessor;
import at.obviTor.secsign.viewer.SecureImageContainer;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.CertStatusResp;
import at.obviTor.util.ETSIDataObjectFormat;
import at.obviTor.util.ETSIElements;
import at.obviTor.util.ETSISigningCertificate;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.SCUtils;
import at.obviTor.util.StatusCode;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.algorithms.TransformImplBase64Decode;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.core.VerifierSignedInfo;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod;
import iaik.ixsil.keyinfo.retrieval.RetrievalMethod;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.InternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The class processes the SL_VXSR_11 request.
 * The class implements the validate and process method for the special SL_VXSR_11
 * request.
 */
public class SL_VXSR_11 extends XMLRequest {
	public static final String SL_REQUEST = "SL_VXSR_11";
		
	/**
	 * Values for SignatureCheck/Code. process sets 1 when verify throws a SignatureException with
	 * message id Signature.09, sets 2 for any other SignatureException, and keeps 0 when verify
	 * returns normally.
	 */
	public static final int SIGNATURE_CHECK_CODE_OK = 0;
	public static final int SIGNATURE_CHECK_CODE_REFERENCE_FAILED = 1;
	public static final int SIGNATURE_CHECK_CODE_SIGNATURE_FAILED = 2;
	
	/**
	 * Values for SignatureManifestCheck/Code. 1 is used when there is no signature manifest but
	 * XSLT transforms included stylesheets. 2 is used when the manifest has transforms or lacks a
	 * stylesheet URI. 3 is used when a manifest reference fails its digest check.
	 */
	public static final int SIGNATURE_MANIFEST_CHECK_CODE_OK = 0;
	public static final int SIGNATURE_MANIFEST_CHECK_CODE_NO_MANIFEST = 1;
	public static final int SIGNATURE_MANIFEST_CHECK_CODE_RANGE_FAILED = 2;
	public static final int SIGNATURE_MANIFEST_CHECK_CODE_REFERENCE_FAILED = 3;

	/**
	 * Values for XMLDSIGManifestCheck/Code written by checkCommonManifest; 1 means at least one
	 * reference of the manifest failed its digest check.
	 */
	public static final int XMLDSIG_MANIFEST_CHECK_OK = 0;
	public static final int XMLDSIG_MANIFEST_CHECK_FAILED = 1;

	private static final String RESULT_OK = "ok";
	private static final String RESULT_FAILURE = "failure";
	private static final String RESULT_INDETERMINATE = "indeterminate";
	private static final String RESULT_NOT_SPECIFIED = "not specified";
  	
	/**
	 * Set by validate; dtDateTime falls back to the time validate ran when the request has no
	 * DateTime text. process hands it to the trust manager as the verification date.
	 */
	private Element datetime_elem = null;
	private Date dtDateTime = null;
	/**
	 * Built by validate from the SignatureInfo element; process takes the signature document from
	 * its environment and the signature XPath from its location.
	 */
	private SignatureInfo_11 signatureInfo = null;
	/**
	 * Every Supplement element of the request, in document order; they feed the resolver.
	 */
	private Supplement_10[] supplements = null;

	/**
	 * getSupplements returns an array in every case, so once validate completes this resolver is
	 * set. It is shared with the XSLT transform class, the verifier, the retrieval methods and the
	 * image tags.
	 */
	private RefResolver_11 resolver = null;
	/**
	 * Stored by process so that isReferenceAvailable can look up SignedInfo references by URI
	 * while images are checked.
	 */
	private VerifierSignedInfo signedInfo = null;

	private Document request = null;

	private Viewer viewer = null;
	private Log log = null;

	/**
	 * Form fields passed on to the resolver in validate.
	 */
	private Hashtable htFormFields = null;

	private ResourceBundle rb = null;

	/**
	 * bSilent stops the viewer from being shown. bDetails adds SigningTime and TransformedData to
	 * the response, but only when the signature check code is 0.
	 */
	private boolean bSilent = false;
	private boolean bDetails = false;
	/**
	* Creates an object for the SL_VXSR_11 request.
	* @param request The DOM-Document of the request.
	* @param htFormFields The form fields provided when starting the add-on.
	*/
	public SL_VXSR_11(Document request, Hashtable htFormFields) {
		log = Log.getInstance();
		log.write("class SL_VXSR_11: constructor:",2);

		// Localized messages for the user-facing text of every SigClientException thrown here.
		rb = LangRes.getInstance().getBundle();
		this.request = request;
		this.htFormFields = htFormFields;
		
		GlobalContext gc = GlobalContext.getInstance();
		// The viewer is tied to the parent window from the global context; process uses it only
		// when bSilent is false.
		viewer = new Viewer(gc.getParentWindow());
  	}

	/**
	* This method validates the parameters of the request.
	* @throws SigClientException An Exception containing an error code (compatible with the SL interface) is thrown in case
	* of an error.
	*/
	@Override
	public void validate() throws SigClientException {	
		log.write("class SL_VXSR_11: validate:",2);
		try {
		  	// Get Silent attribute first
		    	Element element = request.getDocumentElement();
		    	// DOM getAttribute returns an empty string for an absent attribute, so only the
		    	// literal value "true" sets either flag.
		    	if (element.getAttribute("Silent").equals("true")) {
		    	  	bSilent = true;
	    	  	}
		    	if (element.getAttribute("Details").equals("true")) {
		    	  	bDetails = true;
	    	  	}
		  
		    	// get VerifyXMLSignatureRequest element (with signature)
			log.write("class SL_VXSR_11: validate: get VerifyXMLSignatureRequest",2);
			// element now points to the VerifyXMLSignatureRequest element, and getSupplements
			// searches below it. The namespace prefix follows the protocol version.
			element = XMLUtils.getElement("/", "VerifyXMLSignatureRequest", request, (getProtocolVersion()==2)?"sl11":"sl12");
		  
			// get DateTime
			log.write("class SL_VXSR_11: validate: get DateTime",2);
			// The "//" axis finds a DateTime element anywhere in the request.
			datetime_elem = XMLUtils.getElement("//", "DateTime", request, (getProtocolVersion()==2)?"sl11":"sl12");
			dtDateTime = new Date(); // if datetime is not present, take current time
			// Only a DateTime with a child node overrides the current time. Its first child's text
			// goes to DateParser, and a parse error ends up in the generic catch below as a
			// request validation error.
			if ((datetime_elem != null) && (datetime_elem.hasChildNodes())) {
				log.write("class SL_VXSR_11: validate: dateTime specified",2);
				dtDateTime = DateParser.parse(datetime_elem.getFirstChild().getNodeValue());
			}
		  
			// get SignatureInfo
			log.write("class SL_VXSR_11: validate: get SignatureInfo",2);
			Element sigInfoElement = XMLUtils.getElement("//", "SignatureInfo", request, (getProtocolVersion()==2)?"sl11":"sl12");
			// SignatureInfo_11 needs the protocol version to read its child elements with the
			// right namespace.
			signatureInfo = new SignatureInfo_11(sigInfoElement,getProtocolVersion());
		  
			// get Supplements for transform service
			log.write("class SL_VXSR_11: constructor: before get Supplements",2);
			supplements = getSupplements(element);
			if (supplements != null) {
				// init the ref resolver
				log.write("class SL_VXSR_11: constructor: init RefResolver_11",2);
				// The resolver gets the supplements and the form fields, and it is set on the
				// signature environment, so references in the document created later in process
				// are resolved through it.
				resolver = new RefResolver_11(supplements);
				log.write("class SL_VXSR_11: constructor: before setFormFields",2);
				// store global form fields
				resolver.setFormFields(htFormFields);
			
				log.write("class SL_VXSR_11: constructor: before setRefResolver",2);
				signatureInfo.signatureEnvironment.setRefResolver(resolver);
			
			}
			log.write("class SignatureInfo_11: constructor: end",2);
			
		} catch (SigClientException se) {
			log.write("class SL_VXSR_11: validate: SigClientException:"+se.getMessage(),0);
			throw se;
		}  catch (Exception e) {
			log.write("class SL_VXSR_11: validate: Exception:"+e.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
				"an error occured during reading the request parameters, error:"+e.getMessage(),
				rb.getString("SLMsg_120")+e.getMessage());
		}
	}
	
	/**
	 * Collects every Supplement descendant of root in the namespace of the current protocol
	 * version, in document order, and wraps each in a Supplement_10. It returns an empty array,
	 * not null, when there are none. The parameter root is reused as the loop variable.
	 */
	private Supplement_10[] getSupplements(Element root) throws Exception {
		log.write("class SL_VXSR_11: getSupplements: start",2);
		NodeList nlSupplement = root.getElementsByTagNameNS((getProtocolVersion()==2)?"http://www.buergerkarte.at/namespaces/securitylayer/20020831#":"http://www.buergerkarte.at/namespaces/securitylayer/1.2#","Supplement");
		Supplement_10[] supplements = new Supplement_10[nlSupplement.getLength()];
		for (int i=0;i<nlSupplement.getLength();i++) {
			root = (Element)nlSupplement.item(i);
			supplements[i] = new Supplement_10(root);
		}
		log.write("class SL_VXSR_11: getSupplements: end",2);
		return supplements;
	}

	/**
	* This method processes the request and builds the response.
	* In this case, the signature and the certificate are verified.
	* If this was successful, the certificate's owner, the signature time and the data to be signed are determined
	* from the ETSI attributes. If this was successful, the data of the signature is displayed
	* unless the silent attribute is set.
	* @return Response The response object holding the response data.
	* @throws SigClientException An exception containing an error code (compatible with the SL interface) is thrown in case
	* of an error.
	*/
	@Override
	public Response process() throws SigClientException {
	log.write("class SL_VXSR_11: process: start",2);
	// The check codes start as OK and change only when verify throws. The certificate code stays
	// 0, with empty strings, if the status is outside 0 to 5.
	int iSignatureCheckCode = SIGNATURE_CHECK_CODE_OK;
	int iSignatureManifestCheckCode = SIGNATURE_MANIFEST_CHECK_CODE_OK;
	int iCertificateCheckCode = 0;

	String sSignatureCheckInfo = "";
	String sSignatureCheckCode = "";
	String sCertificateCheckCode = "";
	String sCertificateCheckInfo = "";

	Document document = null;

	Verifier verifier = null;
	// v collects the references that have no Type, in the same order their data goes into
	// dataContainer. That lets index i of the container match v.elementAt(i) later.
	Vector v = new Vector();
	
	String xPath = "";
	String nsPrefixList = "";
	
	DOMUtils util = null;

	try {
		// Change Transform-Class for Transform.http://www.w3.org/TR/1999/REC-xslt-19991116
		log.write("class SL_VXSR_11: process: change XSLT - Transformer class",2);
		// For the rest of this call, the global XSLT transform algorithm is mapped to
		// MyTransformImplXSLT, which receives the resolver through a static setter and records the
		// stylesheets it includes. The finally block maps the algorithm back to the IXSIL default.
		IXSILInit.setAlgorithmProperty("Transform.http://www.w3.org/TR/1999/REC-xslt-19991116","at.obviTor.secsign.util.MyTransformImplXSLT");
		MyTransformImplXSLT.setResolver(resolver);

		// get byte - data
		log.write("class SL_VXSR_11: process: get byte - data",2);
		// createDocument builds the document that holds the signature, and the trimmed XPath
		// locates the signature element in it.
		document = signatureInfo.signatureEnvironment.createDocument();
		xPath = signatureInfo.signatureLocation.getXPath().trim();
		NamespaceDeclarations nsd[] = XMLUtils.getNamespaceOfElement(signatureInfo.signatureLocation.getElement());
		
		// nsPrefixList is a space-separated list of prefix and namespace pairs, and dsig always
		// comes first. Each declaration on the location element whose prefix starts with "xmlns:"
		// adds a pair. For example, xmlns:sl with namespace N adds " sl N". A declaration without
		// that prefix adds only a space.
		nsPrefixList = "dsig http://www.w3.org/2000/09/xmldsig#";
		for (int i=0; i<nsd.length; i++) {
			nsPrefixList += " ";
			if (nsd[i].sPrefix.startsWith("xmlns:")) {
				String sPrefixOnly = nsd[i].sPrefix.substring("xmlns:".length());
				nsPrefixList += sPrefixOnly + " " + nsd[i].sNamespace;
			}
			
		}
		
		XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
		// The XPath context is set up with the same prefix list that the Verifier gets below, so
		// both select the same signature element.
		xPathUtils.setupContext(xPath,document.getDocumentElement(), nsPrefixList,null);
		Element signElement = xPathUtils.selectElement(document.getDocumentElement());
		String ns = signElement.getNamespaceURI();
		// Declares the signature element's own namespace on the element itself. A prefix "dsig"
		// gives the attribute xmlns:dsig with that namespace, and an unprefixed element gets a
		// plain xmlns attribute.
		String prefix = "xmlns";
		if (signElement.getPrefix() != null) prefix +=  (":" + signElement.getPrefix() );
		signElement.setAttributeNS("http://www.w3.org/2000/xmlns/",prefix,ns);
		
		util = new DOMUtils();
	
   		// Schema Validation
     		DOMUtils.replaceSignatureElement(signElement, DOMUtils.schemaValidateSignatureElement(signElement, null, null));

		// create verifier object	
		URI baseURI = new URI("http://base");
		log.write("class SL_VXSR_11: process: create verifier object",2);
		verifier = new Verifier(document, baseURI, xPath,nsPrefixList);	
		log.write("class SL_VXSR_11: process: verifier created",2);
	
		if (resolver != null) verifier.setExternalRefResolver(resolver);

		log.write("class SL_VXSR_11: process: get signature",2);
		VerifierSignature signature = verifier.getSignature();
		// The trust manager is installed on the key providers below. Later it yields the signing
		// certificate, runs the trust check and reports the certificate status.
		MyX509TrustManagerImpl mytrust = new MyX509TrustManagerImpl();
		// Certificates taken from X509Data hints, used only if the trust manager finds no signing
		// certificate itself.
		Vector certs = new Vector();
		
		// Resolver parameters used to rebuild retrieval methods, so that their external URIs are
		// also resolved through the resolver.
		URIResolverParameters parameters = new URIResolverParameters(new URI("http://base"));
		// resolve external by resolver
		parameters.setExternalReferenceResolver(resolver);
	
		try {	
			// install the trust manager at the key providers and collect the supplied certificates
			KeyProviderInterface[] providers = ((KeyManagerImpl)(Object)signature.getKeyManager()).getKeyProviders();
	
			if (providers!= null)
			{
				X509Data x509data = null;
				for (int i = 0; i < providers.length; i++) {
					if (providers[i] instanceof KeyProviderImplX509Data) {
						((KeyProviderImplX509Data) providers[i]).setTrustManager(mytrust);
						// get certs from the X509Data hints
						for (int ii=0;ii< ((KeyProviderImplX509Data) providers[i]).getX509DataNumber();ii++) {
							x509data = ((KeyProviderImplX509Data) providers[i]).getX509DataAt(ii);
							for (int iii=0;iii<x509data.getHintNumber();iii++) {
								Object obj = x509data.getHintAt(iii);
								if (obj instanceof X509Certificate) {
									certs.add((X509Certificate)obj);
								}
							}
						}
					}
					else if ((Object)providers[i] instanceof KeyProviderImplRetrievalMethod) {
						((KeyProviderImplRetrievalMethod)(Object)providers[i]).setTrustManager(mytrust);
						RetrievalMethod retrievalMethod = null;
						Element retrievalElem = null;
						for (int ii=0;ii<((KeyProviderImplRetrievalMethod)(Object)providers[i]).getRetrievalMethodNumber();ii++) {
							// rebuild the retrieval method with the external reference resolver
							  retrievalElem = (((KeyProviderImplRetrievalMethod)(Object)providers[i]).getRetrievalMethodAt(ii)).toElement();
							  retrievalMethod = new RetrievalMethod(retrievalElem, parameters);
							  ((KeyProviderImplRetrievalMethod)(Object)providers[i]).removeRetrievalMethodAt(ii);
							  ((KeyProviderImplRetrievalMethod)(Object)providers[i]).insertRetrievalMethodAt(retrievalMethod,ii);
						}
					}
				}
			}
		}
		catch (Exception ex){
			log.write("class SL_VXSR_11: process: error during installing the trust manager:"+ex.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"error during installing the trust manager:"+ex.getMessage(), rb.getString("SLMsg_10")+
				ex.getMessage());
		}
		
		// The verification date must be set before verify and isTrusted, so that certificate
		// checks use the request's DateTime rather than the current time.
		mytrust.setVerificationDate(dtDateTime);
		X509Certificate sigCert = null;
		
		signedInfo = signature.getVerifierSignedInfo();
		VerifierReference[] ref_array = signedInfo.getVerifierReferences();
		// Only the first reference without a URI gets the resolver's data for the empty URI; the
		// break leaves any later URI-less references untouched.
		if (resolver != null) {
			for (int i=0;i<ref_array.length;i++) {
				if (ref_array[i].getURI() == null) {
					// supply the data for the reference without URI
					InputStream is = null;
					is = resolver.getDataWithEmptyURI();
					ref_array[i].setExplicitData(is,false);
					break;
				}
			}
		}
		
		// core validation
		log.write("class SL_VXSR_11: process: before signature validation",2);
		  try {
			// A failed verify does not abort: it only sets the check code and info text, and
			// manifest, certificate and response building still go ahead.
			signature.verify();
		  }catch (SignatureException ex) {
			  if (ex.getMessageId().equals("Signature.09")) {
				// reference validation failed
			  	log.write("class SL_VXSR_11: process: reference validation failed:"+ex.getMessage(),0);
			  	iSignatureCheckCode = SIGNATURE_CHECK_CODE_REFERENCE_FAILED;
				sSignatureCheckInfo = "Reference validation failed for reference";
			  }
			  else {
	  			log.write("class SL_VXSR_11: process: signature validation failed:"+ex.getMessage(),0);
				iSignatureCheckCode = SIGNATURE_CHECK_CODE_SIGNATURE_FAILED;
				// signature verification failed
				sSignatureCheckInfo = "Core validation of signature failed";
			  }
  	         
		  }

		// collect the stylesheets included by XSLT transforms
		Vector v_implicit = new Vector(); 
		// Gathers the URIs of stylesheets included by every MyTransformImplXSLT transform of every
		// SignedInfo reference, in reference order with duplicates kept. checkSignatureManifest
		// requires each of them to be referenced by the signature manifest.
		for (int i=0;i<ref_array.length;i++) {
			// check for specified transforms
			iaik.ixsil.algorithms.Transform[] transforms = ref_array[i].getTransforms();
			if (transforms != null) {
				for (int iii=0;iii<transforms.length;iii++) {
					if (transforms[iii] instanceof MyTransformImplXSLT) {
						Vector v_values = ((MyTransformImplXSLT)transforms[iii]).getIncludedStylesheets();
						for (int iiii = 0;iiii<v_values.size();iiii++) {
							v_implicit.addElement((String)v_values.elementAt(iiii));
						}
					}					
				}
			}
		}
		
		
		// check signature manifest, if available, and store displaydata in own container
		log.write("class SL_VXSR_11: process: before manifest validation",2);

		// Owner document for the imported manifest check elements, so they outlive the temporary
		// documents they were built in.
		Document xmlDocument = new DocumentImpl();
		Vector manifests = new Vector();
		Element sigManifestElement = null;
		Element manifestxml = null;
		
		// manifestCounter marks whether a signature manifest was seen, and a second one aborts.
		// The two bCharsetSupported flags become 1 when an ETSI SignedProperties reference of the
		// v1.1.1 type or of the undated type is found. oETSIRef keeps the last such reference.
		int manifestCounter = 0;
		int bCharsetSupported = 0;
		int bCharsetSupportedV3 = 0;
		VerifierReference oETSIRef = null;
		DataContainer dataContainer = new DataContainer();
		Date dtSignatureDate = null;
		for (int i = 0;i< ref_array.length;i++) {  
			log.write("class SL_VXSR_11: process: detected reference",2);

			// References are sorted by Type: signature manifest, XMLDSIG Manifest, or one of the
			// two ETSI SignedProperties types. Any other non-null Type is skipped. A null Type
			// marks signed data for display.
			String sType = ref_array[i].getType();
			if (sType != null) {
				if (sType.equals("http://www.buergerkarte.at/specifications/Security-Layer/20020225#SignatureManifest")) {
					log.write("class SL_VXSR_11: process: Type of detected manifest is: signature manifest",2);
					// only one sig manifest is possible
					if (manifestCounter != 0) {
						// throw exception up to caller -> process can not continue
						log.write("class SL_VXSR_11: process: more than one signature manifest detected",0);
						throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_VALIDATION(getProtocolVersion()),"more than one signature-manifest detected", rb.getString("SLMsg_570") );
					}
					manifestCounter = 1;
					log.write("class SL_VXSR_11: process: Type of detected manifest is: Signaturemanifest",2);
					// The manifest's own references are checked together with the included
					// stylesheet URIs collected above.
					sigManifestElement = checkSignatureManifest(ref_array[i].dereferenceManifest().getVerifierReferences(), v_implicit);
					sigManifestElement = (Element)xmlDocument.importNode(sigManifestElement,true);
				}
				else if (sType.equals("http://www.w3.org/2000/09/xmldsig#Manifest")) {
					log.write("class SL_VXSR_11: process: Type of detected manifest is: Common manifest",2);
					// i+1 is the 1-based position of this reference in SignedInfo, written as
					// ReferringSigReference.
					manifestxml = checkCommonManifest( ref_array[i], i+1);
					manifestxml = (Element)xmlDocument.importNode(manifestxml,true);
					manifests.addElement(manifestxml);
				} 
				// load etsi-attributes
				else if (sType.equals("http://uri.etsi.org/01903/v1.1.1#SignedProperties")) {
					bCharsetSupported = 1;
					oETSIRef = ref_array[i];
				}
				else if (sType.equals("http://uri.etsi.org/01903#SignedProperties")) {
					bCharsetSupportedV3 = 1;
					oETSIRef = ref_array[i];
				}
			}
			else {
				// The transformed bytes come from the digest algorithm instance, which must be a
				// MyDigestAlgorithmImpl; any other class throws ClassCastException and ends in the
				// unknown-error exception.
				byte[] data = ((MyDigestAlgorithmImpl)ref_array[i].getDigestAlgorithm()).getTransformedData();
				String sRefId = "";
				if (ref_array[i].getId() != null) sRefId = ref_array[i].getId();
				// set here reference-id
				// mimetypes and charset will not be set, here
				dataContainer.addDisplayData(data,"",sRefId);
				v.addElement(ref_array[i]);
			}
			
		}
		
		// check if signature-manifest was detected
		if (manifestCounter == 0) {
			if (v_implicit.size() > 0) {
				log.write("class SL_VXSR_11: process: no signature-manifest detected but external stylesheet references",2);
				// create signature manifest with code=1, info=no manifest used
				sigManifestElement = createMissingSignatureManifest();
				sigManifestElement = (Element)xmlDocument.importNode(sigManifestElement,true);
				
			}
			else {
				log.write("class SL_VXSR_11: process: no signature-manifest necessary",2);
				sigManifestElement = createSignatureManifestOK();
				sigManifestElement = (Element)xmlDocument.importNode(sigManifestElement,true);
			}
		}
				
	
		ETSISigningCertificate ec = null;
		String sEtsiSignCertIssuerName = null;
		String sEtsiSignCertSerialNumber = null;
		ETSIElements etsiElements = null;
		
		// check on signing certificate, if etsi-attributes are available
			if ((bCharsetSupported != 0) || (bCharsetSupportedV3 != 0)) { 
				String sNameSpace = "http://uri.etsi.org/01903/v1.1.1#";
				if (bCharsetSupportedV3 != 0) sNameSpace = "http://uri.etsi.org/01903/v1.3.2#";
			
				log.write("class SL_VXSR_11: process: etsi-attributes available",2);
			try {
				// create element
				Element oElement = dereferenceETSIElements(oETSIRef);
				log.write("class SL_VXSR_11: process: after dereferenceETSIElements",2);
				log.write("class SL_VXSR_11: process: before ETSIElements",2);
				etsiElements = new ETSIElements(oElement,sNameSpace);
				log.write("class SL_VXSR_11: process: after ETSIElements",2);			
			} catch (Exception e) {
				log.write("class SL_VXSR_11: process: format of etsi-attribute invalid, ex:"+e.getMessage(),0);
				throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_VALIDATION(getProtocolVersion()),"format of etsi-attribute invalid", rb.getString("SLMsg_580") );
			}

			log.write("class SL_VXSR_11: process: before getSigningCertificate",2);
			// get signing certificate data
			ec = etsiElements.getSigningCertificate();
			if (ec != null) {
				sEtsiSignCertIssuerName = ec.getIssuerName();
				sEtsiSignCertSerialNumber = ec.getSerialNumber();
				log.write("class SL_VXSR_11: process: after getSigningCertificate",2);
			}
			}


		
		// determine signing cert, and check status (on trusted cert)
		sigCert = mytrust.getSignatureCertificate();
		if (sigCert == null) {
			// check with supplied certificates
			if (certs.size() > 0) {
				X509Certificate oCert = null;
				for (int i = 0 ; i<certs.size(); i++) {
					oCert = (X509Certificate)certs.elementAt(i);
					int iii = 0;
					BasicConstraints b;
					try {
						b = (BasicConstraints)oCert.getExtension(BasicConstraints.oid);		
						if (b != null) {
							if (!b.ca()) {
								iii = 1;
								sigCert = oCert;
								break;
							}
							sigCert = oCert;
						}
						else {
							sigCert = oCert;
						}
					} catch (Exception e) {
						sigCert = oCert;
					}
				}
			
			}
			// Neither the trust manager nor the hints supplied a certificate, so the request fails
			// with the key-info-missing code and message SLMsg_590.
			if (sigCert == null) {
				log.write("class SL_VXSR_11: process: error in get certificate",0);
				throw new SigClientException(ErrorCodes.get_ERR_CORE_KEYINFO_MISSING(getProtocolVersion()),"error in get certificate", rb.getString("SLMsg_590") );
			}
		
			// Runs the trust check on the picked certificate so that getCertStatus below reports
			// its status; the return value is not used here.
			mytrust.isTrusted(sigCert);
		}
		  
		// check trusted certificate with etsi-certificate data
		if ((sEtsiSignCertIssuerName != null) && (sEtsiSignCertSerialNumber != null)) {
			String sCertSerialNumber = sigCert.getSerialNumber().toString();
			if ((!sEtsiSignCertIssuerName.equals(sigCert.getIssuerDN().getName()))
		  	  || (!sEtsiSignCertSerialNumber.equals(sCertSerialNumber)) ) {
				log.write("class SL_VXSR_11: process: certificate data does not match signingCertificate",0);
				throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_VALIDATION(getProtocolVersion()),"certificate data does not match signingCertificate", rb.getString("SLMsg_580") );
			
			}
			else log.write("class SL_VXSR_11: process: certificate data matching signingCertificate",2);   
		}
		  
		// check status of signing certificate
		log.write("class SL_VXSR_11: process: before getCertStatus",2);
		CertStatusResp certstatus = mytrust.getCertStatus();
		log.write("class SL_VXSR_11: process: after getCertStatus",2);
		// Maps trust-manager status 0 to 5 to the same certificate code, and builds the info text
		// as the matching StatusCode value, a colon and the trust manager's message. For example,
		// status 4 with message m gives code "4" and info "<REVOKED value>:m".
		switch (certstatus.iCertStatus) {
			
			case 0:
				iCertificateCheckCode = 0;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_OK) + ":"+certstatus.sMessage;
				break;
			case 1:
				iCertificateCheckCode = 1;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN) + ":" + certstatus.sMessage;
				break;
			case 2:
				iCertificateCheckCode = 2;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE) + ":" + certstatus.sMessage;
				break;
			case 3:
				iCertificateCheckCode = 3;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS) + ":" + certstatus.sMessage;
				break;
			case 4:
				iCertificateCheckCode = 4;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_REVOKED) + ":" + certstatus.sMessage;
				break;
			case 5:
				iCertificateCheckCode = 5;
				sCertificateCheckCode = String.valueOf(iCertificateCheckCode);
				sCertificateCheckInfo = String.valueOf(StatusCode.INFO_CERTIFICATE_CHECK_CODE_ONHOLD) + ":" + certstatus.sMessage;
				break;
		
		}
	
      // The viewing block runs only when core validation succeeded and ETSI signed properties were
      // found, because it needs their data object formats and signing time.
      if (iSignatureCheckCode == SIGNATURE_CHECK_CODE_OK)
	  {
		  if ( (bCharsetSupported != 0) || (bCharsetSupportedV3 != 0))
		  {
			  log.write("class SL_VXSR_11: process: SignatureCheck OK and ETSI-Attributes available - try viewing",2);
			  try {
					// Resolves each DataObjectFormat's Reference attribute within the verifier's
					// document to find the dsig:Reference it describes.
					InternalReferenceResolverImpl internalResolver = new InternalReferenceResolverImpl();

					// iterate over all DataObjectFormats and determine mimetype and charset of the referenced dsig:Reference
  			  		ETSIDataObjectFormat[] oElements = etsiElements.getDataObjectFormats();
  			  		// Each DataObjectFormat must carry a mime type, or an exception ends the
  			  		// viewing block. The charset defaults to an empty string. Mime type and
  			  		// charset go to the display entry whose Id matches the dsig:Reference's Id
  			  		// attribute, and getID returning a negative value means no entry matches, so
  			  		// nothing is set.
  			  		for (int i=0;i<oElements.length;i++) {
					  log.write("class SL_VXSR_11: process: dataObjectFormat: reference:"+oElements[i].getReference(),2);
  			  		  // get mimetype
  			  		  String sMimeType = oElements[i].getMimeType();
					  log.write("class SL_VXSR_11: process: MimeType:"+sMimeType,2);
  			  		  if (sMimeType != null) {
  			  		  	// get charset
  			  		  	String sCharset = oElements[i].getCharset();
  			  		  	if (sCharset == null) sCharset = "";
  			  		  	
  			  		  	// get dsig:reference which is the reference-attribute of this element
						log.write("class SL_VXSR_11: process: get corresponding dsig:Reference",2);
  						NodeList nodelist = internalResolver.resolve(new URI(oElements[i].getReference()),verifier.getDocument(),null);
  						// dereferenced URI points to the dsig:Reference
  						Element oDsigReference = XMLUtils.getFirstElementFromNodelist(nodelist);
	  					if (oDsigReference != null) {
						  	// check if reference found and mimetypes available
							log.write("class SL_VXSR_11: process: dsig:Reference found:"+oDsigReference.getAttribute("Id"),2);
							int iReferenceID = dataContainer.getID(oDsigReference.getAttribute("Id"));
							if (iReferenceID >= 0) {
								log.write("class SL_VXSR_11: process: setMimeType, setCharset",2);
								dataContainer.setMimeType(iReferenceID,sMimeType);
								dataContainer.setCharset(iReferenceID,sCharset);
								}  						
  						}
  					 }
  			  		  else { throw new Exception("UnsupportedContentType detected"); }
  			  		}
					
					SecureImageContainer secImgCont = null;
  			  		
					// Second pass over every display entry: an entry still without a mime type
					// throws, which ends the viewing block without showing anything.
					for (int i=0;i<dataContainer.size();i++) {
					    log.write("class SL_VXSR_11: process: check if mimetype detected", 2);
						// check if mimetype is available
						String sMimeType = dataContainer.getMimeType(i);
						if (( ( sMimeType != null) && (sMimeType.length() > 0))) {
							log.write("class SL_VXSR_11: process: determine dsig:reference", 2);
							// determine dsig:Reference to determine, if we have an additional base64-transform
  			  		  
							VerifierReference oVRef = (VerifierReference)v.elementAt(i);
							// determine if URI is a reference, and if has base64 transforms
							String sRef = oVRef.getURI();
  			  		  				
  			  		  		iaik.ixsil.algorithms.Transform[] transformarray = oVRef.getTransforms();
  			  		  		int iTransposSize = 0;
  			  		  		if (transformarray != null) {
  			  		  		  iTransposSize = transformarray.length;
  			  		  		}
  			  		  		 byte[] baContent = dataContainer.getContent(i);
							// Plain-text mime types are re-encoded to UTF-8 only in two cases. One
							// is a URI for which URI.isReference() is false and no transforms are
							// present. The other is when the last transform is a base64 decode.
							// The charset from DataObjectFormat is used, falling back to
							// ISO-8859-1. An unsupported charset throws
							// SignatureIndeterminateException, which becomes error SLMsg_600.
							if (sMimeType.equals("text/tab-separated-values") 
								|| sMimeType.equals("application/sgml")
								|| sMimeType.equals("text/sgml")
								|| sMimeType.equals("message/rfc822")
								|| sMimeType.equals("text/plain")) {
							
								log.write("class SL_VXSR_11: process: Mimetype="+sMimeType, 2);
								if ((!(new URI(sRef)).isReference() && (iTransposSize == 0)) 
								|| (iTransposSize > 0) && (transformarray[transformarray.length-1] instanceof TransformImplBase64Decode)) {
									// use charset from DataObjectFormat
									log.write("class SL_VXSR_11: process: Use encoding of FinalDataMetaInfo", 2);
									String sCharset = dataContainer.getCharset(i);
									if ((sCharset == null) || (sCharset.length() == 0)) sCharset = "ISO-8859-1";
									String sContent = "";
									try {
										sContent = new String(baContent,sCharset);
									} catch(Exception e) {
										log.write("class SL_VXSR_11: process: could not decode content with charset "+sCharset+":"+e.getMessage(),0);
										throw new SignatureIndeterminateException("could not decode content with charset "+sCharset);
									}
									dataContainer.setContent(i,sContent.getBytes("UTF-8"));

									// only change content, leave DOM as is -> content is used
									log.write("class SL_VXSR_11: process: changed display-data", 2);
								
								}
							}
							else {
								// Every other mime type is parsed as XML. The entry's bytes are
								// replaced by the serialized root element, and the DOM is kept so
								// that createResponse can copy it into TransformedData. A parse
								// error ends the viewing block.
								log.write("class SL_VXSR_11: process: Mimetype=text/xml or text/html, use xml-directive", 2);
								Document xmlContainer = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(baContent), null, 1, null, null);

								Element oResultElement = xmlContainer.getDocumentElement();

		 						byte[] baResult = XMLUtils.docToByteArray(oResultElement,true);

								dataContainer.setContent(i,baResult);	
								dataContainer.setContentDOM(i,oResultElement);	
								log.write("class SL_VXSR_11: process: changed display-data", 2);
								// For HTML and XHTML, the images are analysed and resolved through
								// the resolver. Every image source must equal the URI of some
								// SignedInfo reference, or the result is indeterminate and the
								// request fails with SLMsg_600. The image containers of all
								// entries are merged into one.
								if ((sMimeType.equals("text/html")) || (sMimeType.equals("application/xhtml+xml"))) {
									SecureHTMLProcessor myshp = new SecureHTMLProcessor(new String(baResult, "UTF-8"));
              								myshp.analyseHTML();
            								if (myshp.containsImages() == true) {
										SecureImageContainer nsecImgCont = myshp.getSecureImageContainer();
                							ImgTag.setResolver(resolver);
                							nsecImgCont.resolveImages();
												// check that every image source is a signed reference
												Enumeration ALbum = nsecImgCont.getImages();
												while (ALbum.hasMoreElements())
												{
													ImgTag itag = (ImgTag)ALbum.nextElement();
													if (isReferenceAvailable(itag.getImgSource()) == null)
													{
														log.write("class SL_VXSR_11: process: could not find image reference:"+itag.getImgSource(),0);
														throw new SignatureIndeterminateException("could not find image reference:"+itag.getImgSource());
														
													}
												
												}
												
												// combine secImgCont to this container
												if (secImgCont == null) secImgCont = new SecureImageContainer();	
												secImgCont.addContainer(nsecImgCont);
										}
									}
							
							}
							
						}
						else { throw new Exception("No Mimetypes detected for Reference"); }
					}
				
				// set image-container to viewer
				viewer.setSecureImageContainer(secImgCont);
							
				// get signingTime and display signingTime with signer of certificate
				log.write("class SL_VXSR_11: process: determine signature-attributes", 2);
				// The signing time from the ETSI properties is also passed to createResponse for
				// the SigningTime element.
				dtSignatureDate = (etsiElements.getSigningTime()).getDate();
				
				String sSignerCertData = SCUtils.getCertData(sigCert);
				String sSubjectDN = SCUtils.getSubjectDN(sigCert);
		
				Vector vAttributes = new Vector();
				// The viewer gets the signer's subject DN with the certificate data as attribute
				// type 2, and, when present, the formatted signing time as type 3.
				vAttributes.addElement(new SignatureAttribute(2,rb.getString("SLMsg_30"),sSubjectDN,sSignerCertData));
				if (dtSignatureDate != null) {
					String sDatum = SCUtils.getDateString(dtSignatureDate);
					vAttributes.addElement(new SignatureAttribute(3,rb.getString("SLMsg_210"),sDatum,""));
				}
				
				if (!bSilent ) {
					log.write("class SL_VXSR_11: process: call secure - viewer", 2);
					// Blocks until the viewer is closed, then processing continues with the
					// response.
					viewer.display(dataContainer,vAttributes, iCertificateCheckCode, getProtocolVersion());
					log.write("class SL_VXSR_11: process: secure - viewer closed", 2);
				}
				
				
			} catch (SignatureIndeterminateException sie) {
					throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_VALIDATION(getProtocolVersion()),sie.getMessage(), rb.getString("SLMsg_600"));
				} catch (Exception e) {
			  log.write("class SL_VXSR_11: process: error during viewing:"+e.getMessage(), 0);

			  	
			  }
		  }
	  }
		Response response = new Response();
		// The signature manifest element is always set by now: it comes either from
		// checkSignatureManifest or from one of the two create methods.
		response.setResponse(createResponse(iSignatureCheckCode,sSignatureCheckInfo, sigManifestElement, manifests, sCertificateCheckCode, sCertificateCheckInfo, sigCert, dataContainer,dtSignatureDate));

		log.write("class SL_VXSR_11: process: end", 2);
		return response;
	}
	catch (SigClientException se) {
			log.write("class SL_VXSR_11: process: SigClientException:"+se.getMessage(),0);
			throw se;
	}
		catch (Exception e) {
			log.write("class SL_VXSR_11: process: Exception:"+e.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"unexpected error:"+e.getMessage(), rb.getString("SLMsg_10")+
				e.getMessage());
	}
	// register transform again
	finally {
		// Runs on every exit path, so later requests get the default IXSIL XSLT transform again.
		IXSILInit.setAlgorithmProperty("Transform.http://www.w3.org/TR/1999/REC-xslt-19991116","iaik.ixsil.algorithms.TransformImplXSLT");			
	
	}
  }

		  	   
	/**
	 * Builds a standalone SignatureManifestCheck with code 1 and an empty Info. The elements are
	 * created with prefixed names but no namespace URI, and the caller imports the result into its
	 * own document.
	 */
	private Element createMissingSignatureManifest() throws SigClientException {
		Document document = new DocumentImpl();
		try {
			Element sigManifest = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":SignatureManifestCheck");
			document.appendChild(sigManifest);
			Element sigManifestCheckCode = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Code");
			sigManifest.appendChild(sigManifestCheckCode);
			sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_NO_MANIFEST)));
			Element sigManifestCheckInfo = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Info");
			sigManifest.appendChild(sigManifestCheckInfo);
			return sigManifest;
		}
		catch (Exception e) {
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"error during creating an empty signature-manifest:"+e.getMessage(), rb.getString("SLMsg_10")+
				e.getMessage());
		
		}
	}

	/**
	 * Same structure as createMissingSignatureManifest, but with code 0 and an empty Info, for
	 * signatures that need no signature manifest.
	 */
	private Element createSignatureManifestOK() throws SigClientException {
		Document document = new DocumentImpl();
		try {
			Element sigManifest = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":SignatureManifestCheck");
			document.appendChild(sigManifest);
			Element sigManifestCheckCode = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Code");
			sigManifest.appendChild(sigManifestCheckCode);
			sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_OK)));
			Element sigManifestCheckInfo = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Info");
			sigManifest.appendChild(sigManifestCheckInfo);
			return sigManifest;
		}
		catch (Exception e) {
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"error during creating an empty signature-manifest:"+e.getMessage(), rb.getString("SLMsg_10")+
				e.getMessage());
		
		}
	}
	
	/**
	 * Builds an XMLDSIGManifestCheck for one XMLDSIG manifest. Info first holds
	 * ReferringSigReference with the caller's 1-based index, followed by one FailedReference per
	 * manifest reference whose digest fails, also 1-based. For example, failures at the second and
	 * fourth references add FailedReference 2 and 4 and set Code to 1. The Code element comes
	 * first, but its text is added only after all digests are checked.
	 */
	private Element checkCommonManifest(VerifierReference ref, int index) throws SigClientException {
		
		Document document = new DocumentImpl();
		
		Element cmcheck = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":XMLDSIGManifestCheck");
		document.appendChild(cmcheck);
		Element cmcheckcode = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Code");
		cmcheck.appendChild(cmcheckcode);
		Element cmcheckinfo = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Info");
		cmcheck.appendChild(cmcheckinfo);
		Element cmcheckinforef = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":ReferringSigReference");
		cmcheckinfo.appendChild(cmcheckinforef);
		cmcheckinforef.appendChild(document.createTextNode(String.valueOf(index)));
		
		try {
			// Dereferencing the manifest or computing a digest may throw; either aborts the whole
			// request with the unknown-error code instead of producing a failed check element.
			VerifierReference[] refs_array = ref.dereferenceManifest().getVerifierReferences();
			boolean bAllValid = true;
			
			for (int i=0;i<refs_array.length;i++) {
				boolean bValidReference = refs_array[i].verifyDigest();
				if (!bValidReference) {
					// now add info element
					Element cmcheckinferef = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":FailedReference");
					cmcheckinfo.appendChild(cmcheckinferef);
					cmcheckinferef.appendChild(document.createTextNode(String.valueOf(i+1)));
					bAllValid = false;
				}
			}
			if (!bAllValid) {
				cmcheckcode.appendChild(document.createTextNode(String.valueOf(XMLDSIG_MANIFEST_CHECK_FAILED)));
			}
			else cmcheckcode.appendChild(document.createTextNode(String.valueOf(XMLDSIG_MANIFEST_CHECK_OK)));
			return cmcheck;
		} catch (Exception e) {
			log.write("class SL_VXSR_11: checkCommonManifest: Exception:"+e.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"error during verifying the common-manifest references:"+e.getMessage(), rb.getString("SLMsg_10")+
				e.getMessage());
		}
	}

	/**
	 * Checks the references of a signature manifest in three steps, and each of the first two
	 * returns early. Any reference with transforms gives code 2. An included stylesheet URI that
	 * equals no reference URI gives code 2. Otherwise every digest is verified; failures are
	 * listed as 1-based FailedReference entries with code 3, and code 0 is set when all pass. An
	 * empty manifest with no stylesheets gives code 0.
	 */
	private Element checkSignatureManifest(VerifierReference[] refs_array, Vector v_stylesheets) throws SigClientException {
		log.write("class SL_VXSR_11: checkSignatureManifest: start",2);
		Document document = new DocumentImpl();
	
		Element sigManifest = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":SignatureManifestCheck");
		document.appendChild(sigManifest);
		Element sigManifestCheckCode = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Code");
		sigManifest.appendChild(sigManifestCheckCode);
		Element sigManifestCheckInfo = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":Info");
		sigManifest.appendChild(sigManifestCheckInfo);
	
		// check transforms
		for (int i=0;i<refs_array.length;i++) {
			iaik.ixsil.algorithms.Transform[] transforms = refs_array[i].getTransforms();
			if (transforms != null) {
				// error-> add info element, break -> step out
					log.write("class SL_VXSR_11: checkSignatureManifest: found transforms in signature manifest",0);
				sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_RANGE_FAILED)));
				sigManifestCheckInfo.appendChild(document.createTextNode("signature manifest contains dsig:Transforms"));
				return sigManifest;
			} 
		}

		// every included stylesheet has to be referenced by the signature manifest
		for (int i = 0; i< v_stylesheets.size(); i++) {
			String sImplicitUri = (String)v_stylesheets.elementAt(i);
			// match uris
			boolean bFound = false;
			for (int j=0;j<refs_array.length;j++) {
				if (sImplicitUri.equals(refs_array[j].getURI())) {
					bFound = true;
					break;
				}				
			}
			if (!bFound) {
				log.write("class SL_VXSR_11: checkSignatureManifest: required manifest reference not contained in signature-manifest",0);

				sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_RANGE_FAILED)));
				sigManifestCheckInfo.appendChild(document.createTextNode("required implicit transformation parameter not contained in signature-manifest"));
				return sigManifest;
			}
		
		}

		// if ok - verify references, iterate and verify
		boolean bAllValid = true;
		try {
			for (int i=0;i<refs_array.length;i++) {
				boolean bValidReference = refs_array[i].verifyDigest();
				if (!bValidReference) {
					// now add info element
					Element sigManifestCheckInfoReference = document.createElement(((getProtocolVersion()==2)?"sl11":"sl12")+":FailedReference");
					sigManifestCheckInfo.appendChild(sigManifestCheckInfoReference);
					sigManifestCheckInfoReference.appendChild(document.createTextNode(String.valueOf(i+1)));
					bAllValid = false;
				}
			}
		} catch (Exception e) {
			log.write("class SL_VXSR_11: checkSignatureManifest: Exception:"+e.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
				"error during verifying the manifest references:"+e.getMessage(), rb.getString("SLMsg_10")+e.getMessage());
		}
	
		
		if (!bAllValid) {
			sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_REFERENCE_FAILED)));
			sigManifestCheckInfo.appendChild(document.createTextNode("signature verification of signature manifest failed"));
		}
		else
		{
			sigManifestCheckCode.appendChild(document.createTextNode(String.valueOf(SIGNATURE_MANIFEST_CHECK_CODE_OK)));
		}
		return sigManifest;
	}

    /**
     * True only when the reference URI is exactly "#Manifest".
     */
    private boolean isClientManifest(VerifierReference ref) {
		if (ref.getURI().equals("#Manifest")) {
			return true;
		}
		else return false;
	}
	
	 /**
	  * Builds the response in a fixed order. SignerInfo comes first when a certificate is known,
	  * then SignatureCheck, the signature manifest check, each common manifest check in reference
	  * order, and CertificateCheck. SigningTime and TransformedData follow only when the check
	  * code is 0 and Details was requested. The result is returned as serialized bytes.
	  */
	 private byte[] createResponse(int iSignatureCheckCode, String sSignatureCheckInfo,
		Element oSignatureManifest, Vector oManifests, String sCertificateCode, String sCertificateInfo,
		X509Certificate oSigningCert, DataContainer display, Date signingDate)
	{
		log.write("class SL_VXSR_11: createResponse: start", 2);
		// create dom-document and namespace
		Document response = new DocumentImpl();
		String sNameSpace = "http://www.buergerkarte.at/namespaces/securitylayer/20020831#"; 
		if (getProtocolVersion() != 2) sNameSpace = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#"; 
		Element root = response.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12")+":VerifyXMLSignatureResponse");
		// The root declares its own prefix. Protocol version 2 additionally declares the sl10
		// prefix, which the CertificateCheck children below use.
		Attr baseAttr = response.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:" + ((getProtocolVersion()==2)?"sl11":"sl12"));
		baseAttr.setNodeValue(sNameSpace);
		root.setAttributeNode(baseAttr);
		if (getProtocolVersion()==2) // add sl10-namespace
		{
			 Attr oAttr = response.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:sl10");
			 oAttr.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020225#");
			 root.setAttributeNode(oAttr);
		}
		response.appendChild(root);
		
		// add dsig namespace
		Attr dsignATTR = response.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:dsig");
		dsignATTR.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
		root.setAttributeNode(dsignATTR);
		
		// SignerInfo carries the subject and issuer in RFC 2253 form, the decimal serial number,
		// and an empty QualifiedCertificate marker when SCUtils recognises a qualified
		// certificate.
		if (oSigningCert != null)
		{
			Element oSignerInfo = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":SignerInfo");
			root.appendChild(oSignerInfo);

			Element x509data = response.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509Data");
			oSignerInfo.appendChild(x509data);

			Element x509subjectname = response.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509SubjectName");
			x509data.appendChild(x509subjectname);
			x509subjectname.appendChild(response.createTextNode(SCUtils.toRFC2253String(oSigningCert.getSubjectDN().getName())));

			Element x509issuerserial = response.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509IssuerSerial");
			x509data.appendChild(x509issuerserial);

			Element x509IssuerName = response.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509IssuerName");
			x509issuerserial.appendChild(x509IssuerName);

			x509IssuerName.appendChild(
				response.createTextNode(SCUtils.toRFC2253String(oSigningCert.getIssuerDN().getName())));

			Element serialnumber = response.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509SerialNumber");
			x509issuerserial.appendChild(serialnumber);

			serialnumber.appendChild(response.createTextNode(oSigningCert.getSerialNumber().toString()));

			if (SCUtils.isQualifiedCertificate(oSigningCert))
			{
				Element qualifiedCertificate = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":QualifiedCertificate");
				x509data.appendChild(qualifiedCertificate);
			}
		}

		// Signature verification
		Element signatureCheck = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":SignatureCheck");
		root.appendChild(signatureCheck);

		Element code = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":Code");
		signatureCheck.appendChild(code);
		Element info = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":Info");
		signatureCheck.appendChild(info);

		code.appendChild(response.createTextNode(String.valueOf(iSignatureCheckCode)));
		info.appendChild(response.createTextNode(sSignatureCheckInfo));

		Element copiedNode = null;

		// Signature Manifest
		copiedNode = (Element) response.importNode(oSignatureManifest,true);
		root.appendChild(copiedNode);

		// common manifests
		for (int i=0;i<oManifests.size();i++) {
			Element oElement = (Element)oManifests.elementAt(i);
			
			copiedNode = (Element) response.importNode(oElement,true);
			root.appendChild(copiedNode);
		
		}

		Element oCertCheck = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl11":"sl12")+":CertificateCheck");
		root.appendChild(oCertCheck);

		// Under protocol version 2, Code and Info here take the sl10 prefix, while the namespace
		// URI stays sNameSpace.
		Element certcode = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl10":"sl12")+":Code");
		oCertCheck.appendChild(certcode);
		Element certinfo = response.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl10":"sl12")+":Info");
		oCertCheck.appendChild(certinfo);

		certcode.appendChild(response.createTextNode(sCertificateCode));
		certinfo.appendChild(response.createTextNode(sCertificateInfo));

		// check if show details is set
		if (iSignatureCheckCode == SIGNATURE_CHECK_CODE_OK && bDetails)
		{
		   // display added content first
		   if (signingDate != null)
		   {
				Element signingTime = response.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/20020831#","sl11:SigningTime");
  				signingTime.appendChild(response.createTextNode(SCUtils.getDateString(signingDate)));
  				root.appendChild(signingTime);
  		  }
		   
		   // display signed data again
		   if (display != null)
		   {
			   Element data = null;
			   
			   Element display_data = response.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/20020831#","sl11:TransformedData");
			   boolean bDataFound = false;
			   // Each display entry with a kept DOM becomes a Data element holding a copy of that
			   // DOM. Other entries are decoded from UTF-8 into a text node, and an entry that
			   // fails to decode is skipped. TransformedData is added only if at least one Data
			   // element was built.
			   for (int i=0;i<display.size();i++)
			   {
				   	Element display_elem = display.getContentDOM(i);
					if (display_elem != null)
				   	{
						data = response.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/20020831#","sl11:Data");	
						copiedNode = null;
						copiedNode = (Element) response.importNode(display_elem,true);
						data.appendChild(copiedNode);
						display_data.appendChild(data);
						bDataFound = true;
				   	}
					else
					{
						String sDisplayData = null;
						try
						{
							sDisplayData = new String(display.getContent(i),"UTF-8");	
						}
						catch (Exception e) { }
						
						if (sDisplayData != null)
				   		{
							data = response.createElementNS("http://www.buergerkarte.at/namespaces/securitylayer/20020831#","sl11:Data");	
							data.appendChild(response.createTextNode(sDisplayData));
							display_data.appendChild(data);
							bDataFound = true;
				   		}
					}
			   }
			    
			   
			   if (bDataFound)
			   {
				   root.appendChild(display_data);
			   }
		   }
		}		

		// output
		ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();

		// serialize document
		try {
			// Serialization errors are ignored, so the returned array may be empty or hold only
			// part of the document.
			DOMUtilsImpl util = new DOMUtilsImpl();
			util.serializeDocument( response, baos);
				
		}
		catch (Exception e) { }
		
		log.write("class SL_VXSR_11: createResponse: end", 2);

		return baos.toByteArray();
	}

	/**
	 * Runs the reference's transforms. An InputStream result is parsed, and its root element is
	 * returned. A node list result gives its first element, and a list with no element throws,
	 * which process reports as an invalid ETSI attribute format.
	 */
	private Element dereferenceETSIElements(VerifierReference oRef) throws Exception
	{
		Object oNodes = oRef.processTransforms(0, false);
		Element oElement = null;
		
		boolean bSuccess = false;

		if (oNodes instanceof InputStream) {
		  return
			DOMUtils.createDocumentFromXMLInstance((InputStream)oNodes, null, 1,null,null).getDocumentElement();
		}
		else {
			oElement = XMLUtils.getFirstElementFromNodelist((NodeList)oNodes);
			if (oElement != null) bSuccess = true;
		}

		if (bSuccess) return oElement;
		else
		{
			throw new Exception("cannot create etsi-elements");
		
		}

	}
	
	/**
	 * Linear search of the SignedInfo references stored by process for the first whose URI equals
	 * sRHS exactly. References without a URI are skipped, and null is returned when none matches.
	 */
	private VerifierReference isReferenceAvailable(String sRHS)
	{
		VerifierReference oRef = null;
		
		VerifierReference[] ref_array = signedInfo.getVerifierReferences();
		
		for (int i=0;i<ref_array.length;i++)
		{
			// references without URI are skipped
			if (ref_array[i].getURI() != null && ref_array[i].getURI().equals(sRHS))
			{
				oRef = ref_array[i];
				break;
			}
		
		}
		
		return oRef;
	}

	
	
}
