/*
 * Signs a PDF document carried in a CreateCMSSignatureRequest with the card. validate() reads the
 * keybox identifier and the data object from the request XML. process() then uses the card opened
 * in the constructor to select the signature application, read its certificate and hash algorithm,
 * and produce the signature. PDFCrypto prepares the data to be signed, a Callback has the card
 * sign it either behind the secure viewer or without it, and PDFCrypto embeds the returned
 * signature. validate() must run before process(), because process() reads the sKeybox and
 * dataObject fields that validate() fills. The signed PDF goes back Base64 encoded in the
 * response, and the card instance is released when process() ends, whatever the outcome.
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
import at.obviTor.secsign.pdf.PDFCrypto;
import at.obviTor.secsign.pdf.PDFSignatureIcon;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;

import iaik.asn1.structures.AlgorithmID;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Verarbeitung von CreateCMSSignatureRequest für PDF-Dokumente.
 */
public class SL_CCSR_11_PDF extends XMLRequest
{
   /**
    * Name of the SL-Request.
    */
   public static final String SL_REQUEST = "SL_CCSR_11_PDF";

   /**
    * Filled by validate() from the request's DataObject element; process() reads its content and
    * meta information from it, so it stays null until validate() succeeds.
    */
   private DataObject_CCSR_11 dataObject = null;
   /**
    * Text of the KeyboxIdentifier element, set in validate() and used in process() to look up the
    * signature application of the card's token.
    */
   private String sKeybox = null;
   private String sDescription = null;
   /**
    * Request document searched by validate(), with the namespace prefix chosen by the protocol
    * version.
    */
   private Document request;
   /**
    * Created against the parent window in the constructor; process() gives it the callback,
    * displays the content through it and then reads its sFilename.
    */
   private Viewer viewer;
   private Log log;
   private Splash splashWindow;
   /**
    * Obtained in the constructor and released in the finally block of process().
    */
   private Card card;
   /**
    * Set in process() from the card before the algorithm choice, and also passed to PDFCrypto and
    * the Callback so that all three use the same hash.
    */
   private int iHashAlg;
   /**
    * Signature application for sKeybox from the token configuration; it supplies the AID to
    * select, the certificate object, and whether the secure viewer is used.
    */
   private SignatureApplication sigapp;

   /**
    * Localized texts for every user-facing error message in this class.
    */
   private ResourceBundle rb;
   /**
    * Never assigned anywhere in this class, so preparePDFDetached always receives false.
    */
   private boolean bAuftragAT = false;

   /**
    * Constructor for a new CreateCMSSignature request.
    * @param request the request document
    * @param splashWindow the splash window
    */
   public SL_CCSR_11_PDF(Document request, Splash splashWindow) throws SigClientException
   {
      this.log = Log.getInstance();
      log.write("class SL_CCSR_11_PDF: constructor:", 2);
      this.request = request;
      this.splashWindow = splashWindow;

      // The bundle is loaded before the card lookup because both error branches of the catch below
      // need it for their user messages.
      this.rb = LangRes.getInstance().getBundle();
      GlobalContext ctx = GlobalContext.getInstance();
      // The viewer is created here but used only on the secure-viewer path of process().
      this.viewer = new Viewer(ctx.getParentWindow());

      try
      {
         // Card.getInstance can fail with a CardAdminException, and the error code of that
         // exception decides which SigClientException is thrown.
         this.card = Card.getInstance(ctx.getParentWindow());
      }
      catch (CardAdminException cae)
      {
         // Only -2147483640 maps to the crypto-operation-failed code with SLMsg_140; every other
         // code becomes an unexpected card error with SLMsg_130. The card's own error code is
         // logged but not passed on.
         int iError = cae.getErrorCode();
         this.log.write("class SL_CCSR_11_PDF: process: constructor, error:" +  iError, 0);

         String sMsg = "";

         // no suitable card found
         if (iError == -2147483640)
         {
            sMsg = "Es wurde keine geeignete Karte gefunden.";
            throw new SigClientException(ErrorCodes.get_ERR_CARD_CRYPTO_OPERATION_FAILED(super.getProtocolVersion()),
               "an error occured during card.getInstance, Exception:" + cae.getMessage(),
               rb.getString("SLMsg_140"));
         }
         else
         {
            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(super.getProtocolVersion()),
               "an error occured during card.getInstance, Exception:" + cae.getMessage(),
               rb.getString("SLMsg_130"));
         }
      }
   }

   /**
    * Validates the given request.
    * @exception SigClientException if an error occurs.
    */
   @Override
   public void validate() throws SigClientException
   {
      try
      {
         this.log.write("class SL_CCSR_11_PDF: validate: read CreateCMSSignatureRequest", 2);
         // Protocol version 2 uses the sl10 prefix, and every other version uses sl12; the same
         // choice is repeated for each lookup below.
         Element eRequest = XMLUtils.getElement("/", "CreateCMSSignatureRequest", this.request,
            super.getProtocolVersion() == 2 ? "sl10" : "sl12");

         this.log.write("class SL_CCSR_11_PDF: validate: read KeyboxIdentifier", 2);
         Element eKeyboxIdentifier = XMLUtils.getElement("//", "KeyboxIdentifier", this.request,
            super.getProtocolVersion() == 2 ? "sl10" : "sl12");
         this.log.write("class SL_CCSR_11_PDF: validate: get KeyboxIdentifier", 2);
         // Takes the value of the first child node, so a KeyboxIdentifier with no children makes
         // getFirstChild() return null, and the resulting NullPointerException is reported by the
         // generic catch as a request validation error.
         this.sKeybox = eKeyboxIdentifier.getFirstChild().getNodeValue();

         this.log.write("class SL_CCSR_11_PDF: validate: read DataObject", 2);
         Element eDataObject = XMLUtils.getElement("//", "DataObject", this.request,
            super.getProtocolVersion() == 2 ? "sl10" : "sl12");
         // Parsing the DataObject can throw UnsupportedContentTypeException or
         // Base64InvalidException, and each is mapped to its own error code by the catches below.
         this.dataObject = new DataObject_CCSR_11(eDataObject, super.getProtocolVersion());
         this.log.write("class SL_CCSR_11_PDF: validate: end", 2);
      }
      catch (UnsupportedContentTypeException ucte)
      {
         this.log.write("class SL_CCSR_11_PDF: validate: UnsupportedContentTypeException:" + ucte.getMessage(), 0);
         throw new SigClientException(ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(super.getProtocolVersion()), ucte.getMessage(), rb.getString("SLMsg_70"));
      }
      catch (Base64InvalidException b64ie)
      {
         this.log.write("class SL_CCSR_11_PDF: validate: Base64InvalidException:" + b64ie.getMessage(), 0);
         throw new SigClientException(ErrorCodes.get_ERR_REQUEST_BASE64_INVALID(super.getProtocolVersion()), b64ie.getMessage(), rb.getString("SLMsg_110"));
      }
      catch (Exception e)
      {
         // Any other failure becomes a signature validation error, and its user message appends
         // the exception text to SLMsg_120.
         this.log.write("class SL_CCSR_11_PDF: validate: Exception:" + e.getMessage(), 0);
         throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(super.getProtocolVersion()),
            "an error occured during reading the request parameters, error:" + e.getMessage(),
            rb.getString("SLMsg_120") + e.getMessage());
      }
   }

   /**
    * Processes the request: signs the PDF document with the card
    * and saves the signed document if the viewer supplied a file name.
    * @return the response to send.
    * @exception SigClientException if an error occurs.
    */
   @Override
   public Response process() throws SigClientException
   {
      this.log.write("class SL_CCSR_11_PDF: process: start", 2);
      byte[] btCertData = null;
      byte[] btSignature = null;
      X509Certificate x509Certifikat = null;

      // Holds the status of card and viewer calls; a non-zero value is turned into an exception
      // immediately.
      int iSC = 0;

      try
      {
         this.log.write("class SL_CCSR_11_PDF: process: read certificate", 2);

         try
         {
            this.log.write("class SL_CCSR_11_PDF: process: before getATR", 2);
            // The hex text of the ATR, as produced by toHex(ATR, false), is the key into the token
            // configuration.
            byte [] ATR = this.card.getATR();
            this.log.write("class SL_CCSR_11_PDF: process: ATR:" + SCUtils.toHex(ATR, false), 2);

            Tokens allTokens = Tokens.getInstance();
            this.log.write("class SL_CCSR_11_PDF: process: configuration created", 2);
            Token token = allTokens.getToken(SCUtils.toHex(ATR, false));
            if (token == null)
            {
               this.log.write("class SL_CCSR_11_PDF: process: Token not found in configuration", 2);
               // Uses the same code the constructor treats as no suitable card, so the catch below
               // maps it to SCardMSG_100.
               throw new CardAdminException(-2147483640, "Card with ATR:" + SCUtils.toHex(ATR, false) + " not found in configuration");
            }
            this.log.write("class SL_CCSR_11_PDF: process: Token found in configuration", 2);

            this.sigapp = token.getSignatureApplication(this.sKeybox);
            if (this.sigapp == null)
            {
               this.log.write("class SL_CCSR_11_PDF: process: SignatureApplication not found in configuration", 2);
               // The catch below maps this code to SCardMSG_230.
               throw new CardAdminException(-2147090430, "Card does not support signature-application:" + this.sKeybox);
            }
            this.log.write("class SL_CCSR_11_PDF: process: SignatureApplication found in configuration", 2);

            // Selects the signature application by its hex AID; a non-zero status is rethrown with
            // that status as the error code.
            iSC = this.card.gotoApplication(SCUtils.fromHex(this.sigapp.getAID()));
            if (iSC != 0)
            {
               throw new CardAdminException(iSC, "cannot change to Application.");
            }
            this.log.write("class SL_CCSR_11_PDF: process: changed to SignatureApplication", 2);

            CardObject co = this.sigapp.getSignatureCertificate();

            // Reads the certificate file named by the certificate object's FID_KID, given in hex.
            btCertData = this.card.readCardFile(SCUtils.fromHex(co.getFID_KID()), 2000).getBytes();
            this.log.write("class SL_CCSR_11_PDF: process: after read SignatureCertificate", 2);
            if (co.getFID_KID().length() > 2) // nur wenn fid gegeben entsprechend wieder wechseln
            {
               // Example: a FID_KID of two characters such as 0C skips this block, while a
               // four-character value such as C000 causes the application to be selected again.
               iSC = this.card.gotoApplication(SCUtils.fromHex(this.sigapp.getAID()));
               if (iSC != 0)
               {
                  throw new CardAdminException(iSC, "cannot change to Application.");
               }
            }

            // Read only after the application selection is settled; the value drives the algorithm
            // choice below and is passed on to PDFCrypto and the Callback.
            this.iHashAlg = this.card.getHashAlg();
         }
         catch (CardAdminException ce)
         {
            // Turns the card error code into a localized user message, with SCardMSG_250 for codes
            // not listed; ErrorCodes maps the same code to the protocol error code and the
            // technical text.
            int iError = ce.getErrorCode();
            this.log.write("class SL_CCSR_11_PDF: process: read certificate, error:" + iError, 0);

            String sMsg = "";
            if ((iError & 0xFFFFFFFF) == -2147483644)
            {
               sMsg = rb.getString("SCardMSG_120");
            }
            else if ((iError & 0xFFFFFFFF) == -2147483640)
            {
               sMsg = rb.getString("SCardMSG_100");
            }
            else if ((iError & 0xFFFFFFFF) == -2147483642)
            {
               sMsg = rb.getString("SCardMSG_80");
            }
            else if ((iError & 0xFFFFFFFF) == -2147090430)
            {
               sMsg = rb.getString("SCardMSG_230");
            }
            else if ((iError & 0xFFFFFFFF) == -2147390846)
            {
               sMsg = rb.getString("SCardMSG_240");
            }
            else
            {
               sMsg = rb.getString("SCardMSG_250");
            }
            throw new SigClientException(ErrorCodes.getCardErrorCode(iError, super.getProtocolVersion()), ErrorCodes.getCardErrorMsg(iError), sMsg);
         }

         this.log.write("class SL_CCSR_11_PDF: process: get certificate", 2);
         try
         {
            // Any parse failure of the bytes read from the card is reported as an invalid card
            // certificate with SLMsg_20.
            x509Certifikat = new X509Certificate(btCertData);
         }
         catch (Exception e)
         {
            this.log.write("class SL_CCSR_11_PDF: process: get certificate, Exception:" + e.getMessage(), 0);
            throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(super.getProtocolVersion()),
                                         "card certificate invalid", rb.getString("SLMsg_20"));
         }

         MetaInfo_11 metaInfo = this.dataObject.metaInfo;

         this.log.write("class SL_CCSR_11_PDF: process: check content", 2);
         byte[] btContent;
         // Inline content is used as it is. Otherwise the reference is resolved through
         // BDCExternalReferenceResolverImpl and read fully into memory, and any failure there is
         // reported as a network resolve error.
         if (this.dataObject.content.hasContent())
         {
            this.log.write("class SL_CCSR_11_PDF: process: content available", 2);
            btContent = this.dataObject.content.getByteContent();
         }
         else
         {
            try
            {
               this.log.write("class SL_CCSR_11_PDF: process: content extern", 2);
               BDCExternalReferenceResolverImpl erri = new BDCExternalReferenceResolverImpl(new URI("http://base"));
               this.log.write("class SL_CCSR_11_PDF: process: resolve data", 2);
               btContent = Utils.readFromInputStream(erri.resolve(new URI(this.dataObject.content.getReference())));
            }
            catch (Exception innere3)
            {
               this.log.write("class SL_CCSR_11_PDF: process: content Exception:" + innere3.getMessage(), 0);
               throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(super.getProtocolVersion()),
                  "cannot resolv data for signature, error:" + innere3.getMessage(),
                  rb.getString("SLMsg_100"));
            }
         }

         String sFilename = "";
         // The reference is parsed even for inline content, so a null or malformed reference
         // throws here and ends up in the outer catch as an unknown signature error.
         java.net.URI uri = new java.net.URI(this.dataObject.content.getReference());
         // For a reference starting with file, only the path is shown, so file:/tmp/a.pdf becomes
         // /tmp/a.pdf; any other reference is shown in full.
         if (uri.toString().startsWith("file"))
         {
            sFilename = uri.getPath();
         }
         else
         {
            sFilename = uri.toString();
         }
         // Builds the text shown in the viewer by placing the file name between two localized
         // fragments, encoded as UTF-8.
         byte[] btTemp = (rb.getString("SL_CCSR_11_PDF_10") + sFilename + rb.getString("SL_CCSR_11_PDF_20")).getBytes("UTF-8");

         AlgorithmID signAlg = null;
         AlgorithmID digestAlg = null;
         // Records the key type so that the signature can be converted after signing. Example: an
         // EC key with iHashAlg 2 gives ecdsa-with-SHA256 with SHA-256.
         boolean  bECDSA = false;
         // hash algorithm of the card: 2 = SHA-256, 3 = RIPEMD-160, otherwise SHA-1
         if (x509Certifikat.getPublicKey() instanceof ECDSAPublicKey)
         {
            bECDSA = true;
            if (this.iHashAlg == 2)
            {
               signAlg  = new AlgorithmID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "ecdsa_With_SHA256");
               digestAlg = AlgorithmID.sha256;
            }
            else  if (this.iHashAlg == 3)
            {
               signAlg  = new AlgorithmID("0.4.0.127.0.7.1.1.4.1.6", "ecdsa-with-RIPEMD160", "ecdsa_With_RIPEMD160");
               digestAlg = AlgorithmID.ripeMd160;
            }
            else
            {
               signAlg = AlgorithmID.ecdsa_With_SHA1;
               digestAlg = AlgorithmID.sha1;
            }
         }
         else
         {
            // RSA keys follow the same hash choice; for example, iHashAlg 5 falls to the last
            // branch and gives sha1WithRSAEncryption with SHA-1.
            if (this.iHashAlg == 2)
            {
               signAlg = AlgorithmID.sha256WithRSAEncryption;
               digestAlg = AlgorithmID.sha256;
            }
            else  if (this.iHashAlg == 3)
            {
               signAlg = AlgorithmID.rsaSignatureWithRipemd160;
               digestAlg = AlgorithmID.ripeMd160;
            }
            else
            {
               signAlg = AlgorithmID.sha1WithRSAEncryption;
               digestAlg = AlgorithmID.sha1;
            }
         }

         // Failing to load the configuration is not fatal: the icon then comes from the default
         // PDFSignatureIcon constructor, and bCreateIcon stays false.
         ObviTorConf obviTorConf = null;
         try 
         {
            obviTorConf = ObviTorConf.getInstance();
         }
         catch (Exception e)
         {
            obviTorConf = null;
         }

         PDFSignatureIcon psi = null;
         boolean bCreateIcon = false;
         // With a configuration present, its visibility flag, position, size and image path define
         // the signature icon.
         if (obviTorConf != null)
         {
            bCreateIcon = obviTorConf.isPDFIconVisible();
           
            psi = new PDFSignatureIcon(obviTorConf.getPDFPosX(),
                                       obviTorConf.getPDFPosY(),
                                       obviTorConf.getPDFIconWidth(),
                                       obviTorConf.getPDFIconHeight(),
                                       obviTorConf.getPDFIconPath());
         }
         else
         {
            psi = new PDFSignatureIcon();
         }
          
         PDFCrypto pdfCrypto = new PDFCrypto();
         // Prepares the PDF for a detached signature; the returned bytes go to the callback for
         // signing, and signPDFDetached is later called on this same pdfCrypto object to embed the
         // signature.
         byte[] btData = pdfCrypto.preparePDFDetached(bAuftragAT, x509Certifikat, this.iHashAlg, digestAlg, signAlg, btContent, bCreateIcon, psi, metaInfo.getDescription());

         this.log.write("class SL_CCSR_11_PDF: process: create certData", 2);
         // The subject DN and certificate data are shown to the user as the signer attribute in
         // the viewer.
         String sCertData = SCUtils.getCertData(x509Certifikat);
         String sSubject = SCUtils.getSubjectDN(x509Certifikat);
         Callback callback = null;
         String sFilename1 = "";
         try
         {
            GlobalContext ctx = GlobalContext.getInstance();
            // The callback carries the data, the signature application and the hash algorithm.
            // Either the viewer or process_without_viewer has the card sign through it, which
            // leaves a status in iResult and the signature in btSignature.
            callback = new Callback(ctx.getParentWindow());
            callback.setData(btData, this.sigapp);
            callback.setHashAlg(this.iHashAlg);
            // Defaults to true, so the viewer is used whenever sigapp is null; otherwise the
            // signature application decides.
            boolean certUseSecureViewer = true;
            if (this.sigapp != null)
            {
               certUseSecureViewer = this.sigapp.useSecureViewer();
            }
            if (certUseSecureViewer)
            {
               this.log.write("class SL_CCSR_11_PDF: process: viewer setCallback", 2);
               this.viewer.setCallback(callback);

               this.log.write("class SL_CCSR_11_PDF: process: collect signature attributes", 2);
               Vector attributes = new Vector();
               attributes.addElement(new SignatureAttribute(2, rb.getString("SLMsg_30"), sSubject, sCertData));

               this.log.write("class SL_CCSR_11_PDF: process: viewer display", 2);
               DataContainer container = new DataContainer();
               container.addDisplayData(btTemp, metaInfo.getMimeType(), btContent, this.dataObject.content.getReference());

               // A non-zero return from display is reported as a cancellation by the user with
               // SLMsg_40, and no signature is read.
               iSC = this.viewer.display(container, attributes, -1, super.getProtocolVersion());
               this.log.write("class SL_CCSR_11_PDF: process: viewer closed", 2);
               if (iSC != 0)
               {
                  this.log.write("class SL_CCSR_11_PDF: process: viewer canceled", 2);
                  throw new SigClientException(ErrorCodes.get_ERR_USER_VIEWER_CANCELED(super.getProtocolVersion()),
                     "secure viewer canceled by user",
                     rb.getString("SLMsg_40"));
               }
               // The file name chosen in the viewer, if any. On the path without the viewer it
               // stays empty, so the signed PDF is then not written to disk.
               sFilename1 = this.viewer.sFilename;
            }
            else
            {
               this.log.write("class SL_CCSR_11_PDF: process: signature without secure viewer", 2);
               callback.process_without_viewer();
            }
            this.log.write("class SL_CCSR_11_PDF: process: verify sign result", 2);
            // The signature status is checked on both paths, because a viewer that returns 0 does
            // not by itself mean the card signed successfully.
            if (callback.iResult != 0)
            {
               this.log.write("class SL_CCSR_11_PDF: process: sign, Error:" + callback.iResult, 0);
               int iError = callback.iResult;

               String sMsg = "";
               // The first three groups compare the code with its low byte masked off, so any of
               // the 256 codes in such a group matches; the last two need the exact code, and
               // anything else gets SLMsg_60.
               if ((iError & 0xFFFFFF00) == -2147352064)
               {
                  sMsg = rb.getString("SCardMSG_280");
               }
               else if ((iError & 0xFFFFFF00) == -2147351808)
               {
                  sMsg = rb.getString("SCardMSG_290");
               }
               else if ((iError & 0xFFFFFF00) == -2147352576)
               {
                  // low nibble holds the remaining retry counter
                  int iMRC = iError & 0x0f;
                  // Example: iError -2147352573 masks to -2147352576 and gives iMRC 3, so the
                  // message is SCardMSG_310, then 3, then SCardMSG_320; exactly -2147352576 gives
                  // iMRC 0 and SCardMSG_300.
                  if (iMRC == 0)
                  {
                     sMsg = rb.getString("SCardMSG_300");
                  }
                  else
                  {
                     sMsg = rb.getString("SCardMSG_310") + iMRC + rb.getString("SCardMSG_320");
                  }
               }
               else if ((iError & 0xFFFFFFFF) == -2147392768)
               {
                  sMsg = rb.getString("SCardMSG_70");
               }
               else if ((iError & 0xFFFFFFFF) == -2147483642)
               {
                  sMsg = rb.getString("SCardMSG_80");
               }
               else
               {
                  sMsg = rb.getString("SLMsg_60");
               }
               throw new SigClientException(ErrorCodes.getCardErrorCode(iError, super.getProtocolVersion()), ErrorCodes.getCardErrorMsg(iError), sMsg);
            }
         }
         catch (CardAdminException e2)
         {
            // Card exceptions raised while signing carry the generic SLMsg_60 user text instead of
            // the detailed mapping above.
            this.log.write("class SL_CCSR_11_PDF: process: error during sign:" + e2.getErrorCode(), 0);
            throw new SigClientException(ErrorCodes.getCardErrorCode(e2.getErrorCode(), super.getProtocolVersion()), ErrorCodes.getCardErrorMsg(e2.getErrorCode()), rb.getString("SLMsg_60"));
         }
         catch (ViewerValidationException vve)
         {
            // The viewer rejected the content it was asked to display, which is reported as
            // invalid secure content.
            this.log.write("class SL_CCSR_11_PDF: process: viewer validation exception, Exception:" + vve.getMessage(), 0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(super.getProtocolVersion()),
               "secure content invalid, error:" + vve.getMessage(),
               rb.getString("SLMsg_70"));
         }

         this.log.write("class SL_CCSR_11_PDF: process: get signature", 2);
         btSignature = callback.btSignature;
         // For ECDSA with any hash other than RIPEMD-160, a signature for which
         // SCUtils.isRowECDSASignature holds is converted with createIAIKSignatureFormat before it
         // is embedded; RIPEMD-160 signatures pass through unchanged.
         if (bECDSA)
         {
            if (this.iHashAlg != 3)
            {
               if (SCUtils.isRowECDSASignature(btSignature, (ECPublicKey)x509Certifikat.getPublicKey()))
               {
                  btSignature = SCUtils.createIAIKSignatureFormat(btSignature, (ECPublicKey)x509Certifikat.getPublicKey());
               }
            }
         }

         // Embeds the signature into the document prepared earlier, so btData now holds the signed
         // PDF instead of the data to be signed.
         btData = pdfCrypto.signPDFDetached(btSignature);

         this.log.write("class SL_CCSR_11_PDF: process: create response", 2);
         byte[] btResponse = null;

         // The signed PDF is placed Base64 encoded as the text of the CMSSignature element.
         btResponse = createResponse(new String(Utils.base64Encode(btData)));

         try
         {
            // The file is written only when the viewer supplied a name, and a write error fails
            // the whole request even though the response is already built.
            if (sFilename1.length() > 0)
            {
               OutputStream os = new FileOutputStream(sFilename1);
               try
               {
                  os.write(btData);
               }
               finally
               {
                  // Closing in finally releases the file even when the write fails.
                  os.close();
               }
            }
         }
         catch (Exception eo)
         {
            this.log.write("class SL_CCSR_11_PDF: process: error during saving the signature:" + eo.getMessage(), 0);
            throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(super.getProtocolVersion()),
               "error during saving the signature:" + eo.getMessage(),
               rb.getString("SLMsg_60") + ":" + eo.getMessage());
         }

         Response response = new Response();
         response.setResponse(btResponse);
         this.log.write("class SL_CCSR_11_PDF: process: finished", 2);
         return response;
      }
      catch (SigClientException sce)
      {
         // SigClientExceptions already carry their codes and are rethrown after logging; only
         // other exceptions are wrapped.
         this.log.write("class SL_CCSR_11_PDF: process: SigClientException:" + sce.getMessage(), 0);
         throw sce;
      }
      catch (Exception e)
      {
         this.log.write("class SL_CCSR_11_PDF: process: Exception:" + e.getMessage(), 0);
         throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(super.getProtocolVersion()),
            "unexpected error:" + e.getMessage(),
            rb.getString("SLMsg_60") + ":" + e.getMessage());
      }
      catch (Throwable te)
      {
         // Throwables that are not Exceptions, such as Errors, are wrapped here with SLMsg_640 and
         // are not logged.
         throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(super.getProtocolVersion()),
            "unexpected error:" + te.getMessage(),
            rb.getString("SLMsg_640") + ":" + te.getMessage());
      }
      finally
      {
         this.log.write("call SL_CCSR_11_PDF: process: before card.releaseInstance", 2);
         // Runs after success and after every failure path, including the rethrows above, so the
         // card is released at the end of each process() call.
         this.card.releaseInstance();
         this.log.write("class SL_CCSR_11_PDF: process: after card.releaseInstance", 2);
      }
   }

   /**
    * Builds the CreateCMSSignatureResponse.
    * @param eStatus text content of the CMSSignature element, or <code>null</code>.
    * @return the response bytes.
    * @exception Exception if an error occurs.
    */
   private byte[] createResponse(String eStatus) throws Exception
   {
      this.log.write("class SL_CCSR_11_PDF: createResponse: start", 2);
      // The namespace follows the protocol version: version 2 uses the older securitylayer
      // namespace with prefix sl10, and other versions use the 1.2 namespace with prefix sl12.
      Document xml = new DocumentImpl();

      String sNS = super.getProtocolVersion() == 2 ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
      Element eResponse = xml.createElementNS(sNS,
         super.getProtocolVersion() == 2 ? "sl10:CreateCMSSignatureResponse" : "sl12:CreateCMSSignatureResponse");
      // The xmlns attribute is set explicitly so that the prefix is declared on the root element
      // when the document is serialized.
      Attr nsAttr = xml.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + (super.getProtocolVersion() == 2 ? "sl10" : "sl12"));
      nsAttr.setNodeValue(sNS);
      eResponse.setAttributeNode(nsAttr);
      xml.appendChild(eResponse);

      // Created with createElement and not createElementNS, so the element carries the prefixed
      // name but no namespace URI of its own, and it relies on the declaration on the root.
      Element eSign = xml.createElement((super.getProtocolVersion() == 2 ? "sl10" : "sl12") + ":CMSSignature");
      eResponse.appendChild(eSign);

      // With null, as passed by the no-argument overload, CMSSignature stays empty.
      if (eStatus != null)
      {
         Text text = xml.createTextNode(eStatus);
         eSign.appendChild(text);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
         DOMUtilsImpl dom = new DOMUtilsImpl();
         // Serialization errors are caught and not rethrown, so the method then returns whatever
         // bytes baos holds, possibly none.
         dom.serializeDocument(xml, baos);
      }
      catch (Exception e)
      {
      }
      this.log.write("class SL_CCSR_11_PDF: createResponse: end", 2);
      return baos.toByteArray();
   }
   /**
    * Builds a response whose CMSSignature element has no text content.
    */
   private byte[] createResponse() throws Exception
   {
      return createResponse(null);
   }
}
