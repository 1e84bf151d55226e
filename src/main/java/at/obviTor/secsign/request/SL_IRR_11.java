/*
 * Routes an infobox-read request to a handler chosen by the request's InfoboxIdentifier text, then
 * forwards validate and process to that handler. The constructor reads the identifier, creates the
 * handler and passes on the request type. validate copies the HTTPS contexts into the handler
 * before delegating, and process returns the handler's response unchanged.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class SL_IRR_11 extends XMLRequest {

  public static final String SL_REQUEST = "SL_IRR_11";

  private Document request;
  private String sInfoboxIdentifier = "";
  private XMLRequest activeXMLRequest = null;
  private Splash splashWindow;
  private Log log = Log.getInstance();
  private ResourceBundle rb;



  /**
   * The element prefix comes from the requestType argument: 2 selects sl10 and anything else
   * selects sl12.
   */
  public SL_IRR_11(Document request, Splash splashWindow, int requestType) throws SigClientException  {
    log.write("class SL_IRR_11: constructor: start",2);
    rb = LangRes.getInstance().getBundle();

    this.request = request;
    this.splashWindow = splashWindow;

    try {
      // If getElement yields null or the element has no text child, the chained calls throw
      // NullPointerException. The generic catch below turns that into the core unknown-error code
      // with SLMsg_120.
      sInfoboxIdentifier = XMLUtils.getElement("//","InfoboxIdentifier",request,(requestType == 2 ? "sl10" : "sl12")).getFirstChild().getNodeValue();

      // Both identity-link names share one handler, and all comparisons are exact and
      // case-sensitive.
      if (sInfoboxIdentifier.equals("IdentityLink") || sInfoboxIdentifier.equals("CompressedIdentityLink")) {
        log.write("class SL_IRR_11: constructor: create SL_IRR_IdentityLink",2);
        this.activeXMLRequest = new SL_IRR_11_IdentityLink(this.request, this.splashWindow);
        this.activeXMLRequest.setRequestType(requestType);
      } else if (sInfoboxIdentifier.equals("Certificates")) {
        log.write("class SL_IRR_11: constructor: create SL_IRR_Certificates",2);
        this.activeXMLRequest = new SL_IRR_11_Certificates(this.request, this.splashWindow);
        this.activeXMLRequest.setRequestType(requestType);
      } else if (sInfoboxIdentifier.equals("Mandates")) {
        log.write("class SL_IRR_11: constructor: create SL_IRR_Mandates",2);
        this.activeXMLRequest = new SL_IRR_11_Mandates(this.request, this.splashWindow);
        this.activeXMLRequest.setRequestType(requestType);
      } else if (sInfoboxIdentifier.equals("CardChannel")) {
        log.write("class SL_IRR_11: constructor: create SL_IRR_CardChannel",2);
        this.activeXMLRequest = new SL_IRR_11_CardChannel(this.request, this.splashWindow);
        this.activeXMLRequest.setRequestType(requestType);
      } else {
        log.write("class SL_IRR_11: constructor: other InfoboxIdentifier:" + sInfoboxIdentifier,2);
        log.write("class SL_IRR_11: constructor: create SL_IRR_Certificates",2);
        this.activeXMLRequest = new SL_IRR_11_Other(this.request, this.splashWindow);
        this.activeXMLRequest.setRequestType(requestType);
      }

    } catch (SigClientException e) {
      throw e;
    } catch (Exception e) {
      log.write("class SL_IRR_11: validate: Exception:" + e.getMessage(),0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), "an error occured during reading the request parameters, error:" + e.getMessage(), rb.getString("SLMsg_120") + e.getMessage());
    }

  }


  public Response process() throws SigClientException {
    return this.activeXMLRequest.process();
  }

  /**
   * The contexts must be copied before the handler validates, because the card-channel handler
   * reads the source context in its validate. Calling process without validate leaves them unset
   * in the handler.
   */
  public void validate() throws SigClientException {
    this.activeXMLRequest.setHttpsContextSource(getHttpsContextSource());
    this.activeXMLRequest.setHttpsContextDest(getHttpsContextDest());
    this.activeXMLRequest.validate();
  }


}
