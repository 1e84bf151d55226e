// Stand-in for IAIK's iaik.ixsil.core.VerifierManifest: the verifying view of ds:Manifest (implemented by Manifest).
package iaik.ixsil.core;

public interface VerifierManifest {
  VerifierReference[] getVerifierReferences();
}
