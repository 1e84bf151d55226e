package at.obviTor.util;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * nutzt XPath um gewisse Elemente zu finden.
 * 
 */
public class XPathHelper {
  
  /**
   * verarbeitet XPath Strings.
   * 
   * @param str
   *          der XPath String
   * @param p_contextNode
   *          Node in dem gesucht werden soll
   * @return NodeList mit dem Ergebnissen
   * @throws TransformerException
   */
  public NodeList processXPath(String str, Node p_contextNode)
          throws TransformerException {
    // Prefixes in str are resolved against the namespace declarations in scope at p_contextNode.
    NodeList uu = XPathAPI.selectNodeList(p_contextNode, str);
    return uu;
  }
  
}
