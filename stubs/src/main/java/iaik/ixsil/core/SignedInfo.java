// Stand-in for IAIK's iaik.ixsil.core.SignedInfo: the ds:SignedInfo model (CanonicalizationMethod, SignatureMethod,
// References); built empty for signing or parsed through the AlgorithmFactory for verifying.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SignedInfo implements SignerSignedInfo, VerifierSignedInfo {
  protected static final String DSIG_NS_ = "http://www.w3.org/2000/09/xmldsig#";

  protected Element signedInfoDOMElem_;
  protected URIResolverParameters uriResolverParameters_;
  protected CanonicalizationAlgorithm c14nAlgorithm_;
  protected SignatureAlgorithm signatureAlgorithm_;
  protected List references_ = new ArrayList();

  protected SignedInfo(Element signedInfoDOMElem, URIResolverParameters uriResolverParameters, boolean forSigning)
      throws SignatureException {
    signedInfoDOMElem_ = signedInfoDOMElem;
    uriResolverParameters_ = uriResolverParameters;
    if (forSigning) {
      return;
    }
    try {
      AlgorithmFactory factory = AlgorithmFactory.createFactory();
      Element c14nElem = child("CanonicalizationMethod", 1);
      c14nAlgorithm_ = factory.createCanonicalizationAlgorithm(new URI(c14nElem.getAttributeNS(null, "Algorithm")));
      c14nAlgorithm_.setParameters(c14nElem);
      Element sigElem = child("SignatureMethod", 1);
      signatureAlgorithm_ = factory.createSignatureAlgorithm(new URI(sigElem.getAttributeNS(null, "Algorithm")));
      signatureAlgorithm_.setParameters(sigElem);
      for (int i = 1; child("Reference", i) != null; i++) {
        references_.add(new Reference(child("Reference", i), uriResolverParameters_, false));
      }
    } catch (Exception e) {
      throw new SignatureException("Signature.15", e);
    }
  }

  public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
    return c14nAlgorithm_;
  }

  /** Writes the CanonicalizationMethod as first child, replacing a previous one. */
  public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm c14nAlgorithm) throws SignatureException {
    try {
      Element newElem = c14nAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument());
      Element oldElem = child("CanonicalizationMethod", 1);
      if (oldElem != null) {
        signedInfoDOMElem_.replaceChild(newElem, oldElem);
      } else {
        signedInfoDOMElem_.insertBefore(newElem, signedInfoDOMElem_.getFirstChild());
      }
      c14nAlgorithm_ = c14nAlgorithm;
    } catch (Exception e) {
      throw new SignatureException("Signature.16", e);
    }
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  /** Writes the SignatureMethod before the References, replacing a previous one. */
  public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) throws SignatureException {
    try {
      Element newElem = signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument());
      Element oldElem = child("SignatureMethod", 1);
      if (oldElem != null) {
        signedInfoDOMElem_.replaceChild(newElem, oldElem);
      } else {
        signedInfoDOMElem_.insertBefore(newElem, child("Reference", 1));
      }
      signatureAlgorithm_ = signatureAlgorithm;
    } catch (Exception e) {
      throw new SignatureException("Signature.16", e);
    }
  }

  public SignerReference createReference() {
    try {
      return new Reference(signedInfoDOMElem_.getOwnerDocument().createElementNS(DSIG_NS_,
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference"), uriResolverParameters_, true);
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  /** Appends a Reference made by createReference; null if it already is in a container. */
  public SignerReference addReference(SignerReference signerReference) {
    Reference reference = (Reference) signerReference;
    if (reference.addedToContainer_) {
      return null;
    }
    reference.addedToContainer_ = true;
    signedInfoDOMElem_.appendChild(reference.transInstrDOMElem_);
    references_.add(reference);
    return reference;
  }

  public SignerReference[] getSignerReferences() {
    return (Reference[]) references_.toArray(new Reference[references_.size()]);
  }

  public VerifierReference[] getVerifierReferences() {
    return (Reference[]) references_.toArray(new Reference[references_.size()]);
  }

  protected Element child(String localName, int instance) {
    return DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, DSIG_NS_, localName, instance);
  }
}
