package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class implements the signature element and can be used to
 * <ul>
 * <li>compute or verify the SignedInfo,</li>
 * <li>set objects and key information,</li>
 * <li>compute the digest inputs separately (i.e. without signing) and</li>
 * <li>create the signature.</li>
 * </ul>
 * Instances of this class can also be used to represent the parsed/prepared data of a signature element. A separate
 * instance should be instantiated for every signature.
 */

class Signature implements SignerSignature, VerifierSignature {

    /**
     * The DOM representation of the &lt;Signature&gt; element.
     */
    protected Element signatureDOMElem_;

    /**
     * The SignatureValue DOM element.
     */
    protected Element signatureValueDOMElem_;

    /**
     * The DOM representation of the &lt;KeyInfo&gt; element.
     */
    protected Element keyInfoDOMElem_;

    /**
     * The ID attribute of this Signature instance.
     */
    protected Attr idAttr_;

    /**
     * The SignedInfo object of this instance.
     */
    protected SignedInfo signedInfo_;

    /**
     * The KeyManager.
     */
    protected VerifierKeyManager verifierKeyManager_;

    /**
     * The list of Object instances (i.e. of iaik.ixsil.core.Object) of this signature instance.
     */
    protected List objects_;

    /**
     * Constructs a <code>Signature</code> object from the given DOM element. The <code>mode</code> parameter indicates
     * whether the instance is applied for signature creation or signature verification. In signing mode the user has
     * the opportunity to set the signature properties, the signed info properties, the ID attribute and the signature
     * object. In verifying mode, these properties can only be retrieved.
     * 
     * @param signatureDOMElem the DOM element representation of the &lt;Signature&gt; element
     * @param parameters the URI and algorithm resolver parameters
     * @param signing whether we are in signing mode (true) or in verifying mode(false).
     * @exception SignatureException if an error occurs.
     */
    protected Signature(Element signatureDOMElem, URIResolverParameters parameters, boolean signing)
            throws SignatureException {

        // Only one init path runs, so fields it does not set keep their defaults;
        // verifierKeyManager_ stays null in both modes.
        if (signing) {
            signingInit(signatureDOMElem, parameters);
        } else {
            verifyingInit(signatureDOMElem, parameters);
        }

    }

    /**
     * Sets the ID attribute of the &lt;Signature&gt; elements of this instance and registers or unregisters it with the
     * owner document of the <code>Signature</code> DOM element. This method can be used only in signing mode. In this
     * method the ID is only set to the DOM element; the <code>Signature</code> instance is not connected to any
     * <code>Reference</code> or <code> Object</code> instance. So dereferencing a URI referencing the
     * <code>Signature</code> instance requires this method to be called before. If the parameter is <code>null</code>
     * , the <code>Id</code> attribute is removed from the &lt;Signature&gt; element and the ID is unregistered.
     * 
     * @param id the ID or <code>null</code>.
     * @see #getId
     */
    public void setId(String id) {
        // The old ID is read before the attribute is written, as writing may change the attribute
        // node held in idAttr_ in place; a null id removes the attribute.
        String oldId = this.getId();
        DOMUtils.setAttribute(signatureDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
        try {

            // unregister the old ID, if there was one
            if (oldId != null) {
                // there was an old ID, so unregister this ID
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), oldId);
            }

            // now register the DOM element as new ID object, if there is a new one
            if (id != null) {
                // there is a new ID, so register it
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), signatureDOMElem_, id);
            }

        } catch (DOMUtilsException e) {
            // setId declares no checked exceptions, so a registry failure becomes an unchecked
            // exception. The attribute has already been written at that point.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
        // Refreshed from the element so getId returns the value now present, or null after
        // removal.
        idAttr_ = (id != null) ? signatureDOMElem_.getAttributeNodeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id") : null;
    }

    /**
     * Gets the string value of the ID attribute or <code>null</code>, if this <code>Signature</code> instance has no ID
     * attribute.
     * 
     * @return the value of the ID attribute of this instance or <code>null</code>.
     * @see #setId
     */
    public String getId() {
        return (idAttr_ != null) ? idAttr_.getValue() : null;
    }

    /**
     * Gets the <code>SignedInfo</code> object of this <code>Signature</code> instance in signing mode.
     * 
     * @return the <code>SignedInfo</code> Object of this <code>Signature</code> instance.
     */
    public SignerSignedInfo getSignerSignedInfo() {
        // Both getters return the same SignedInfo instance; the mode only decides which interface
        // is exposed.
        return signedInfo_;
    }

    /**
     * Gets the <code>SignedInfo</code> object of this <code>Signature</code> instance in verifying mode .
     * 
     * @return the <code>SignedInfo</code> Object of this <code>Signature</code> instance.
     */
    public VerifierSignedInfo getVerifierSignedInfo() {
        return signedInfo_;
    }

    /**
     * Sets the key manager with the specified key. If <code>keyManager</code> is null, the KeyInfo is removed from
     * signature.
     * 
     * @param keyManager the KeyManager
     * @exception SignatureException if setting the key info fails
     */
    public void setKeyManager(SignerKeyManager keyManager) throws SignatureException {

        try {

            // newKeyInfoElem is null both when keyManager is null and when the manager supplies no
            // KeyInfo. Either way an existing KeyInfo is removed below.
            Element newKeyInfoElem = null;
            if (keyManager != null) {
                newKeyInfoElem = keyManager.getKeyInfo();
            }

            if (keyInfoDOMElem_ == null) {

                // there was no key info element before

                if (newKeyInfoElem != null) {

                    // now the KeyInfo DOM element is configured
                    if (keyManager.getId() != null) {
                        // register ID element
                        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), newKeyInfoElem, keyManager.getId());
                    }
                    // determine where to insert it
                    Element firstObjectElement = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#", "Object", 1);

                    // KeyInfo must precede all Object elements, so it goes before the first one;
                    // with no Object it is appended.
                    if (firstObjectElement == null) {
                        // no Object element present, so append the KeyInfo
                        signatureDOMElem_.appendChild(newKeyInfoElem);
                    } else {
                        // there is an Object element, so insert it before the latter
                        signatureDOMElem_.insertBefore(newKeyInfoElem, firstObjectElement);
                    }
                }

            } else {

                // there was a previous key info

                String prevId = keyInfoDOMElem_
                        .getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                // DOM returns an empty string for a missing attribute, so only an existing Id is
                // unregistered. The old Id is released before the new one is registered, so the
                // new KeyInfo may reuse the same Id.
                if (!"".equals(prevId)) {
                    DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), prevId);
                }

                if (newKeyInfoElem != null) {

                    // keyManager is non-null here because newKeyInfoElem was obtained from it.
                    if (keyManager.getId() != null) {
                        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), newKeyInfoElem, keyManager.getId());
                    }
                    // now the KeyInfo DOM element is configured
                    // so remove the old KeyInfo element from signature and insert the new one
                    signatureDOMElem_.replaceChild(newKeyInfoElem, keyInfoDOMElem_);
                } else {
                    signatureDOMElem_.removeChild(keyInfoDOMElem_);
                }
            }

            // remember the KeyInfo element now present in the signature (or null)
            keyInfoDOMElem_ = newKeyInfoElem;

        } catch (Exception ex) {
            // Registry, DOM and key manager failures all surface as Signature.13.
            throw new SignatureException("Signature.13", ex);
        }

    }

    /**
     * Sets the key manager used for verification.
     * 
     * @param keyManager the KeyManager
     */
    public void setKeyManager(VerifierKeyManager keyManager) {
        this.verifierKeyManager_ = keyManager;
    }

    /**
     * Gets the keyManager of the Signature. If none is installed, one is created from the KeyInfo element of the
     * signature.
     * 
     * @return the KeyManager installed on the Signature. If none is installed and there is no KeyInfo element, null is
     *         returned.
     */
    public VerifierKeyManager getKeyManager() throws SignatureException {

        // An explicitly set verifier manager is returned as is. Otherwise one is created on the
        // first call and kept. With no KeyInfo child nothing is kept and null is returned, so
        // later calls look again.
        if (verifierKeyManager_ == null) {
            // install the manager using standard KeyInfo info in Signature
            try {
                Element keyInfoElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
                if (keyInfoElem_ != null) {
                    // The implementing class comes from the init property and is instantiated
                    // reflectively. It must have a public no-argument constructor and implement
                    // VerifierKeyManager, otherwise this fails with Signature.12.
                    verifierKeyManager_ = (VerifierKeyManager) Class.forName(
                            IXSILInit.getInitProperty("VerifierKeyManager.ImplementingClass")).newInstance();
                    verifierKeyManager_.setKeyInfo(keyInfoElem_);
                    // The manager is given the same resolver parameters that the SignedInfo holds.
                    verifierKeyManager_.setURIResolverParameters(signedInfo_.uriResolverParameters_);
                }

            } catch (Exception ex) {
                throw new SignatureException("Signature.12", ex);
            }
        }

        return verifierKeyManager_;
    }

    /**
     * Creates and returns a new <code>Object</code> instance with the given content as data. The given parameter shall
     * be well formed XML without an XML-declaration and shall have one root element or more root elements without tail
     * text between them. The object is not added to the signature; this can be done by invoking the
     * <code>addObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param contentForObject the content for data of the created object (as String)
     * @return the <code>Object</code> instance corresponding to the given data
     */
    public Object createObject(String contentForObject) {

        Utils.checkArgForNull(contentForObject, "content");

        // The Object is built in the signature's owner document, so addObject can later append its
        // element to this signature.
        return new Object(signatureDOMElem_.getOwnerDocument(), contentForObject);
    }

    /**
     * Creates and returns a new <code>Object</code> with the given content as data. The object is not added to the
     * signature; this can be done by invoking the <code>addObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param contentForObject the content for data of the created object (as DocumentFragment)
     * @return the <code>Object</code> instance corresponding to the given data.
     */
    public Object createObject(DocumentFragment contentForObject) {
        Utils.checkArgForNull(contentForObject, "content");
        return new Object(signatureDOMElem_.getOwnerDocument(), contentForObject);
    }

    /**
     * Creates and returns a new <code>Object</code> with the given content as data. The object is not added to the
     * signature; this can be done by invoking the <code>addObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param contentForObject the content for data of the created object (as Element)
     * @return the <code>Object</code> instance corresponding to the given data
     */
    public Object createObject(Element contentForObject) {
        Utils.checkArgForNull(contentForObject, "content");
        return new Object(signatureDOMElem_.getOwnerDocument(), contentForObject);
    }

    /**
     * Creates and returns a new <code>Object</code> with the given content as data. The object is not added to the
     * signature; this can be done by invoking the <code>addObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param contentForObject the content for data of the created object (as SignatureProperties)
     * @return the <code>Object</code> instance corresponding to the given data
     */
    public Object createObject(SignerSignatureProperties contentForObject) {
        Utils.checkArgForNull(contentForObject, "signatureProperties");
        // The argument must be a SignatureProperties instance; any other implementation of the
        // interface fails here with a ClassCastException.
        return new Object(signatureDOMElem_.getOwnerDocument(), (SignatureProperties) contentForObject);
    }

    /**
     * Creates and returns a new <code>Object</code> with the given content as data. The object is not added to the
     * signature; this can be done by invoking the <code>addObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param contentForObject the content for data of the created object (as Manifest)
     * @return the <code>Object</code> instance corresponding to the given data
     */
    public Object createObject(SignerManifest contentForObject) {
        Utils.checkArgForNull(contentForObject, "manifest");
        // Likewise, the argument must be a Manifest instance, or the cast throws a
        // ClassCastException.
        return new Object(signatureDOMElem_.getOwnerDocument(), (Manifest) contentForObject);
    }

    /**
     * Adds the object to the signature as a separate &lt;Object&gt; element, which is appended as the last child of
     * the &lt;Signature&gt; element. The IDs of the object and of its contained elements are registered with the owner
     * document.
     * <p>
     * The user can remove the &lt;Object&gt; element from the signature by invoking the
     * <code>removeObject(iaik.ixsil.core.Object)</code> method.
     * 
     * @param object the object to add.
     * @return the object added to the signature or <code>null</code>, if the object was previously added to the
     *         signature.
     * @see #removeObject
     */
    public Object addObject(Object object) {

        Utils.checkArgForNull(object, "object");

        // Adding an object twice is a no-op that returns null.
        if (object.addedToSignature_) {
            return null;
        }

        object.addedToSignature_ = true;

        try {

            // register the IDs of the contained elements
            if (object.containedElemsWithID_ != null) {
                // Each contained element is registered under its Id attribute in the signature
                // attribute namespace.
                Iterator it = object.containedElemsWithID_.iterator();
                while (it.hasNext()) {
                    Element elemWithId = (Element) it.next();
                    String elemId = elemWithId.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), elemWithId, elemId);
                }
            }

            // The container element itself is registered under the object's ID, so references to
            // that ID find it.
            if (object.id_ != null) {
                // register the Object root element for the associated id
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), object.containerDOMElem_, object.id_);
            }
        } catch (DOMUtilsException dex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", dex);
        }

        if (objects_ == null) {
            objects_ = new ArrayList();
        }

        // now add the element to this signature

        objects_.add(object);

        // Appended as the last child, after any KeyInfo, so objects_ and the document list the
        // added objects in the same order.
        signatureDOMElem_.appendChild(object.containerDOMElem_);

        return object;
    }

    /**
     * Gets an array of objects associated with this signature in the order they appear in the signature document.
     * 
     * @return an array of objects or <code>null</code> if no object exists.
     */
    public Object[] getObjects() {
        // Returns null rather than an empty array, also after every added object has been removed
        // again.
        if (objects_ == null || objects_.size() == 0) {
            return null;
        }
        // A new array is built on each call, but the Object instances in it are shared.
        Object[] returnArray = new Object[objects_.size()];
        for (int i = 0; i < objects_.size(); i++) {
            returnArray[i] = (Object) objects_.get(i);
        }
        return returnArray;
    }

    /**
     * Removes the object from the signature and unregisters the IDs of the object and of its contained elements.
     * 
     * @param object the object to remove.
     * @return the object removed from the signature or <code>null</code>, if the object was already removed from the
     *         signature.
     */
    public Object removeObject(Object object) {

        Utils.checkArgForNull(object, "object");

        // Removing an object that is not marked as added is a no-op that returns null.
        if (!object.addedToSignature_) {
            return null;
        }

        object.addedToSignature_ = false;

        try {

            // unregister the IDs of the contained elements
            if (object.containedElemsWithID_ != null) {
                Iterator it = object.containedElemsWithID_.iterator();
                while (it.hasNext()) {
                    Element elemWithId = (Element) it.next();
                    String elemId = elemWithId.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    // Unregisters by the Id attribute each contained element carries at this
                    // moment, mirroring addObject.
                    DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), elemId);
                }
            }

            if (object.id_ != null) {
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), object.id_);
            }
        } catch (DOMUtilsException dex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", dex);
        }

        objects_.remove(object);

        signatureDOMElem_.removeChild(object.containerDOMElem_);

        return object;
    }

    /**
     * Computes the digest inputs of all references of this instance by carrying out all transforms of each reference
     * (i.e. without computing digest values or signing).
     * 
     * @exception SignatureException if processing the transforms of a reference fails.
     */
    public void computeDigestInputs() throws SignatureException {

        // The cast requires getSignerReferences to return an actual Reference array.
        Reference[] references = (Reference[]) signedInfo_.getSignerReferences();

        for (int i = 0; i < references.length; i++) {

            try {

                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print("---------- Compute digest input for ");
                    IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(i + 1));
                    IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: Start --------");
                }

                // All transforms of the reference are applied; no digest is computed and nothing
                // is signed.
                references[i].processTransforms(references[i].getTransformsNumber(), true);

                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print("----------- Compute digest input for ");
                    IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(i + 1));
                    IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: End ---------");
                }

            } catch (Exception ex) {
                // The reported position is 1-based and matches the debug log, where
                // DecimalFormat("000") prints 1 as 001.
                throw new SignatureException("Signature.14", new java.lang.Object[] { new Integer(i + 1) }, ex);
            }
        }
    }

    /**
     * Computes the digest values of all references and signs the canonicalized SignedInfo. One should call this method
     * after adding all <code>Object</code> instances to this instance.
     * 
     * @exception SignatureException if signature creation fails.
     */
    public void sign() throws SignatureException {

        List changedNsDecls = null;
        try {

            // temporary setting of the XML namespace declarations
            changedNsDecls = Transform.distributeNSDeclarations(signatureDOMElem_, true);

            Reference[] references = (Reference[]) signedInfo_.getSignerReferences();

            for (int i = 0; i < references.length; i++) {

                try {

                    if (IXSILInit.getPrintDebugLog()) {
                        IXSILInit.getDebugLogPrintStream().print("---------- Compute digest value for ");
                        IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(i + 1));
                        IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: Start --------");
                    }

                    // Every reference is digested before SignedInfo is canonicalized, because the
                    // digest values are part of SignedInfo and must be final when it is signed. A
                    // failing reference stops signing and is reported by its 1-based position,
                    // e.g. the third reference gives 3.
                    references[i].computeDigest();

                    if (IXSILInit.getPrintDebugLog()) {
                        IXSILInit.getDebugLogPrintStream().print("----------- Compute digest value for ");
                        IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(i + 1));
                        IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: End ---------");
                    }

                } catch (Exception ex) {
                    throw new SignatureException("Signature.13", new java.lang.Object[] { new Integer(i + 1) }, ex);
                }
            }

            // ------------------------------- Compute signature on SignedInfo
            // elem -------------------------------

            // 1. Get canonicalized SignedInfo DOM element

            // select all nodes, attributes and namespace nodes of the SignedInfo subtree as input for C14N
            XPathUtilsInterface xpathUtil = XPathUtilsInterface.getInstance();
            // The expression selects the SignedInfo element itself, all its descendants, and all
            // their attributes and namespace nodes. This is the complete node set handed to
            // canonicalization.
            xpathUtil.setupContext("(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_, null, null);
            NodeList signedInfoNS = xpathUtil.selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm alg = signedInfo_.getCanonicalizationAlgorithm();
            if (alg == null) {
                throw new SignatureException("Signature.11");
            }

            // do the canonicalization
            alg.setInput(signedInfoNS);
            // Durations are wall-clock milliseconds padded to five digits, e.g. 42 ms prints as
            // 00042.
            Date before = new Date();
            InputStream is = alg.canonicalize();
            Date after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String canonDuration = new DecimalFormat("00000").format(after.getTime() - before.getTime());
                IXSILInit.getDebugLogPrintStream().print(
                        "------------------- Canonicalized Signedinfo: Start of output ");
                IXSILInit.getDebugLogPrintStream().println("------------------");
                // Printing the canonical bytes drains the stream, so it is rebuilt from the same
                // bytes below. Without that, the signature algorithm would get an empty or partial
                // input.
                byte[] siData = Utils.readFromInputStream(is);
                IXSILInit.getDebugLogPrintStream().println(new String(siData));
                is = new ByteArrayInputStream(siData);
                IXSILInit.getDebugLogPrintStream().print("---------- Canonicalized Signedinfo: End of output ");
                IXSILInit.getDebugLogPrintStream().println("(Duration = " + canonDuration + "ms) --------");
            }

            // 2. Compute signature value
            SignatureAlgorithm signAlg = signedInfo_.getSignatureAlgorithm();
            if (signAlg == null) {
                throw new SignatureException("Signature.06");
            }

            signAlg.setInput(is);
            before = new Date();
            is = signAlg.sign();
            after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String sigDuration = new DecimalFormat("00000").format(after.getTime() - before.getTime());
                IXSILInit.getDebugLogPrintStream().print("------------------------ SignatureValue: Start of output ");
                IXSILInit.getDebugLogPrintStream().println("-----------------------");
                // The signature stream is drained here for printing and rebuilt from the same
                // bytes, so the Base64 encoding after this block still sees the full value.
                byte[] sigData = Utils.readFromInputStream(is);
                IXSILInit.getDebugLogPrintStream().println(Utils.byteArrayToString(sigData));
                is = new ByteArrayInputStream(sigData);
                IXSILInit.getDebugLogPrintStream().print("-------------- SignatureValue: End of output ");
                IXSILInit.getDebugLogPrintStream().println("(Duration = " + sigDuration + "ms) --------------");
            }
            // The raw signature bytes are Base64-encoded before they are stored as the element's
            // text.
            byte[] signatureValueBase64 = Utils.base64Encode(Utils.readFromInputStream(is));

            // 3. insert SignatureValue DOM element
            if (signatureValueDOMElem_ != null) {
                signatureDOMElem_.removeChild(signatureValueDOMElem_);
            }
            // The configured prefix is concatenated directly with the local name, so a non-empty
            // prefix must carry its own colon.
            signatureValueDOMElem_ = signatureDOMElem_.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureValue");
            Text signatureValueText = signatureDOMElem_.getOwnerDocument().createTextNode(
                    new String(signatureValueBase64));
            signatureValueDOMElem_.appendChild(signatureValueText);

            // The resulting child order is SignedInfo, SignatureValue, KeyInfo, Object. The value
            // goes before KeyInfo if there is one, otherwise before the first Object, otherwise at
            // the end. The variable may hold the KeyInfo element despite its name.
            Element firstObjectElement = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
            if (firstObjectElement == null) {
                firstObjectElement = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#", "Object", 1);
            }

            if (firstObjectElement == null) {
                // no KeyInfo or Object element present, so append the SignatureValue
                signatureDOMElem_.appendChild(signatureValueDOMElem_);
            } else {
                // there is a KeyInfo or Object element, so insert it before the latter
                signatureDOMElem_.insertBefore(signatureValueDOMElem_, firstObjectElement);
            }

            if (IXSILInit.getPrintDebugLog()) {
                IXSILInit.getDebugLogPrintStream().print("\n----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println("----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println("Signature has been created successfully!");
                IXSILInit.getDebugLogPrintStream().print("----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println("----------------------------------------\n");
            }

        } catch (Exception ex) {
            // SignatureExceptions raised inside the block keep their specific code, e.g. a missing
            // algorithm or a failing reference. Everything else is wrapped as Signature.07.
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.07", ex);

        } finally {
            // delete temporarily added namespace decls
            Transform.withdrawDistributedNSDeclarations(signatureDOMElem_, changedNsDecls);
        }

    }

    /**
     * Verifies the digests of the references and the signature.
     * 
     * @exception SignatureException if signature verification fails.
     */
    public void verify() throws SignatureException {

        List changedNsDecls = null;
        try {

            // temporary setting of the XML namespace declarations
            changedNsDecls = Transform.distributeNSDeclarations(signatureDOMElem_, true);

            // ------------------------------------- Verify digests of
            // references ---------------------------------

            Reference[] references = (Reference[]) signedInfo_.getSignerReferences();

            for (int i = 0; i < references.length; i++) {

                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "------------------- Verify " + (new DecimalFormat("000").format(i + 1)));
                    IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: Start -----------------");
                }

                // References are checked in order, and the first invalid digest ends verification
                // with its 1-based index. The signature value is then not checked at all.
                boolean referenceValid = references[i].verifyDigest();

                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "-------------------- Verify " + (new DecimalFormat("000").format(i + 1)));
                    IXSILInit.getDebugLogPrintStream().println(". Reference in SignedInfo: End ------------------");
                }

                if (!referenceValid) {
                    throw new SignatureException("Signature.09", new java.lang.Object[] { new Integer(i + 1) });
                }
            }

            // ------------------------------- Verify signature on SignedInfo elem
            // -------------------------------

            // 1. Get canonicalized SignedInfo DOM element

            // select all nodes, attributes and namespace nodes of the SignedInfo subtree as input for C14N
            XPathUtilsInterface xpathUtil = XPathUtilsInterface.getInstance();
            xpathUtil.setupContext("(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_, null, null);
            NodeList signedInfoNS = xpathUtil.selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm alg = signedInfo_.getCanonicalizationAlgorithm();

            // do the canonicalization
            alg.setInput(signedInfoNS);
            Date before = new Date();
            InputStream is = alg.canonicalize();
            Date after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String canonDuration = new DecimalFormat("00000").format(after.getTime() - before.getTime());
                IXSILInit.getDebugLogPrintStream().print(
                        "------------------- Canonicalized Signedinfo: Start of output ");
                IXSILInit.getDebugLogPrintStream().println("------------------");
                // As in sign(), logging drains the stream, so it is re-wrapped before being handed
                // to the signature algorithm.
                byte[] siData = Utils.readFromInputStream(is);
                IXSILInit.getDebugLogPrintStream().println(new String(siData));
                is = new ByteArrayInputStream(siData);
                IXSILInit.getDebugLogPrintStream().print("---------- Canonicalized Signedinfo: End of output ");
                IXSILInit.getDebugLogPrintStream().println("(Duration = " + canonDuration + "ms) --------");
            }

            // 2. Decode the stored signature value and set up the verifier key
            byte[] correctSignatureValue = Utils.base64Decode(signatureValueDOMElem_.getFirstChild().getNodeValue()
                    .getBytes());

            SignatureAlgorithm signAlg = signedInfo_.getSignatureAlgorithm();

            // A key is looked up only when the algorithm does not already have one. A manager set
            // through setKeyManager takes precedence. Otherwise one is built from the first
            // KeyInfo child and kept for later calls, and a signature without KeyInfo fails with
            // Signature.05.
            if (signAlg.verifierKeyUnknown()) {
                // key unknown, i.e. set key manager
                if (verifierKeyManager_ == null) {
                    // install the manager using standard KeyInfo info in Signature
                    Element keyInfoElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
                    if (keyInfoElem_ == null) {
                        throw new SignatureException("Signature.05");
                    }
                    verifierKeyManager_ = (VerifierKeyManager) Class.forName(
                            IXSILInit.getInitProperty("VerifierKeyManager.ImplementingClass")).newInstance();
                    verifierKeyManager_.setKeyInfo(keyInfoElem_);
                    verifierKeyManager_.setURIResolverParameters(signedInfo_.uriResolverParameters_);
                }
                signAlg.setVerifierKey(verifierKeyManager_.getVerifierKey());
            }

            // 3. do the verification
            signAlg.setInput(is);
            before = new Date();
            boolean signatureValid = signAlg.verify(new ByteArrayInputStream(correctSignatureValue));
            after = new Date();
            if (!signatureValid) {
                throw new SignatureException("Signature.10");
            }

            if (IXSILInit.getPrintDebugLog()) {
                String sigDuration = new DecimalFormat("00000").format(after.getTime() - before.getTime());

                IXSILInit.getDebugLogPrintStream().print("\n----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println("----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println(
                        "Signature has been verified successfully! (Duration = " + sigDuration + "ms) ");
                IXSILInit.getDebugLogPrintStream().print("----------------------------------------");
                IXSILInit.getDebugLogPrintStream().println("----------------------------------------\n");
            }

        } catch (Exception ex) {
            // As in sign(), specific SignatureExceptions pass through unchanged and all other
            // failures become Signature.08.
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.08", ex);

        } finally {
            // delete temporarily added namespace decls
            Transform.withdrawDistributedNSDeclarations(signatureDOMElem_, changedNsDecls);
        }

    }

    /*
     * The following method is used for initialization of this object in signing mode.
     */
    protected void signingInit(Element signatureDOMElem, URIResolverParameters uriResolverParameters)
            throws SignatureException {

        try {
            signatureDOMElem_ = signatureDOMElem;
            idAttr_ = null;

            // create dummy SignedInfo for signing
            Element dummySignedInfoDOMElem = signatureDOMElem_.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignedInfo");
            // The new SignedInfo is appended as the last child, so it is the first child only when
            // the given element starts empty.
            signatureDOMElem_.appendChild(dummySignedInfoDOMElem);
            signedInfo_ = new SignedInfo(dummySignedInfoDOMElem, uriResolverParameters, true);

            // sign() creates the SignatureValue and addObject fills the object list, so both start
            // unset.
            signatureValueDOMElem_ = null;
            objects_ = null;

        } catch (Exception ex) {
            throw new SignatureException("Signature.04", ex);
        }
    }

    /*
     * The following method is used for initialization of this object in verifying mode.
     */
    protected void verifyingInit(Element signatureDOMElem, URIResolverParameters uriResolverParameters)
            throws SignatureException {

        try {

            // ------------------------------------- Get elements from Signature element
            // -------------------------------------

            int siblingIndex = 1;
            signatureDOMElem_ = signatureDOMElem;

            // get id
            idAttr_ = signatureDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");

            // get SignedInfo element
            Element signedInfoDOMElement = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 1);
            // SignedInfo and SignatureValue are mandatory; their absence is reported as
            // Signature.01 and Signature.02.
            if (signedInfoDOMElement == null) {
                throw new SignatureException("Signature.01");
            }

            signedInfo_ = new SignedInfo(signedInfoDOMElement, uriResolverParameters, false);

            // get SignatureValue element
            signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "SignatureValue", 1);
            if (signatureValueDOMElem_ == null) {
                throw new SignatureException("Signature.02");
            }

            // get all Object elements
            for (Element elem = null; true; siblingIndex++) {

                // The sibling index is 1-based and counts only Object children. The loop stops at
                // the first index without a match, so objects are collected in document order.
                // objects_ stays null when there are none.
                elem = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#", "Object", siblingIndex);
                if (elem != null) { // the element is an Object element -> so create Object instance
                    if (objects_ == null) {
                        objects_ = new ArrayList();
                    }

                    objects_.add(new iaik.ixsil.core.Object(elem, signatureDOMElem_.getOwnerDocument()));
                }

                if (elem == null) {
                    // there is no (more) such element
                    break;
                }

            }

        } catch (Exception ex) {
            // Missing-element exceptions keep their codes; other parsing failures become
            // Signature.03.
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.03", ex);
        }

    }

    /**
     * Gets the signatureDOMElement of this <code>Signature</code> instance.
     * 
     * @return the DOM representation of the Signature element
     */
    public Element getSignatureDOMElement() {
        return signatureDOMElem_;
    }

}
