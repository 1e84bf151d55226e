// Stand-in for IAIK's iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXMLWithComments: C14N 1.0 keeping comments.
package iaik.ixsil.algorithms;

public class CanonicalizationAlgorithmImplCanonicalXMLWithComments extends CanonicalizationAlgorithmImplCanonicalXML {
  public CanonicalizationAlgorithmImplCanonicalXMLWithComments() {
    setURI(uri(DEFAULT_ALGORITHM_URI_ + "#WithComments"));
    omitComments_ = false;
  }
}
