package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

import java.io.InputStream;

/**
 * Resolves no external reference: each request is only logged and answered with null.
 */
public class DummyRefResolver implements ExternalReferenceResolverInterface{
protected URI base_;
private Log log = Log.getInstance();
  public DummyRefResolver() throws URIException {
  	// Placeholder base; resolve here never reads base_, it is only stored.
  	base_ = new URI("http://base");
  }
  public DummyRefResolver(URI base) {
  	base_ = base;
  }
  public InputStream resolve(URI path) throws ExternalReferenceResolverException{
	log.write("class DummyRefResolver: resolve: URI:"+path.toString(), 2);
  	return null;
  }//resolve(path)
  /**
   * Invoked by the application to set the base URI for the inner XML document
   * containing the external reference.
   * @param base The URI specifying the base URI of the inner XML document
   * containing the external reference.
   */
  public void setBaseURI(URI base){
  	base_ = base;
  }  
}
