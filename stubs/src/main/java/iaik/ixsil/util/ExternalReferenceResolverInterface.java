// Stand-in for IAIK's iaik.ixsil.util.ExternalReferenceResolverInterface: resolves an external URI to octets.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;

public interface ExternalReferenceResolverInterface {
  InputStream resolve(URI uri) throws ExternalReferenceResolverException;

  void setBaseURI(URI baseURI);
}
