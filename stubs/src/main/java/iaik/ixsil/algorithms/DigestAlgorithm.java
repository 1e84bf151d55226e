// Stand-in for IAIK's iaik.ixsil.algorithms.DigestAlgorithm: base of the digest algorithms (input_ + digest()).
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.InputStream;

public abstract class DigestAlgorithm extends Algorithm {
  protected InputStream input_;

  public void setInput(InputStream input) { input_ = input; }

  public abstract InputStream digest() throws AlgorithmException;
}
