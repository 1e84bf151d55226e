package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the base64 decode transform
 * with URI http://www.w3.org/2000/09/xmldsig#base64.
 * <br/>
 * The transformation does no parsing
 * of character data specially (white space, character encoding etc.).
 *
 */
public class TransformImplBase64Decode
  extends Transform
{
  /**
   * URI of the default algorithm.
   */
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#base64";



  /**
   * The constructor creates a base64 decode transform algorithm object
   * and initializes it with the IXSIL defaults.
   *
   */
  public TransformImplBase64Decode(
  )
  {
    super();

    try {
      // Failure of the fixed default URI is rethrown unchecked; the constructor declares no
      // checked exceptions.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException uriE) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }
  }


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
   * If a call of <code>setInput</code> set the input
   * to be of type <code>org.w3c.dom.NodeList</code>, the decoded data
   * are the character data of the text nodes contained in the input.
   *
   * @return the result of the transformation as octet stream
   *   (<code>Object</code>)
   *
   * @exception AlgorithmException is thrown if no input was set
   *   or in case of any other transformation error
   */
  public Object transform(
  )
    throws AlgorithmException
  {
    byte[] decoded;

    // check settings
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      // Either input is enough; when both are set the octet stream is used and the node set
      // ignored.
      throw new AlgorithmException("Algorithm.29");
    }

    // if a node set is available convert it to an InputStream
    if (inputOctetStream_ == null) {
      // Only items that are themselves TEXT_NODE contribute. CDATA sections and the text inside
      // element items are not collected. Example: a node set holding an element and its text child
      // contributes the text child once.
      try {
        StringBuffer inputValue = new StringBuffer();
        for (int i = 0; i < inputNodeSet_.getLength(); ++i) {
          if (inputNodeSet_.item(i).getNodeType() == Node.TEXT_NODE) {
            inputValue.append(inputNodeSet_.item(i).getNodeValue());
          }
        }

        // Base64 characters are ASCII, so UTF-8 gives one byte per character. The result replaces
        // inputOctetStream_ for the decoding step below.
        inputOctetStream_ =
          new ByteArrayInputStream(inputValue.toString().getBytes("UTF8"));
      }
      catch (Exception e) {
        throw new AlgorithmException("Algorithm.34", e);
      }
    }

    // transform the data
    try {
      // The entire encoded input is read into memory before decoding.
      decoded = Utils.base64Decode(
        Utils.readFromInputStream(inputOctetStream_)
      );
      return new ByteArrayInputStream(decoded);
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.30", e);
    }
  }


}
