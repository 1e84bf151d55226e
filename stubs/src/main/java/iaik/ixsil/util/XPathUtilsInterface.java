// Stand-in for IAIK's iaik.ixsil.util.XPathUtilsInterface: abstract XPath service; getInstance() makes a new
// object of the class named by the init property "XPathUtils.ImplementingClass" (XPathUtilsImpl).
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathUtilsInterface {
  public static XPathUtilsInterface getInstance() {
    try {
      return (XPathUtilsInterface) Class.forName(IXSILInit.getInitProperty(IXSILConstants.INITPROP_XPATHUTILS_))
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  public abstract void setupContext(String xPathExpr, Node contextNode, String additionalNSPrefixes,
      NodeList contextList) throws XPathUtilsException;

  public abstract NodeList selectNodeSet(Node contextNode) throws XPathUtilsException;

  public abstract boolean selectBoolean(Node contextNode) throws XPathUtilsException;

  public abstract Element selectElement(Node contextNode) throws XPathUtilsException;
}
