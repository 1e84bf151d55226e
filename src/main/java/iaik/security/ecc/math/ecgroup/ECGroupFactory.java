/*
 * Provides one shared curve factory: getInstance creates it on first use from the class name
 * ClassProperties gives for key ECGroupFactory, and setDefaultFactory replaces it. Both methods
 * are synchronized on the class, so only one thread can perform the lazy creation.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.util.ClassProperties;

import java.math.BigInteger;

public abstract class ECGroupFactory
{
  static Class factoryClass;
  private static ECGroupFactory instance = null;
  public static final String CLASS_KEY = "ECGroupFactory";

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static synchronized void setDefaultFactory(ECGroupFactory factory)
  {
    // Passing null makes the next getInstance load the configured class again.
    instance = factory;
  }

  public static synchronized ECGroupFactory getInstance()
    throws ECGroupException
  {
    if (instance == null)
    {
      try
      {
        ClassLoader classLoader = (factoryClass == null ? (factoryClass = classForName("iaik.security.ecc.math.ecgroup.ECGroupFactory")) : factoryClass).getClassLoader();
        instance = (ECGroupFactory)classLoader.loadClass(ClassProperties.getClassName("ECGroupFactory")).newInstance();
      }
      catch (Exception e)
      {
        // Any load, instantiation or cast failure surfaces as this ECGroupException.
        throw new ECGroupException("ECGroupFactory.1");
      }
    }
    return instance;
  }

  public abstract EllipticCurve getDefault(FieldElement a, FieldElement b, BigInteger order)
    throws ECGroupException;

  public abstract EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger order, int coordinateType)
    throws ECGroupException;

  protected ECGroupFactory()
  {
  }
}
