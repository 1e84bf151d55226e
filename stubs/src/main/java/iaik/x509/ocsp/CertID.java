// Stand-in for IAIK's iaik.x509.ocsp.CertID: the hashed issuer name and key plus the serial number of a
// certificate; BouncyCastle's CertificateID does the work.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;

import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertID {

  static final Provider BC = new BouncyCastleProvider();

  final CertificateID id;

  public CertID(AlgorithmID hashAlgorithm, X509Certificate issuer, X509Certificate target)
      throws OperatorCreationException, CertificateEncodingException, OCSPException {
    AlgorithmIdentifier hash =
        new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE);
    id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build().get(hash),
        new JcaX509CertificateHolder(issuer), target.getSerialNumber());
  }

  /** Same hash algorithm, issuer hashes and serial number (the algorithm's parameters may differ). */
  boolean matches(CertificateID other) {
    return other.getHashAlgOID().equals(id.getHashAlgOID())
        && Arrays.equals(other.getIssuerNameHash(), id.getIssuerNameHash())
        && Arrays.equals(other.getIssuerKeyHash(), id.getIssuerKeyHash())
        && other.getSerialNumber().equals(id.getSerialNumber());
  }
}
