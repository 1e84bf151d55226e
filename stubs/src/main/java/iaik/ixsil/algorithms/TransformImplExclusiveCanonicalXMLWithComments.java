// Stand-in for IAIK's iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXMLWithComments: exclusive C14N
// transform keeping comments.
package iaik.ixsil.algorithms;

public class TransformImplExclusiveCanonicalXMLWithComments extends TransformImplExclusiveCanonicalXML {
  public TransformImplExclusiveCanonicalXMLWithComments() {
    setURI(uri(DEFAULT_ALGORITHM_URI_ + "WithComments"));
    omitComments_ = false;
  }
}
