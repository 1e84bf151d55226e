// Stand-in for IAIK's iaik.cms.KeyIdentifier: a certificate identifier that also names the certificate's key.
package iaik.cms;

public abstract class KeyIdentifier extends CertificateIdentifier {
}
