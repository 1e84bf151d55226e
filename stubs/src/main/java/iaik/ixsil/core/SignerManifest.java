// Stand-in for IAIK's iaik.ixsil.core.SignerManifest: the signing view of ds:Manifest (implemented by Manifest).
package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

public interface SignerManifest {
  void setId(String id);

  SignerReference createReference();

  SignerReference addReference(SignerReference signerReference) throws ManifestException;

  void computeDigestValues() throws ManifestException;
}
