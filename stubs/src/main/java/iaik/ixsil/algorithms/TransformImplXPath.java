// Stand-in for IAIK's iaik.ixsil.algorithms.TransformImplXPath: the XPath filtering transform of XMLDSig 6.6.3;
// keeps each input node for which the expression is true, with here() = the dsig:XPath element.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransformImplXPath extends Transform {
  protected static final String DSIG_NS_ = "http://www.w3.org/2000/09/xmldsig#";

  protected String xPath_;
  /** Namespace prefix (String) to namespace URI (URI) for the expression. */
  protected Map nsDeclarations_ = new LinkedHashMap();
  /** The dsig:XPath element bearing the expression: context for prefixes and here(). */
  protected Element xPathDOMElem_;

  public TransformImplXPath() {
    setURI(uri("http://www.w3.org/TR/1999/REC-xpath-19991116"));
  }

  public void setXPath(String xPathExpression) {
    xPath_ = xPathExpression;
  }

  public void addNSDeclaration(String prefix, URI namespaceURI) {
    nsDeclarations_.put(prefix, namespaceURI);
  }

  public void setParameters(Element transformElement) throws AlgorithmException {
    xPathDOMElem_ = DOMUtils.getChildElementByTagNameNS(transformElement, DSIG_NS_, "XPath", 1);
    if (xPathDOMElem_ == null) {
      throw new AlgorithmException("Algorithm.24");
    }
    xPath_ = DOMUtils.getCharacterData(xPathDOMElem_);
  }

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    String prefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
    Element transformElem = signatureDOMDoc.createElementNS(DSIG_NS_, prefix + "Transform");
    transformElem.setAttributeNS(null, "Algorithm", uri_.toString());
    xPathDOMElem_ = signatureDOMDoc.createElementNS(DSIG_NS_, prefix + "XPath");
    for (Iterator it = nsDeclarations_.entrySet().iterator(); it.hasNext();) {
      Map.Entry decl = (Map.Entry) it.next();
      xPathDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + decl.getKey(),
          decl.getValue().toString());
    }
    xPathDOMElem_.appendChild(signatureDOMDoc.createTextNode(xPath_));
    transformElem.appendChild(xPathDOMElem_);
    return transformElem;
  }

  public Object transform() throws AlgorithmException {
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      throw new AlgorithmException("Algorithm.31");
    }
    try {
      NodeList input = inputNodeSet_ != null ? inputNodeSet_ : toNodeSet(inputOctetStream_, inputURI_);
      StringBuffer prefixes = new StringBuffer();
      for (Iterator it = nsDeclarations_.entrySet().iterator(); it.hasNext();) {
        Map.Entry decl = (Map.Entry) it.next();
        prefixes.append(decl.getKey()).append(' ').append(decl.getValue()).append(' ');
      }
      List here = new ArrayList();
      here.add(xPathDOMElem_);
      XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
      xPathUtils.setupContext(xPath_, xPathDOMElem_, prefixes.length() > 0 ? prefixes.toString() : null,
          xPathDOMElem_ != null ? DOMUtils.listToNodeList(here) : null);
      List result = new ArrayList();
      for (int i = 0; i < input.getLength(); i++) {
        if (xPathUtils.selectBoolean(input.item(i))) {
          result.add(input.item(i));
        }
      }
      return DOMUtils.listToNodeList(result);
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.28", e);
    }
  }
}
