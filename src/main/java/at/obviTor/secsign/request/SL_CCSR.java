/*
 * Handles a smart-card CMS signing request in two calls. validate reads the version, keybox
 * identifier, structure and data object description from the request DOM into fields, and process
 * then uses those fields, so validate must run first. process selects the card's signature
 * application for the card's ATR and keybox, reads the signer certificate, gets the content inline
 * or by reference, and builds a display copy of it for the secure viewer. It then builds a CMS
 * SignedData with four signed attributes, lets the viewer's callback get the card signature over
 * them, and returns the base64 ContentInfo inside an XML response. Every failure becomes a
 * SigClientException with an error code and a German user message.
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
import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.SecureHTMLProcessor;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.smime.ess.SigningCertificate;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Vector;
import javax.swing.JOptionPane;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Handles a CreateCMSSignatureRequest: creates a CMS SignedData signature
 * (enveloping or detached) with the signature certificate of the card.
 */

public class SL_CCSR extends XMLRequest {

    //------------------------------------------------------------------------
    public static final String SL_REQUEST = "SL_CCSR";

    /**
     * Both values are passed unchanged as the mode argument of the IAIK SignedData constructor, so
     * they have to equal that library's implicit and explicit mode numbers; process picks one from
     * the Structure attribute read in validate.
     */
    private static final int   MODE_IMPLICIT    = 1;       // SignedData-Modus: Inhalt eingebettet
    private static final int   MODE_EXPLICIT    = 2;       // SignedData-Modus: Inhalt extern

    // ========================================================================
    // Member-Variablen
    // ========================================================================
    private SignatureApplication   sigapp;
    /**
     * Request DOM given to the constructor; validate reads every parameter from it with path
     * searches.
     */
    private Document               request;
    /**
     * Set by validate from the DataObjectInfos element; process reads only its single
     * dataObjectInfo, so if validate was skipped process hits a null and reports an unknown error.
     */
    private DataObjectInfos        dataObjectInfos = null;
    /**
     * Raw Structure attribute of DataObjectInfos. Only the exact string enveloping selects
     * embedded content; any other value, including an empty one, gives a detached signature.
     */
    private String                 structure = null;
    /**
     * Keybox identifier from the request, which validate has checked to be safe or normal in any
     * letter case; process uses it to look up the token's signature application.
     */
    private String                 sKeybox = null;
    /**
     * Secure viewer that shows the data and drives signing through the Callback set on it; after
     * display it also supplies the file name for saving the response, if one was chosen.
     */
    private Viewer                 viewer;
    private Log                    log = Log.getInstance();
    private Splash                 splashWindow;
    /**
     * Card handle acquired in the constructor and released in the finally block of process.
     */
    private Card                   card;


    // ========================================================================
    // Konstruktoren
    // ========================================================================
    public SL_CCSR(Document request, Splash splashWindow) throws SigClientException
    {
        log.write("class SL_CCSR: constructor:",2);
        this.request       = request;
        this.splashWindow  = splashWindow;
        // The viewer and the card are both bound to the same parent window from GlobalContext.
        GlobalContext context = GlobalContext.getInstance();

        viewer = new Viewer(context.getParentWindow());
        try
        {
            card = Card.getInstance(context.getParentWindow());
        }
        catch (CardAdminException e)
        {
            // Fehler
            log.write("class SL_CCSR: constructor: Card.getInstance, Exception: " + e.getErrorCode(),2);
            // A card that cannot be obtained aborts construction, so no request object exists
            // without a card handle; the CardAdminException code is only logged, and the thrown
            // error uses a fixed unexpected-card-error code.
            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(1),
                        "an error occured during card.getInstance, Exception:" + e.getMessage(),
                        "Beim Erzeugen des Karten - Objektes ist ein Fehler aufgetreten. " +
                        "Die Verarbeitung wurde abgebrochen.");
        }
    }

    // ========================================================================
    // Validate
    // ========================================================================
    @Override
    public void validate() throws SigClientException {
        Element   element;
        try
        {
            log.write("class SL_CCSR: validate: read CreateCMSSignatureRequest",2);
            // Looks up the request root by absolute path; the later lookups use // paths, which
            // are not tied to this root.
            element = XMLUtils.searchElement("/CreateCMSSignatureRequest", request);

            // Version
            log.write("class SL_CCSR: validate: read Version",2);
            String version = element.getAttribute("Version");

            log.write("class SL_CCSR: validate: check Version",2);
            // getAttribute returns an empty string when the attribute is absent, so a missing
            // Version fails this case-sensitive comparison just like a wrong one such as hs_1.0.
            if (!version.equals("HS_1.0"))
                    throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION(1),
                                "protocol version not supported, version:" + version,
                                "Die Anfrage entspricht nicht dem erwarteten Format. " +
                                "Die Verarbeitung wurde abgebrochen.");

            // KeyboxIdentifier
            log.write("class SL_CCSR: validate: read KeyboxIdentifier",2);
            Element e = XMLUtils.searchElement("//KeyboxIdentifier", request);
            log.write("class SL_CCSR: validate: get KeyboxIdentifier",2);
            // Takes the element's first child node as the value. An empty KeyboxIdentifier has no
            // child, so this throws NullPointerException, which the general catch reports as a
            // validation error. Surrounding whitespace is kept, so ' safe' fails the check below.
            sKeybox = e.getFirstChild().getNodeValue();

            log.write("class SL_CCSR: validate: validate KeyboxIdentifier",2);
            // The plain Exception thrown here ends in the last catch, which wraps it with the
            // validation error code and shows its message to the user.
            if (!(sKeybox.equalsIgnoreCase("safe") || sKeybox.equalsIgnoreCase("normal")))
                throw new Exception("invalid keybox identifier, keybox:" + sKeybox);

            log.write("class SL_CCSR: validate: read DataObjectInfos",2);
            e = XMLUtils.searchElement("//DataObjectInfos", request);

            log.write("class SL_CCSR: validate: read Structure",2);
            // Stored without checking; process maps it to a SignedData mode.
            structure = e.getAttribute("Structure");

            log.write("class SL_CCSR: validate: read DataObjectInfos",2);
            // process reads the data object and its input metadata through this object's
            // dataObjectInfo field.
            dataObjectInfos = new DataObjectInfos(e);


            log.write("class SL_CCSR: validate: end",2);
        }
        catch (UnsupportedContentTypeException uctexp)
        {
            // ungültiger Content-Type
            log.write("class SL_CCSR: validate: UnsupportedContentTypeException:" + uctexp.getMessage(),0);
            // Content-type and base64 problems raised by calls in the try block get their own
            // error codes instead of the general validation code.
            throw new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(1),
                                uctexp.getMessage(),
                                "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige " +
                                "nicht geeignet. Die Verarbeitung wurde abgebrochen.");
        }
        catch (Base64InvalidException b64exp)
        {
            // ungültige base64 Kodierung
            log.write("class SL_CCSR: validate: Base64InvalidException:" + b64exp.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_BASE64_INVALID(1),
                                b64exp.getMessage(),
                                "Das Format der Daten ist ungültig. " +
                                "Die Verarbeitung wurde abgebrochen.");
        }
        catch (SigClientException excp)
        {
            // This catch must stay ahead of the generic Exception catch, so the version error
            // keeps its own code and message instead of being wrapped again.
            log.write("class SL_CCSR: validate: SigClientException:" + excp.getMessage(),0);
            throw excp;
        }
        catch (Exception exp)
        {
            // lesen der Request Parmeter nicht möglich
            log.write("class SL_CCSR: validate: Exception:" + exp.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
                                "an error occured during reading the request parameters, error:" + exp.getMessage(),
                                "Während der Prüfung der Anfrage ist ein Fehler aufgetreten. " +
                                "Die Vearbeitung wurde abgebrochen. Fehler:" + exp.getMessage());
        }
    }

    // ========================================================================
    // Process
    // ========================================================================
    @Override
    public Response process() throws SigClientException {

        log.write("class SL_CCSR: process: start",2);

        X509Certificate   cert      = null;
        String s = null;
        // iRet holds card and viewer return codes; zero means success for gotoApplication and for
        // viewer.display.
        int    iRet;
        try
        {
            log.write("class SL_CCSR: process: read certificate",2);
            byte[] bCert = null;
            try
            {
                log.write("class SL_CCSR: process: before getATR",2);
                // The ATR, turned into hex, is the key for finding this card's token in the
                // configuration.
                byte[] atr = card.getATR();
                log.write("class SL_CCSR: process: ATR:" + SCUtils.toHex(atr,false),2);
                // look for a token in the configuration
                Tokens tokens = Tokens.getInstance();
                log.write("class SL_CCSR: process: configuration created",2);
                Token token = tokens.getToken(SCUtils.toHex(atr,false));
                if (token == null)
                {
                    log.write("class SL_CCSR: process: Token not found in configuration",2);
                    // The catch below maps this code to the message that no suitable card was
                    // found, so a card not in the configuration is reported to the user like a
                    // missing card.
                    throw new CardAdminException( -2147483640,
                                "Card with ATR:" + SCUtils.toHex(atr,false) + " not found in configuration");
                }
                log.write("class SL_CCSR: process: Token found in configuration",2);
                // get the signature application for the keybox identifier
                sigapp = token.getSignatureApplication(sKeybox);
                // Null means the token has no application for the requested keybox; the catch
                // below maps the code thrown here to the message that the card does not support
                // the operation.
                if (sigapp == null)
                {
                    log.write("class SL_CCSR: process: SignatureApplication not found in configuration",2);
                    throw new CardAdminException(-2147090430,
                            "Card does not support signature-application:" + sKeybox );
                }
                log.write("class SL_CCSR: process: SignatureApplication found in configuration",2);
                // change to SignatureApplication
                iRet = card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
                // Non-zero return codes are rethrown as CardAdminException so the catch below
                // turns them into user messages.
                if (iRet != 0)
                    throw new CardAdminException(iRet, "cannot change to Application.");
                log.write("class SL_CCSR: process: changed to SignatureApplication",2);

                // read signature certificate
                CardObject certificate = sigapp.getSignatureCertificate();
                // The certificate object's FID_KID hex string is converted to bytes and used to
                // read the file from the card; the returned bytes are parsed below as an X.509
                // certificate.
                bCert = card.readCardFile(SCUtils.fromHex(certificate.getFID_KID()),
                                          2000).getBytes();
                log.write("class SL_CCSR: process: after read SignatureCertificate",2);

                // back to the SignatureApplication
                if (certificate.getFID_KID().length() > 2)
                {
                    // Identifiers longer than two hex characters, that is more than one byte,
                    // cause the signature application to be selected again after the read, so the
                    // card stays in it for the signing that follows; one-byte identifiers skip
                    // this.
                    iRet = card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
                    if (iRet != 0)
                        throw new CardAdminException(iRet, "cannot change to Application.");
                }
            }
            catch (CardAdminException caexp)
            {
                // Every card failure in the block above ends here and becomes a
                // SigClientException; ErrorCodes supplies its code and technical message, and the
                // user text is chosen below.
                iRet = caexp.getErrorCode();
                log.write("class SL_CCSR: process: read certificate, error:" + iRet,0);
                s = "";
                // Fehlerbeschreibung
                if (((iRet & ~0) == -2147483644))
                {
                    s = "Es konnte kein geeignetes Terminal gefunden werden.";
                }
                else if (((iRet & ~0) == -2147483640))
                {
                    s = "Es wurde keine geeignete Karte gefunden.";
                }
                else if (iRet == -2147483642)
                {
                    s = "Die Verarbeitung wurde durch den Benutzer abgebrochen.";
                }
                else if ((iRet == -2147090430))
                {
                    s = "Die Operation wird von der eingesteckten Karte nicht unterstützt.";
                }
                else if ((iRet == -2147390846))
                {
                    s = "Die Karte enthält kein Signaturzertifikat. " +
                        "Möglicherweise wurde die Signaturfunktion noch nicht aktiviert.";
                }
                else
                {
                    s = "Beim Zugriff auf die Karte ist ein unerwarteter Fehler aufgetreten. " +
                        "Das Kartenzertifikat konnte nicht geladen werden. " +
                        "Die Verarbeitung wurde abgebrochen.";
                }
                throw new SigClientException(ErrorCodes.getCardErrorCode(iRet, 1),
                            ErrorCodes.getCardErrorMsg(iRet), s);
            }

            // get certificate
            log.write("class SL_CCSR: process: get certificate",2);
            cert = null;
            try
            {
                // Any parse failure, including bytes that are not a certificate, is reported as an
                // invalid card certificate.
                cert = new X509Certificate(bCert);
            }
            catch(Exception exp)
            {
                // error
                log.write("class SL_CCSR: process: get certificate, Exception:" + exp.getMessage(),0);
                throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(1),
                                "card certificate invalid",
                                "Das Karten - Zertifikat ist ungültig. Die Verarbeitung wurde abgebrochen.");
            }

            // get dataObject
            log.write("class SL_CCSR: process: get dataObject",2);
            // Only the single data object of the request is signed; its metadata supplies the MIME
            // type and charset used for display and for the content hint.
            DataObject dataObject = dataObjectInfos.dataObjectInfo.dataObject;
            log.write("class SL_CCSR: process: get InputDataMetaInfo",2);
            InputDataMetaInfo dataMetaInfo  = dataObjectInfos.dataObjectInfo.inputDataMetaInfo;
            byte[] dataObj = null;

            // check content
            log.write("class SL_CCSR: process: check content",2);
            // Inline content is used directly. Otherwise the object's reference is fetched, and
            // any failure there, including a malformed URI, becomes a network resolve error.
            if (dataObject.hasContent())
            {
                log.write("class SL_CCSR: process: content available",2);
                dataObj = dataObject.getByteContent();
            }
            else
            {
                // resolv reference
                try
                {
                    log.write("class SL_CCSR: process: content extern",2);
                    // load data
                    BDCExternalReferenceResolverImpl refResolver = new BDCExternalReferenceResolverImpl(new URI("http://base"));
                    log.write("class SL_CCSR: process: resolve data",2);

                    // resolv reference
                    dataObj = Utils.readFromInputStream(refResolver.resolve(new iaik.ixsil.util.URI(dataObject.getReference())));
                }
                catch (Exception e)
                {
                    // cannot resolv document
                    log.write("class SL_CCSR: process: content Exception:" + e.getMessage(),0);
                    throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(1),
                                "cannot resolv data for signature, error:" + e.getMessage(),
                                "Die Daten, die signiert werden sollen, konnten " +
                                "nicht vollständig geladen werden. Die Verarbeitung wurde abgebrochen.");
                }
            }

            log.write("class SL_CCSR: process: content:" + new String(dataObj),2);

            // --------------------------------------------------------------------------------
            // calculate display data
            // --------------------------------------------------------------------------------
            log.write("class SL_CCSR: process: get display data",2);
            byte[] dispData = null;
            try
            {
                // check mimetype
                if (!dataMetaInfo.getMimeType().equalsIgnoreCase("text/xml") &&
                    !dataMetaInfo.getMimeType().equalsIgnoreCase("text/html"))
                {
                    log.write("class SL_CCSR: process: content - type not text/xml",2);
                    // display without formating

                    // convert from encoding to Unicode
                    java.nio.charset.CharsetDecoder decoder =
                            Charset.forName(dataMetaInfo.getCharset()).newDecoder();
                    // A decoder from newDecoder reports malformed or unmappable input, so bytes
                    // that are invalid in the declared charset throw here and end in the catch
                    // below as a format error; an unknown charset name fails in Charset.forName
                    // the same way.
                    char[] converted = decoder.decode(ByteBuffer.wrap(dataObj)).toString().toCharArray();

                    log.write("class SL_CCSR: process: converted to Unicode",2);
                    // convert Unicode to UTF-8
                    Charset encoder =
                            Charset.forName("UTF-8");

                    dispData = new String(converted).getBytes(encoder);
                }
                else
                {
                    log.write("class SL_CCSR: process: content - type text/xml",2);

                    // HTML goes through the same XML parser as XML, so HTML content must be
                    // well-formed XML, or parsing fails and the request is rejected below.
                    DOMParser  parser = new DOMParser();
                    // Entity lookups go to DummyEntityResolver instead of the parser's default
                    // resolution.
                    parser.setEntityResolver(new DummyEntityResolver());
                    parser.parse(new InputSource(new ByteArrayInputStream(dataObj)));
                    DocumentImpl htmlDoc   = (DocumentImpl)(parser.getDocument());
                    // format document
                    log.write("class SL_CCSR: process: format data",2);
                    dispData = XMLUtils.docToByteArray(htmlDoc, true);

                    // update DataMetaInfo (from returned InputDataMetaInfo)
                    String charset = htmlDoc.getEncoding();
                    // The metadata charset is replaced by the parsed document's encoding, or UTF-8
                    // when none is reported; createContentHint later writes this charset into the
                    // signed content hint.
                    if (charset == null) charset = "UTF-8";
                    dataMetaInfo.setCharset(charset);
                }
            }
            catch (Exception e)
            {
                log.write("class SL_CCSR: process: display data, Exception:" + e.getMessage(),0);
                // All display conversion failures, from charset lookup to XML parsing, share this
                // code.
                throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(1),
                            "signature data invalid, error:" + e.getMessage(),
                            "Die Daten, die signiert werden sollen, entsprechen nicht dem erwarteten Format. " +
                            "Die Verarbeitung wurde abgebrochen.");
            }
            SecureHTMLProcessor shp = null;
            // analyse HTML
            if (dataMetaInfo.getMimeType().equalsIgnoreCase("text/html"))
            {
                // The display bytes are read back as UTF-8 for the HTML check.
                shp = new SecureHTMLProcessor(new String(dispData, "UTF-8"));
                shp.analyseHTML();
                // Content with images is refused before anything is signed.
                if (shp.containsImages())
                {
                    log.write("class SL_CXSR: validate: UnsupportedContentTypeException: " +
                              "images are not allowed in content", 0);
                    throw new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(1),
                                    "images are not allowed in content",
                                    "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige " +
                                    "nicht geeignet. Die Verarbeitung wurde abgebrochen.");
                }
            }

            // set signaturestructure
            int signatureStructure;
            // The comparison is case-sensitive: Enveloping and a missing attribute both give the
            // detached mode.
            if (structure.equals("enveloping"))
            {
                log.write("class SL_CCSR: process: structure enveloping",2);
                signatureStructure = MODE_IMPLICIT;
            }
            else
            {
                // detached
                log.write("class SL_CCSR: process: structure detached",2);
                signatureStructure = MODE_EXPLICIT;
            }

            // array for certchain
            Certificate certChain[]= new Certificate[1];
            // The chain holds only the card certificate; it is embedded in the SignedData and also
            // used for the SigningCertificate attribute.
            certChain[0] = cert;

            // create SignedData object
            log.write("class SL_CCSR: process: create signed - data",2);
            // The content passed here is the same data hashed below; in the detached mode it is
            // not carried in the output, so the verifier has to supply the same bytes.
            SignedData cmsSData = new SignedData(dataObj, signatureStructure);
            // set certificate
            log.write("class SL_CCSR: process: set certificate",2);
            cmsSData.setCertificates(certChain);

            // create issuerserial
            IssuerAndSerialNumber ias = new IssuerAndSerialNumber(cert);

            // create signature-attributes
            Attribute[] signedAttr = new Attribute[4];

            // set ContentType-Attribute
            log.write("class SL_CCSR: process: attribute contentType",2);
            // The slots are fixed: 0 content type, 1 content hints, 2 signing certificate, 3
            // message digest. Slot 3 is filled only after hashing, and all four must be set before
            // the array is encoded for the callback and attached to the SignerInfo, or a null
            // entry is passed on.
            signedAttr[0] = new Attribute(ObjectID.contentType,
                                          new ASN1Object[] { ObjectID.pkcs7_data });

            // set ContentHint-Attribute
            log.write("class SL_CCSR: process: attribute contentHints",2);
            // The content hint combines the MIME type with the charset; for XML and HTML this is
            // the charset taken from the parsed document above.
            signedAttr[1] = createContentHint(dataMetaInfo);

            // create Signinfocertificate
            SigningCertificate signingCertificate =
                iaik.cms.Utils.makeSigningCertificate(certChain, null, true);

            // set SigningCertificate - Attribut
            signedAttr[2] = new Attribute(ObjectID.signingCertificate,
                                          new ASN1Object[] { signingCertificate.toASN1Object() });

            // calculate hash
            log.write("class SL_CCSR: process: hash data",2);
            byte [] hash      = null;
            try
            {
                // The hash algorithm number comes from the card and is the same value used below
                // to pick the SignerInfo digest algorithm; the messageDigest attribute only
                // verifies if both agree. For example, a card returning 2 gives a SHA-256 hash
                // here and AlgorithmID.sha256 below.
                hash = Hash.hash(dataObj, card.getHashAlg());
            }
            catch (CardAdminException caexp)
            {
                log.write("class SL_CCSR: process: error during hash:" +
                          caexp.getErrorCode(),0);
                throw new SigClientException(ErrorCodes.getCardErrorCode(caexp.getErrorCode(), 1),
                            ErrorCodes.getCardErrorMsg(caexp.getErrorCode()),
                            "Bei der Hash-Berechnung ist ein unerwarteter Fehler aufgetreten. " +
                            "Die Verarbeitung wurde abgebrochen.");
            }

            // set Digest - Attribute with Hashvalue
            log.write("class SL_CCSR: process: attribute messageDigest",2);
            // Fills the last slot, which completes the attribute array.
            signedAttr[3] = new Attribute(ObjectID.messageDigest,
                                          new ASN1Object[] { new OCTET_STRING(hash) });

            // create SignerInfo
            log.write("class SL_CCSR: process: get SignerInfo",2);
            // digest algorithm of the card: 2 = SHA-256, 3 = RIPEMD-160, otherwise SHA-1
            SignerInfo signerInfo = new SignerInfo(ias, card.getHashAlg() == 2 ? AlgorithmID.sha256
                    : card.getHashAlg() == 3 ? AlgorithmID.ripeMd160 : AlgorithmID.sha1, null);
            // The SignerInfo has no signature value yet; it is set from the callback result after
            // the viewer returns.
            signerInfo.setSignedAttributes(signedAttr);

            // certificate data for display
            log.write("class SL_CCSR: process: create certData",2);
            // The subject DN and certificate details are shown to the user in the viewer next to
            // the data.
            String sCertData = SCUtils.getCertData(cert);
            String sDN = SCUtils.getSubjectDN(cert);
            // Callback - Object
            Callback callback;
            try
            {
                GlobalContext context = GlobalContext.getInstance();
                // create callback for viewer
                callback = new Callback(context.getParentWindow());
                // When signed attributes are present, CMS signs the DER encoding of them as a SET
                // OF, not the content itself. So these bytes, together with the signature
                // application, are what the callback takes to the card.
                byte[] btData = DerCoder.encode(ASN.createSetOf(signedAttr, true));
    	    	callback.setData(btData, sigapp);
    	    	// The callback gets the same hash algorithm number as the messageDigest and the
    	    	// SignerInfo.
    	    	callback.setHashAlg(card.getHashAlg());
                // set callbackobject for the viewer-container
                log.write("class SL_CCSR: process: viewer setCallback",2);
                // The callback must be set before display, because its result fields iResult and
                // btSignature are read only after display returns.
                viewer.setCallback(callback);
                // collect signatureattributes
                log.write("class SL_CCSR: process: collect signature attributes",2);
                Vector signatureAttributes = new Vector();
                signatureAttributes.addElement(new SignatureAttribute(2,
                                                                     "Zertifikat", sDN, sCertData));

                // show data in viewer
                log.write("class SL_CCSR: process: viewer display",2);
                DataContainer dataContainer = new DataContainer();

                // The display copy, not the original bytes, is shown, labelled with the request's
                // MIME type.
                dataContainer.addDisplayData(dispData,dataMetaInfo.getMimeType());
                iRet = viewer.display(dataContainer,
                                          signatureAttributes,
                                          -1,
                                          1);
                log.write("class SL_CCSR: process: viewer closed",2);
                // A non-zero viewer result counts as cancellation and is checked before the
                // callback result.
                if (iRet != 0)
                {
                    // cancel from user
                    log.write("class SL_CCSR: process: viewer canceled",2);
                    throw new SigClientException(ErrorCodes.get_ERR_USER_VIEWER_CANCELED(1),
                                "secure viewer canceled by user",
                                "Die Signatur - Erstellung wurde vom Signator abgebrochen.");
                }
                // check result of callback
                log.write("class SL_CCSR: process: verify sign result",2);
                // Zero means signing succeeded and btSignature holds the value; any other value is
                // a card error code, mapped to a message below.
                if (callback.iResult != 0)
                {
                    // sign error
                    log.write("class SL_CCSR: process: sign, Error:" + callback.iResult,0);
                    s = "";
                    // error description
                    if ((callback.iResult & ~0xFF) == -2147352064)
                    {
                        s = "Die PIN muss innerhalb einer gewissen Zeitspanne eingegeben werden.";
                    }
                    else if ((callback.iResult & ~0xFF) == -2147351808)
                    {
                        s = "Die PIN ist gesperrt.";
                    }
                    else if ((callback.iResult & ~0xFF) == -2147352576)
                    {
                      // the low bits hold the remaining PIN tries
                      int iPinTries = callback.iResult & 0xF;

                        // For the wrong-PIN code only the low four bits are counted: a low nibble
                        // of 3 gives 'noch 3 Versuche', and 0 means the last try failed and the
                        // PIN is now locked.
                        if (iPinTries == 0)
                            s = "Die PIN wurde gesperrt, da sie erneut falsch eingegeben wurde.";
                        else
                            s = "Die PIN ist ungültig. Sie haben noch " + iPinTries + " Versuche.";
                    }
                    else if (callback.iResult == -2147392768)
                    {
                        // This code and the next are compared exactly, without masking.
                        s = "Die eingegebene PIN ist ungültig.";
                    }
                    else if (callback.iResult == -2147483642)
                    {
                        s = "Die Signatur - Erstellung wurde abgebrochen.";
                    }
                    else
                    {
                        // unknown error
                        s = "Bei der Signatur - Erstellung ist ein Fehler aufgetreten. " +
                            "Die Verarbeitung wurde abgebrochen.";
                    }
                    throw new SigClientException(ErrorCodes.getCardErrorCode(callback.iResult, 1),
                                ErrorCodes.getCardErrorMsg(callback.iResult), s);
                }
            }
            catch (CardAdminException caexp)
            {
                // Card errors raised while setting up the callback or during signing in the viewer
                // get a general signing message here.
                log.write("class SL_CCSR: process: error during sign:" +
                        caexp.getErrorCode(),0);
                throw new SigClientException(ErrorCodes.getCardErrorCode(caexp.getErrorCode(), 1),
                        ErrorCodes.getCardErrorMsg(caexp.getErrorCode()),
                        "Bei der Signatur - Erstellung ist ein Fehler aufgetreten. " +
                        "Die Verarbeitung wurde abgebrochen.");

            }
            catch (ViewerValidationException exp)
            {
                // validation-error
                log.write("class SL_CCSR: process: viewer validation exception, Exception:" + exp.getMessage(),0);
                // A ViewerValidationException means the secure viewer rejected the content; it is
                // reported as invalid secure content.
                throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(1),
                            "secure content invalid, error:" + exp.getMessage(),
                            "Die Daten, die signiert werden sollen, sind für eine sichere Anzeige " +
                            "nicht geeignet. Die Signatur - Erstellung wurde abgebrochen.");

            }
            // gettin signature from callback-object
            log.write("class SL_CCSR: process: get signature",2);
            // Reached only when both the viewer and the callback reported success, so the callback
            // holds the signature made by the card.
            byte[] sig = callback.btSignature;
            // set signature in signerInfo
            log.write("class SL_CCSR: process: set signature",2);
            // The card's raw signature bytes become the SignerInfo signature value.
            signerInfo.setEncryptedDigest(sig);

            // add signerinfos to signedData
            log.write("class SL_CCSR: process: addSignerInfo",2);
            cmsSData.addSignerInfo(signerInfo);

            // write signedData to byte-array
            ContentInfo cms = new ContentInfo(cmsSData);
            // The SignedData is wrapped in a ContentInfo and DER-encoded, and then base64-encoded
            // as the text of the response element.
            byte[] result = cms.toByteArray ();

            // do base64 - encoding
            log.write("class SL_CCSR: process: do base64 - encoding of response",2);
            String resultBase64 = new String(Utils.base64Encode(result));

            // create response-xml
            log.write("class SL_CCSR: process: create response",2);
            byte [] bResp = createResponse(resultBase64);

            // A non-empty file name from the viewer means the XML response, not the bare CMS
            // bytes, is also written to that file.
            String fName = viewer.sFilename;
            try
            {

                // check if signature should be saved
                if (fName.length() > 0)
                {
                    OutputStream fout = new FileOutputStream(fName);
                    try
                    {
                        fout.write(bResp);
                    }
                    finally
                    {
                        // Closing in finally releases the file even when the write fails.
                        fout.close();
                    }
                }
            }
            catch(Exception exp)
            {
                // error during save
                log.write("class SL_CCSR: process: error during saving the signature:" +
                          exp.getMessage(),0);
                // A save failure only shows a dialog; processing continues and the response is
                // still returned.
                JOptionPane.showMessageDialog(null,
                          "Die Signatur konnte nicht in der Datei " + fName +
                          " gespeichert werden. Fehler:" + exp.getMessage(),
                          "Fehler", JOptionPane.ERROR_MESSAGE);
            }

            // return response
            Response resp = new Response();
            resp.setResponse(bResp);

            log.write("class SL_CCSR: process: finished",2);
            return resp;
        }
        catch (SigClientException exp)
        {
            // error during validate of data
            log.write("class SL_CCSR: process: SigClientException:" + exp.getMessage(),0);
            // Errors that are already SigClientExceptions pass through unchanged. Any other
            // exception, such as an unexpected runtime error, becomes the generic
            // unknown-signature error, and its message is shown to the user.
            throw(exp);
        }
        catch (Exception exp)
        {
            // unknown error
            log.write("class SL_CCSR: process: Exception:" + exp.getMessage(),0);
            throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(1),
                        "unexpected error:" + exp.getMessage(),
                        "Bei der Signatur - Erstellung ist ein Fehler aufgetreten. Die Verarbeitung " +
                        "wurde abgebrochen. Fehler:" + exp.getMessage());
        }
        finally
        {
            log.write("call SL_CCSR: process: before card.releaseInstance",2);
            // Runs on success and on every error, so the card handle from the constructor is
            // released whatever the outcome.
            card.releaseInstance();
            log.write("class SL_CCSR: process: after card.releaseInstance",2);
        }
    }
    // ------------------------------------------------------------------------
    // *** METHOD ***
    // createResponse
    // ------------------------------------------------------------------------
    private byte[] createResponse(String sResp) throws Exception
    {
        log.write("class SL_CCSR: createResponse: start",2);
        // Builds a two-level document: a CreateCMSSignatureResponse root holding one CMSSignature
        // element whose text is the base64 signature.
        Document domResp = new DocumentImpl();
        OutputStream bResp = new ByteArrayOutputStream();
        // Response-Elemente erzeugen
        Element respElement = domResp.createElement("CreateCMSSignatureResponse");
        domResp.appendChild(respElement);
        Element plainElement = domResp.createElement("CMSSignature");
        respElement.appendChild(plainElement);
        Node plainNode = domResp.createTextNode(sResp);
        plainElement.appendChild(plainNode);

        // DOCUMENT zu Byte-Array formatieren
        DOMUtilsImpl domUtilsImp = new DOMUtilsImpl();
        domUtilsImp.serializeDocument(domResp, bResp);
        log.write("class SL_CCSR: createResponse: end",2);
        // The cast holds because the stream was created as a ByteArrayOutputStream above.
        return ((ByteArrayOutputStream)bResp).toByteArray();
    }

    // ------------------------------------------------------------------------
    // *** METHOD ***
    // createContentHint
    // ------------------------------------------------------------------------
    private Attribute createContentHint(IDataMetaInfo dataMetaInfo )
    {
          log.write("class SL_CCSR: createContentHint: start",2);
          // The fixed OID string is passed as the id and as both names; this one is the attribute
          // type of the content hint.
          ObjectID contentHintsType =  new ObjectID("1.2.840.113549.1.9.16.2.4","1.2.840.113549.1.9.16.2.4",
                                                    "1.2.840.113549.1.9.16.2.4");
          String mimeType = dataMetaInfo.getMimeType();
          String charset = dataMetaInfo.getCharset();
          // For example, MIME type text/plain and charset ISO-8859-1 give
          // text/plain;charset=ISO-8859-1, which is stored as a UTF8String.
          String contentDescription = mimeType + ";charset=" + charset;
          UTF8String contentDescriptionASN = new UTF8String(contentDescription);
          // This content-type OID is the second component of the hint.
          ObjectID contentTypeOID      = new ObjectID("1.2.840.113549.1.7.1","1.2.840.113549.1.7.1",
                                                      "1.2.840.113549.1.7.1");
          // create ASN1 - Object for attribute
          SEQUENCE contentHintsObj = new SEQUENCE();
          contentHintsObj.addComponent(contentDescriptionASN);
          contentHintsObj.addComponent(contentTypeOID);
          // The attribute holds one SEQUENCE: the description string followed by the content-type
          // OID.
          Attribute attr = new Attribute(contentHintsType, new ASN1Object[]{contentHintsObj});
          log.write("class SL_CCSR: createContentHint: end",2);
          // return object
          return attr;
    }
}
