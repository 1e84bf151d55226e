// Stand-in for IAIK's iaik.ixsil.algorithms.Algorithm: root of all algorithm objects, holds the algorithm URI.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Algorithm {
  protected URI uri_;

  public URI getURI() { return uri_; }

  public void setURI(URI uri) { uri_ = uri; }

  /** Reads the parameters from the algorithm's DOM element; none by default. */
  public void setParameters(Element algorithmElement) throws AlgorithmException {}

  public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;

  /** The fixed URI of a stand-in algorithm. */
  static URI uri(String uri) {
    try {
      return new URI(uri);
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  /** Parses octets and selects all their nodes, as TransformImplCanonicalXML does. */
  static NodeList toNodeSet(InputStream in, URI inputURI) throws Exception {
    Document doc = DOMUtils.createDocumentFromXMLInstance(in, inputURI, 1, null, null);
    Transform.distributeNSDeclarations(doc.getDocumentElement(), false);
    XPathUtilsInterface xpu = XPathUtilsInterface.getInstance();
    xpu.setupContext("(.//. | .//@* | .//namespace::*)", doc, null, null);
    return xpu.selectNodeSet(doc);
  }
}
