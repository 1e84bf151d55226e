package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the canonical XML 1.0 transform
 * <code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</code>
 * (W3C Recommendation
 * <a href="http://www.w3.org/TR/xml-c14n">Canonical XML Version 1.0</a>).
 * <br/>
 * If the input is an octet stream, it is parsed by an XML parser
 * and an XPath node set is created for the document.
 * By default, the document's comments are omitted.
 * <p/>
 * An implementation of
 * <code>iaik.ixsil.util.CanonicalXMLSerializerInterface</code>
 * interface is used to do the real canonicalization.
 *
 */
public class TransformImplCanonicalXML
  extends Transform
{
  /**
   * URI of the default algorithm.
   */
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";


  /**
   * Flag indicating if comments should be omitted.
   */
  protected boolean omitComments_;



  /**
   * The constructor creates a XML canonicalisation
   * transform algorithm object
   * and initializes it with the IXSIL defaults.
   *
   */
  public TransformImplCanonicalXML(
  )
  {
    super();

    // Comments are omitted by default; omitComments_ is passed on to the serializer below.
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException uriE) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }

    // default: omit the comments
    omitComments_ = true;
  }




  //////////////////////////////////////////////////////////////////////////////
  // Algorithm implementation
  //////////////////////////////////////////////////////////////////////////////


  /**
   * Serializes this algorithm to DOM and returns the resulting DOM element.
   *
   * @param signatureDOMDoc  the DOM document of the signature to which the
   *   returned DOM element should be assigned
   *
   * @return the DOM element which represents this algorithm
   *
   * @exception AlgorithmException thrown if some error occured during
   *   the serialization
   */
  public Element toElement(
    Document signatureDOMDoc
  )
    throws AlgorithmException
  {
    // check args
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }


    // construct a new DOM node for <Transform>
    Element transformElem =
      signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "Transform"
      );
    transformElem.setAttributeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      uri_.toString()
    );

    return transformElem;
  }


  /**
   * Performs the transformation and returns the result.
   * A call of <code>setInput</code> must preceed this method call.
   * <br/>
   * If the input was set as octet stream, it is parsed,
   * the namespace declarations are distributed over the elements
   * and the node set of all descendants of the document,
   * their attributes and namespace nodes is selected.
   * <p/>
   * Afterwards, an implementation of
   * <code>iaik.ixsil.util.CanonicalXMLSerializerInterface</code>
   * interface is used to canonicalize the node set.
   *
   * @return the result of the serialization of the node set
   *
   * @exception AlgorithmException is thrown if no input was set
   *   or in case of any other transformation error
   */
  public Object transform(
  )
    throws AlgorithmException
  {
    // check settings
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      // Either a node set or an octet stream must have been set; the node set takes precedence.
      throw new AlgorithmException("Algorithm.31");
    }

    // if only an octet stream is available convert it to a node set
    if (inputNodeSet_ == null) {
      try {
        Document document =
          DOMUtils.createDocumentFromXMLInstance(
            inputOctetStream_,
            inputURI_,
            1,
            null,
            null
          );

        // distribute the namespace attributes, without skipping
        // xsl:stylesheet nodes
        Transform.distributeNSDeclarations(
          document.getDocumentElement(),
          false
        );

        // setup an X-Path nodeset query
        XPathUtilsInterface xPathInterface =
          XPathUtilsInterface.getInstance();
        // Before this, namespace declarations are copied onto every element, and the added
        // attributes are not withdrawn afterwards. The expression selects every node below the
        // document, their attributes and their namespace nodes. Comments are part of the
        // selection; omitComments_ decides their fate in the serializer.
        xPathInterface.setupContext(
          "(.//. | .//@* | .//namespace::*)",
          document,
          null,
          null
        );
        inputNodeSet_ = xPathInterface.selectNodeSet(document);
      }
      catch (Exception docE) {
        throw new AlgorithmException("Algorithm.33", docE);
      }
    }

    // transform the data
    try {
      // get an instance of the configured "CanonicalXMLSerializer" interface
      String canonicalXMLClassName =
        IXSILInit.getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");

      // A missing property raises InitException, which the catch below wraps as Algorithm.32.
      if (canonicalXMLClassName == null) {
        throw new InitException(
          "Init.08",
          new Object[] {"CanonicalXMLSerializer.CanonicalXMLImplementingClass"}
        );
      }

      // get the method object getCanonicalXMLSerializer(NodeList, boolean)
      Class canonicalXMLInterfaceImplClass =
        Class.forName(canonicalXMLClassName);
      // Boolean.TYPE is the primitive boolean, so the looked-up method must take (NodeList,
      // boolean), not a Boolean object.
      Class[] canonicalXMLInterfaceImplClassParams =
        new Class[] {
          Class.forName("org.w3c.dom.NodeList"),
          Boolean.TYPE
        };

      // It is invoked with a null target, so getCanonicalXMLSerializer must be static in the
      // configured class.
      Method getCanonicalXMLSerializer =
        canonicalXMLInterfaceImplClass.getMethod(
         "getCanonicalXMLSerializer",
         canonicalXMLInterfaceImplClassParams
        );

      // get a XML serializer object for the current XML instance
      CanonicalXMLSerializerInterface canonicalXMLSerializer =
        (CanonicalXMLSerializerInterface)getCanonicalXMLSerializer.invoke(
          null,
          new Object[] {
            inputNodeSet_,
            new Boolean(omitComments_)
          }
        );

      // serialize the nodeset as XML canonical instance
      return canonicalXMLSerializer.serialize();
    }
    catch (Exception e) {
      // Configuration, reflection and serialization failures all end as this one error.
      throw new AlgorithmException("Algorithm.32", e);
    }
  }


}
