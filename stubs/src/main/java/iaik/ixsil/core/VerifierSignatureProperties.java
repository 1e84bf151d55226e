// Stand-in for IAIK's iaik.ixsil.core.VerifierSignatureProperties: the verifying view of ds:SignatureProperties.
package iaik.ixsil.core;

public interface VerifierSignatureProperties {
}
