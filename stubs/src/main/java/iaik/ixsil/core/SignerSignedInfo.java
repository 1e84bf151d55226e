// Stand-in for IAIK's iaik.ixsil.core.SignerSignedInfo: the signing view of ds:SignedInfo (implemented by SignedInfo).
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignatureException;

public interface SignerSignedInfo {
  void setCanonicalizationAlgorithm(CanonicalizationAlgorithm c14nAlgorithm) throws SignatureException;

  void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) throws SignatureException;

  SignerReference createReference();

  SignerReference addReference(SignerReference signerReference) throws SignatureException;

  SignerReference[] getSignerReferences();
}
