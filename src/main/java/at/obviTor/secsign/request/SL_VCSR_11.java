/*
 * Verifies a CMS signature for a security-layer VerifyCMSSignatureRequest and builds the XML
 * response. validate() must run first: it reads the Signatories index, the check time, the Base64
 * signature and an optional DataObject into fields, and process() then works only from those
 * fields. process() parses the signature and, when the content is not embedded, supplies it from
 * the DataObject. It then verifies the chosen signer, queries OCSP for that signer's certificate
 * at the check time, and may show the signed content in the viewer. createResponse() writes the
 * result codes under the sl11 prefix for protocol version 2 and sl12 otherwise; an invalid
 * signature becomes code 1 in the response, not an exception.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.MyPrintStream;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;
import at.obviTor.util.SCUtils;
import at.obviTor.util.StatusCode;
import at.obviTor.util.XMLUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.SignatureException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class handles an VerifyCMSSignature-request in the securitylayer-format (1.1 and 1.2).
 */
public class SL_VCSR_11 extends XMLRequest 
{

	/** request-name */
	public final static String SL_REQUEST = "SL_VCSR_11";
  
	/** code for signature-check */
	public final static int SIGNATURE_CHECK_CODE_OK = 0;
  
	/** code for signature-check */
	public final static int SIGNATURE_CHECK_CODE_FAILED = 1;
  
  
	/** CMSSignature-element */
	private Element sig_data_elem = null;
  
	/** DateTime-element */
	private Element datetime_elem = null;
  
	/** Date */
	private Date dtDateTime = null;
  
	/** DataObject-element */
	private Element dataObject_elem = null;
  
	/** Parameter Signatories */
	private String sSignatories = null;
  
	/** stores signer-certificate */
	private X509Certificate signer_cert = null;
  
	/** DataObject */
	private DataObject_CCSR_11 dataObject = null;
  
	/** CMSSignature */
	private byte[] btSignature = null;
  
	/** SignerInfo */
	private SignerInfo signerInfo = null;
  
	/** clientrequest */
	private Document request = null;
  
  
	/** A Viewer, for showing the signature */
	private Viewer viewer = null;
  
	/** Logger */
	private Log log = Log.getInstance();
  
	/** localized messages */
	private ResourceBundle rb = null;
  
  
	/**
	 * Constructor of this class.
	 * 
	 * @param request request to handle (complete signature-request)
	 */
	public SL_VCSR_11(Document request)
	{
		log.write("class SL_VCSR_11: constructor:",2);
		// The localized bundle is loaded once and supplies the user-facing text of every
		// SigClientException thrown by this class.
		rb = LangRes.getInstance().getBundle();
		this.request = request;
		GlobalContext gc = GlobalContext.getInstance();
		// The viewer is created up front with the global context's parent window, even though
		// process() only uses it when a content-hint MIME type is found.
		viewer = new Viewer(gc.getParentWindow());
	}


	/**
	 * Validates the request.
	 * 
	 * @exception SigClientException if an error occurs
	 */
	@Override
	public void validate() throws SigClientException
	{
		log.write("class SL_VCSR_11: validate: start",2);
		Element elem = null;
		try
		{
			// get VerifyCMSSignatureRequest-element
			log.write("class SL_VCSR_11: validate: get VerifyCMSSignatureRequest",2);
			// The root is looked up with "/" and the later elements with "//"; every lookup passes
			// the prefix sl11 for protocol version 2 and sl12 for any other version.
			elem = XMLUtils.getElement("/","VerifyCMSSignatureRequest",request,((getProtocolVersion()==2)?"sl11":"sl12"));

			// get attribute Signatories
			log.write("class SL_VCSR_11: validate: get attribute Signatories",2);
			if (elem.hasAttribute("Signatories"))
			{
				this.sSignatories = elem.getAttribute("Signatories");
			}
			// If the attribute is absent the first signer is used. An empty or non-numeric value
			// passes here and only fails in process() when it is parsed as an integer.
			if (this.sSignatories == null)
			{
				this.sSignatories = "1";
			}
			log.write("class SL_VCSR_11: validate: attribute Signatories:" + this.sSignatories,2);
      
			// get DateTime-element (optional)
			log.write("class SL_VCSR_11: validate: get DateTime",2);
			datetime_elem = XMLUtils.getElement("//","DateTime",request,((getProtocolVersion()==2)?"sl11":"sl12")); // do not throw exception if element not found
			// The check time defaults to now and is replaced only when DateTime has text; it later
			// becomes the reference time of the OCSP request.
			dtDateTime = new Date();
			if (datetime_elem != null && datetime_elem.hasChildNodes())
			{
				log.write("class SL_VCSR_11: validate: dateTime specified",2);
				dtDateTime = DateParser.parse(datetime_elem.getFirstChild().getNodeValue());
			}
      
      
			// get CMSSignature-element
			log.write("class SL_VCSR_11: validate: get CMSSignature",2);
			sig_data_elem = XMLUtils.getElement("//","CMSSignature",request,((getProtocolVersion()==2)?"sl11":"sl12"));
			if (sig_data_elem.hasChildNodes())
			{
				log.write("class SL_VCSR_11: validate: CMSSignature specified",2);
				// trim() strips all whitespace, including the line breaks common in Base64 text
				// inside XML, before decoding. With no child text, btSignature stays null.
				btSignature = Utils.base64Decode(this.trim(sig_data_elem.getFirstChild().getNodeValue()).getBytes());
			}
      
      
			// get DataObject-element (optional)
			log.write("class SL_VCSR_11: validate: get DataObject",2);
			dataObject_elem = XMLUtils.getElement("//","DataObject",request,((getProtocolVersion()==2)?"sl11":"sl12")); // don't throw exception if element not available
			if (dataObject_elem != null)
			{
				log.write("class SL_VCSR_11: validate: DataObject specified",2);
				// The DataObject's content is used only for signatures without embedded content,
				// either inline or through its reference.
				dataObject = new DataObject_CCSR_11(dataObject_elem,getProtocolVersion());
			}
		}
		catch (SigClientException ex)
		{
			log.write("class SL_VCSR_11: validate: SigClientException:" + ex.getMessage(),0);
			throw ex;
		}
		catch(Exception ex)
		{
			log.write("class SL_VCSR_11: validate: Exception:" + ex.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()), "an error occured during reading the request parameters, error:" + ex.getMessage(), rb.getString("SLMsg_120") + ex.getMessage());
		}
	}


	/**
	 * Handles the request and creates a response.
	 * 
	 * @return the response
	 * @exception SigClientException if an error occurs
	 */
	@Override
	public Response process() throws SigClientException
	{
		log.write("class SL_VCSR_11: process: start",2);
		// iCode changes only when a SignatureException reaches the catch below. sCode and
		// sCertInfo stay empty unless OCSP returns a status from 0 to 5.
		int iCode = SIGNATURE_CHECK_CODE_OK;
		String sCode = "";
		String sInfo = "";
		String sCertInfo = "";
		String sType = "";
    
		try
		{
			OCSPResp oOCSPResp = null;
			OCSPReq oOCSPReq = null;
			int iOCSPStatusCode = 0;
      
			// create ByteArrayInputStream from signature
			ByteArrayInputStream bais = new ByteArrayInputStream(this.btSignature);
			log.write("class SL_VCSR_11: process: created Inputstream",2);
      
			SignedData signedData = null;
			ContentInfo contentInfo = null;
      
				// create signedData
				PrintStream errStream = System.err;
				// While the signature is parsed, standard error goes to MyPrintStream; the finally
				// block restores the original stream even when parsing throws.
				MyPrintStream mps = new MyPrintStream(System.err);
				System.setErr(mps);
				try
				{
				contentInfo = new ContentInfo(bais);
        
				// signedData has been contained in contentInfo
				if (contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
				{
					signedData = (SignedData)contentInfo.getContent();
					log.write("class SL_VCSR_11: process: created signedData (CI signedData)",2);
				}
				else // signedData must be created from given data
				{
					signedData = new SignedData(new ByteArrayInputStream(this.btSignature));
					log.write("class SL_VCSR_11: process: created signedData",2);
				}
				}
				finally
				{
				System.setErr(errStream);
				}
        
				try
				{
					// for explicit signatures get DigestValues of signature
					byte[] btContent = null;
					// A null content means the signed data is detached, so the bytes must come
					// from the request's DataObject before verification can hash them.
					if (signedData.getContent() == null) // explicit signature
					{
						log.write("class SL_VCSR_11: process: no content specified",2);
						// get digest algorithms of signature
						AlgorithmID[] algs = signedData.getDigestAlgorithms();
						if (this.dataObject == null) // explicit signature, but no dataObject specified
						{
							log.write("class SL_VCSR_11: process: mode = explicit, no dataObject specified",0);
							throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()), "explicit cms-signature found but no DataObject specified in request", rb.getString("SLMsg_550"));
						}
						else if (this.dataObject.content.hasContent()) // dataObject contains data
						{
							log.write("class SL_VCSR_11: process: get content of dataObject",2);
							btContent = this.dataObject.content.getByteContent();
						}
						else // resolve url
						{
							try
							{
								log.write("class SL_VCSR_11: process: resolve url of dataObject",2);
								// The reference is resolved against a fixed base URI, and the
								// stream is closed in the finally block even if reading fails.
								BDCExternalReferenceResolverImpl res = new BDCExternalReferenceResolverImpl(new URI("http://base"));
								URI uri = new URI(this.dataObject.content.getReference());
								InputStream is = res.resolve(uri);
								try
								{
									btContent = Utils.readFromInputStream(is);
								}
								finally
								{
									is.close();
								}
							}
							catch (Exception ex) // this is a network-exception and not a signature-exception
							{
								log.write("class SL_VCSR_11: process: dataObject resolv exception:" + ex.getMessage(),0);
								throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(this.getProtocolVersion()), "cannot resolv data for signature verification, error:" + ex.getMessage(), rb.getString("SLMsg_540"));
							}
						}
						
						// create new signature
						signedData = new SignedData(btContent,algs);
						log.write("class SL_VCSR_11: process: signedData created",2);
						if (contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
						{
							signedData.decode(contentInfo.getContentInputStream());
							log.write("class SL_VCSR_11: process: decode signedData (CI signedData)",2);
						}
						else
						{
							ByteArrayInputStream b = new ByteArrayInputStream(this.btSignature);
							log.write("class SL_VCSR_11: process: decode signedData",2);
							signedData.decode(b);
							log.write("class SL_VCSR_11: process: signedData decoded",2);
						}
					}
					else // implicit signature
					{
						// For embedded content the bytes come from the signature itself; they are
						// kept for the optional display below.
						btContent = signedData.getContent();
					}
					
					
					// get signer-infos
					SignerInfo[] sis = signedData.getSignerInfos();
					log.write("class SL_VCSR_11: process: created signerInfos",2);
					
					// determine signerInfo, related to parameter "Signatories"
					int iSignatories = new Integer(this.sSignatories).intValue();
					if ((iSignatories > sis.length) || (iSignatories < 1))
					{
						log.write("class SL_VCSR_11: process: signatories invalid:" + iSignatories,0);
						throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()), "Value for parameter Signatories invalid. Not available in signature.", rb.getString("SLMsg_560"));
					}
					this.signerInfo = sis[iSignatories-1];
					
					log.write("class SL_VCSR_11: process: verify signerInfo",2);
					
					// verify signer-info
					this.signer_cert = signedData.verify(iSignatories-1);
					
					log.write("class SL_VCSR_11: process: signerInfo ok",2);
					
					log.write("class SL_VCSR_11: process: create OCSP-request",2);
					
					// The certificate is checked at dtDateTime, which is the request's DateTime or
					// the moment validate() ran.
					oOCSPReq = new OCSPReq(this.signer_cert,this.dtDateTime);
					
					log.write("class SL_VCSR_11: process: before getOcspStatusInfo",2);
					oOCSPResp = oOCSPReq.getOcspStatusInfo();
					log.write("class SL_VCSR_11: process: after getOcspStatusInfo",2);
          
					// the certificate-check code is the OCSP status
					switch (oOCSPResp.iOCSPStatus)
					{
						case 0 :	iOCSPStatusCode = 0;
                                                        sCode = String.valueOf(0);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_OK + ":" + oOCSPResp.sMessage;
                                                        break;
						case 1 : iOCSPStatusCode = 1;
                                                        sCode = String.valueOf(1);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN + ":" + oOCSPResp.sMessage;
                                                        break;
						case 2 :	iOCSPStatusCode = 2;
                                                        sCode = String.valueOf(2);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE + ":" + oOCSPResp.sMessage;
                                                        break;
						case 3 : iOCSPStatusCode = 3;
                                                        sCode = String.valueOf(3);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS + ":" + oOCSPResp.sMessage;
                                                        break;
						case 4 :	iOCSPStatusCode = 4;
                                                        sCode = String.valueOf(4);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_REVOKED + ":" + oOCSPResp.sMessage;
                                                        break;
						case 5 :	iOCSPStatusCode = 5;
                                                        sCode = String.valueOf(5);
                                                        sCertInfo = StatusCode.INFO_CERTIFICATE_CHECK_CODE_ONHOLD + ":" + oOCSPResp.sMessage;
                                                        break;
					}
          
					// Viewing is best-effort: any exception inside this block is logged and
					// dropped, so it cannot change the verification result or the response.
					try
					{
						//check ctype-attribute
						String sContentHint = this.checkETSIAttributesForMimetype();
						// Content is shown only when the signer carries a content-hint attribute
						// with a UTF8String; an empty result skips the viewer entirely.
						if (sContentHint.length() > 0)
						{
							DataContainer container = new DataContainer();
							String sCharset = null;
							sType = sContentHint;
							// The cut assumes one separator character before "charset=". For
							// "text/plain;charset=utf-8", index is 11, sCharset becomes "UTF-8"
							// and sType becomes "text/plain".
							int index = sType.indexOf("charset=");
							if (index >= 0)
							{
								sCharset = sType.substring(index + 8,sType.length()).toUpperCase();
								sType = sType.substring(0,index - 1);
							}
							
							byte[] btData = null;
							// These five types are decoded as text with the given charset, or
							// ISO-8859-1 by default, and re-encoded as UTF-8. Every other type is
							// parsed as XML and serialized again; a parse failure lands in the
							// catch below and nothing is shown.
							if (sType.equals("text/tab-separated-values") ||
								sType.equals("application/sgml") ||
								sType.equals("text/sgml") ||
								sType.equals("message/rfc822") ||
								sType.equals("text/plain"))
							{
								log.write("class SL_VCSR_11: process: Mimetype = " + sType,2);
								if (sCharset == null) // use ISO-8859-1 as defaultcharset
								{
									sCharset = "ISO-8859-1";
								}
								btData = new String(btContent,sCharset).getBytes("UTF-8");
							}
							else // all other data will be interpreted as xml
							{
								log.write("class SL_VCSR_11: process: Mimetype = other",2);
								Document dctmp = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(btContent),null,1,null,null);
								btData = XMLUtils.docToByteArray(dctmp.getDocumentElement(),true);
							}
							
							container.addDisplayData(btData,sType);
							
							log.write("class SL_VCSR_11: process: determine signature-attributes",2);
							// The viewer receives one signature attribute built from the signer
							// certificate's subject DN and certificate data, together with the
							// OCSP status code and the protocol version.
							String sSerial = SCUtils.getCertData(signer_cert);
							String sName = SCUtils.getSubjectDN(signer_cert);
							Vector vec = new Vector();
							vec.addElement(new SignatureAttribute(2, rb.getString("SLMsg_30"), sName,sSerial));
              
							log.write("class SL_VCSR_11: process: call secure - viewer",2);
							viewer.display(container,vec,iOCSPStatusCode,getProtocolVersion());
							log.write("class SL_VCSR_11: process: secure - viewer closed",2);
						}
					}
					catch (Exception ex)
					{
						log.write("class SL_VCSR_11: process: error during viewing:" + ex.getMessage(),0);
						// do nothing if a viewing error occurs
					}
				}
				catch(SignatureException ex) // signature check returned "invalid"
				{
					log.write("class SL_VCSR_11: process: SignatureException:" + ex.getMessage(),0);
					iCode = 1;
					sInfo = ex.getMessage();
				}
			
			// if nothing failed, create correct response
			Response r = new Response();
			// After a SignatureException, signer_cert is not set by this call, so the response
			// normally omits SignerInfo and the certificate code and info stay empty.
			r.setResponse(this.createResponse(iCode,sInfo,sCode,sCertInfo,this.signer_cert));
			log.write("class SL_VCSR_11: process: end",2);
			return r;
		}
		catch (SigClientException ex)
		{
			log.write("class SL_VCSR_11: process: SigClientException:" + ex.getMessage(),0);
			throw ex;
		}
		catch (Exception ex)
		{
			log.write("class SL_VCSR_11: process: Exception:" + ex.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(this.getProtocolVersion()), "unexpected error:" + ex.getMessage(), rb.getString("SLMsg_10") + ex.getMessage());
		}
	}


	/**
	 * Creates response-message for signature-check-request.
	 * 
	 * @param iSignatureCheckCode code of the signature-check
	 * @param sSignatureInfo info of the signature-check
	 * @param sCertificateCode code of the certificate-check
	 * @param sCertificateInfo info of the certificate-check
	 * @param cert certificate, if available
	 * @return the serialized response
	 */
	private byte[] createResponse(int iSignatureCheckCode,String sSignatureInfo,String sCertificateCode,String sCertificateInfo,X509Certificate cert)
	{
		log.write("class SL_VCSR_11: createResponse: start",2);
		Document dc = new DocumentImpl();
		// The namespace URI follows the same version rule as the prefixes: protocol version 2 gets
		// the 2002 namespace, any other version the 1.2 namespace.
		String sNameSpace = ((getProtocolVersion()==2)?"http://www.buergerkarte.at/namespaces/securitylayer/20020831#":"http://www.buergerkarte.at/namespaces/securitylayer/1.2#");
		
		// create root-element VerifyCMSSignatureResponse
		Element root = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12") + ":VerifyCMSSignatureResponse");
		// Namespace declarations are added as explicit xmlns attributes, because createElementNS
		// sets the element's namespace but does not add the declaration a serializer needs for the
		// prefix.
		Attr att = dc.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:" + ((getProtocolVersion()==2)?"sl11":"sl12"));
		att.setNodeValue(sNameSpace);
		root.setAttributeNode(att);
		if (getProtocolVersion()==2) // namespace sl10 has been used in sl11 to specify errorcodes
		{
			Attr attRedundant = dc.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:sl10");
			attRedundant.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020225#");
			root.setAttributeNode(attRedundant);
		}
		dc.appendChild(root);	
		// The dsig prefix is declared on the root because the certificate elements below are
		// created in the XML-DSig namespace.
		att = dc.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:dsig");
		att.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
		root.setAttributeNode(att);	
		
		
		// The SignerInfo block is written only when verification produced a certificate.
		if (cert != null) // create signer-info (optional)
		{
			Element signer_info_elem = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12") + ":SignerInfo");
			root.appendChild(signer_info_elem);
  
			Element x509Data_elem = dc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509Data");
			signer_info_elem.appendChild(x509Data_elem);
  
			Element x509subjectName_elem = dc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509SubjectName");
			x509Data_elem.appendChild(x509subjectName_elem);
			x509subjectName_elem.appendChild(dc.createTextNode(SCUtils.toRFC2253String(cert.getSubjectDN().getName())));
  
			Element issuerSerial_elem = dc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509IssuerSerial");
			x509Data_elem.appendChild(issuerSerial_elem);
  
			Element issuerName_elem = dc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509IssuerName");
			issuerSerial_elem.appendChild(issuerName_elem);
			issuerName_elem.appendChild(dc.createTextNode(SCUtils.toRFC2253String(cert.getIssuerDN().getName()))); // create string in RFC2253-format (i. e. use "," instead of "/" and reverse the order of DN-elements
  
			Element serial_elem = dc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509SerialNumber");
			issuerSerial_elem.appendChild(serial_elem);
			serial_elem.appendChild(dc.createTextNode(cert.getSerialNumber().toString()));
  
			// An empty QualifiedCertificate element inside X509Data marks a certificate that
			// SCUtils reports as qualified.
			if (SCUtils.isQualifiedCertificate(cert)) // add QualifiedCertificate-element
			{
				Element qc = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12") + ":QualifiedCertificate");
				x509Data_elem.appendChild(qc);
			}
		}
  
  
		// create SignatureCheck-element
		Element sig_check = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12") + ":SignatureCheck");
		root.appendChild(sig_check);
  
		Element code_elem = dc.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl10":"sl12") + ":Code"); // namespace sl10 has been used in sl11 to specify errorcodes
		sig_check.appendChild(code_elem);
  
		Element info_elem = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl10":"sl12") + ":Info"); // namespace sl10 has been used in sl11 to specify errorcodes
		sig_check.appendChild(info_elem);
  
		code_elem.appendChild(dc.createTextNode(String.valueOf(iSignatureCheckCode)));
		info_elem.appendChild(dc.createTextNode(sSignatureInfo));
		
		// create CertificateCheck-element
		Element cert_check = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl11":"sl12") + ":CertificateCheck");
		root.appendChild(cert_check);
		
		Element cert_code_elem = dc.createElementNS(sNameSpace, ((getProtocolVersion()==2)?"sl10":"sl12") + ":Code"); // namespace sl10 has been used in sl11 to specify errorcodes
		cert_check.appendChild(cert_code_elem);
		
		Element cert_info_elem = dc.createElementNS(sNameSpace,((getProtocolVersion()==2)?"sl10":"sl12") + ":Info"); // namespace sl10 has been used in sl11 to specify errorcodes
		cert_check.appendChild(cert_info_elem);
		
		cert_code_elem.appendChild(dc.createTextNode(sCertificateCode));
		cert_info_elem.appendChild(dc.createTextNode(sCertificateInfo));
		
		
		// write document to ByteArrayOutputStream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// If serialization throws, the exception is ignored and whatever was written so far is
		// returned, which may be an empty array.
		try
		{
			DOMUtilsImpl util = new DOMUtilsImpl();
			util.serializeDocument(dc,baos);
		}
		catch (Exception ex) {}
		log.write("class SL_VCSR_11: createResponse: end",2);
		return baos.toByteArray();
	}


	/**
	 * Trims a string, and removes all whitespaces, newlines, etc.
	 * 
	 * @param in the string to be trimmed
	 * @return the trimmed string
	 */
	private String trim(String in)
	{
		// StringTokenizer's default delimiters are space, tab, newline, carriage return and form
		// feed. Joining the tokens drops all of them, so "ab cd\n ef" becomes "abcdef", and an
		// all-whitespace input becomes "".
		StringTokenizer tok = new StringTokenizer(in);
		String out = new String();
		while (tok.hasMoreTokens())
		{
			out = out + tok.nextToken();
		}
		return out;
	}


	/**
	 * Determines the contenthint-mimetype-attribute of the current signerInfo, if available.
	 * 
	 * @return Mimetype, if specified; or empty string
	 * @exception Exception if extraction of contenthint-mimetype-attribute fails
	 */
	private String checkETSIAttributesForMimetype() throws Exception
	{
		log.write("class SL_VCSR_11: process: checkETSIAttributesForMimetype begin",2);
		String sResult = "";
		
		// This reads the signerInfo chosen in process(), so it must only be called after the
		// Signatories selection.
		Attribute attrs[] = this.signerInfo.getSignedAttributes();
		
		if (attrs != null)
		{
			log.write("class SL_VCSR_11: process: found attributes",2);
			
			// search for contenthint attribute
			ObjectID id_content_hint = new ObjectID("1.2.840.113549.1.9.16.2.4","1.2.840.113549.1.9.16.2.4","1.2.840.113549.1.9.16.2.4");
			int i_content_hint_num = -1;
			for (int i=0;i < attrs.length;i++)
			{
				if (attrs[i].getType().equals(id_content_hint))
				{
					i_content_hint_num = i;
					break;
				}
			}
			
			if (i_content_hint_num >= 0) // contenthint-attribute available
			{
				log.write("class SL_VCSR_11: process: found ETSI-ContentHints",2);
				ASN1Object[] attrValues = attrs[i_content_hint_num].getValue();
				ASN1Object[] objs = attrValues;
				// Only a single-valued attribute is inspected. Every UTF8String component
				// overwrites sResult, so the last one found is returned, and "" is returned if
				// there is none.
				if ((objs != null) && (objs.length == 1))
				{
					// contenthint-value available
					int i_anz = objs[0].countComponents();
					for (int u=0;u < i_anz;u++) // iterate over all componets until found content-type
					{
						ASN1Object obj = objs[0].getComponentAt(u);
						if (obj.getAsnType().equals(ASN.UTF8String)) // utf-8 encoded content-type
						{
							log.write("class SL_VCSR_11: process: found Mimetype",2);
							sResult = (String)((UTF8String)obj).getValue();
						}
					}
				}
			}
		}
    
		log.write("class SL_VCSR_11: process: checkETSIAttributesForMimetype end",2);
		return sResult;
	}

}
