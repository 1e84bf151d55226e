package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

/**
 * In this class there are static methods for initializing the whole 
 * IXSIL package and for 
 * querying and setting of properties.
 */
public class IXSILInit
{
  //
  // class variables
  //
  
  /**
   * The Properties object filled with properties from 
   * initProperties file.
   */
  protected static Properties initProperties_;
  
  /**
   * The location of the 'init' properties-file.
   */
  protected static iaik.ixsil.util.URI initPropertiesURI_;
  
  /**
   * The Properties object filled with properties from 
   * algorithmProperties file.
   */
  protected static Properties algorithmProperties_;

  /**
   * The Properties object filled with properties from 
   * keyManagerProperties file.
   */
  protected static Properties keyManagerProperties_;
  
  /**
   * The output stream for the debug log.
   * Default is <i>System.err</i> 
   */
  protected static PrintStream debugLog_ = System.err;
  
  
  /**
   * Whether debug messages are printed.
   * Default is <i>false</i> 
   */
  protected static boolean printDebugLog_ = false;
  
  
  /**
   * Initializes the IXSIL package from the initProperties file at
   * location initPropertiesURI.
   *<p>
   * A relative location is resolved via the class loader.
   *</p>
   *<p>
   * The <b>initialization IS necessary to use the IXSIL package.</b>
   *</p> 
   * @param initPropertiesURI The location of the initProperties file.
   * @exception InitException Thrown if the initalization from <code>initPropertiesURI</code> fails.
   *
   */
  public static void init(iaik.ixsil.util.URI initPropertiesURI)
                   throws InitException
  {
    // Use default ISOLanguageCode and ISOCountryCode for IXSILException
    IXSILException.init(null, null);
    // Both exception classes get default language and country settings first, so an InitException
    // thrown below can be built before any properties file has been read.
    IXSILRuntimeException.init(null, null);
    
    Utils.checkArgForNull(initPropertiesURI, "initPropertiesLocation");
    
    URL initPropertiesURL;
    InputStream initPropertIS;
    
    try
    {
      // Get URL from initPropertiesURI
      if (initPropertiesURI.isAbsolute())
      {
        // For the jar scheme the URL is rebuilt from the scheme and the path minus its first
        // character. The stored URI takes the same form, so later relative locations resolve
        // inside the archive.
        if ("jar".equals(initPropertiesURI.getScheme()))
        {
          initPropertiesURL = new URL(initPropertiesURI.getScheme(), 
                                      null, initPropertiesURI.getPath().substring(1));
          initPropertiesURI_ = new iaik.ixsil.util.URI(initPropertiesURI.getScheme(), null, 
                                      initPropertiesURI.getPath().substring(1),
                                      null, null);
        }
        else
        {
          initPropertiesURL = new URL(initPropertiesURI.toString());
          initPropertiesURI_ = initPropertiesURI;
        }
      }
      else
      {
        // The Class object is looked up once and cached in ixsilInitClass_ for later calls.
        Class c = ixsilInitClass_ == null ? 
                      (ixsilInitClass_ = classForName("iaik.ixsil.init.IXSILInit")) :
                      ixsilInitClass_;      
        // A relative location is looked up as a class loader resource. If no resource matches,
        // getResource returns null and the toString call below throws. That exception is caught
        // and reported as Init.01.
        initPropertiesURL = c.getClassLoader().getResource(initPropertiesURI.getPath());
        
        iaik.ixsil.util.URI uri = new iaik.ixsil.util.URI(initPropertiesURL.toString());
        String path = uri.getPath();
        // Only the protocol and path of the resolved resource are kept in the stored location; any
        // host, query or fragment is dropped.
        initPropertiesURI_ = new iaik.ixsil.util.URI(initPropertiesURL.getProtocol(), null, path, null, null);
      }
      
      initPropertIS   = initPropertiesURL.openStream();
      
      // Now fill properties-object with properties from initProperties file.
      // Note: Properties-objects with same initialization (object!)
      // are SHARED by all modules
      initProperties_ = new Properties();
      // Any failure up to here, whether a bad URI, a missing resource or an I/O error, becomes
      // Init.01. Each later stage has its own code: Init.04, Init.02 and Init.03.
      try
      {
        initProperties_.load(initPropertIS);
      }
      finally
      {
        initPropertIS.close();
      }
    }
    catch (Exception e)
    {
      throw new InitException("Init.01", e);
    }
    
    // Initialize IXSILExceptions with languageCode and countryCode    
    try
    {
      // An absent key yields null, which is passed on to the exception classes unchanged.
      String ISOLanguageCode = getInitProperty("IXSILException.ISOLanguageCode");
      String ISOCountryCode  = getInitProperty("IXSILException.ISOCountryCode");
      
      IXSILException.init(ISOLanguageCode, ISOCountryCode);
      IXSILRuntimeException.init(ISOLanguageCode, ISOCountryCode);
    }
    catch (Exception e)
    {
      throw new InitException("Init.04", e);
    }
    
    // Get the algorithmProperties file from initPropertiesFile
    try
    {
      URI relativeURI;
      // The key is location.algorithmsProperties, with an "s". The value is resolved against the
      // URL actually opened above, not the stored initPropertiesURI_.
      relativeURI = new URI(getInitProperty("location.algorithmsProperties"));
      
      // Resolve the location against the location of the initProperties file
      relativeURI = URI.absolutizeURI(new URI(initPropertiesURL.toExternalForm()), 
                                      relativeURI);
      URL algorithmPropertiesURL; 
      
      // Special handling if the location is inside a jar archive
      if ("jar".equals(relativeURI.getScheme()))
        algorithmPropertiesURL = 
          new URL(relativeURI.getScheme(), null, relativeURI.getPath().substring(1));
      else   
        algorithmPropertiesURL = new URL(relativeURI.toString());

      // Now fill properties-object with properties from algorithmProperties file.
      // Note: Properties-objects with same initialization (object!)
      // are SHARED by all modules
      algorithmProperties_ = new Properties();
      // The stages run in order and assign their static field as they go. If this stage fails,
      // initProperties_ and the exception locale have already been replaced. All fields are
      // static, so a second init replaces the settings for every user of the class.
      InputStream algorithmPropertiesIS = algorithmPropertiesURL.openStream();
      try
      {
        algorithmProperties_.load(algorithmPropertiesIS);
      }
      finally
      {
        algorithmPropertiesIS.close();
      }
    }
    catch (Exception e)
    {
      throw new InitException("Init.02", e);
    }

    // Get the keyManagerProperties file from initPropertiesFile
    try
    {
      URI relativeURI;
      relativeURI = new URI(getInitProperty("location.keyManagerProperties"));
      
      // Resolve the location against the location of the initProperties file
      relativeURI = URI.absolutizeURI(new URI(initPropertiesURL.toExternalForm()), 
                                      relativeURI);
      URL keyManagerPropertiesURL; 
      
      // Special handling if the location is inside a jar archive
      if ("jar".equals(relativeURI.getScheme()))
        keyManagerPropertiesURL = 
          new URL(relativeURI.getScheme(), null, relativeURI.getPath().substring(1));
      else   
        keyManagerPropertiesURL = new URL(relativeURI.toString());

      // Now fill properties-object with properties from keyManagerProperties file.
      // Note: Properties-objects with same initialization (object!)
      // are SHARED by all providers and keyManagers
      keyManagerProperties_ = new Properties();
      InputStream keyManagerPropertiesIS = keyManagerPropertiesURL.openStream();
      try
      {
        keyManagerProperties_.load(keyManagerPropertiesIS);
      }
      finally
      {
        keyManagerPropertiesIS.close();
      }
    }
    catch (Exception e)
    {
      throw new InitException("Init.03", e);
    }
  }
  
  
  /**
   * Initializes the IXSIL package directly from 
   * <code>initProperties</code>,
   * <code>algorithmProperties</code> and
   * <code>keyManagerProperties</code>.
   *<p>
   * The <b>initialization IS necessary to use the IXSIL package.</b>
   *</p> 
   * @param initProperties      Properties containing default settings for IXSIL package.
   * @param algorithmProperties Properties containing the JCA algorithmId <--> URI mappings for IXSIL framework.
   * @param keyManagerProperties Properties containing the key manager settings for IXSIL package.
   *
   * @exception InitException Thrown if the initalization from the given properties fails.
   *
   */
  public static void init(Properties initProperties, 
                          Properties algorithmProperties,
                          Properties keyManagerProperties)
                   throws InitException
  {
    // Use default ISOLanguageCode and ISOCountryCode for IXSILException
    IXSILException.init(null, null);
    // The three objects are kept by reference, not copied. Later changes by the caller, and the
    // set*Property methods, act on the caller's own Properties. Nothing is read from
    // location.initProperties; it is only recorded.
    IXSILRuntimeException.init(null, null);
    
    Utils.checkArgForNull(initProperties, "initProperties");
    Utils.checkArgForNull(algorithmProperties, "algorithmProperties");
    Utils.checkArgForNull(keyManagerProperties, "Properties");
    
    // The init properties must name their own location, as an absolute URI. An example is a file:
    // or http: URI.
    String initPropertiesLocation = initProperties.getProperty("location.initProperties");
    if (initPropertiesLocation == null)
      throw new InitException("Init.05"); // No location file for initProperties
    
    try
    {
      // initPropertiesURI_ is assigned before the absoluteness check. If Init.07 is thrown, the
      // field still holds the rejected relative URI.
      initPropertiesURI_ = new iaik.ixsil.util.URI(initPropertiesLocation);
    }
    catch (URIException e)
    {
      throw new InitException("Init.06", e);
    }
    if (!initPropertiesURI_.isAbsolute()) // Location must be absolute!
      throw new InitException("Init.07");
      
    // Now fill properties-object with properties from initProperties file.
    // Note: Properties-objects with same initialization (object!)
    // are SHARED by all modules
    initProperties_ = initProperties;
    
    // Initialize IXSILExceptions with languageCode and countryCode    
    try
    {
      String ISOLanguageCode = getInitProperty("IXSILException.ISOLanguageCode");
      String ISOCountryCode  = getInitProperty("IXSILException.ISOCountryCode");
      
      IXSILException.init(ISOLanguageCode, ISOCountryCode);
      IXSILRuntimeException.init(ISOLanguageCode, ISOCountryCode);
    }
    catch (Exception e)
    {
      throw new InitException("Init.04", e);
    }

    // Now fill properties-object with properties from algorithmProperties file.
    // Note: Properties-objects with same initialization (object!)
    // are SHARED by all modules
    algorithmProperties_ = algorithmProperties;
      
    // Now fill properties-object with properties from keyManagerProperties file.
    // Note: Properties-objects with same initialization (object!)
    // are SHARED by all modules
    keyManagerProperties_ = keyManagerProperties;
  }
  
  
  /**
   * Get the location of the initProperties file.
   */
  public static iaik.ixsil.util.URI getInitPropertiesURI()
  {
    // This is null before any successful init. After init from a relative or jar location, it
    // holds only the scheme and path, as built there.
    return initPropertiesURI_;
  }
  
  
  /**
   * Get property value of algorithm properties file to propertyName.
   *<p>
   * @param propertyName The property name.
   * @return The property's value.
   *</p>
   */
  public static String getAlgorithmProperty(String propertyName)
  {
    // This throws until an init has set the algorithm properties. After that, an unknown name
    // returns null rather than throwing.
    if (algorithmProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
      
    return algorithmProperties_.getProperty(propertyName);
  }
  
  
  
  /**
   * Set property value of algorithm properties file to propertyValue.
   *<p>
   * @param propertyName The name of the property.
   * @param propertyValue The value to be set.
   * @exception IXSILRuntimeException Thrown if the properties were not initialized successfully.
   *</p>
   */
  public static void setAlgorithmProperty(String propertyName,
                                          String propertyValue)
  {
    setProperty(algorithmProperties_, propertyName, propertyValue);
  }
  
  
  /**
   * Get property value of keyManager properties file to propertyName.
   *<p>
   * @param propertyName The property name.
   * @return The property's value.
   *</p>
   */
  public static String getKeyManagerProperty(String propertyName)
  {
    // Same contract as getAlgorithmProperty, applied to the key manager properties.
    if (keyManagerProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
      
    return keyManagerProperties_.getProperty(propertyName);
  }
  
  
  
  /**
   * Set property value of keyManager properties file to propertyValue.
   *<p>
   * @param propertyName The name of the property.
   * @param propertyValue The value to be set.
   * @exception IXSILRuntimeException Thrown if the properties were not initialized successfully.
   *</p>
   */
  public static void setKeyManagerProperty(String propertyName,
                                           String propertyValue)
  {
    setProperty(keyManagerProperties_, propertyName, propertyValue);
  }
  
  
  /**
   * Get property value of init properties file to propertyName.
   *<p>
   * @param propertyName The property name.
   * @return The property's value.
   *</p>
   */
  public static String getInitProperty(String propertyName)
  {
    // Same contract as getAlgorithmProperty, applied to the init properties.
    if (initProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
      
    return initProperties_.getProperty(propertyName);
  }
  
  
  /**
   * Set property value of init properties file to propertyValue.
   *<p>
   * @param propertyName  The name of the property.
   * @param propertyValue The value to be set.
   * @exception IXSILRuntimeException Thrown if the properties were not initialized successfully.
   *</p>
   */
  public static void setInitProperty(String propertyName,
                                     String propertyValue)
  {
    setProperty(initProperties_, propertyName, propertyValue);
  }
  
  
  /**
   * Set property value of properties file to propertyValue.
   *<p>
   * @param properties     The properties to be set.
   * @param propertyName   The name of the property.
   * @param propertyValue  The value to be set.
   * @exception IXSILRuntimeException Thrown if the properties were not initialized successfully.
   *</p>
   */
  protected static void setProperty(Properties properties, 
                                    String propertyName,
                                    String propertyValue)
  {
    // Name and value are checked before initialization. A null argument is rejected even when the
    // properties are not yet loaded.
    Utils.checkArgForNull(propertyName, "name");
    Utils.checkArgForNull(propertyValue, "value");
    
    if (properties == null)
    {
      throw new IXSILRuntimeException("IXSILRuntime.04");
    }
    // This changes the shared object in place. After the Properties-based init, that object is the
    // caller's own.
    properties.setProperty(propertyName, propertyValue);
  }


  /**
   * Get tne output stream for the debug log.
   */
  public static PrintStream getDebugLogPrintStream()
  {
    return debugLog_;
  }
  
  
  /**
   * Set the output stream for the debug log.
   * Default is <i>System.err</i>.
   * @param debugLog the stream to be used for the log messages.
   * @exception NullPointerException Thrown if the argument is <code>null</code>.
   */
  public static void setDebugLogPrintStream(PrintStream debugLog)
  {
    Utils.checkArgForNull(debugLog, "debugLog");
    // debugLog_ is never null. It starts as System.err and null is rejected here.
    debugLog_ = debugLog;
  }
  
  
  /**
   * Whether debug messages should be printed.
   */
  public static boolean getPrintDebugLog()
  {
    return printDebugLog_;
  }
  
  
  /**
   * Set whether debug messages should be printed.
   * @param printDebugLog Whether debug messages should be printed if an exception is thrown
   */
  public static void setPrintDebugLog(boolean printDebugLog)
  {
    printDebugLog_ = printDebugLog;
  }
  
  
  /**
   * For internal use only.
   */
  static Class ixsilInitClass_;
  
  /**
   * ClassNotFoundException is turned into NoClassDefFoundError, so callers need no
   * checked-exception handling. The result is used for getClassLoader in the URI-based init.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (java.lang.ClassNotFoundException e)
    {
        throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
