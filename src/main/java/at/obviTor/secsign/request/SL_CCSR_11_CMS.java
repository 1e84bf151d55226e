/*
 * Handles a CreateCMSSignatureRequest. validate reads the Structure attribute, KeyboxIdentifier
 * and DataObject from the request DOM, and process turns them into a base64 CMS SignedData inside
 * a CreateCMSSignatureResponse. process picks the card's signature application from the ATR and
 * keybox, then reads the signer certificate from it. It gets the content inline or by resolving a
 * reference, and prepares a display copy of it. It builds four signed attributes (content hints,
 * ESS signing certificate, message digest, content type), DER-encodes them and hands that encoding
 * to a Callback, which signs either through the secure viewer or directly. validate must run
 * before process, and process releases the card in every outcome.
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
import at.obviTor.locale.LangRes;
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
import at.obviTor.util.MyPrintStream;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateSet;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * State is filled in stages: the constructor stores the request and obtains the card, validate
 * stores the parsed parameters, and process consumes them; no field is reset between calls.
 */
public class SL_CCSR_11_CMS extends XMLRequest {

  public static final String SL_REQUEST = "SL_CCSR_11_CMS";
  /**
   * Passed to SignedData as its mode. Implicit embeds the content in the CMS structure and is used
   * for Structure "enveloping"; explicit, used for every other Structure value, leaves the content
   * detached.
   */
  private static final int MODE_IMPLICIT = 1;
  private static final int MODE_EXPLICIT = 2;
  /**
   * Parsed in validate; process reads its content, its reference and its meta info.
   */
  private DataObject_CCSR_11 dataObject = null;
  /**
   * Structure attribute value; only the exact string "enveloping" selects implicit mode in
   * process.
   */
  private String sStructure = null;
  /**
   * Text of KeyboxIdentifier, used in process to look up the signature application in the token
   * configuration.
   */
  private String sKeybox = null;
  private Document request = null;
  private Viewer viewer = null;
  private Log log = Log.getInstance();
  private Splash splashWindow = null;

  /**
   * Obtained in the constructor and released in the finally block of process.
   */
  private Card card = null;
  /**
   * Set during process from the token configuration; supplies the AID to select, the certificate
   * location and whether the secure viewer is used.
   */
  private SignatureApplication sigapp = null;
  /**
   * Hash algorithm code reported by the card. When choosing SignerInfo algorithms, process maps 2
   * to SHA-256, 3 to RIPEMD-160 and any other value to SHA-1.
   */
  private int iHashAlg = 0;

  private ResourceBundle rb;

  /**
   * Constructor
   */
  public SL_CCSR_11_CMS(Document request, Splash splashWindow) throws SigClientException {
    log.write("class SL_CCSR_11_CMS: constructor:", 2);
    // Every localized user-facing error text in this class comes from this bundle.
    rb = LangRes.getInstance().getBundle();

    this.request = request;
    this.splashWindow = splashWindow;

    // The global parent window owns both the viewer and the card access. A CardAdminException
    // while obtaining the card becomes an unexpected-card-error SigClientException with the
    // SLMsg_130 text.
    GlobalContext context = GlobalContext.getInstance();
    this.viewer = new Viewer(context.getParentWindow());
    
    try {
      this.card = Card.getInstance(context.getParentWindow());
    } catch (CardAdminException ex) {
      log.write("class SL_CCSR_11_CMS: constructor: Card.getInstance, Exception: " + ex.getErrorCode(), 2);
      throw new SigClientException(
        ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(this.getProtocolVersion()),
        "an error occured during card.getInstance, Exception:" + ex.getMessage(),
        rb.getString("SLMsg_130")
      );
    }
  }

  /**
   * validate the request
   */
  public void validate() throws SigClientException {
    Element element = null;
    Element profile = null;
    
    try {
      log.write("class SL_CCSR_11_CMS: validate: read CreateCMSSignatureRequest", 2);
      // The expected namespace prefix depends on the protocol version: sl10 for version 2, sl12
      // otherwise. The same choice is repeated for each lookup below.
      element = XMLUtils.getElement(
          "/",
          "CreateCMSSignatureRequest",
          this.request,
          (this.getProtocolVersion() == 2) ? "sl10" : "sl12"
        );

      log.write("class SL_CCSR_11_CMS: validate: read Structure", 2);
      // Not checked here; a missing attribute yields an empty string by DOM rules, and process
      // then treats it as detached.
      this.sStructure = element.getAttribute("Structure");
      
      log.write("class SL_CCSR_11_CMS: validate: read KeyboxIdentifier", 2);
      profile = XMLUtils.getElement(
          "//",
          "KeyboxIdentifier",
          this.request,
          (this.getProtocolVersion() == 2) ? "sl10" : "sl12"
        );
      log.write("class SL_CCSR_11_CMS: validate: get KeyboxIdentifier", 2);
      // Uses the first child's value, so an empty KeyboxIdentifier element throws and ends in the
      // generic catch as a request validation error.
      this.sKeybox = profile.getFirstChild().getNodeValue();
        
      log.write("class SL_CCSR_11_CMS: validate: read DataObject", 2);
      profile = XMLUtils.getElement(
          "//",
          "DataObject",
          this.request,
          (this.getProtocolVersion() == 2) ? "sl10" : "sl12"
        );
      // Content-type and base64 problems raised while reading the request get their own error
      // codes below; any other exception becomes a signature validation error.
      this.dataObject = new DataObject_CCSR_11(profile, this.getProtocolVersion());

      log.write("class SL_CCSR_11_CMS: validate: end", 2);
    } catch (UnsupportedContentTypeException ex) {
        log.write("class SL_CCSR_11_CMS: validate: UnsupportedContentTypeException:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(this.getProtocolVersion()),
          ex.getMessage(),
          rb.getString("SLMsg_70")
        );
    } catch (Base64InvalidException ex) {
        log.write("class SL_CCSR_11_CMS: validate: Base64InvalidException:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_REQUEST_BASE64_INVALID(this.getProtocolVersion()),
          ex.getMessage(),
          rb.getString("SLMsg_110")
        );
    } catch (Exception ex) {
        log.write("class SL_CCSR_11_CMS: validate: Exception:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()),
          "an error occured during reading the request parameters, error:" + ex.getMessage(),
          rb.getString("SLMsg_120") + ex.getMessage()
        );
    }
  }

  /**
   * perform the signation creation
   */
  public Response process() throws SigClientException {
    X509Certificate certificate = null;
    byte[] data = null;

    log.write("class SL_CCSR_11_CMS: process: start", 2);
    
    int iResult = 0;
    String sSignature = null;
    int iSignType = 0;
    
    try {
      log.write("class SL_CCSR_11_CMS: process: read certificate", 2);
      byte[] atr = null;
      byte[] certificateRaw = null;
      
      try {
        // Card setup runs in order. The hex ATR selects the token configuration, the keybox
        // selects the signature application, and that application's AID is selected before the
        // certificate file is read.
        log.write("class SL_CCSR_11_CMS: process: before getATR", 2);
        atr = this.card.getATR();
        log.write("class SL_CCSR_11_CMS: process: ATR:" + SCUtils.toHex(atr, false), 2);
        
        Tokens tokens = Tokens.getInstance();
        log.write("class SL_CCSR_11_CMS: process: configuration created", 2);
        Token token = tokens.getToken(SCUtils.toHex(atr, false));
        if (token == null) {
          log.write("class SL_CCSR_11_CMS: process: Token not found in configuration", 2);
          // This code is raised for an unknown ATR; the catch below maps it to SCardMSG_100.
          throw new CardAdminException(0x80000008, "Card with ATR:" + SCUtils.toHex(atr, false) + " not found in configuration");
        }
        log.write("class SL_CCSR_11_CMS: process: Token found in configuration", 2);
        this.sigapp = token.getSignatureApplication(this.sKeybox);

        if (this.sigapp == null) {
          log.write("class SL_CCSR_11_CMS: process: SignatureApplication not found in configuration", 2);
          throw new CardAdminException(0x80060002, "Card does not support signature-application:" + this.sKeybox);
        }
        log.write("class SL_CCSR_11_CMS: process: SignatureApplication found in configuration", 2);

        // gotoApplication returns 0 on success; any other value is carried on as the error code.
        int iRet = this.card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
        if (iRet != 0) {
          throw new CardAdminException(iRet, "cannot change to Application.");
        }
        log.write("class SL_CCSR_11_CMS: process: changed to SignatureApplication", 2);
        
        CardObject cardObject = this.sigapp.getSignatureCertificate();
        certificateRaw = this.card.readCardFile(SCUtils.fromHex(cardObject.getFID_KID()), 2000).getBytes();
        log.write("class SL_CCSR_11_CMS: process: after read SignatureCertificate", 2);
        if (cardObject.getFID_KID().length() > 2) {
          // reselect the signature application after reading a file given by a longer path

          iRet = this.card.gotoApplication(SCUtils.fromHex(sigapp.getAID()));
          if (iRet != 0) {
            throw new CardAdminException(iRet, "cannot change to Application.");
          }
        }
        
        // Read only after the application is selected. The value drives the message digest, the
        // SignerInfo algorithms and the Callback.
        this.iHashAlg = this.card.getHashAlg();
        
      } catch (CardAdminException ex) {
        // Each card error code becomes a localized message. The codes thrown above, 0x80000008 and
        // 0x80060002, get SCardMSG_100 and SCardMSG_230, and any unlisted code falls back to
        // SCardMSG_250.
        int iError = ex.getErrorCode();
        log.write("class SL_CCSR_11_CMS: process: read certificate, error:" + iError, 0);
        String error = "";
        if ((iError & 0xFFFFFFFF) == 0x80000004)
          error = rb.getString("SCardMSG_120");
        else if ((iError & 0xFFFFFFFF) == 0x80000008)
          error = rb.getString("SCardMSG_100");
        else if ((iError & 0xFFFFFFFF) == 0x80000006)
          error = rb.getString("SCardMSG_80");
        else if ((iError & 0xFFFFFFFF) == 0x80060002)
          error = rb.getString("SCardMSG_230");
        else if ((iError & 0xFFFFFFFF) == 0x80016A82)
          error = rb.getString("SCardMSG_240");
        else
          error = rb.getString("SCardMSG_250");

        throw new SigClientException(
          ErrorCodes.getCardErrorCode(iError, this.getProtocolVersion()),
          ErrorCodes.getCardErrorMsg(iError),
          error
        );
      }

      log.write("class SL_CCSR_11_CMS: process: get certificate", 2);
      try {
        // If the raw bytes read from the card fail to parse, the error is reported as an invalid
        // card certificate.
        certificate = new X509Certificate(certificateRaw);
      } catch (Exception ex) {
        log.write("class SL_CCSR_11_CMS: process: get certificate, Exception:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(this.getProtocolVersion()),
          "card certificate invalid",
          rb.getString("SLMsg_20")
        );
      }

      MetaInfo_11 metaInfo = this.dataObject.metaInfo;
      log.write("class SL_CCSR_11_CMS: process: check content", 2);
      if (this.dataObject.content.hasContent()) {
        log.write("class SL_CCSR_11_CMS: process: content available", 2);
        data = this.dataObject.content.getByteContent();
      } else {
        try {
          log.write("class SL_CCSR_11_CMS: process: content extern", 2);
          BDCExternalReferenceResolverImpl resolver = new BDCExternalReferenceResolverImpl(
            new URI("http://base")
          );
          log.write("class SL_CCSR_11_CMS: process: resolve data", 2);
          data = Utils.readFromInputStream(
            resolver.resolve(new URI(this.dataObject.content.getReference()))
          );
        } catch (Exception ex) {
          log.write("class SL_CCSR_11_CMS: process: content Exception:" + ex.getMessage(), 0);
          throw new SigClientException(
            ErrorCodes.get_ERR_NET_CANNOT_RESOLV(this.getProtocolVersion()),
            "cannot resolv data for signature, error:" + ex.getMessage(),
            rb.getString("SLMsg_100")
          );
        }
        
      }
      log.write("class SL_CCSR_11_CMS: process: content:" + new String(data), 2);

      log.write("class SL_CCSR_11_CMS: process: get display data", 2);
      byte [] displayData = null;
      try {
        // For XML and HTML types, the display copy is reparsed and reserialized. The document's
        // declared encoding, or UTF-8 if none, then replaces the meta info charset that later goes
        // into the content hints.
        if (
          metaInfo.getMimeType().equalsIgnoreCase("application/xml")
          || metaInfo.getMimeType().equalsIgnoreCase("text/xml")
          || metaInfo.getMimeType().equalsIgnoreCase("text/html")
          || metaInfo.getMimeType().equalsIgnoreCase("application/xhtml+xml")
        ) {
          log.write("class SL_CCSR_11_CMS: process: content - type" + metaInfo.getMimeType(), 2);
          // set Entity Resolver for ignoring DTDs.
          DOMParser dom = new DOMParser();
          dom.setEntityResolver(new DummyEntityResolver());
          dom.parse(new InputSource(new ByteArrayInputStream(data)));
          DocumentImpl xmlDoc = (DocumentImpl) dom.getDocument();
          log.write("class SL_CCSR_11_CMS: process: format data", 2);
          displayData = XMLUtils.docToByteArray(xmlDoc, true);
          String encoding = xmlDoc.getEncoding();
          if (encoding == null)
            encoding = "UTF-8";
          metaInfo.setCharset(encoding);
      } else if (metaInfo.getMimeType().equalsIgnoreCase("application/pdf")) {
      }
      // to convert other datatypes into Unicode/UTF-8
      else {
        // For other types, the bytes are decoded with the meta info charset and re-encoded as
        // UTF-8; for example, ISO-8859-1 byte 0xE4 becomes 0xC3 0xA4. Only the display copy
        // changes, while data, which is hashed and signed, keeps its original bytes. An unknown
        // charset name throws and is reported as invalid signature data.
        log.write("class SL_CCSR_11_CMS: process: content - type not XML or HTML", 2);
        java.nio.charset.CharsetDecoder far = Charset.forName(metaInfo.getCharset()).newDecoder();
        char[] dataChar = far.decode(ByteBuffer.wrap(data)).toString().toCharArray();

        log.write("class SL_CCSR_11_CMS: process: converted to Unicode", 2);

        Charset tar = Charset.forName("UTF-8");
        displayData = new String(dataChar).getBytes(tar);
        }
      } catch (Exception ex) {
        log.write("class SL_CCSR_11_CMS: process: display data, Exception:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()),
          "signature data invalid, error:" + ex.getMessage(),
          rb.getString("SLMsg_110")
        );
      }

      // Extra check for HTML.
      if (
        metaInfo.getMimeType().equalsIgnoreCase("text/html")
        || metaInfo.getMimeType().equalsIgnoreCase("application/xhtml+xml")
      ) {
        // HTML and XHTML display data is scanned after conversion, and any content containing
        // images is rejected as unsupported.
        SecureHTMLProcessor shp = new SecureHTMLProcessor(new String(displayData, "UTF-8"));
        shp.analyseHTML();
        if (shp.containsImages()) {
          log.write("class SL_CXSR: validate: UnsupportedContentTypeException: images are not allowed in content", 0);
          throw new SigClientException(
            ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(this.getProtocolVersion()),
            "images are not allowed in content",
            rb.getString("SLMsg_70")
          );
        }
      } 

      // Needs validate to have set sStructure; "enveloping" embeds the content, and anything else
      // produces a detached signature.
      if (this.sStructure.equals("enveloping")) {
        log.write("class SL_CCSR_11_CMS: process: structure enveloping", 2);
        iSignType = MODE_IMPLICIT;
      } else {
        log.write("class SL_CCSR_11_CMS: process: structure detached", 2);
        iSignType = MODE_EXPLICIT;
      }

      CertificateSet certificates = new CertificateSet();
      // The signer certificate starts the set; CA certificates returned by the callback are added
      // after signing.
      certificates.addCertificate(certificate);

      PrintStream errStream = System.err;
      // System.err is wrapped in MyPrintStream only while SignedData is constructed. The finally
      // restores the original stream even if the constructor throws.
      System.setErr(new MyPrintStream(System.err));
      log.write("class SL_CCSR_11_CMS: process: create signed - data", 2);
      SignedData signedData;
      try {
      signedData = new SignedData(
        data,
        iSignType
      );
      } finally {
      System.setErr(errStream);
      }

      IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certificate);
      // Slots are 0 content hints, 1 ESS signing certificate, 2 message digest and 3 content type.
      // Slot 2 stays empty until the hash is computed below. All four must be set before
      // setSignedAttributes and before the DER encoding handed to the callback.
      Attribute[] attributesOut = new Attribute[4];
      log.write("class SL_CCSR_11_CMS: process: attribute contentHints", 2);
      attributesOut[0] = createContentHint(metaInfo);
      attributesOut[1] = createESSSigningCertificate(certificate);
      // the content type, which CMS requires with signed attributes (as SL_CCSR sets it)
      attributesOut[3] = new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.pkcs7_data});

      /* hash with choosen algorithm */
      log.write("class SL_CCSR_11_CMS: process: hash data", 2);
      byte[] hashedData = null;
      try {
        // Hashes the original data with the card's algorithm code. The SignerInfo digest algorithm
        // below comes from the same code, so the digest attribute and the declared algorithm
        // agree.
        hashedData = Hash.hash(data, this.iHashAlg);
      } catch (CardAdminException ex) {
        log.write("class SL_CCSR_11_CMS: process: error during hash:" + ex.getErrorCode(), 0);
        throw new SigClientException(
          ErrorCodes.getCardErrorCode(ex.getErrorCode(), this.getProtocolVersion()),
          ErrorCodes.getCardErrorMsg(ex.getErrorCode()),
          this.rb.getString("SCardMSG_270")
        );
      }

      log.write("class SL_CCSR_11_CMS: process: attribute messageDigest", 2);
      attributesOut[2] = new Attribute(
        ObjectID.messageDigest,
        new ASN1Object[] {new OCTET_STRING(hashedData)}
      );

      SignerInfo signerInfo = null;
      log.write("class SL_CCSR_11_CMS: process: get SignerInfo", 2);
      boolean bIsDSAorECDSA = false;
      // For EC keys, code 2 pairs SHA-256 with ecdsa-with-SHA256, code 3 pairs RIPEMD-160 with the
      // OID named ecdsa-with-RIPEMD160, and other codes pair SHA-1 with ecdsa-with-SHA1. For other
      // keys, codes 2 and 3 use the matching RSA algorithms, and other codes give only a SHA-1
      // digest algorithm.
      if (certificate.getPublicKey() instanceof ECDSAPublicKey) {
        if (this.iHashAlg == 2) {
          AlgorithmID ecdsa_With_SHA256 = new AlgorithmID(
            "1.2.840.10045.4.3.2",
            "ecdsa-with-SHA256",
            "ecdsa_With_SHA256"
          );
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.sha256,
            ecdsa_With_SHA256,
            null
          );
        } else if (this.iHashAlg == 3) {
          AlgorithmID ecdsa_With_RIPEMD160 = new AlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.6",
            "ecdsa-with-RIPEMD160",
            "ecdsa_With_RIPEMD160"
          );
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.ripeMd160,
            ecdsa_With_RIPEMD160,
            null
          );
        } else {
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.sha1,
            AlgorithmID.ecdsa_With_SHA1,
            null
          );
        }
        // Marks EC keys so the returned signature can be converted to the IAIK format after
        // signing.
        bIsDSAorECDSA = true;
      } else {
        if (this.iHashAlg == 2) {
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.sha256,
            AlgorithmID.sha256WithRSAEncryption,
            null
          );
        } else if (this.iHashAlg == 3) {
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.ripeMd160,
            AlgorithmID.rsaSignatureWithRipemd160,
            null
          );
        } else {
          signerInfo = new SignerInfo(
            issuerAndSerialNumber,
            AlgorithmID.sha1,
            null
          );
        }
      }
      signerInfo.setSignedAttributes(attributesOut);

      log.write("class SL_CCSR_11_CMS: process: create certData", 2);
      // Subject name and certificate details shown to the user in the viewer's signature
      // attribute.
      String sCertData = SCUtils.getCertData(certificate);
      String sCN = SCUtils.getSubjectDN(certificate);

      Callback callback = null;
      // Stays empty unless the viewer supplies a file name, in which case the save step near the
      // end runs.
      String sFilename = "";
      try {
        GlobalContext context = GlobalContext.getInstance();
        callback = new Callback(context.getParentWindow());
        // The callback receives the DER SET OF the signed attributes, which is the data to be
        // signed, together with the signature application that holds the key.
        callback.setData(
          DerCoder.encode(
            ASN.createSetOf(attributesOut, true)
          ),
          this.sigapp
        );
        callback.setHashAlg(iHashAlg);
        callback.includeCACertificates(true);
        
        // With the secure viewer, the viewer gets the callback and shows the display data and
        // signer; without it, process_without_viewer signs directly. Either way the outcome is
        // read from callback.iResult afterwards.
        if (this.sigapp.useSecureViewer()) {
          log.write("class SL_CCSR_11_CMS: process: viewer setCallback", 2);
          this.viewer.setCallback(callback);

          log.write("class SL_CCSR_11_CMS: process: collect signature attributes", 2);
          Vector signatureAttributes = new Vector();
          signatureAttributes.addElement(
            new SignatureAttribute(
              2,
              this.rb.getString("SLMsg_30"),
              sCN,
              sCertData
            )
          );
      
          log.write("class SL_CCSR_11_CMS: process: viewer display", 2);
          DataContainer displayDataHtml = new DataContainer();
          displayDataHtml.addDisplayData(displayData, metaInfo.getMimeType());
          // A nonzero result means the user did not accept, which is reported as a viewer cancel.
          iResult = this.viewer.display(
              displayDataHtml, 
              signatureAttributes,
              -1,
              this.getProtocolVersion()
            );
      
          log.write("class SL_CCSR_11_CMS: process: viewer closed", 2);
          if (iResult != 0) {
            log.write("class SL_CCSR_11_CMS: process: viewer canceled", 2);
            throw new SigClientException(
              ErrorCodes.get_ERR_USER_VIEWER_CANCELED(this.getProtocolVersion()),
              "secure viewer canceled by user",
              rb.getString("SLMsg_40")
            );
          }
          // A file name chosen in the viewer makes process also write the response bytes to that
          // file.
          sFilename = this.viewer.sFilename;
        } else {
          log.write("class SL_CCSR_11_CMS: process: signature without secure viewer", 2);
          callback.process_without_viewer();
        }

        log.write("class SL_CCSR_11_CMS: process: verify sign result", 2);
        // Codes are matched with the low byte masked. For 0x80020000 the low four bits are the PIN
        // counter: 0x80020003 yields SCardMSG_310 + 3 + SCardMSG_320, and 0x80020000 yields
        // SCardMSG_300. 0x80020200 and 0x80020300 have their own texts, 0x80016300 and 0x80000006
        // are compared exactly, and anything else uses SLMsg_60.
        if (callback.iResult != 0) {
          log.write("class SL_CCSR_11_CMS: process: sign, Error:" + callback.iResult, 0);
          String error = "";
          if ((callback.iResult & 0xFFFFFF00) == 0x80020200) {
            error = this.rb.getString("SCardMSG_280");
          } else if ((callback.iResult & 0xFFFFFF00) == 0x80020300) {
            error = this.rb.getString("SCardMSG_290");
          } else if ((callback.iResult & 0xFFFFFF00) == 0x80020000) {
            int iPinCounter = callback.iResult & 0x0000000F;
            if (iPinCounter == 0)
              error = this.rb.getString("SCardMSG_300");
            else
              error = this.rb.getString("SCardMSG_310") + iPinCounter + this.rb.getString("SCardMSG_320");

          } else if ((callback.iResult & 0xFFFFFFFF) == 0x80016300) {
            error = this.rb.getString("SCardMSG_70");
          } else if ((callback.iResult & 0xFFFFFFFF) == 0x80000006) {
            error = this.rb.getString("SCardMSG_80");
          } else {
            error = this.rb.getString("SLMsg_60");
          }
          throw new SigClientException(
            ErrorCodes.getCardErrorCode(callback.iResult, this.getProtocolVersion()),
            ErrorCodes.getCardErrorMsg(callback.iResult),
            error
          );
        }
      } catch (CardAdminException ex) {
        log.write("class SL_CCSR_11_CMS: process: error during sign:" + ex.getErrorCode(), 0);
        throw new SigClientException(
          ErrorCodes.getCardErrorCode(ex.getErrorCode(), this.getProtocolVersion()),
          ErrorCodes.getCardErrorMsg(ex.getErrorCode()),
          this.rb.getString("SLMsg_60")
        );
      } catch (ViewerValidationException ex) {
        log.write("class SL_CCSR_11_CMS: process: viewer validation exception, Exception:" + ex.getMessage(), 0);
        throw new SigClientException(
          ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(this.getProtocolVersion()),
          "secure content invalid, error:" + ex.getMessage(),
          rb.getString("SLMsg_70")
        );
      } 
      
      // getCACertificates may return null; otherwise each CA certificate joins the signer
      // certificate in the set.
      X509Certificate cas[] = callback.getCACertificates();
      if (cas != null) 
        for (int i = 0; i < cas.length; i++) 
          certificates.addCertificate(cas[i]);
      
      log.write("class SL_CCSR_11_CMS: process: set certificates", 2);
      signedData.setCertificateSet(certificates);
      log.write("class SL_CCSR_11_CMS: process: get signature", 2);
      // btSignature is read only after callback.iResult was checked to be 0.
      byte[] signature = callback.btSignature;
      // EC signatures are converted only when SCUtils reports the raw format, and never for hash
      // code 3.
      if (bIsDSAorECDSA && (this.iHashAlg != 3)) {
        if (SCUtils.isRowECDSASignature(signature, (ECPublicKey)certificate.getPublicKey()) == true)
          signature = SCUtils.createIAIKSignatureFormat(signature, (ECPublicKey)certificate.getPublicKey());
      }
      log.write("class SL_CCSR_11_CMS: process: set signature", 2);
      // The card's signature becomes the SignerInfo signature value. The SignerInfo is added only
      // after that and after the certificate set is in place.
      signerInfo.setEncryptedDigest(signature);
      log.write("class SL_CCSR_11_CMS: process: addSignerInfo", 2);
      signedData.addSignerInfo(signerInfo);
      // The DER bytes of the ContentInfo are base64-encoded and placed as text in the XML
      // response.
      byte[] sCMS = new ContentInfo(signedData).toByteArray();

      log.write("class SL_CCSR_11_CMS: process: do base64 - encoding of response", 2);
      sSignature = new String(Utils.base64Encode(sCMS));

      log.write("class SL_CCSR_11_CMS: process: create response", 2);
      byte[] requestByte = createResponse(sSignature);

      try {
        // Saving to the viewer's file is optional; a write failure is only logged and does not
        // fail the request.
        if (sFilename.length() > 0) {
          FileOutputStream fos = new FileOutputStream(sFilename);
          try {
            fos.write(requestByte);
          } finally {
            fos.close();
          }
        }
      } catch (Exception ex) {
        log.write("class SL_CCSR_11_CMS: process: error during saving the signature:" + ex.getMessage(), 0);
      }

      Response response = new Response();
      response.setResponse(requestByte);

      log.write("class SL_CCSR_11_CMS: process: finished", 2);
      return response;
    } catch (SigClientException ex) {
      log.write("class SL_CCSR_11_CMS: process: SigClientException:" + ex.getMessage(), 0);
      throw ex;
    } catch (Exception ex) {
      log.write("class SL_CCSR_11_CMS: process: Exception:" + ex.getMessage(), 0);
      throw new SigClientException(
        ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(this.getProtocolVersion()),
        "unexpected error:" + ex.getMessage(),
        rb.getString("SLMsg_60") + ":" + ex.getMessage()
      );
    } finally {
      log.write("call SL_CCSR_11_CMS: process: before card.releaseInstance", 2);
      // Runs on success and on every failure, so the card instance obtained in the constructor is
      // always released once process has run.
      this.card.releaseInstance();
      log.write("class SL_CCSR_11_CMS: process: after card.releaseInstance", 2);
    }
  }

  /**
   * Create the response after a successfull validation
   * of the request.
   */
  private byte[] createResponse(String sSignature) throws Exception {
    Document requestDoc = null;
    Element root = null;
    Element response = null;
    Attr attr = null;

    log.write("class SL_CCSR_11_CMS: createResponse: start", 2);
    
    requestDoc = new DocumentImpl();

    // Namespace URI and prefix follow the protocol version: version 2 uses the first URI with
    // prefix sl10, and all others use the 1.2 URI with sl12.
    String sNameSpace = (this.getProtocolVersion() == 2) ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

    root = requestDoc.createElementNS(
        sNameSpace,
        ((this.getProtocolVersion() == 2) ? "sl10" : "sl12") + ":" + "CreateCMSSignatureResponse"
      );
    // The xmlns declaration is added as an explicit attribute in the XMLNS namespace, so that the
    // serialized root carries the prefix binding.
    attr = requestDoc.createAttributeNS(
        "http://www.w3.org/2000/xmlns/",
        "xmlns" + ":" + ((this.getProtocolVersion() == 2) ? "sl10" : "sl12")
      );
    attr.setNodeValue(sNameSpace);
    root.setAttributeNode(attr);
    
    requestDoc.appendChild(root);

    // CMSSignature is created without a namespace URI but with the prefixed name, so it relies on
    // the root's declaration when serialized. Its text is the base64 CMS.
    response = requestDoc.createElement(((this.getProtocolVersion() == 2) ? "sl10" : "sl12") + ":" + "CMSSignature");

    root.appendChild(response);
    response.appendChild(requestDoc.createTextNode(sSignature));

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      DOMUtilsImpl utils = new DOMUtilsImpl();
      utils.serializeDocument(requestDoc, baos);
    } catch (Exception ex) {
    }
    
    log.write("class SL_CCSR_11_CMS: createResponse: end", 2);
    
    return baos.toByteArray();
  }


  // utility-methods

  /**
   * creates the ESSSigningCertificate attribute
   * @param certificate X509Certificate
   * @return Attribute
   * @throws Exception on error
   */
  private Attribute createESSSigningCertificate(X509Certificate certificate) throws Exception {
    // Builds SigningCertificate as SEQUENCE { SEQUENCE OF ESSCertID } with a single ESSCertID for
    // the signer certificate and no policies.
    SEQUENCE essSigningCertificate = new SEQUENCE();
    SEQUENCE certs = new SEQUENCE();
    certs.addComponent(createESSCertID(certificate));
    essSigningCertificate.addComponent(certs);

    ObjectID attributeTypeObjectID = new ObjectID(
        "1.2.840.113549.1.9.16.2.19",
        "1.2.840.113549.1.9.16.2.19",
        "1.2.840.113549.1.9.16.2.19"
      );
    Attribute attribute = new Attribute(
        attributeTypeObjectID,
        new ASN1Object[] {essSigningCertificate}
      );

    return attribute;
  }

  /**
   * creates the ESSCertID of the certificate
   * @param certificate X509Certificate
   * @return ASN1Object
   * @throws Exception on error
   */
  private ASN1Object createESSCertID(X509Certificate certificate) throws Exception {
    SEQUENCE essCertID = new SEQUENCE();
    // ESSCertID is SEQUENCE { certHash, issuerSerial }; the hash is the certificate's SHA
    // fingerprint.
    essCertID.addComponent(new OCTET_STRING(certificate.getFingerprintSHA()));
    essCertID.addComponent(createESSIssuerSerial(certificate));
    return essCertID;
  }

  /**
   * creates the IssuerSerial of the certificate
   * @param certificate X509Certificate
   * @return ASN1Object
   * @throws Exception on error
   */
  private ASN1Object createESSIssuerSerial(X509Certificate certificate) throws Exception {
    SEQUENCE essIssuerSerial = new SEQUENCE();
    // IssuerSerial is SEQUENCE { issuer GeneralNames, serial INTEGER }, with both values taken
    // from the certificate.
    essIssuerSerial.addComponent(createESSIssuer(certificate));
    essIssuerSerial.addComponent(new INTEGER(certificate.getSerialNumber()));
    return essIssuerSerial;
  }

  /**
   * creates the issuer GeneralNames of the certificate
   * @param certificate X509Certificate
   * @return ASN1Object
   * @throws Exception on error
   */
  private ASN1Object createESSIssuer(X509Certificate certificate) throws Exception {
    // The issuer DN is cast to the IAIK Name type and wrapped as a single directoryName
    // GeneralName.
    GeneralName generalName = new GeneralName(
        GeneralName.directoryName,
        (Name) certificate.getIssuerDN()
      );
    return new GeneralNames(generalName).toASN1Object();
  }
  
  /**
   * creates the ContentHints attribute
   * @param metaInfo MetaInfo_11
   * @return Attribute
   */
  private Attribute createContentHint(MetaInfo_11 metaInfo) {
    log.write("class SL_CCSR_11_CMS: createContentHint: start", 2);

    ObjectID objectID = new ObjectID(
        "1.2.840.113549.1.9.16.2.4",
        "1.2.840.113549.1.9.16.2.4",
        "1.2.840.113549.1.9.16.2.4"
      );
    
    // The description is the MIME type plus charset; for example, text/plain with UTF-8 gives
    // "text/plain;charset=UTF-8". For XML and HTML, process has already replaced the charset with
    // the document encoding.
    String mimeMime = metaInfo.getMimeType() + ";charset=" + metaInfo.getCharset();
    UTF8String contentDescription = new UTF8String(mimeMime);
    ObjectID contenType = new ObjectID(
        "1.2.840.113549.1.7.1",
        "1.2.840.113549.1.7.1",
        "1.2.840.113549.1.7.1"
      );
 
    // ContentHints is SEQUENCE { contentDescription UTF8String, contentType }, with the same
    // content type OID for every MIME type.
    SEQUENCE content = new SEQUENCE();
    content.addComponent(contentDescription);
    content.addComponent(contenType);
  
    Attribute attribute = new Attribute(
        objectID,
        new ASN1Object[] {content}
      );

    log.write("class SL_CCSR_11_CMS: createContentHint: end", 2);

    return attribute;
  }

}
