// Stand-in for IAIK's iaik.ixsil.util.ExternalReferenceResolverImpl: default external resolver; absolutizes the
// URI against the base URI and opens it with java.net.URL.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;
import java.net.URL;

public class ExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {
  protected URI baseURI_;

  public ExternalReferenceResolverImpl(URI baseURI) {
    baseURI_ = baseURI;
  }

  public InputStream resolve(URI uri) throws ExternalReferenceResolverException {
    try {
      return new URL(URI.absolutizeURI(baseURI_, uri).toString()).openStream();
    } catch (Exception e) {
      throw new ExternalReferenceResolverException("ExternalReferenceResolver.01", new Object[] {uri.toString()}, e);
    }
  }

  public void setBaseURI(URI baseURI) {
    baseURI_ = baseURI;
  }
}
