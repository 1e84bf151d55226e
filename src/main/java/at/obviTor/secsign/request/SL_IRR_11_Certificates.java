package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.InfoboxApplication;
import at.obviTor.card.config.InfoboxIdentifier;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.InfoDialog;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.JUtil;

import iaik.ixsil.util.DOMUtilsImpl;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 Implementation of the supported Security Layer command
 <em>SL_IRR_11_Certificates</em>. This command is used to read certificates
 from a smart card.
 */
public class SL_IRR_11_Certificates extends XMLRequest {
    public static final String SL_REQUEST = "SL_IRR_11_Certificates";

    // the saved card object or null if this is not set
    private at.obviTor.card.access.Card card = null;

    private String sInfoboxIdentifier = "";
    /**
     * iReadType holds one of these values, or 0 until validate finds a read element.
     */
    private final int READ_KEYS = 1;
    private final int READ_PAIRS = 2;
    private final int READ_VALUE = 3;
    private int iReadType = 0;
    private String sSearchString = "";

    // reference to the singleton instance of the logging class
    private Log log;
    // holds a reference to the parsed XML request document
    private Document request;
    // contains the list of supported certificate names
    private String[] sCertificateKeys;
    // referenz to the spalshwindow;
    private Splash splashWindow;

    /**
     * Both are filled by process and used by createResponse to map an alias to its application and
     * card object.
     */
    private InfoboxApplication infoboxApp;
    private InfoboxIdentifier[] infoboxIds;
    private boolean bSilent = false;

    private ResourceBundle rb;


    /**
     Constructs a SL_IRR_11_Certificates object. Clients have to run the
     validate method on this object before they can call the process method
     to get a response to the request.

     @param request An XML document object containing the parsed XML input
     data representing the SL_IRR_11_Certificates command.
     Clients must have to run the validate method on this object.
     @throws SigClientException if anything happens during the initialization
     process
     */
    public SL_IRR_11_Certificates(Document request, Splash splashWindow)
            throws SigClientException {
        log = Log.getInstance();

        log.write("class SL_IRR_11_Certificates: constructor: start", 2);

        rb = LangRes.getInstance().getBundle();

        // save the request for future use
        this.request = request;
        this.splashWindow = splashWindow;

        // The card is acquired here, and every later path in process and createResponse releases
        // this instance.
        try {
            // get a handle to the smart card
            card = Card.getInstance(GlobalContext.getInstance().getParentWindow());
        } catch (CardAdminException e) {
            // problem during creation of card object
            log.write("class SL_IRR_11_Certificates: constructor: Card.getInstance, Exception: " + e.getErrorCode(), 2);
            // Any failure to get the card is reported as ERR_CARD_UNEXPECTED_ERROR; the specific
            // card error code is only logged.
            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()),
                    "an error occured during card.getInstance, Exception:" + e.getMessage(),
                    rb.getString("SLMsg_130"));
        }

        log.write("class SL_IRR_11_Certificates: constructor: end", 2);
    } // constructor


    /**
     Process this SL_IRR_11_Certificates command. The requested certificate
     keys or certificates on the card are returned in the Response object.

     @return A Response object
     @throws SigClientException if anything happens during the
     processing of the request.
     */
    public Response process()
            throws SigClientException {
        log.write("class SL_IRR_11_Certificates: process: start", 2);

        GlobalContext context = GlobalContext.getInstance();

        String infobox_message = rb.getString("SLMsg_290");
        String information_message = rb.getString("SLMsg_300");
        InfoDialog infoDialog = new InfoDialog(context.getParentWindow(), infobox_message,
                information_message, 11);
        infoDialog.show();
        int hwnd = JUtil.getHwnd(infobox_message);
        // Polls until OK or Cancel is pressed, reasserting always-on-top every 10 ms so the dialog
        // stays above other windows. A zero hwnd is treated as no handle, and then only the sleep
        // runs. Exceptions, including interruption, are swallowed so the loop keeps waiting.
        while (!infoDialog.okPressed() && !infoDialog.cancelPressed()) {
            try {
                if (hwnd != 0)
                    JUtil.setWindowAlwaysOnTop(hwnd, true);
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
        infoDialog.dispose();
        // Cancel aborts before the card is read.
        if (infoDialog.cancelPressed()) {
            throw new SigClientException(ErrorCodes.get_ERR_USER_COMMAND_CANCEL(getProtocolVersion()),
                    "certificate read operation canceled by user",
                    rb.getString("SLMsg_310"));
        }
        try {
            log.write("class SL_IRR_11_Certificates: process: before getATR", 2);
            byte[] atr = card.getATR();
            String atr_s = SCUtils.toHex(atr, false);
            log.write("class SL_IRR_11_Certificates: process: ATR:" + atr_s, 2);
            Tokens infobox_conf = Tokens.getInstance();
            log.write("class SL_IRR_11_Certificates: process: configuration created", 2);
            Token token = infobox_conf.getToken(atr_s);
            // The configuration is looked up by the ATR as a hex string. An unknown card is
            // reported through a CardAdminException, so the catch below gives it the same handling
            // as a card error.
            if (token == null) {
                log.write("class SL_IRR_11_Certificates: process: Token not found in configuration", 2);
                // error code: token not found in configuration
                throw new CardAdminException(-2147483640,
                        "Card with ATR:" + atr_s + " not found in configuration");
            }
            log.write("class SL_IRR_11_Certificates: process: Token found in configuration", 2);

            infoboxApp = token.getInfoboxApplication("Certificates");
            if (infoboxApp == null) {
                log.write("class SL_IRR_11_Certificates: process: Certificates not found in configuration", 2);
                // error code: infobox type not supported by the card
                throw new CardAdminException(-2147090430,
                        "Card does not support Certificates");
            }
            log.write("class SL_IRR_11_Certificates: process: Certificates found in configuration", 2);

            Vector keys = new Vector();
            infoboxIds = infoboxApp.getIdentifiers();
            // Every alias of every configured identifier becomes a key. An alias listed under two
            // identifiers appears twice in this array.
            for (int i = 0; i < infoboxIds.length; i++) {
                String[] k = infoboxIds[i].getAliases();
                for (int j = 0; j < k.length; j++)
                    keys.addElement(k[j]);
            }
            // the certificate keys array must be initialized to the number of tokens searched
            sCertificateKeys = new String[keys.size()];
            // sCertificateKeys is the only key source for getKeys and getExactKey, so those
            // lookups need process to have run first.
            keys.copyInto(sCertificateKeys);
            log.write("class SL_IRR_11_Certificates: process: after keys", 2);
        } catch (CardAdminException e) {
            // problem during reading certificates
            int errCode = e.getErrorCode();

            log.write("class SL_IRR_11_Certificates: process: getCertificateNames, error:" + errCode, 0);

            String subErrMsg = "";
            // Masking an int with 0xffffffff leaves it unchanged, so each test is a plain equality
            // on the signed code. The two literal codes thrown above map to SCardMSG_100 and
            // SCardMSG_230.
            if ((errCode & 0xffffffff) == -2147483644)
                subErrMsg = rb.getString("SCardMSG_120");
            else if ((errCode & 0xffffffff) == -2147483640)
                subErrMsg = rb.getString("SCardMSG_100");
            else if ((errCode & 0xffffffff) == -2147483642)
                subErrMsg = rb.getString("SCardMSG_80");
            else if ((errCode & 0xffffffff) == -2147090430)
                subErrMsg = rb.getString("SCardMSG_230");
            else
                subErrMsg = rb.getString("SCardMSG_250");


            // createResponse is never reached on this path, so its finally block does not release
            // the card. The instance is released here before the error is reported.
            card.releaseInstance();

            throw new SigClientException(ErrorCodes.getCardErrorCode(errCode, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(errCode), subErrMsg);
        }

        try {
            Response response = new Response();
            response.setResponse(createResponse());
            response.setMessage("");
            log.write("class SL_IRR_11_Certificates: process: end", 2);
            return response;
        } catch (SigClientException e) {
            // rethrow the exception
            throw e;
        } catch (Exception e) {
            // unexpected error
            log.write("class SL_IRR_11_Certificates: process: Exception:" + e.getMessage(), 0);
            // Any failure other than SigClientException while building the response is reported as
            // ERR_CORE_UNKNOWN_ERROR, with its message appended.
            throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
                    "unexpected error:" + e.getMessage(),
                    rb.getString("SLMsg_10") + e.getMessage());
        }

    } // process


    /**
     Checks whether the underlying XML document containing the
     SL_IRR_11_Certificates command is valid. Clients MUST call this method to
     run some implementation specific processing on the request document object.

     @throws SigClientException if anything is wrong with valiadting the
     request document.
     */
    public void validate()
            throws SigClientException {
        // Reset so that a request with none of ReadKeys, ReadPairs or ReadValue is rejected below.
        iReadType = 0;
        log.write("class SL_IRR_11_Certificates: validate: start", 2);
        Element element = null;

        try {
            // Only the exact value "true" sets silent mode. Nothing here resets bSilent to false.
            if (request.getDocumentElement().getAttribute("Silent").equals("true"))
                bSilent = true;

            // get the InfoboxIdentifier
            element = XMLUtils.getElement("//", "InfoboxIdentifier", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");

            // A missing or empty InfoboxIdentifier element throws NullPointerException here. The
            // generic catch turns it into ERR_REQUEST_SIGNATURE_VALIDATION.
            sInfoboxIdentifier = element.getFirstChild().getNodeValue();

            // get the BinaryFileParameters element
            element = XMLUtils.getElement("//", "BinaryFileParameters", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");
            // BinaryFileParameters is rejected: this infobox is read only as an associative array.
            if (element != null) {
                // Parameter NOK
                log.write("class SL_IRR_11_Certificates: validate: wrong Parameter (BinaryFildParameter) found.", 0);
                throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(getProtocolVersion()),
                        "an error occured during reading Certificates - BinaryFileParameter found.",
                        rb.getString("SLMsg_120"));
            }

            // get the AssocArrayParameters element
            element = XMLUtils.getElement("//", "AssocArrayParameters", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");
            if (element == null) {
                // Parameter NOK
                log.write("class SL_IRR_11_Certificates: validate: no AssocArrayParameter found.", 0);
                throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
                        "an error occured during reading AssocArrayParameter-Element.",
                        rb.getString("SLMsg_120"));
            }

            // get the ReadKeys element
            Element rkElement = XMLUtils.getElement("///", "ReadKeys", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");
            // ReadKeys, ReadPairs and ReadValue are checked in that order, and each overwrites
            // iReadType and sSearchString. When several are present the last one found wins, so
            // ReadValue takes priority.
            if (rkElement != null) {
                iReadType = READ_KEYS;
                // DOM getAttribute returns an empty string for a missing attribute. An absent
                // SearchString therefore becomes "", which wildcardSearch matches only against
                // keys with no segments.
                sSearchString = rkElement.getAttribute("SearchString");
            }

            // get the ReadPairs element
            Element rpElement = XMLUtils.getElement("///", "ReadPairs", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");
            if (rpElement != null) {
                iReadType = READ_PAIRS;
                sSearchString = rpElement.getAttribute("SearchString");
                // Both "true" and "1" count as set. Entity values are refused because only Base64
                // certificate content is produced.
                if (((rpElement.getAttribute("ValuesAreXMLEntities")).equals("true")) ||
                        ((rpElement.getAttribute("ValuesAreXMLEntities")).equals("1"))) {
                    // Parameter NOK
                    log.write("class SL_IRR_11_Certificates: validate: parameter ValuesAreXMLEntities found but not supported.", 0);
                    throw new SigClientException(ErrorCodes.get_ERR_CORE_INFOBOX_CODING_INVALID(getProtocolVersion()),
                            "parameter ValuesAreXMLEntities found but not supported in this case.",
                            rb.getString("SLMsg_320"));
                }

            }

            // get the ReadValue element
            Element rvElement = XMLUtils.getElement("///", "ReadValue", request,
                    getProtocolVersion() == 2 ? "sl10" : "sl12");
            if (rvElement != null) {
                iReadType = READ_VALUE;
                sSearchString = rvElement.getAttribute("Key");
                if (((rvElement.getAttribute("ValueIsXMLEntity")).equals("true")) ||
                        ((rvElement.getAttribute("ValueIsXMLEntity")).equals("1"))) {
                    log.write("class SL_IRR_11_Certificates: validate: parameter ValueIsXMLEntity found but not supported.", 0);
                    throw new SigClientException(ErrorCodes.get_ERR_CORE_INFOBOX_CODING_INVALID(getProtocolVersion()),
                            "parameter ValueIsXMLEntity found but not supported in this case.",
                            rb.getString("SLMsg_320"));
                }

            }


            if (iReadType == 0) {
                // all parameters NOK
                log.write("class SL_IRR_11_Certificates: validate: no valid AssocArrayParameter found.", 0);
                throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
                        "an error occured during reading AssocArrayParameters.",
                        rb.getString("SLMsg_120"));
            }

        } catch (SigClientException e) {
            // rethrow the exception
            throw e;
        } catch (Exception e) {
            // unexpected exception
            log.write("class SL_IRR_11_Certificates: validate: Exception:" + e.getMessage(), 0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
                    "an error occured during reading the request parameters, error:" + e.getMessage(),
                    rb.getString("SLMsg_120") + e.getMessage());
        }
    } // validate


    /**
     This method performs a wild-card search on a Set of strings. It returns a
     Set object holding all the the strings in the given Set that match the
     given wild-card pattern.

     @param in      The Set for which the wild-card search is to be performed
     Only String objects are allowed as members of the Set.
     @param pattern The wild-card string. This string may be a plain string, or an
     extended wild-card string. In particular, a '*' character
     matches 0, 1 or more characters. For instance, '*n' matches
     all strings from the given Set which end with 'n'.
     @return The Set containing all matching strings
     */
    public static Set wildcardSearch(Set in, String pattern) {
        // Builds a new Set and leaves the input unchanged; an empty input gives an empty result.
        // Members must be Strings, otherwise the cast below throws ClassCastException.
        Set retval = new HashSet();

        Iterator iter = in.iterator();

        while (iter.hasNext()) {

            String candidate = (String) iter.next();

            // The pattern and the candidate are each split on '/' and compared segment by segment.
            // st_cand walks the pattern's segments and st_patt walks the candidate's. A candidate
            // whose segment count differs from the pattern's is skipped. StringTokenizer drops
            // empty segments, so "a//b" counts as two segments, the same as "a/b".
            StringTokenizer st_cand = new StringTokenizer(pattern, "/");
            StringTokenizer st_patt = new StringTokenizer(candidate, "/");
            if (st_patt.countTokens() != st_cand.countTokens()) {
                continue;
            }
            boolean matched = true;                // flag indicating whether this string from the Set matched the wild-card pattern or not

            while (st_patt.hasMoreTokens()) {
                String tmp_cand = st_patt.nextToken();
                String tmp_patt = st_cand.nextToken();

                // Only the first '*' in a segment acts as a wildcard. The text before it must be a
                // prefix of the candidate segment and the text after it a suffix, so any further
                // '*' is matched literally in the suffix. For example, "Ce*t" matches both "Cert"
                // and "Cet", and a lone "*" matches any single segment.
                int idx = tmp_patt.indexOf('*');


                if (idx == -1) {
                    if (!tmp_patt.equals(tmp_cand)) {
                        matched = false;
                        break;
                    }
                } else {    // found '*' wildcard character

                    // the candidate segment must hold the prefix and suffix without overlap
                    if (tmp_cand.length() < tmp_patt.length() - 1) {
                        matched = false;
                        break;
                    }

                    // first check the initial string before the '*' character
                    if (!tmp_cand.startsWith(tmp_patt.substring(0, idx))) {
                        matched = false;
                        break;
                    }

                    // now check the trailing string after the '*' character
                    if (!tmp_cand.endsWith(tmp_patt.substring(idx + 1))) {
                        matched = false;
                        break;
                    }
                }
            } // while

            if (matched) {
                retval.add(candidate);
            }
        }

        return retval;
    } // wildcardSearch


    /**
     Creates a complete SL_IRR_11_Certificates response from the
     certificate names and certificates that are stored on a smart card. The
     document contains an InfoboxReadResponse root element.

     @return The serialized XML document containing the SL_IRR_11_Certificates
     response element.
     @throws SigClientException if anything happens during the reading of the
     certificate names and certificate value read from the smart card.
     */
    private byte[] createResponse()
            throws SigClientException {
        log.write("class SL_IRR_11_Certificates: createResponse: start", 2);

        Document xmlDocument = new DocumentImpl();

        // create the root element (InfoboxReadResponse)
        String uri = (getProtocolVersion() == 2) ?
                "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" :
                "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
        Element infoboxResponse =
                xmlDocument.createElementNS(uri,
                        (getProtocolVersion() == 2) ? "sl10:InfoboxReadResponse" :
                                "sl12:InfoboxReadResponse");
        // The namespace declaration is added as an explicit attribute so the serializer writes it.
        // Child elements are created with createElement under their bare prefixed names and rely
        // on this declaration on the root.
        Attr attr = xmlDocument.createAttributeNS("http://www.w3.org/2000/xmlns/",
                "xmlns:" + ((getProtocolVersion() == 2) ? "sl10" : "sl12"));
        attr.setNodeValue(uri);
        infoboxResponse.setAttributeNode(attr);
        xmlDocument.appendChild(infoboxResponse);

        // add an AssocArrayData element to the infoboxResponse
        Element assocArrayData = xmlDocument.createElement(
                (getProtocolVersion() == 2) ? "sl10:AssocArrayData" : "sl12:AssocArrayData");

        infoboxResponse.appendChild(assocArrayData);

        try {
            switch (iReadType) {
                case READ_PAIRS: {//ReadPairs
                    String[] Keys = getKeys(sSearchString);
                    if (Keys.length > 0) {
                        for (int i = 0; i < Keys.length; i++) {
                            Element Pair = xmlDocument.createElement(
                                    (getProtocolVersion() == 2) ? "sl10:Pair" : "sl12:Pair");
                            Pair.setAttribute("Key", Keys[i]);
                            Element B64Elem = xmlDocument.createElement(
                                    (getProtocolVersion() == 2) ? "sl10:Base64Content" : "sl12:Base64Content");
                            Pair.appendChild(B64Elem);
                            // get infobox identifier for the requested alias
                            InfoboxIdentifier ii = infoboxApp.getIdentifier(Keys[i]);

                            // go to the application
                            int retVal = card.gotoApplication(SCUtils.fromHex(ii.getAID()));
                            // A non-zero status becomes a CardAdminException, so it goes through
                            // the same error mapping as other card failures. It aborts the whole
                            // request rather than skipping this key.
                            if (retVal != 0) {
                                throw new CardAdminException(retVal, "cannot change to Application.");

                            }
                            log.write("class SL_IRR_11_Certificates: process: changed to application", 2);

                            // card object holding the certificate
                            CardObject coKey = ii.getCardObject();
                            byte[] byCertBytes = null;
                            // A key whose certificate file cannot be read is left out of the
                            // response, because Pair is appended only at the end of this
                            // iteration. Data that does not parse as a certificate fails the whole
                            // request instead.
                            try {
                                // try to read the certificate
                                byCertBytes = card.readCardFile(SCUtils.fromHex(coKey.getFID_KID()), 2000).getBytes();

                            } catch (CardAdminException e) {
                                // error in reading the certificate, ignore. Go to the next certificate
                                continue;
                            }
                            log.write("class SL_IRR_11_Certificates: process: after read certificate", 2);

                            X509Certificate cert = null;

                            try {
                                cert = new X509Certificate(byCertBytes);
                            } catch (Exception ex) {
                                log.write("class SL_IRR_11_Certificates: createResponse: get certificate, Exception:" + ex.getMessage(), 0);
                                throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(getProtocolVersion()),
                                        "card certificate invalid",
                                        rb.getString("SLMsg_20"));
                            }

                            // The Base64 text is taken from the parsed certificate's encoding, not
                            // from the raw bytes read from the card.
                            String Base64Cert = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(cert.getEncoded());
                            B64Elem.appendChild(xmlDocument.createTextNode(Base64Cert));
                            assocArrayData.appendChild(Pair);
                        }
                    } else {
                        log.write("class SL_IRR_11_Certificates: createResponse: certificate with specified key cannot be found, key:" + sSearchString, 0);
                        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "certificate with specified key cannot be found, key:" + sSearchString,
                                rb.getString("SLMsg_330"));
                    }
                }
                break;
                case READ_KEYS: {//ReadKeys
                    String[] Keys = getKeys(sSearchString);
                    if (Keys.length > 0) {
                        for (int i = 0; i < Keys.length; i++) {
                            Element Key = xmlDocument.createElement(
                                    (getProtocolVersion() == 2) ? "sl10:Key" : "sl12:Key");
                            Key.appendChild(xmlDocument.createTextNode(Keys[i]));
                            assocArrayData.appendChild(Key);
                        }
                    } else {
                        log.write("class SL_IRR_11_Certificates: createResponse: certificate with specified key cannot be found, key:" + sSearchString, 0);
                        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "certificate with specified key cannot be found, key:" + sSearchString,
                                rb.getString("SLMsg_330"));
                    }
                }
                break;

                case READ_VALUE: {//ReadValue
                    // Unlike ReadPairs, a read failure here is not skipped: the CardAdminException
                    // reaches the shared mapping below and no response is produced. The Pair is
                    // attached before the read, but the document is discarded on any throw.
                    if (getExactKey(sSearchString)) {
                        Element Pair = xmlDocument.createElement(
                                (getProtocolVersion() == 2) ? "sl10:Pair" : "sl12:Pair");
                        Pair.setAttribute("Key", sSearchString);

                        assocArrayData.appendChild(Pair);
                        Element B64Elem = xmlDocument.createElement(
                                (getProtocolVersion() == 2) ? "sl10:Base64Content" : "sl12:Base64Content");
                        Pair.appendChild(B64Elem);
                        // get infobox identifier for the requested alias
                        InfoboxIdentifier ii = infoboxApp.getIdentifier(sSearchString);

                        // go to the application

                        int retVal = card.gotoApplication(SCUtils.fromHex(ii.getAID()));
                        if (retVal != 0) {
                            throw new CardAdminException(retVal, "cannot change to Application.");

                        }
                        log.write("class SL_IRR_11_Certificates: process: changed to application", 2);

                        // card object holding the certificate
                        CardObject coKey = ii.getCardObject();
                        byte[] byCertBytes = card.readCardFile(SCUtils.fromHex(coKey.getFID_KID()), 2000).getBytes();
                        log.write("class SL_IRR_11_Certificates: process: after read certificate", 2);

                        X509Certificate cert = null;

                        try {
                            cert = new X509Certificate(byCertBytes);
                        } catch (Exception ex) {
                            log.write("class SL_IRR_11_Certificates: createResponse: get certificate, Exception:" + ex.getMessage(), 0);
                            throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(getProtocolVersion()),
                                    "card certificate invalid",
                                    rb.getString("SLMsg_20"));
                        }

                        String Base64Cert = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(cert.getEncoded());
                        B64Elem.appendChild(xmlDocument.createTextNode(Base64Cert));
                    } else {
                        log.write("class SL_IRR_11_Certificates: createResponse: certificate with specified key cannot be found, key:" + sSearchString, 0);
                        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "certificate with specified key cannot be found, key:" + sSearchString,
                                rb.getString("SLMsg_330"));
                    }
                }
                break;

                // With iReadType 0 the response holds an empty AssocArrayData. validate rejects
                // that case, so this happens only when validate was not called.
                default:
                    break;
            }
        } catch (CardAdminException e) {
            // problem during reading certificates
            int errCode = e.getErrorCode();

            log.write("class SL_IRR_11_Certificates: createResponse: getCertificateValues, error:" + errCode, 0);

            String subErrMsg = "";
            // Masking an int with 0xffffffff leaves it unchanged, so each test is a plain equality
            // on the signed code. This mapping also knows -2147390846, which the one in process
            // does not.
            if ((errCode & 0xffffffff) == -2147483644)
                subErrMsg = rb.getString("SCardMSG_120");
            else if ((errCode & 0xffffffff) == -2147483640)
                subErrMsg = rb.getString("SCardMSG_100");
            else if ((errCode & 0xffffffff) == -2147483642)
                subErrMsg = rb.getString("SCardMSG_80");
            else if ((errCode & 0xffffffff) == -2147090430)
                subErrMsg = rb.getString("SCardMSG_230");
            else if ((errCode & 0xffffffff) == -2147390846)
                subErrMsg = rb.getString("SCardMSG_330");
            else
                subErrMsg = rb.getString("SCardMSG_250");

            throw new SigClientException(ErrorCodes.getCardErrorCode(errCode, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(errCode), subErrMsg);
        } catch (SigClientException e) {
            // rethrow the exception
            throw e;
        } catch (Exception e) {
            // something happened, maybe the card is not present, reader not there etc
            log.write("class SL_IRR_11_Certificates: createResponse: unexpected Exception:" + e.getMessage(), 0);

            throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
                    "unexpected error:" + e.getMessage(),
                    rb.getString("SLMsg_10") + e.getMessage());
        } finally {
            // always release the card instance before ending

            card.releaseInstance();

        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // By this point the finally block above has already released the card; serializing needs
        // no card access.
        try {
            DOMUtilsImpl util = new DOMUtilsImpl();
            util.serializeDocument(xmlDocument, out);
        } catch (Exception e) {
        }

        log.write("class SL_IRR_11_Certificates: createResponse: end", 2);

        return out.toByteArray();

    } // createResponse

    /**
     * Exact, case-sensitive lookup of the ReadValue key among the aliases. No wildcard expansion
     * is done here, so "*" matches only an alias literally named "*".
     */
    private boolean getExactKey(String sKeyValue) {
        for (int i = 0; i < sCertificateKeys.length; i++)
            if (sCertificateKeys[i].equals(sKeyValue)) return true;
        return false;
    }

    /**
     * Returns the configured aliases that match sPattern under wildcardSearch. Duplicate aliases
     * collapse into one entry. The result comes from a HashSet, so the order of the returned keys,
     * and of the Key and Pair elements built from them, is unspecified. sCertificateKeys must
     * already have been filled by process.
     */
    private String[] getKeys(String sPattern) {
        String[] sRetVal = null;
        Set keysSet_i = new HashSet();
        Set result;
        for (int i = 0; i < sCertificateKeys.length; i++)
            keysSet_i.add(sCertificateKeys[i]);
        result = wildcardSearch(keysSet_i, sPattern);
        sRetVal = new String[result.size()];
        int i = 0;

        for (Iterator it = result.iterator(); it.hasNext();) {
            sRetVal[i++] = (String) it.next();
        }
        return sRetVal;
    }

} // class SL_IRR_11_Certificates
