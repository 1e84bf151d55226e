// Stand-in for IAIK's iaik.pkcs.pkcs12.PKCS12: a PKCS#12 file kept as read; BouncyCastle checks its MAC, the
// JDK's PKCS12 KeyStore decrypts it.
package iaik.pkcs.pkcs12;

import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;

public class PKCS12 {

  private final byte[] encoded;
  private final PKCS12PfxPdu pfx;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  public PKCS12(InputStream in) throws IOException {
    encoded = in.readAllBytes();
    pfx = new PKCS12PfxPdu(encoded);
  }

  /** Checks the password against the file's MAC. */
  public boolean verify(char[] password) throws PKCSException {
    return !pfx.hasMac() || pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
  }

  /** Reads the key and the certificates; the key's chain comes first, EC keys as the in-tree ECC key class. */
  public void decrypt(char[] password) throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(encoded), password);
    List<CertificateBag> keyCerts = new ArrayList<>();
    List<CertificateBag> otherCerts = new ArrayList<>();
    for (String alias : Collections.list(ks.aliases())) {
      if (keyBag == null && ks.isKeyEntry(alias)) {
        PrivateKey key = (PrivateKey) ks.getKey(alias, password);
        if ("EC".equals(key.getAlgorithm())) {
          try {
            key = new ECPrivateKey(key.getEncoded());
          } catch (InvalidKeyException e) {
            // a curve the ECC library does not know: keep the JDK key
          }
        }
        keyBag = new KeyBag(key);
        for (Certificate c : ks.getCertificateChain(alias))
          keyCerts.add(new CertificateBag(new X509Certificate(c.getEncoded())));
      } else if (ks.isCertificateEntry(alias))
        otherCerts.add(new CertificateBag(new X509Certificate(ks.getCertificate(alias).getEncoded())));
    }
    keyCerts.addAll(otherCerts);
    certificateBags = keyCerts.toArray(new CertificateBag[0]);
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(encoded);
  }
}
