package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

//=============================================================================
/**
 * Abstract superclass of additional classes in the XML Signature model.
 *
 */
public abstract class Container {
//_____________________________________________________________ Instance Data

	/**
	 * Stores once the root XML element of an XML document which contains
	 * an instance of an element with this type.
	 *
	 */
	protected Element containerDOMElem_;

//_____________________________________________________________________ Methods

	/**
	 * Creates a new instance with the specified XML instance.
	 *
	 * @param elem
	 *    Specifies an instance of an XML element within the context of an XML document.
	 *
	 * @param owningDoc
	 *    Specifies the "owning document" (an instance of the Document interface) for
	 *    which all additional elements are created using the factory methods of the
	 *    Document interface.
	 *
	 */
	protected Container(Element elem, Document owningDoc) {

		Utils.checkArgForNull(elem, "containerDOMElem");
		Utils.checkArgForNull(owningDoc, "owningDoc");

		// An element from another document is imported as a deep copy owned by owningDoc. An
		// element already owned by owningDoc is kept as the same node, so later edits to it show
		// up in this container.
		this.containerDOMElem_ = (elem.getOwnerDocument() != owningDoc) ?
			(Element) owningDoc.importNode(elem, true) : elem;
	}

	/**
	 * Creates a new instance with the specified XML element name and with
	 * a text node as child (normally a digest value or a Base64 encoded value).
	 *
	 * @param owningDoc
	 *    Specifies the "owning document" (an instance of the Document interface) for
	 *    which all additional elements are created using the factory methods of the
	 *    Document interface.
	 *
	 * @param elementTagName
	 *    Specifies the tag name of the element to create.
	 *
	 * @param content
	 *    Specifies the content of the additional XML element.
	 *
	 */
	protected Container(Document owningDoc, String elementTagName, String content) {

		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
		Utils.checkArgForNull(content, "content");

		// The element goes into the XML Signature namespace. Its qualified name is the configured
		// prefix and the tag name joined with nothing between, so a prefix of "ds:" with
		// "DigestValue" gives "ds:DigestValue".
		containerDOMElem_ = owningDoc.createElementNS(
			"http://www.w3.org/2000/09/xmldsig#",
			IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
			elementTagName);
		// The text is stored unchanged, so Base64 or digest strings must already be encoded.
		containerDOMElem_.appendChild(owningDoc.createTextNode(content));
	}

	/**
	 * Creates a new instance with the specified XML element name and with
	 * another DOM element of arbitrary name as child.
	 *
	 * @param owningDoc
	 *    Specifies the "owning document" (an instance of the Document interface) for
	 *    which all additional elements are created using the factory methods of the
	 *    Document interface.
	 *
	 * @param elementTagName
	 *    Specifies the tag name of the element to create.
	 *
	 * @param content
	 *    Specifies the content of the additional XML element.
	 *
	 */
	protected Container(Document owningDoc, String elementTagName, Element content) {

		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
		Utils.checkArgForNull(content, "content");

		containerDOMElem_ = owningDoc.createElementNS(
			"http://www.w3.org/2000/09/xmldsig#",
			IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
			elementTagName);
		// Importing copies a foreign element and leaves the original where it is. A same-document
		// element is appended directly, which moves it away from any current parent.
		if (content.getOwnerDocument() != owningDoc)
			containerDOMElem_.appendChild(owningDoc.importNode(content, true));
		else
			containerDOMElem_.appendChild(content);
	}

	/**
	 * Creates a new instance with the specified XML element name and with
	 * the specified concatenation of DOM elements as child.
	 *
	 * @param owningDoc
	 *    Specifies the "owning document" (an instance of the Document interface) for
	 *    which all additional elements are created using the factory methods of the
	 *    Document interface.
	 *
	 * @param elementTagName
	 *    Specifies the tag name of the element to create.
	 *
	 * @param content
	 *    Specifies the content of the additional XML element.
	 *
	 */
	protected Container(Document owningDoc, String elementTagName, DocumentFragment content) {

		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
		Utils.checkArgForNull(content, "content");

		containerDOMElem_ = owningDoc.createElementNS(
			"http://www.w3.org/2000/09/xmldsig#",
			IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
			elementTagName);
		// Appending a fragment moves its children under the new element and leaves the fragment
		// empty. A foreign fragment is deep-imported first, so the caller's fragment keeps its
		// children.
		if (content.getOwnerDocument() != owningDoc)
			containerDOMElem_.appendChild(owningDoc.importNode(content, true));
		else
			containerDOMElem_.appendChild(content);
	}

	/**
	 * Returns the DOM Element representation of this instance.
	 * Any change in the the DOM Element does not have any effect on
	 * this instance.
	 *
	 * @return Element
	 *    A deep copy of the DOM Element representation of this instance.
	 *
	 */
	public Element toElement() {

		// A deep clone means callers cannot modify the held element through the result. The clone
		// has the same owner document but no parent.
		return (Element) containerDOMElem_.cloneNode(true);
	}
}
//=============================================================================
