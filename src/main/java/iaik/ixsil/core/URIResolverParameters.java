package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

/**
 * Encapsulates the base URI and the internal and external reference resolvers.
 */
public class URIResolverParameters {
  /**
   * Keeps the base URI of the XML document.
   */
  protected URI baseURI_;
  /**
   * The internal reference resolver implementation.
   */
  protected InternalReferenceResolverInterface internalRefResolver_;
  /**
   * The external reference resolver implementation.
   */
  protected ExternalReferenceResolverInterface externalRefResolver_;
  
  
  /**
   * Constructs an object.
   * 
   * @param baseURI
   *         The base URI of the XML document.
   */
  public URIResolverParameters(URI baseURI) {   
    // The null check sits outside the try block, so its failure is not wrapped as IXSILRuntime.01.
    Utils.checkArgForNull(baseURI, "baseURI");
    try {
      this.baseURI_ = baseURI;
      internalRefResolver_ = new XPointerReferenceResolver();
      // The external resolver keeps its own base URI, which setBaseURI updates alongside this
      // object's field.
      externalRefResolver_ = new ExternalReferenceResolverImpl(this.baseURI_);
    } catch(Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }
  
  /**
   * Constructs an object.
   * 
   * @param prms
   *         A URIResolverParameters object.
   */
  public URIResolverParameters(URIResolverParameters prms) {
    // The copy shares the internal resolver and any custom external resolver. The default external
    // resolver is created anew, so setBaseURI on one object does not change the other's base.
    baseURI_ = prms.baseURI_;
    internalRefResolver_ = prms.internalRefResolver_;
    externalRefResolver_ = prms.externalRefResolver_;
    if (externalRefResolver_ != null && externalRefResolver_.getClass() == ExternalReferenceResolverImpl.class) {
      try {
        externalRefResolver_ = new ExternalReferenceResolverImpl(baseURI_);
      } catch(Exception e) {
        throw new IXSILRuntimeException("IXSILRuntime.01", e);
      }
    }
  }
  
  /**
   * Returns the internal resolver used.
   *
   * @return
   *         Instance implementing the InternalReferenceResolverInterface interface.
   */
  public InternalReferenceResolverInterface getInternalReferenceResolver() {
    return internalRefResolver_;
  }

  /**
   * Returns the external resolver used.
   *
   * @return
   *         Instance implementing the ExternalReferenceResolverInterface interface.
   */
  public ExternalReferenceResolverInterface getExternalReferenceResolver() {
    return externalRefResolver_;
  }

  /**
   * Returns the baseURI.
   *
   * @return
   *         The base URI of the XML document.
   */
  public URI getBaseURI() {
    return baseURI_;
  }

  /**
   * Registers an internal reference resolver implementation.
   *
   * @param internalRefResolver
   *         Instance implementing the InternalReferenceResolverInterface.
   */
  public void setInternalReferenceResolver(InternalReferenceResolverInterface internalRefResolver) {
    Utils.checkArgForNull(internalRefResolver, "internalRefResolver");
    this.internalRefResolver_ = internalRefResolver;
  }

  /**
   * Registers an external reference resolver implementation.
   *
   * @param externalRefResolver
   *         Instance implementing the ExternalReferenceResolverInterface.
   */
  public void setExternalReferenceResolver(ExternalReferenceResolverInterface externalRefResolver) {
    Utils.checkArgForNull(externalRefResolver, "externalRefResolver");
    this.externalRefResolver_ = externalRefResolver;
  }
  
  /**
   * Sets the base URI of the XML document.
   *
   * @param baseURI
   *         The base URI of the XML document.
   */
  public void setBaseURI(URI baseURI) {
    Utils.checkArgForNull(baseURI, "baseURI");
    this.baseURI_ = baseURI;
    // This keeps external resolution in step with the new document base.
    externalRefResolver_.setBaseURI(baseURI);
  }
}
