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
import org.w3c.dom.Element;

/**
 * Dispatches an InfoboxUpdateRequest to a handler chosen by its InfoboxIdentifier. Only
 * "CardChannel" is accepted; any other identifier fails in the constructor. process() and
 * validate() are pure delegations.
 */
public class SL_UPI_11 extends XMLRequest{
  public final static String SL_REQUEST = "SL_UPI_11";

  private String sInfoboxIdentifier = "";
  private XMLRequest activeXMLRequest = null;
  private Document request = null;
  private Log log = Log.getInstance();
  private Splash splashWindow = null;
  private ResourceBundle rb = null;

  /**
  * stores the request in a xml-dom-document and creates the request
  * for the addressed infobox (only CardChannel is supported)
  * 
  * @param doc - request
  */
  public SL_UPI_11(Document doc, Splash splashWindow, int requestType) throws SigClientException {
    log.write("class SL_UPI_11: constructor: start", 2);
    rb = LangRes.getInstance().getBundle();
    this.request = doc;
    this.splashWindow = splashWindow;
    Element elem = null;
    try{
      // read and check infoBoxIdentifier
      elem = XMLUtils.getElement("//","InfoboxIdentifier",this.request,requestType == 2 ? "sl10" : "sl12");
      // A missing identifier or one without text fails here and is reported with the unknown-error
      // code.
      sInfoboxIdentifier = elem.getFirstChild().getNodeValue();
      if(sInfoboxIdentifier.equals("CardChannel")){
        log.write("class SL_UPI_11: constructor: CardChannel", 0);
        activeXMLRequest = new SL_UPI_11_CardChannel(this.request, this.splashWindow);
      }else{
        log.write("class SL_UPI_11: constructor: infobox-update not supported by this card", 0);
        throw new SigClientException(ErrorCodes.get_ERR_CARD_OPERATION_NOT_SUPPORTED(requestType), "Infobox-Update not supported by this card.", rb.getString("SLMsg_490"));
      }
      // The delegate receives the request type only after construction, so its constructor cannot
      // rely on it.
      activeXMLRequest.setRequestType(requestType);
    }catch(SigClientException e){
      throw e;
    }catch(Exception e){
      log.write("class SL_UPI_11: validate: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "an error occured during reading the request parameters, error:" + e.getMessage(), rb.getString("SLMsg_120") + e.getMessage());
    }
  }

  /**
   * Processes the request for the addressed infobox and returns its response.
   * 
   * @return Response
   * @throws SigClientException
   */
  public Response process() throws SigClientException {
      return(activeXMLRequest.process());
  }

  /**
   * Passes the https contexts to the request for the addressed infobox
   * and validates it.
   * 
   * @throws SigClientException
   */
  public void validate() throws SigClientException {
    // The delegate keeps its own https contexts. They must be copied from this request before its
    // validate() runs.
    activeXMLRequest.setHttpsContextSource(this.getHttpsContextSource());
    activeXMLRequest.setHttpsContextDest(this.getHttpsContextDest());
    activeXMLRequest.validate();
  }
}
