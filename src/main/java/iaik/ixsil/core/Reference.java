package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

//=============================================================================
/**
 * Implements the internal Java representation of an XML Signature's Reference
 * Element.
 *
 */
class Reference
extends TransformInstruction
implements SignerReference, VerifierReference {
//_____________________________________________________________________ Fields

	protected Element digestValueDOMElem_;
	protected Attr idAttr_;
	protected DigestAlgorithm digestAlgorithm_;
	protected boolean addedToContainer_;

//_________________________________________________________________ Constructors

	/**
	 * Constructor called internally by verifier and signer.
	 *
	 * @param transInstrDOMElem
	 *    Specifies the XML representation of a Transform Instruction Element
	 *    (i.e. Reference Element). If this instance is created for signing,
	 *    this element normally should be empty.
	 *
	 * @param uriResolverParameters
	 *    Specifies the parameters for the URI resolver when resolving
	 *    the URI of this Reference.
	 *
	 * @param forSigning
	 *    Specifies whether this instance is used for signing (true) or
	 *    for verifying (false).
	 *
	 * @exception TransformInstructionException
	 *    If an error occurs when parsing the XML instance to represent
	 *    this instance of the XML Signature model. The Exception contains
	 *    the exact description of the parsing error condition.
	 *
	 * @exception ReferenceException
	 *    If an error occurs when parsing the Reference Element to represent
	 *    this instance of the XML Signature model. The Exception contains
	 *    the exact description of the parsing error condition.
	 *
	 */
	protected Reference(Element transInstrDOMElem,
		URIResolverParameters uriResolverParameters,
		boolean forSigning)
	throws TransformInstructionException, ReferenceException {

		// The superclass constructor runs first and sets up the transform instruction state. Only
		// then does the mode-specific initialisation below run.
		super(transInstrDOMElem, uriResolverParameters, forSigning);

		if (forSigning) {
			signingInit();
		} else {
			verifyingInit();
		}
	}

//_________________________________________________ Methods (ReferenceReference, Verifier)

	/**
	 * Sets the value of the Id attribute of this Compound. Has no effect if
	 * this Reference was already added to a container.
	 *
	 * @param id
	 *    If not null specifies strong name of this Compound (within an XML document),
	 *    to which a reference (e.g. fragment part of an URI) can be made.
	 *
	 */
	public void setId(String id) {

		// The Id is frozen once this Reference is in a container, and the call is then ignored
		// silently.
		if (addedToContainer_)
			return;

		DOMUtils.setAttribute(transInstrDOMElem_,
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"", "Id", id);
		// A null id clears the cached attribute node. Otherwise the node is read back from the
		// element.
		idAttr_ = (id == null) ? null :
			transInstrDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Id");
	}

	/**
	 * Returns the value of the Id attribute of this Compound.
	 *
	 * @return String
	 *    If not null specifies strong name of this Compound (within an XML document),
	 *    to which a reference (e.g. fragment part of an URI) can be made.
	 *
	 */
	public String getId() {

		return (idAttr_ == null) ? null : idAttr_.getValue();
	}

	/**
	 * Returns the DigestAlgorithm applied to the compound specified by this
	 * Reference.
	 *
	 * @return DigestAlgorithm
	 *    The DigestAlgorithm applied to the compound specified by this
	 *    Reference.
	 *
	 * @see iaik.ixsil.core.Reference#calculateDigestValue()
	 *
	 */
	public DigestAlgorithm getDigestAlgorithm() {

		return digestAlgorithm_;
	}

//_________________________________________________ Methods (ReferenceReference, Verifier)

	/**
	 * Determines whether the data referenced by this Reference is valid
	 * by comparing the stored digest value with a digest value
	 * calculated dynamically.
	 *
	 * @return boolean
	 *    If true, the digest value was verified successfully,
	 *    otherwise (false) the digest value did not match the data
	 *    referenced by the Reference.
	 *
	 * @exception ReferenceException
	 *    If an error occurs when verifying the digest value. The Exception
	 *    contains the exact description of the error condition.
	 *
	 * @see iaik.ixsil.core.Reference#getDigestAlgorithm()
	 * @see iaik.ixsil.core.Reference#computeDigest()
	 *
	 */
	public boolean verifyDigest()
	throws ReferenceException {

		// A fresh digest is computed first. The stored value is the Base64 text in the first child
		// of DigestValue. A missing DigestValue, or a first child that is not a Text node, ends up
		// as Reference.08.
		try {

			// calculate digest value of data
			byte [] dynamicDigestValue = calculateDigestValue();

			// get stored digest value
			byte [] storedDigestValue =
				Utils.base64Decode(
					((Text) digestValueDOMElem_.getFirstChild()).getNodeValue().getBytes());

			// debug print--------------------------------------------------

			if (IXSILInit.getPrintDebugLog()) {
				IXSILInit.getDebugLogPrintStream().print(
					"-------------------- Reference Digest Value: Start of output ");
				IXSILInit.getDebugLogPrintStream().println(
					"-------------------");
				IXSILInit.getDebugLogPrintStream().println(
					Utils.byteArrayToString(storedDigestValue));
				IXSILInit.getDebugLogPrintStream().print(
					"--------------------- Reference Digest Value: End of output ");
				IXSILInit.getDebugLogPrintStream().println(
					"--------------------");
			}

			// debug print--------------------------------------------------

			// compare computed digest value with stored one
			return Arrays.equals(dynamicDigestValue, storedDigestValue);

		} catch (Exception e) {
			// A ReferenceException from calculateDigestValue, such as Reference.04 when no
			// algorithm is set, passes through unchanged.
			if (e instanceof ReferenceException)
				throw (ReferenceException) e;
			throw new ReferenceException("Reference.08", e);
		}
	}

	/**
	 * Determines if this Reference refers to a Manifest as extension of
	 * the XML Signature model.
	 *
	 * @return boolean
	 *    Determines if this Reference refers to a Manifest as extension of
	 *    the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperties()
	 * @see iaik.ixsil.core.Reference#refersToObject()
	 *
	 */
	public boolean refersToManifest() {

		// The Type value must equal the full URI exactly, with case counted. A missing attribute
		// gives false.
		if (typeAttr_ == null)
			return false;
		if (typeAttr_.getValue() == null)
			return false;
		return typeAttr_.getValue().equals(
			"http://www.w3.org/2000/09/xmldsig#Manifest");
	}

	/**
	 * Determines if this Reference refers to an Object as extension of
	 * the XML Signature model.
	 *
	 * @return boolean
	 *    Determines if this Reference refers to an Object as extension of
	 *    the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperties()
	 * @see iaik.ixsil.core.Reference#refersToManifest()
	 *
	 */
	public boolean refersToObject() {

		if (typeAttr_ == null)
			return false;
		if (typeAttr_.getValue() == null)
			return false;
		return typeAttr_.getValue().equals(
			"http://www.w3.org/2000/09/xmldsig#Object");
	}

	/**
	 * Determines if this Reference refers to a SignatureProperties as extension of
	 * the XML Signature model.
	 *
	 * @return boolean
	 *    Determines if this Reference refers to a SignatureProperties as extension of
	 *    the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperty()
	 * @see iaik.ixsil.core.Reference#refersToManifest()
	 * @see iaik.ixsil.core.Reference#refersToObject()
	 *
	 */
	public boolean refersToSignatureProperties() {

		if (typeAttr_ == null)
			return false;
		if (typeAttr_.getValue() == null)
			return false;
		return typeAttr_.getValue().equals(
			"http://www.w3.org/2000/09/xmldsig#SignatureProperties");
	}

	/**
	 * Determines if this Reference refers to a SignatureProperty as extension of
	 * the XML Signature model.
	 *
	 * @return boolean
	 *    Determines if this Reference refers to a SignatureProperty as extension of
	 *    the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperties()
	 * @see iaik.ixsil.core.Reference#refersToManifest()
	 * @see iaik.ixsil.core.Reference#refersToObject()
	 *
	 */
	public boolean refersToSignatureProperty() {

		if (typeAttr_ == null)
			return false;
		if (typeAttr_.getValue() == null)
			return false;
		return typeAttr_.getValue().equals(
			"http://www.w3.org/2000/09/xmldsig#SignatureProperty");
	}

	/**
	 * Dereferences this Reference to a Manifest as extension of the XML
	 * Signature model. The URI of this Reference, resolved against the
	 * current base URI, is used as base URI of the returned Manifest.
	 *
	 * @return VerifierManifest
	 *    A stand alone Manifest object for performing verification as specified by
	 *    the extension of the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToManifest()
	 * @see iaik.ixsil.core.Reference#dereferenceSpecialElement(String)
	 *
	 */
	public VerifierManifest dereferenceManifest()
	throws ReferenceException {

		try {

			// create XML instance through all transforms
			Element manifestDOMElem =
				dereferenceSpecialElement("Manifest");
			// The manifest's base URI is this reference's URI made absolute against the current
			// base. This lets relative URIs inside the dereferenced Manifest resolve against its
			// own location.
			URI manifestURI =
				URI.absolutizeURI(
					uriResolverParameters_.baseURI_,
					new URI(uriAttr_.getValue()));
			// The new base is set on a separate parameters object. The baseURI_ field of this
			// Reference's parameters is not assigned here.
			URIResolverParameters parameters =
				new URIResolverParameters(uriResolverParameters_);
			parameters.baseURI_ = manifestURI;

			// create Java representation
			Manifest manifest =
				new Manifest(
					manifestDOMElem,
					parameters,
					false);

			return manifest;

		} catch (Exception e) {
			// Errors already wrapped by dereferenceSpecialElement are wrapped once more. This adds
			// the element kind and this reference's URI.
			throw new ReferenceException(
				"Reference.09",
				new java.lang.Object [] {
					"Manifest",
					(uriAttr_ == null) ? null : uriAttr_.getValue()},
				e);
		}
	}

	/**
	 * Dereferences this Reference to a SignatureProperties as extension of
	 * the XML Signature model.
	 *
	 * @return VerifierSignatureProperties
	 *    A stand alone SignatureProperties object as specified by the
	 *    extension of the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperties()
	 * @see iaik.ixsil.core.Reference#dereferenceSpecialElement(String)
	 *
	 */
	public VerifierSignatureProperties dereferenceSignatureProperties()
	throws ReferenceException {

		try {

			// create XML instance through all transforms
			Element signaturePropertiesDOMElem =
				dereferenceSpecialElement("SignatureProperties");

			// create Java representation
			SignatureProperties signatureProperties =
				new SignatureProperties(
					signaturePropertiesDOMElem,
					transInstrDOMElem_.getOwnerDocument());

			return signatureProperties;

		} catch (Exception e) {
			throw new ReferenceException(
				"Reference.09",
				new java.lang.Object [] {
					"SignatureProperties",
					(uriAttr_ == null) ? null : uriAttr_.getValue()},
				e);
		}
	}

	/**
	 * Dereferences this Reference to a SignatureProperty as extension of
	 * the XML Signature model.
	 *
	 * @return SignatureProperty
	 *    A stand alone SignatureProperty object as specified by the
	 *    extension of the XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToSignatureProperty()
	 * @see iaik.ixsil.core.Reference#dereferenceSpecialElement(String)
	 *
	 */
	public SignatureProperty dereferenceSignatureProperty()
	throws ReferenceException {

		try {

			// create XML instance through all transforms
			Element signaturePropertyDOMElem =
				dereferenceSpecialElement("SignatureProperty");

			// create Java representation
			SignatureProperty signatureProperty =
				new SignatureProperty(
					signaturePropertyDOMElem,
					transInstrDOMElem_.getOwnerDocument());

			return signatureProperty;

		} catch (Exception e) {
			throw new ReferenceException(
				"Reference.09",
				new java.lang.Object [] {
					"SignatureProperty",
					(uriAttr_ == null) ? null : uriAttr_.getValue()},
				e);
		}
	}

	/**
	 * Dereferences this Reference to an Object as extension of the XML Signature
	 * model.
	 *
	 * @return Object
	 *    A stand alone Object instance as specified by the extension of the
	 *    XML Signature model.
	 *
	 * @see iaik.ixsil.core.Reference#refersToObject()
	 * @see iaik.ixsil.core.Reference#dereferenceSpecialElement(String)
	 *
	 */
	public Object dereferenceObject()
	throws ReferenceException {

		try {

			// create XML instance through all transforms
			Element objectDOMElem =
				dereferenceSpecialElement("Object");

			// create Java representation
			Object object =
				new Object(
					objectDOMElem,
					transInstrDOMElem_.getOwnerDocument());

			return object;

		} catch (Exception e) {
			throw new ReferenceException(
				"Reference.09",
				new java.lang.Object [] {
					"Object",
					(uriAttr_ == null) ? null : uriAttr_.getValue()},
				e);
		}
	}

//_________________________________________________ Methods (ReferenceReference, Signer)

	/**
	 * Calculates the digest value and inserts it as DigestValue element
	 * into the XML representation of this Reference, replacing an existing one.
	 *
	 * @exception ReferenceException
	 *    If an error occurs when computing the digest value of the Reference.
	 *    The Exception contains the exact description of the error condition.
	 *
	 * @see iaik.ixsil.core.Reference#verifyDigest()
	 * @see iaik.ixsil.core.Reference#calculateDigestValue()
	 *
	 */
	protected void computeDigest()
	throws ReferenceException {

		// The result is stored Base64-encoded.
		try {

			// calculate digest value of data
			byte [] digestValue =
				calculateDigestValue();

			// create new XML element for digest value
			Element newDigestValueDOMElem =
				transInstrDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty(
						"namespacePrefix.XMLSignature") +
					"DigestValue");

			// create new text node for digest value
			newDigestValueDOMElem.appendChild(
				transInstrDOMElem_.getOwnerDocument().createTextNode(
					new String(Utils.base64Encode(digestValue))));

			// replace with old element of DigestValue
			if (digestValueDOMElem_ != null) {
				transInstrDOMElem_.replaceChild(
					newDigestValueDOMElem,
					digestValueDOMElem_);
			} else {
				transInstrDOMElem_.appendChild(newDigestValueDOMElem);
			}

			// Tracking the new element makes a repeated call replace it rather than add a second
			// DigestValue.
			digestValueDOMElem_ = newDigestValueDOMElem;

		} catch (Exception e) {
			// A ReferenceException passes through unchanged. Anything else becomes Reference.07.
			if (e instanceof ReferenceException)
				throw (ReferenceException) e;
			throw new ReferenceException("Reference.07", e);
		}
	}

//_________________________________________________ Methods (StandardReference, Signer)

	/**
	 * Sets the DigestAlgorithm of this Reference and writes its DigestMethod
	 * element into the XML representation of this Reference.
	 *
	 * @param digestAlgorithm
	 *    The DigestAlgorithm to be applied to the data referenced by this
	 *    Reference.
	 *
	 * @exception ReferenceException
	 *    If the DigestMethod element cannot be created.
	 *
	 */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
	throws ReferenceException {

		Utils.checkArgForNull(digestAlgorithm, "digestAlgorithm");

		try {
			// When no algorithm was set yet but the element already holds a DigestMethod, the new
			// one is inserted before it. The old one is kept, so the first DigestMethod child is
			// the new one.
			if (digestAlgorithm_ == null) {
				Element oldDigestMethodDOMElem =
					DOMUtils.getChildElementByTagNameNS(
						transInstrDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",
						"DigestMethod",
						1);

				if (oldDigestMethodDOMElem == null)
					transInstrDOMElem_.appendChild(
						digestAlgorithm.toElement(
							transInstrDOMElem_.getOwnerDocument()));
				else
					transInstrDOMElem_.insertBefore(
						digestAlgorithm.toElement(
							transInstrDOMElem_.getOwnerDocument()),
						oldDigestMethodDOMElem);
			} else {
				// The first DigestMethod child is replaced. It was written by an earlier call or
				// parsed during verification.
				Element oldDigestMethodDOMElem =
					DOMUtils.getChildElementByTagNameNS(
						transInstrDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",
						"DigestMethod",
						1);

				transInstrDOMElem_.replaceChild(
					digestAlgorithm.toElement(
						transInstrDOMElem_.getOwnerDocument()),
					oldDigestMethodDOMElem);
			}

			// The field changes only after the DOM update succeeds. On AlgorithmException the
			// previous algorithm stays in place.
			digestAlgorithm_ = digestAlgorithm;

		} catch (AlgorithmException e) {
			throw new ReferenceException("Reference.02", e);
		}
	}

//_____________________________________________________________ Methods (Internal)

	/**
	 * Initializes this instance for signing.
	 *
	 */
	protected void signingInit() {

		// Nothing from the element's existing content is read in signing mode.
		digestValueDOMElem_ = null;
		idAttr_ = null;
		digestAlgorithm_ = null;
		addedToContainer_ = false;
	}

	/**
	 * Initializes this instance for verifying
	 *
	 */
	protected void verifyingInit()
	throws ReferenceException {

		try {
			// check for nested elements and create objects for them
			idAttr_ = transInstrDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Id");

			// The first DigestMethod child is required. If it is missing, the failing call below
			// is wrapped as Reference.01.
			Element digestMethodDOMElem = DOMUtils.getChildElementByTagNameNS(
				transInstrDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#",
				"DigestMethod",
				1);
			// determine digest algorithm
			String digestAlgorithmName = digestMethodDOMElem.getAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm");
			digestAlgorithm_ = algorithmFactory_.createDigestAlgorithm(new URI(digestAlgorithmName));
			// Algorithm parameters are taken from the DigestMethod element itself, in addition to
			// the Algorithm URI.
			digestAlgorithm_.setParameters(digestMethodDOMElem);

			// A missing DigestValue leaves this field null. The error then only shows up in
			// verifyDigest.
			digestValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(
				transInstrDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#",
				"DigestValue",
				1);

		} catch (Exception e) {
			throw new ReferenceException("Reference.01", e);
		}
	}


	/**
	 * Calculates the digest value of this Reference by applying all Transforms
	 * of this Reference to the input value and calculating the DigestValue of
	 * this Reference.
	 *
	 * @return byte[]
	 *    Returns the calculated digest value.
	 *
	 * @exception ReferenceException
	 *    If no DigestAlgorithm is set or an error occurs when computing the
	 *    digest value of the Reference. The Exception contains the exact
	 *    description of the error condition.
	 *
	 * @see iaik.ixsil.core.Reference#computeDigest()
	 * @see iaik.ixsil.core.Reference#getDigestAlgorithm()
	 *
	 */
	protected byte [] calculateDigestValue()
	throws ReferenceException {

		//check if digest algorithm is set
		if (digestAlgorithm_ == null)
			throw new ReferenceException("Reference.04");

		// process all Transforms on input data
		try {

			// All transforms are run with a stream result. The digest input is then read from
			// cachedTransformInput_, not from the return value, and is cast to InputStream.
			processTransforms(transforms_.size(), true, false);

			digestAlgorithm_.setInput((InputStream) cachedTransformInput_);
			// The timing is used only for the debug output.
			Date before = new Date();
			InputStream inputStream = digestAlgorithm_.digest();
			Date after = new Date();

			// debug print--------------------------------------------------

			if (IXSILInit.getPrintDebugLog()) {
				String interval =
					(new DecimalFormat("00000")).format(after.getTime() - before.getTime());
				IXSILInit.getDebugLogPrintStream().print(
					"-------------------- Computed Digest Value: Start of output ");
				IXSILInit.getDebugLogPrintStream().println(
					"--------------------");
				// Printing drains the stream. It is rebuilt from the same bytes so the return
				// statement below still reads the full digest.
				byte [] result = Utils.readFromInputStream(inputStream);
				IXSILInit.getDebugLogPrintStream().println(
					Utils.byteArrayToString(result));
				inputStream = new ByteArrayInputStream(result);
				IXSILInit.getDebugLogPrintStream().print(
					"----------- Computed Digest Value: End of output ");
				IXSILInit.getDebugLogPrintStream().println(
					"(Duration = " +
					interval +
					"ms) ----------");
			}

			// debug print--------------------------------------------------

			return Utils.readFromInputStream(inputStream);

		} catch (Exception e) {
			// Any failure after the algorithm check, including transform errors, is reported as
			// Reference.06.
			throw new ReferenceException("Reference.06", e);
		} finally {
			// reset the transform processing state
			cachedTransformInput_ = null;
			// The transform cache is reset on both success and failure. The next calculation or
			// dereference then runs the transforms from the start.
			posOfLastInvokedTransform_ = -1;
		}
	}

	/**
	 * Processes the transforms of this Reference up to the specified position.
	 *
	 * @param maxTransformPos
	 *    Specifies up to which position the transforms are processed.
	 *
	 * @param resultInStream
	 *    Passed on to the transform processing of the transform instruction.
	 *
	 * @return Object
	 *    Returns the result of the transform processing.
	 *
	 * @exception ReferenceException
	 *    If processing the data fails. The Exception contains the exact
	 *    description of the error condition.
	 *
	 */
	public java.lang.Object processTransforms(int maxTransformPos, boolean resultInStream)
	throws ReferenceException {

		try {

			// This public overload always passes true as the third argument to the internal
			// processing.
			return processTransforms(maxTransformPos, resultInStream, true);

		} catch (TransformInstructionException e) {
			throw new ReferenceException("Reference.12", e);
		}
	}

//_______________________________________________________ Methods (ReferenceInternal)

	/**
	 * Processes all transforms of this Reference and searches the result for
	 * the XML Signature element with the specified local name.
	 *
	 * @param expandedElementName
	 *    Specifies the element name of the special element to search for.
	 *
	 * @return Element
	 *   Returns the found Element.
	 *
	 * @exception ReferenceException
	 *    If this Reference has no URI, processing fails or the element
	 *    is not found. The Exception contains the exact description of
	 *    the error condition.
	 *
	 * @see iaik.ixsil.core.Reference#dereferenceObject()
	 * @see iaik.ixsil.core.Reference#dereferenceSignatureProperties()
	 * @see iaik.ixsil.core.Reference#dereferenceSignatureProperty()
	 * @see iaik.ixsil.core.Reference#dereferenceManifest()
	 *
	 */
	protected Element dereferenceSpecialElement(String expandedElementName)
	throws ReferenceException {

		// check if the Reference can be resolved
		if (uriAttr_ == null)
			throw new ReferenceException("Reference.05");

		try {

			// dereference compound
			java.lang.Object result =
				processTransforms(transforms_.size(), false, true);

			// search for requested element
			Element expandedElement = null;
			boolean elementFound = false;
			// A stream result is parsed into a new document, and only its document element is
			// checked. No deeper match is searched for.
			if (result instanceof InputStream) {
				expandedElement =
					DOMUtils.createDocumentFromXMLInstance(
						(InputStream) result,
						null,
						1,
						null,
						null).getDocumentElement();
				elementFound =
					DOMUtils.checkExpandedElementName(
						expandedElement,
						"http://www.w3.org/2000/09/xmldsig#",
						expandedElementName);
			} else {
				NodeList elementSet =
					(NodeList) result;

				// For a node list, the first Element that matches is taken. Non-element nodes are
				// skipped.
				for (int nodeNum = 0;
					nodeNum < elementSet.getLength();
					nodeNum++) {
					if (elementSet.item(nodeNum) instanceof Element) {
						elementFound =
							DOMUtils.checkExpandedElementName(
								(Element) elementSet.item(nodeNum),
								"http://www.w3.org/2000/09/xmldsig#",
								expandedElementName);
						if (elementFound) {
							expandedElement = (Element) elementSet.item(nodeNum);
							break;
						}
					}
				}
			}

			// check if dereferencing was successful
			if (!elementFound) {
				// This exception is caught just below and rethrown as Reference.09 with the
				// element name.
				throw new ReferenceException(
					"Reference.10",
					new java.lang.Object [] {expandedElementName});
			}

			return expandedElement;

		} catch (Exception e) {
			throw new ReferenceException(
				"Reference.09",
				new java.lang.Object [] {expandedElementName},
				e);
		}
	}
}
//=============================================================================
