/*
 * Reads HashData into a mime type, a description text and a Content_CHR. It copies the element
 * into a standalone document and declares on the copy's root the namespaces that XMLUtils reports
 * for the original, so the searches run on the copy. The searches always use the "sl12" prefix and
 * take the first match at any depth. A missing MimeType or Description leaves its field as "", and
 * a missing Content leaves content null.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Liest HashData (MimeType, Description und Content) ein.
 *
 */
public class HashData_12 
{
    public Element hashData = null;

    public Content_CHR content = null;
    public String sMimeType = "";
    public String sMimeTypeDescription = "";

    private Log log = null;

    public HashData_12(Element hashData) 
        throws UnsupportedContentTypeException, Base64InvalidException, Exception
    {
        this.log = Log.getInstance();
        this.log.write("class HashData_12: constructor: start", 2);

        this.hashData = hashData;

        // The deep copy keeps the caller's element untouched while the namespace declarations are
        // added.
        Document newDoc = new DocumentImpl();
        newDoc.appendChild(
            (Element)newDoc.importNode(
                this.hashData, true
            )
        );
        NamespaceDeclarations[] ns 
            = XMLUtils.getNamespaceOfElement(hashData);
        // get document Element
        Element e = newDoc.getDocumentElement();
        // Each declaration becomes an xmlns attribute on the copy's root, using the prefix and
        // namespace XMLUtils reported.
        for(int i = 0; i<ns.length; i++) {
            // set namespace declaration
            Attr namespaceAttr = newDoc.createAttributeNS(
                "http://www.w3.org/2000/xmlns/",ns[i].sPrefix);
            namespaceAttr.setNodeValue(ns[i].sNamespace);
            e.setAttributeNode(namespaceAttr);
        }


        //get MimeType
        Element mi = XMLUtils.getElement("//", 
                "MimeType", newDoc, ("sl12"));
        if(mi != null) {
            // The value comes from the first child node only, so a MimeType element that is
            // present but empty must have at least one child for this line to work.
            sMimeType = mi.getFirstChild().getNodeValue();
            this.log.write("class HashData_12: constructor: MimeType: "
                    + sMimeType, 2);
        }

        //get MimeTypeDescription
        mi = XMLUtils.getElement("//", 
                "Description", newDoc, ("sl12"));
        // The search spans the whole copy, so the first Description found anywhere is used,
        // including one nested inside Content.
        if(mi != null) {
            sMimeTypeDescription = mi.getFirstChild().getNodeValue();
            this.log.write("class HashData_12: constructor: MimeTypeDescription: "
                    + sMimeTypeDescription, 2);
        }

        //get Content
        Element c = XMLUtils.getElement("//", 
                "Content", newDoc, ("sl12"));
        // The Content element is passed to Content_CHR as it is, without the mime type read above.
        if(c != null) {
            this.content = new Content_CHR(c);
        }

        this.log.write("class HashData_12: constructor: end", 2);
    }

}
