package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Implements the XPath Filter 2.0 Transform algorithm.
 * This class can be used for creating and evaluating the corresponding XMLSignature Transform element.
 * <p>
 * Filters are either read from a Transform element ({@link #setParameters}) or added
 * programmatically ({@link #addXPathFilter}), e.g.:
 *
 * <pre>
 *   TransformImplXPath2 t_XPath2 = new TransformImplXPath2();
 *   HashMap nsDeclarations = new HashMap();
 *   nsDeclarations.put("prefixI", new URI("http://namespace_B"));
 *   t_XPath2.addXPathFilter("/descendant::prefixI:element_B", TransformImplXPath2.FILTER_MODE_UNION_, nsDeclarations);
 * </pre>
 */
public class TransformImplXPath2 extends Transform
{

  //==========================================
  // public constants
  //==========================================

  /** The mode of an XPath-Filter that determines the intersecting node set  */
  public static final int FILTER_MODE_INTERSECT_ = 0;

  /** The mode of an XPath-Filter that determines that only a subtracting node set is to be generated */
  public static final int FILTER_MODE_SUBTRACT_ = 1;

  /** The mode of an XPath-Filter that determines that only a union node set is to be generated */
  public static final int FILTER_MODE_UNION_ = 2;

  /** Possible XPath-Filter modes suppored by this class */
  public static final String[] FILTER_MODE_VALUES_ = {
    "intersect",
    "subtract",
    "union"};



  //==========================================
  // private constants
  //==========================================

  /** The algorithm URI of XPath Filter 2.0 = "http://www.w3.org/2002/06/xmldsig-filter2" */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";

  /** The namespace URI of XPath Filter 2.0 Transforms = "http://www.w3.org/2002/06/xmldsig-filter2"  */
  protected static final String NAMESPACE_URI_ = DEFAULT_ALGORITHM_URI_;

  /** The preferred namespace prefix of XPath Filter 2.0 Transforms = "xf2:" */
  protected static final String NAMESPACE_PREFIX_ = "xf2:";

  /** The name of the XPath parameter element = "XPath" */
  protected static final String PARAMETER_ELEMENT_NAME_ = "XPath";

  /** The name of the attribute of the XPath parameter element carrying the filter mode
   *  ("intersect", "subtract" or "union")  = "Filter"*/
  protected static final String FILTER_ATTRIBUTE_NAME_ = "Filter";



  //=========================================
  //  private members
  //=========================================

  /**
   * The list of XPath filters defined by this transform class
   */
  protected List xPathFilters_ = null;


  /**
   * The list of current ancestors of the currently processed node.
   * This is used when evaluating XPath Filter 2.0 Transforms
   */
  protected ArrayList currentNodeAncestors_;



  //==========================================
  // public methods
  //==========================================

  /**
   * Constructor. Creates a TransformImplXPath2 object, setting the objects algorithm URI to
   * {@link #DEFAULT_ALGORITHM_URI_}.
   */
  public TransformImplXPath2()
  {
    // The algorithm URI is a fixed constant, so a parse failure is unexpected and is rethrown
    // unchecked instead of being declared.
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
  }



  /**
   * Sets the parameters for this XPath Filter 2.0 Transform method.
   * <p>
   * The parameter element should look like this:
   * <p>
   * &lt;<i>/Transform/XPath</i> Filter="..." &gt;expression&lt;/<i>/Transform/XPath</i> &gt;
   * <p>
   * The XPath elements must be in the namespace {@link #NAMESPACE_URI_}.
   * This method adds all filters defined by the transform element to the filters of this transform
   * instance.
   *
   * @param transformElement the transform element
   * @throws AlgorithmException if the parameters could not be set.
   */
  public void setParameters(Element transformElement)
    throws AlgorithmException
  {
    // Get all XPath input elements
    Utils.checkArgForNull(transformElement, "transformElement");
    try {
      // Positions are 1-based. The loop reads every XPath child in document order and stops at the
      // first position with no element. Each found element becomes a new filter.
      for (int position = 1; true; position++) {
        Element xPathDOMElem = DOMUtils.getChildElementByTagNameNS(transformElement,
                  NAMESPACE_URI_,
                  PARAMETER_ELEMENT_NAME_,
                  position);
        if (xPathDOMElem == null) {
          // No more XPath elems. Here we are done
          if (position == 1) {
            // At least one XPath elem is required
            throw new AlgorithmException("Algorithm.24");
          }
          return;
        }

        // Get string value of xPathDOMElem and set as xPath for this instance
        if (xPathFilters_ == null) {
          xPathFilters_ = new ArrayList();
        }

        // Each filter is appended, so the order of the XPath elements is the order in which the
        // filters are applied.
        XPathFilter xPathFilter = new XPathFilter();
        xPathFilters_.add(xPathFilter);
        // The parsed element is kept because it later serves as the context node when the
        // expression is evaluated.
        xPathFilter.xPathDOMElem_ = xPathDOMElem;
        String xPath = DOMUtils.getCharacterData(xPathFilter.xPathDOMElem_).trim();
        if (xPath == null) {
          throw new AlgorithmException("Algorithm.25");
        }
        xPathFilter.xPath_ = xPath;

        // Get the filter mode
        String filterMode = xPathFilter.xPathDOMElem_.getAttributeNS(null, FILTER_ATTRIBUTE_NAME_);
        for (int ii = 0; ii < FILTER_MODE_VALUES_.length; ii++) {
          if (FILTER_MODE_VALUES_[ii].equals(filterMode)) {
            xPathFilter.filterMode_ = ii;
            break;
          }
        }
      }
    } catch (Exception ex) {
      // AlgorithmExceptions pass through unchanged. Any other failure, including runtime ones, is
      // wrapped as Algorithm.26.
      if (ex instanceof AlgorithmException) {
        throw (AlgorithmException) ex;
      } else {
        throw new AlgorithmException("Algorithm.26", ex);
      }
    }
  }



  /**
   * Adds a filter to this XPath 2.0-Transform object
   * @param xPath the XPath expression for this XPath Filter
   * @param filterMode one of <UL>
   *        <LI> {@link #FILTER_MODE_INTERSECT_} </LI>
   *        <LI> {@link #FILTER_MODE_SUBTRACT_} </LI>
   *        <LI> {@link #FILTER_MODE_UNION_} </LI>
   *        </UL>
   * @param nSDeclarations the HashMap with the ns declarations (String prefixes mapped to their bound URI) for this
   *        XPath Filter; may be <CODE>null</CODE>
   * @throws IllegalArgumentException if the specified data is not valid
   */
  public void addXPathFilter (String xPath, int filterMode, HashMap nSDeclarations)
  {
    // Reads in all the data from the XPathFilter that is provided by this
    // instance. Also checks whether the parameters are legal.

    if (xPathFilters_ == null) {
      xPathFilters_ = new ArrayList();
    }

    // Filters are appended. Each call therefore extends the chain after any filters already read
    // or added.
    XPathFilter xPathFilter = new XPathFilter();
    xPathFilters_.add(xPathFilter);
    
    // Set the XPath
    Utils.checkArgForNull(xPath, "xPath");
    // An empty expression is rejected.
    Utils.checkArgForCondition("xPath", "".equals(xPath));
    xPathFilter.xPath_ = xPath;

    // Set the filter mode
    Utils.checkArgForCondition("mode", (filterMode != FILTER_MODE_INTERSECT_) &&
                                       (FILTER_MODE_SUBTRACT_ != filterMode) &&
                                       (FILTER_MODE_UNION_ != filterMode));
    xPathFilter.filterMode_ = filterMode;
    
    // Set the NS declarations
    if ((nSDeclarations != null) && (nSDeclarations.size() > 0)) {
      Iterator iterator = nSDeclarations.keySet().iterator();
      while(iterator.hasNext()) {
        Object tmpPrefixObj = iterator.next();
        Object tmpURIObj = nSDeclarations.get(tmpPrefixObj);
        // Every key must be a String prefix and every value a URI. toElement casts to these types
        // when it writes the declarations.
        if ((! (tmpPrefixObj instanceof String)) ||
            (! (tmpURIObj instanceof URI))) {
          throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", new Object[] {"nSDeclarations"});
        }
      }

      // The map is stored as given, not copied. An empty or null map leaves nSDeclarations_ unset,
      // and no extra declarations are written.
      xPathFilter.nSDeclarations_ = nSDeclarations;
    }
  }


  /**
   * See {@link Transform#toElement}.
   *
   * @param signatureDOMDoc  (see {@link iaik.ixsil.util.DOMUtils#createDocument}) 
   * @return (see {@link Transform#toElement})
   * @throws AlgorithmException (see {@link Transform#toElement})
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException
  {
    // genereates the corresponding XPath parameter element
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    if (xPathFilters_ == null) {
      throw new AlgorithmException("Algorithm.46");
    }

    // Create parent Transform element
    Element transformElement = signatureDOMDoc.createElementNS
      ("http://www.w3.org/2000/09/xmldsig#",
       String.valueOf(IXSILInit.getInitProperty("namespacePrefix.XMLSignature")) + "Transform");

    transformElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                    "Algorithm",
                                    uri_.toString());

    // Create all XPath Filter elements
    for (int ii = 0; ii < xPathFilters_.size(); ii++) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(ii);

      // This replaces any element read by setParameters. From here on, transform evaluates the
      // filter against the element created in signatureDOMDoc.
      xPathFilter.xPathDOMElem_ = signatureDOMDoc.createElementNS(
        NAMESPACE_URI_, NAMESPACE_PREFIX_+PARAMETER_ELEMENT_NAME_);
      transformElement.appendChild(xPathFilter.xPathDOMElem_);

      // Set the XPath string
      Text xPathText = signatureDOMDoc.createTextNode(xPathFilter.xPath_);
      xPathFilter.xPathDOMElem_.appendChild(xPathText);

      // Set the filter mode

      xPathFilter.xPathDOMElem_.setAttributeNS(null,
                                FILTER_ATTRIBUTE_NAME_,
                                FILTER_MODE_VALUES_[xPathFilter.filterMode_]);

      // Declare the XPath Filter 2.0 namespace prefix
      String nsPrefix = NAMESPACE_PREFIX_.substring(0, NAMESPACE_PREFIX_.length()-1);
      xPathFilter.xPathDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                "xmlns:"+nsPrefix,
                                NAMESPACE_URI_);

      // Declare the namespaces this filter was set up with
      if (xPathFilter.nSDeclarations_ != null) {
        Iterator iter = xPathFilter.nSDeclarations_.keySet().iterator();
        while (iter.hasNext()) {
          String curPrefix = (String) iter.next();
          URI curURI = (URI) xPathFilter.nSDeclarations_.get(curPrefix);
          xPathFilter.xPathDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                    "xmlns:"+curPrefix,
                                    curURI.toString());
        }
      }
    }
    return transformElement;
  }


  /**
   *
   * See {@link iaik.ixsil.algorithms.Transform#transform}.
   *
   * @return (see {@link iaik.ixsil.algorithms.Transform#transform})
   * @throws AlgorithmException (see {@link iaik.ixsil.algorithms.Transform#transform})
   */
  public Object transform() throws AlgorithmException
  {
    // Check whether everything is set up appropriately
    if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
      throw new AlgorithmException("Algorithm.27");
    }

    if (xPathFilters_ == null) {
      throw new AlgorithmException("Algorithm.46");
    }

    // Parse inputOctetStream_ if there was no nodeset specified
    if (inputNodeSet_ == null) {
      try {
        Document inputBlobDoc =  DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_,
                  1, null, null);
        TransformImplXPath2.distributeNSDeclarations(inputBlobDoc.getDocumentElement(), false);
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)",
                inputBlobDoc.getDocumentElement(), null, null);
        inputNodeSet_ = xPathUtils.selectNodeSet(inputBlobDoc);
      } catch (Exception ex) {
        throw new AlgorithmException("Algorithm.33", ex);
      }
    }

    // item(0) below is needed to find the document, so an empty input yields an empty result
    // without evaluating any filter.
    if (inputNodeSet_.getLength() == 0) {
      // The special case: without any input node there is no document
      // to set up the NodeIterator on, so the result is an empty node set.
      return DOMUtils.listToNodeList(new ArrayList());
    }



    // Compute all setS_ instances of the XPath Filters
    for (int curPos = 0; curPos < xPathFilters_.size(); curPos++) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(curPos);

      // The XPath element of the filter is used as the context node
      List ctxNodeList = new ArrayList();
      ctxNodeList.add(xPathFilter.xPathDOMElem_);
      NodeList ctxNodeSet = DOMUtils.listToNodeList(ctxNodeList);
      try {
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        // Each expression is evaluated with the filter's own XPath element as context. An
        // expression such as "/descendant::a" therefore still selects from the input document,
        // which is passed as the node to select against.
        xPathUtils.setupContext(xPathFilter.xPath_,
                xPathFilter.xPathDOMElem_, null, ctxNodeSet);

        // Evaluate the XPath against the document of the input node set
        Node inputDocumentElementParent = inputNodeSet_.item(0);
        // All input nodes are taken to belong to the document of the first node.
        if (inputDocumentElementParent.getNodeType() != Node.DOCUMENT_NODE) {
          inputDocumentElementParent = inputDocumentElementParent.getOwnerDocument();
        }

        NodeList tmpSetS = xPathUtils.selectNodeSet(
                inputDocumentElementParent);
        xPathFilter.setS_ = nodeList2HashSet(tmpSetS);

      } catch (Exception ex) {
        // The 1-based number matches the position of the failing filter in the chain.
        throw new AlgorithmException("Algorithm.47",
                new Object[] {Integer.valueOf(curPos+1)}, ex);
      }
    }

    // Prepend a union filter containing the document node, so that the
    // whole document is the starting set
    XPathFilter xPathFilterBase = new XPathFilter();
    xPathFilterBase.filterMode_ = FILTER_MODE_UNION_;
    Node parentNode = inputNodeSet_.item(0);
    if (parentNode.getNodeType() != Node.DOCUMENT_NODE) {
      parentNode = parentNode.getOwnerDocument();
    }
    xPathFilterBase.setS_ = new HashSet(1);
    // Because the document is in the base union's set and is the ancestor of every node, each
    // visited node finds a union at position 0 or later.
    xPathFilterBase.setS_.add(parentNode);

    xPathFilters_.add(0, xPathFilterBase);



    // Walk through the whole document and collect all nodes accepted by the filters
    HashSet refNodes_S = new HashSet(); // The S set of the XPath Filter 2
    Document curDocument = (Document) parentNode;
    NodeIterator nodeIter = DOMUtils.getDocumentTraversal(curDocument)
            .createNodeIterator(parentNode, NodeFilter.SHOW_ALL, null, true);


    // This holds the chain from the document down to the parent of the node being checked. It is
    // what lets a set S also cover the whole subtree of each of its nodes.
    currentNodeAncestors_ = new ArrayList();


    // Iterate over the node set
    for (Node currentNode = nodeIter.nextNode() ;
          currentNode != null ;
          currentNode = nodeIter.nextNode())
    {

      // The document node has no parent. For it the ancestor list stays empty, and only the node
      // itself is checked.
      if (currentNode.getNodeType() != Node.DOCUMENT_NODE) {
        setAsParent(currentNode.getParentNode());
      }

      // First handle the current node, then the attributes

      if (addToFilterNodeList(currentNode)) {
        // The current node is OK to be included in the transform result node set
        refNodes_S.add(currentNode);
      }

      // add all Attr nodes of an Element node
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        NamedNodeMap currentAttributes = ((Element) currentNode).getAttributes();

        for(int i = 0 ;i < currentAttributes.getLength();i++) {
          Attr curAttr = (Attr) currentAttributes.item(i);
          // The owner element becomes the last ancestor. An attribute is then covered by any set
          // that contains its element or one of that element's ancestors.
          setAsParent(curAttr.getOwnerElement());

          if (addToFilterNodeList(curAttr)) {
            // The current Attr is OK to be included in the transform result node set
            refNodes_S.add(curAttr);
          }
        }
      }
    }


    // The result consists of those input nodes that are in refNodes_S,
    // keeping the order of the input node set
    ArrayList refNodeList = new ArrayList();

    // Only input nodes can appear in the result, in input order. A node accepted by the filters
    // but absent from the input set is dropped.
    for (int i = 0; i < inputNodeSet_.getLength(); i++) {
      if (refNodes_S.contains(inputNodeSet_.item(i))) {
        refNodeList.add(inputNodeSet_.item(i));
      }
    }

    // Remove the temporary XPathFilter and all setS_ elements
    xPathFilters_.remove(0);
    // The evaluated sets are cleared. The context elements stay, so a later transform evaluates the
    // same filters again.
    for (int curPos = 0; curPos < xPathFilters_.size(); curPos++) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(curPos);
      xPathFilter.setS_ = null;
    }

    NodeList refNodeNodeSet = DOMUtils.listToNodeList(refNodeList);

    // Return the processing result
    return refNodeNodeSet;
  }



  //==========================================
  // protected methods
  //==========================================


  /**
   * Returns the position of the last union filter whose expanded setS_
   * contains the queried node.
   *
   * Parameter is not null.
   *
   * @param node - current node from the nodeWalker
   * @return - the position of the union filter in the filter list,
   *           otherwise -1
   */
  protected int getLastUnionFilterSetSExpandedPos(Node node)
  {
    // initially it is set to 'no UNION located'
    int unionPos = -1;

    // From right to left ...
    for (int curPos = xPathFilters_.size()-1;  curPos >= 0; curPos--) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(curPos);
      if (xPathFilter.filterMode_ == FILTER_MODE_UNION_) {
        // There is an UNION filter - check, whether it contains this node
        if (isInFilterResultSetSExpanded(curPos, node)) {
          return curPos;
        }
      }
    }
    // Inside transform this is not reached for document nodes, because the base union at position
    // 0 covers the whole document.
    return unionPos;
  }




  /**
   * Checks whether the node is contained in the expanded setS_ of every
   * intersect filter at or after the given position.
   *
   * @param pos - the position in the filter list to start with
   * @param node - current node from the nodeWalker
   * @return - true if all these intersect filters contain the node
   */
  protected boolean isInAllSubsequentIntersectFilterSetSExpanded(int pos, Node node)
  {
    // Filters before pos are not checked here. Their effect is overridden by the union at pos - 1.
    for (int curPos = pos; curPos < xPathFilters_.size(); curPos++) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(curPos);
      if (xPathFilter.filterMode_ == FILTER_MODE_INTERSECT_) {
        if (! isInFilterResultSetSExpanded(curPos, node)) {
          return false;
        }
      }
    }
    return true;
  }



  /**
   * Checks whether the node is contained in the expanded setS_ of none of
   * the subtract filters at or after the given position.
   *
   * @param pos - the position in the filter list to start with
   * @param node - current node from the nodeWalker
   * @return - true if no such subtract filter contains the node
   */
  protected boolean isInNoSubsequentSubtractFilterSetSExpanded(int pos, Node node)
  {
    // As for intersect, only subtract filters after the governing union can remove the node.
    for (int curPos = pos; curPos < xPathFilters_.size(); curPos++) {
      XPathFilter xPathFilter = (XPathFilter) xPathFilters_.get(curPos);
      if (xPathFilter.filterMode_ == FILTER_MODE_SUBTRACT_) {
        if (isInFilterResultSetSExpanded(curPos, node)) {
          return false;
        }
      }
    }
    return true;
  }



  /**
   * Checks whether the node or one of its current ancestors is contained
   * in the setS_ of the filter at the given position.
   *
   * Parameters are not null.
   * @param pos - the position of the queried filter in its filter queue
   * @param node - current node from the nodeWalker
   * @return true if the node is in the expanded setS_ of the filter
   */
  protected boolean isInFilterResultSetSExpanded(int pos, Node node)
  {
    XPathFilter filterTransform = (XPathFilter) xPathFilters_.get(pos);

    // A node lies in the expanded set if it, or any node on the current ancestor line, is in
    // setS_. For example, if setS_ holds element <a>, every descendant of <a> and its attributes
    // count as contained.
    for (int i = currentNodeAncestors_.size() - 1; i >= 0; i--) {
      if (filterTransform.setS_.contains(currentNodeAncestors_.get(i))) {
        return true;
      }
    }
    return filterTransform.setS_.contains(node);
  }



  /** Makes the given node the last entry of the current ancestor line.
   *  Entries that are not ancestors of the given node are removed from
   *  the end of the list first.
   *
   * @param new_ancestor - the node to be added
   */
  protected void setAsParent(Node new_ancestor)
  {
    // The first entry is the document node, since the iterator returns the document first and its
    // first child passes it here.
    if (currentNodeAncestors_.size() == 0) {
      currentNodeAncestors_.add(new_ancestor);
    } else {
      // See whether it has the last element in the ArrayList as its parent
      Node last_ancestor = (Node) currentNodeAncestors_.get(currentNodeAncestors_.size()-1);

      // Consecutive siblings share the parent already at the end, so the list stays unchanged.
      if (last_ancestor.equals(new_ancestor)) {
        return;
      }
      // The document has no parent. The null check keeps it from ever being appended after an
      // existing entry.
      Node new_ancestor_parent = new_ancestor.getParentNode();
      if (new_ancestor_parent != null && new_ancestor_parent.equals(last_ancestor)) {
        // If it does then it fits into the current ancestors line and can be added:
        currentNodeAncestors_.add(new_ancestor);
      } else {
        // Otherwise remove the last element and compare
        // with its predecessor etc.
        currentNodeAncestors_.remove(currentNodeAncestors_.size()-1);
        // Entries are popped until the last one is the parent of new_ancestor. Recursion depth is
        // bounded by the depth of the tree.
        setAsParent(new_ancestor);
      }
    }
  }



  /**
   * Checks whether the node belongs to the output node set: the last union
   * filter containing the node must exist, all subsequent intersect filters
   * must contain it and no subsequent subtract filter may contain it.
   *
   * Parameters are not null.
   *
   * @param node - the current node
   * @return - true if there was a union, which includes the node AND all
   *           filters succeeding the union do not prune it.
   */
  protected boolean addToFilterNodeList(Node node)
  {
    // Search the full filter chain from right to left for a union filter
    int unionFilterPos = getLastUnionFilterSetSExpandedPos(node);
    // Example chain [base union, intersect A, subtract B, union C]. A node inside C resolves to
    // position 3, with nothing after it, and is kept. A node only inside A resolves to position 0,
    // passes A and is not in B, and is kept. A node inside both A and B is removed.
    if (unionFilterPos >= 0) {
      if ( (isInAllSubsequentIntersectFilterSetSExpanded(unionFilterPos + 1, node)) &&
              (isInNoSubsequentSubtractFilterSetSExpanded(unionFilterPos + 1, node)) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts a NodeList to a HashSet.
   *
   * Parameter is not null.
   *
   * @param inputNodeList - the NodeList to be inserted
   * @return - a HashSet reperesentation of the provided NodeList
   */
  protected HashSet nodeList2HashSet(NodeList inputNodeList)
  {
    // Lookups against these sets are then constant time during the walk.
    HashSet refNodeSet = new HashSet(inputNodeList.getLength());
    for (int i = 0; i < inputNodeList.getLength(); i++) {
      refNodeSet.add(inputNodeList.item(i));
    }
    return refNodeSet;
  }



  //==========================================
  // class-internal classes
  //==========================================


  /**
   * Encapsulates the data for an XPath Filter used by this algorithm
   *
   */
  protected class XPathFilter
  {
    /**
     * The XPath
     */
    public String xPath_;

    /**
     * The filter mode. One of {@link #FILTER_MODE_INTERSECT_}, {@link #FILTER_MODE_SUBTRACT_} or {@link
     * #FILTER_MODE_UNION_}.
     */
    public int filterMode_;

    /**
     * The map of namespace declarations for this XPath filter (prefix mapped to URI).
     */
    public Map nSDeclarations_;

    /**
     * The DOM representation of this filter. Filters added via method calls don't have this specified initially.
     */
    public Element xPathDOMElem_;

    /**
     * For evaluated setS
     */
     public HashSet setS_;
  }


  /**
   * Inner class for encapsulating namespace declarations for the xPath filter
   */
  protected class NSDeclaration
  {

    /** The prefix of the mapping */
    public String nSPrefix_;

    /** The uri of the mapping */
    public String nSURI_;


    public NSDeclaration(String prefix, String uri)
    {
      nSPrefix_ = prefix;
      nSURI_ = uri;
    }
  }

}
