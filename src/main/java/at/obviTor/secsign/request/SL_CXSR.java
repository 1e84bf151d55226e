/*
 * Handles one CreateXMLSignatureRequest from start to finish, in two steps. validate must run
 * before process, because process relies on the keybox identifier, the structure and the data
 * object infos that validate stores. process reads the signing certificate from the smart card and
 * builds an XML signature: a reference to the data (enveloping or detached), optional XSLT and
 * canonicalization transforms, a manifest for stylesheet includes and an ETSI QualifyingProperties
 * object. The secure viewer then shows the data while a callback gets the card signature over the
 * SignedInfo bytes. That value is inserted as SignatureValue and wrapped in a
 * CreateXMLSignatureResponse, and the card instance taken in the constructor is released when
 * process ends.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.ExtendedTransform;
import at.obviTor.secsign.util.MyDigestAlgorithmImpl;
import at.obviTor.secsign.util.MySignatureAlgorithmImplRSA;
import at.obviTor.secsign.util.MyTransformImplCanonicalXML;
import at.obviTor.secsign.util.ParseStylesheet;
import at.obviTor.secsign.util.RefResolver;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.util.StyleSheetResolver;
import at.obviTor.secsign.util.XSLData;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.SecureHTMLProcessor;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplXSLT;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerManifest;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * class to handle a CreateXMLSignatureRequest
 */
public class SL_CXSR extends XMLRequest {

    /**
     * Shared logger instance; level 2 is used for trace messages and level 0 for errors throughout
     * the class.
     */
    private Log log;
    public static final String SL_REQUEST = "SL_CXSR";

    /**
     * Incoming request DOM; validate searches it for the root element, KeyboxIdentifier and
     * DataObjectInfos.
     */
    private Document request;
    /**
     * Structure attribute read by validate; process treats "enveloping" (any case) as enveloping
     * and every other value, including an empty string from a missing attribute, as detached.
     */
    private String structure;
    private Viewer viewer;
    private SignatureApplication sigapp;
    /**
     * Card handle obtained in the constructor and released in the finally block of process, so one
     * instance serves a single process call.
     */
    private Card card = null;
    /**
     * Keybox identifier accepted by validate only as "safe" or "normal" (any case); process uses
     * it to pick the signature application from the token configuration.
     */
    private String sKeybox;
    private Splash splashWindow;
	/**
	 * Parsed DataObjectInfos; process reads its single dataObjectInfo for the reference, meta info
	 * and transforms.
	 */
	private DataObjectInfos dataObjectInfos;
	private Signer signer;
	private SignerSignature signature;
	private SignerSignedInfo signedInfo;
	/**
	 * Becomes true only when the XSLT stylesheet has includes; it then makes process digest the
	 * manifest and add a "#Manifest" reference to SignedInfo.
	 */
	private boolean bManifestCreated;
	private SignerManifest manifest;
	/**
	 * Set when an XSLT transform is inserted; after signing, its transformed output replaces the
	 * display data, so the viewer shows what the transform chain produced.
	 */
	private ExtendedTransform extTransform;

    /**
     * Resets all per-request state, creates the viewer and obtains the card instance for the
     * parent window; a failure in Card.getInstance is turned into a SigClientException with the
     * card error code.
     */
    public SL_CXSR(Document request,Splash splash) throws SigClientException {
        dataObjectInfos = null;
		structure = null;
		bManifestCreated = false;
		manifest = null;
		signer = null;
		signature = null;
		signedInfo = null;
		extTransform = null;
		sKeybox = null;

		log = Log.getInstance();

        log.write("class SL_CXSR: constructor:",2);

        this.request = request;
        this.splashWindow = splash;

        GlobalContext globContext = GlobalContext.getInstance();

        // create viewer class
        viewer = new Viewer(globContext.getParentWindow());

        try{
            // create card-object
            card = Card.getInstance(globContext.getParentWindow());
        } catch(CardAdminException e){
            // Only the card error code is logged; the exception message goes into the technical
            // text of the thrown SigClientException.
            log.write("class SL_CXSR: constructor: Card.getInstance, Exception: " + e.getErrorCode(),
                    2);
            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(1),
                          "an error occured during card.getInstance, Exception:"+e.getMessage(),
                          "Beim Erzeugen des Karten - Objektes ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
        }

    }


    /**
     * this function validates the incoming request
     *
     * @throws SigClientException        forced exception
     */
    public void validate() throws SigClientException {

        // Collects the root version, keybox, structure and data object infos; every failure ends
        // as a SigClientException through the catch chain below.
        Element elem = null;
        Element elemRequest = null;

        log.write("class SL_CXSR: validate: start",2);

        // check for parameter
        try{
            log.write("class SL_CXSR: validate: get CreateXMLSignatureRequest",2);
            elemRequest = XMLUtils.searchElement("/CreateXMLSignatureRequest", request);

            log.write("class SL_CXSR: validate: get Version",2);
            String sVersion = elemRequest.getAttribute("Version");
            // The comparison is exact and case sensitive; a missing Version attribute gives an
            // empty string from getAttribute and is rejected as well.
            if ( !sVersion.equals("HS_1.0") ) {
                throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION(1),
                                "protocol version not supported, version:"+sVersion,
                                "Die Anfrage entspricht nicht dem erwarteten Format. Die Verarbeitung wurde abgebrochen." );
            }

			log.write("class SL_CXSR: validate: get KeyboxIdentifier",2);
            elem = XMLUtils.searchElement("//KeyboxIdentifier",request);
			// Takes the text of the first child; an empty KeyboxIdentifier element has no child,
			// and the resulting NullPointerException ends in the generic catch as a validation
			// error.
			sKeybox = elem.getFirstChild().getNodeValue();

			if(!(sKeybox.equalsIgnoreCase("safe") || sKeybox.equalsIgnoreCase("normal")) ) {
				log.write("class SL_CXSR: validate: invalid keybox identifier, keybox:"+sKeybox,2);
				// A plain Exception is thrown on purpose so that the last catch wraps it with the
				// request validation error code and the German message.
				throw new Exception("invalid keybox identifier, keybox:"+sKeybox);
			}

            log.write("class SL_CXSR: validate: get DataObjectInfos",2);
            elem = XMLUtils.searchElement("//DataObjectInfos",request);

			log.write("class SL_CXSR: validate: get Structure",2);
			// getAttribute yields an empty string when Structure is absent, which process later
			// handles as a detached signature.
			this.structure = elem.getAttribute("Structure");

			log.write("class SL_CXSR: validate: get DataObjectInfos",2);
			// The DataObjectInfos constructor can raise the content type, transform and Base64
			// exceptions that the first three catches map to their own error codes.
			this.dataObjectInfos = new DataObjectInfos(elem);

        } catch(UnsupportedContentTypeException e){
            log.write("class SL_CXSR: validate: UnsupportedContentTypeException:"+e.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(1),
                            e.getMessage(),
                            "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige nicht geeignet. Die Verarbeitung wurde abgebrochen." );
        } catch(UnsupportedTransformException e){
            log.write("class SL_CXSR: validate: UnsupportedTransformException:"+e.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_CORE_TRANSFORM_UNSUPPORTED(1),
                            e.getMessage(),
                            "Die Aufbereitung der Daten für die sichere Anzeige wird nicht unterstützt. Die Verarbeitung wurde abgebrochen." );
        } catch(Base64InvalidException e){
         log.write("class SL_CXSR: validate: Base64InvalidException:"+e.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_BASE64_INVALID(1),
                            e.getMessage(),
                            "Das Format der Daten ist ungültig. Die Verarbeitung wurde abgebrochen." );
        } catch(SigClientException e){
            // An existing SigClientException is passed through unchanged; it must be caught before
            // the generic Exception handler so that its code is not replaced.
            log.write("class SL_CXSR: validate: SigClientException:"+e.getMessage(),0);
            throw e;
        } catch (Exception e) {
            log.write("class SL_CXSR: validate: Exception:"+e.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
                          "an error occured during reading the request parameters, error:"+e.getMessage(),
                          "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen. Fehler:"+e.getMessage());
        }

    }

    /**
     * this function handles the request processing
     *
     * @return Response        SecSignResponse object containing the XML document
     * @throws SigClientException        forced exception
     */
	public Response process() throws SigClientException {
		// Reads the certificate, builds the signature, runs the viewer with the signing callback
		// and returns the serialized response; every path out of it releases the card.
		log.write("class SL_CXSR: process: start",2);
		byte[] certcontent = null;
        DocumentImpl parsedContent = null;

        try {
            X509Certificate certificate = null;

            log.write("class SL_CXSR: process: read certificate",2);
            // read signature certificate
            try {
                log.write("class SL_CXSR: process: before getATR",2);
                // read ATR
                byte[] atr = card.getATR();
                // The ATR is turned into a hex string, which then serves as the lookup key into
                // the token configuration.
                log.write("class SL_CXSR: process: ATR:"+SCUtils.toHex(atr,false),2);

                // get card configuration
                    Tokens tokens = Tokens.getInstance();
                log.write("class SL_CXSR: process: configuration created",2);
                Token token = tokens.getToken(SCUtils.toHex(atr,false));
                if ( token == null ) {
                    log.write("class SL_CXSR: process: Token not found in configuration",2);
                    // A card with no configured token raises this code, and the catch below maps
                    // the same code to the no-suitable-card message.
                    throw new CardAdminException(-2147483640,
                                              "Card with ATR:"+SCUtils.toHex(atr,false)+" not found in configuration");
                }
                log.write("class SL_CXSR: process: Token found in configuration",2);

                // get signature-application
                sigapp = token.getSignatureApplication(sKeybox);
                if ( sigapp == null ) {
                    log.write("class SL_CXSR: process: SignatureApplication not found in configuration",2);
                    // The code raised when the keybox has no signature application is the one the
                    // catch below maps to the unsupported-operation message.
                    throw new CardAdminException(-2147090430,
                                              "Card does not support signature-application:"+sKeybox);
                }
                log.write("class SL_CXSR: process: SignatureApplication found in configuration",2);

                // change to application
                int ret = card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
                // gotoApplication returns zero on success; any other value is carried as the
                // CardAdminException error code into the mapping below.
                if ( ret != 0 ) {
                    throw new CardAdminException(ret,"cannot change to Application.");
                }

                log.write("class SL_CXSR: process: changed to SignatureApplication",2);
                CardObject certobjsig = sigapp.getSignatureCertificate();

                // get certificate content
                certcontent = card.readCardFile(SCUtils.fromHex(certobjsig.getFID_KID()),2000).getBytes();
                log.write("class SL_CXSR: process: after read SignatureCertificate",2);

                // When the hex identifier is longer than two characters (for example four hex
                // digits, two bytes) the application is selected again after the read; a
                // two-character identifier skips this.
                if ( certobjsig.getFID_KID().length() > 2 ) {
                    ret = card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
                    if ( ret != 0 ) {
                        throw new CardAdminException(ret,"cannot change to Application.");
                    }
                }

            }
            catch (CardAdminException e) {
                // Turns card error codes into German user messages; codes without a match get a
                // generic card message, while ErrorCodes supplies the numeric code and the
                // technical text in every case.
                String strErr = "";
                int error = e.getErrorCode();
                log.write("class SL_CXSR: process: read certificate, error:"+error,0);
                if( error == -2147483644 ) {
                    strErr = "Es konnte kein geeignetes Terminal gefunden werden.";
                }
                else if( error == -2147483640 ) {
                    strErr = "Es wurde keine geeignete Karte gefunden.";
                }
                else if( error == -2147483642 ) {
                    strErr = "Die Verarbeitung wurde durch den Benutzer abgebrochen.";
                }
                else if( error == -2147090430 ){
                    strErr = "Die Operation wird von der eingesteckten Karte nicht unterstützt.";
                }
                else if( error == -2147390846 ){
                    strErr = "Die Karte enthält kein Signaturzertifikat. Möglicherweise wurde die Signaturfunktion noch nicht aktiviert.";
                }
                else{
                    strErr = "Beim Zugriff auf die Karte ist ein unerwarteter Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.";
                }
                throw new SigClientException(ErrorCodes.getCardErrorCode(error,1),
                        ErrorCodes.getCardErrorMsg(error),strErr);
            }

            log.write("class SL_CXSR: process: get certificate",2);
            // create certificate
            try {
                // Any parse failure of the certificate bytes, including an empty read, ends with
                // the certificate-not-valid error.
                certificate = new X509Certificate(certcontent);
            } catch( Exception e){
                log.write("class SL_CXSR: process: get certificate, Exception:"+e.getMessage(),0);
                throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(1), "card certificate invalid",
                                "Das Karten - Zertifikat ist ungültig. Die Verarbeitung wurde abgebrochen.");
            }

            // create signer
            log.write("class SL_CXSR: process: create URI",2);
            URI signerId = new URI("xmldsig",null,"buergerkarte-xml-signature",null,null);

            log.write("class SL_CXSR: process: create signer",2);
            // The signer holds the signature tree that every later step adds references, objects
            // and the key manager to.
            this.signer = new Signer(signerId);

            log.write("class SL_CXSR: process: set RefResolver",2);
            RefResolver myResolver = null;
            // The resolver wraps the data object infos; it serves the signer's external
            // references, the content read below and the stylesheet includes, so all of them
            // resolve the same way.
            myResolver = new RefResolver(dataObjectInfos);
			ExternalReferenceResolverInterface res = myResolver;

			signer.setExternalRefResolver(res);

            // init signature
            log.write("class SL_CXSR: process: init signature",2);
            this.signature = signer.getSignature();
			// This Id is the target "#HS_signature" used by the ETSI SignedProperties in
			// createEtsiXML; changing one requires changing the other.
			this.signature.setId("HS_signature");

			this.signedInfo = signature.getSignerSignedInfo();

			// set canonicalization transform
            log.write("class SL_CXSR: process: set canonicalization algorithm",2);
			CanonicalizationAlgorithmImplCanonicalXML canon = new CanonicalizationAlgorithmImplCanonicalXML();
			// Canonical XML 1.0 without comments is used to canonicalize SignedInfo.
			URI alg = new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			canon.setURI(alg);

            // set canonicalization of signedInfo
            signedInfo.setCanonicalizationAlgorithm(canon);

			log.write("class SL_CXSR: process: set signature algorithm",2);
			// the card's hash algorithm picks the signature and the digest algorithms
			MySignatureAlgorithmImplRSA sigImpl = new MySignatureAlgorithmImplRSA(card.getHashAlg());
			// The same sigImpl object is queried after signing for the SignedInfo bytes that the
			// card callback signs.
			signedInfo.setSignatureAlgorithm(sigImpl);

            // First reference, for the signed data; its URI is set later depending on whether the
            // structure is enveloping or detached.
            SignerReference signerRef = signedInfo.createReference();
            signedInfo.addReference(signerRef);

			log.write("class SL_CXSR: process: set digest algorithm",2);
			MyDigestAlgorithmImpl digImpl = MyDigestAlgorithmImpl.getInstance(card.getHashAlg());
			signerRef.setDigestAlgorithm(digImpl);

			log.write("class SL_CXSR: process: get dataObject",2);

			// Only the single dataObjectInfo of the request is signed.
			DataObject dataobject = this.dataObjectInfos.dataObjectInfo.dataObject;

			String refid = dataobject.getReference();

            InputStream is = null;
            byte[] content = null;
            try{
				log.write("class SL_CXSR: process: read content",2);
                is = res.resolve (new URI(refid));
				content = Utils.readFromInputStream(is);
            }catch(Exception e){
				log.write("class SL_CXSR: process: read content, Exception:"+e.getMessage(),0);
                throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(1),
                                "cannot resolv data for signature, error:"+e.getMessage(),
                                "Die Daten, die signiert werden sollen, konnten nicht vollständig geladen werden. Die Verarbeitung wurde abgebrochen." );
            }

			log.write("class SL_CXSR: process: content:"+new String(content),2);

			log.write("class SL_CXSR: process: get InputDataMetaInfo",2);
			// Input meta info; its mime type decides between XML parsing and text decoding, and
			// its charset is updated for XML content.
			IDataMetaInfo dataMetaInfo = this.dataObjectInfos.dataObjectInfo.inputDataMetaInfo;

			byte[] displayData = null;

			// XML and HTML content is parsed into a DOM; displayData stays null on this branch
			// until the transform or no-transform handling fills it.
			if(dataMetaInfo.getMimeType().equalsIgnoreCase("text/xml") ||
				dataMetaInfo.getMimeType().equalsIgnoreCase("text/html")) {

				try {
					log.write("class SL_CXSR: process: mimetype = text/xml or text/html",2);

                    //Parse the content
                    DOMParser parser = new DOMParser();
					// Entity references are resolved through DummyEntityResolver instead of the
					// parser default.
					parser.setEntityResolver(new DummyEntityResolver());
                    byte[] contentData = content;
                    InputSource is2 = new InputSource(new ByteArrayInputStream(contentData));
                    parser.parse(is2);
                    parsedContent = (DocumentImpl) parser.getDocument();
					String encoding = parsedContent.getEncoding();
					// When the parser reports no encoding, UTF-8 is assumed and stored as the
					// charset.
					if(encoding == null) encoding = "UTF-8";
					dataMetaInfo.setCharset(encoding);

				} catch(Exception e){
					log.write("class SL_CXSR: process: structure = enveloping, Exception:"+e.getMessage(),0);
					throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
										  "structure = enveloping, mimetype = text/xml or text/html, content not well formed, error:"+e.getMessage(),
										  "Die Daten, die signiert werden sollen, entsprechen nicht dem erforderlichen Format. Die Verarbeitung wurde abgebrochen.");
				}

			} else {
				// Every other mime type is treated as text: it is decoded with its declared
				// charset and encoded again as UTF-8, e.g. ISO-8859-1 byte E4 becomes "ä" and then
				// UTF-8 bytes C3 A4.
				log.write("class SL_CXSR: process: mimetype = text/plain",2);
				String charset = dataMetaInfo.getCharset();
				log.write("class SL_CXSR: process: charset:"+charset,2);
				try {
					// convert the content from its declared charset to UTF-8
					char[] chars = Charset.forName(charset).newDecoder().decode(ByteBuffer.wrap(content)).toString().toCharArray();
					log.write("class SL_CXSR: process: converted to Unicode",2);
					displayData = new String(chars).getBytes("UTF-8");
					log.write("class SL_CXSR: process: converted to UTF-8",2);
				} catch(Exception e){
					log.write("class SL_CXSR: process: conversion Exception:"+e.getMessage(),0);
					throw new SigClientException(ErrorCodes.get_ERR_REQUEST_INVALID_ENCODING(1),
										  "invalid character - set for text/plain, error:"+e.getMessage(),
										  "Die Daten, die signiert werden sollen, entsprechen nicht dem erforderlichen Format. Die Verarbeitung wurde abgebrochen.");
				}
			}

            // generate signature
			URI uri;
			// Enveloping: the data reference points to "#signed-data", an Object with that Id
			// inside the signature. XML and HTML are embedded as the parsed element, text as the
			// UTF-8 string.
			if(structure.equalsIgnoreCase("enveloping") ) {
				log.write("class SL_CXSR: process: structure = enveloping",2);
				uri = new URI("#signed-data");
				signerRef.setURI (uri);

				// create signer object
                iaik.ixsil.core.Object signerObject = null;

				if(dataMetaInfo.getMimeType().equalsIgnoreCase("text/xml") ||
					dataMetaInfo.getMimeType().equalsIgnoreCase("text/html")) {

					signerObject = signature.createObject(parsedContent.getDocumentElement());
				} else {
					signerObject = signature.createObject (new String (displayData, "UTF-8"));
				}
				signerObject.setId("signed-data");

				// The MimeType attribute is set only for a non-empty mime type, and it always
				// declares UTF-8 because the embedded data was re-encoded or embedded as DOM.
				if(dataMetaInfo.getMimeType().length() > 0) {
					signerObject.setMimeType (dataMetaInfo.getMimeType()+";charset=UTF-8");
				}
				signature.addObject(signerObject);
				log.write("class SL_CXSR: process: structure = enveloping finished",2);
			} else {
				log.write("class SL_CXSR: process: structure = detached",2);
				// Detached: the reference URI is the data object's own reference, resolved by the
				// external resolver during signing.
				uri = new URI(dataobject.getReference());
				signerRef.setURI (uri);
				// The reference Type is a mimetype URI carrying mime type and charset, e.g.
				// text/plain;charset=ISO-8859-1.
				signerRef.setType(new URI("mimetype",null,dataMetaInfo.getMimeType()+";charset="+dataMetaInfo.getCharset(), null, null));
			}

            // Transform processing
            log.write("class SL_CXSR: process: get TransformsInfo",2);
			// Transforms are optional; null means the data is signed and displayed as it is.
			TransformsInfo tis = this.dataObjectInfos.dataObjectInfo.transformsInfo;
			Transform transform = null;
			TransformImplXSLT xt = null;
			Document stylesheet = null;
			Element stylesheetElem = null;

			if(tis != null) {
				log.write("class SL_CXSR: process: TransformsInfo specified",2);
				// check for mimetype of transformation
				dataMetaInfo = tis.finalDataMetaInfo;

				Transforms trans = tis.transforms;

				// Only XSLT transforms are acted on; other algorithms in the list add nothing to
				// the reference.
				for(int i=0; i < trans.transform.length; i++) {
					log.write("class SL_CXSR: process: get Transform",2);
					transform = trans.transform[i];

					if(transform.getAlgorithm().equalsIgnoreCase("http://www.w3.org/TR/1999/REC-xslt-19991116")) {
						log.write("class SL_CXSR: process: XSLT - Transform",2);
						stylesheet = transform.styleSheet;
						stylesheetElem = stylesheet.getDocumentElement();
						if(stylesheet != null) {

							log.write("class SL_CXSR: process: styleSheet specified",2);
							// The stylesheet is serialized so that ParseStylesheet can find its
							// includes and fetch them through the same resolver as XSLData entries
							// holding a URI and bytes.
							byte[] serializedXML = XMLUtils.docToByteArray(stylesheet,false);

							log.write("class SL_CXSR: process: styleSheet serialized",2);

							Vector includes = null;

							try {
								log.write("class SL_CXSR: process: before styleSheet resolve",2);
								includes = ParseStylesheet.resolve(serializedXML,myResolver);
								log.write("class SL_CXSR: process: after styleSheet resolve",2);
							} catch(Exception e) {
								log.write("class SL_CXSR: process: styleSheet Exception:"+e.getMessage(),0);
								throw new SigClientException(2202, "cannot resolve stylesheet, stylesheet invalid, error:"+e.getMessage(),
									"Das Stylesheet, mit dem die Daten für die Anzeige aufbereitet werden ist ungültig. Die Verarbeitung wurde abgebrochen." );
							}

							// add stylesheet to reference object
							log.write("class SL_CXSR: process: insert stylesheet transform",2);
							// The XSLT transform gets a StyleSheetResolver loaded with the fetched
							// includes, so the transform uses the same bytes that the manifest
							// digests.
							xt = new TransformImplXSLT();
							xt.setStyleSheet(stylesheetElem,null);
							StyleSheetResolver styleResolv = new StyleSheetResolver(0);
							styleResolv.setIncludes(includes);
							xt.setURIResolver(styleResolv);

							// XSLT goes to position 0 and canonicalization to position 1, so the
							// canonicalization runs on the XSLT output before the digest.
							signerRef.insertTransformAt(xt, 0);

							log.write("class SL_CXSR: process: insert canonicalization",2);
							MyTransformImplCanonicalXML transImpl = new MyTransformImplCanonicalXML();
							signerRef.insertTransformAt(transImpl, 1);
							extTransform = transImpl;

							// Each include becomes a manifest reference whose explicit data is the
							// fetched bytes; its digest therefore covers exactly what the
							// transform will use. The Id "Manifest" is what the "#Manifest"
							// reference targets.
							if(includes.size() > 0) {
								log.write("class SL_CXSR: process: create manifest for stylesheet",2);

								this.manifest = signer.createManifest();
								this.manifest.setId("Manifest");
								bManifestCreated = true;

								byte[] btContent;
								XSLData xsl;
								for(int j=0; j < includes.size(); j++) {
									log.write("class SL_CXSR: process: add reference for stylesheet - include",2);

									xsl = (XSLData) includes.elementAt(j);

									SignerReference sref = manifest.createReference();
									URI deref = new URI(xsl.sURI);
									sref.setURI(deref);

									btContent = xsl.btContent;
									sref.setExplicitData(new ByteArrayInputStream(btContent),false);

									// Every include digest uses the card's hash algorithm, like
									// the main data reference.
									MyDigestAlgorithmImpl digImpl1 = MyDigestAlgorithmImpl.getInstance(card.getHashAlg());
									sref.setDigestAlgorithm(digImpl1);

									manifest.addReference(sref);
								}
							}

						}
					}
				}
			} else {
				// Without transforms, XML and HTML display data is the parsed document serialized
				// again; text keeps the UTF-8 bytes built earlier.
				log.write("class SL_CXSR: process: no transform specified",2);
				String mimetype = dataMetaInfo.getMimeType();
				if(mimetype.equals("text/xml") || mimetype.equals("text/html") ) {
					displayData = XMLUtils.docToByteArray(parsedContent,true);
					log.write("class SL_CXSR: process: get display data",2);
				}
			}

			// The manifest digests must be computed before the manifest is wrapped in an Object
			// and referenced, because the "#Manifest" reference digest covers those digest values.
			if(bManifestCreated) {
				log.write("class SL_CXSR: process: compute digest for manifest",2);
				this.manifest.computeDigestValues();
				iaik.ixsil.core.Object signerObject2 = signature.createObject(manifest);
				signature.addObject(signerObject2);

				SignerReference manifestRef = signedInfo.createReference();
				URI manId = new URI("#Manifest");
				manifestRef.setURI(manId);
				MyDigestAlgorithmImpl manDigImpl = MyDigestAlgorithmImpl.getInstance(card.getHashAlg());
				manifestRef.setDigestAlgorithm(manDigImpl);
				signedInfo.addReference(manifestRef);
			}

			// create ETSI - elements
			log.write("class SL_CXSR: process: create ETSI - elements",2);

			// add SignerReference for ETSI QualifyingProperties
			SignerReference etsiRef = signedInfo.createReference();
			MyDigestAlgorithmImpl digImpl2 = MyDigestAlgorithmImpl.getInstance(card.getHashAlg());
			etsiRef.setDigestAlgorithm(digImpl2);
			etsiRef.setURI(new URI("#refetsi"));
			signedInfo.addReference(etsiRef);

			// add object
			iaik.ixsil.core.Object etsiObject = signature.createObject(createEtsiXML(certificate,uri,dataMetaInfo));
			etsiObject.setId("refetsi");
			signature.addObject(etsiObject);

			log.write("class SL_CXSR: process: ETSI - elements created",2);

            // create keymanager
            Document xmlsigDoc =  signer.toDocument();
            KeyManagerImpl klm = new KeyManagerImpl(xmlsigDoc);
            KeyProviderImplX509Data kpd = new KeyProviderImplX509Data(xmlsigDoc);
            X509Data x509data = new X509Data();
            x509data.insertHintAt(certificate,0);
            kpd.insertX509DataAt(x509data,0);
            klm.addKeyProvider(kpd);
            signature.setKeyManager(klm);

			// sign
            log.write("class SL_CXSR: process: before sign",2);
			// sign xml-signature
			signature.sign();
            log.write("class SL_CXSR: process: after sign",2);

			// After sign, the transform chain has run, so extTransform holds the transformed data
			// to display.
			if(extTransform != null) {
				// get transformed data for display
				displayData = extTransform.getTransformedData();
			}

            //Verifying whether html data includes images
			if(dataMetaInfo.getMimeType().equalsIgnoreCase("text/html")) {
			    SecureHTMLProcessor shp = new SecureHTMLProcessor(new String(displayData, "UTF-8"));
			    shp.analyseHTML();
			    if(shp.containsImages()) {
                    log.write("class SL_CXSR: validate: UnsupportedContentTypeException: images are not allowed in content",0);
                    throw new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(1),
                                    "images are not allowed in content",
                                    "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige nicht geeignet. Die Verarbeitung wurde abgebrochen." );
			    }
			}

			// These SignedInfo bytes are what the callback has signed by the card; the document is
			// then serialized with an empty SignatureValue to be filled in below.
			byte[] signedInfoValue = sigImpl.getSignedInfo();
            Document signedDoc =  signer.toDocument();

            // create data for callback function (certificate data, etc.)
            String sCertData = SCUtils.getCertData(certificate);
            String sSubjectDN = SCUtils.getSubjectDN(certificate);
            Callback cb = null;

            try{
				log.write("class SL_CXSR: process: create Callback - data",2);

				GlobalContext globContext = GlobalContext.getInstance();

				// create callback function
				cb = new Callback(globContext.getParentWindow());

				// The callback gets the SignedInfo bytes, the signature application and the hash
				// algorithm; after display returns, its iResult and btSignature carry the outcome.
				cb.setData(signedInfoValue, sigapp);
				cb.setHashAlg(card.getHashAlg());

				viewer.setCallback(cb);

                // create attributes
                log.write("class SL_CXSR: process: create signature attributes",2);
                Vector atr = new Vector();
                // The viewer shows one attribute, the certificate with its subject DN and
                // certificate data.
                atr.addElement(new SignatureAttribute(2, "Zertifikat", sSubjectDN, sCertData));

                // display viewer
                log.write("class SL_CXSR: process: display viewer",2);
                DataContainer container = new DataContainer();
                container.addDisplayData(displayData, dataMetaInfo.getMimeType());

                // show viewer
                int result = viewer.display(container, atr, -1, 1);
				// A non-zero viewer result means the user cancelled, so the cancel error is raised
				// before the callback result is checked.
				if(result != 0) {
					log.write("class SL_CXSR: process: viewer canceled by user",2);
					throw new SigClientException(ErrorCodes.get_ERR_USER_VIEWER_CANCELED(1),
						"secure viewer canceled by user","Die Signatur - Erstellung wurde vom Signator abgebrochen.");
				}

				if(cb.iResult != 0) {
					// error occured during sign
					log.write("class SL_CXSR: process: error during sign:"+cb.iResult,0);
					String strErr = "";
					// The first three checks compare all but the low byte, so any code in one of
					// these families matches whatever its low byte holds.
					if( (cb.iResult & 0xFFFFFF00) == -2147352064 ) {
						strErr = "Die PIN muss innerhalb einer gewissen Zeitspanne eingegeben werden.";
					}
					else if( (cb.iResult & 0xFFFFFF00) == -2147351808 ) {
						strErr = "Die PIN ist gesperrt.";
					}
					else if( (cb.iResult & 0xFFFFFF00) == -2147352576 ) {
						// In this family the low four bits count the remaining PIN tries, e.g. low
						// byte 02 gives "noch 2 Versuche" and 00 gives the blocked-by-wrong-PIN
						// message.
						int iLoginCounter = cb.iResult & 0x0F;
						if(iLoginCounter == 0) {
							strErr = "Die PIN wurde gesperrt, da sie erneut falsch eingegeben wurde.";
						} else {
							strErr = "Die PIN ist ungültig. Sie haben noch " + iLoginCounter + " Versuche.";
						}
					}
					else if( cb.iResult == -2147392768 ) {
						strErr = "Die eingegebene PIN ist ungültig.";
					}
					else if( cb.iResult == -2147483642 ) {
						strErr = "Die Signatur - Erstellung wurde abgebrochen.";
					}
					else{
						strErr = "Bei der Signatur - Erstellung ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.";
					}
					throw new SigClientException(ErrorCodes.getCardErrorCode(cb.iResult,1),
							ErrorCodes.getCardErrorMsg(cb.iResult),strErr);
				}

            } catch(CardAdminException e){
				// Card errors from the callback or viewer setup keep their card error code but get
				// a generic signing message.
				log.write("class SL_CXSR: process: error during sign:"+e.getErrorCode(),0);
                throw new SigClientException(ErrorCodes.getCardErrorCode(e.getErrorCode(),1), ErrorCodes.getCardErrorMsg(e.getErrorCode()),
                                "Bei der Signatur - Erstellung ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
            } catch(ViewerValidationException e) {
                log.write("class SL_CXSR: process: viewer validation Exception:"+e.getMessage(),0);
                throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(1),
                                "secure content invalid, error:"+e.getMessage(),
                                "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige nicht geeignet. Die Signatur - Erstellung wurde abgebrochen." );
            }

			// insert signature in signedDoc
			Node sigValueNode = XMLUtils.searchElement("//dsig:SignatureValue",signedDoc);
			Node signatureNode = signedDoc.createTextNode(new String(Utils.base64Encode(cb.btSignature)));

			sigValueNode.appendChild(signatureNode);

			// serialize request
            log.write("class SL_CXSR: process: createResponse",2);
			// The signature document is wrapped in a CreateXMLSignatureResponse and serialized.
			byte[] data = createResponse(signedDoc);

			String sFilename = viewer.sFilename;

			try{
				// If the viewer holds a non-empty file name, the response is also written there; a
				// write failure, or a null name, is only logged and the response is still
				// returned.
				if ( sFilename.length() > 0 ) {
					OutputStream f = new FileOutputStream(sFilename);
					try {
						f.write(data);
					} finally {
						f.close();
					}
				}
			}catch(Exception e){
				log.write("class SL_CXSR: process: error during saving the signature:"+e.getMessage(),0);
			}

			Response response = new Response();

            response.setResponse(data);

            return response;

        } catch (SigClientException e) {
            // SigClientExceptions pass through unchanged; every other exception becomes an
            // unknown-error SigClientException that carries its message.
            log.write("class SL_CXSR: process: SigClientException:"+e.getMessage(),0);
            throw (e);
		} catch (Exception e) {
			// other exceptions
			log.write("class SL_CXSR: process: Exception:"+e.getMessage(),0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(1),
							"unexpected error:"+e.getMessage(),
							"Bei der Signatur - Erstellung ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen. Fehler:"+e.getMessage());
		} finally {
            log.write("call SL_CXSR: process: before card.releaseInstance",2);
			// The card is released on every exit path, including errors thrown before signing
			// started.
			card.releaseInstance();
            log.write("class SL_CXSR: process: after card.releaseInstance",2);
        }
    }


	/**
	 * Builds the ETSI QualifyingProperties tree in its own document: SignedProperties, then
	 * SignedSignatureProperties, then SigningCertificate and Cert. Cert holds a CertDigest with
	 * digest method and value, and IssuerSerial with issuer name and serial number.
	 */
	private Element createEtsiXML(X509Certificate certificate,URI signedDataRef,IDataMetaInfo dataMetaInfo) throws Exception{

		DocumentImpl etsiDoc = new DocumentImpl();
        // All ETSI elements use this namespace URI with the etsi prefix; the issuer elements below
        // use the xmldsig namespace with the dsig prefix.
        Element qualifiedProps = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:QualifyingProperties");
		// add Element
		etsiDoc.appendChild(qualifiedProps);

		// The explicit xmlns:etsi attribute puts the prefix declaration on the root, so the
		// subtree stays well formed after it is moved into the signature.
		qualifiedProps.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:etsi","http://www.etsi.org/names/TS/101903/v.0.0.8#");

		// create SignedProperties
        Element signedProps = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:SignedProperties");
        // Target "#HS_signature" ties these properties to the signature Id set in process.
        signedProps.setAttributeNS(null,"Id", "etsi_SignedProperties");
        signedProps.setAttributeNS(null,"Target", "#HS_signature");
		// add Element
		qualifiedProps.appendChild(signedProps);

		// create SignedSignatureProperties
        Element signedSigProps = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:SignedSignatureProperties");
		// add Element
		signedProps.appendChild(signedSigProps);

		// create SigningCertificate
        Element elemSigningCertificate = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:SigningCertificate");
		// add Element
		signedSigProps.appendChild(elemSigningCertificate);

		// create Cert
        Element elemCert = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:Cert");
		// add Element
		elemSigningCertificate.appendChild(elemCert);

		// create CertDigest
        Element elemCertDigest = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:CertDigest");
		// add Element
		elemCert.appendChild(elemCertDigest);

		// create DigestMethod
        Element elemDigestMethod = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:DigestMethod");
		// add Element
		elemCertDigest.appendChild(elemDigestMethod);

		// The declared digest method is a fixed URI and does not follow card.getHashAlg(); the
		// value below comes from Hash.hash with selector 1.
		elemDigestMethod.setAttribute("Algorithm","http://www.w3.org/2000/09/xmldsig#sha1");

		// create DigestValue
        Element elemDigestValue = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:DigestValue");
		// add Element
		elemCertDigest.appendChild(elemDigestValue);

		// create digest of certificate
		byte[] encodedCert = null;
		byte[] certDigest = null;
		try{
			encodedCert = certificate.getEncoded();
			// The certificate is hashed in its encoded form; a CardAdminException from Hash is
			// mapped to a card error code with a hash-failure message.
			certDigest = Hash.hash(encodedCert,1);
		}catch(CardAdminException e){
			log.write("class SL_CXSR_11: createEtsiXML: error during hash:"+e.getErrorCode(),0);
			throw new SigClientException(ErrorCodes.getCardErrorCode(e.getErrorCode(),1), ErrorCodes.getCardErrorMsg(e.getErrorCode()),
							"Bei der Hash-Berechnung ist ein unerwarteter Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
		}

		// The digest is stored as Base64 text.
		Node elemTextDigestValue = etsiDoc.createTextNode(new String(Utils.base64Encode(certDigest)));
		elemDigestValue.appendChild(elemTextDigestValue);

		// create IssuerSerial
        Element elemIssuerSerial = etsiDoc.createElementNS("http://www.etsi.org/names/TS/101903/v.0.0.8#","etsi:IssuerSerial");
		// add Element
		elemCert.appendChild(elemIssuerSerial);

		// create X509IssuerName
        Element elemX509IssuerName = etsiDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509IssuerName");
		// add Element
		elemIssuerSerial.appendChild(elemX509IssuerName);

		// create text node for X509IssuerName
		Node elemTextIssuer = etsiDoc.createTextNode(certificate.getIssuerDN().getName());
		elemX509IssuerName.appendChild(elemTextIssuer);

		// create X509SerialNumber
        Element elemX509SerialNumber = etsiDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:X509SerialNumber");
		// add Element
		elemIssuerSerial.appendChild(elemX509SerialNumber);

		// create text node for X509SerialNumber
		Node elemTextSerial = etsiDoc.createTextNode(certificate.getSerialNumber().toString());
		elemX509SerialNumber.appendChild(elemTextSerial);

		// The returned element still belongs to etsiDoc; process passes it to createObject.
		return etsiDoc.getDocumentElement();
	}

	/**
	 * this function creates the CreateXMLSignatureResponse containing the signature
	 *
	 * @param signedDoc	document containing the XML signature
	 * @return content	serialized CreateXMLSignatureResponse document
	 */
	private byte[] createResponse(Document signedDoc) throws Exception {

        // Wraps the signature in a new document whose root CreateXMLSignatureResponse has no
        // namespace, and returns its serialized bytes.
        log.write("class SL_CXSR: createResponse: start",2);
        // Create the DOM Document
        DocumentImpl domdoc = new DocumentImpl();

		Element root = domdoc.createElement("CreateXMLSignatureResponse");

        domdoc.appendChild(root);

        // add signature
        Element request = (Element)domdoc.importNode(signedDoc.getDocumentElement(),true);
		root.appendChild(request);

		// serialize document
		ByteArrayOutputStream baosOut = new ByteArrayOutputStream();

		new DOMUtilsImpl();
		// The whole response document is serialized into the byte stream that becomes the response
		// data and the optional saved file.
		DOMUtilsImpl.serializeDocument(domdoc,baosOut);

        log.write("class SL_CXSR: createResponse: end",2);
        return baosOut.toByteArray();
    }

}
