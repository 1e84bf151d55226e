// Stand-in for IAIK's iaik.ixsil.util.CanonicalXMLSerializerImpl: C14N 1.0 and exclusive C14N (with or without
// comments) of an XPath node set; hands the work to Apache Santuario's Canonicalizer.
package iaik.ixsil.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CanonicalXMLSerializerImpl
    implements CanonicalXMLSerializerInterface, ExclusiveCanonicalXMLSerializerInterface {
  static {
    Init.init();
  }

  protected NodeList nodeSet_;
  protected String algorithm_;
  /** Inclusive namespace prefixes of exclusive C14N; null for C14N 1.0. */
  protected String inclusiveNamespacePrefixes_;

  protected CanonicalXMLSerializerImpl(NodeList nodeSet, String algorithm, String inclusiveNamespacePrefixes) {
    nodeSet_ = nodeSet;
    algorithm_ = algorithm;
    inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
  }

  public static CanonicalXMLSerializerImpl getCanonicalXMLSerializer(NodeList nodeSet, boolean omitComments) {
    return new CanonicalXMLSerializerImpl(nodeSet, omitComments ? Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS
        : Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS, null);
  }

  public static CanonicalXMLSerializerImpl getExclusiveCanonicalXMLSerializer(NodeList nodeSet,
      String inclusiveNamespacePrefixes, boolean omitComments) {
    return new CanonicalXMLSerializerImpl(nodeSet, omitComments ? Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS
        : Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS, inclusiveNamespacePrefixes);
  }

  public InputStream serialize() throws Exception {
    Set<Node> nodes = new LinkedHashSet<Node>();
    for (int i = 0; i < nodeSet_.getLength(); i++) {
      nodes.add(nodeSet_.item(i));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!nodes.isEmpty()) {
      Canonicalizer c14n = Canonicalizer.getInstance(algorithm_);
      if (inclusiveNamespacePrefixes_ == null) {
        c14n.canonicalizeXPathNodeSet(nodes, out);
      } else {
        c14n.canonicalizeXPathNodeSet(nodes, inclusiveNamespacePrefixes_, out);
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }
}
