package iaik.ixsil.init;

/**
 * This class is used for global constants which do not change
 * during signature processing.
 */
public class IXSILConstants {
  
  /**
   * The platform line separator, used for output lines to be printed.
   */
  
  public static final String NL_ = System.getProperty("line.separator");
  
  
  /**
   * The base name of the messages resource bundle.
   *
   * @see iaik.ixsil.exceptions.IXSILException
   * @see iaik.ixsil.exceptions.IXSILRuntimeException
   *
   */
  public static final String EXCEPTION_MSG_BUNDLE_BASENAME_ = "exceptionMessages";
  
  /* Dummy absolute URI. */
  public static final String DUMMY_ABSURI_ = "file:dummy";
  
  
  /**
   * <strong>UTF8 for Java services</strong>
   * @see iaik.ixsil.init.IXSILConstants#XML_ENCODING_UTF8_
   * @see #XML_ENCODING_ISO88591_
   */
  public static final String JAVA_ENCODING_UTF8_ = "UTF8";
  
  /**
   * <strong>Latin-1 (/ISO 8859-1) for Java services</strong>
   * @see iaik.ixsil.init.IXSILConstants#XML_ENCODING_ISO88591_
   * @see iaik.ixsil.init.IXSILConstants#XML_ENCODING_UTF8_
   */
  public static final String JAVA_ENCODING_ISO88591_ = "ISO8859_1";
  
  /**
   * <strong>The UTF8 XML coding declaration</strong>
   * @see iaik.ixsil.init.IXSILConstants#JAVA_ENCODING_UTF8_
   * @see #XML_ENCODING_ISO88591_
   */
  public static final String XML_ENCODING_UTF8_ = "UTF-8"; // aka "UTF8"
  
  /**
   * <strong>The Latin-1 (ISO 8859-1) XML coding declaration</strong>
   * @see iaik.ixsil.init.IXSILConstants#JAVA_ENCODING_ISO88591_
   * @see iaik.ixsil.init.IXSILConstants#XML_ENCODING_UTF8_
   */
  public static final String XML_ENCODING_ISO88591_ = "ISO-8859-1"; // aka "ISO_8859-1"
  
  
  /* Distribution flag. */
  static final boolean COMMERCIAL_VERSION_ = true;
  
  
  /* Init property keys */
  
  /**
   * Search key for the implementing class (fully qualified name) of the 
   * algorithm factory.
   */
  public static final String INITPROP_ALGFACTORY_ = "AlgorithmFactory.ImplementingClass";
  /**
   * Search key for the implementing class (fully qualified name) of the canonicalization
   * utilities.
   */
  public static final String INITPROP_C14NUTILS_ = "CanonicalizationUtils.ImplementingClass";
  
  /**
   * Search key for the implementing class (fully qualified name) of the DOMUtils wrapper.
   */
  public static final String INITPROP_DOMUTILS_ = "DOMUtils.ImplementingClass";
  
  /**
   * Search key for the implementing class (fully qualified name) of the XPathUtils wrapper.
   */
  public static final String INITPROP_XPATHUTILS_ = "XPathUtils.ImplementingClass";
  
  /**
   * Search key for the implementing class (fully qualified name) of the external reference resolver.
   */
  public static final String INITPROP_EXERNALREFRESOLVER_ = "ExternalReferenceResolver.ImplementingClass";
  
  /**
   * Search key for the XML Signature schema used for schema validation.
   */
  public static final String INITPROP_DOMUTILS_SIGNATURE_SCHEMA_= "DOMUtils.SignatureSchema";
  /** 
   *  Search keys for the error handler settings of schema validation:
   *  reporting of warnings, errors and fatal errors.
   */
  public static final String INITPROP_DOMUTILS_REPORT_WARNINGS_= "DOMUtils.ErrorHandler.reportWarnings";
  public static final String INITPROP_DOMUTILS_REPORT_ERRORS_= "DOMUtils.ErrorHandler.reportErrors";
  public static final String INITPROP_DOMUTILS_REPORT_FATALERRORS_= "DOMUtils.ErrorHandler.reportFatalErrors";
  
  
  /**
   * Search key for the implementing class (fully qualified name) of the
   * {@link iaik.ixsil.keyinfo.VerifierKeyManager}.
   */
  public static final String INITPROP_KEYMANAGER_ = "VerifierKeyManager.ImplementingClass";
  
  
  /*
   * Location keys of IXSIL property files.
   */
  
  /**
   * Search key for the location of the init properties file.
   */
  public static final String INITPROP_INIT_PROPS_FILE_ = "location.initProperties";
  
  /**
   * Search key for the location of the algorithms properties file.
   */
  public static final String INITPROP_ALGORITHM_PROPS_FILE_ = "location.algorithmsProperties";
  
  /**
   * Search key for the location of the key manager properties file.
   */
  public static final String INITPROP_KEYMANAGER_PROPS_FILE_ = "location.keyManagerProperties";
  
  /**
   * Search key for the language part of the locale used for
   * <em>IXSIL exception</em> messages.
   * See also {@link java.util.Locale#Locale(java.lang.String, java.lang.String)}.
   */
  public static final String INITPROP_EXECPTION_LANGUAGE_CODE_ = "IXSILException.ISOLanguageCode";
  
  /**
   * Search key for the country part of the locale used for
   * <em>IXSIL exception</em> messages.
   * See also {@link java.util.Locale#Locale(java.lang.String, java.lang.String)}.
   */
  public static final String INITPROP_EXECPTION_COUNTRY_CODE_ = "IXSILException.ISOCountryCode";
  
  /**
   * Search keys for the namespace prefix of XML Signature elements and of the XML Schema instance
   * namespace.
   */
  public static final String INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_ = "namespacePrefix.XMLSignature";
  public static final String INITPROP_NS_PREFIX_SCHEMA_INSTANCE_ = "namespacePrefix.XMLSchemaInstance";
  
  
  
  
  
  /* Key manager property keys */
  
  /**
   * Search key for the default X509TrustManager implementation
   * of the X509Data key provider.
   */
  public static final String KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_IMPL_ =
          "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass";
  
  
  /* XPath expressions, XML namespace URIs and XML signature names. */
  /**
   * The namespace URI of namespace declarations.
   */
  public static final String NAMESPACE_URI_NAMESPACES_ =
          "http://www.w3.org/2000/xmlns/";
  
  
  /**
   * The namespace URI of XML.
   */
  public static final String NAMESPACE_URI_XML_ =
          "http://www.w3.org/XML/1998/namespace";
  
  
  /**
   * The namespace URI of Schema instances, a prerequisite for schema
   * validation.
   */
  public static final String NAMESPACE_URI_SCHEMA_INSTANCE_ =
          "http://www.w3.org/2001/XMLSchema-instance";
  
  
  /**
   * The namespace URI of XSLT.
   */
  public static final String NAMESPACE_URI_XSLT_ =
          "http://www.w3.org/1999/XSL/Transform";
  
  
  /**
   * The namespace URI of the <em>XML Digital Signature</em> elements.
   */
  public static final String NAMESPACE_URI_XMLSIGNATURE_ELEM_ =
          "http://www.w3.org/2000/09/xmldsig#";
  
  
  /**
   * Signature attributes have no namespace.
   */
  public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_ =
          null;
  
  
  /**
   * The prefix of namespace declaration attributes.
   */
  public static final String NAMESPACE_PREFIX_NAMESPACES_ = "xmlns:";
  
  /**
   * The prefix of <em>XML Digital Signature</em> attributes.
   */
  public static final String NAMESPACE_PREFIX_XMLSIGNATURE_ATTR_ = "";
  
  /**
   * XSLT stylesheet root element name; [{@link IXSILConstants#XSLT_STYLESHEET_ROOT_1_ XSLT_STYLESHEET_ROOT_1_}, {@link IXSILConstants#XSLT_STYLESHEET_ROOT_2_ XSLT_STYLESHEET_ROOT_2_}]
   */
  public static final String XSLT_STYLESHEET_ROOT_1_ = "stylesheet";
  /**
   * XSLT allows either stylesheet or transform as the root element name, so both have to be
   * accepted.
   */
  public static final String XSLT_STYLESHEET_ROOT_2_ = "transform";
  
  /**
   * In XML Schema, schemaLocation is an attribute in the NAMESPACE_URI_SCHEMA_INSTANCE_ namespace.
   */
  public static final String SCHEMA_SCHEMA_LOCATION_ATTR_NAME_ = "schemaLocation";
  
  /**
   * The <em>Type</em> attribute value of a Reference to a Manifest.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_MANIFEST_ =
          "http://www.w3.org/2000/09/xmldsig#Manifest";
  
  /**
   * The <em>Type</em> attribute value of a Reference to an Object.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_OBJECT_ =
          "http://www.w3.org/2000/09/xmldsig#Object";
  
  /**
   * The <em>Type</em> attribute value of a Reference to SignatureProperties.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTIES_ =
          "http://www.w3.org/2000/09/xmldsig#SignatureProperties";
  
  /**
   * The <em>Type</em> attribute value of a Reference to a SignatureProperty.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTY_ =
          "http://www.w3.org/2000/09/xmldsig#SignatureProperty";
  
  /**
   * The <em>Type</em> attribute value for X509Data.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_X509DATA_ =
          "http://www.w3.org/2000/09/xmldsig#X509Data";
  
  /**
   * The <em>Type</em> attribute value for RSAKeyValue.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_RSAKEYVALUE_ =
          "http://www.w3.org/2000/09/xmldsig#RSAKeyValue";
  
  /**
   * The <em>Type</em> attribute value for DSAKeyValue.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_DSAKEYVALUE_ =
          "http://www.w3.org/2000/09/xmldsig#DSAKeyValue";
  
  /**
   * The <em>Type</em> attribute value for a raw X509 certificate.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_RAWX509CERTIFICATE_ =
          "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";
  
  
  /**
   * XPath expression selecting all nodes, attributes and namespace nodes
   * below and including the context node.
   */
  public static final String XPATHEXPR_ALLNODES_ =
          "(.//. | .//@* | .//namespace::*)";
  
  /**
   * Prefix placeholder in {@link #XPATHEXPR_ENVELOPED_SIG_} that has to be substituted.
   */
  public static final String XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_ = "DSIG_PREFIX";
  
  /**
   * XPath expression for enveloped signatures
   * (using the XPath function here()).
   * The prefix placeholder has to be substituted prior to use.
   */
  public static final String XPATHEXPR_ENVELOPED_SIG_ =
          "count(ancestor-or-self::" +
          XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_ +
          IXSILConstants.SIGNATURE_TAG_ +
          " | here()/ancestor::" +
          XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_ +
          IXSILConstants.SIGNATURE_TAG_ +
          "[1]) > count(ancestor-or-self::" +
          XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_ +
          IXSILConstants.SIGNATURE_TAG_ + ")";
  
  /**
   * Dummy value just used to generate the id() xpath expr.
   */
  public static final String XPATHEXPR_ID_DUMMY_VALUE_ =
          "VALUE";
  
  /**
   * XPath expression using the function id().
   * The id value placeholder has to be substituted prior to use.
   */
  public static final String XPATHEXPR_ID_ =
          "id('" + XPATHEXPR_ID_DUMMY_VALUE_ + "')";
  
  /**
   * The <em>here()</em> XPath extension function.
   */
  public static final String XPATH_EXT_FUNC_NAME_HERE_ = "here()";
  
  /**
   * These four values bind the here() extension: the prefixed function name, its namespace URI,
   * and the class and method implementing it. Renaming that class or method breaks the binding
   * unless these change with it.
   */
  public static final String XPATH_EXT_FUNC_CLASSNAME_HERE_ = "iaik-java-extension:here()";
  public static final String XPATH_EXT_FUNC_NAMESPACE_URI_ = "http://www.iaik.at/#iaik-java-extension";
  public static final String XPATH_EXT_FUNC_IMPLEMENTING_CLASS_ = "iaik.ixsil.util.XPathUtilsImpl";
  public static final String XPATH_EXT_FUNC_METHOD_NAME_ = "here";
  
  /**
   * XPointer selecting the whole document, as in a Reference URI "#xpointer(/)".
   */
  public static final String XPOINTER_DOCUMENT_ = "xpointer(/)";
  /**
   * Start of an id XPointer: "xpointer(id('sig1'))" begins with this, followed by the quoted id.
   * XPATHEXPR_ID_ likewise needs VALUE replaced, giving id('sig1').
   */
  public static final String XPOINTER_ID_START_ = "xpointer(id(";
  
  /**
   * Local names of XML Signature elements. An element only counts as one together with
   * NAMESPACE_URI_XMLSIGNATURE_ELEM_, as checked in Verifier. This value is appended directly
   * after the DSIG_PREFIX placeholder in XPATHEXPR_ENVELOPED_SIG_, so the substituted prefix must
   * carry its colon: "dsig:" gives ancestor-or-self::dsig:Signature. That expression is true for a
   * node when adding here()'s nearest Signature ancestor raises the count, that is, when the node
   * lies outside that Signature.
   */
  public static final String SIGNATURE_TAG_ = "Signature";
  /**
   * Attribute names such as Id carry no namespace; see NAMESPACE_URI_XMLSIGNATURE_ATTR_.
   */
  public static final String SIGNATURE_ATTR_ID_ = "Id";
  
  public static final String SIGNEDINFO_TAG_ = "SignedInfo";
  public static final String SIGNEDINFO_ATTR_ID_ = "Id";
  
  public static final String SIGNATUREVALUE_TAG_ = "SignatureValue";
  
  public static final String CANONICALIZATIONMETHOD_TAG_ = "CanonicalizationMethod";
  public static final String CANONICALIZATIONMETHOD_ATTR_ALGORITHM_ = "Algorithm";
  
  public static final String SIGNATUREMETHOD_TAG_ = "SignatureMethod";
  public static final String SIGNATUREMETHOD_ATTR_ALGORITHM_ = "Algorithm";
  
  /**
   * Child of SignatureMethod in the XML Signature schema.
   */
  public static final String HMACOUTPUTLENGTH_TAG_ = "HMACOutputLength";
  
  public static final String KEYINFO_TAG_ = "KeyInfo";
  public static final String KEYINFO_ATTR_ID_ = "Id";
  
  public static final String OBJECT_TAG_ = "Object";
  public static final String OBJECT_ATTR_ID_ = "Id";
  /**
   * MimeType and Encoding are optional in the schema, so lookups may find them absent.
   */
  public static final String OBJECT_ATTR_MIMETYPE_ = "MimeType";
  public static final String OBJECT_ATTR_ENCODING_ = "Encoding";
  
  public static final String REFERENCE_TAG_ = "Reference";
  public static final String REFERENCE_ATTR_ID_ = "Id";
  public static final String REFERENCE_ATTR_URI_ = "URI";
  /**
   * Type values are compared against the REFERENCETYPE_ATTR_VALUE_ constants above.
   */
  public static final String REFERENCE_ATTR_TYPE_ = "Type";
  
  public static final String DIGESTMETHOD_TAG_ = "DigestMethod";
  public static final String DIGESTMETHOD_ATTR_ALGORITHM_ = "Algorithm";
  
  public static final String DIGESTVALUE_TAG_ = "DigestValue";
  
  public static final String TRANSFORMS_TAG_ = "Transforms";
  public static final String TRANSFORM_TAG_ = "Transform";
  public static final String TRANSFORM_ATTR_ALGORITHM_ = "Algorithm";
  /**
   * Child of Transform carrying the expression for the XPath filtering transform.
   */
  public static final String XPATH_TAG_ = "XPath";
  
  public static final String MANIFEST_TAG_ = "Manifest";
  public static final String MANIFEST_ATTR_ID_ = "Id";
  
  public static final String SIGNATUREPROPERTY_TAG_ = "SignatureProperty";
  public static final String SIGNATUREPROPERTY_ATTR_ID_ = "Id";
  /**
   * Target names the signature this property belongs to.
   */
  public static final String SIGNATUREPROPERTY_ATTR_TARGET_ = "Target";
  
  public static final String SIGNATUREPROPERTIES_TAG_ = "SignatureProperties";
  public static final String SIGNATUREPROPERTIES_ATTR_ID_ = "Id";
  
  
  /**
   * Children of X509Data. X509IssuerName and X509SerialNumber occur inside X509IssuerSerial.
   */
  public static final String X509DATA_TAG_ = "X509Data";
  public static final String X509ISSUERSERIAL_TAG_ = "X509IssuerSerial";
  public static final String X509ISSUERNAME_TAG_ = "X509IssuerName";
  public static final String X509SERIALNUMBER_TAG_ = "X509SerialNumber";
  public static final String X509SKI_TAG_ = "X509SKI";
  public static final String X509SUBJECTNAME_TAG_ = "X509SubjectName";
  public static final String X509CERTIFICATE_TAG_ = "X509Certificate";
  public static final String X509CRL_TAG_ = "X509CRL";
  
  public static final String KEYVALUE_TAG_ = "KeyValue";
  public static final String DSA_KEYVALUE_TAG_ = "DSAKeyValue";
  public static final String RSA_KEYVALUE_TAG_ = "RSAKeyValue";
  /**
   * Children of RSAKeyValue.
   */
  public static final String MODULUS_TAG_ = "Modulus";
  public static final String EXPONENT_TAG_ = "Exponent";
  /**
   * Children of DSAKeyValue.
   */
  public static final String P_TAG_ = "P";
  public static final String Q_TAG_ = "Q";
  public static final String G_TAG_ = "G";
  public static final String Y_TAG_ = "Y";
  
  /**
   * KeyInfo child that points to key information held elsewhere.
   */
  public static final String RETRIEVALMETHOD_TAG_ = "RetrievalMethod";
  
}
