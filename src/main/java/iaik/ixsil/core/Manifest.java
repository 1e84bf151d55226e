package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

//=============================================================================
/**
 * Implements the internal Java representation of an XML Signature's Manifest
 * Element.
 *
 */
class Manifest
implements VerifierManifest, SignerManifest {
//_____________________________________________________________________ Fields

	protected Element manifestDOMElem_;
	protected Attr idAttr_;
	protected Set referenceElemsWithID_;
	protected boolean addedToContainer_;
	protected List references_;
	protected URIResolverParameters uriResolverParameters_;

//_________________________________________________________________ Constructors

	/**
	 * Constructor called internally by verifier and signer.
	 *
	 * @param manifestDOMElem
	 *    Specifies the XML representation of a Manifest Element.
	 *
	 * @param uriResolverParameters
	 *    Specifies the parameters for the URI resolver when resolving
	 *    the URI References of this Manifest.
	 *
	 * @param forSigning
	 *    Specifies whether this instance is used for signing (true) or
	 *    for verifying (false).
	 *
	 * @exception ManifestException
	 *    If an error occurs when parsing the XML instance to represent
	 *    this instance of the XML Signature model. The Exception contains
	 *    the exact description of the parsing error condition.
	 *
	 */
	protected Manifest(Element manifestDOMElem,
		URIResolverParameters uriResolverParameters,
		boolean forSigning)
	throws ManifestException {

		// initialize instance
		uriResolverParameters_ = uriResolverParameters;

		// Both branches keep the given element itself, not a copy, so DOM changes made through
		// this Manifest reach the caller's document.
		if (forSigning) {

			// use XML instance directly
			manifestDOMElem_ = manifestDOMElem;

			// initialize
			idAttr_ = null;
			// For signing, Reference children already in the element are not parsed. Only
			// references added through addReference appear in references_.
			references_ = new ArrayList();
			// This set is created only in signing mode.
			referenceElemsWithID_ = new HashSet();
			addedToContainer_ = false;

		} else {

			// use XML instance directly
			manifestDOMElem_ = manifestDOMElem;

			// get relevant attributes and children
			idAttr_ = manifestDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Id");

			references_ = new ArrayList();

			// walk through the Reference elements in document order
			int refPos = 1;
			// Reference children are fetched by 1-based position until the first missing one. A
			// Manifest with none fails with Manifest.02. A Reference without a URI fails with
			// Manifest.01.
			Element refDOMElem = null;
			try {
				do {
					refDOMElem = DOMUtils.getChildElementByTagNameNS(
						manifestDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",
						"Reference",
						refPos);
					if (refDOMElem != null) {
						TransformInstruction refernece = new Reference(
							refDOMElem,
							uriResolverParameters_,
							forSigning);
						if (refernece.getURI() == null)
							throw new ManifestException("Manifest.01");
						references_.add(refernece);
					} else if (refPos == 1)
						throw new ManifestException("Manifest.02");
					refPos++;
				} while (refDOMElem != null);
			} catch (Exception e) {
				// Every failure, including Manifest.01 and Manifest.02 above, is rethrown as
				// Manifest.03 with the original as cause.
				throw new ManifestException("Manifest.03", e);
			}
		}
	}

//_________________________________________________________ Methods (VerifierManifest)

	/**
	 * Sets the value of the Id attribute of this XML Element. Has no effect
	 * if this Manifest was already added to a container.
	 *
	 * @param id
	 *    If not null specifies strong name of this XML Element (within an XML document),
	 *    to which a reference (e.g. fragment part of an URI) can be made.
	 *
	 */
	public void setId(String id) {

		// The Id is frozen once this Manifest is in a container, and the call is then ignored
		// silently.
		if (addedToContainer_)
			return;

		DOMUtils.setAttribute(manifestDOMElem_,
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"", "Id", id);
		// The attribute node is read back after writing, so getId reflects the DOM. A null id
		// clears the cached node.
		idAttr_ = (id == null) ? null :
			manifestDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Id");
	}

	/**
	 * Returns the value of the Id attribute of this XML Element.
	 *
	 * @return String
	 *    If not null specifies strong name of this XML Element (within an XML document),
	 *    to which a reference (e.g. fragment part of an URI) can be made.
	 *
	 */
	public String getId() {

		return (idAttr_ == null) ? null : idAttr_.getValue();
	}

//_________________________________________________________ Methods (StandardManifest)

	/**
	 * Returns an array of verifier's Reference instances within this Manifest.
	 *
	 * @return VerifierReference[]
	 *    An array of Reference instances according to the XML Signature model,
	 *    or null if there are none.
	 *
	 */
	public VerifierReference [] getVerifierReferences() {

		// This returns null, not an empty array, when there are no references. getSignerReferences
		// returns an empty array instead.
		if (references_.size() == 0)
			return null;

		VerifierReference [] references =
			new VerifierReference[references_.size()];
		for (int i = 0; i < references_.size(); i++) {
			references[i] = (VerifierReference) references_.get(i);
		}
		return references;
	}

//___________________________________________________________ Methods (SignerManifest)

	/**
	 * Returns an array of signer's Reference instances within this Manifest.
	 *
	 * @return SignerReference []
	 *    An array of Reference instances according to the XML Signature model.
	 */
	public SignerReference [] getSignerReferences() {

		java.lang.Object [] objects = references_.toArray();
		if (objects == null)
			return null;
		Reference [] references = new Reference[objects.length];
		for (int i = 0; i < references.length; i++) {
			references[i] = (Reference) objects[i];
		}
		return references;
	}

	/**
	 * Creates an internal representation for a Reference.
	 *
	 * @return SignerReference
	 *    An internal representation according to the model of this package.
	 *
	 * @see iaik.ixsil.core.Manifest#addReference(SignerReference)
	 * @see iaik.ixsil.core.Manifest#removeReference(SignerReference)
	 *
	 */
	public SignerReference createReference() {

		try {
			// The element is created in the manifest's owner document but not attached. It becomes
			// part of the manifest only through addReference.
			Element refDOMElem =
				manifestDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
					"Reference");
			Reference reference =
				new Reference(
					refDOMElem,
					uriResolverParameters_,
					true);
			return reference;
		} catch (IXSILException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}

	/**
	 * Adds a reference to the set of existing references within this Manifest.
	 *
	 * @param signerReference
	 *   This instance must be an internal representation of a Reference which
	 *   was created with the create method of this interface.
	 *
	 * @return SignerReference
	 *   Returns the internal Reference representation passed in as parameter.
	 *   This is useful when concatenating methods. If this Manifest or the
	 *   Reference is already within a container, null is returned.
	 *
	 * @exception ManifestException
	 *    If the Reference has no URI.
	 *
	 * @see iaik.ixsil.core.Manifest#createReference()
	 * @see iaik.ixsil.core.Manifest#removeReference(SignerReference)
	 *
	 */
	public SignerReference addReference(SignerReference signerReference)
	throws ManifestException {

		Utils.checkArgForNull(signerReference, "signerReference");

		Reference reference = (Reference) signerReference;

		// If either this Manifest or the reference is already in a container, null is returned
		// rather than an exception thrown.
		if (addedToContainer_)
			return null;

		if (reference.addedToContainer_)
			return null;

		// check if correct
		if (reference.getURI() == null)
			throw new ManifestException("Manifest.04");

		// manage ids
		if (reference.getId() != null) {
			referenceElemsWithID_.add(reference.transInstrDOMElem_);
		}

		// add to container
		reference.addedToContainer_ = true;

		// References appear in the manifest element in the order they are added.
		manifestDOMElem_.appendChild(reference.transInstrDOMElem_);
		references_.add(reference);

		return reference;
	}

	/**
	 * Calculates the digest values within all References of this Manifest
	 * and inserts them into their corresponding DigestValue XML elements.
	 *
	 * @exception ManifestException
	 *    If an error occurs when computing digest values of the References.
	 *    The Exception contains the position of the failing Reference.
	 *
	 */
	public void computeDigestValues()
	throws ManifestException {

		Reference [] References = null;
		int refNum = 0;

		try {
			References = (Reference []) getSignerReferences();
			// refNum is declared outside the loop so the catch block can report which reference
			// failed.
			for (refNum = 0; refNum < References.length; refNum++) {

				// debug print--------------------------------------------------

				if (IXSILInit.getPrintDebugLog()) {
					// Positions are 1-based and padded to three digits, so index 6 prints as
					// "007".
					IXSILInit.getDebugLogPrintStream().print(
						"----------- Compute digest value for ");
					IXSILInit.getDebugLogPrintStream().print(
						(new DecimalFormat("000")).format(refNum + 1));
					IXSILInit.getDebugLogPrintStream().println(
						". Reference in Manifest: Start ---------");
				}

				// debug print--------------------------------------------------

				References[refNum].computeDigest();

				// debug print--------------------------------------------------

				if (IXSILInit.getPrintDebugLog()) {
					IXSILInit.getDebugLogPrintStream().print(
						"------------ Compute digest value for ");
					IXSILInit.getDebugLogPrintStream().print(
						(new DecimalFormat("000")).format(refNum + 1));
					IXSILInit.getDebugLogPrintStream().println(
						". Reference in Manifest: End ----------");
				}

				// debug print--------------------------------------------------

			}
		} catch (Exception e) {
			// The reported position is 1-based: a failure at index 2 reports 3.
			throw new ManifestException(
				"Manifest.05",
				new java.lang.Object [] {new Integer(refNum + 1)},
				e);
		}
	}

	/**
	 * Removes a Reference from the set of existing Reference within this
	 * Manifest.
	 *
	 * @param signerReference
	 *   This instance must be an instance of the reference which should be
	 *   removed.
	 *
	 * @return SignerReference
	 *   Returns the internal Reference representation passed in as parameter.
	 *   This is useful when concatenating methods. If the internal Reference
	 *   representation is not within this Manifest, null is returned.
	 *
	 * @see iaik.ixsil.core.Manifest#createReference()
	 * @see iaik.ixsil.core.Manifest#addReference(SignerReference)
	 *
	 */
	public SignerReference removeReference(SignerReference signerReference) {

		Utils.checkArgForNull(signerReference, "signerReference");

		Reference reference = (Reference) signerReference;

		// Removal is refused once this Manifest is in a container. An unknown reference also
		// yields null.
		if (addedToContainer_)
			return null;

		// check if unknown
		if (!references_.contains(reference))
			return null;

		// manage ids
		if (reference.getId() != null) {
			referenceElemsWithID_.remove(reference.transInstrDOMElem_);
		}

		// remove from container
		reference.addedToContainer_ = false;
		// Detaching the element and removing the list entry happen together, so the DOM and
		// references_ stay in the same order.
		manifestDOMElem_.removeChild(reference.transInstrDOMElem_);
		references_.remove(reference);

		return reference;
	}

//_________________________________________________ Methods (StandardManifest, Signer)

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

		// A deep clone keeps callers from changing the held element.
		return (Element) manifestDOMElem_.cloneNode(true);
	}
}
//=============================================================================
