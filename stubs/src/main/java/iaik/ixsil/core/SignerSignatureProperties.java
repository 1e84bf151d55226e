// Stand-in for IAIK's iaik.ixsil.core.SignerSignatureProperties: the signing view of ds:SignatureProperties.
package iaik.ixsil.core;

public interface SignerSignatureProperties {
}
