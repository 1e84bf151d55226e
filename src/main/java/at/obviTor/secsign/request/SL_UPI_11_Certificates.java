package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.jni.CardAdminException;

import org.w3c.dom.Document;

/**
 * This class is used for calling the requested method. 
 * Also, all transactionspecific parameters like
 * card status information are stored and can be processed
 * inside this class.
 * 
 */
public class SL_UPI_11_Certificates extends XMLRequest {
  public static final String SL_REQUEST = "SL_UPI_11_Certificates"; 
  
  private final int UPDATE_VALUE = 1;
  
  private Card card = null;
  private String sInfoboxIdentifier = "";
  private String sBase64Content = "";
  private boolean bContentIsXMLEntity = false;
  private String[] sCertificates = new String[]{
      "SecureSignatureKeypair" ,"CertifiedKeypair" 
    };
  /**
   * Index into sCertificates: 0 selects "SecureSignatureKeypair".
   */
  private static int SECURESIGNATUREKEYPAIR = 0;
  /**
   * Index into sCertificates: 1 selects "CertifiedKeypair".
   */
  private static int CERTIFIEDKEYPAIR       = 1;
  /**
   * Starts at -1, outside the index range 0..1 of sCertificates.
   */
  private int iCertificateID = -1;
  private int iCardType      = -1;
 
  private Log log = null; 
  private Document request = null;
  private Splash splashWindow = null;
  
  /** 
   * Creates the request handler and obtains the card instance.
   * @throws SigClientException
   */
  public SL_UPI_11_Certificates(Document request, Splash splashWindow) throws SigClientException {
    log = Log.getInstance();
    log.write("class SL_UPI_11_Certificates: constructor: start", 2);
    
    this.request = request;
    this.splashWindow = splashWindow;
    
    try {
      // The card is acquired in the constructor, so the handler cannot be created at all when no
      // card instance is available.
      this.card = Card.getInstance(GlobalContext.getInstance().getParentWindow());
    } catch (CardAdminException cae) {
      log.write("class SL_UPI_11_Certificates: constructor: Card.getInstance, Exception: " + cae.getErrorCode(), 2);
      // Card errors are rethrown as a SigClientException with the protocol-specific card error
      // code, so construction only ever fails with SigClientException; the German text is the
      // message shown to the user.
      throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()), 
          "an error occured during card.getInstance, Exception:" + cae.getMessage(), 
          "Beim Erzeugen des Karten - Objektes ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
    }
    log.write("class SL_UPI_11_Certificates: constructor: end", 2);
  }

  /**
   * Not implemented for this request.
   * @return always null.
   * @exception SigClientException never thrown here.
   */
  public Response process() throws SigClientException {

    return null;
  }

  /**
   * No validation is performed for this request.
   * @throws SigClientException 
   */
  public void validate() throws SigClientException {
    
  }
}
