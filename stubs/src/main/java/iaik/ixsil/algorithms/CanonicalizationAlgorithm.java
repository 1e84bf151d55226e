// Stand-in for IAIK's iaik.ixsil.algorithms.CanonicalizationAlgorithm: base of the canonicalization
// algorithms (input node set + canonicalize()).
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.InputStream;

import org.w3c.dom.NodeList;

public abstract class CanonicalizationAlgorithm extends Algorithm {
  protected NodeList inputNodeSet_;

  public void setInput(NodeList input) { inputNodeSet_ = input; }

  public abstract InputStream canonicalize() throws AlgorithmException;
}
