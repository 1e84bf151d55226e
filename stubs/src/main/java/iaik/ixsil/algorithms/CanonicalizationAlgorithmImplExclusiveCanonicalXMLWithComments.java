// Stand-in for IAIK's iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments:
// exclusive C14N keeping comments.
package iaik.ixsil.algorithms;

public class CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments
    extends CanonicalizationAlgorithmImplExclusiveCanonicalXML {
  public CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments() {
    setURI(uri(DEFAULT_ALGORITHM_URI_ + "WithComments"));
    omitComments_ = false;
  }
}
