/*
 * Answers an infobox-availability request by building an InfoboxAvailableResponse XML document
 * that lists the infobox names configured for the inserted card, followed by a fixed Mandates
 * entry. The constructor acquires the card handle. process() wraps createResponse() in a Response
 * and releases the card in its finally block. createResponse() reads the card's ATR, looks up the
 * matching Token in the configuration by the ATR's hex form, and emits one InfoboxIdentifier per
 * InfoboxApplication. Card-layer failures are turned into SigClientException with a localized
 * message.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.InfoboxApplication;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.CardAdminException;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.util.ResourceBundle;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SL_IAR_11 extends XMLRequest {

  public static final String SL_REQUEST = "SL_IAR_11";

  private Card card = null;
  private Document request;
  private Log log = Log.getInstance();
  private Splash splashWindow;
  private ResourceBundle rb;


  /**
   * Acquiring the card here means a card failure surfaces before validate or process runs. The
   * CardAdminException's own code is only logged; the thrown error always carries the generic
   * card-unexpected code for the current protocol version.
   */
  public SL_IAR_11(Document request, Splash splashWindow) throws SigClientException {
    log.write("class SL_IAR: constructor:",2);
    rb = LangRes.getInstance().getBundle();

    this.request = request;
    this.splashWindow = splashWindow;

    GlobalContext globalContext = GlobalContext.getInstance();

    try {
      card = Card.getInstance(globalContext.getParentWindow());
    } catch (CardAdminException e) {
      log.write("class SL_IAR: constructor: Card.getInstance, Exception: " + e.getErrorCode(),2);
      throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()), "an error occured during card.getInstance, Exception:" + e.getMessage(), rb.getString("SLMsg_130"));
    }



  }



  public void validate() throws SigClientException {
  }


  /**
   * The finally block releases the card on every exit, including failures. SigClientException is
   * rethrown unchanged so its specific code survives, while any other exception becomes the core
   * unknown-error code with its message appended to the SLMsg_10 text.
   */
  public Response process() throws SigClientException {

    log.write("class SL_IAR: process: start",2);

    try {

      Response response = new Response();
      response.setResponse(createResponse());
      response.setMessage("");

      log.write("class SL_IAR: process: end",2);
      return response;
    } catch (SigClientException e) {
      throw e;
    } catch (Exception e) {
      log.write("class SL_IAR: process: Exception:" + e.getMessage(),0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), "unexpected error:" + e.getMessage(), rb.getString("SLMsg_10") + e.getMessage());
    }
    finally {
      log.write("call SL_IAR_11: process: before card.releaseInstance",2);
      card.releaseInstance();
      log.write("class SL_IAR_11: process: after card.releaseInstance",2);
    }


  }


  private byte[] createResponse() throws SigClientException {

    log.write("class SL_IAR: createResponse: start",2);

    Document doc = new DocumentImpl();

    // Namespace hinzufügen
    String namespaceName = getProtocolVersion() == 2 ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";


    // Protocol version 2 selects the sl10 prefix with the older namespace, and any other version
    // selects sl12. The same prefix is then used for every child element.
    String node = getProtocolVersion() == 2 ? "sl10" : "sl12";


    Element root = doc.createElementNS(namespaceName, node + ":InfoboxAvailableResponse");
    // The child elements are created without a namespace, using only the prefixed name. Declaring
    // the prefix as an xmlns attribute on the root is what binds that prefix in the serialized
    // output.
    Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + node);
    attr.setNodeValue(namespaceName);
    root.setAttributeNode(attr);

    doc.appendChild(root);

    // Infoboxen der Karte laut Konfiguration auflisten
    try {
      log.write("class SL_IAR_11: process: before getATR",2);
      byte[] atr = card.getATR();
      log.write("class SL_IAR_11: process: ATR:" + SCUtils.toHex(atr,false),2);

      Tokens config = Tokens.getInstance();
      log.write("class SL_IAR_11: process: configuration created",2);
      // The configuration is keyed by the ATR in the same toHex(atr,false) form that is logged
      // above, so the lookup matches only if the configured keys use that format.
      Token token = config.getToken(SCUtils.toHex(atr,false));
      if (token == null) {
        log.write("class SL_IAR_11: process: Token not found in configuration",2);
        // An unknown card is thrown as a CardAdminException with code 0x80000008. This sends it
        // through the same mapping below as real card errors, where that code selects
        // SCardMSG_100.
        throw new CardAdminException(0x80000008, "Card with ATR:" + SCUtils.toHex(atr,false) + " not found in configuration");
      } else {
        log.write("class SL_IAR_11: process: Token found in configuration",2);
        InfoboxApplication[] apps = token.getInfoboxApplications();
        // Names appear in the order getInfoboxApplications returns them. An empty array adds no
        // configured entries, so only Mandates is reported.
        for (int i = 0; i < apps.length; i++) {
          Element ele = doc.createElement(node + ":InfoboxIdentifier");
          root.appendChild(ele);
          ele.appendChild(doc.createTextNode(apps[i].getName()));
        }
      }
      log.write("class SL_IAR_11: process: after InfoboxIdentifier",2);
    } catch (CardAdminException e) {
      // card access failed or card unknown
      int errorCode = e.getErrorCode();
      log.write("class SL_IAR_11: process: getATR, error:" + errorCode,0);

      String extErrorMsg = "";

      // map card error codes to user messages
      if ((~0 & errorCode) == 0x80000004) {
        extErrorMsg = rb.getString("SCardMSG_120");
      } else if ((~0 & errorCode) == 0x80000008) {
        extErrorMsg = rb.getString("SCardMSG_100");
      } else if ((~0 & errorCode) == 0x80000006) {
        extErrorMsg = rb.getString("SCardMSG_80");
      } else if ((~0 & errorCode) == 0x80060002) {
        extErrorMsg = rb.getString("SCardMSG_230");
      } else {
        extErrorMsg = rb.getString("SCardMSG_250");
      }

      throw new SigClientException(ErrorCodes.getCardErrorCode(errorCode, getProtocolVersion()), ErrorCodes.getCardErrorMsg(errorCode), extErrorMsg);
    }


    // Mandates-Infobox wird immer angeboten
      Element ele = doc.createElement(node + ":InfoboxIdentifier");
      root.appendChild(ele);
      ele.appendChild(doc.createTextNode("Mandates"));

    ByteArrayOutputStream bao = new ByteArrayOutputStream();

    try {
      DOMUtilsImpl du = new DOMUtilsImpl();
      du.serializeDocument(doc, bao);
    } catch (Exception e) {
    }

    log.write("class SL_IAR: createResponse: end",2);

    return bao.toByteArray();
  }


}
