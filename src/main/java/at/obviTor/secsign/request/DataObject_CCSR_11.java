/*
 * Reads a DataObject into its MetaInfo and Content parts. It first copies the element into a
 * standalone document and declares on the copy's root the namespaces that XMLUtils reports for the
 * original. The message argument picks the prefix used for the lookups: "sl10" when it equals 2,
 * "sl12" for any other value. Both parts are optional and stay null when not found. When both are
 * present, the parsed MetaInfo is passed to the Content, so content parsing can use the mime
 * information.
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
 * Liest ein DataObject (MetaInfo und Content) ein.
 *
 */
public class DataObject_CCSR_11 
{
  private Element dataObject_CCSR = null;
  
  public MetaInfo_11 metaInfo = null;
  public Content_11 content = null;
  
	private Log log = null;

  public DataObject_CCSR_11(Element dataObject_CCSR, int message) 
					throws UnsupportedContentTypeException, Base64InvalidException, Exception
  {
		this.log = Log.getInstance();
		this.log.write("class DataObject_CCSR_11: constructor: start", 2);
		
    this.dataObject_CCSR = dataObject_CCSR;

		// Searches run on this deep copy, so the caller's tree is never changed.
		Document newDoc = new DocumentImpl();
		newDoc.appendChild(
			(Element)newDoc.importNode(
				this.dataObject_CCSR,
				true
			)
		);
		NamespaceDeclarations[] ns = XMLUtils.getNamespaceOfElement(dataObject_CCSR);
		// get document Element
		Element e = newDoc.getDocumentElement();
		for(int i = 0; i<ns.length; i++)
		{
			// set namespace declaration
			Attr namespaceAttr = newDoc.createAttributeNS("http://www.w3.org/2000/xmlns/",ns[i].sPrefix);
			namespaceAttr.setNodeValue(ns[i].sNamespace);
			e.setAttributeNode(namespaceAttr);
		}

		//get content and metaInfo
		Element mi = XMLUtils.getElement("//", "MetaInfo", newDoc, (message == 2
				? "sl10" : "sl12"));
    // Without a MetaInfo element, metaInfo stays null and Content_11 receives null.
    if (mi != null)
      this.metaInfo = new MetaInfo_11(mi);    

		// Content is looked up with the same prefix choice as MetaInfo.
		Element c = XMLUtils.getElement("//", "Content", newDoc, (message == 2
				? "sl10" : "sl12"));
    if (c != null)
      this.content = new Content_11(c, this.metaInfo);

		this.log.write("class DataObject_CCSR_11: constructor: end", 2);
  }
}
