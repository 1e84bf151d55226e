/*
 * Answers a token status query. validate reads the optional TokenStatus and MaxDelay values from
 * the request; process then builds a serialized XML reply whose single TokenStatus child says
 * ready or removed. validate should run before process, because createResponse reads the strings
 * it stores and, if they were never set, uses the untimed card query. The constructor gets the
 * card handle for the global context's parent window. Card errors become SigClientExceptions with
 * localized texts, using the same code-to-text mapping as the properties request.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.util.ResourceBundle;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SL_GSR_11 extends XMLRequest {

    public static final String SL_REQUEST = "SL_GSR_11";

    private Card card = null;
    /**
     * Both hold the raw element text from the request, or null when the element is absent.
     * sMaxDelay decides whether the timed status query is used.
     */
    private String sTokenStatus = null;
    private String sMaxDelay = null;

    /**
     * The card status value that means the token is present; every other value is reported as
     * removed.
     */
    public final static int TOKEN_READY = 1;

    public final static int TOKEN_REMOVED = 0;

    private Document request;

    private Log log = Log.getInstance();
    private Splash splashWindow;

    private ResourceBundle rb;

    public SL_GSR_11(Document request, Splash splashWindow)  throws SigClientException {
        log.write("class SL_GSR_11: constructor: start", 2);
        this.rb = LangRes.getInstance().getBundle();
        this.request = request;
        this.splashWindow = splashWindow;
        GlobalContext context = GlobalContext.getInstance();
        try {
            this.card = Card.getInstance(context.getParentWindow() );
        } catch (CardAdminException e) {
            log.write("class SL_GSR_11: constructor: Card.getInstance, Exception: " + e.getErrorCode(), 2);

            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()),
                    "an error occured during card.getInstance, Exception:" + e.getMessage(),
                    rb.getString("SLMsg_130"));
        }

        log.write("class SL_GSR_11: constructor: end", 2);
    }

    @Override
    public void validate() throws SigClientException {
        log.write("class SL_GSR_11: validate: start", 2);

        try {
            log.write("class SL_GSR_11: validate: get TokenStatus", 2);
            // Elements are looked up with the prefix sl10 for protocol version 2 and sl12
            // otherwise, matching the reply's namespace choice.
            Element elem = XMLUtils.getElement("//", "TokenStatus", request, (getProtocolVersion() == 2 ? "sl10" : "sl12"));
            if (elem != null)
                sTokenStatus = elem.getFirstChild().getNodeValue();

            log.write("class SL_GSR_11: validate: get MaxDelay", 2);
            elem = XMLUtils.getElement("//", "MaxDelay", request, (getProtocolVersion() == 2 ? "sl10" : "sl12"));
            if (elem != null)
                sMaxDelay = elem.getFirstChild().getNodeValue();
        } catch (Exception e) {
            log.write("class SL_GSR_11: validate: Exception:" + e.getMessage(), 0);
    	    // Any failure while reading maps to a request-validation SigClientException. Here the
    	    // user text is a fixed German string, not a bundle entry.
    	    throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
    		    "an error occured during reading the request parameters, error:" + e.getMessage(),
    		    "W\u00e4hrend der Pr\u00fcfung der Anfrage ist ein Fehler aufgetreten. Die Vearbeitung wurde abgebrochen. Fehler:" + e.getMessage());
        }


        log.write("class SL_GSR_11: validate: end", 2);
    }

    @Override
    public Response process() throws SigClientException {
        log.write("class SL_GSR_11: process: start", 2);

        try {
            Response response = new Response();
            // CardAdminException is handled inside createResponse. A NumberFormatException from
            // parsing MaxDelay reaches the generic catch below and becomes an unknown core error.
            response.setResponse(createResponse());

            response.setMessage("");

            log.write("class SL_GSR_11: process: end", 2);
            return response;
        } catch (SigClientException e) { throw e;
        } catch (Exception e) {
            log.write("class SL_GSR_11: process: Exception:" + e.getMessage(), 0);
			throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
			    "unexpected error:" + e.getMessage(),
			    rb.getString("SLMsg_10") + e.getMessage());
        }
    }


    private byte[] createResponse() throws SigClientException {

        try {
            log.write("class SL_GSR_11: createResponse: start", 2);

            Document dom = new DocumentImpl();
            // protocol version 2 answers in the 1.0 namespace, everything else in 1.2
            String namespace = (getProtocolVersion() == 2) ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

            Element getStatusResponseElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl10" : "sl12") + ":GetStatusResponse");

            Attr namespaceAttr = dom.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + (getProtocolVersion() == 2 ? "sl10" : "sl12"));
            namespaceAttr.setNodeValue(namespace);
            getStatusResponseElem.setAttributeNode(namespaceAttr);

            dom.appendChild(getStatusResponseElem);

            Element tokenStatusElem = dom.createElement((getProtocolVersion() == 2 ? "sl10" : "sl12") + ":TokenStatus");

            // Defaults to removed; the text becomes ready only if the card returns exactly
            // TOKEN_READY.
            int iState = TOKEN_REMOVED;
            Text tknStat = null;

            // With MaxDelay present, the stored TokenStatus and the parsed delay go to the card;
            // for example, "5000" becomes 5000. TokenStatus can still be null if only MaxDelay was
            // sent.
            if (sMaxDelay != null) {
                log.write("class SL_GSR_11: createResponse: GetTokenStatus with timelimit", 2);
                iState = card.getTokenStatus(sTokenStatus, Integer.parseInt(sMaxDelay));
            } else {
                // Without MaxDelay the card is queried with no arguments, and any TokenStatus
                // value from the request is ignored.
                log.write("class SL_GSR_11: createResponse: GetTokenStatus without timelimit", 2);
                iState = card.getTokenStatus();
            }

            if (iState == TOKEN_READY) {
                tknStat = dom.createTextNode("ready");
            } else {
                tknStat = dom.createTextNode("removed");
            }

            tokenStatusElem.appendChild(tknStat);

            getStatusResponseElem.appendChild(tokenStatusElem);

            // The reply is serialized into memory, and these bytes become the response content.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                new DOMUtilsImpl();
                DOMUtilsImpl.serializeDocument(dom, baos);
            } catch (Exception e) { }

            log.write("class SL_GSR_11: createResponse: end", 2);
            return baos.toByteArray();
        } catch (CardAdminException e) {
            int errorCode = e.getErrorCode();
            log.write("class SL_GSR_11: createResponse: getTokenStatus, error:" + errorCode, 0);

            String rbErrInfo = "";

            // Four known codes select their own bundle texts; every other code falls back to
            // SCardMSG_250. The numeric code and the technical message come from ErrorCodes.
            if ((errorCode & ~0) == -2147483644) {
                rbErrInfo = rb.getString("SCardMSG_120");
            } else if ((errorCode & ~0) == -2147483640) {
                rbErrInfo = rb.getString("SCardMSG_100");
            } else if ((errorCode & ~0) == -2147483642) {
                rbErrInfo = rb.getString("SCardMSG_80");
            } else if ((errorCode & ~0) == -2147090430) {
                rbErrInfo = rb.getString("SCardMSG_230");
            } else {
                rbErrInfo = rb.getString("SCardMSG_250");
            }

            throw new SigClientException(ErrorCodes.getCardErrorCode(errorCode, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(errorCode),
                    rbErrInfo);
        }
    }
}
