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
public class SL_UPI_11_IdentityLink extends XMLRequest {
  public static final String SL_REQUEST = "SL_UPI_11_IdentityLink"; 
  
  private Card card = null;
  private String sInfoboxIdentifier = "";
  private String sBase64Data = "";
  private String sXMLData = "";
  private boolean bDataIsXMLEntity = false;
 
  private Log log = null; 
  private Document request = null;
  private Splash splashWindow = null;
  /** 
   * Creates the request handler and obtains the card instance.
   * @throws SigClientException
   */
  public SL_UPI_11_IdentityLink(Document request, Splash splashWindow) throws SigClientException {
    log = Log.getInstance();
    log.write("class SL_UPI_11_IdentityLink: constructor: start", 2);
    
    this.request = request;
    this.splashWindow = splashWindow;
    try {
      // The card is acquired in the constructor, so a missing card aborts the request before
      // validate or process runs.
      this.card = Card.getInstance(GlobalContext.getInstance().getParentWindow());
    } catch (CardAdminException cae) {
      log.write("class SL_UPI_11_IdentityLink: constructor: Card.getInstance, Exception: " + cae.getErrorCode(), 2);
      // Card errors are rethrown as a SigClientException with the protocol-specific card error
      // code, so callers see only SigClientException; the German text is the message shown to the
      // user.
      throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()), 
          "an error occured during card.getInstance, Exception:" + cae.getMessage(), 
          "Beim Erzeugen des Karten - Objektes ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
    }
    log.write("class SL_UPI_11_IdentityLink: constructor: end", 2);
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
