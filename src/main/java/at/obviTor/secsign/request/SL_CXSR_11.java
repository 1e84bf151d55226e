package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.UnknownImageFormatException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.MyDigestAlgorithmImpl;
import at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA;
import at.obviTor.secsign.util.MySignatureAlgorithmImplRSA;
import at.obviTor.secsign.util.ParseStylesheet;
import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.util.StyleSheetResolver;
import at.obviTor.secsign.util.XSLData;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.ImgTag;
import at.obviTor.secsign.viewer.SecureHTMLProcessor;
import at.obviTor.secsign.viewer.SecureImageContainer;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.Hash;

import iaik.ixsil.algorithms.TransformImplBase64Decode;
import iaik.ixsil.algorithms.TransformImplXPath2;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Defines Class SL_CXSR_11, to process the Security-Layer Request
 * CreateXMLSignatureRequest.
 */
public class SL_CXSR_11 extends XMLRequest {
  /** constant with name of request */
  public static final String SL_REQUEST = "SL_CXSR_11";

  /** constant with name for ID of references - within signature */
  private static final String REFERENCE_ID = "reference-data-";

  /** instance for access the configuration data */
  private at.obviTor.card.config.SignatureApplication sigapp;

  /** nodelist with dataObjectInfo-Elements, retrieved by xpath */
  private NodeList nlDataObjectInfo_11 = null;

  /** array with dataObjectInfos */
  private DataObjectInfo_11[] dataObjectInfos_11 = null;

  /** Hashtable with external stylesheet */
  private Hashtable hExternalStylesheets = null;

  /** instance of reference-resolver */
  private RefResolver_11 resolver = null;

  /** certificate of card */
  private iaik.x509.X509Certificate cert = null;

  /** instance of DataContainer of secure viewer */
  private DataContainer dataContainer = null;

  /** object with parsed parameters /SecurityEnvironment */
  private SignatureInfo_11 signatureInfo = null;

  /** signer-manifest */
  private iaik.ixsil.core.SignerManifest manifest = null;

  /** signer-object */
  private iaik.ixsil.core.Signer signer = null;

  /** signature */
  private iaik.ixsil.core.SignerSignature signature = null;

  /** signedinfo */
  private iaik.ixsil.core.SignerSignedInfo signedInfo = null;

  /** keybox */
  private String sKeybox = null;

  /** card */
  private at.obviTor.card.access.Card card = null;

  /** instance of CreateXMLSignatureRequest-Document */
  private Document request;

  /** instance of secure viewer */
  private Viewer viewer;

  /** instance of SplashWindow */
  private Splash splashWindow;

  /** instance of log-file */
  private at.obviTor.util.Log log;

  /** Hashtable with $form-REF-Fields */
  private Hashtable htFormFields;

  /** element ds:SignatureValue */
  private Element eSignatureValue = null;

  /** result of card.getHashAlg */
  private int iHashAlg;

  /** instance of Java Resource Bundles */
  private ResourceBundle rb;

  /**
   * Constructor for class SL_CXSR_11
   * 
   * @param request
   *          the request as a DOM-object
   * @param splashWindow
   *          instance of SplashWindow
   * @param htFormFields
   *          Hashtable with $form-REF-Fields
   * @exception SigClientException
   *              during processing
   */
  public SL_CXSR_11(org.w3c.dom.Document request,
      at.obviTor.secsign.util.Splash splashWindow, Hashtable htFormFields) throws SigClientException {

    // instance of log-file
    log = at.obviTor.util.Log.getInstance();
    log.write("class SL_CXSR_11: constructor:", 2);

    // instance of CreateXMLSignatureRequest-Document
    this.request = request;

    // instance of SplashWindow
    this.splashWindow = splashWindow;

    // instance of Hashtable with $form-REF-Fields
    this.htFormFields = htFormFields;

    // instance of Java Resource Bundles
    rb = (at.obviTor.locale.LangRes.getInstance()).getBundle();

    // instance of GlobalContext
    GlobalContext glCon = GlobalContext.getInstance();

    // instance of secure viewer
    viewer = new Viewer(glCon.getParentWindow());

    // The card is acquired here and released only in the finally block of process.
    try {
      // instance of card
      card = Card.getInstance(glCon.getParentWindow());

    } catch (at.obviTor.util.jni.CardAdminException ex_CAE) {
      log.write("class SL_CXSR_11: constructor: Card.getInstance, "
          + "Exception: " + ex_CAE.getErrorCode(), 2);
      throw (new SigClientException(at.obviTor.exceptions.ErrorCodes
          .get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()),
          "an error occured during card.getInstance, " + "Exception:" + ex_CAE.getMessage(), rb
              .getString("SLMsg_130")));
    }

  } // constructor

  /**
   * checks if parameters of a CreateXMLSignatureRequest are valid and sets the private variables.
   * 
   * @exception at.obviTor.exceptions.SigClientException
   *              with Error during processing
   */
  public void validate() throws at.obviTor.exceptions.SigClientException {
    log.write("class SL_CXSR_11: validate: start", 2);

    // RefResolver
    Object oRefResolver = null;

    // result of xpath
    Object oDataObjectInfo = null;

    try {
      // evaluate childtree from /CreateXMLSignatureRequest
      log.write("class SL_CXSR_11: validate: get CreateXMLSignatureRequest",
          2);
      // Protocol version 2 selects the sl11 prefix and namespace; every other version selects
      // sl12. The same rule is used by the XPath setup and by createResponse.
      Element eCreateXMLSignatureRequest = XMLUtils.getElement("/",
          "CreateXMLSignatureRequest", request, getProtocolVersion() == 2 ? "sl11"
              : "sl12");

      // evaluate content of KeyboxIdentifier
      log.write("class SL_CXSR_11: validate: get KeyboxIdentifier", 2);
      Element eKeyboxIdentifier = XMLUtils.getElement("//", "KeyboxIdentifier", request,
          getProtocolVersion() == 2 ? "sl11" : "sl12");

      // Only the first child's value is read, and it selects the signature application in process.
      // An empty KeyboxIdentifier has no first child and fails with the generic validation error.
      sKeybox = eKeyboxIdentifier.getFirstChild().getNodeValue();

      // extract DataObjectInfo's from Request
      log.write("class SL_CXSR_11: validate: get DataObjectInfo", 2);

      // setup of XPath
      XPathUtilsInterface xi = XPathUtilsInterface.getInstance();

      xi.setupContext("//xyz:DataObjectInfo",
          request.getDocumentElement(),
          getProtocolVersion() == 2 ? "xyz http://www.buergerkarte.at/namespaces/securitylayer/20020831#"
              : "xyz http://www.buergerkarte.at/namespaces/securitylayer/1.2#", null);
      nlDataObjectInfo_11 = xi.selectNodeSet(request.getDocumentElement());

      if (nlDataObjectInfo_11 == null) {
        // error-handling
        log.write("class SL_CXSR_11: validate: DataObjectInfo missing", 2);
        throw (new Exception("DataObjectInfo missing"));

      } else {
        // getDataObject from nodelist
        dataObjectInfos_11 = getDataObjectInfos(nlDataObjectInfo_11);

        // The viewer shows at most six documents. Six pass; a seventh fails through the generic
        // handler below.
        if (dataObjectInfos_11.length > 6) {
          // error-handling
          log.write("class SL_CXSR_11: validate: DataObjectInfos exceeding maximum "
              + "possible by Viewer:" + dataObjectInfos_11.length, 2);
          throw (new Exception("DataObjectInfo exceeding maximum of 6 objects"));
        }

      }

      // get SignatureInfo-Element - if it's present
      log.write("class SL_CXSR_11: validate: get SignatureInfo", 2);
      Element eSignatureInfo = XMLUtils.getElement("//", "SignatureInfo", request,
          getProtocolVersion() == 2 ? "sl11" : "sl12");

      // SignatureInfo is optional. While it is null, process builds a standalone signature.
      if (eSignatureInfo != null) {
        // translate Element into Object
        signatureInfo = new SignatureInfo_11(eSignatureInfo, getProtocolVersion());
      }

    } catch (UnsupportedContentTypeException ex_UCTE1) {
      log.write("class SL_CXSR_11: validate: UnsupportedContentTypeException:" + ex_UCTE1.getMessage(),
          0);
      throw (new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(getProtocolVersion()),
          ex_UCTE1.getMessage(), rb.getString("SLMsg_70")));

    } catch (UnsupportedTransformException ex_UTE) {
      log.write("class SL_CXSR_11: validate: UnsupportedTransformException:" + ex_UTE.getMessage(),
          0);
      throw (new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(getProtocolVersion()),
          ex_UTE.getMessage(), rb.getString("SLMsg_190")));

    } catch (Base64InvalidException ex_B64IE) {
      log.write("class SL_CXSR_11: validate: Base64InvalidException:" + ex_B64IE.getMessage(),
          0);
      throw (new SigClientException(ErrorCodes.get_ERR_REQUEST_BASE64_INVALID(getProtocolVersion()),
          ex_B64IE.getMessage(), rb.getString("SLMsg_110")));

    } catch (SigClientException ex_SCE) {
      log.write("class SL_CXSR_11: validate: SigClientException:" + ex_SCE.getMessage(),
          0);
      // Rethrown as is, ahead of the catch-all, which would otherwise rewrap it as a validation
      // error.
      throw ex_SCE;

    } catch (Exception ex) {
      log.write("class SL_CXSR_11: validate: Exception:" + ex.getMessage(),
          0);
      throw (new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
          "an error occured during reading the request parameters, " + "error:" + ex.getMessage(),
          rb.getString("SLMsg_120") + ex.getMessage()));
    }

  } // end of validate

  /**
   * processes the given request and returns a Response containing the CreateXMLSignatureResponse.
   * 
   * @return instance of Response
   * @exception SigClientException
   *              with Error during processing
   */
  public Response process() throws at.obviTor.exceptions.SigClientException {
    log.write("class SL_CXSR_11: process: start", 2);

    // result - base64-encoded
    String sData = "";

    try {
      // retrieve information from configuration
      log.write("class SL_CXSR_11: process: read certificate", 2);

      byte[] btAID = null;
      byte[] btData = null;

      try {
        // read configuration
        log.write("class SL_CXSR_11: process: before getATR", 2);

        // The ATR in hex, without separators, is the key for looking up the token configuration.
        byte[] btATR = card.getATR();
        log.write("class SL_CXSR_11: process: ATR:"
            + at.obviTor.util.SCUtils.toHex(btATR, false), 2);

        at.obviTor.card.config.Tokens tokens = at.obviTor.card.config.Tokens.getInstance();
        log.write("class SL_CXSR_11: process: configuration created", 2);

        at.obviTor.card.config.Token token = tokens.getToken(at.obviTor.util.SCUtils.toHex(
            btATR, false));

        if (token == null) {
          log.write("class SL_CXSR_11: process: Token not found in configuration"
              + "", 2);
          // This code is mapped back to SCardMSG_100 in the handler below.
          throw (new at.obviTor.util.jni.CardAdminException(
              -2147483640, "Card with ATR:"
                  + at.obviTor.util.SCUtils.toHex(btATR, false) + " not found in configuration"));
        }

        log.write("class SL_CXSR_11: process: Token found in configuration", 2);

        // instance of SignatureApplication
        sigapp = token.getSignatureApplication(sKeybox);
        if (sigapp == null) {
          log.write("class SL_CXSR_11: process: SignatureApplication not found " + "in configuration",
              2);

          // This code is mapped back to SCardMSG_230 in the handler below.
          throw (new at.obviTor.util.jni.CardAdminException(
              -2147090430, "Card does not support "
                  + "signature-application:" + sKeybox));
        }

        log.write("class SL_CXSR_11: process: SignatureApplication found in configuration",
            2);

        // Any non-zero return becomes a CardAdminException with that code. It gets the fallback
        // message SCardMSG_250 unless it matches one of the codes handled below.
        int iReturn = card.gotoApplication(at.obviTor.util.SCUtils.fromHex(sigapp.getAID()));

        if (iReturn != 0) {
          throw (new at.obviTor.util.jni.CardAdminException(iReturn, "cannot change to Application."));
        }

        log.write("class SL_CXSR_11: process: changed to SignatureApplication", 2);

        // read signature certificate from card
        CardObject coSignatureCertificate = sigapp.getSignatureCertificate();
        btData = card.readCardFile(at.obviTor.util.SCUtils.fromHex(coSignatureCertificate.getFID_KID()), 2000).getBytes();
        log.write("class SL_CXSR_11: process: after read SignatureCertificate", 2);

        // A FID_KID longer than two hex digits (more than one byte) is followed by a second
        // selection of the application, so the card is back in it before getHashAlg and signing.
        if (coSignatureCertificate.getFID_KID().length() > 2) {
          iReturn = card.gotoApplication(at.obviTor.util.SCUtils.fromHex(sigapp.getAID()));

          if (iReturn != 0) {
            throw (new at.obviTor.util.jni.CardAdminException(iReturn, "cannot change to Application."));
          }
        }

        // This one card value chooses the signature algorithm, every reference digest, the
        // manifest digests and the certificate digest in the ETSI properties.
        iHashAlg = card.getHashAlg();

      } catch (at.obviTor.util.jni.CardAdminException ex_CAE) {

        int iReturn = ex_CAE.getErrorCode();
        log.write("class SL_CXSR_11: process: read certificate, error:" + iReturn, 0);

        // all other errors
        String sMessage = "";

        // Only the displayed text is chosen here. The error code and technical message still come
        // from ErrorCodes for every value.
        if (iReturn == -2147483644) {
          sMessage = rb.getString("SCardMSG_120");

        } else if (iReturn == -2147483640) {
          sMessage = rb.getString("SCardMSG_100");

        } else if (iReturn == -2147483642) {
          sMessage = rb.getString("SCardMSG_80");

        } else if (iReturn == -2147090430) {
          sMessage = rb.getString("SCardMSG_230");

        } else if (iReturn == -2147390846) {
          sMessage = rb.getString("SCardMSG_240");

        } else {
          sMessage = rb.getString("SCardMSG_250");
        }

        throw (new at.obviTor.exceptions.SigClientException(
            at.obviTor.exceptions.ErrorCodes.getCardErrorCode(iReturn, getProtocolVersion()),
            at.obviTor.exceptions.ErrorCodes.getCardErrorMsg(iReturn), sMessage));
      }

      // Zertifikat verarbeiten
      log.write("class SL_CXSR_11: process: get certificate", 2);

      try {
        // Any failure to parse the bytes read from the card is reported as an invalid card
        // certificate.
        cert = new iaik.x509.X509Certificate(btData);

        // Whether the certificate is qualified decides the secure-signature flag of the signature
        // application.
        sigapp.setSecureSignature(at.obviTor.util.SCUtils.isQualifiedCertificate(cert));

      } catch (Exception ex) {
        // fehlerbehandlung
        log.write("class SL_CXSR_11: process: get certificate, " + "Exception:" + ex.getMessage(),
            0);
        throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
            .get_ERR_CARD_CERTIFICATE_NOT_VALID(getProtocolVersion()), "card certificate invalid",
            rb.getString("SLMsg_20")));
      }

      // create URI for signer
      log.write("class SL_CXSR_11: process: create URI", 2);
      iaik.ixsil.util.URI uri = new iaik.ixsil.util.URI("xmldsig", null,
          "buergerkarte-xml-signature", null, null);

      // create signer-object
      log.write("class SL_CXSR_11: process: create signer", 2);

      if (signatureInfo != null) {
        Document docInstance = signatureInfo.signatureEnvironment.createDocument();

        // Index
        Integer nIndex = new Integer(signatureInfo.signatureLocation.getIndex());

        // XPath
        String sXPath = signatureInfo.signatureLocation.getXPath();

        NamespaceDeclarations[] namespacesRef = XMLUtils
            .getNamespaceOfElement(signatureInfo.signatureLocation.getElement());

        String sNSDecl = "";
        int iCount = 0;
        // Only entries prefixed "xmlns:" are kept, as "prefix namespace" pairs; a plain default
        // declaration is skipped. Example: xmlns:a="urn:x" and xmlns:b="urn:y" give "a urn:x b
        // urn:y".
        for (int iNamespaces = 0; iNamespaces < namespacesRef.length; iNamespaces++) {
          if (iCount > 0) {
            sNSDecl = sNSDecl + " ";
          }
          if ((namespacesRef[iNamespaces].sPrefix).startsWith("xmlns:")) {
            String sPrefix = (namespacesRef[iNamespaces].sPrefix).substring("xmlns:".length());
            sNSDecl = sNSDecl + sPrefix + " " + namespacesRef[iNamespaces].sNamespace;
            iCount += 1;
          }
        }

        iaik.ixsil.core.Position sigPos = new iaik.ixsil.core.Position(sXPath, sNSDecl, nIndex
            .intValue());

        // With a SignatureInfo the signature is placed into the supplied environment document at
        // the given XPath and index. Without one, a standalone signature is built.
        signer = new iaik.ixsil.core.Signer(docInstance, uri, sigPos);

      } else {
        signer = new Signer(uri);
      }

      // init resolver
      log.write("class SL_CXSR_11: process: set RefResolver", 2);

      resolver = new RefResolver_11(dataObjectInfos_11);

      // set $form-REF-Fields
      resolver.setFormFields(htFormFields);

      // set resolver
      signer.setExternalRefResolver(resolver);

      // create now signature
      log.write("class SL_CXSR_11: process: init signature", 2);
      // The Id "HS_signature" must match the Target "#HS_signature" written into
      // QualifyingProperties in createEtsiXML.
      signature = signer.getSignature();

      // append ID "HS_signature"
      signature.setId("HS_signature");

      // get signedinfo
      signedInfo = signature.getSignerSignedInfo();

      // create canon-xml algorithm
      log.write("class SL_CXSR_11: process: set canonicalization algorithm",
          2);
      iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML canonXML = new iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML();

      // Inclusive canonicalization without comments is used for SignedInfo regardless of the
      // transforms on the data.
      canonXML.setURI(new iaik.ixsil.util.URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));

      signedInfo.setCanonicalizationAlgorithm(canonXML);

      // set signature algorithm
      log.write("class SL_CXSR_11: process: set signature algorithm",
          2);

      iaik.ixsil.algorithms.SignatureAlgorithm algorithm = null;
      boolean bIsRSA = false;

      // Any key that is not an EC key is treated as RSA.
      if (cert.getPublicKey() instanceof iaik.security.ecc.interfaces.ECDSAPublicKey) {
        // instance of MySignatureAlgorithmImplECDSA
        algorithm = new MySignatureAlgorithmImplECDSA(iHashAlg);

      } else {
        // instance of MySignatureAlgorithmImplRSA
        algorithm = new MySignatureAlgorithmImplRSA(iHashAlg);

        bIsRSA = true;
      }
      signedInfo.setSignatureAlgorithm(algorithm);

      // temporary-document
      Document document = signer.toDocument();

      // create keymanager
      iaik.ixsil.keyinfo.KeyManagerImpl keyManager = new iaik.ixsil.keyinfo.KeyManagerImpl(
          document);

      // The key provider is built now but receives its certificate sequence only after signing,
      // because the CA certificates come from the callback.
      iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data kProvider = new iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data(
          document);

      // X509 - certificate-sequence
      iaik.ixsil.keyinfo.x509.X509Data x509DataCertificateSequence = new iaik.ixsil.keyinfo.x509.X509Data();

      // appand first cert to X509Data
      x509DataCertificateSequence.insertHintAt(cert, 0);

      // set algorithm to hash content for reference
      MyDigestAlgorithmImpl MDA_SHA1 = MyDigestAlgorithmImpl
          .getInstance(iHashAlg);

      // create manifest for stylesheet
      log.write("class SL_CXSR_11: process: create manifest for stylesheet",
          2);

      // The Id "Manifest" is what the "#Manifest" reference in addStylesheetManifest points to.
      // The manifest only becomes part of the signature when stylesheets were collected.
      manifest = signer.createManifest();
      manifest.setId("Manifest");

      // Hashtable containing all stylesheets to include
      hExternalStylesheets = new Hashtable();

      // instance of DataContainer
      dataContainer = new DataContainer();

      // process all data-objects
      for (int i = 0; i < dataObjectInfos_11.length; ++i) {
        // defines instance of class Transform
        iaik.ixsil.algorithms.Transform trXSLT = null;

        // content for display in the secure viewer
        byte[] SecureViewerContent = null;

        // obtain element out of vector
        DataObjectInfo_11 dataObjectInfo = dataObjectInfos_11[i];

        // set dataobjectinfo as prioritydata
        resolver.setPriorityDataObjectInfo(dataObjectInfo);

        // getreference
        SignerReference reference = null;
        reference = signedInfo.createReference();

        // set digest-algorithm
        log.write("class SL_CXSR_11: process: set digest algorithm",
            2);
        reference.setDigestAlgorithm(MDA_SHA1);

        // Evaluate reference-attribute
        log.write("class SL_CXSR_11: process: get dataObject",
            2);
        DataObject_10 dataObject = dataObjectInfo.dataObject;

        String sMimeType = dataObjectInfo.transformsInfo.finalDataMetaInfo.getMimeType();
        dataObject.setRefResolver(resolver);

        // create object for signature
        boolean bEmpty = dataObject.isEmpty();
        Element eDataObject = null;
        String sDataObject = null;
        iaik.ixsil.core.Object signatureObject = null;

        // An empty DataObject adds no ds:Object. Because of the !bEmpty test further down, it then
        // always takes the detached path, so it needs a Reference attribute even when declared
        // enveloping.
        if (bEmpty) {
          /*
           * no valid content between the xml-indicators
           * <DataObject.*></DataObject.*> no signatureobject is created
           */

        } else {
          // check for well-formed XML
          boolean bNotWellFormed = false;
          // createElement reports content that is not well-formed XML with SigClientException.
          // That case falls back to the string content instead of failing the request.
          try {
            eDataObject = dataObject.createElement();

            // create object
            signatureObject = signature.createObject(eDataObject);

          } catch (SigClientException ex_WyXI1) {
            bNotWellFormed = true;
          }

          if (bNotWellFormed) {
            // not well formed as XML, use string content
            sDataObject = dataObject.getStringContent();

            // create object - with String
            signatureObject = signature.createObject(sDataObject);
          }
        }

        // instance-variable for counting XMLDSIG-transformations
        int iCountOfXMLDSIGTransforms = 0;

        // instance-variable - identifies a XPathFilter-Transform
        iaik.ixsil.algorithms.TransformImplXPath2 transXPath = null;

        if (dataObjectInfo.getStructure().equalsIgnoreCase("enveloping") && !bEmpty) {
          // enveloping
          log.write("class SL_CXSR_11: process: structure = enveloping",
              2);

          // create "signed-data-1"
          String sIDdata = "signed-data-" + i;

          // create "#signed-data-1"
          reference.setURI(new iaik.ixsil.util.URI("#" + sIDdata));

          // create
          reference.setId(REFERENCE_ID + i);
          // IDs are zero-based. The third data object gets Object Id "signed-data-2", reference Id
          // "reference-data-2" and the filter "id('signed-data-2')/node()", which selects the
          // children of the ds:Object, not the wrapper itself. The reference Id is kept on the
          // DataObjectInfo so createEtsiXML can point ObjectReference at it.
          dataObjectInfo.setReferenceID(REFERENCE_ID + i);

          // create xpath-expression
          String sExpressionXPath = "" + "id('" + sIDdata + "')/node()";

          transXPath = new TransformImplXPath2();
          transXPath.addXPathFilter(sExpressionXPath, 0, null);
          reference.insertTransformAt(transXPath, 0);
          ++iCountOfXMLDSIGTransforms;

          // set ID as ID of signatureObject
          signatureObject.setId(sIDdata);

          // insert object
          signature.addObject(signatureObject);

          if (dataObject.containsBase64Content()) {
            // if reference-content is base64-encoded => add
            // Base64-decode
            iaik.ixsil.algorithms.TransformImplBase64Decode
                transBase64 = new iaik.ixsil.algorithms.TransformImplBase64Decode();
            // Position 1 puts the decode after the filter at position 0, so only the selected
            // object content is decoded.
            reference.insertTransformAt(transBase64, 1);
            trXSLT = transBase64;
            ++iCountOfXMLDSIGTransforms;
          }

          // leave if-part
          log.write("class SL_CXSR_11: process: structure = enveloping finished",
              2);

        } else {
          log.write("class SL_CXSR_11: process: structure = detached",
              2);

          if (dataObject.hasReferenceAttribute()) {
            iaik.ixsil.util.URI signatureObjectReferenceURI = new iaik.ixsil.util.URI(dataObject.getReference());
            reference.setURI(signatureObjectReferenceURI);
            reference.setId(REFERENCE_ID + i);
            dataObjectInfo.setReferenceID(REFERENCE_ID + i);
          } else {
            log.write("class SL_CXSR_11: process: structure=detached an reference-attribute missing.",
                0);
            throw (new at.obviTor.exceptions.SigClientException(
                at.obviTor.exceptions.ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
                "structure=detached an reference-attribute missing", rb.getString("SLMsg_200")));
          }
        } // end-if
        signedInfo.addReference(reference);

        // append Transforms
        if (dataObjectInfo.hasXMLDSIGTransforms()) {
          // Transforms from the request go after the built-in ones. The count is then reset to the
          // reference's total so processTransforms below runs the whole chain.
          trXSLT = addTransforms(reference, dataObjectInfo);
          iCountOfXMLDSIGTransforms = reference.getTransformsNumber();
        } // end-if

        if (SecureViewerContent == null) {
          // Namespace declarations are spread onto the temporary document before the chain runs
          // and withdrawn right after, so the transforms see the in-scope namespaces. The
          // resulting bytes are what the viewer displays.
          List distributedNSDeclarationList = iaik.ixsil.algorithms.Transform
              .distributeNSDeclarations(document.getDocumentElement(), true);

          InputStream is = (InputStream) reference.processTransforms(
              iCountOfXMLDSIGTransforms, true);

          iaik.ixsil.algorithms.Transform.withdrawDistributedNSDeclarations(document
              .getDocumentElement(), distributedNSDeclarationList);

          // get data from InputStream
          SecureViewerContent = Utils.readFromInputStream(is);

          if (sMimeType.equals("text/plain") || sMimeType.equals("text/tab-separated-values")
              || sMimeType.equals("application/sgml") || sMimeType.equals("text/sgml")
              || sMimeType.equals("message/rfc822")) {

            log.write("class SL_CXSR_11: process: Mimetype=" + sMimeType,
                2);

            // use URI from reference
            String sURIStr = reference.getURI();
            iaik.ixsil.util.URI referenceURI = new iaik.ixsil.util.URI(sURIStr);

            // The bytes are decoded from the charset declared in FinalDataMetaInfo only in two
            // cases: data that is not a same-document reference and has no transforms, or data
            // whose last added transform is a Base64 decode (trXSLT holds the transform added
            // last, also the decode of enveloped Base64 content). The flag set below makes
            // createEtsiXML append the charset, e.g. "text/plain;charset=ISO-8859-1".
            if ((!referenceURI.isReference() && iCountOfXMLDSIGTransforms == 0)
                || (iCountOfXMLDSIGTransforms > 0 && trXSLT instanceof TransformImplBase64Decode)) {
              log.write("class SL_CXSR_11: process: Use encoding of FinalDataMetaInfo",
                  2);
              // convert content from declared charset to UTF-8
              String sCharset = dataObjectInfo.transformsInfo.finalDataMetaInfo.getCharset();
              // An unknown charset name throws UnsupportedEncodingException and a null one a
              // NullPointerException; both end in the unknown-error handler at the bottom of
              // process.
              SecureViewerContent = (new String(SecureViewerContent, sCharset)).getBytes("UTF-8");
              dataObjectInfo.setETSICharset(true);
            }

            // true if the content is not parseable as XML
            boolean bHandledAsXML = false;
            // The flag is true when parsing fails. So these text types must not be well-formed
            // XML, and a text that parses as a document is rejected just below.
            try {
              DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(SecureViewerContent), null,
                  1, null, null);
            } catch (Exception e) {
              bHandledAsXML = true;
            }

            if (!bHandledAsXML) {
              // appearance of xml-content and mimetype text/plain , text/tab-separated-values,
              // application/sgml, text/sgml or message/rfc822 => error
              log.write("class SL_CXSR_11: process: Mimetype=" + sMimeType + ", XML-data.",
                  0);

              throw (new at.obviTor.exceptions.SigClientException(
                  at.obviTor.exceptions.ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
                  "mimetype = " + sMimeType + " and XML-data", rb.getString("SLMsg_110")));
            }

            // In the enveloping case the text can still carry XML escapes, and they are undone
            // here for display. &amp; is replaced last so escaped literal text survives once: "a
            // &amp;lt; b" passes the &lt; step unchanged and ends as "a &lt; b", not "a < b".
            // Carriage-return references are removed.
            if (dataObjectInfo.getStructure().equalsIgnoreCase("enveloping")) {
              // if enveloping, replace characters: &#xD;, &lt;, &gt; and &amp;
              String sStrTemp = XMLUtils.replace(XMLUtils.replace(XMLUtils.replace(XMLUtils.replace(new String(SecureViewerContent,
                  "UTF-8"), "&#xD;", ""), "&lt;", "<"), "&gt;", ">"), "&amp;", "&");

              SecureViewerContent = sStrTemp.getBytes("UTF-8");
            }

          } else {

            // content must be well-formed XML, re-serialize it for display
            try {
              log.write("class SL_CXSR_11: process: Mimetype=" + sMimeType,
                  2);
              SecureViewerContent = XMLUtils.docToByteArray(DOMUtils.createDocumentFromXMLInstance(
                  new ByteArrayInputStream(SecureViewerContent), null, 1, null, null).getDocumentElement(), true);
              log.write("class SL_CXSR_11: process: changed display-data",
                  2);
            } catch (Exception ex_XML) {
              log.write("class SL_CXSR_11: process: Mimetype=text/xml or text/html, invalid format. Exception:"
                  + ex_XML.getMessage(), 0);
              throw (new at.obviTor.exceptions.SigClientException(
                  at.obviTor.exceptions.ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
                  "mimetype = text/xml or text/html, content not well formed, error:" + ex_XML.getMessage(),
                  rb.getString("SLMsg_110")));
            }
          }

        } // end if (SecureViewerContent==null)

        // add SecureViewerContent/sMimeType to dataContainer
        dataContainer.addDisplayData(SecureViewerContent, sMimeType);

      } // end-for

      // reset priority dataobject
      resolver.clearPriorityDataObjectInfo();

      // create now reference for stylesheet-manifest
      addStylesheetManifest();

      // createdate
      Date createDate = new Date();

      // create now ETSI/BKArt - Elements and add to signedinfo
      addETSIElements(createDate);

      // add references for secure images
      addImageReferences();

      // perform now signature
      log.write("class SL_CXSR_11: process: before sign", 2);
      // The stylesheet manifest, the ETSI properties and the image references above must all be in
      // SignedInfo before this call. addETSIElements needs the reference IDs set in the loop, and
      // addImageReferences reads the display content by data object index, so all three must
      // follow the loop.
      signature.sign();
      log.write("class SL_CXSR_11: process: after sign", 2);

      eSignatureValue = DOMUtils.getChildElementByTagNameNS(signature.getSignatureDOMElement(),
          "http://www.w3.org/2000/09/xmldsig#", "SignatureValue", 1);
      Element eSignatureDocument = null;
      byte[] encodedSignedInfo;

      // bIsRSA records which algorithm class was created, so this cast matches it. The SignedInfo
      // encoding kept by that object is what the callback hands to the card.
      if (bIsRSA) {
        encodedSignedInfo = ((MySignatureAlgorithmImplRSA) algorithm).getSignedInfo();
      } else {
        encodedSignedInfo = ((MySignatureAlgorithmImplECDSA) algorithm).getSignedInfo();
      }

      String sCertData = at.obviTor.util.SCUtils.getCertData(cert);
      String sSubjectDN = at.obviTor.util.SCUtils.getSubjectDN(cert);

      Object subjectInfo = null;

      // create callback-object
      at.obviTor.secsign.util.Callback callback = null;
      String sFilename = "";

      try {
        log.write("class SL_CXSR_11: process: create Callback - data",
            2);

        // instance of GlobalContext
        GlobalContext glCon = GlobalContext.getInstance();
        callback = new Callback(glCon.getParentWindow());
        callback.setData(encodedSignedInfo, sigapp);
        callback.setHashAlg(iHashAlg);

        callback.includeCACertificates(true);

        // get indicator for securesignature
        boolean bSecureSignature = true;

        if (sigapp != null) {
          bSecureSignature = sigapp.useSecureViewer();
        }

        if (bSecureSignature) {
          viewer.setCallback(callback);

          // create signatureAttributes
          log.write("class SL_CXSR_11: process: create signature attributes",
              2);

          Vector vSigAttrs = new Vector();

          vSigAttrs.addElement(new SignatureAttribute(
              2,
              rb.getString("SLMsg_30"), sSubjectDN, sCertData));

          // date
          vSigAttrs.addElement(new SignatureAttribute(
              3, rb.getString("SLMsg_210"), at.obviTor.util.SCUtils
                  .getDateString(createDate), ""));

          // display viewer
          log.write("class SL_CXSR_11: process: display viewer", 2);
          // Any non-zero return from display counts as a cancel by the user. Signing then happens
          // through the callback set above.
          if (viewer.display(dataContainer, vSigAttrs, -1, getProtocolVersion()) != 0) {
            log.write("class SL_CXSR_11: process: viewer canceled by user",
                2);
            // error-handling
            throw (new at.obviTor.exceptions.SigClientException(
                at.obviTor.exceptions.ErrorCodes.get_ERR_USER_VIEWER_CANCELED(getProtocolVersion()),
                "secure viewer canceled by user", rb.getString("SLMsg_40")));
          }

          // save filename
          sFilename = viewer.sFilename;

        } else {
          log.write("class SL_CXSR_11: process: signature without secure viewer",
              2);
          // Without the secure viewer the callback signs directly. Its iResult is checked the same
          // way below.
          callback.process_without_viewer();
        }

        // A SigClientException thrown from this block is not caught by the two handlers below. It
        // reaches the outer handler and is passed on unchanged.
        if (callback.iResult != 0) {
          log.write("class SL_CXSR_11: process: error during sign:" + callback.iResult,
              0);

          // all other errors
          String sMessage = "";

          // Masking with 0xFFFFFF00 compares everything except the lowest byte, so each branch
          // covers a family of results. In the third family the lowest four bits are the remaining
          // tries: a result three above -2147352576 shows SCardMSG_310 + "3" + SCardMSG_320, and
          // zero tries shows SCardMSG_300.
          if ((callback.iResult & 0xFFFFFF00) == -2147352064) {
            sMessage = rb.getString("SCardMSG_280");

          } else if ((callback.iResult & 0xFFFFFF00) == -2147351808) {
            sMessage = rb.getString("SCardMSG_290");

          } else if ((callback.iResult & 0xFFFFFF00) == -2147352576) {
            // remaining tries
            int iErrorCounter = callback.iResult & 0x0000000F;

            if (iErrorCounter == 0) {
              sMessage = rb.getString("SCardMSG_300");

            } else {
              sMessage = rb.getString("SCardMSG_310") + iErrorCounter + rb.getString("SCardMSG_320");

            }

          } else if (callback.iResult == -2147392768) {
            sMessage = rb.getString("SCardMSG_70");

          } else if (callback.iResult == -2147483642) {
            sMessage = rb.getString("SCardMSG_80");

          } else {
            sMessage = rb.getString("SLMsg_60");
          }

          throw (new at.obviTor.exceptions.SigClientException(
              at.obviTor.exceptions.ErrorCodes.getCardErrorCode(callback.iResult,
                  getProtocolVersion()), at.obviTor.exceptions.ErrorCodes.getCardErrorMsg(callback.iResult),
              sMessage));
        }

      } catch (at.obviTor.util.jni.CardAdminException ex_CAE) {
        log.write("class SL_CXSR_11: process: error during sign:" + ex_CAE.getErrorCode(),
            0);
        throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
            .getCardErrorCode(ex_CAE.getErrorCode(), getProtocolVersion()),
            at.obviTor.exceptions.ErrorCodes.getCardErrorMsg(ex_CAE.getErrorCode()), rb
                .getString("SLMsg_60")));

      } catch (at.obviTor.exceptions.ViewerValidationException ex_VVE) {
        log.write("class SL_CXSR_11: process: viewer validation Exception:" + ex_VVE.getMessage(),
            0);
        throw (new at.obviTor.exceptions.SigClientException(
            at.obviTor.exceptions.ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(getProtocolVersion()),
            "secure content invalid, error:" + ex_VVE.getMessage(), rb.getString("SLMsg_70")));
      }

      // append CertificateHints after first X509Data
      iaik.x509.X509Certificate[] caCertificates = callback.getCACertificates();
      // The signer certificate stays at hint index 0, and the CA certificates from the callback
      // follow at 1..n in the order returned. A null array adds nothing.
      if (caCertificates != null) {
        for (int i = 0; i < caCertificates.length; i++) {
          x509DataCertificateSequence.insertHintAt(caCertificates[i], i + 1);
        }
      }

      kProvider.insertX509DataAt(x509DataCertificateSequence, 0);

      keyManager.addKeyProvider(kProvider);

      // set now the key-manager
      signature.setKeyManager(keyManager);

      // create new document
      document = signer.toDocument();

      // set signature-value
      byte[] derSignature = callback.btSignature;

      // The signature value comes from the card through the callback, so it can only be filled in
      // here, Base64-encoded, after sign().
      org.w3c.dom.Text eTextNode = eSignatureValue.getOwnerDocument().createTextNode(
          new String(Utils.base64Encode(derSignature)));
      eSignatureValue.appendChild(eTextNode);

      // create Response
      log.write("class SL_CXSR_11: process: createResponse", 2);
      byte[] byResponse = createResponse(document);

      try {
        // The viewer may name a file. The signed document is then also written there; a failure
        // while saving is only logged and the response is still returned.
        if (sFilename.length() > 0) {
          java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
          (new DOMUtilsImpl()).serializeDocument(document, bos);

          java.io.OutputStream os = new java.io.FileOutputStream(sFilename);
          try {
            os.write(bos.toByteArray());
          } finally {
            os.close();
          }
        }

      } catch (Exception ex_IIE) {
        log.write("class SL_CXSR_11: process: error during saving the signature:"
            + ex_IIE.getMessage(), 0);
      }

      // create response-object
      at.obviTor.secsign.util.Response response = new at.obviTor.secsign.util.Response();
      response.setResponse(byResponse);

      return (response);

    } catch (at.obviTor.exceptions.SigClientException ex_SCE) {
      log.write("class SL_CXSR_11: process: SigClientException:" + ex_SCE.getMessage(),
          0);
      // throw SigClientException to upper level
      throw (ex_SCE);

    } catch (Exception e) {
      log.write("class SL_CXSR_11: process: Exception:" + e.getMessage(),
          0);
      throw (new at.obviTor.exceptions.SigClientException(
          at.obviTor.exceptions.ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(getProtocolVersion()),
          "unexpected error:" + e.getMessage(), rb.getString("SLMsg_60") + ":" + e.getMessage()));

    } finally {
      // release card - in any exception-case
      log.write("class SL_CXSR_11: process: before card.releaseInstance",
          2);
      // Runs on every exit from process, including success, so the card taken in the constructor
      // is always released here.
      card.releaseInstance();
      log.write("class SL_CXSR_11: process: after card.releaseInstance",
          2);

    }

  } // process

  /**
   * function return the created ETSI-XML
   * 
   * @param c
   *          certificate of the signer
   * @param doi
   *          DataObjectInfo - array
   * @param signingTime
   *          the signingTime
   * @return XML
   * @exception Exception
   *              with Error during processing
   */
  private Element createEtsiXML(iaik.x509.X509Certificate c, DataObjectInfo_11[] doi,
      Date signingTime) throws Exception {

    /*
     * creates etsi:QualifyingProperties with etsi:SignedProperties, containing
     * etsi:SignedSignatureProperties (SigningTime, SigningCertificate, SignaturePolicyIdentifier)
     * and etsi:SignedDataObjectProperties (one DataObjectFormat per DataObjectInfo)
     */
    DocumentImpl newDoc = new DocumentImpl();

    String etsiNs = "http://uri.etsi.org/01903/v1.3.2#";
    // build QualifyingProperties

    Element QualifyingProperties = newDoc.createElementNS(etsiNs, "etsi:QualifyingProperties");
    newDoc.appendChild(QualifyingProperties);

    QualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:etsi", etsiNs);

    // Must match the Id given to the signature in process.
    QualifyingProperties.setAttribute("Target", "#HS_signature");

    // build SignedProperties
    Element SignedProperties = newDoc.createElementNS(etsiNs, "etsi:SignedProperties");
    // Must match the "#etsi-signedproperties-1-1" reference created in addETSIElements.
    SignedProperties.setAttribute("Id", "etsi-signedproperties-1-1");
    QualifyingProperties.appendChild(SignedProperties);

    // SignedSignatureProperties

    Element SignedSignatureProperties = newDoc.createElementNS(etsiNs, "etsi:SignedSignatureProperties");
    SignedProperties.appendChild(SignedSignatureProperties);

    Element SigningTime = newDoc.createElementNS(etsiNs, "etsi:SigningTime");
    SignedSignatureProperties.appendChild(SigningTime);

    // The time is written in GMT with a literal Z and no fraction, e.g. 14:30:05 at UTC+1 becomes
    // "T13:30:05Z".
    SimpleDateFormat bkartSigningTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    bkartSigningTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    SigningTime.appendChild(newDoc.createTextNode(bkartSigningTimeFormat.format(signingTime)));

    // build SigningCertificate
    Element SigningCertificate = newDoc.createElementNS(etsiNs, "etsi:SigningCertificate");
    SignedSignatureProperties.appendChild(SigningCertificate);

    // build signing certificate entry
    {
      Element etsiCert = newDoc.createElementNS(etsiNs, "etsi:Cert");
      SigningCertificate.appendChild(etsiCert);
      // CertDigest
      Element etsiCertDigest = newDoc.createElementNS(etsiNs, "etsi:CertDigest");
      etsiCert.appendChild(etsiCertDigest);
      // DigestMethod
      Element etsiDigestMethodCert = newDoc.createElementNS(
          "http://www.w3.org/2000/09/xmldsig#", "dsig:DigestMethod");
      etsiCertDigest.appendChild(etsiDigestMethodCert);
      etsiDigestMethodCert.setAttribute("Algorithm", MyDigestAlgorithmImpl.getInstance(iHashAlg)
          .getURI().toString());

      // DigestValue
      Element etsiCertDigestValue = newDoc.createElementNS(
          "http://www.w3.org/2000/09/xmldsig#", "dsig:DigestValue");
      etsiCertDigest.appendChild(etsiCertDigestValue);

      // digest it!
      byte[] sucvd = null;
      try {
        // The digest covers the DER encoding of the certificate with the card's hash algorithm,
        // the same one named in DigestMethod above.
        sucvd = Hash.hash(c.getEncoded(), iHashAlg);
      } catch (at.obviTor.util.jni.CardAdminException e) {
        log.write("class SL_CXSR_11: createEtsiXML: error during hash:" + e.getErrorCode(),
            0);
        throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
            .getCardErrorCode(e.getErrorCode(), getProtocolVersion()),
            at.obviTor.exceptions.ErrorCodes.getCardErrorMsg(e.getErrorCode()), rb
                .getString("SCardMSG_270")));
      }

      etsiCertDigestValue.appendChild(newDoc.createTextNode(new String(Utils.base64Encode(sucvd))));

      // issuer Serial etc.
      Element etsiIssuerSerial = newDoc.createElementNS(etsiNs, "etsi:IssuerSerial");
      etsiCert.appendChild(etsiIssuerSerial);
      Element etsiX509IssuerName = newDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
          "dsig:X509IssuerName");
      etsiIssuerSerial.appendChild(etsiX509IssuerName);
      etsiX509IssuerName.appendChild(newDoc.createTextNode(c.getIssuerDN().getName()));

      Element etsiX509SerialNumber = newDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
          "dsig:X509SerialNumber");
      etsiIssuerSerial.appendChild(etsiX509SerialNumber);
      // BigInteger.toString gives decimal, so serial 0x1F is written "31".
      etsiX509SerialNumber.appendChild(newDoc.createTextNode(c.getSerialNumber().toString()));
    }

    Element SignaturePolicyIdentifier = newDoc.createElementNS(etsiNs,
        "etsi:SignaturePolicyIdentifier");
    SignedSignatureProperties.appendChild(SignaturePolicyIdentifier);

    Element SignaturePolicyImplied = newDoc.createElementNS(etsiNs,
        "etsi:SignaturePolicyImplied");
    SignaturePolicyIdentifier.appendChild(SignaturePolicyImplied);

    Element SignedDataObjectProperties = newDoc.createElementNS(etsiNs,
        "etsi:SignedDataObjectProperties");
    SignedProperties.appendChild(SignedDataObjectProperties);

    // iterate over all DataObjectInfos
    for (int i = 0; i < doi.length; i++) {
      // One DataObjectFormat per DataObjectInfo, in request order.
      Element DataObjectFormat = newDoc.createElementNS(etsiNs, "etsi:DataObjectFormat");
      SignedDataObjectProperties.appendChild(DataObjectFormat);

      // add Reference to ObjectReference attribute of DataObjectFormat Element
      if (doi[i].getReferenceID() != null) {
        // ObjectReference is written only when process stored a reference Id for this object.
        DataObjectFormat.setAttribute("ObjectReference", "#" + doi[i].getReferenceID());
      }

      // add Mimetype to generated XML
      Element MimeType = newDoc.createElementNS(etsiNs, "etsi:MimeType");
      DataObjectFormat.appendChild(MimeType);

      // get Mimetype from Value
      String sMimeType = doi[i].transformsInfo.finalDataMetaInfo.getMimeType();

      // Set only when process converted the content from the declared charset.
      if (doi[i].getETSICharset()) {
        // but wait there is more information - the character encoding of the dataset...
        sMimeType += ";charset=" + doi[i].transformsInfo.finalDataMetaInfo.getCharset();
      }

      MimeType.appendChild(newDoc.createTextNode(sMimeType));
    }

    return (newDoc.getDocumentElement());

  } // function createEtsiXML

  /**
   * private function which creates the response document
   * 
   * @param document
   *          reference to document to process SignatureObject
   * @return serialized response document
   * @exception Exception
   *              during processing
   */
  private byte[] createResponse(org.w3c.dom.Document document) throws Exception {
    log.write("class SL_CXSR_11: createResponse: start", 2);

    DocumentImpl newDoc = new DocumentImpl();

    String sURI = getProtocolVersion() == 2 ? "http://www.buergerkarte.at/namespaces/securitylayer/20020831#"
        : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

    // create CreateXMLSignatureResponse-element
    Element e = newDoc.createElementNS(sURI, (getProtocolVersion() == 2 ? "sl11"
        : "sl12")
        + ":CreateXMLSignatureResponse");

    // create new Attribute for sl for CreateXMLSignatureResponse element
    Attr attrib = newDoc.createAttributeNS("http://www.w3.org/2000/xmlns/",
        "xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"));
    attrib.setNodeValue(sURI);

    // The prefix is declared as an explicit attribute so the serialized response binds it.
    e.setAttributeNode(attrib);

    newDoc.appendChild(e);

    // append the signature document to CreateXMLSignatureResponse
    log.write("class SL_CXSR_11: createResponse: no enveloping specified",
        2);
    // The whole signature document is deep-imported as the only child of the response element.
    e.appendChild((Element) newDoc.importNode(document.getDocumentElement(), true));

    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    (new DOMUtilsImpl()).serializeDocument(newDoc, bos);

    log.write("class SL_CXSR_11: createResponse: end", 2);

    return (bos.toByteArray());

  } //

  /**
   * appends available DataObjectInfo from DOM - type nodelist to array
   * 
   * @param nl
   *          Nodelist with DataObjectInfo-elements
   * @exception Exception
   *              during processing
   * @return array with DataObjectInfo_11 - objects
   */
  private DataObjectInfo_11[] getDataObjectInfos(NodeList nl) throws Exception {
    log.write("class SL_CXSR_11: getDataObjectInfos: start", 2);

    // An empty node list yields an empty array, and validate does not reject it.
    DataObjectInfo_11[] dataObjectInfos = new DataObjectInfo_11[nl.getLength()];

    for (int i = 0; i < nl.getLength(); ++i) {
      // create for every dataobjectinfo-node an instance
      dataObjectInfos[i] = new DataObjectInfo_11((Element) nl.item(i), getProtocolVersion());
    }

    log.write("class SL_CXSR_11: getDataObjectInfos: end", 2);

    return (dataObjectInfos);

  } // function

  /**
   * Append Transform to reference
   * 
   * @param reference
   *          SignerReference
   * @param dataObject
   *          with transforms
   * @return last appended transform
   * @exception SigClientException
   *              when errors occur
   * @exception Exception
   *              during processing
   */
  private iaik.ixsil.algorithms.Transform addTransforms(SignerReference reference,
      DataObjectInfo_11 dataObject) throws SigClientException, Exception {

    // init Transform
    iaik.ixsil.algorithms.Transform resultTransform = null;

    // instance-variable for counting XMLDSIG-transformations
    int iCountOfXMLDSIGTransforms = reference.getTransformsNumber();

    // Transforms
    Transform_10[] transforms = dataObject.transformsInfo.transforms.transform;

    // Algorithm URIs are compared ignoring case, and unknown ones are skipped without error. Each
    // known transform is inserted at the current end: after the filter and Base64 decode of an
    // enveloped object, the first one goes to index 2.
    for (int iTransform = 0; iTransform < transforms.length; ++iTransform) {
      if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/TR/1999/REC-xslt-19991116")) {

        // get Transformation-Element
        Element eStyleSheet = transforms[iTransform].eTransformation;

        // An XSLT transform without a stylesheet element adds nothing.
        if (eStyleSheet != null) {

          // create now transform-xslt
          byte[] btStyleSheetData = XMLUtils.docToByteArray(eStyleSheet, false);

          // Vector with result-data see ParseStylesheet.java
          Vector vStylesheet = null;
          try {
            vStylesheet = ParseStylesheet.resolve(btStyleSheetData, this.resolver);

            if (vStylesheet != null) {
              // store additional stylesheet to hashtable of external
              // stylesheets
              log.write("class SL_CXSR_11: process: Includes " + "available",
                  2);

              // hExternalStylesheets is shared by all data objects, so the first stylesheet seen
              // for a URI is kept and later ones with the same URI are ignored.
              for (int ii = 0; ii < vStylesheet.size(); ++ii) {
                // resolve
                XSLData xslData = (XSLData) vStylesheet.elementAt(ii);

                // check for element existing in hashtable
                if (!hExternalStylesheets.containsKey(xslData.sURI)) {
                  // not available - add
                  hExternalStylesheets.put(xslData.sURI, vStylesheet.elementAt(ii));
                }
              }
            }

          } catch (Exception ex) {
            // error handling
            log.write("class SL_CXSR_11: process: styleSheet Exception:" + ex.getMessage(),
                0);
            throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
                .get_ERR_NET_CANNOT_RESOLV_STYLESHEET(getProtocolVersion()),
                "cannot resolve stylesheet, stylesheet invalid, error:" + ex.getMessage(), rb
                    .getString("SLMsg_220")));
          }

          // insert transform
          log.write("class SL_CXSR_11: process: insert stylesheet transform",
              2);

          iaik.ixsil.algorithms.TransformImplXSLT transXSLT = new iaik.ixsil.algorithms.TransformImplXSLT();
          transXSLT.setStyleSheet(eStyleSheet, null);

          // create local StyleSheetResolver instance
          StyleSheetResolver resolver = new StyleSheetResolver(0);

          // set main stylesheet
          resolver.setMainStylesheet(btStyleSheetData);

          // set include
          resolver.setIncludes(vStylesheet);

          // This local resolver shadows the field. It serves the main stylesheet and the includes
          // resolved above when the XSLT runs.
          transXSLT.setURIResolver(resolver);
          reference.insertTransformAt(transXSLT, iCountOfXMLDSIGTransforms);

          // append internal transform
          resultTransform = transXSLT;

          // increment count of XMLDSIG-transformations
          ++iCountOfXMLDSIGTransforms;
        }

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
        // insert transform
        iaik.ixsil.algorithms.TransformImplCanonicalXML transCanonXML = new iaik.ixsil.algorithms.TransformImplCanonicalXML();

        reference.insertTransformAt(transCanonXML, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transCanonXML;

        // increment XMLDSIG_Transform_Count
        iCountOfXMLDSIGTransforms++;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
        // insert transform
        iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments transCanonXML = new iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments();

        reference.insertTransformAt(transCanonXML, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transCanonXML;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
        // insert transform
        iaik.ixsil.algorithms.TransformImplEnvelopedSignature transEnvelopedSignature = new iaik.ixsil.algorithms.TransformImplEnvelopedSignature();
        reference.insertTransformAt(transEnvelopedSignature, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transEnvelopedSignature;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/2000/09/xmldsig#base64")) {
        // insert transform
        iaik.ixsil.algorithms.TransformImplBase64Decode transBase64Decode = new iaik.ixsil.algorithms.TransformImplBase64Decode();
        reference.insertTransformAt(transBase64Decode, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transBase64Decode;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/2002/06/xmldsig-filter2")) {

        // filter operation: 0 = intersect, 1 = subtract, 2 = union
        int iFilter = 0;

        // variable for value of attribute Filter
        String sOperationAttr = transforms[iTransform].eTransformation.getAttribute("Filter");

        // A missing or unrecognized Filter value keeps 0, i.e. intersect.
        if (sOperationAttr.equals("intersect")) {
          iFilter = 0;
        } else if (sOperationAttr.equals("subtract")) {
          iFilter = 1;
        } else if (sOperationAttr.equals("union")) {
          iFilter = 2;
        }

        // instance of TransformImplXPath2
        TransformImplXPath2 transXPath = new TransformImplXPath2();

        String sXPath = transforms[iTransform].sTransformation;

        NamespaceDeclarations[] namespaceDeclarations = transforms[iTransform]
            .getNamespaceDecls();

        // The prefixes from the request are mapped to their namespace URIs for the filter.
        HashMap hashMap = new HashMap();
        if (namespaceDeclarations != null) {
          for (int iNSIndex = 0; iNSIndex < namespaceDeclarations.length; ++iNSIndex) {
            hashMap.put(namespaceDeclarations[iNSIndex].sPrefix,
                new iaik.ixsil.util.URI(namespaceDeclarations[iNSIndex].sNamespace));
          }
        }

        transXPath.addXPathFilter(sXPath, iFilter, hashMap);

        reference.insertTransformAt(transXPath, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transXPath;

        // increment count of XMLDSIG- Transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/TR/1999/REC-xpath-19991116")) {

        // get Xpath-Transformation-Element
        Element eXPath = transforms[iTransform].eTransformation;

        // instance of TransformImplXPath
        iaik.ixsil.algorithms.TransformImplXPath transXPath = new iaik.ixsil.algorithms.TransformImplXPath();

        String sXPath = transforms[iTransform].sTransformation;

        NamespaceDeclarations[] namespaceDeclarations = transforms[iTransform]
            .getNamespaceDecls();

        if (namespaceDeclarations != null) {
          for (int iNSIndex = 0; iNSIndex < namespaceDeclarations.length; ++iNSIndex) {
            transXPath.addNSDeclaration(namespaceDeclarations[iNSIndex].sPrefix,
                new iaik.ixsil.util.URI(namespaceDeclarations[iNSIndex].sNamespace));
          }
        }

        transXPath.setXPath(sXPath);
        reference.insertTransformAt(transXPath, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transXPath;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/2001/10/xml-exc-c14n#")) {
        // instance of TransformImplExclusiveCanonicalXML
        iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML transExclCanonicalizeXML = new iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML();

        Element eInclusiveNamespaces = transforms[iTransform].eTransformation;

        // If the parameter element cannot be applied, the text of the transform is used as the
        // list of inclusive prefixes.
        try {
          transExclCanonicalizeXML.setParameters(eInclusiveNamespaces);

        } catch (Exception ex) {
          // fall back to the inclusive namespace prefixes given as text
          String sValue = transforms[iTransform].sTransformation;
          transExclCanonicalizeXML.setInclusiveNamespacePrefixes(sValue);
        }

        reference.insertTransformAt(transExclCanonicalizeXML, iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transExclCanonicalizeXML;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      } else if (transforms[iTransform].getAlgorithm().equalsIgnoreCase(
          "http://www.w3.org/2001/10/xml-exc-c14n#" + "WithComments")) {
        // instance of TransformImplExclusiveCanonicalXMLWithComments
        iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXMLWithComments
            transExclCanonicalizeXMLWithComments = new iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXMLWithComments();

        Element eInclusiveNamespaces = transforms[iTransform].eTransformation;

        try {
          transExclCanonicalizeXMLWithComments.setParameters(eInclusiveNamespaces);

        } catch (Exception ex) {
          // fall back to the inclusive namespace prefixes given as text
          String sValue = transforms[iTransform].sTransformation;
          transExclCanonicalizeXMLWithComments.setInclusiveNamespacePrefixes(sValue);
        }

        reference.insertTransformAt(transExclCanonicalizeXMLWithComments,
            iCountOfXMLDSIGTransforms);

        // append internal transform
        resultTransform = transExclCanonicalizeXMLWithComments;

        // increment count of XMLDSIG-transformations
        ++iCountOfXMLDSIGTransforms;

      }
    }

    return (resultTransform);

  } // function addTransforms

  /**
   * add reference for stylesheet
   * 
   * @exception Exception
   *              during processing
   */
  private void addStylesheetManifest() throws Exception {
    // Without collected stylesheets there is no manifest object and no "#Manifest" reference.
    if (hExternalStylesheets.size() > 0) {
      byte[] btStylesheet = null;

      // enumberate Hashtable
      Enumeration enumIncludeStylesheets = hExternalStylesheets.elements();

      // Hashtable enumeration order is not defined, so the order of the manifest references may
      // differ between runs.
      while (enumIncludeStylesheets.hasMoreElements()) {
        // indicate adding reference to manifest
        log.write("class SL_CXSR_11: process: add reference for stylesheet - "
            + "include", 2);

        // get stylesheet
        XSLData xslData = (XSLData) enumIncludeStylesheets.nextElement();

        // create reference
        SignerReference manifestReference = manifest.createReference();
        manifestReference.setURI(new iaik.ixsil.util.URI(xslData.sURI));

        // set stylesheet/content to reference
        btStylesheet = xslData.btContent;

        // The digest is taken over the stylesheet bytes kept while resolving, not over a new fetch
        // of the URI.
        manifestReference.setExplicitData(new ByteArrayInputStream(btStylesheet), false);

        // include digest-method
        manifestReference.setDigestAlgorithm(MyDigestAlgorithmImpl
            .getInstance(iHashAlg));

        // append reference to manifest
        manifest.addReference(manifestReference);
      }

      // compute digest-values
      log.write("class SL_CXSR_11: process: compute digest for manifest",
          2);
      // The digests are computed before the manifest becomes a ds:Object, because the "#Manifest"
      // reference in SignedInfo covers the manifest including these values.
      manifest.computeDigestValues();

      // create object and append to signature
      iaik.ixsil.core.Object signatureObject = signature.createObject(manifest);
      signature.addObject(signatureObject);

      // reference to signedinfo
      SignerReference signedInfoReference = signedInfo.createReference();
      signedInfoReference.setURI(new iaik.ixsil.util.URI("#Manifest"));
      signedInfoReference.setType(new iaik.ixsil.util.URI(
          "http://www.buergerkarte.at/specifications/"
              + "Security-Layer/20020225#SignatureManifest"));
      signedInfoReference.setDigestAlgorithm(MyDigestAlgorithmImpl
          .getInstance(iHashAlg));

      // append to signedinfo
      signedInfo.addReference(signedInfoReference);

    }

  }

  /**
   * add elements to signedinfo
   * 
   * @param createDate
   *          date of createdate
   * @exception Exception
   *              during processing
   */
  private void addETSIElements(Date createDate) throws Exception {
    // create now ETSI/BKArt - Elements and add to signedinfo
    log.write("class SL_CXSR_11: process: create ETSI - elements",
        2);

    SignerReference etsiReference = signedInfo.createReference();
    etsiReference.setDigestAlgorithm(MyDigestAlgorithmImpl.getInstance(iHashAlg));
    etsiReference.setURI(new iaik.ixsil.util.URI("#etsi-signedproperties-1-1"));
    etsiReference.setType(new iaik.ixsil.util.URI("http://uri.etsi.org/01903#SignedProperties"));
    signedInfo.addReference(etsiReference);

    // create ObjectElement
    iaik.ixsil.core.Object etsiObject = signature.createObject(createEtsiXML(cert,
        dataObjectInfos_11, createDate));

    // append to signatureElement
    signature.addObject(etsiObject);

    log.write("class SL_CXSR_11: process: ETSI - elements created",
        2);

    // end ETSI / BKArt - elements

  }

  /**
   * add references for secure Image
   * 
   * @exception SigClientException
   *              when errors occur
   * @exception Exception
   *              during processing
   */
  private void addImageReferences() throws SigClientException, Exception {
    // references for secure images

    // init resultcontainer for all containers - over all data-objects
    SecureImageContainer slic = null;

    // has secure Images
    for (int i = 0; i < dataObjectInfos_11.length; i++) {
      // resolve mimetype
      String sMimeType = dataObjectInfos_11[i].transformsInfo.finalDataMetaInfo
          .getMimeType();

      // Only HTML and XHTML are scanned. Content index i in the DataContainer matches data object
      // i because both are filled in the same loop.
      if (sMimeType.equalsIgnoreCase("text/html") || sMimeType.equalsIgnoreCase("application/xhtml+xml")) {

        try {
          // get HTML/XHTML - parser
          SecureHTMLProcessor shp = new SecureHTMLProcessor(new String(dataContainer.getContent(i), "UTF-8"));

          // analyse HTML
          shp.analyseHTML();

          if (shp.containsImages()) {
            // there are images - get container and resolve against the keybox
            SecureImageContainer sic = shp.getSecureImageContainer();

            // resolve
            ImgTag.setResolver(resolver);
            sic.resolveImages();

            // create references..
            for (Enumeration en = sic.getImages(); en.hasMoreElements();) {
              // get ImgTag
              ImgTag imgTag = (ImgTag) en.nextElement();

              // An image already referenced, whether by another document or by a data object
              // reference with the same URI, gets no second reference. Its type, if it has one,
              // instead gains this index, e.g. "...InstanceDocRef=0" becomes "...InstanceDocRef=0,2".
              SignerReference reference = isReferenceAvailable(imgTag.getImgSource());

              if (reference == null) {
                // not available, so create signerReference
                reference = signedInfo.createReference();

                reference.setURI(new iaik.ixsil.util.URI(imgTag.getImgSource()));
                reference.setType(new iaik.ixsil.util.URI(
                    "http://www.buergerkarte.at/specifications/" +
                    		"Security-Layer/20031031?Name=SignedImage&InstanceDocRef="
                        + i));

                // image data to digest
                byte[] data = imgTag.getImage();
                reference.setExplicitData(new ByteArrayInputStream(data), false);

                reference.setDigestAlgorithm(MyDigestAlgorithmImpl.getInstance(iHashAlg));

                // append to signedinfo
                signedInfo.addReference(reference);
              } else if (reference.getType() != null) {
                // already referenced - append index of this data object to type
                String sType = reference.getType() + "," + i;
                reference.setType(new iaik.ixsil.util.URI(sType));
              }
            }

            // create result container on first use
            if (slic == null) {
              slic = new SecureImageContainer();
            }

            // add container
            slic.addContainer(sic);
          }

        } catch (UnknownImageFormatException ex_UIFE) {
          log.write("class SL_CXSR_11: process: analyseHTML Exception:" + ex_UIFE.getMessage(),
              0);
          throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
              .get_ERR_REQUEST_SECURE_CONTENT_INVALID(getProtocolVersion()),
              "secure content invalid, unsupported Image-Extension:" + ex_UIFE.getMessage(), rb
                  .getString("SLMsg_230")));

        } catch (iaik.ixsil.exceptions.ExternalReferenceResolverException ex_ERRE) {
          log.write("class SL_CXSR_11: process: resolveImages Exception:" + ex_ERRE.getMessage(),
              0);
          throw (new at.obviTor.exceptions.SigClientException(at.obviTor.exceptions.ErrorCodes
              .get_ERR_NET_CANNOT_RESOLV(getProtocolVersion()), "cannot resolve image, Exception:"
              + ex_ERRE.getMessage(), rb.getString("SLMsg_240")));
        }
      }

    } // end for

    // pass over result
    viewer.setSecureImageContainer(slic);

  } // private function addImageReferences()

  /**
   * check whether reference in signedInfo is available
   * 
   * @param uri
   *          with reference
   * @return null if current URI is not available, otherwise reference
   */
  private SignerReference isReferenceAvailable(String uri) {

    // init result
    SignerReference result = null;

    // Searches every reference in SignedInfo by exact string comparison of the URI and returns the
    // first match.
    SignerReference[] signerReferences = signedInfo.getSignerReferences();

    for (int i = 0; i < signerReferences.length; i++) {
      if (signerReferences[i].getURI().equals(uri)) {
        result = signerReferences[i];
        break;
      }
    }

    return result;
  }

} // end-class SL_CXSR_11
