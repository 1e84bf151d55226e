/*
 * Checks every signature in a PDF that a security-layer XML request either carries or references,
 * and builds an XML answer with the signer certificates, a signature check code and a certificate
 * status code. validate must run before process. It reads the optional DateTime, defaulting to the
 * current time, and either base64-decodes the embedded PDF into btPDF or records the Reference
 * attribute, which process then resolves. process walks the signature fields with iText and
 * verifies each one over the bytes named by its ByteRange, using the method its SubFilter selects,
 * and it stops at the first failure. When all signatures pass, each signer certificate is checked
 * through OCSP at the requested time, and createResponse serializes the collected results into the
 * reply document.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.Response;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;
import at.obviTor.util.SCUtils;
import at.obviTor.util.StatusCode;
import at.obviTor.util.XMLUtils;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Verifies the signatures of the signature fields, determines the status of the signing certificate(s), and returns
 * the information about the Signer that identifies the signature signing source as well as the status of the
 * signature.
 * </p>
 * <p>
 * This method can work in two modes:
 * <ul>
 *  <li>Takes as input-data the signed document to check</li>
 *  <li>The document will be retrieved from an external source</li>
 * </ul>
 **/
public class SL_VPSR_11 extends XMLRequest {
	public static final String  SL_REQUEST = "SL_VPSR_11";
	/**
	 * These two codes become the text of the SignatureCheck Code element: 0 when every checked
	 * signature passed, 1 once any signature failed.
	 */
	public static final int     SIGNATURE_CHECK_CODE_OK = 0;
	public static final int     SIGNATURE_CHECK_CODE_FAILED = 1;

	/**
	 * Time at which certificate status is queried; validate sets it from DateTime or to the
	 * current time, so it is never null after validate returns normally.
	 */
	private Date               dtDateTime = null; // specified signature time
	/**
	 * Certificate taken from the most recent signature; on a failed check it alone is reported,
	 * and it is set to null wherever no signer should be reported.
	 */
	private X509Certificate    signer_cert = null; // Certificate of the signer
	/**
	 * Certificates of the signatures verified so far, in signature-field order and index-aligned
	 * with vSigDates; process recreates both on every call.
	 */
	private Vector			   vCertificates = null; // Certificates of the signers
	/**
	 * Status-query times, one per entry of vCertificates at the same index; every entry equals the
	 * requested time.
	 */
	private Vector			   vSigDates = null; // signing times of the signers
	/**
	 * PDF bytes, either decoded from the request by validate or fetched through sReference in
	 * process; ByteRange offsets index into this array.
	 */
	private byte[]             btPDF = null;
	/**
	 * Reference attribute of PDFSignature, read only when that element has no content.
	 */
	private String             sReference = null;

	// general
	private Document           request = null; // containing request parameters
	private Log                log = Log.getInstance();
	/**
	 * Localized bundle that supplies the user-facing text of each SigClientException thrown here.
	 */
	private ResourceBundle     rb;

	/**
	 * The constructor for this class initialize the class parameters. The parameter is the <code>Document</code> that
	 * represents the request.
	 * The request has the following structure:
	 * <PRE>
	 *   &lt;sl12:VerifyPDFSignatureRequest xmlns:sl12="http://www.buergerkarte.at/namespaces/securitylayer/1.2#">
	 *     [&lt;sl12:DateTime>2001-12-17T09:30:47Z&lt;/sl12:DateTime>]
	 *     &lt;sl12:PDFSignature [Reference="Cid:pdf"] [Encoding="Base64"]>
	 *        Base64 representation of a PDF-Document
	 *     &lt;/sl12:PDFSignature>
	 *   &lt;/sl12:VerifyPDFSignatureRequest>
	 * </PRE>
	 * <pre>
	 *   &lt;PDFSignature [Reference="..."] [Encoding="base64"]&gt;
	 *      Base64-Representation of the pdf document
	 *   &lt;/PDFSignature&gt;
	 * </pre>
	 *
	 * <br>
	 *
	 * @param doc The XML-Document representing the request
	 */
	public SL_VPSR_11(Document doc) {
		// Only stores the request; nothing is parsed until validate runs.
		this.log.write("class SL_VPSR_11: constructor:", 2);
		this.rb = LangRes.getInstance().getBundle();

		this.request = doc;

		// initialize the global context
		GlobalContext.getInstance();
	}


	/**
	 * <p>
	 * Validates the request
	 * </p>
	 * <p>
	 * The request has to be an XML-document with following structure:
	 * <PRE>
	 *   &lt;sl12:VerifyPDFSignatureRequest xmlns:sl12="http://www.buergerkarte.at/namespaces/securitylayer/1.2#">
	 *     [&lt;sl12:DateTime>2001-12-17T09:30:47Z&lt;/sl12:DateTime>]
	 *     &lt;sl12:PDFSignature [Reference="Cid:pdf"] [Encoding="Base64"]>
	 *        Base64 representation of a PDF-Document
	 *     &lt;/sl12:PDFSignature>
	 *   &lt;/sl12:VerifyPDFSignatureRequest>
	 * </PRE>
	 * <pre>
	 *   &lt;PDFSignature [Reference="..."] [Encoding="base64"]&gt;
	 *      Base64-Representation of the pdf document
	 *   &lt;/PDFSignature&gt;
	 * </pre>
	 *
	 * <br>
	 *     The method get the necessary parameters from the request and set up the request parameters
	 *     of this class.
	 * </p>
	 *
	 * @exception SigClientException if the method has any kind of problem with the request
	 *
	 **/
	@Override
	public void validate() throws SigClientException {
		log.write("class SL_VPSR_11: validate: start", 2);

		Element elPDFSignature = null; // containing data to verifay
		Element elDateTime = null;   // containing date and time for request

		try {
			// The root lookup's return value is discarded. Protocol version 2 uses the prefix sl11
			// and every other version uses sl12, and the same choice repeats in each lookup below.
			log.write("class SL_VPSR_11: validate: get VerifyPDFSignatureRequest", 2);
			// Real Output
			XMLUtils.getElement("/",
					                "VerifyPDFSignatureRequest",
					                this.request,
					                getProtocolVersion() == 2 ? "sl11":"sl12");

			// get optional Time
			log.write("class SL_VPSR_11: validate: get DateTime", 2);
			// DateTime may sit anywhere in the document; an absent element and an empty element
			// both fall back to the current time.
			elDateTime = XMLUtils.getElement("//",
					                             "DateTime",
					                             this.request,
					                             getProtocolVersion() == 2 ? "sl11":"sl12");
			if (elDateTime != null) {
				if (elDateTime.hasChildNodes()) {
					log.write("class SL_VPSR_11: validate: dateTime specified", 2);
					// Only the first child's value is parsed; a parse failure reaches the generic
					// catch below and becomes a request validation error.
					this.dtDateTime = DateParser.parse(elDateTime.getFirstChild().getNodeValue());
				} else {
					log.write("class SL_VPSR_11: validate: no dateTime specified", 2);
					this.dtDateTime  = new Date();
				}
			} else {
				log.write("class SL_VPSR_11: validate: no dateTime specified", 2);
				this.dtDateTime  = new Date();
			}

			// If this lookup returns null, the hasChildNodes call throws and the generic catch
			// reports a request validation error.
			log.write("class SL_VPSR_11: validate: get PDFSignature", 2);
			// get PDFSignature-Element
			elPDFSignature = XMLUtils.getElement("//",
					                                 "PDFSignature",
					                                 this.request,
					                                 getProtocolVersion() == 2 ? "sl11":"sl12");

			// if there is a PDFSignature specified
			if (elPDFSignature.hasChildNodes()) {
				// there is content specified
				log.write("class SL_VPSR_11: validate: PDFSignature specified", 2);
				// trim strips whitespace anywhere in the base64 text, so line-wrapped content
				// decodes the same as one unbroken line.
				this.btPDF = Utils.base64Decode(trim(elPDFSignature.getFirstChild().getNodeValue()).getBytes());

			} else {
				// btPDF stays null here, which tells process to fetch the document through this
				// reference.
				this.sReference = elPDFSignature.getAttribute("Reference");
			}
		}
		catch (SigClientException ex) {
			log.write("class SL_VPSR_11: validate: SigClientException:" + ex.getMessage(), 0);
			// A SigClientException passes through with its own error code; every other exception
			// is wrapped below with the validation error code.
			throw ex;
		}
		catch (Exception ex) {
			log.write("class SL_VPSR_11: validate: Exception:" + ex.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), "an error occured during reading the request parameters, error:" + ex.getMessage(), rb.getString("SLMsg_120") + ex.getMessage());
		}
	}

	/**
	 * <p>
	 * processes the request
	 * </p>
	 * <p>
	 * Process results a XML-document with following structure:
	 * <PRE>
	 *   &lt;sl12:VerifyPDFSignatureResponse xmlns:sl12="http://www.buergerkarte.at/namespaces/securitylayer/1.2#">
	 *     &lt;sl12:SignerInfo>
	 *       &lt;dsig:X509Data>
	 *         &lt;dsig:X509Certificate>^21.VWEDJS Zixc&lt;/dsig:X509Certificate>
	 *       &lt;/dsig:X509Data>
	 *     &lt;/sl12:SignerInfo>
	 *     &lt;sl12:SignatureCheck>
	 *       &lt;sl12:Code>0</sl12:Code>
	 *       &lt;sl12:Info></sl12:Info>
	 *     &lt;/sl12:SignatureCheck>
	 *     &lt;sl12:CertificateCheck>
	 *       &lt;sl12:Code>0</sl12:Code>
	 *       &lt;sl12:Info></sl12:Info>
	 *     &lt;/sl12:CertificateCheck>
	 *   &lt;/sl12:VerifyPDFSignatureResponse>
	 * </PRE>
	 * </p>
	 *
	 * @return Response object containing the result of the request
	 **/
	@Override
	public Response process() throws SigClientException {
		log.write("class SL_VPSR_11: process: start", 2);
		Response rsResponse = null;

		// Stays OK unless a signature fails; the loop breaks at the first failure, so only one
		// failure text is ever recorded.
		int        iSignatureCheck = SIGNATURE_CHECK_CODE_OK; // signature check code
		String     sSigateureCheck = "";   // signature check info
		// Certificate code and info remain empty strings unless the OCSP loop sets them.
		String  sCertificatCheck = "";   // certificate check code
		String  sCertificatCheckInfo = ""; // certificate check info

		try {
			// check if a external data is specified
			log.write("class SL_VPSR_11: process: check content", 2);
			// A null btPDF means validate found no embedded content, so the document comes from
			// the stored reference.
			if (this.btPDF == null) {
				log.write("class SL_VPSR_11: process: content extern", 2);

				// try to get the original data
				try {
					// get a ExternalReferenceResolver
					BDCExternalReferenceResolverImpl erRef = new BDCExternalReferenceResolverImpl(new URI("http://base"));

					log.write("class SL_VPSR_11: process: resolve data", 2);
					InputStream pdfIn = erRef.resolve(new URI(this.sReference));
					try {
						this.btPDF = Utils.readFromInputStream(pdfIn);
					} finally {
						// The stream is closed even when reading fails.
						pdfIn.close();
					}
				} catch (Exception ex) {
					log.write("class SL_VPSR_11: process: content Exception:"
							        + ex.getMessage(),
					          0);
					throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(getProtocolVersion()),
							                             "cannot resolv data for signature, error:" + ex.getMessage(),
							                             rb.getString("SLMsg_100"));
				}
			}

			PdfReader reader = null;
			AcroFields form = null;
			ArrayList names;
			try
			{
				// Only an IOException from parsing maps to an invalid-document error; other
				// exceptions reach the outer catch as unknown errors.
				reader = new PdfReader(this.btPDF);
				form = reader.getAcroFields();
				names = form.getSignatureNames();
			}
			catch (IOException ex) {
				log.write("class SL_VPSR_11: process: PDF-document invalid:" + ex.getMessage(), 0);
				throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), "an error occured during reading the request parameters, pdf document invalid:" + ex.getMessage(), rb.getString("SLMsg_120") + ex.getMessage());
			}
			// A document without signature fields is rejected with an exception instead of being
			// answered with a check result.
			if(names.size() == 0){
				log.write("class SL_VPSR_11: process: No signatures available", 0);
				throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
				                                     "an error occured during reading the request parameters, pdf document does not contain signatures",
				                                     rb.getString("SLMsg_120"));
			}
			// Fresh vectors keep the results of an earlier process call out of this response.
			vCertificates = new Vector();
			vSigDates = new Vector();
			// The requested time is saved so that each iteration can restore dtDateTime to it.
			Date dtRequested = this.dtDateTime;
			// Signatures are checked in the order getSignatureNames returns them. Any failure
			// breaks out of the loop, so later signatures go unchecked and the failure fields
			// describe the first failing one.
			for(int iSigsLoop = 0; iSigsLoop < names.size(); iSigsLoop++)
			{
				String name = (String)names.get(iSigsLoop);
				log.write("class SL_VPSR_11: process: Signature name:" + name, 2);
				log.write("class SL_VPSR_11: process: Signature covers whole document:" + form.signatureCoversWholeDocument(name), 2);
				log.write("class SL_VPSR_11: process: Document revision:" + form.getRevision(name) + " of "
						        + form.getTotalRevisions(), 2);
				// Whole-document coverage is required only of the signature whose revision number
				// equals the number of signatures. With three signatures, the one in revision 3
				// must cover the file, while revisions 1 and 2 may be followed by later changes.
				// This failure clears signer_cert, so no signer is reported.
				if (form.getRevision(name) == names.size() && !form.signatureCoversWholeDocument(name)) {
					log.write("class SL_VPSR_11: process: signature does not cover whole document", 0);
					sSigateureCheck = "signature does not cover whole document";
					iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
					this.signer_cert = null;
					break;
				}

				//get pkcs7 from signature
				PdfDictionary sigDict = form.getSignatureDictionary(name);

				sigDict.getKeys();
				// SubFilter is rebuilt as a PdfName from its bytes so it can be compared with the
				// PdfName constants below.
				PdfObject Subfilter = sigDict.get(PdfName.SUBFILTER);
				PdfName subfilter = new PdfName(Subfilter.getBytes());

				// signature range
				PdfArray b = (PdfArray)sigDict.get(PdfName.BYTERANGE);
				// ByteRange holds offset and length pairs, and each pair copies a slice of btPDF
				// onto the end of btSigdata, the signed bytes. For example, [0, 100, 300, 50]
				// yields bytes 0 to 99 followed by 300 to 349, 150 bytes in all. A range lying
				// outside btPDF makes arraycopy throw, which the outer catch reports as an unknown
				// error.
				ArrayList _arr = b.getArrayList();
				int[] bytes = new int[_arr.size()];
				for(int i = 0; i < _arr.size(); i ++)
				bytes[i] = ((PdfNumber)_arr.get(i)).intValue();
				byte[] btSigdata = "".getBytes();
				for(int i = 0; i < bytes.length; i+=2)
				{
					byte[] subRange = new byte[bytes[i+1]];
					System.arraycopy(btPDF, bytes[i], subRange, 0, bytes[i+1]);
					btSigdata = SCUtils.concat(btSigdata, subRange);
				}

				PdfString pdfStr = (PdfString)sigDict.get(PdfName.CONTENTS);
				// For the PKCS7 subfilters these raw bytes are a CMS structure; for the X509
				// subfilter the signature value is cut out of them.
				byte[] btContent = pdfStr.getOriginalBytes();

				// a signing time specified in the pdf-document is the signer's own claim: it is logged,
				// and the certificate status is still checked at the requested time
				String strSigningTime = null; // signing time specified in pdf-document
				PdfObject sigingTime = sigDict.get(PdfName.M);
				// Reset for every signature, so each vSigDates entry is the time set by validate
				// whatever the PDF states.
				this.dtDateTime = dtRequested;
				if (sigingTime != null) {
					strSigningTime = sigingTime.toString();
					log.write("class SL_VPSR_11: process: Signing time specified in pdf-document:" + strSigningTime, 2);
				}

				// ADBE_PKCS7_SHA1
				if(PdfName.ADBE_PKCS7_SHA1.equals(subfilter)) {
					log.write("class SL_VPSR_11: process: ADBE_PKCS7_SHA1", 2);
					// Contents is parsed as a CMS ContentInfo holding SignedData, whose
					// encapsulated content must be the digest of the signed bytes.
					ByteArrayInputStream bis = new ByteArrayInputStream(btContent);
					ContentInfo cinfo = new ContentInfo(bis);
					SignedData sd = (SignedData)cinfo.getContent();
					// The encapsulated content is read before verification so it can be compared
					// with the computed hash afterwards.
					byte[] btContent2 = (byte[])sd.getContent();
					try {
						this.signer_cert = null;
						// verify(0) checks the first signer info and returns its certificate. The
						// certificate is recorded before the hash comparison, so a hash mismatch
						// still reports this signer.
						this.signer_cert = (X509Certificate)sd.verify(0);
						this.vCertificates.add(this.signer_cert);
						this.vSigDates.add(this.dtDateTime);
						log.write("class SL_VPSR_11: process: signature valid", 2);
					}
					catch (SignatureException ex) {
						log.write("class SL_VPSR_11: process: SignatureException:" + ex.getMessage(), 0);
						sSigateureCheck = ex.getMessage();
						iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
						break;
					}

					// The JCA alias SHA names SHA-1; the encapsulated content must equal the SHA-1
					// digest of btSigdata byte for byte.
					MessageDigest digest = MessageDigest.getInstance("SHA");
					digest.update(btSigdata);
					byte[] hash = digest.digest();
					if(!CryptoUtils.equalsBlock(btContent2, hash))
					{
						log.write("class SL_VPSR_11: process: Hash-value invalid", 0);
						sSigateureCheck = "hash values dont match";
						iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
						break;
					}
				}
				// ADBE_PKCS7_DETACHED
				else if (PdfName.ADBE_PKCS7_DETACHED.equals(subfilter) ||
						         "/ETSI.CAdES.detached".equals(subfilter.toString())) {
					log.write("class SL_VPSR_11: process: ADBE_PKCS7_DETACHED", 2);
					ByteArrayInputStream bis = new ByteArrayInputStream(btContent);
					ContentInfo cinfo = new ContentInfo(bis);
					SignedData sd = (SignedData)cinfo.getContent();
					// Without encapsulated content, the SignedData is rebuilt with btSigdata as
					// its content and the listed digest algorithms, then decoded again from the
					// content stream, so the verification below runs against the ByteRange bytes.
					if(sd.getContent() == null)
					{
						AlgorithmID list[] = sd.getDigestAlgorithms();
						sd = new SignedData(btSigdata, list);
						sd.decode(cinfo.getContentInputStream());
					}
					else if(!CryptoUtils.equalsBlock((byte[])sd.getContent(), btSigdata))
					{
						// Encapsulated content is accepted only when it equals the ByteRange bytes
						// exactly; this failure clears signer_cert.
						log.write("class SL_VPSR_11: process: signed content does not match the signed byte range", 0);
						this.signer_cert = null;
						sSigateureCheck = "signed content does not match document";
						iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
						break;
					}

					//create AlgorithmID for sepcific digest...
					AlgorithmID MD_RMD160_AlgID = new AlgorithmID("0.4.0.127.0.7.1.1.4.1.6",
					                                              "ecdsa-with-RIPEMD160",
					                                              "ECDSA");
					AlgorithmID MD_RMD160_AlgID2 = new AlgorithmID("1.2.840.10045.4.6",
																												"ecdsa-with-RIPEMD160",
																												"ECDSA");
					AlgorithmID MD_RMD160_AlgID3 = new AlgorithmID("1.3.36.3.3.2.5.4.1",
																												"ecdsa-with-RIPEMD160",
																												"ECDSA");
					try {
						this.signer_cert = null;
						// As in the SHA1 branch, the first signer info is verified, and a
						// SignatureException ends the loop with its message as the failure text.
						this.signer_cert = (X509Certificate)sd.verify(0);
						this.vCertificates.add(this.signer_cert);
						this.vSigDates.add(this.dtDateTime);
						log.write("class SL_VPSR_11: process: signature valid", 2);
					}
					catch (SignatureException ex) {
						log.write("class SL_VPSR_11: process: SignatureException:" + ex.getMessage(), 0);
						sSigateureCheck = ex.getMessage();
						iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
						break;
					}
				}
				// X509_RSA_SHA1
				else
					if (PdfName.ADBE_X509_RSA_SHA1.equals(subfilter)) {
						log.write("class SL_VPSR_11: process: ADBE_X509_RSA_SHA1", 2);
						// For this subfilter the certificate comes from the Cert entry and is
						// recorded before verification, so a failed check still reports it.
						PdfObject sigdictCert = sigDict.get(PdfName.CERT);
						this.signer_cert = null;
						this.signer_cert = new X509Certificate(sigdictCert.getBytes());
						this.vCertificates.add(this.signer_cert);
						this.vSigDates.add(this.dtDateTime);
						// ECDSA
						if(this.signer_cert.getPublicKey() instanceof ECDSAPublicKey)
						{
							log.write("class SL_VPSR_11: process: ecdsa signature", 2);
							// The signature is cut out of Contents with bounds 3 and key length
							// plus 3, then SCUtils converts it into the format the IAIK ECDSA
							// verifier reads.
							byte[] btSignature = SCUtils.cut(btContent,
																							 3,
																							 SCUtils.getECDSAKeyLen((ECPublicKey)
																							 this.signer_cert.getPublicKey()) + 3);
							btSignature = SCUtils.createIAIKSignatureFormat(btSignature, (ECPublicKey) this.signer_cert.getPublicKey());

							// RawECDSA verifies a precomputed hash. SHA-1, then RIPEMD-160, then
							// SHA-256 of btSigdata are tried, and the signature passes as soon as
							// any of them verifies.
							MessageDigest digest = MessageDigest.getInstance("SHA-1");
							digest.update(btSigdata);
							byte[] hash = digest.digest();

							Signature sig1 = Signature.getInstance("RawECDSA");
							sig1.initVerify(this.signer_cert.getPublicKey());
							sig1.update(hash);
							if(!sig1.verify(btSignature))
							{
								log.write("class SL_VPSR_11: process: signature check for SHA-1 invalid", 2);
								digest = MessageDigest.getInstance("RipeMD-160");
								digest.update(btSigdata);
								hash = digest.digest();
								// initVerify is called again before each retry so that the
								// verifier starts from a fresh state.
								sig1.initVerify(this.signer_cert.getPublicKey());
								sig1.update(hash);
								if(!sig1.verify(btSignature))
								{
									log.write("class SL_VPSR_11: process: signature check for Ripemd160 invalid", 2);
									digest = MessageDigest.getInstance("SHA-256");
									digest.update(btSigdata);
									hash = digest.digest();
									sig1.initVerify(this.signer_cert.getPublicKey());
									sig1.update(hash);
									if(!sig1.verify(btSignature))
									{
										log.write("class SL_VPSR_11: process: signature check for SHA-256 invalid", 2);
										log.write("class SL_VPSR_11: process: SignatureException", 0);
										sSigateureCheck = "signature invalid";
										iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
										break;
									}
								}
							}
						}
						else
							// RSA
						{
							log.write("class SL_VPSR_11: process: RSA signature", 2);
							// The signature length in bytes is the modulus bit length rounded up:
							// 2048 bits gives 256 and 2047 bits gives 255 + 1 = 256.
							int bits = ((RSAPublicKey)this.signer_cert.getPublicKey()).getModulus().bitLength();
							int length;
							if (bits % 8 != 0)
								length = (bits / 8) + 1;
							else
								length = bits / 8;

							// With a length of 256, the bounds handed to SCUtils.cut are 3 and
							// 259.
							byte[] btSignature = SCUtils.cut(btContent, 3, length + 3);
							Cipher cipherRSA;

							// Decrypting with the public key under PKCS#1 padding recovers the DER
							// DigestInfo; a padding error throws and the outer catch reports it as
							// an unknown error.
							cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
							cipherRSA.init(Cipher.DECRYPT_MODE, this.signer_cert.getPublicKey());
							btSignature = cipherRSA.doFinal(btSignature);

							DigestInfo dgiDigest = new DigestInfo(DerCoder.decode(btSignature));

							// Only the digest bytes of the DigestInfo are used. They are matched
							// against SHA-1, RIPEMD-160 and SHA-256 of btSigdata in that order,
							// and the first match accepts the signature.
							byte[] btDigest = dgiDigest.getDigest();

							dgiDigest = null;

							MessageDigest digest = MessageDigest.getInstance("SHA-1");
							digest.update(btSigdata);
							if(!CryptoUtils.equalsBlock(digest.digest(), btDigest))
							{
								log.write("class SL_VPSR_11: process: signature check for SHA-1 invalid", 2);
								digest = MessageDigest.getInstance("RipeMD-160");
								digest.update(btSigdata);
								if(!CryptoUtils.equalsBlock(digest.digest(), btDigest))
								{
									log.write("class SL_VPSR_11: process: signature check for Ripemd160 invalid", 2);
									digest = MessageDigest.getInstance("SHA-256");
									digest.update(btSigdata);
									if(!CryptoUtils.equalsBlock(digest.digest(), btDigest))
									{
										log.write("class SL_VPSR_11: process: signature check for SHA-256 invalid", 2);
										log.write("class SL_VPSR_11: process: SignatureException", 0);
										sSigateureCheck = "signature invalid";
										iSignatureCheck = SIGNATURE_CHECK_CODE_FAILED;
										break;
									}
								}
							}
						}
					} else {
						// Any other SubFilter aborts the whole request with an exception instead
						// of producing a failed check code.
						log.write("class SL_VPSR_11: process:" + subfilter + " not supported", 0);
						throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()), "an error occured during reading the request parameters, pdf subfilter not supported:" + subfilter, rb.getString("SLMsg_120"));
					}
			}

			// if no exception thrown createResponse
			rsResponse = new Response();

			// Certificate status is queried only when every signature verified.
			if(iSignatureCheck != SIGNATURE_CHECK_CODE_FAILED)
			{
				// Each certificate is checked through OCSP at its stored time. Status 0 moves on
				// to the next certificate, while any status from 1 to 5 records its code and info,
				// reduces the reported list to that certificate and stops the loop. A status
				// outside 0 to 5 matches no case and leaves the previous code and info unchanged.
				ocspLoop:
				for(int iIndex = 0; iIndex < vCertificates.size(); iIndex ++)
				{
					//check certificate
					X509Certificate cert = (X509Certificate) vCertificates.elementAt(iIndex);
					Date sigDate = (Date) this.vSigDates.elementAt(iIndex);
					log.write("class SL_VPSR_11: process: create OCSP-request", 2);
					// OCSPReq gets the certificate together with its time from vSigDates; the two
					// vectors share indices until the loop clears vCertificates.
					OCSPReq ocspReq = new OCSPReq(cert, sigDate);
					log.write("class SL_VPSR_11: process: before getOcspStatusInfo", 2);
					OCSPResp res = ocspReq.getOcspStatusInfo();
					log.write("class SL_VPSR_11: process: after getOcspStatusInfo", 2);
					ocspReq = null;


					switch(res.iOCSPStatus)
					{
						case 0:
										sCertificatCheck = String.valueOf(0);
										// When several certificates all return 0, the info of the
										// last one is reported and every certificate is listed.
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_OK + ":" + res.sMessage;
										break;
						case 5:
										sCertificatCheck = String.valueOf(5);
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_ONHOLD + ":" + res.sMessage;
										// report only the current certificate
										vCertificates.clear();
										vCertificates.add(cert);
										break ocspLoop;
						case 4:
										sCertificatCheck = String.valueOf(4);
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_REVOKED + ":" + res.sMessage;
										// report only the current certificate
										vCertificates.clear();
										vCertificates.add(cert);
										break ocspLoop;
						case 2:
										sCertificatCheck = String.valueOf(2);
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE + ":" + res.sMessage;
										// report only the current certificate
										vCertificates.clear();
										vCertificates.add(cert);
										break ocspLoop;
						case 1:
										sCertificatCheck = String.valueOf(1);
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN + ":" + res.sMessage;
										// report only the current certificate
										vCertificates.clear();
										vCertificates.add(cert);
										break ocspLoop;
						case 3:
										sCertificatCheck = String.valueOf(3);
										sCertificatCheckInfo = StatusCode. INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS + ":" + res.sMessage;
										// report only the current certificate
										vCertificates.clear();
										vCertificates.add(cert);
										break ocspLoop;
					}
				}
				// create response
				rsResponse.setResponse(createResponse(iSignatureCheck,
				                                      sSigateureCheck,
				                                      sCertificatCheck,
				                                      sCertificatCheckInfo,
				                                      this.vCertificates));
			}
			//WRONG SIGNATURE - no correct certificate
			else
			{
				// A failed signature reports only signer_cert, which is the failing signature's
				// certificate where one was obtained and otherwise null; the certificate check
				// fields are passed as null.
				this.vCertificates.clear();
				if(this.signer_cert != null)
					this.vCertificates.add(this.signer_cert);
				rsResponse.setResponse(createResponse(iSignatureCheck, sSigateureCheck, null, null, this.vCertificates));
			}


			log.write("class SL_VPSR_11: process: end", 2);
			return rsResponse;
		}
		catch (SigClientException ex) {
			// A SigClientException keeps its own code; anything else, including the
			// IllegalStateException from createResponse, becomes an unknown-error
			// SigClientException.
			log.write("class SL_VPSR_11: process: SigClientException:" + ex.getMessage(), 0);
			throw ex;
		}
		catch (Exception ex) {
			log.write("class SL_VPSR_11: process: Exception:" + ex.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()), "unexpected error:" + ex.getMessage(), rb.getString("SLMsg_10") + ex.getMessage());
		}
	}

	/**
	* creates the response
	*
	* @param iCheck the code of the signature check
	* @param sCheck the message of the signature check
	* @param sCertificateCheckCode the code of the  certificate check
	* @param sCertificateCheckInfo the message of the certificate check
	* @param vCertificates the Vector of the Signatur-certificates
	* @return the serialized XML-Response
	**/
	private byte[] createResponse(int    iCheck,
	                       String sCheck,
	                       String sCertificateCheckCode,
	                       String sCertificateCheckInfo,
	                       Vector vCertificates) {
		log.write("class SL_VPSR_11: createResponse: start", 2);

		Document doResponse = null;

		Element  elVerifyMessageSignatureResponse = null;
		Element  elSignerInfo                  = null;

		Element  elX509Data                    = null;
		Element  elX509Certificate             = null;
		Element  elSignatureCheck              = null;
		Element  elCode                        = null;
		Element  elInfo                        = null;

		Element  elCertificateCheck            = null;

		Attr     attrNamespace = null;

		ByteArrayOutputStream bos = null;

		String strNamespace;

		// create DOM-document
		doResponse = new DocumentImpl();
		// Protocol version 2 answers in the 20020831 namespace with the prefix sl11 and also
		// declares sl10; other versions use the 1.2 namespace with the prefix sl12.
		if (getProtocolVersion() == 2)
		{
			strNamespace = "http://www.buergerkarte.at/namespaces/securitylayer/20020831#";
		}
		else
		{
			strNamespace = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
		}
		elVerifyMessageSignatureResponse = doResponse.createElementNS(strNamespace,
		                                                               (getProtocolVersion() == 2 ? "sl11":"sl12") + ":VerifyPDFSignatureResponse");
		attrNamespace         = doResponse.createAttributeNS("http://www.w3.org/2000/xmlns/",
		                                                     "xmlns:" + (getProtocolVersion() == 2 ? "sl11":"sl12"));
		attrNamespace.setNodeValue(strNamespace);
		elVerifyMessageSignatureResponse.setAttributeNode(attrNamespace);
		if(getProtocolVersion() == 2)
		{
			attrNamespace = doResponse.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "sl10");
			attrNamespace.setNodeValue("http://www.buergerkarte.at/namespaces/securitylayer/20020225#");
			elVerifyMessageSignatureResponse.setAttributeNode(attrNamespace);
		}

		doResponse.appendChild(elVerifyMessageSignatureResponse);
		// dsig is declared on the root so the X509Data and X509Certificate elements below can use
		// that prefix.
		attrNamespace = doResponse.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dsig");
		attrNamespace.setNodeValue("http://www.w3.org/2000/09/xmldsig#");
		elVerifyMessageSignatureResponse.setAttributeNode(attrNamespace);


		// create Signer element
		// if specified
		if (vCertificates != null && vCertificates.size() > 0) {
			// create SignerInfo-Element
			elSignerInfo = doResponse.createElementNS(strNamespace,
			                                         (getProtocolVersion() == 2 ? "sl11":"sl12") + ":SignerInfo");
			// SignerInfo is written only when at least one certificate is listed, and it holds one
			// X509Data per certificate in list order.
			elVerifyMessageSignatureResponse.appendChild(elSignerInfo);
			// for every signer
			for(int iIndex = 0; iIndex < vCertificates.size(); iIndex ++)
			{
				X509Certificate cert = (X509Certificate) vCertificates.elementAt(iIndex);
				byte[] ret = null;
				String s = "";
				try
				{
					// Each certificate is written as base64 of its encoding; if encoding throws,
					// the element gets empty text.
					ret = cert.getEncoded();
					s = new String(Utils.base64Encode(ret));
				}
				catch (Exception ex)
				{
				}

				// create X509Data-Element
				elX509Data        = doResponse.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509Data");
				elSignerInfo.appendChild(elX509Data);

				// create X509Certificate-Element
				elX509Certificate = doResponse.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509Certificate");
				elX509Data.appendChild(elX509Certificate);
				elX509Certificate.appendChild(doResponse.createTextNode(s));
			}
		}

		// create SignatureCheck-Element
		elSignatureCheck            = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl11":"sl12") + ":SignatureCheck");
		elVerifyMessageSignatureResponse.appendChild(elSignatureCheck);

		// create Code-Element
		elCode                      = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl10":"sl12") + ":Code");
		// In protocol 2, Code and Info take the sl10 prefix while keeping strNamespace as their
		// namespace URI.
		elSignatureCheck.appendChild(elCode);

		// create Info-Element
		elInfo                      = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl10":"sl12") + ":Info");
		elSignatureCheck.appendChild(elInfo);

		// set Code
		elCode.appendChild(doResponse.createTextNode(String.valueOf(iCheck)));

		// set Message
		elInfo.appendChild(doResponse.createTextNode(sCheck));

		// create CertificateCheck-Element
		elCertificateCheck          = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl11":"sl12") + ":CertificateCheck");
		elVerifyMessageSignatureResponse.appendChild(elCertificateCheck);

		// create Code-Element
		elCode                      = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl10":"sl12") + ":Code");
		elCertificateCheck.appendChild(elCode);

		// create Info-Element
		elInfo                      = doResponse.createElementNS(strNamespace, (getProtocolVersion() == 2 ? "sl10":"sl12") + ":Info");
		elCertificateCheck.appendChild(elInfo);

		// set Code
		elCode.appendChild(doResponse.createTextNode(sCertificateCheckCode));

		// set Message
		elInfo.appendChild(doResponse.createTextNode(sCertificateCheckInfo));

		// serialize the document
		bos = new ByteArrayOutputStream();
		// A serialization failure is raised as an IllegalStateException carrying the cause.
		try
		{
			DOMUtilsImpl serializer = new DOMUtilsImpl();
			serializer.serializeDocument(doResponse, bos);
		}
		catch (Exception ex)
		{
			log.write("class SL_VPSR_11: createResponse: Exception:" + ex.getMessage(), 0);
			throw new IllegalStateException("cannot serialize response: " + ex.getMessage(), ex);
		}
		log.write("class SL_VPSR_11: createResponse: end", 2);
		// return the response bytes
		return bos.toByteArray();
	}

	private String trim(String data)
	{
		// All whitespace is removed, not only at the ends, because StringTokenizer splits on
		// space, tab, newline, carriage return and form feed by default. Text split over lines as
		// AB, CD and EF becomes ABCDEF, and input made only of whitespace yields an empty string.
		StringTokenizer token = new StringTokenizer(data);
		String cache = new String();
		while(token.hasMoreTokens())
			cache += token.nextToken();
		return cache;
	}
}
