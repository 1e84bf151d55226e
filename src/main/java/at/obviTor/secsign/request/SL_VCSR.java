/*
 * Handles a VerifyCMSSignatureRequest XML document: validate reads the protocol version, an
 * optional DateTime, the base64 CMS signature and an optional DataObject into fields. process then
 * reads those fields. It parses the signature and, for a signature without embedded content,
 * supplies the content from the DataObject. It verifies each signer and checks each signer
 * certificate by OCSP at the requested time. createResponse serializes the two results. validate
 * must run before process, since process relies on btSignature, dtDateTime and dataObject set
 * there.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.SignatureIndeterminateException;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.Response;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;
import at.obviTor.util.XMLUtils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SL_VCSR extends XMLRequest {

	/** Request Bezeichner */
    public static final String SL_REQUEST = "SL_VCSR";
    
    /** Konstante*/
    private static final String RESULT_OK			  = "ok";
    
    /** Konstante*/
    private static final String RESULT_FAILURE		  = "failure";

    /** Konstante*/
    private static final String RESULT_INDETERMINATE  = "indeterminate";

	/** Request mit Signatur-Daten */
	private Document request;

	/** XML-Element */
	private Element sig_data_elem = null;

	/** XML-Element */
	private Element datetime_elem = null;

	/** Datum & Uhrzeit */
	private Date dtDateTime = null;

	/** XML-Element */
	private Element dataObject_elem = null;

	/** DataObject */
	private DataObject dataObject = null;

	/** Signatur */
	private byte[] btSignature = null;

	/**Log-Klasse*/
	private Log log = Log.getInstance();



	/**
	 * Konstruktor
	 * @param doc Request mit Parametern
	 */
    public SL_VCSR(Document doc) {
    	// The constructor only keeps the document; nothing is parsed or checked until validate is
    	// called.
    	this.log.write("class SL_VCSR: constructor:",2);
		this.request = doc;
    }


	/**
	 * Request-Parameter pruefen und einlesen
	 * @throws SigClientException
	 */
    public void validate()  throws SigClientException {
		this.log.write("class SL_VCSR: validate: start",2);
		Element	request_elem = null;
		String	dummy = null;
		try{
			this.log.write("class SL_VCSR: validate: get VerifyCMSSignatureRequest",2);
		    request_elem = XMLUtils.searchElement("/VerifyCMSSignatureRequest", this.request);

		    this.log.write("class SL_VCSR: validate: get Version",2);
		    // DOM getAttribute yields an empty string for a missing attribute, so a request
		    // without Version fails the exact "HS_1.0" comparison below and is rejected as an
		    // unsupported protocol version.
		    dummy = request_elem.getAttribute("Version");

		    //------------------------
		    // check protocol version
		    //------------------------
		    if (!dummy.equals("HS_1.0"))
				throw new SigClientException(
					ErrorCodes.get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION(1),
					"protocol version not supported, version:" + dummy
					,
					"Die Anfrage entspricht nicht dem erwarteten Format. Die Verarbeitung wurde abgebrochen."
				);


		    this.log.write("class SL_VCSR: validate: get DateTime",2);
		    //--------------------
		    this.datetime_elem = XMLUtils.searchElement("//DateTime", this.request);
		    // DateTime is optional. When the element is absent or empty, the current time is used,
		    // so the OCSP check then asks about the certificate status now. Only the first child
		    // node's text is parsed.
		    if (this.datetime_elem != null && this.datetime_elem.hasChildNodes()) {
		    	this.log.write("class SL_VCSR: validate: dateTime specified",2);
		        this.dtDateTime = DateParser.parse(this.datetime_elem.getFirstChild().getNodeValue());
		    } else {
		    	this.log.write("class SL_VCSR: validate: no dateTime specified",2);
		        this.dtDateTime = new Date();
		    }

		    this.log.write("class SL_VCSR: validate: get CMSSignature",2);
		   	//--------------------
			this.sig_data_elem = XMLUtils.searchElement("//CMSSignature", this.request);
		    // If CMSSignature has no child nodes, btSignature stays null. Otherwise all whitespace
		    // is stripped before base64 decoding, so line breaks inside the encoded text do not
		    // break the decode.
		    if (this.sig_data_elem.hasChildNodes()){
		    	this.log.write("class SL_VCSR: validate: CMSSignature specified",2);
		    	this.btSignature = Utils.base64Decode(this.trim(this.sig_data_elem.getFirstChild().getNodeValue()).getBytes());
		    }

		    this.log.write("class SL_VCSR: validate: get DataObject",2);
			//--------------------
	     	this.dataObject_elem = XMLUtils.searchElement("//DataObject", this.request);
		    // The DataObject is optional here; process needs it only when the signature carries no
		    // content of its own.
		    if (this.dataObject_elem != null)	{
		    	this.log.write("class SL_VCSR: validate: DataObject specified",2);
		        this.dataObject = new DataObject(this.dataObject_elem);
		    }
			//--------------------
	     }
	     catch (SigClientException sex) {
	     	// SigClientExceptions are rethrown as they are, so the specific error code chosen
	     	// above survives.
	     	this.log.write("class SL_VCSR: validate: SigClientException:" + sex.getMessage(),0);
			throw sex;
	     }
	     catch (Exception ex) {
		    	// Any other failure, such as a date or base64 problem, is wrapped into the generic
		    	// request-validation error.
		    	this.log.write("class SL_VCSR: validate: Exception:" + ex.getMessage(),0);
		        throw new SigClientException(
		            ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
					"an error occured during reading the request parameters, error:" + ex.getMessage(),
					"Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen. Fehler:" + ex.getMessage()
		        );
	     }
	}




    /**
	 * CMS-Signatur und Zertifikatsstatus pruefen
	 * @return Response Ergebnis
	 * @throws SigClientException
	 */
    public Response process() throws SigClientException {

    	this.log.write("class SL_VCSR: process: start",2);

    	// Both statuses start as "ok" and are only lowered by the branches below, so a fully
    	// successful run reports ok/ok.
    	String  sigStatusRet= SL_VCSR.RESULT_OK;	//Signatur-Status
    	String  sigStatusMessage = ""; 				//Signatur-Status Nachricht

    	String  sigCertStatusRet = SL_VCSR.RESULT_OK; 			//Status Zertifikat (OK wenn nicht anders gesetzt)
    	String  sigCertStatusMessage = ""; 			//Nachricht Zertifikat
          	// Holds the OCSP answer of the most recently checked signer certificate.
          	OCSPResp ocspResp = null; 			//OCSP-Response
        String statusMessage = "";
		try{

			ContentInfo contentInfo = null;
			SignedData signData = null;

            // A stream over the decoded signature bytes, which the ContentInfo parse below
            // consumes.
            ByteArrayInputStream is = new ByteArrayInputStream(this.btSignature);

			this.log.write("class SL_VCSR: process: created Inputstream",2);


			//ContentInfo einlesen
			contentInfo = null;
			signData = null;

			// The bytes are first read as a ContentInfo. If its type is signedData, the SignedData
			// is taken from it. Otherwise the same bytes are read again, from a new stream, as a
			// bare SignedData.
			contentInfo = new ContentInfo(is);
			if(contentInfo.getContentType().equals(ObjectID.pkcs7_signedData)){
			    signData = (SignedData)contentInfo.getContent();
				this.log.write("class SL_VCSR_11: process: created signedData (CI signedData)",2);
			} else{
			    signData = new SignedData(new ByteArrayInputStream(this.btSignature));
				this.log.write("class SL_VCSR_11: process: created signedData",2);
			}


			/*
			 * Enthaelt die Signatur keinen Content (explizit),
			 * werden die Daten aus dem DataObject geholt
			 */
            SignerInfo[] signerInfos = null;
            // Inside this block, signature problems do not become errors.
            // SignatureIndeterminateException and SignatureException are caught below and turned
            // into a response status.
            try
            {
				//Modus explizit ?
				if (signData.getContent() == null)	{
					
					//-------------
					// EXPLICIT MODE
					//-------------

					this.log.write("class SL_VCSR: process: no content specified",2);


					// The digest algorithms are kept so a new SignedData can be built over the
					// external content. This makes the signer digests get computed over that
					// content.
					AlgorithmID[] digestAlgorithms = signData.getDigestAlgorithms();


					byte[] content = null;			//Content


					// A signature without content and no DataObject cannot be checked. This throw
					// ends up as signature status "indeterminate", not as an error.
					if (this.dataObject == null){
						this.log.write("class SL_VCSR: process: mode = explicit, no dataObject specified",0);
						throw new SignatureIndeterminateException
			        	("explicit cms-signature found but no DataObject specified in request");
					} else{
						//Daten angeliefert ?
						if (this.dataObject.hasContent()){
							// Content sent inline in the DataObject is preferred over fetching its
							// reference.
							this.log.write("class SL_VCSR: process: get content of dataObject",2);
							content = this.dataObject.getByteContent();
						} else {

							try	{
								this.log.write("class SL_VCSR: process: resolve url of dataObject",2);
								InputStream contentIn = new BDCExternalReferenceResolverImpl(
										new URI("http://base")
									).resolve(
										new URI(this.dataObject.getReference())
									);
								try {
									content = Utils.readFromInputStream(contentIn);
								} finally {
									// The stream is closed in finally, so it is released even when
									// reading fails.
									contentIn.close();
								}

							} catch (Exception ex) {
					    		this.log.write("class SL_VCSR: process: dataObject resolv exception:" + ex.getMessage(),0);
					            // Any resolve or read failure becomes a network error. Being a
					            // SigClientException, it passes the inner catches and is rethrown
					            // unchanged by the outer catch.
					            throw new SigClientException(
					            	ErrorCodes.get_ERR_NET_CANNOT_RESOLV(1),
									"cannot resolv data for signature verification, error:" + ex.getMessage(),
									"Die Daten, die verifiziert werden sollen, konnten nicht vollständig geladen werden. Die Verarbeitung wurde abgebrochen."
								);
                }
						}
					}

					//Content setzen
					signData = new SignedData(content , digestAlgorithms);
			this.log.write("class SL_VCSR: process: signedData created",2);

			// The original signature is decoded into the new SignedData built over the external
			// content. For a ContentInfo wrapper the wrapper's content stream is used. Otherwise a
			// fresh stream over btSignature is needed, because the first stream was already
			// consumed.
			if(contentInfo.getContentType().equals(ObjectID.pkcs7_signedData)){
				signData.decode(contentInfo.getContentInputStream());
			this.log.write("class SL_VCSR_11: process: decode signedData (CI signedData)",2);
			} else{

					ByteArrayInputStream is2 = new ByteArrayInputStream(this.btSignature);
			this.log.write("class SL_VCSR_11: process: decode signedData",2);
					signData.decode(is2);
			this.log.write("class SL_VCSR_11: process: signedData decoded",2);
            }

		  }

				signerInfos = signData.getSignerInfos();
				// Without signers there is nothing to verify. The certificate status becomes
				// "indeterminate", and the thrown SignatureException sets the signature status to
				// "failure".
				if (signerInfos.length == 0) {
					sigCertStatusRet = SL_VCSR.RESULT_INDETERMINATE;
					throw new SignatureException("no signer info found in cms-signature");
				}

			this.log.write("class SL_VCSR: process: created signerInfos",2);


				// Signers are checked in order. verify(i) returns the signer certificate used for
				// the OCSP query. If it throws a SignatureException, the loop ends and the
				// signature status becomes "failure".
				for (int i = 0; i < signerInfos.length; i++)	{

					//-----------------------
					// CHECK SIGNER INFOS
					//-----------------------
					this.log.write("class SL_VCSR: process: verify signerInfo",2);
					X509Certificate x509cCert = signData.verify(i);

			this.log.write("class SL_VCSR: process: signerInfo ok",2);

				   //OCSP-Abfrage
				   this.log.write("class SL_VCSR: process: create OCSP-request",2);
				   // The OCSP query asks about the certificate at dtDateTime, the requested time
				   // or the time validate ran.
				   OCSPReq ocspClient = new OCSPReq(x509cCert,this.dtDateTime);

				this.log.write("class SL_VCSR: process: before getOcspStatusInfo",2);
				   ocspResp = ocspClient.getOcspStatusInfo();

				this.log.write("class SL_VCSR: process: after getOcspStatusInfo",2);
				   statusMessage = ocspResp.sMessage;

						// Maps the OCSP code onto a result: 0 gives ok, 1 and 3 give
						// indeterminate, and 2, 4 and 5 give failure. Any other code leaves the
						// previous value. For example, code 4 sets "failure".
						switch(ocspResp.iOCSPStatus){
							case 0:
								sigCertStatusRet = SL_VCSR.RESULT_OK;
							break;

							case 1:
								sigCertStatusRet = SL_VCSR.RESULT_INDETERMINATE;
							break;

							case 2:
								sigCertStatusRet = SL_VCSR.RESULT_FAILURE;
							break;

							case 3:
								sigCertStatusRet = SL_VCSR.RESULT_INDETERMINATE ;
							break;

							case 4:
								sigCertStatusRet = SL_VCSR.RESULT_FAILURE;
							break;

							case 5:
								sigCertStatusRet = SL_VCSR.RESULT_FAILURE;
							break;
						}

			// The loop stops at the first certificate whose code is not 0, so status and message
			// describe that certificate. For example, with three signers returning 0, 4, 0, the
			// loop stops at the second with "failure". If all return 0, the message is the last
			// signer's.
			sigCertStatusMessage = statusMessage;

				   //beim ersten nicht gueltigen Zertifikat abbrechen
				   if(ocspResp.iOCSPStatus != 0)
					break;
			}
			}
			catch (SignatureIndeterminateException e) {

				this.log.write("class SL_VCSR: process: SignatureIndeterminateException:" + e.getMessage(),2);
				// The certificate status keeps whatever was set before the exception, so the two
				// checks are reported independently.
				sigStatusRet = SL_VCSR.RESULT_INDETERMINATE;
				sigStatusMessage = e.getMessage();
				}
			catch (SignatureException ex) {
				this.log.write("class SL_VCSR: process: SignatureException:" + ex.getMessage(),0);
				// A failed signer verification or a missing signer makes the signature status
				// "failure".
				sigStatusRet = SL_VCSR.RESULT_FAILURE;
				sigStatusMessage = ex.getMessage();
			}

			Response response = new Response();
		    // A response is built from the four status strings on every path that reaches here,
		    // including the indeterminate and failure outcomes.
		    response.setResponse(this.createResponse(sigStatusRet, sigStatusMessage, sigCertStatusRet, sigCertStatusMessage));


			this.log.write("class SL_VCSR: process: end",2);

		    return response;

	     }
		 catch (SigClientException ex) {
		    this.log.write("class SL_VCSR: process: SigClientException:" + ex.getMessage(),0);
			// Error codes set deeper, such as the network resolve error, are passed on unchanged.
			throw ex;
		 }
		 catch (Exception ex) {
		    this.log.write("class SL_VCSR: process: Exception:" + ex.getMessage(),0);
		    // Any other failure, for example a malformed CMS structure, is reported as an unknown
		    // signature error.
		    throw new SigClientException(
		            ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(1),
					"unexpected error:" + ex.getMessage(),
					"Bei der Signatur - Verifikation ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen. Fehler:" + ex.getMessage()
		        );
		      }
	}




	/**
	 * Response-Dokument erzeugen
	 * @param sigStatusRet			Signatur-Status
	 * @param sigStatusMessage		Nachricht Signatur
	 * @param sigCertStatusRet		Status Zertifikat
	 * @param sigCertStatusMessage	Nachricht Zertifikat
	 * @return serialisiertes Response-Dokument
	 */
	private byte[] createResponse(String sigStatusRet, String sigStatusMessage, String sigCertStatusRet, String sigCertStatusMessage) {
		this.log.write("class SL_VCSR: createResponse: start",2);

		// Builds VerifyCMSSignatureResponse with SignatureCheck and CertificateCheck children,
		// each holding a Result and an Info element with the given texts.
		Document doc = new DocumentImpl();

		Element  root_elem = doc.createElement("VerifyCMSSignatureResponse");

		Element  sigRet_elem = doc.createElement("SignatureCheck");
		Element  certRet_elem = doc.createElement("CertificateCheck");

		doc.appendChild(root_elem);
		root_elem.appendChild(sigRet_elem);
		root_elem.appendChild(certRet_elem);

		Element  sigResult_elem = doc.createElement("Result");
		Element  sigInfo_elem = doc.createElement("Info");

		sigRet_elem.appendChild(sigResult_elem);
		sigRet_elem.appendChild(sigInfo_elem);
		Text  sigValue_txt = doc.createTextNode(sigStatusRet);
		Text  sigStatusMessage_txt = doc.createTextNode(sigStatusMessage);

		sigResult_elem.appendChild(sigValue_txt);
		sigInfo_elem.appendChild(sigStatusMessage_txt);

		Element  certResult_elem = doc.createElement("Result");
		Element  certInfo_elem = doc.createElement("Info");

		certRet_elem.appendChild(certResult_elem);
		certRet_elem.appendChild(certInfo_elem);
		Text  sigCertValue_txt = doc.createTextNode(sigCertStatusRet);
		Text  sigCertStatusMessage_txt = doc.createTextNode(sigCertStatusMessage);

		certResult_elem.appendChild(sigCertValue_txt);
		certInfo_elem.appendChild(sigCertStatusMessage_txt);

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {

			new DOMUtilsImpl();
			// If serialization throws, the exception is dropped and the bytes written so far are
			// returned, possibly none.
			DOMUtilsImpl.serializeDocument(doc,os);
		}
		catch (Exception e) { }

		this.log.write("class SL_VCSR: createResponse: end",2);
		return os.toByteArray();
	}



	/**
	 *  Leerzeichen entfernen
	 * @param s Eingabe-String
	 * @return String ohne Leerzeichen
	 */
	private String trim(String s)
	{
		// StringTokenizer splits on space, tab, newline, carriage return and form feed, and the
		// tokens are concatenated. This removes all whitespace, not only at the ends: "QUJD\n
		// REVG" becomes "QUJDREVG". An empty or all-whitespace input yields "".
		StringTokenizer st = new StringTokenizer(s);
		String result = new String();

		while (st.hasMoreTokens()) result = result + st.nextToken();

		return result;
	}

}
