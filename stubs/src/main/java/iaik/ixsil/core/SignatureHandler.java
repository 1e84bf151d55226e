// Stand-in for IAIK's iaik.ixsil.core.SignatureHandler: common base of Signer and Verifier; holds the document
// and the URI resolver parameters shared with the signature model.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Document;

public abstract class SignatureHandler {
  protected Document signatureDocOM_;
  protected URIResolverParameters uriResolverParameters_;
  /** true: signing, false: verifying. */
  protected boolean useCase_;
  /** true if the document was schema-validated while parsing. */
  protected boolean validated_;

  /** A new empty document. */
  protected SignatureHandler(URI baseURI) {
    this(DOMUtils.createDocumentFromScratch(), baseURI);
  }

  protected SignatureHandler(Document docOM, URI baseURI) {
    signatureDocOM_ = docOM;
    uriResolverParameters_ = new URIResolverParameters(baseURI);
  }

  /** Parses the document (not validating); the two strings go to the parser as schema locations. */
  protected SignatureHandler(InputStream inSRC, URI baseURI, String noNamespaceSchemaLocations,
      String schemaLocations) throws SignatureHandlerException {
    this(parse(inSRC, baseURI, noNamespaceSchemaLocations, schemaLocations), baseURI);
  }

  private static Document parse(InputStream inSRC, URI baseURI, String noNamespaceSchemaLocations,
      String schemaLocations) throws SignatureHandlerException {
    try {
      return DOMUtils.createDocumentFromXMLInstance(inSRC, baseURI, 1, noNamespaceSchemaLocations, schemaLocations);
    } catch (Exception e) {
      throw new SignatureHandlerException("SignatureHandler.01", e);
    }
  }

  public void setExternalRefResolver(ExternalReferenceResolverInterface externalRefResolver) {
    uriResolverParameters_.setExternalReferenceResolver(externalRefResolver);
  }
}
