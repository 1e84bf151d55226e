// Stand-in for IAIK's iaik.ixsil.algorithms.SignatureAlgorithm: base of the signature algorithms
// (input_, JCE provider name, sign/verify).
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.InputStream;
import java.security.Key;

public abstract class SignatureAlgorithm extends Algorithm {
  protected InputStream input_;
  /** JCE provider to use; null selects the default provider. */
  protected String jCEProviderName_;

  public void setInput(InputStream input) { input_ = input; }

  public abstract InputStream sign() throws AlgorithmException;

  public abstract boolean verify(InputStream signatureValue) throws AlgorithmException;

  public abstract void setVerifierKey(Key verifierKey) throws AlgorithmException;

  public abstract boolean verifierKeyUnknown();
}
