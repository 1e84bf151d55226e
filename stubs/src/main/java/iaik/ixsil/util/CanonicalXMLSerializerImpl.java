// Stand-in for IAIK's iaik.ixsil.util.CanonicalXMLSerializerImpl: C14N 1.0 and exclusive C14N (with or without
// comments) of an XPath node set; hands the work to Apache Santuario's Canonicalizer.
package iaik.ixsil.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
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
    // Xalan gives a namespace node as the xmlns attribute that declares it, often on an ancestor outside the
    // set, while Santuario wants it as an attribute of each element in the set: such attributes are added for
    // the time of the C14N.
    Set<Node> nodes = new LinkedHashSet<Node>();
    Set<String> namespaces = new HashSet<String>();
    for (int i = 0; i < nodeSet_.getLength(); i++) {
      Node n = nodeSet_.item(i);
      String name = n.getNodeName();
      if (n.getNodeType() == Node.ATTRIBUTE_NODE && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
        namespaces.add(name);
      } else {
        nodes.add(n);
      }
    }
    List<Attr> added = new ArrayList<Attr>();
    for (Node n : new ArrayList<Node>(nodes)) {
      for (String name : n.getNodeType() == Node.ELEMENT_NODE ? namespaces : Set.<String>of()) {
        Element e = (Element) n;
        String uri = e.lookupNamespaceURI(name.equals("xmlns") ? null : name.substring(6));
        if (!e.hasAttribute(name) && uri != null && !name.equals("xmlns:xml")) {
          e.setAttributeNS("http://www.w3.org/2000/xmlns/", name, uri);
          added.add(e.getAttributeNode(name));
        }
        if (e.hasAttribute(name)) {
          nodes.add(e.getAttributeNode(name));
        }
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (!nodes.isEmpty()) {
        Canonicalizer c14n = Canonicalizer.getInstance(algorithm_);
        if (inclusiveNamespacePrefixes_ == null) {
          c14n.canonicalizeXPathNodeSet(nodes, out);
        } else {
          c14n.canonicalizeXPathNodeSet(nodes, inclusiveNamespacePrefixes_, out);
        }
      }
    } finally {
      for (Attr a : added) {
        a.getOwnerElement().removeAttributeNode(a);
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }
}
