package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to process XPath expressions within IXSIL xs:exec/xs:sig element. This class implements the XPath parsing and executing by using org.apache.xpath implementation.
 */
public class XPathUtilsImpl extends XPathUtilsInterface
{
  // instance variables ------------------------------------------------------
  
  /**
   * Member that holds the XPath context used for execution of the XPath expression.
   */
  protected XPathContext xPathContext_;
  
  /**
   * Member that holds the PrefixResolver that maps prefixes (defined in XPath) to namespace URIs.
   */
  protected PrefixResolver prefixResolver_;
  
  /**
   * Member that holds the XPath instance associated with the IXSIL XPath input parameter xPathExpr.
   */
  protected XPath xPath_;
  
  
  // instance methods --------------------------------------------------------
  
  /**
   * Method that sets up the context used for execution of XPath expressions.
   * 
   * @param xPathExpr XPath expression
   * @param contextNode the Node that is used for resolving namespace prefixes in XPath expression
   * @param additionalNSPrefixes space-separated list of prefix - namespace URI pairs; may be null; can be used to define namespace prefixes within XPath expressions that are
   *          not defined in xPathExpr or contextNode itself, e. g. namespaces used in <code>xs:execByApp</code> that don't occur in IXSIL document
   * @param contextList specified context of IXSIL operation - may be null, if no context is specified; only its first node is used
   * @exception XPathUtilsException thrown if setting up context fails
   */
  public void setupContext ( String xPathExpr, Node contextNode, String additionalNSPrefixes, NodeList contextList ) throws XPathUtilsException
  {
    Utils.checkArgForNull (xPathExpr, "xPathExpr");
    
    try {
      String xPathExpr_ = xPathExpr;

      // we must support conforming "here()" function for applying functions on SingleContextList, ContextLists, SingleNode, IXSILObject 

      // search substring "here()" and replace by "iaik-java-extension:here()"
      String here = "here()";
      String iaikJavaExt = "iaik-java-extension:here()"; 
      // The replacement is purely textual and applies everywhere in the expression. The prefix it
      // adds is resolved by IXSILPrefixResolver.
      xPathExpr_ = Utils.searchReplace (xPathExpr_, here, iaikJavaExt);     
      
      xPathContext_ = new XPathContext();
      XObject contextObject = null;
      Node singleContextNode = null;

      // Only the first node of the context list is used. A null or empty list leaves the here()
      // context null.
      if (contextList != null && contextList.getLength() != 0)
        singleContextNode = contextList.item(0);
      
      new XObject();
      // This object is what here() returns when the expression is evaluated.
      contextObject = XObject.create (singleContextNode, xPathContext_);      

      HereExtensionHandler hereExtensionHandler = new HereExtensionHandler (contextObject);
      
      // This URI must match the one mapped to the "iaik-java-extension" prefix in
      // IXSILPrefixResolver, or here() cannot be resolved.
      xPathContext_.getExtensionsTable().addExtensionNamespace ("http://www.iaik.at/#iaik-java-extension", hereExtensionHandler);
      
      // create customized PrefixResolver that uses default resolver in first step and child namespaces in second step
      // a PrefixResolver resolves NCNames to URIs - and we need the NCNames in order to resolve against possibly 
      // different namespace declarations - do not use normalized DOM URI/local name pairs here
      prefixResolver_ = new IXSILPrefixResolver (contextNode, additionalNSPrefixes);
      // parse XPath expression and associate with PrefixResolver and DOM context node
      xPath_ = new XPath (xPathExpr_, null, prefixResolver_, XPath.SELECT, null);
    }
    catch (Exception ex) {
      throw new XPathUtilsException ("XPathUtils.01", ex);
    }
  }

  /**
   * Method that selects an NodeSet using the XPath passed into setupContext() from the specified DOM context node.
   * 
   * @param contextNode context node against which XPath expression is executed
   * @return resulting NodeSet of XPath execution, can be empty
   * @exception XPathUtilsException thrown if execution of XPath fails
   */
  public NodeList selectNodeSet ( Node contextNode ) throws XPathUtilsException
  {
    XObject nodes = null;    
    try {
      // Execution errors ("XPathUtils.02") are reported separately from a result of the wrong type
      // ("XPathUtils.03").
      nodes = xPath_.execute (xPathContext_, contextNode, prefixResolver_);
    }
    catch (Exception ex) {
      throw new XPathUtilsException ("XPathUtils.02", ex);
    }
    
    try {
      return nodes.nodelist();
    }
    catch (Exception ex) {
      throw new XPathUtilsException ("XPathUtils.03", ex);
    }   
  }
  
  /**
   * Method that selects a boolean value using the XPath passed into setupContext() from the specified DOM context node.
   * 
   * @param contextNode context node against which XPath expression is executed
   * @return resulting boolean value of XPath execution
   * @exception XPathUtilsException thrown if:
   * <ul>
   * <li /> execution of XPath fails <li /> XPath expression does not evaluate to boolean value
   * </ul>
   */
  public boolean selectBoolean ( Node contextNode ) throws XPathUtilsException
  {
    XObject nodes = null;
    
    try {
      nodes = xPath_.execute (xPathContext_, contextNode, prefixResolver_); 
    }
    catch (Exception ex) {
      throw new XPathUtilsException ("XPathUtils.02", ex);
    }
    
    try {
      return nodes.bool();
    }
    catch (Exception ex) {
      throw new XPathUtilsException ("XPathUtils.04", ex);
    }
  }
  
  /**
   * Method that selects exactly one element using the XPath passed into setupContext() and the passed element node. 
   * 
   * @param contextNode context node against which XPath expression is executed
   * @return the exactly one node that resulted from execution of XPath
   * @exception XPathUtilsException thrown if:
   * <ul>
   * <li /> execution of XPath fails 
   * <li /> no single element node was resolved
   * </ul>
   */
  public Element selectElement ( Node contextNode ) throws XPathUtilsException
  { 
    NodeList nodeList = selectNodeSet (contextNode);
    
    // Both an empty result and several nodes are rejected, with the actual count as the message
    // argument.
    if (nodeList.getLength () != 1) {
      Object [] messageArgs = new Object [] {new Integer (nodeList.getLength())};
      throw new XPathUtilsException ("XPathUtils.05", messageArgs);
    }
    
    // A single node that is not an element, such as text or an attribute, is rejected.
    if (! (nodeList.item (0) instanceof Element))
      throw new XPathUtilsException ("XPathUtils.06");

   return (Element) nodeList.item (0);
  }

  
  // inner classes -----------------------------------------------------------
  
  /**
   * Inner class that implements the PrefixResolverInterface according to XPath semantics: - default prefix resolution leverages PrefixResolverDefault - allows to import additional
   * namespaces outside DOM context, necessary for operation xs:execByApp etc. - namespace imports from DOM context
   */
  protected class IXSILPrefixResolver extends PrefixResolverDefault
  {
    // instance variables ------------------------------------------------------
    
    /**
     * Member that holds the HashMap of namespaces not declared in document, but defined optionally by caller in setupContext().
     */
    protected HashMap additionalNSPrefixesMap_;
    
    
    // constructors ------------------------------------------------------------
    
    /**
     * Constructor that takes the specified context element and at least the here() namespace declaration referenced by the reserved prefix <code>iaik-java-extension</code>.
     * 
     * @param contextNode the context node used to resolve namespaces
     * @param additionalNSPrefixes the additionally imported namespace prefix -- namespace URI pairs
     */
    public IXSILPrefixResolver ( Node contextNode, String additionalNSPrefixes )
    {
      super (contextNode);
      // The key is the text after '#' in the extension URI, i.e. the prefix inserted by the here()
      // rewrite. A caller pair using the same prefix overwrites it.
      additionalNSPrefixesMap_ = new HashMap();
      
      // add namespace used in XPath expression "here()" function
      additionalNSPrefixesMap_.put ("http://www.iaik.at/#iaik-java-extension".substring ("http://www.iaik.at/#iaik-java-extension".indexOf ('#') + 1),
        "http://www.iaik.at/#iaik-java-extension");
      
      // the additional namespace declarations must be processed first in order to provide for "redefinition" of already declared namespaces!
      if (additionalNSPrefixes != null) {
        // Tokens alternate between prefix and URI. An odd count throws
        // IXSILIllegalArgumentException, and a repeated prefix keeps its last URI.
        StringTokenizer tokenizer = new StringTokenizer (additionalNSPrefixes, " ");
      
        while (tokenizer.hasMoreTokens()) {
          String namespacePrefix = tokenizer.nextToken();
          
          // parse additionalNSPrefixes and retrieve namespace URI - each namespace prefix 
          // must be correctly defined through non-null namespace URI
          if (! tokenizer.hasMoreTokens())
            Utils.checkArgForCondition ("additionalNSPrefixes", true);
            
          String namespaceURI = tokenizer.nextToken();
          
          // now we have namespace prefix - URI pair
          additionalNSPrefixesMap_.put (namespacePrefix, namespaceURI);
      
        } // end of tokenizer loop
      }
    }
    
    // instance methods --------------------------------------------------------
    
    /**
     * Method to resolve namespace URI in additional map before using default PrefixResolverDefault.
     * 
     * @param prefix prefix name (without colon stub), may be zero-length
     * @return the namespace URI corresponding to the specified prefix - may be null
     */
    public String getNamespaceForPrefix ( String prefix )
    {
      // Additional prefixes are looked up first, so they override declarations in scope at the
      // context node.
      String namespaceURI = (String) additionalNSPrefixesMap_.get (prefix);
      
      // resolve against default {prefix / namespaceURI} map
      if (namespaceURI != null) // additional namespace prefix is used
        return namespaceURI;
      else
        return super.getNamespaceForPrefix (prefix);
    }
        
  } // end of inner class IXSILPrefixResolver
  
} // end of class XPathUtilsImpl
