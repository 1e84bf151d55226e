// Stand-in for IAIK's iaik.ixsil.util.InternalReferenceResolverImpl: same-document references of XMLDSig 4.3.3.3:
// URI="" is the whole document, "#id" the element with that ID; each with all descendants, minus comments.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalReferenceResolverImpl implements InternalReferenceResolverInterface {
  public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult)
      throws InternalReferenceResolverException {
    if (!uri.isEmpty() && !uri.isReference()) {
      throw new InternalReferenceResolverException("InternalReferenceResolver.01", new Object[] {uri.toString()});
    }
    try {
      Node context = xmlDocumentOM;
      XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
      if (uri.isReference()) {
        String id = uri.getReferenceUnescaped();
        xPathUtils.setupContext("id('" + id + "') | //*[@Id='" + id + "']", xmlDocumentOM, null, null);
        context = xPathUtils.selectNodeSet(xmlDocumentOM).item(0);
        if (context == null) {
          throw new InternalReferenceResolverException("InternalReferenceResolver.02", new Object[] {id});
        }
      }
      xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", context, null, null);
      NodeList nodes = xPathUtils.selectNodeSet(context);
      List result = new ArrayList();
      for (int i = 0; i < nodes.getLength(); i++) {
        if (nodes.item(i).getNodeType() != Node.COMMENT_NODE) {
          result.add(nodes.item(i));
        }
      }
      return DOMUtils.listToNodeList(result);
    } catch (InternalReferenceResolverException e) {
      throw e;
    } catch (Exception e) {
      throw new InternalReferenceResolverException("InternalReferenceResolver.03", new Object[] {uri.toString()}, e);
    }
  }
}
