// Stand-in for IAIK's iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments: C14N 1.0 transform keeping comments.
package iaik.ixsil.algorithms;

public class TransformImplCanonicalXMLWithComments extends TransformImplCanonicalXML {
  public TransformImplCanonicalXMLWithComments() {
    setURI(uri(DEFAULT_ALGORITHM_URI_ + "#WithComments"));
    omitComments_ = false;
  }
}
