package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This abstract class defines the basic interface which has to be implemented
 * by classes which represent signature transformations.
 * A signature transformation is applied to an octet stream or XML node set
 * (the input) and that input is transformed,
 * the result of the transformation is returned
 * (as a string data type or as an XML node set).
 */
public abstract class Transform
  extends Algorithm
{
  /**
   * The input octet stream which should be transformed.
   */
  protected InputStream inputOctetStream_;

  /**
   * The URI of the input retrieved by
   * <code>setInput</code>.
   *
   */
  protected URI inputURI_;

  /**
   * The input node set from which the data should be transformed.
   */
  protected NodeList inputNodeSet_;




  /**
   * Sets the input of the transform to the byte stream.
   *
   * @param input  the input to be transformed
   * @param inputURI  the absolute URI of <code>input</code>,
   *   according to [XMLDSIG], section 8.2. If this information is unknown
   *   <code>null</code> has to be specified.
   *   Normally you only need to set a URI if you want to implement a
   *   portal, that means if your transform resolves relative URIs
   *   (relative to the <code>inputURI</code>)
   *   found in the input data.
   */
  public void setInput(
    InputStream input,
    URI inputURI
  )
  {
    // check args
    Utils.checkArgForNull(input, "input");

    // Setting a stream leaves inputNodeSet_ untouched, and the reverse holds for the other
    // setInput. Which input wins when both are set depends on the subclass: base64 prefers the
    // stream, canonical XML the node set.
    inputOctetStream_ = input;
    inputURI_ = inputURI;
  }


  /**
   * Sets the input of the transform to the node set.
   *
   * @param input  the input to be transformed
   * @param inputURI  the absolute URI of <code>input</code>,
   *   according to [XMLDSIG], section 8.2. If this information is unknown
   *   <code>null</code> has to be specified.
   *   Normally you only need to set a URI if you want to implement a
   *   portal, that means if your transform resolves relative URIs
   *   (relative to the <code>inputURI</code>)
   *   found in the input data.
   */
  public void setInput(
    NodeList input,
    URI inputURI
  )
  {
    // check args
    Utils.checkArgForNull(input, "input");

    inputNodeSet_ = input;
    inputURI_ = inputURI;
  }


  /**
   * Performs the transformation and returns the result.
   * A call of <code>setInput</code> must preceed this method call.
   *
   * @return the result of the transformation
   *   (<code>Object</code>)
   *
   * @exception AlgorithmException is thrown if no input was set
   *   or in case of any other transformation error
   */
  abstract public Object transform(
  )
    throws AlgorithmException;




  /**
   * Walks through all elements of the document owning <code>subject</code>
   * in document order and copies to every element those namespace
   * declarations (<code>xmlns</code> and <code>xmlns:*</code> attributes)
   * of its parent element which it does not carry itself.
   * The added attributes are collected in the returned <code>List</code>.
   *
   * @param subject the element below which XSL stylesheet elements
   *   are skipped if <code>skipStylesheet</code> is set
   * @param skipStylesheet if <code>true</code>, XSL stylesheet elements
   *   below <code>subject</code> and their descendants are skipped
   * @return the added XML namespace declaration
   *   attributes <code>List</code> (of <code>Attr</code>)
   */
  public static List distributeNSDeclarations(
    Element subject,
    boolean skipStylesheet
  )
  {
    // Handing this list to withdrawDistributedNSDeclarations undoes the copying.
    List insertedDeclarations = new ArrayList();

    // generate document traversal object
    Document subjectDocument = subject.getOwnerDocument();
    DocumentTraversal subjectDocumentTraversal =
      DOMUtils.getDocumentTraversal(subjectDocument);
    // The iterator starts at the document node, not at subject, so every element of the document
    // is processed; subject only bounds the stylesheet skipping.
    NodeIterator subjectNodeIt =
      subjectDocumentTraversal.createNodeIterator(
        subjectDocument,
        NodeFilter.SHOW_ALL,
        null,
        true
      );

    // stack of the ancestors of the current element, in document order
    List currentElemList = new ArrayList();

    Node currentNode = subjectNodeIt.nextNode();
    while (currentNode != null) {
      // Text, comments and other non-element nodes neither receive declarations nor enter the
      // ancestor stack.
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        Element currentElem = (Element)currentNode;
        if (skipStylesheet) {
          // A skip may land on a later element, which is then handled in this same pass; null
          // means no element is left, so the walk ends.
          Element effElement =
            Transform.skipStylesheetElem(currentElem, subject, subjectNodeIt);
          if (effElement == null) {
            break;
          }
          else {
            currentElem = effElement;
          }
        }

        // The document element has no element parent, so nothing is copied to it; it only seeds
        // the stack.
        if (currentElem != subjectDocument.getDocumentElement()) {
          Element documentOrderPred;
          // Document order visits a parent before its children, so the parent is still on the
          // stack and popping stops there. Example: stack [a, b, c] and next element d, a child of
          // a, pops c and b.
          while (currentElem.getParentNode() !=
              (documentOrderPred =
                (Element)currentElemList.get(currentElemList.size() - 1))) {
            // remove
            currentElemList.remove(currentElemList.size() - 1);
          }

          // copy namespace declararions to the current element
          NamedNodeMap attrs = documentOrderPred.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr)attrs.item(i);

            String attrName = attr.getName();
            String attrNS = attr.getNamespaceURI();
            String attrValue = attr.getValue();

            // check if attribute with same local name and namespace URI
            // already exists
            Attr existingAttr =
              currentElem.getAttributeNodeNS(attrNS, attr.getLocalName());

            // Copying only from the parent still passes on every ancestor's declarations, because
            // the parent already received them. A declaration the element makes itself for the
            // same prefix is kept and not overwritten.
            if (existingAttr == null
                 && (attrName.equals("xmlns") || attrName.startsWith("xmlns:"))) {
              Attr newAttr =
                currentElem.getOwnerDocument().createAttributeNS(
                  attrNS, attrName
                );
              newAttr.setNodeValue(attrValue);
              currentElem.setAttributeNodeNS(newAttr);
              insertedDeclarations.add(newAttr);
            }
          }
        }

        // Pushed after its own copy step, so its children find it with all inherited declarations.
        currentElemList.add(currentElem);
      }

      // get the next Node
      currentNode = subjectNodeIt.nextNode();
    }

    return insertedDeclarations;
  }



  /**
   * If <code>XMLElement</code> is an XSL stylesheet element lying below
   * <code>dominatingRoot</code>, advances <code>elemIterator</code> to the
   * next element which is no descendant of <code>XMLElement</code> and
   * returns it, or <code>null</code> if there is no such element.
   * Otherwise <code>XMLElement</code> itself is returned.
   *
   * @param XMLElement the element to be checked
   * @param dominatingRoot the element below which stylesheet elements
   *   are skipped
   * @param elemIterator a node iterator which is used to
   *   traverse the given XML document in document order
   * @return the element to be processed or <code>null</code>.
   */
  protected static Element skipStylesheetElem(
    final Element XMLElement,
    final Element dominatingRoot,
    final NodeIterator elemIterator
  )
  {
    Element outElem = XMLElement;
    String outElemLocalName = outElem.getLocalName();
    // Matches by namespace URI and local name, so an XSLT stylesheet element is recognised under
    // any prefix.
    if (
         (
           "stylesheet".equals(outElemLocalName)
           || "stylesheet".equals(outElemLocalName)
         )
         && "http://www.w3.org/1999/XSL/Transform".equals(outElem.getNamespaceURI())
       )
    {
      // outElem is in the XSL namespace, go on
      Node parent = outElem.getParentNode();

      // check whether outElem lies below dominatingRoot
      boolean isOK = false;
      // The walk stops at the document node, which is not an element. Because it starts at the
      // parent, a stylesheet that is dominatingRoot itself is not skipped.
      while (
        parent != null
        && parent.getNodeType() == Node.ELEMENT_NODE
      )
      {
        if (parent == dominatingRoot) {
          isOK = true;
          break;
        }
        else {
          parent = parent.getParentNode();
        }
      }

      if (isOK) {
        // current XSL element must be skipped
        // search next non-child in the elemIterator

        Element result = null;
        Node currentNode = null;
        // This consumes the caller's shared iterator, so after the returned element the caller's
        // walk continues from there.
        NodeLoop:
        while ((currentNode = elemIterator.nextNode()) != null) {
          if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
            currentNode = (Element)currentNode;

            // check for child status

            parent = currentNode.getParentNode();
            while (
              parent != null
              && parent.getNodeType() == Node.ELEMENT_NODE
            )
            {
              // All ancestors are checked, not just the direct parent, so grandchildren of the
              // stylesheet are skipped too.
              if (parent == outElem) {
                // current node is a child, go on
                continue NodeLoop;
              }
              else {
                parent = parent.getParentNode();
              }
            }

            // we've found the node
            result = (Element)currentNode;
            break NodeLoop;
          }
        }

        // Null when the stylesheet's subtree runs to the end of the document.
        outElem = result;
      }

    }

    return outElem;
  }


  /**
   * This method withdraws the given namespace declarations
   * belonging to the given element
   *
   * @param document
   *   the input element on which the namespace definitions
   *   (contained in <code>nsDecls</code>)
   *   should be withdrawn
   * @param nsDecls namespace declarations (List of <code>Attr</code>)
   *
   * @exception IXSILIllegalArgumentException
   *   thrown if an element of <code>nsDecls</code>
   *   is no <code>org.w3c.dom.Attr</code> element
   */
  public static void withdrawDistributedNSDeclarations(
    Element document,
    List nsDecls
  )
  {
    // check args
    Utils.checkArgForNull(document, "document");
    Utils.checkArgForNull(nsDecls, "addedNSDecls");

    Document documentOwner = document.getOwnerDocument();

    // remove namespace declarations
    for (int i = 0; i < nsDecls.size(); i++) {
      // On a non-Attr entry the exception is thrown after earlier entries have already been
      // removed.
      if (!(nsDecls.get(i) instanceof Attr)) {
        throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02");
      }
      Attr attr = (Attr)nsDecls.get(i);
      // Attributes of another document, or ones already detached, are passed over, so withdrawing
      // the same list twice has no further effect.
      if (documentOwner != attr.getOwnerDocument()
        || attr.getOwnerElement() == null)
      {
        continue;
      }
      attr.getOwnerElement().removeAttributeNode(attr);
    }
  }




}
