/*
 * Produces canonical XML from a transform's input and keeps a copy of the resulting bytes for
 * later retrieval. When only an octet stream was supplied, transform parses it into a DOM
 * document, selects every node, attribute and namespace node with an XPath expression, and stores
 * that set as the input node set. The set is then serialized canonically, honouring omitComments_.
 * The bytes are stored in btTransformedData before being wrapped in the returned stream, so
 * getTransformedData returns null until transform has succeeded and afterwards returns the bytes
 * of the latest run.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsImpl;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;

public class MyTransformImplCanonicalXML extends TransformImplCanonicalXML implements ExtendedTransform {
	
	/**
	 * Written by transform and read by getTransformedData; it holds the complete serialization, so
	 * the returned stream and this array carry the same bytes.
	 */
	private byte[] btTransformedData;

	@Override
	public byte[] getTransformedData() {
		Log log = Log.getInstance();
		log.write("class MyTransformImplCanonicalXML: getTransformedData:",2);
		return btTransformedData;
	}
	public Object transform() throws AlgorithmException {
		Log log = Log.getInstance();
		log.write("class MyTransformImplCanonicalXML: transform: start",2);
		
		// At least one input form is required; when both are present the node set is used and the
		// octet stream is ignored.
		if (super.inputNodeSet_ == null && super.inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.31");
		}
		
		if (super.inputNodeSet_ == null) {
			try {

				log.write("class MyTransformImplCanonicalXML: transform: before createDocumentFromXMLInstance",2);
				
				Document currentDoc = DOMUtils.createDocumentFromXMLInstance(
						super.inputOctetStream_, super.inputURI_,
						2, null, null);

				log.write("class MyTransformImplCanonicalXML: transform: before selectNodeSet",2);
				XPathUtilsImpl xpathImpl = new XPathUtilsImpl();
				// Descendant-or-self nodes plus their attributes and namespace nodes form the full
				// node set that canonicalization needs when the input arrived as bytes.
				xpathImpl.setupContext("(.//. | .//@* | .//namespace::*)",
						currentDoc, null, null);

				// Writing the selection back into inputNodeSet_ means a second transform call on
				// this object skips parsing and reuses the same node set.
				super.inputNodeSet_ = xpathImpl.selectNodeSet(currentDoc);
			} catch (Exception e) {
				log.write("class MyTransformImplCanonicalXML: transform: Exception:"+e.getMessage(),0);

				throw new AlgorithmException("Algorithm.33", e);
			}
		}

		try {
			log.write("class MyTransformImplCanonicalXML: transform: before readFromInputStream",2);
			// The bytes are buffered here so that getTransformedData can return them even after
			// the caller has consumed the returned stream.
			btTransformedData = Utils.readFromInputStream( 
					CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(super.inputNodeSet_, omitComments_).serialize());
			log.write("class MyTransformImplCanonicalXML: transform: after readFromInputStream",2);
			ByteArrayInputStream returnStream = new ByteArrayInputStream(btTransformedData);

			log.write("class MyTransformImplCanonicalXML: transform: end",2);
			return returnStream;
		} catch (Exception e) {
			log.write("class MyTransformImplCanonicalXML: transform: Exception:"+e.getMessage(),0);

			throw new AlgorithmException("Algorithm.32", e);
		}
	}
}
