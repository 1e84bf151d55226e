/*
 * Answers an infobox read request for an associative-array infobox on a smart card. validate reads
 * the request document and records the infobox name, the read mode (keys, pairs or a single value)
 * and the search string. process finds the inserted card's configuration by its ATR and collects
 * every alias of the infobox's identifiers as the available keys; createResponse then builds the
 * InfoboxReadResponse XML. For pairs and values, the card application is selected, the file behind
 * each key is read, converted by ConvertAsn1XML and embedded as parsed XML or Base64 text. State
 * passes between these steps through instance fields, so validate has to run before process.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.card.access.CardData;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.InfoboxApplication;
import at.obviTor.card.config.InfoboxIdentifier;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.BinaryData;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Parser;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.ConvertAsn1XML;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.CardAdminException;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayInputStream;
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
import org.xml.sax.helpers.AttributesImpl;

import java.util.Base64;

/**
 * Holds per-request state: the constructor stores the request document and a card handle, validate
 * fills the read mode and search string, and process fills the infobox application and key list
 * that createResponse consumes.
 */
public class SL_IRR_11_Other extends XMLRequest {

    public static final String SL_REQUEST = "SL_IRR_11_Other";

    private Card 			card 	= null;
    private String 			sInfoboxIdentifier = "";
    /**
     * Read-mode codes stored in iReadType: ReadKeys lists matching key names, ReadPairs returns
     * key and content for every match, ReadValue returns the content of one exactly named key.
     */
    private final int 		READ_KEYS = 1;
    private final int 		READ_PAIRS = 2;
    private final int 		READ_VALUE = 3;
    /**
     * Stays 0 until validate finds one of the three read elements; validate resets it to 0 at the
     * start of each call.
     */
    private int 				iReadType = 0;
    /**
     * Pattern for ReadKeys and ReadPairs, with '*' wildcards per '/' segment as handled by
     * wildcardSearch; for ReadValue it holds the Key attribute and is compared literally.
     */
    private String 			sSearchString = "";
    private Log 				log;


    /**
     * 
     * constructor
     * 
     * @param request
     * @param splash 
     * @throws SigClientException 
     * 
     */
    public SL_IRR_11_Other(Document request, Splash splash) throws SigClientException {
        // Card.getInstance takes the parent window from GlobalContext; a CardAdminException there
        // becomes a SigClientException with the card-unexpected-error code for the current
        // protocol version, so the constructor never returns without a card handle.
        log = Log.getInstance();
        log.write("class SL_IRR_11_Other: constructor: start", 2);
        rb = LangRes.getInstance().getBundle();
        // init members
        this.request = request;
        this.splashWindow = splash;
        try {
            card = Card.getInstance(GlobalContext.getInstance().getParentWindow());
        } catch (CardAdminException cae) {
            log.write("class SL_IRR_11_Other: constructor: Card.getInstance, Exception: " + cae.getErrorCode(), 2);
            throw new SigClientException(ErrorCodes.get_ERR_CARD_UNEXPECTED_ERROR(getProtocolVersion()), 
                    "an error occured during card.getInstance, Exception:" + cae.getMessage(),
                    rb.getString("SLMsg_130"));
        }

        log.write("class SL_IRR_11_Other: constructor: end", 2);
    }

    /**
     * handle request
     * 
     * @throws SigClientException 
     * 
     */
    @Override
    public Response process() throws SigClientException {
        // Looks up the card configuration first and only then builds the response, so
        // createResponse can rely on infoboxApp and sInfoboxKeys being set; it also relies on
        // validate having filled sInfoboxIdentifier, iReadType and sSearchString.
        log.write("class SL_IRR_11_Other: process: start", 2);
        // read infobox informations and keys from the token configuration

        GlobalContext.getInstance();
        try {
            // find card/token
            byte[] bATR = null;
            log.write("class SL_IRR_11_Other: process: before getATR", 2);
            // The ATR, rendered as hex by SCUtils.toHex, is the key under which Tokens holds the
            // configuration for this card type.
            bATR = card.getATR();
            log.write("class SL_IRR_11_Other: process: ATR:" +
                    SCUtils.toHex(bATR, false), 2);
            // retrieve configuration
            Tokens conf = Tokens.getInstance();
            log.write("class SL_IRR_11_Other: process: configuration created", 2);
            Token token = conf.getToken(SCUtils.toHex(bATR, false));
            if (token == null) {
                // not found
                log.write("class SL_IRR_11_Other: process: Token not found in configuration",
                        2);
                // Raised as a CardAdminException so the shared catch below maps this code to the
                // SCardMSG_100 text, the same way as errors coming from the card layer.
                throw new CardAdminException(
                        -2147483640, "Card with ATR:" +
                        SCUtils.toHex(bATR, false) + " not found in configuration");
            }
            log.write("class SL_IRR_11_Other: process: Token found in configuration",
                    2);
            // Looks up the infobox named in the request; an unknown name leads to the code that
            // the catch maps to SCardMSG_230.
            infoboxApp = token.getInfoboxApplication(sInfoboxIdentifier);
            if (infoboxApp == null) {
                log.write("class SL_IRR_11_Other: process: " + sInfoboxIdentifier +
                        " not found in configuration", 2);
                // not found, error
                throw new CardAdminException(
                        -2147090430, "Card does not support " +
                        sInfoboxIdentifier);
            }
            log.write("class SL_IRR_11_Other: process:" + sInfoboxIdentifier +
                    " found in configuration", 2);
            // collect all aliases of the infobox identifiers as keys
            Vector v = new Vector();
            // Flattens all aliases of all identifiers into one list, so an identifier with several
            // aliases can be addressed by any of them; duplicates are kept here and collapse later
            // in getKeys.
            infoboxIds = infoboxApp.getIdentifiers();
            for (int i = 0; i < infoboxIds.length; i++) {
                String[] sAliases = infoboxIds[i].getAliases();
                for (int j = 0; j < sAliases.length; j++) {
                    v.addElement(sAliases[j]);
                }
            }
            // Vector.copyInto needs an array at least v.size() long, which is why the array is
            // sized from the vector.
            sInfoboxKeys = new String[v.size()];
            v.copyInto(sInfoboxKeys);
            log.write("class SL_IRR_11_Other: process: after keys", 2);
        } catch (CardAdminException cae) {
            // Codes not listed fall back to the generic SCardMSG_250 text; the numeric code is
            // still passed to ErrorCodes for the protocol-specific error code and message.
            int iErr = cae.getErrorCode();
            log.write("class SL_IRR_11_Other: process: getKeyNames, error:" + iErr, 0);
            String sMsg = "";
            if (iErr == -2147483644)
                sMsg = rb.getString("SCardMSG_120");
            else if (iErr == -2147483640)
                sMsg = rb.getString("SCardMSG_100");
            else if (iErr == -2147483642)
                sMsg = rb.getString("SCardMSG_80");
            else if (iErr == -2147090430)
                sMsg = rb.getString("SCardMSG_230");
            else
                sMsg = rb.getString("SCardMSG_250");
            // The card handle is released here because createResponse, whose finally block
            // releases it on the normal path, is not reached after this failure.
            card.releaseInstance();
            throw new SigClientException( 
                    ErrorCodes.getCardErrorCode(iErr, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(iErr), sMsg);
        }

        /* create the response object */
        try {
            // createResponse returns the serialized XML bytes; the message stays empty on success.
            Response response = new Response();
            response.setResponse(createResponse());
            response.setMessage("");
            log.write("class SL_IRR_11_Other: process: end", 2);
            return response;
        } catch (SigClientException ex) {
            // Rethrown unchanged so specific codes from createResponse, such as the unknown-key
            // error, are not replaced by the generic unknown-error code below.
            throw ex;
        } catch (Exception ex) {
            // all (even unexpected) exceptions are fatal at this point...
            log.write("class SL_IRR_11_Other: process: Exception:" + ex.getMessage(), 0);
            throw new SigClientException(
                    ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), 
                    "unexpected error:" + ex.getMessage(),
                    rb.getString("SLMsg_10") + ex.getMessage());
        }
    }

    /**
     * validate request
     * 
     * @throws SigClientException 
     * 
     */
    @Override
    public void validate() throws SigClientException {
        // The namespace prefix passed to XMLUtils in every lookup below is sl10 for protocol
        // version 2 and sl12 otherwise.
        iReadType = 0;
        log.write("class SL_IRR_11_Other: validate: start", 2);
        Element el = null;
        try {
            el = XMLUtils
                    .getElement("//",
                            "InfoboxIdentifier",
                            request,
                            getProtocolVersion() == 2 ? "sl10" :
                                "sl12");
            // If the InfoboxIdentifier element is missing or has no child node, the resulting
            // NullPointerException is caught by the generic handler below and reported as a
            // request-parameter error.
            sInfoboxIdentifier = el.getFirstChild().getNodeValue();
            Element elBFP = XMLUtils
                    .getElement("//",
                            "BinaryFileParameters",
                            request,
                            getProtocolVersion() == 2 ? "sl10" :
                                "sl12");
            // Only associative-array infoboxes are handled here, so a request carrying
            // BinaryFileParameters is rejected with the unknown-infobox-type code.
            if (!(elBFP == null)) {
                log.write("class SL_IRR_11_Other: validate: wrong Parameter (BinaryFildParameter) found.", 0);
                throw new SigClientException (
                        ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(getProtocolVersion()),
                        "BinaryFileParameter not supported.",
                        rb.getString("SLMsg_120"));
            } else {
                Element elASAP = XMLUtils
                        .getElement("//",
                                "AssocArrayParameters",
                                request,
                                getProtocolVersion() == 2 ? "sl10" :
                                    "sl12");
                // A request with neither binary-file nor associative-array parameters has nothing
                // usable and is rejected.
                if (elASAP == null) {
                    log.write("class SL_IRR_11_Other: validate: no AssocArrayParameter found.", 0);
                    throw new SigClientException(
                            ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()),
                            "an error occured during reading AssocArrayParameter-Element.",
                            rb.getString("SLMsg_120"));
                }
                Element elReadKeys = XMLUtils
                        .getElement("///",
                                "ReadKeys",
                                request,
                                getProtocolVersion() == 2 ? "sl10" :
                                    "sl12");
                // The three read elements are checked in the order ReadKeys, ReadPairs, ReadValue;
                // if a request contains several, the later one overwrites iReadType and
                // sSearchString.
                if (elReadKeys != null) {
                    //check SearchString-Element
                    iReadType = READ_KEYS;
                    // DOM getAttribute yields an empty string, not null, for a missing attribute,
                    // so sSearchString is never null after this line.
                    sSearchString = elReadKeys.getAttribute("SearchString");
                }
                Element elReadPairs = XMLUtils
                        .getElement("///",
                                "ReadPairs",
                                request,
                                getProtocolVersion() == 2 ? "sl10" :
                                    "sl12");
                if (elReadPairs != null) {
                    //check search string
                    iReadType = READ_PAIRS;
                    sSearchString = elReadPairs.getAttribute("SearchString");
                    // Both "true" and "1" are accepted, the two true forms of an XML Schema
                    // boolean; any other value, including a missing attribute, leaves the flag
                    // unchanged.
                    if (elReadPairs.getAttribute("ValuesAreXMLEntities").equals("true")
                            || elReadPairs.getAttribute("ValuesAreXMLEntities").equals("1"))
                        bValuesAreXMLEntities = true;
                }
                Element elReadValue = XMLUtils
                        .getElement("///",
                                "ReadValue",
                                request,
                                getProtocolVersion() == 2 ? "sl10" :
                                    "sl12");
                if (elReadValue != null) {
                    iReadType = READ_VALUE;
                    // ReadValue names its key in the Key attribute rather than SearchString;
                    // createResponse later matches it exactly through getExactKey, without
                    // wildcards.
                    sSearchString = elReadValue.getAttribute("Key");
                    if (elReadValue.getAttribute("ValueIsXMLEntity").equals("true")
                            || elReadValue.getAttribute("ValueIsXMLEntity").equals("1"))
                        bValuesAreXMLEntities = true;
                }
            }
        } catch (SigClientException ex) {
            // Errors raised above keep their own codes; only unexpected exceptions are wrapped.
            throw ex;
        } catch (Exception ex) {
            log.write("class SL_IRR_11_Other: validate: Exception:" + ex.getMessage(), 0);
            throw new SigClientException(
                    ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(getProtocolVersion()),
                    "an error occured during reading the request parameters, error:" + ex.getMessage(),
                    rb.getString("SLMsg_120") + ex.getMessage());
        }
    }

    /** returns a set of search strings that are returned from a search on the arg.<br>
     *  Path segments are separated by '/'. In each segment of the search string the wildcard
     *  character '*' (0 or more characters) is allowed.
     * 
     * @param aliasSet a set of available search strings (aliase)
     * @param search a search pattern to search the alias-List
     * @return a subset of the alias list that contains all hits for search
     */
    public static Set wildcardSearch(Set aliasSet, String search) {
        // Alias and pattern are split on '/' and must have the same number of segments;
        // StringTokenizer skips empty segments, so "a//b" counts as two segments, just like "a/b".
        Set result = new HashSet();

        Iterator itAlias = aliasSet.iterator();
        String alias;
        StringTokenizer stSearch;
        StringTokenizer stAlias;

        while (itAlias.hasNext()) {
            alias = (String) itAlias.next();
            stSearch = new StringTokenizer(search, "/");
            stAlias = new StringTokenizer(alias, "/");
            if (stAlias.countTokens() != stSearch.countTokens()) continue;

            String s1, s2;
            // Starts true so that an alias and a pattern with no segments at all count as a hit.
            boolean hit = true;

            while (stAlias.hasMoreTokens()) {
                s1 = stAlias.nextToken();
                s2 = stSearch.nextToken();

                // Only the first '*' in a segment acts as a wildcard: the text before it must be a
                // prefix and the text after it a suffix of the alias segment, and any later '*' is
                // compared literally as part of that suffix.
                int i = s2.indexOf('*');
                // The length test keeps prefix and suffix from overlapping: pattern "ab*ba"
                // against "aba" passes startsWith and endsWith, but 3 is less than 5 - 1, so it
                // misses; against "abba", 4 >= 4 and it matches with '*' standing for nothing.
                if (i == -1) hit = s1.equals(s2);
                else hit = s1.length() >= s2.length() - 1 && s1.startsWith(s2.substring(0, i)) && s1.endsWith(s2.substring(i + 1));

                // Stops at the first failing segment; hit stays false so the alias is not added.
                if (!hit) break;
            }

            if (hit) result.add(alias);
        }

        return result;
    }

    /**
     * Builds a fresh DOM whose AssocArrayData child is filled by the chosen read mode; after the
     * switch the card handle is released and the document is serialized to bytes.
     */
    private byte[] createResponse() throws SigClientException {
        log.write("class SL_IRR_11_Other: createResponse: start", 2);

        Document doc = (Document) new DocumentImpl();
        // Protocol version 2 gets the older namespace and the sl10 prefix; every other version
        // gets the 1.2 namespace and the sl prefix, and the same choice is repeated for every
        // element created below.
        String namespaceURL = getProtocolVersion() == 2 ?
                "http://www.buergerkarte.at/namespaces/securitylayer/20020225#" :
                    "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
        Element root = doc.createElementNS(namespaceURL, (getProtocolVersion() == 2 ?
                "sl10" :
                    "sl")
                    + ":InfoboxReadResponse");
        // Declares the prefix explicitly on the root so the prefixed child elements created below
        // with plain createElement carry that namespace once serialized.
        Attr xmlns = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
                + (getProtocolVersion() == 2 ?
                        "sl10" :
                            "sl"));
        xmlns.setNodeValue(namespaceURL);
        root.setAttributeNode(xmlns);
        doc.appendChild(root);
        Element elOuter = doc.createElement((getProtocolVersion() == 2 ?
                "sl10" :
                    "sl")
                    + ":AssocArrayData");
        root.appendChild(elOuter);

        try {
            String[] s = null;
            // Each branch either adds at least one child to elOuter or throws the
            // unknown-associative-array-key error; READ_KEYS and READ_PAIRS use wildcard matching
            // via getKeys, READ_VALUE needs an exact key.
            switch (iReadType) {
                case READ_KEYS:
                    //get key names
                    s = getKeys(sSearchString);

                    //create xml
                    //no key?
                    if (s.length > 0) {
                        // One Key element per matching alias, in the HashSet iteration order
                        // produced by getKeys rather than configuration order.
                        for (int i = 0; i < s.length; i++) {
                            Element elInner = doc.createElement((getProtocolVersion() == 2 ?
                                    "sl10" :
                                        "sl")
                                    + ":Key");
                            elInner.appendChild(doc.createTextNode(s[i]));
                            elOuter.appendChild(elInner);
                        }
                    } else {
                        //no infobox found
                        log.write("class SL_IRR_11_Other: createResponse: " +
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, 0);
                        // An empty match set is an error rather than an empty list, reported with
                        // the SLMsg_480 text.
                        throw new SigClientException(
                                ErrorCodes
                                .get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, rb.getString("SLMsg_480"));
                    }
                    break;
                case READ_PAIRS:
                    //get value
                    s = getKeys(sSearchString);

                    //create xml
                    //no key?
                    if (s.length > 0) {
                        // read card file
                        for (int i = 0; i < s.length; i++) {
                            // Each matched key gets a Pair element naming it in its Key attribute
                            // and holding either XMLContent or Base64Content, depending on
                            // bValuesAreXMLEntities.
                            Element elInner = doc.createElement((getProtocolVersion() == 2 ?
                                    "sl10" :
                                        "sl")
                                    + ":Pair");
                            elInner.setAttribute("Key", s[i]);
                            elOuter.appendChild(elInner);

                            Element elContent = null;
                            if (bValuesAreXMLEntities) {
                                elContent = doc.createElement((getProtocolVersion() == 2 ?
                                        "sl10" :
                                            "sl")
                                        + ":XMLContent");
                                elInner.appendChild(elContent);
                            } else {
                                elContent = doc.createElement((getProtocolVersion() == 2 ?
                                        "sl10" :
                                            "sl")
                                        + ":Base64Content");
                                elInner.appendChild(elContent);
                            }

                            // get the infobox
                            InfoboxIdentifier id = infoboxApp.getIdentifier(s[i]);
                            CardData data;
                            int ret = 0;
                            // The application is selected by the identifier's hex AID before its
                            // file is read; a non-zero return code is thrown as CardAdminException
                            // and mapped to a message in the catch at the end.
                            ret = card.gotoApplication(SCUtils.fromHex(id.getAID()));
                            if (ret != 0) throw new CardAdminException(ret,
                                    "cannot change to Application.");
                            log.write("class SL_IRR_11_Other: createResponse: changed to application", 2);
                            CardObject co = id.getCardObject();
                            // The file is addressed by the card object's hex FID_KID and read from
                            // offset 0.
                            data = card.readCardFile(SCUtils.fromHex(co.getFID_KID()), 0);
                            log.write("class SL_IRR_11_Other: createResponse: after read data", 2);
                            byte[] d = null;
                            // Type 1 is handled as one transparent block converted in one go; any
                            // other type is handled as a list of records.
                            if (data.getType() == 1) {
                                log.write("class SL_IRR_11_Other: createResponse: filetype transparent", 2);
                                d = data.getBytes();
                                log.write("class SL_IRR_11_Other: createResponse: prepare xml",
                                        2);
                                // These xsi attributes are passed to ConvertAsn1XML together with
                                // the key s[i] as the root name.
                                AttributesImpl attr = new AttributesImpl();
                                attr.addAttribute("", "", "xmlns:xsi", "CDATA",
                                        "http://www.w3.org/2001/XMLSchema-instance");
                                attr.addAttribute("", "", "xsi:noNamespaceSchemaLocation",
                                        "CDATA", "e-card-security-layer.xsd");
                                log.write("class SL_IRR_11_Other: createResponse: before ConvertAsn1XML", 2);
                                ConvertAsn1XML ca2x = new ConvertAsn1XML(s[i], attr);
                                log.write("class SL_IRR_11_Other: createResponse: after ConvertAsn1XML", 2);
                                ca2x.startConvertion(d);
                                log.write("class SL_IRR_11_Other: createResponse: after startConvertion", 2);
                                // In XML mode the converted bytes are parsed into their own
                                // document, and importNode with deep=true copies its root into
                                // doc, since DOM does not allow appending a node owned by another
                                // document.
                                if (bValuesAreXMLEntities) {
                                    Parser p = new Parser(false, null);
                                    p.setExternalResolver(new DummyEntityResolver());
                                    p.parse(new ByteArrayInputStream(ca2x.getXMLData()));
                                    Document xmldoc = p.getDocument();
                                    log.write("class SL_IRR_11_Other: createResponse: after parsing", 2);
                                    elContent.appendChild((Element) doc.importNode(xmldoc
                                            .getDocumentElement(), true));
                                    log.write("class SL_IRR_11_Other: createResponse: after importNode", 2);
                                } else {
                                    log.write("class SL_IRR_11_Other: createResponse: base64-format", 2);
                                    // MIME Base64 with 76-character lines separated by a single LF
                                    // and no trailing separator: 100 bytes of XML give 136
                                    // characters, written as 76, a newline, then 60.
                                    elContent.appendChild(doc.createTextNode(Base64.getMimeEncoder(76, new byte[]{'\n'})
                                            .encodeToString(ca2x.getXMLData())));
                                }
                            } else {
                                log.write("class SL_IRR_11_Other: createResponse: record file", 2);
                                // Each record is converted separately with no root name and no
                                // attributes, and the fragments are joined inside a root element
                                // built by hand from the key and the xsi declarations: for key X
                                // with two records, the opening X tag, record one, record two,
                                // then the closing X tag.
                                BinaryData[] bds = data.getRecords();
                                String xml = "<" + s[i]
                                                    + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='e-card-security-layer.xsd'>";
                                AttributesImpl attr = new AttributesImpl();
                                for (int j = 0; j < bds.length; j++) {
                                    log.write("class SL_IRR_11_Other: createResponse: loop records:" + j, 2);
                                    d = bds[j].getBytes();
                                    log.write("class SL_IRR_11_Other: createResponse: create xml", 2);
                                    ConvertAsn1XML ca2x = new ConvertAsn1XML("", attr);
                                    log.write("class SL_IRR_11_Other: createResponse: after ConvertAsn1XML", 2);
                                    ca2x.startConvertion(d);
                                    log.write("class SL_IRR_11_Other: createResponse: after startConvertion", 2);
                                    // Each fragment is decoded as UTF-8 here and the whole string
                                    // is encoded as UTF-8 again below, for the parser or the
                                    // Base64 encoder.
                                    xml = xml + new String(ca2x.getXMLData(), "UTF-8");
                                }
                                log.write("class SL_IRR_11_Other: createResponse: finalize XML", 2);
                                xml = xml + "</" + s[i] + ">";
                                // now parse
                                if (bValuesAreXMLEntities) {
                                    // In XML mode the joined string must parse as one document,
                                    // and a parse failure ends in the generic catch as an unknown
                                    // error; in Base64 mode the string is encoded without parsing.
                                    Parser p = new Parser(false, null);
                                    p.setExternalResolver(new DummyEntityResolver());
                                    p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                                    Document xmldoc = p.getDocument();
                                    log.write("class SL_IRR_11_Other: createResponse: after parsing", 2);
                                    elContent.appendChild((Element) doc.importNode(xmldoc
                                            .getDocumentElement(), true));
                                } else
                                    elContent.appendChild(doc.createTextNode(Base64.getMimeEncoder(76, new byte[]{'\n'})
                                    .encodeToString(xml.getBytes("UTF-8"))));
                            }
                        }// for multiple keys
                    } else {
                        //no infobox found
                        log.write("class SL_IRR_11_Other: createResponse: " +
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, 0);
                        throw new SigClientException(
                                ErrorCodes
                                .get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, rb.getString("SLMsg_480"));
                    }
                    break;
                case READ_VALUE:
                    //check for the exact key
                    if (getExactKey(sSearchString)) {
                        // ReadValue yields one Pair: the search string must equal a key exactly,
                        // and the card read and conversion below follow the same steps as for one
                        // ReadPairs match.
                        Element elInner = doc.createElement((getProtocolVersion() == 2 ?
                                "sl10" :
                                    "sl")
                                + ":Pair");
                        elInner.setAttribute("Key", sSearchString);
                        elOuter.appendChild(elInner);

                        Element elContent = null;
                        if (bValuesAreXMLEntities) {
                            elContent = doc.createElement((getProtocolVersion() == 2 ?
                                    "sl10" :
                                        "sl")
                                    + ":XMLContent");
                            elInner.appendChild(elContent);
                        } else {
                            elContent = doc.createElement((getProtocolVersion() == 2 ?
                                    "sl10" :
                                        "sl")
                                    + ":Base64Content");
                            elInner.appendChild(elContent);
                        }

                        // get the infobox
                        InfoboxIdentifier id = infoboxApp.getIdentifier(sSearchString);
                        CardData data;
                        int ret = 0;
                        ret = card.gotoApplication(SCUtils.fromHex(id.getAID()));
                        if (ret != 0) throw new CardAdminException(ret,
                                "cannot change to Application.");
                        log.write("class SL_IRR_11_Other: createResponse: changed to application", 2);
                        CardObject co = id.getCardObject();
                        data = card.readCardFile(SCUtils.fromHex(co.getFID_KID()), 0);
                        byte[] d = null;

                        if (data.getType() == 1) {
                            log.write("class SL_IRR_11_Other: createResponse: transparent file", 2);
                            d = data.getBytes();
                            log.write("class SL_IRR_11_Other: createResponse: prepare XML",
                                    2);
                            // prepare datafields
                            AttributesImpl attr = new AttributesImpl();

                            attr.addAttribute("", "", "xmlns:xsi", "CDATA",
                                    "http://www.w3.org/2001/XMLSchema-instance");
                            attr.addAttribute("", "", "xsi:noNamespaceSchemaLocation",
                                    "CDATA", "e-card-security-layer.xsd");

                            // now convert into xml
                            log.write("class SL_IRR_11_Other: createResponse: before ConvertAsn1XML", 2);
                            // The root name given to ConvertAsn1XML is the requested key itself,
                            // exactly as written in the request.
                            ConvertAsn1XML ca2x = new ConvertAsn1XML(sSearchString, attr);
                            log.write("class SL_IRR_11_Other: createResponse: after ConvertAsn1XML", 2);
                            ca2x.startConvertion(d);
                            log.write("class SL_IRR_11_Other: createResponse: after startConvertion", 2);
                            if (bValuesAreXMLEntities) {
                                Parser p = new Parser(false, null);
                                p.setExternalResolver(new DummyEntityResolver());
                                p.parse(new ByteArrayInputStream(ca2x.getXMLData()));
                                Document xmldoc = p.getDocument();
                                log.write("class SL_IRR_11_Other: createResponse: after parsing", 2);
                                elContent.appendChild((Element) doc.importNode(xmldoc
                                        .getDocumentElement(), true));
                            } else {
                                log.write("class SL_IRR_11_Other: createResponse: base64 format", 2);
                                elContent.appendChild(doc.createTextNode(Base64.getMimeEncoder(76, new byte[]{'\n'})
                                        .encodeToString(ca2x.getXMLData())));
                            }
                        } else {
                            log.write("class SL_IRR_11_Other: createResponse: record file", 2);
                            BinaryData[] bds = data.getRecords();
                            // Record files are wrapped the same way as in ReadPairs, with the
                            // requested key as the root element name.
                            String xml = "<" + sSearchString
                                    + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='e-card-security-layer.xsd'>";
                            AttributesImpl attr = new AttributesImpl();
                            for (int j = 0; j < bds.length; j++) {
                                log.write("class SL_IRR_11_Other: createResponse: loop records:" + j, 2);
                                d = bds[j].getBytes();
                                log.write("class SL_IRR_11_Other: createResponse: create XML", 2);
                                ConvertAsn1XML ca2x = new ConvertAsn1XML("", attr);
                                log.write("class SL_IRR_11_Other: createResponse: after ConvertAsn1XML", 2);
                                ca2x.startConvertion(d);
                                log.write("class SL_IRR_11_Other: createResponse: after startConvertion", 2);
                                // build xml
                                xml = xml + new String(ca2x.getXMLData(), "UTF-8");
                            }
                            log.write("class SL_IRR_11_Other: createResponse: finalize XML", 2);
                            xml = xml + "</" + sSearchString + ">";
                            // now parse
                            if (bValuesAreXMLEntities) {
                                Parser p = new Parser(false, null);
                                p.setExternalResolver(new DummyEntityResolver());
                                p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                                Document xmldoc = p.getDocument();
                                log.write("class SL_IRR_11_Other: createResponse: after parsing", 2);
                                elContent.appendChild((Element) doc.importNode(xmldoc
                                        .getDocumentElement(), true));
                            } else {
                                log.write("class SL_IRR_11_Other: createResponse: base64 format", 2);
                                elContent.appendChild(doc.createTextNode(Base64.getMimeEncoder(76, new byte[]{'\n'})
                                .encodeToString(xml.getBytes("UTF-8"))));
                            }
                        }
                        log.write("class SL_IRR_11_Other: createResponse: after read data", 2);
                    } else {
                        //no infobox found
                        log.write("class SL_IRR_11_Other: createResponse: " +
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, 0);
                        // A key that is not an exact alias gets the same unknown-key error as an
                        // empty wildcard match.
                        throw new SigClientException(
                                ErrorCodes
                                .get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(getProtocolVersion()),
                                "infobox with specified key cannot be found, key:"
                                + sSearchString, rb.getString("SLMsg_480"));
                    }
                    break;
                // Reached when iReadType is still 0; no error is raised and the response carries
                // an empty AssocArrayData element.
                default:
                    // there is no such case
                    
            }
        }// catch cardadmin exceptions
        catch (CardAdminException cae) {
            // Same message mapping as in process, plus one further code mapped to SCardMSG_370;
            // this also covers the CardAdminException thrown above when gotoApplication fails.
            int iErr = cae.getErrorCode();
            log.write("class SL_IRR_11_Other: createResponse: getInfoboxValues, error:" + iErr, 0);
            String sMsg = "";
            if (iErr == -2147483644)
                sMsg = rb.getString("SCardMSG_120");
            else if (iErr == -2147483640)
                sMsg = rb.getString("SCardMSG_100");
            else if (iErr == -2147483642)
                sMsg = rb.getString("SCardMSG_80");
            else if (iErr == -2147090430)
                sMsg = rb.getString("SCardMSG_230");
            else if (iErr == -2147390846)
                sMsg = rb.getString("SCardMSG_370");
            else
                sMsg = rb.getString("SCardMSG_250");
            throw new SigClientException( 
                    ErrorCodes.getCardErrorCode(iErr, getProtocolVersion()),
                    ErrorCodes.getCardErrorMsg(iErr), sMsg);
        } catch (SigClientException ex) {
            // Unknown-key errors raised in the switch pass through with their own code.
            throw ex;
        } catch (Exception ex) {
            log.write("class SL_IRR_11_Other: createResponse: unexpected Exception:" + ex.getMessage(), 0);
            throw new SigClientException(
                    ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(getProtocolVersion()), 
                    "unexpected error:" + ex.getMessage(),
                    rb.getString("SLMsg_10") + ex.getMessage());
        } finally {
            // free; release ref counter
            card.releaseInstance();
        }
        // Serialization runs only after the switch has succeeded, since every catch above throws;
        // these bytes are what process stores in the Response.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            (new DOMUtilsImpl()).serializeDocument(doc, baos);
        } catch (Exception ex) {}
        log.write("class SL_IRR_11_Other: createResponse: end", 2);
        return baos.toByteArray();
    }
    private Splash splashWindow;
    /**
     * Set in process from the token configuration; createResponse resolves each key to its
     * InfoboxIdentifier through it.
     */
    private InfoboxApplication 			infoboxApp;
    private InfoboxIdentifier[] infoboxIds;
    /**
     * Every alias of every identifier of infoboxApp, filled by process; getKeys and getExactKey
     * search it, so both need process to have run first.
     */
    private String[] sInfoboxKeys;
    private Document request;

    /**
     * Linear, case-sensitive scan of all aliases with no wildcard handling; called only for
     * ReadValue.
     */
    private final boolean getExactKey(String sKey) {
        for (int i = 0; i < sInfoboxKeys.length; i++)
            if (sInfoboxKeys[i].equals(sKey)) return true;
        return false;
    }

    /**
     * Copies the aliases into a HashSet, which drops duplicate aliases, filters them through
     * wildcardSearch and copies the hits into an array whose order follows HashSet iteration, not
     * the configuration.
     */
    private final String[] getKeys(String sSearch) {
        Set set = new HashSet();
        for (int i = 0; i < sInfoboxKeys.length; i++)
            set.add(sInfoboxKeys[i]);
        set = wildcardSearch(set, sSearch);
        String[] sReturn = new String[set.size()];
        Iterator it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            sReturn[i] = (String) it.next();
            i++;
        }
        return sReturn;
    }

    /**
     * Chooses XMLContent with parsed XML over Base64Content; validate sets it true when ReadPairs
     * ValuesAreXMLEntities or ReadValue ValueIsXMLEntity is "true" or "1".
     */
    private boolean bValuesAreXMLEntities = false;
    /**
     * Localized texts from LangRes, loaded in the constructor and used for every user-facing error
     * message in this class.
     */
    private ResourceBundle rb;
}
