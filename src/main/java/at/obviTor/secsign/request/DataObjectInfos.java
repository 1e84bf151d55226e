/*
 * Copies the given DataObjectInfos element deeply into a new, standalone DOM document. It then
 * declares on the copy's root every namespace that XMLUtils reports for the source element, so
 * prefixes that the source used but declared higher up still resolve in the copy. Finally it
 * searches the copy for a DataObjectInfo element and parses it into a DataObjectInfo.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataObjectInfos
{
	public DataObjectInfo dataObjectInfo;

	private Element dataObjectInfos;

	public DataObjectInfos(Element eDataObjectInfos)
		throws
			UnsupportedContentTypeException,
			UnsupportedTransformException,
			Base64InvalidException,
			Exception
	{
		Log log = Log.getInstance();
		log.write("class DataObjectInfos: constructor: start", 2);

		dataObjectInfos = eDataObjectInfos;

		// The deep import gives the new document its own copy, so later changes to the copy never
		// reach the caller's tree.
		Document newDoc = new DocumentImpl();
		newDoc.appendChild(
			(Element)newDoc.importNode(
				dataObjectInfos,
				true
			)
		);
		NamespaceDeclarations[] ns = XMLUtils.getNamespaceOfElement(
			eDataObjectInfos);
		// get document Element
		Element e = newDoc.getDocumentElement();
		// Each reported prefix becomes an xmlns attribute in the XMLNS namespace; if the prefix is
		// already declared on the root, setAttributeNode replaces that declaration.
		for(int i = 0; i<ns.length; i++)
		{
			// set namespace declaration
			Attr namespaceAttr = newDoc.createAttributeNS(
				"http://www.w3.org/2000/xmlns/",ns[i].sPrefix);
			namespaceAttr.setNodeValue(ns[i].sNamespace);
			e.setAttributeNode(namespaceAttr);
		}

	
		//get DataObjectInfo
		Element id = XMLUtils.searchElement(
			"//DataObjectInfo", newDoc);
		// "//DataObjectInfo" matches at any depth in the copy, so the DataObjectInfo element need
		// not be a direct child of the root.
		dataObjectInfo = new DataObjectInfo(id);
		
		log.write("class DataObjectInfos: constructor: end", 2);
	}
}
