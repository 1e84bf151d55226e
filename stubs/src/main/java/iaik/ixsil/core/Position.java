// Stand-in for IAIK's iaik.ixsil.core.Position: where Signer inserts the ds:Signature (container XPath, its
// namespace prefixes "prefix uri ...", child offset).
package iaik.ixsil.core;

public class Position {
  protected String containerXPathExpr_;
  protected String containerXPathPrefixes_;
  protected int containerOffset_;

  public Position(String containerXPathExpr, String containerXPathPrefixes, int containerOffset) {
    containerXPathExpr_ = containerXPathExpr;
    containerXPathPrefixes_ = containerXPathPrefixes;
    containerOffset_ = containerOffset;
  }
}
