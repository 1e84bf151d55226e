/*
 * Builds algorithm objects from a URI by looking up an implementing class name in the IXSIL
 * algorithm properties, under a category prefix joined with the URI text. It loads that class by
 * reflection, creates it through its no-argument constructor and sets the requested URI on it. The
 * four create methods follow the same steps and differ only in prefix and return type. Any failure
 * in lookup, loading, instantiation or cast becomes an AlgorithmFactoryException with code
 * "AlgorithmFactory.02", carrying the URI text.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
 * Standard implementation of the AlgorithmFactory class.
 * 
 */
public class AlgorithmFactoryDefaultImpl extends AlgorithmFactory {

  // prefixes for access to the properties
  protected final String DIGEST_PREFIX_ = "Digest.";

  protected final String SIGNATURE_PREFIX_ = "Signature.";

  protected final String C14N_PREFIX_ = "Canonicalization.";

  protected final String TRANSFORM_PREFIX_ = "Transform.";

  /**
   * @see iaik.ixsil.algorithms.AlgorithmFactory#createDigestAlgorithm(URI)
   */
  public DigestAlgorithm createDigestAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException {
    // This check runs before the try, so whatever it throws for a null URI is not wrapped by the
    // catch below.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    try {
      Class digestClass = Class.forName(IXSILInit
          .getAlgorithmProperty(DIGEST_PREFIX_ + algorithmURI.toString()));

      // The configured class needs an accessible no-argument constructor; a class that is not a
      // DigestAlgorithm fails the cast and ends in the catch below.
      DigestAlgorithm digestAlg = (DigestAlgorithm)digestClass.newInstance();

      // Overrides whatever URI the instance's constructor set, so the object reports the URI it
      // was requested under.
      digestAlg.setURI(algorithmURI);

      return digestAlg;
    }
    catch (Exception e) {

      // The URI text becomes the message argument of the wrapped exception, with the original
      // exception kept as its cause.
      Object[] args = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.AlgorithmFactory#createCanonicalizationAlgorithm(URI)
   */
  public CanonicalizationAlgorithm createCanonicalizationAlgorithm(
      URI algorithmURI) throws AlgorithmFactoryException {
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    try {
      // Same lookup as for digests, but under the "Canonicalization." prefix.
      Class c14nClass = Class.forName(IXSILInit
          .getAlgorithmProperty(C14N_PREFIX_ + algorithmURI.toString()));

      CanonicalizationAlgorithm c14nAlg = (CanonicalizationAlgorithm)c14nClass
          .newInstance();

      c14nAlg.setURI(algorithmURI);

      return c14nAlg;
    }
    catch (Exception e) {

      Object[] args = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.AlgorithmFactory#createSignatureAlgorithm(URI)
   */
  public SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException {
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    try {
      // Same lookup under the "Signature." prefix.
      Class sigClass = Class.forName(IXSILInit
          .getAlgorithmProperty(SIGNATURE_PREFIX_ + algorithmURI.toString()));

      SignatureAlgorithm sigAlg = (SignatureAlgorithm)sigClass.newInstance();

      sigAlg.setURI(algorithmURI);

      return sigAlg;
    }
    catch (Exception e) {

      Object[] args = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.AlgorithmFactory#createTransform(URI)
   */
  public Transform createTransform(URI algorithmURI)
      throws AlgorithmFactoryException {
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    try {
      // Same lookup under the "Transform." prefix.
      Class transformClass = Class.forName(IXSILInit
          .getAlgorithmProperty(TRANSFORM_PREFIX_ + algorithmURI.toString()));

      Transform transformAlg = (Transform)transformClass.newInstance();

      transformAlg.setURI(algorithmURI);

      return transformAlg;
    }
    catch (Exception e) {

      Object[] args = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }

}
