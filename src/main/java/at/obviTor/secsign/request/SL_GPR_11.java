/*
 * Answers a properties query with a serialized XML document that lists viewer media types,
 * signature transform URIs, the inserted card's keybox identifiers, transport bindings and
 * supported protocol versions. The constructor gets the card handle for the global context's
 * parent window. process builds the reply through createResponse, and its finally block releases
 * the card whether building succeeded or failed. Keybox identifiers come from the token
 * configuration, matched against the card's ATR in hex form; an unknown card or any card failure
 * becomes a SigClientException with a localized message. getProtocolVersion picks the namespace
 * prefix and decides whether content that is written only outside version 2 appears.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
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

public class SL_GPR_11 extends XMLRequest {

    public static final String SL_REQUEST = "SL_GPR_11";

    private Document request;

    private Log log = Log.getInstance();
    /**
     * Set once in the constructor and released in the finally block of process, so process expects
     * the card to still be held when it starts.
     */
    private Card card;

    /**
     * Loaded before the card lookup because the constructor's own error path reads SLMsg_130 from
     * it.
     */
    private ResourceBundle rb;

    /**
     * If no card handle can be obtained, the constructor throws a card-unexpected-error
     * SigClientException, so any instance that exists has card set.
     */
    public SL_GPR_11(Document request) throws SigClientException {
        log.write("class SL_GPR_11: constructor:", 2);
        this.request = request;
        this.rb = LangRes.getInstance().getBundle();

        GlobalContext context = GlobalContext.getInstance();
        try {
            this.card
            	= Card.getInstance(context.getParentWindow() );
        } catch (CardAdminException e) {
            log.write("class SL_GPR_11: constructor: Card.getInstance, Exception: " + e.getErrorCode(), 2);

            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()),
                    "an error occured during card.getInstance, Exception:" + e.getMessage(),
                    rb.getString("SLMsg_130"));
        }
    }

    /**
     * Performs no checks, because nothing from the request document is read; the reply depends
     * only on the card and the token configuration.
     */
    @Override
    public void validate() throws SigClientException {
    }

    @Override
    public Response process() throws SigClientException {
        log.write("class SL_GPR_11: process: start", 2);

        try {
            Response response = new Response();
            response.setResponse(createResponse());
            // The message is left empty because the whole reply is carried in the response bytes.
            response.setMessage("");

            log.write("class SL_GPR_11: process: end", 2);
            return response;
        } catch (SigClientException e) { throw e;
        } catch (Exception e) {
            // A SigClientException from createResponse was rethrown unchanged just above so that
            // its card-specific code survives; every other exception is wrapped here as an unknown
            // core error, with the SLMsg_10 text followed by the exception message.
            log.write("class SL_GPR_11: process: Exception:" + e.getMessage(), 0);
	        throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
			    "unexpected error:" + e.getMessage(),
			    rb.getString("SLMsg_10") + e.getMessage());
        } finally {
            // Runs after success and after both exception paths, so the card from the constructor
            // is released whether process returns or throws.
            log.write("call SL_GPR_11: process: before card.releaseInstance", 2);
            card.releaseInstance();
            log.write("class SL_GPR_11: process: after card.releaseInstance", 2);
        }
    }



    private byte[] createResponse() throws SigClientException {

        log.write("class SL_GPR_11: createResponse: start", 2);

        Document dom = new DocumentImpl();
        // protocol version 2 answers in the 1.1 namespace, everything else in 1.2
        String namespace = (getProtocolVersion() == 2) ? "http://www.buergerkarte.at/namespaces/securitylayer/20020831#" : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

        // The prefix must match the namespace chosen above: sl11 with version 2, sl12 otherwise.
        // The same ternary is repeated for every child below, so changing a prefix means changing
        // every occurrence.
        Element getPropertiesResponseElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":GetPropertiesResponse");

        // Declares the chosen prefix as an attribute in the XMLNS namespace and binds it to the
        // same URI that every element uses.
        Attr namespaceAttr = dom.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"));
        namespaceAttr.setNodeValue(namespace);
        getPropertiesResponseElem.setAttributeNode(namespaceAttr);

        // The root is attached first. Children appear in append order: media types, then
        // transforms, keybox identifiers, bindings and protocol versions.
        dom.appendChild(getPropertiesResponseElem);

        // Nine ViewerMediaType elements follow, each holding one fixed media type string as its
        // text.
        Element viewerMediaTypeElem_1 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_1);
        viewerMediaTypeElem_1.appendChild(dom.createTextNode("text/plain"));

        Element viewerMediaTypeElem_2 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_2);
        viewerMediaTypeElem_2.appendChild(dom.createTextNode("text/xml"));

        Element viewerMediaTypeElem_3 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_3);
        viewerMediaTypeElem_3.appendChild(dom.createTextNode("text/html"));

        Element viewerMediaTypeElem_4 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_4);
        viewerMediaTypeElem_4.appendChild(dom.createTextNode("application/xml"));

        Element viewerMediaTypeElem_5 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_5);
        viewerMediaTypeElem_5.appendChild(dom.createTextNode("text/sgml"));

        Element viewerMediaTypeElem_6 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_6);
        viewerMediaTypeElem_6.appendChild(dom.createTextNode("application/sgml"));

        Element viewerMediaTypeElem_7 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_7);
        viewerMediaTypeElem_7.appendChild(dom.createTextNode("text/tab-separated-values"));

        Element viewerMediaTypeElem_8 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_8);
        viewerMediaTypeElem_8.appendChild(dom.createTextNode("message/rfc822"));

        Element viewerMediaTypeElem_9 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ViewerMediaType");
        getPropertiesResponseElem.appendChild(viewerMediaTypeElem_9);
        viewerMediaTypeElem_9.appendChild(dom.createTextNode("application/xhtml+xml"));

        // Nine XMLSignatureTransform elements follow, each holding one algorithm URI: canonical
        // XML with and without comments, exclusive canonicalization with and without comments,
        // base64, XPath, XPath filter 2, enveloped signature and XSLT.
        Element xmlSignatureTransformElem_1 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_1);
        xmlSignatureTransformElem_1.appendChild(dom.createTextNode("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));

        Element xmlSignatureTransformElem_2 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_2);
        xmlSignatureTransformElem_2.appendChild(dom.createTextNode("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"));

        Element xmlSignatureTransformElem_3 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_3);
        xmlSignatureTransformElem_3.appendChild(dom.createTextNode("http://www.w3.org/2001/10/xml-exc-c14n#"));

        Element xmlSignatureTransformElem_4 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_4);
        xmlSignatureTransformElem_4.appendChild(dom.createTextNode("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"));

        Element xmlSignatureTransformElem_5 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_5);
        xmlSignatureTransformElem_5.appendChild(dom.createTextNode("http://www.w3.org/2000/09/xmldsig#base64"));

        Element xmlSignatureTransformElem_6 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_6);
        xmlSignatureTransformElem_6.appendChild(dom.createTextNode("http://www.w3.org/TR/1999/REC-xpath-19991116"));

        Element xmlSignatureTransformElem_7 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_7);
        xmlSignatureTransformElem_7.appendChild(dom.createTextNode("http://www.w3.org/2002/06/xmldsig-filter2"));

        Element xmlSignatureTransformElem_8 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_8);
        xmlSignatureTransformElem_8.appendChild(dom.createTextNode("http://www.w3.org/2000/09/xmldsig#enveloped-signature"));

        Element xmlSignatureTransformElem_9 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":XMLSignatureTransform");
        getPropertiesResponseElem.appendChild(xmlSignatureTransformElem_9);
        xmlSignatureTransformElem_9.appendChild(dom.createTextNode("http://www.w3.org/TR/1999/REC-xslt-19991116"));

        log.write("class SL_GPR_11: process: before getATR", 2);
        try {
            // getATR can throw CardAdminException; the catch below handles that together with the
            // not-found case.
            byte[] ATR      = card.getATR();
            log.write("class SL_GPR_11: process: ATR:" + SCUtils.toHex(ATR, false), 2);


            Tokens tokens = Tokens.getInstance();
            log.write("class SL_GPR_11: process: configuration created", 2);
            // Tokens are looked up by the ATR converted with SCUtils.toHex(ATR, false), so a card
            // is found only if the configuration holds a token under that exact hex string.
            Token token = tokens.getToken(SCUtils.toHex(ATR, false));
            if (token != null) {
                log.write("class SL_GPR_11: process: Token found in configuration", 2);

                SignatureApplication[] sigApps = token.getSignatureApplications();
                // Writes one KeyboxIdentifier for each alias of each signature application, in
                // array order. An application with two aliases yields two elements that carry the
                // same key usage attributes, and an empty alias array yields none.
                for (int i=0; i<sigApps.length; i++) {
                    String[] sigAppAliases = sigApps[i].getAliases();
                    for (int j=0; j<sigAppAliases.length; j++) {
                        Element keyboxIdentifierElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":KeyboxIdentifier");
                        getPropertiesResponseElem.appendChild(keyboxIdentifierElem);
                        keyboxIdentifierElem.appendChild(dom.createTextNode(sigAppAliases[j]));
                        // The Signature and Encryption attributes are written only when the
                        // protocol version is not 2.
                        if (this.getProtocolVersion() != 2) {
                            String signature = "0";
                            String encryption = "0";
                            // key usage bit 1: signature, bit 2: encryption
                            if ((sigApps[i].getKeyUsage() & 1) == 1)
                                signature = "1";
                            // For example, key usage 3 gives Signature 1 and Encryption 1, and key
                            // usage 2 gives Signature 0 and Encryption 1; other bits do not affect
                            // either attribute.
                            if ((sigApps[i].getKeyUsage() & 2) == 2)
                                encryption = "1";

                            keyboxIdentifierElem.setAttributeNS("xmlns:sl12", "Signature", signature);
                            keyboxIdentifierElem.setAttributeNS("xmlns:sl12", "Encryption", encryption);
                        }
                    }
                }

                log.write("class SL_GPR_11: process: after keyIdentifier", 2);
            } else {
                log.write("class SL_GPR_11: process: Token not found in configuration", 2);
                // An unconfigured card is raised as a CardAdminException so that it goes through
                // the same mapping as card errors; this code selects the SCardMSG_100 text in the
                // catch below.
                throw new CardAdminException(-2147483640,
                        "Card with ATR:" + SCUtils.toHex(ATR, false) + " not found in configuration");
            }
        } catch (CardAdminException e) {
            int errorCode = e.getErrorCode();
            log.write("class SL_GPR_11: process: getATR, error:" + errorCode, 0);

            String rbErrInfo = "";

            // Four specific codes get their own localized texts and any other code falls back to
            // SCardMSG_250. The numeric code and the technical message are translated separately
            // by ErrorCodes.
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

            // Throwing here discards the document before bindings and protocol versions are added,
            // so no partial reply is returned.
            throw new SigClientException(ErrorCodes.getCardErrorCode(errorCode, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(errorCode),
                    rbErrInfo);
        }

        // Four Binding elements follow, each with no text and only an Identifier attribute:
        // TCP/IP, HTTP, HTTPS and TLS.
        Element tcpIpBindingElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":Binding");
        getPropertiesResponseElem.appendChild(tcpIpBindingElem);
        tcpIpBindingElem.setAttributeNS(
        		"xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"),
        		"Identifier",
        		"TCP/IP");

        Element httpBindingElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":Binding");
        getPropertiesResponseElem.appendChild(httpBindingElem);
        httpBindingElem.setAttributeNS(
        		"xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"),
        		"Identifier",
        		"HTTP");

        Element httpsBindingElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":Binding");
        getPropertiesResponseElem.appendChild(httpsBindingElem);
        httpsBindingElem.setAttributeNS(
        		"xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"),
        		"Identifier",
        		"HTTPS");

        Element tlsBindingElem = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":Binding");
        getPropertiesResponseElem.appendChild(tlsBindingElem);
        tlsBindingElem.setAttributeNS(
        		"xmlns:" + (getProtocolVersion() == 2 ? "sl11" : "sl12"),
        		"Identifier",
        		"TLS");

        // HS_1.0 and 1.1 are listed for every protocol version.
        Element protocolVersionElem_1 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ProtocolVersion");
        getPropertiesResponseElem.appendChild(protocolVersionElem_1);
        protocolVersionElem_1.appendChild(dom.createTextNode("HS_1.0"));

        Element protocolVersionElem_2 = dom.createElementNS(namespace, (getProtocolVersion() == 2 ? "sl11" : "sl12") + ":ProtocolVersion");
        getPropertiesResponseElem.appendChild(protocolVersionElem_2);
        protocolVersionElem_2.appendChild(dom.createTextNode("1.1"));

        // 1.2 is added only when the version is not 2. In that case the prefix is always sl12, so
        // it is written directly here.
        if (this.getProtocolVersion() != 2) {
            Element protocolVersionElem_3 = dom.createElementNS(namespace, "sl12:ProtocolVersion");
            getPropertiesResponseElem.appendChild(protocolVersionElem_3);
            protocolVersionElem_3.appendChild(dom.createTextNode("1.2"));
        }

        // The document is serialized into memory, and these bytes become the response content that
        // process stores.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            new DOMUtilsImpl();
            DOMUtilsImpl.serializeDocument(dom, baos);
        } catch (Exception e) { }

        log.write("class SL_GPR_11: createResponse: end", 2);
        return baos.toByteArray();
    }
}
