// Stand-in for IAIK's iaik.ixsil.algorithms.AlgorithmFactory: abstract factory; createFactory() makes the
// class named by the init property "AlgorithmFactory.ImplementingClass".
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public abstract class AlgorithmFactory {
  public static AlgorithmFactory createFactory() throws AlgorithmFactoryException {
    String className = IXSILInit.getInitProperty(IXSILConstants.INITPROP_ALGFACTORY_);
    try {
      return (AlgorithmFactory) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new AlgorithmFactoryException("AlgorithmFactory.01", new Object[] {className}, e);
    }
  }

  public abstract DigestAlgorithm createDigestAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;

  public abstract CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException;

  public abstract SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;

  public abstract Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException;
}
