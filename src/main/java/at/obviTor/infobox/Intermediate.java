/*
 * Holds the decoded fields of a compressed identity link and renders them as an XML element.
 * Static helpers create elements and read child elements and their text. They use shared static
 * Prefixes and Namespaces objects, so every instance and caller sees the same prefix and namespace
 * mapping. toElement writes the fields in the same order as the ASN.1 layout and base64-encodes
 * binary values in lines of at most 76 characters. The data fields are public and are filled
 * directly by callers such as ASN1Coder.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;

import iaik.utils.Util;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Intermediate {

        public static final String PROP_NAMESPACE_IL_ = "namespace.identityLink";
        public static final String PROP_NAMESPACE_PD_ = "namespace.personData";
        public static final String PROP_NAMESPACE_DS_ = "namespace.xmldsig";
        public static final String PROP_NAMESPACE_XSI_ = "namespace.xsi";
        public static final String PROP_NAMESPACE_ECDSA_ = "namespace.ecdsa";
        public static final String PROP_NS_PREFIX_IL_ = "namespacePrefix.identityLink";
        public static final String PROP_NS_PREFIX_PD_ = "namespacePrefix.personData";
        public static final String PROP_NS_PREFIX_DS_ = "namespacePrefix.xmldsig";
        public static final String PROP_NS_PREFIX_XSI_ = "namespacePrefix.xsi";
        public static final String PROP_NS_PREFIX_ECDSA_ = "namespacePrefix.ecdsa";
        public static final String PROP_NONAMESPACE_SCHEMALOCATION_ = "noNamespaceSchemaLocation";
        public static final String PROP_SCHEMALOCATIONS_ = "schemaLocations";

        /**
         * Shared by all instances and replaced as a whole by init.
         */
        public static Properties properties_ = null;
        /**
         * Static lookups from property-style keys to prefixes and namespace URIs, used by every
         * helper and by toElement.
         */
        public static Prefixes prefixes = new Prefixes();
        public static Namespaces namespaces = new Namespaces();

// Daten
    public  int  version_ = -1;
    public  String issuerTemplate_ = null;
    public  String assertionID_ = null;
    public  String issueInstant_ = null;
    public  PersonData personData_ = null;
    /**
     * Holds PublicKey objects in ASN.1 order; toElement casts each entry to PublicKey.
     */
    public Vector publicKeys_ = new Vector();
    /**
     * toElement encodes signatureValue_ unconditionally, so it must be set. The three digests
     * below are optional and are written only when non-null.
     */
    public byte[] signatureValue_ = null;
    public byte[] referenceDigest_ = null;
    public byte[] ref2ManifestDigest_ = null;
    public byte[] manifestRefDigest_ = null;



 // Elements are always created in the identity link namespace.
 public static Element createElement(Document doc, String namespaceKey, String prefixKey, String localName)
{
    Log.getInstance().write("class Intermediate: createElemenet: start",2);
           // A null prefix gives an unqualified name, which puts the element in the default
           // namespace.
           String thePrefix = prefixes.getPrefix(prefixKey);
           String theName = (thePrefix != null ? thePrefix + ":" + localName : localName);
           return doc.createElementNS(namespaces.getNamespace(PROP_NAMESPACE_IL_), theName);
}
public static String resolvePrefix(String prefixkey){
           return prefixes.getPrefix(prefixkey);
}
public static String  resolveNamespace(String namespacekey){
        return namespaces.getNamespace(namespacekey);
}
public static Element createElementWithText(Document doc, String namespaceKey, String prefixKey,
                                                String elementLocalName, String theText)
{
    Log.getInstance().write("class Intermediate: createElementWithText: start",2);
        Element element = createElement(doc, namespaceKey, prefixKey, elementLocalName);
        Text t = doc.createTextNode(theText);
        element.appendChild(t);
        return element;
 }

/**
 * theIndex is 1-based and counts every matching descendant, not only direct children. For example,
 * theIndex 1 returns item(0), and a list shorter than theIndex gives null.
 */
public static Element getChildElement(Element element, String namespaceName, String localName, int theIndex)
{
    Log.getInstance().write("class Intermediate: getChildElement: end",2);
        NodeList nl = element.getElementsByTagNameNS(namespaceName, localName);
        if (nl.getLength() < theIndex)
            return null;
        return (Element) nl.item(theIndex - 1);
}
public static String getChildElementText(Element element, String namespaceName, String localName, int theIndex)
{
    Log.getInstance().write("class Intermediate: getChildElementText: start",2);
        // Returns the value of the first direct child of node type TEXT_NODE. Elements, comments
        // and CDATA sections are skipped, and the result is null if the element is missing or has
        // no such child.
        Element child = getChildElement(element, namespaceName, localName, theIndex);
        if (child == null)
            return null;
        NodeList nl = child.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node.getNodeType() != Node.TEXT_NODE)
                continue;
            return node.getNodeValue();
        }

        return null;
    }



        public static void init(Properties properties) {
          properties_ = properties;
      }
    /**
     * Base64-encode the supplied byte array and filter out
     * carriage returns so that we can be sure to have only valid
     * Base64 encoded octets in the strict Base64 encoded string.
     */
    public static String strictBase64Encode (byte[] bytesToEncode)
    {
        Log.getInstance().write("class Intermediate: strictBase64Encode: start",2);
        // The encoder's output may contain line breaks; they are stripped below and put back at a
        // fixed width.
        byte[] base64Encoded = Util.Base64Encode(bytesToEncode);
        StringBuffer base64EncodedCharsFiltered =
            new StringBuffer(base64Encoded.length);
        // Counts the newlines inserted so far, so the buffer length minus this count is the number
        // of base64 characters already copied.
        int base64LineCharsCnt = 0;
        int idx = 0;

         while (idx < base64Encoded.length)
        {
            // Filter out carriage returns and linefeeds.
            while (idx < base64Encoded.length &&
                    ((base64Encoded[idx] == 10) /*LF*/||
                    (base64Encoded[idx] == 13) /*CR*/))
            {
                // Skip char.
                idx++;
            }

            // A run of CR/LF at the end leaves nothing to copy, and the loop stops.
            if (idx >= base64Encoded.length)
            {
                break;
            }

            // Max. number of Base64 char. per line according
            // to PeM: 76.
            if ((base64EncodedCharsFiltered.length() >
                    0) &&
                    ((base64EncodedCharsFiltered.length() -
                        base64LineCharsCnt) % 76 == 0))
            {
                // The condition holds when the copied character count is a positive multiple of
                // 76. For example, 100 characters give 76, a newline, then 24. Exactly 152
                // characters end without a trailing newline, because a newline is only added
                // before a further character.
                base64EncodedCharsFiltered.append('\n');
                base64LineCharsCnt++;
            }

            // Each byte is cast straight to char, which fits base64's ASCII alphabet.
            base64EncodedCharsFiltered.append((char) base64Encoded[idx]);
            idx++;
        }

        return base64EncodedCharsFiltered.toString();
    }


    /**
     * Builds a CompressedIdentityLink element with five namespace declarations, followed by the
     * issuer template, assertion ID, issue instant, person, keys, signature and any set digests.
     */
    public Element toElement(Document doc) throws Exception {
            Log.getInstance().write("class Intermediate: toElement: start",2);
            Element ret = null;
            ret = createElement(doc, PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "CompressedIdentityLink");

            // A null prefix maps to the default xmlns declaration; a later null prefix then
            // replaces an earlier one on the same attribute.
            ret.setAttributeNS("http://www.w3.org/2000/xmlns/", prefixes.getPrefix(PROP_NS_PREFIX_IL_) == null ? "xmlns" : "xmlns:" + prefixes.getPrefix(PROP_NS_PREFIX_IL_) , namespaces.getNamespace(PROP_NAMESPACE_IL_));
            ret.setAttributeNS("http://www.w3.org/2000/xmlns/", prefixes.getPrefix(PROP_NS_PREFIX_PD_) == null ? "xmlns" : "xmlns:" + prefixes.getPrefix(PROP_NS_PREFIX_PD_) , namespaces.getNamespace(PROP_NAMESPACE_PD_));
            ret.setAttributeNS("http://www.w3.org/2000/xmlns/", prefixes.getPrefix(PROP_NS_PREFIX_DS_) == null ? "xmlns" : "xmlns:" + prefixes.getPrefix(PROP_NS_PREFIX_DS_) , namespaces.getNamespace(PROP_NAMESPACE_DS_));
            ret.setAttributeNS("http://www.w3.org/2000/xmlns/", prefixes.getPrefix(PROP_NS_PREFIX_XSI_) == null ? "xmlns" : "xmlns:" + prefixes.getPrefix(PROP_NS_PREFIX_XSI_) , namespaces.getNamespace(PROP_NAMESPACE_XSI_));
            ret.setAttributeNS("http://www.w3.org/2000/xmlns/", prefixes.getPrefix(PROP_NS_PREFIX_ECDSA_) == null ? "xmlns" : "xmlns:" + prefixes.getPrefix(PROP_NS_PREFIX_ECDSA_) , namespaces.getNamespace(PROP_NAMESPACE_ECDSA_));
        // CompressedIdentityLink-Elements
            ret.appendChild(doc.createTextNode("\n  "));
            // The "\n  " text nodes indent each child by two spaces and carry no data.
            ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "IssuerTemplate", issuerTemplate_));
            ret.appendChild(doc.createTextNode("\n  "));
            ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "AssertionID", assertionID_));
            ret.appendChild(doc.createTextNode("\n  "));
            ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "IssueInstant", issueInstant_));
            ret.appendChild(doc.createTextNode("\n  "));
            // personData_ must be non-null; PersonData builds its own element.
            ret.appendChild(personData_.toElement(doc));
            // One element is written per key, in list order.
            for (int i = 0; i < publicKeys_.size(); i++) {
                    ret.appendChild(doc.createTextNode("\n  "));
                    ret.appendChild(((PublicKey) publicKeys_.get(i)).toElement(doc));
            }
            ret.appendChild(doc.createTextNode("\n  "));
            // The signature is always written; a null signatureValue_ is passed straight to the
            // encoder.
            ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "SignatureValue", strictBase64Encode(signatureValue_)));

            // The digests get distinct element names: ReferenceDigest, ReferenceManifestDigest and
            // ManifestReferenceDigest.
            if (referenceDigest_ != null){
              ret.appendChild(doc.createTextNode("\n  "));
              ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "ReferenceDigest", strictBase64Encode(referenceDigest_)));
            }

            if (ref2ManifestDigest_ != null){
              ret.appendChild(doc.createTextNode("\n  "));
              ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "ReferenceManifestDigest", strictBase64Encode(ref2ManifestDigest_)));
            }

            if (manifestRefDigest_ != null){
              ret.appendChild(doc.createTextNode("\n  "));
              ret.appendChild(createElementWithText(doc,PROP_NAMESPACE_IL_, PROP_NS_PREFIX_IL_, "ManifestReferenceDigest", strictBase64Encode(manifestRefDigest_)));
            }
            ret.appendChild(doc.createTextNode("\n"));

            Log.getInstance().write("class Intermediate: toElement: end",2);
            return ret;
    }


}
