// Stand-in for IAIK's iaik.ixsil.core.VerifierSignedInfo: the verifying view of ds:SignedInfo (implemented by SignedInfo).
package iaik.ixsil.core;

public interface VerifierSignedInfo {
  VerifierReference[] getVerifierReferences();
}
