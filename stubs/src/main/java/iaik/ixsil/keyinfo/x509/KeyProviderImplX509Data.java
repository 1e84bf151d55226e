// Stand-in for IAIK's iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data: the ds:X509Data key provider; finds the
// signer certificate among the hints (or through the trust manager), asks the trust manager and yields its key.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;

import java.math.BigInteger;
import java.security.Key;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyProviderImplX509Data implements KeyProviderInterface {
  protected Document signatureDOMDoc_;
  protected List x509Datas_ = new ArrayList();
  protected X509TrustManagerInterface trustManager_;

  public KeyProviderImplX509Data() {
  }

  public KeyProviderImplX509Data(Document signatureDOMDoc) {
    signatureDOMDoc_ = signatureDOMDoc;
  }

  public void insertX509DataAt(X509Data x509Data, int position) {
    x509Datas_.add(position, x509Data);
  }

  public X509Data getX509DataAt(int position) {
    return (X509Data) x509Datas_.get(position);
  }

  public int getX509DataNumber() {
    return x509Datas_.size();
  }

  public void setTrustManager(X509TrustManagerInterface trustManager) {
    trustManager_ = trustManager;
  }

  public Key getVerifierKey() throws KeyProviderException {
    try {
      if (trustManager_ == null) {
        trustManager_ = (X509TrustManagerInterface) Class.forName(IXSILInit.getKeyManagerProperty(
            IXSILConstants.KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_IMPL_)).getDeclaredConstructor().newInstance();
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.22", e);
    }
    for (int i = 0; i < x509Datas_.size(); i++) {
      X509Certificate signerCert = signerCertificate((X509Data) x509Datas_.get(i));
      if (signerCert != null) {
        if (!trustManager_.isTrusted(signerCert)) {
          throw new KeyProviderException("KeyProvider.23");
        }
        return signerCert.getPublicKey();
      }
    }
    throw new KeyProviderException("KeyProvider.24");
  }

  /**
   * Hands certificates and CRLs to the trust manager and picks the certificate the X509Data is about: the one
   * named by the first issuer/serial, subject name or key identifier, else the one that issued none of the others.
   */
  protected X509Certificate signerCertificate(X509Data x509Data) {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    for (int i = 0; i < x509Data.getHintNumber(); i++) {
      java.lang.Object hint = x509Data.getHintAt(i);
      if (hint instanceof X509Certificate) {
        certs.add((X509Certificate) hint);
      } else if (hint instanceof X509CRL) {
        trustManager_.putCRL((X509CRL) hint);
      }
    }
    if (!certs.isEmpty()) {
      trustManager_.putCertificates(certs.toArray(new X509Certificate[certs.size()]));
    }
    for (int i = 0; i < x509Data.getHintNumber(); i++) {
      java.lang.Object hint = x509Data.getHintAt(i);
      if (hint instanceof byte[]) {
        return trustManager_.getCertificate((byte[]) hint);
      }
      if (hint instanceof X500Principal || hint instanceof java.lang.Object[]) {
        // {name, serial}: issuer and serial number; {name, null}: subject name
        java.lang.Object[] id =
            hint instanceof X500Principal ? new java.lang.Object[] {hint, null} : (java.lang.Object[]) hint;
        for (X509Certificate c : certs) {
          if (id[1] == null ? c.getSubjectX500Principal().equals(id[0])
              : c.getSerialNumber().equals(id[1]) && c.getIssuerX500Principal().equals(id[0])) {
            return c;
          }
        }
        if (id[1] != null) {
          return trustManager_.getCertificate((Principal) id[0], (BigInteger) id[1]);
        }
        X509Certificate[] found = trustManager_.getCertificates((Principal) id[0]);
        return found == null || found.length == 0 ? null : found[0];
      }
    }
    for (X509Certificate c : certs) {
      boolean issuedOther = false;
      for (X509Certificate other : certs) {
        issuedOther |= other != c && other.getIssuerX500Principal().equals(c.getSubjectX500Principal());
      }
      if (!issuedOther) {
        return c;
      }
    }
    return null;
  }

  public Element[] getKeyInfoSubelements() throws KeyProviderException {
    if (signatureDOMDoc_ == null) {
      throw new KeyProviderException("KeyProvider.12");
    }
    Element[] elems = new Element[x509Datas_.size()];
    for (int i = 0; i < elems.length; i++) {
      elems[i] = getX509DataAt(i).toElement(signatureDOMDoc_);
    }
    return elems;
  }

  public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException {
    for (int i = 0; i < keyInfoSubelements.length; i++) {
      x509Datas_.add(new X509Data(keyInfoSubelements[i]));
    }
  }
}
