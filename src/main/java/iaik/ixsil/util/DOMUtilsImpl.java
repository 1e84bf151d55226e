/*
 * Provides Xerces-backed DOM helpers for several jobs: parsing XML streams into documents with a
 * chosen validation mode, writing documents and elements out as UTF-8, re-validating a signature
 * element against schemas, and looking up child elements, text, attributes, namespaces and ID
 * bindings. The constructor builds one schema-validating builder, signatureValidator_, preloaded
 * with the inline signature schema. schemaValidateSignatureElement reuses that builder under its
 * lock and adds caller-supplied grammars only for the length of one parse. Both error handler
 * classes read the same three init properties to decide, per severity, whether a parse problem
 * stops processing, and they print details when the debug log is enabled. The ID and traversal
 * methods accept only Xerces DocumentImpl documents.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom3.as.ASModel;
import org.apache.xerces.dom3.as.DOMASBuilder;
import org.apache.xerces.parsers.DOMASBuilderImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMUtilsImpl implements DOMUtilsInterface
{
  //====Protected Constants

  protected static final String SAXFEATURE_VALIDATION_ =
    "http://xml.org/sax/features/validation";

  protected static final String SAXFEATURE_NAMESPACE_PROCESSING_ =
    "http://xml.org/sax/features/namespaces";

  protected static final String SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_ =
    "http://xml.org/sax/features/external-general-entities";

  protected static final String SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_ =
    "http://xml.org/sax/features/external-parameter-entities";

  protected static final String FEATURE_SCHEMA_VALIDATION_ =
    "http://apache.org/xml/features/validation/schema";

  protected static final String FEATURE_DYNAMIC_VALIDATION_ =
    "http://apache.org/xml/features/validation/dynamic";

  protected static final String FEATURE_CONTINUE_AFTER_FATALERROR_ =
    "http://apache.org/xml/features/continue-after-fatal-error";
  
  protected static final String FEATURE_INCLUDE_IGNORABLE_WHITESPACE_ =
    "http://apache.org/xml/features/dom/include-ignorable-whitespace";

  protected static final String FEATURE_CREATE_ENTITY_REF_NODES_ =
    "http://apache.org/xml/features/dom/create-entity-ref-nodes";

  protected static final String FEATURE_DEFER_NODE_EXPANSION_ =
    "http://apache.org/xml/features/dom/defer-node-expansion";

  /**
   * The value is a space-separated list of namespace URI and schema location pairs.
   * createDocumentFromXMLInstance passes it through unchanged.
   */
  protected static final String PROPERTY_EXTERNAL_SCHEMALOCATION_ =
    "http://apache.org/xml/properties/schema/external-schemaLocation";

  /**
   * createDocumentFromXMLInstance sets this from the caller's noNamespaceSchemaLocations argument,
   * and only when that argument is non-null.
   */
  protected static final String PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_ =
    "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

  //====Protected Instance Fields

  protected DOMASBuilder signatureValidator_;

  //====Protected Inner Classes

  protected class DOMUtilsDOMErrorHandler implements DOMErrorHandler
  {
    /**
     * Maps the error's severity to its init property key and lets report decide. The returned
     * boolean tells the DOM builder to continue (true) or stop (false). Any severity other than
     * the three defined ones raises a runtime exception.
     */
    public boolean handleError(DOMError error)
    {
      switch(error.getSeverity())
      {
        case DOMError.SEVERITY_WARNING:
          return report("DOMUtils.ErrorHandler.reportWarnings", error);

        case DOMError.SEVERITY_ERROR:
          return report("DOMUtils.ErrorHandler.reportErrors", error);

        case DOMError.SEVERITY_FATAL_ERROR:
          return report("DOMUtils.ErrorHandler.reportFatalErrors", error);

        default:
          throw new IXSILRuntimeException("IXSILRuntime.01");
      }
    }
    
    /**
     * When the property named by featurekey is exactly "true", the problem stops processing
     * (returns false); when it is "false", processing continues. A missing or other value falls
     * through to the default, where only fatal errors stop. Example: reportErrors is unset and an
     * error arrives, so setting stays false and the method returns true.
     */
    protected boolean report(String featurekey, DOMError error)
    {
      String feature = null;
      boolean setting = false;   

      try
      {
        feature = IXSILInit.getInitProperty(featurekey);

        // Only the exact lowercase strings count as a setting. A null property throws here, and
        // the empty catch leaves setting false, so the default branch runs.
        setting = feature.equals("true") || feature.equals("false");
      }
      catch (Exception e) { }
      
      if (setting)
      {
        if (IXSILInit.getPrintDebugLog())
        {
          printError(error);
        }

        return feature.equals("true") ? false : true;
      }
      else
      {
        if (IXSILInit.getPrintDebugLog())
        {
          printError(error);
        }

        return error.getSeverity() != DOMError.SEVERITY_FATAL_ERROR;
      }
    }
    
    /**
     * Writes the severity label, URI, line, column and message to the debug log stream, then
     * flushes so the entry is written out before the handler returns.
     */
    protected void printError(DOMError error)
    {
      switch (error.getSeverity())
      {
        case DOMError.SEVERITY_WARNING:
          IXSILInit.getDebugLogPrintStream().print("Warning");
          break;

        case DOMError.SEVERITY_ERROR:
          IXSILInit.getDebugLogPrintStream().print("Error");
          break;

        case DOMError.SEVERITY_FATAL_ERROR:
          IXSILInit.getDebugLogPrintStream().print("Fatal Error");
          break;
      }    

      IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

      String systemId = error.getLocation().getUri();

      IXSILInit.getDebugLogPrintStream().println("  System ID: " +systemId);
      IXSILInit.getDebugLogPrintStream().println("  Line no: " +String.valueOf(error.getLocation().getLineNumber()));
      IXSILInit.getDebugLogPrintStream().println("  Column no: " +String.valueOf(error.getLocation().getColumnNumber()));
      IXSILInit.getDebugLogPrintStream().println("  Message: " +error.getMessage());

      IXSILInit.getDebugLogPrintStream().flush();
    }
  }

  /**
   * SAX counterpart of the DOM handler, used by createDocumentFromXMLInstance. Instead of
   * returning a flag, it stops a parse by rethrowing the SAXParseException, which the parse call
   * passes on and the caller wraps as DOMUtilsException.
   */
  protected class DOMUtilsSAXErrorHandler implements ErrorHandler
  {
    //====Interface Methods

    public void error(SAXParseException exception)throws SAXException
    {
      report("DOMUtils.ErrorHandler.reportErrors", exception);
    }

    public void fatalError(SAXParseException exception)throws SAXException
    {
      report("DOMUtils.ErrorHandler.reportFatalErrors", exception);
    }

    public void warning(SAXParseException exception)throws SAXException
    {
      report("DOMUtils.ErrorHandler.reportWarnings", exception);
    }

    //====Protected Methods

    protected void report(String featurekey, SAXParseException exception)
      throws SAXException
    {
      // Same decision as the DOM handler's report. A property of exactly "true" rethrows, "false"
      // swallows the problem so parsing goes on, and an unset or unrecognised property rethrows
      // only fatal errors.
      String feature = null;
      boolean setting = false;   

      try
      {
        feature = IXSILInit.getInitProperty(featurekey);

        setting = feature.equals("true") || feature.equals("false");
      }
      catch (Exception e) { }
      
      if (setting)
      {
        if (IXSILInit.getPrintDebugLog())
        {
          printError(featurekey, exception);
        }

        if (feature.equals("true"))
        {
          throw exception;
        }
      }
      else
      {
        if (IXSILInit.getPrintDebugLog())
        {
          printError(featurekey, exception);
        }

        // This handler receives no severity value, so the fatal case is recognised by comparing
        // the property key string.
        if (featurekey.equals("DOMUtils.ErrorHandler.reportFatalErrors"))
        {
          throw exception;
        }
      }
    }
    
    /**
     * Derives the label from featurekey, so any key other than the warning and error keys prints
     * as a fatal error.
     */
    protected void printError(String featurekey, SAXParseException exception)
    {
      if (featurekey.equals("DOMUtils.ErrorHandler.reportWarnings"))
      {
        IXSILInit.getDebugLogPrintStream().print("Warning");
      }
      else if (featurekey.equals("DOMUtils.ErrorHandler.reportErrors"))
      {
        IXSILInit.getDebugLogPrintStream().print("Error");
      }
      else
      {
        IXSILInit.getDebugLogPrintStream().print("Fatal Error");
      }

      IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

      String systemId = exception.getSystemId();       

      IXSILInit.getDebugLogPrintStream().println("  System ID: " +systemId);
      IXSILInit.getDebugLogPrintStream().println("  Line no: " +String.valueOf(exception.getLineNumber()));
      IXSILInit.getDebugLogPrintStream().println("  Column no: " +String.valueOf(exception.getColumnNumber()));
      IXSILInit.getDebugLogPrintStream().println("  Message: " +exception.getMessage());

      IXSILInit.getDebugLogPrintStream().flush();
    }
  }

  /**
   * Adapts a java.util.List to the DOM NodeList interface. The list is held by reference, not
   * copied, so later changes to it show through. Every entry must be a Node, or item throws
   * ClassCastException.
   */
  protected class NodeListImpl implements NodeList
  {
    public List list_;

    public int getLength()
    {
      return list_.size();
    }
  
    public Node item(int index)
    {
      // Out-of-range indices return null, as NodeList requires, instead of the list throwing
      // IndexOutOfBoundsException.
      if ((index < 0) || (index >= list_.size()))
      {
        return null;
      }
      
      return (Node) list_.get(index);
    }

    public NodeListImpl(List list)
    {
      list_ = list;

      // A null list is replaced by an empty one, so getLength and item never dereference null.
      if (list_ == null)
      {
        list_ = new ArrayList();
      }
    }
  }

  //====Public Constructors

  public DOMUtilsImpl()throws DOMUtilsException
  {
    // Any failure while building the validator aborts construction with DOMUtilsException, so an
    // existing instance holds a configured signatureValidator_.
    initXMLSigSchemaValidator();
  }

  //====Protected Methods

  protected void initXMLSigSchemaValidator()throws DOMUtilsException
  {
    // Builds the shared validator with its own symbol table and grammar pool. It turns on
    // namespace-aware schema validation, keeps ignorable whitespace, replaces entity references by
    // their content and parses the inline signature schema as the abstract schema. Every exception
    // is wrapped as DOMUtilsException.
    try 
    {
      SymbolTable symbolTable = new SymbolTable();
      XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
  
      //====instantiate schema validating builder

      signatureValidator_ = 
        new DOMASBuilderImpl(symbolTable, grammarPool);
      
      //====get path to signature XSDs from properties (jar scheme allowed)

      URI uri = new URI(IXSILInit.getInitProperty(
        "DOMUtils.SignatureSchema"));

      uri = URI.absolutizeURI(IXSILInit.getInitPropertiesURI(), uri);

      if ("jar".equalsIgnoreCase(uri.getScheme()))
      {
        // ====hack for jar scheme not supported

        uri = new URI(
          uri.getScheme(), null, uri.getPath().substring(1), null, null);
      }

      //====set initial features

      signatureValidator_.getDomConfig().setParameter(SAXFEATURE_VALIDATION_, Boolean.valueOf(true));
      signatureValidator_.getDomConfig().setParameter(SAXFEATURE_NAMESPACE_PROCESSING_, Boolean.valueOf(true));
      signatureValidator_.getDomConfig().setParameter(FEATURE_SCHEMA_VALIDATION_, Boolean.valueOf(true));
      signatureValidator_.getDomConfig().setParameter(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, Boolean.valueOf(true));
      signatureValidator_.getDomConfig().setParameter(FEATURE_CREATE_ENTITY_REF_NODES_, Boolean.valueOf(false));
      signatureValidator_.getDomConfig().setParameter(FEATURE_DEFER_NODE_EXPANSION_, Boolean.valueOf(false));
      signatureValidator_.getDomConfig().setParameter(FEATURE_CONTINUE_AFTER_FATALERROR_, Boolean.valueOf(true));
        
      //====register the DOMErrorHandler

      signatureValidator_.getDomConfig().setParameter("error-handler", new DOMUtilsDOMErrorHandler());
   
      //====get inline signature schema
      
      DOMInputImpl is = new DOMInputImpl(
        null, null, null, InlineSchemas.getSchema(), "UTF-8");
	        
      //====parse the supplied schema as a special doc
      //====and set it as the abstract schema
        
      ASModel theSignatureASModel = 
        signatureValidator_.parseASInputSource(is);

      // schemaValidateSignatureElement reads this model back and attaches extra grammars to it, so
      // it must be in place before any validation call.
      signatureValidator_.setAbstractSchema(theSignatureASModel);
    } 
    catch (Exception exc) 
    {
      throw new DOMUtilsException("DOMUtils.08", exc);
    }
  }

  //====Public Methods

  public static void serializeDocument(Document doc, OutputStream thisStream)
    throws DOMUtilsException
  {
    // Writes the whole document as UTF-8 with an XML declaration, no indentation and preserved
    // whitespace, using IXSILConstants.NL_ as the line separator. Any failure is wrapped as
    // DOMUtilsException.
    Utils.checkArgForNull(doc, "doc");
    Utils.checkArgForNull(thisStream, "documentSurface");

    try
    {
      OutputFormat format = new OutputFormat();

      format.setLineSeparator(IXSILConstants.NL_);
      format.setIndenting(false);
      format.setPreserveSpace(true);
      format.setOmitXMLDeclaration(false);
      format.setEncoding("UTF-8");         

      XMLSerializer serializer = 
        new XMLSerializer(new OutputStreamWriter(thisStream, "UTF8"), format);

      serializer.serialize(doc);
    }
    catch (Exception e)
    {
      throw new DOMUtilsException("DOMUtils.02", e);
    }
  }

  /**
   * Uses the same output settings as serializeDocument except that the XML declaration is left
   * out. schemaValidateSignatureElement parses these bytes back as a document of its own.
   */
  public static void serializeElement(Element elem, OutputStream thisStream)
    throws DOMUtilsException
  {
    Utils.checkArgForNull(elem, "elem");
    Utils.checkArgForNull(thisStream, "elementSurface");

    try
    {
      OutputFormat format = new OutputFormat();

      format.setLineSeparator(IXSILConstants.NL_);
      format.setIndenting(false);
      format.setPreserveSpace(true);
      format.setOmitXMLDeclaration(true);
      format.setEncoding("UTF-8");         

      XMLSerializer serializer = 
        new XMLSerializer(new OutputStreamWriter(thisStream, "UTF8"), format);

      serializer.serialize(elem);
    }
    catch (Exception e)
    {
      throw new DOMUtilsException("DOMUtils.03", e);
    }
  }

  /**
   * Validates by round trip: it serializes the element, parses the bytes with the shared
   * schema-validating builder and returns the root of the freshly parsed document, not the
   * argument. schemaURI adds one grammar. additionalSchemaURIs holds space-separated namespace and
   * location pairs, and only the locations are loaded. Any exception on the way is wrapped as
   * DOMUtilsException.
   */
  public Element schemaValidateSignatureElement(Element signatureDOMElem,
    String schemaURI, String additionalSchemaURIs) throws DOMUtilsException
  {
    Utils.checkArgForNull(signatureDOMElem, "signatureDOMElem");

    // An odd number of tokens is rejected before any work, because the loop below takes two tokens
    // per round.
    Utils.checkArgForCondition(additionalSchemaURIs,
      !isValidSchemaLocationsArgument(additionalSchemaURIs));

    try
    {
      //====serialize element to byteArrayOutputStream

      ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();

      serializeElement(signatureDOMElem, bOutStream);

      //====get ByteArrayInputStream

      ByteArrayInputStream bais =
          new ByteArrayInputStream(bOutStream.toByteArray());

      //====synchronize on parser instance

      synchronized (signatureValidator_)
      {
        //====load external schemas into parser

        Vector added = new Vector();

        // This code runs inside the lock on the shared builder, because it changes that builder's
        // abstract schema; without the lock, grammars added here could leak into a concurrent
        // caller's parse.
        if (schemaURI != null)
        {
          added.add(signatureValidator_.parseASURI(schemaURI));
        }

        if (additionalSchemaURIs != null)
        {
          StringTokenizer tokenizer =
             new StringTokenizer(additionalSchemaURIs, " ");

          while (tokenizer.hasMoreTokens())
          {
            // Example: "urn:a a.xsd urn:b b.xsd" gives two rounds. urn:a and urn:b are read only
            // to move the tokenizer along, while a.xsd and b.xsd are parsed and queued in added.
            String additionalNamespaceURI = tokenizer.nextToken();

            String additionalSchemaLocation = tokenizer.nextToken();

            added.add(signatureValidator_.parseASURI(additionalSchemaLocation));
          }
        }

        //====add new grammars to existing (inline signature grammar)

        ASModel asModel = signatureValidator_.getAbstractSchema();

        for (int i = 0; i < added.size(); i++)
        {
          // The added grammars are merged into the inline signature model, so the parse validates
          // against the signature schema and the added schemas together.
          asModel.addASModel((ASModel)added.get(i));
        }

        //====parse Element and remove grammar
      
        DOMInputImpl is = new DOMInputImpl(
          null, null, null, bais, "UTF-8");

        Element elem;

        try
        {
          Document doc = signatureValidator_.parse(is);
        
          elem = doc.getDocumentElement();
        }
        finally
        {
          // Runs even when the parse fails, so the shared model goes back to holding only the
          // inline schema for the next caller.
          for (int i = 0; i < added.size(); i++)
          {
            asModel.removeAS((ASModel) added.get(i));
          }
        }

        return elem;
      }
    }
    catch (Exception e)
    {
      throw new DOMUtilsException("DOMUtils.04", e);
    }
  }

  /**
   * Accepts null and any string whose space-separated tokens come in pairs, including a string
   * with no tokens. Example: "urn:a a.xsd" passes, while "urn:a a.xsd urn:b" fails at the third
   * token.
   */
  protected boolean isValidSchemaLocationsArgument(
    String argument)
  {
    if (argument == null)
    {
      return true;
    }

    StringTokenizer tokenizer = new StringTokenizer(argument, " ");

    while (tokenizer.hasMoreTokens())
    {
      // ====namespace URI

      tokenizer.nextToken();

      if (!tokenizer.hasMoreTokens())
      {
        return false;
      }

      // ====schema location

      tokenizer.nextToken();
    }

    return true;
  }

  /**
   * Moves newSigElem out of its own document and puts it in oldSigElem's place in oldSigElem's
   * document. Both owner documents must be Xerces DocumentImpl and both elements must have
   * parents. Otherwise the cast or the null parent throws, and the exception is wrapped as
   * DOMUtilsException.
   */
  public void replaceSignatureElement(Element oldSigElem, Element newSigElem)
    throws DOMUtilsException
  { 
    Utils.checkArgForNull(oldSigElem, "oldSigElem");
    Utils.checkArgForNull(newSigElem, "newSigElem");

    try
    {
      DocumentImpl oldDoc = (DocumentImpl) oldSigElem.getOwnerDocument();
      DocumentImpl newDoc = (DocumentImpl) newSigElem.getOwnerDocument();

      //====remember ID bindings
      
      Enumeration keys = newDoc.getIdentifiers();

      // The ID table is copied while the element still sits in newDoc, so the bindings are at hand
      // to register in oldDoc afterwards. Every ID known to newDoc is copied, not only those under
      // newSigElem.
      Hashtable table = new Hashtable();

      while (keys.hasMoreElements())
      {
        String id = (String) keys.nextElement();

        table.put(id, newDoc.getIdentifier(id));
      }
      
      //====adopt new signature Element

      Element adopteeSigElem = (Element) newSigElem.getParentNode().removeChild(newSigElem);

      // Adoption makes oldDoc the element's owner. replaceChild below rejects a node that belongs
      // to another document.
      oldDoc.adoptNode(adopteeSigElem);
      
      //====replace old signature Element

      oldSigElem.getParentNode().replaceChild(adopteeSigElem, oldSigElem);

      // ====register new ID bindings

      keys = table.keys();

      while (keys.hasMoreElements())
      {
        String id = (String) keys.nextElement();

        oldDoc.putIdentifier(id, (Element) table.get(id));
      }
    }
    catch (Exception exc)
    {
      throw new DOMUtilsException("DOMUtils.05", exc);
    }
  }

  /**
   * Returns an empty Xerces DocumentImpl, the document type that the ID and traversal methods here
   * require.
   */
  public Document createDocumentFromScratch()
  {
    return new DocumentImpl();
  }

  /**
   * A DocumentImpl itself implements DocumentTraversal, so the argument is returned as-is after
   * the type check; any other Document type is rejected.
   */
  public DocumentTraversal getDocumentTraversal(Document doc)
  {
    // ====not specified so far ==> let API raise a RT exception

    Utils.checkArgForNull(doc, "doc");

    Utils.checkArgForCondition("doc",
      !(doc instanceof DocumentImpl));

    return (DocumentImpl) doc;
  }

  /**
   * Parses a stream into a DOM document. validate chooses the mode: 0 turns on validation
   * including XML Schema, 1 turns validation off, and 2 uses dynamic validation, which validates
   * only when the document names a grammar. Other values are rejected up front. docSystemID, when
   * given, becomes the system ID for resolving relative references. Each call creates a new
   * DOMParser, so calls share no parser state.
   */
  public Document createDocumentFromXMLInstance(
    InputStream XMLInstanceStream, URI docSystemID, int validate,
    String noNamespaceSchemaLocations, String schemaLocations)throws DOMUtilsException
  {
    // ====not specified so far ==> let API raise a RT exception
    
    Utils.checkArgForNull(XMLInstanceStream, "xmlDocStream");

    Utils.checkArgForCondition("validate",
      validate != 0 &&
      validate != 1 &&
      validate != 2);
    
    try
    {
      org.apache.xerces.parsers.DOMParser parser =
        new org.apache.xerces.parsers.DOMParser();

      switch (validate)
      {
        case 0:
              
          // ====do grammar-validation and schema element validation
                  
          parser.setFeature(SAXFEATURE_VALIDATION_, true);
          parser.setFeature(FEATURE_SCHEMA_VALIDATION_, true);

          break;

        case 1:
               
          // ====no validation
                  
          parser.setFeature(SAXFEATURE_VALIDATION_, false);

          break;

        case 2:

          // ====do dynamic validation

          parser.setFeature(FEATURE_DYNAMIC_VALIDATION_, true);

          break;

        default:

          // ====shouldn't happen (exception has been raised before)

          throw new IXSILRuntimeException("IXSILRuntime.01");
      }

      // ====set initial features

      parser.setFeature(FEATURE_CONTINUE_AFTER_FATALERROR_, true);
      // Because continue-after-fatal-error is on, stopping is left to DOMUtilsSAXErrorHandler,
      // which rethrows according to the init properties.
      parser.setErrorHandler(new DOMUtilsSAXErrorHandler());
      parser.setFeature(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, true);
      parser.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
      parser.setFeature(FEATURE_CREATE_ENTITY_REF_NODES_, false);
      parser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);
      // External general and parameter entities are not loaded, so the parse does not pull entity
      // content from outside the stream.
      parser.setFeature(SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_, false);
      parser.setFeature(SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_, false);
          
      if (noNamespaceSchemaLocations != null)
      {
        parser.setProperty(
          PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_,
          noNamespaceSchemaLocations);
      }
    
      if (schemaLocations != null)
      {
        parser.setProperty(
          PROPERTY_EXTERNAL_SCHEMALOCATION_,
          schemaLocations);
      }
              
      InputSource inputSource = new InputSource(XMLInstanceStream);
              
      if (docSystemID != null)
      {
        inputSource.setSystemId(docSystemID.toString());
      }

      parser.parse(inputSource);

      return parser.getDocument();
    }
    catch (Exception e)
    {
      throw new DOMUtilsException("DOMUtils.01", e);
    }
  }       

  /**
   * Returns the instance-th (counting from 1) direct child element whose namespace and local name
   * match, as judged by checkExpandedElementName; only immediate children are examined. Example:
   * with three matching children and instance 2, the loop stops at the second match. With one
   * match and instance 2, count ends at 1 and the method returns null.
   */
  public Element getChildElementByTagNameNS(Element parent, 
    String namespaceURI, String localName, int instance)
  {
    Utils.checkArgForNull(parent, "parent");
    Utils.checkArgForNull(localName, "localName");
    Utils.checkArgForCondition("instance", instance < 1);

    int count = 0;
    
    Element elem = null;
    
    NodeList childNodes = parent.getChildNodes();
      
    for (int i = 0; i < childNodes.getLength(); i++)
    {
      Node childNode = childNodes.item(i);
      
      if (childNode.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      
      if (checkExpandedElementName((Element) childNode, namespaceURI, localName))
      {
        elem = (Element) childNode;
        
        count++;
        
        if (count == instance)
        {
          break;
        }
      }
    }
    
    // When there are fewer matches than instance, elem still holds the last match, so this check
    // is what turns that case into null.
    if (count < instance)
    {
      return null;
    }
    
    return elem;
  }
 
  /**
   * Joins the values of the element's direct Text children in document order. Comments, child
   * elements and CDATA sections have other node types and are skipped. For <a>x<b>y</b>z</a> the
   * result is "xz".
   */
  public String getCharacterData(Element parent)
  {
    Utils.checkArgForNull(parent, "parent");

    StringBuffer buffer = new StringBuffer();
      
    NodeList childNodes = parent.getChildNodes();
      
    for (int i = 0; i < childNodes.getLength(); i++)
    {
      if (childNodes.item(i).getNodeType() != Node.TEXT_NODE)
      {
        continue;
      }
        
      Text child = (Text) childNodes.item(i);

      if (child.getNodeValue() != null)
      {
        buffer.append(child.getNodeValue());
      }
    }
 
    // No text, or only empty text nodes, gives null rather than an empty string.
    if (buffer.length() == 0)
    {
      return null;
    }
 
    return buffer.toString();
  }

  /**
   * Matches the local name first, then the namespace; a null namespaceURI matches only elements
   * with no resolvable namespace. Elements created without namespace support have a null local
   * name, so they never match.
   */
  public boolean checkExpandedElementName(Element element,
    String namespaceURI, String localName)
  {
    Utils.checkArgForNull(element, "element");
    Utils.checkArgForNull(localName, "localName");

    // getNamespaceOfElement supplies the namespace, scanning xmlns declarations when the DOM holds
    // no namespace URI for the element.
    String elementNamespaceURI = getNamespaceOfElement(element);

    if (!localName.equals(element.getLocalName()))
    {
      return false;
    }

    if (namespaceURI == null)
    {
      if (elementNamespaceURI == null)
      {
        return true;
      }

      return false;
    }
    else
    {
      return namespaceURI.equals(elementNamespaceURI);
    }
  }

  /**
   * Creates, updates or removes a namespaced attribute. A null value removes an existing attribute
   * and otherwise does nothing. namespacePrefix must be empty or end with a colon, because it is
   * put in front of the name as it stands: "ds:" with "Id" gives the qualified name "ds:Id". An
   * existing attribute keeps its old prefix when only its value changes.
   */
  public void setAttribute(Element element, String namespaceURI, 
    String namespacePrefix, String localName, String value)
  {
    Utils.checkArgForNull(element, "element");
    Utils.checkArgForNull(namespacePrefix, "namespacePrefix");

    Utils.checkArgForCondition("namespacePrefix", 
      namespacePrefix.length() > 0 && !namespacePrefix.endsWith(":"));  

    Utils.checkArgForNull(localName, "localName");
    
    Attr attribute = element.getAttributeNodeNS(namespaceURI, localName);

    if (attribute == null)
    {
      if (value != null)
      {
        attribute = element.getOwnerDocument().createAttributeNS(namespaceURI,
          namespacePrefix + localName);

        element.setAttributeNodeNS(attribute);

        attribute.setValue(value);
      }
    }
    else
    {
      if (value == null)
      {
        element.removeAttributeNode(attribute);
      }
      else
      {
        attribute.setValue(value);
      }
    }
  }

  /**
   * The result shares the list rather than copying it. A null list gives an empty NodeList.
   */
  public NodeList listToNodeList(List list)
  {
    return (NodeList) new NodeListImpl(list);
  }
   
  /**
   * Binds idValue to candidate in the Xerces ID table, so lookups by ID find the element. The
   * element must belong to owningDoc, and owningDoc must be a DocumentImpl. An ID that is already
   * bound is left unchanged, so the first registration wins and a later element with the same
   * value is not registered.
   */
  public void registerID(Document owningDoc, Element candidate, String idValue)
    throws DOMUtilsException
  {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(candidate, "candidate");
    Utils.checkArgForNull(idValue, "idValue");
    
    if (candidate.getOwnerDocument() != owningDoc)
    {
       throw new DOMUtilsException("DOMUtils.06");
    }
    
    if (!(owningDoc instanceof org.apache.xerces.dom.DocumentImpl))
    {
      throw new DOMUtilsException("DOMUtils.07");
    }
      
    org.apache.xerces.dom.DocumentImpl document = 
      (org.apache.xerces.dom.DocumentImpl) owningDoc;
    
    if (document.getIdentifier(idValue) != null)
    {
      return;  // ==> already registered
    }
    
    document.putIdentifier(idValue, candidate);
  }

  /**
   * Removes the binding for idValue when one exists; an unbound value is a no-op, not an error.
   */
  public void unregisterID(Document owningDoc, String idValue)
    throws DOMUtilsException
  {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(idValue, "idValue");

    if (!(owningDoc instanceof org.apache.xerces.dom.DocumentImpl))
    {
      throw new DOMUtilsException("DOMUtils.07");
    }
      
    org.apache.xerces.dom.DocumentImpl document =
      (org.apache.xerces.dom.DocumentImpl) owningDoc;
    
    if (document.getIdentifier(idValue) == null)
    {
      return;  // ==> already unregistered
    }

    document.removeIdentifier(idValue);
  }

  /**
   * Resolves an element's namespace. A namespace URI already set in the DOM wins. Otherwise the
   * method walks up from the element through its element ancestors, checking xmlns attributes when
   * the element has no prefix, or xmlns:prefix when it has one. The nearest declaration wins, and
   * reaching a non-element node without a match gives null.
   */
  protected String getNamespaceOfElement(Element elem)
  {
    Utils.checkArgForNull(elem, "element");
    
    String namespace = elem.getNamespaceURI();

    if (namespace != null)
    {
      return namespace;
    }

    String namespacePrefix = elem.getPrefix();
    
    boolean hasPrefix = namespacePrefix != null;

    //====search in node and its parents

    Node node = elem;

    while (node != null && node.getNodeType() == Node.ELEMENT_NODE)
    {
      //====search in node's attributes

      NamedNodeMap attrs = ((Element)node).getAttributes();

      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr attr = (Attr)attrs.item(i);
        String qualifiedName = attr.getNodeName();

        if (!hasPrefix)
        {
          //====default namespace defined

          if (qualifiedName.toLowerCase().equals("xmlns"))
          {
            String tmpNamespace = attr.getValue();

            // An empty xmlns value undeclares the default namespace, so the search ends with null
            // instead of climbing further.
            if ("".equals(tmpNamespace))
            {
              //====undefined default namespace

              return null;
            }
            else
            {
              //====defined default namespace

              return tmpNamespace;
            }
          }
        }
        else
        {
          //====namespace definition given

          if (qualifiedName.toLowerCase().startsWith("xmlns:"))
          {  
            qualifiedName = qualifiedName.substring(6);  // ==> 6 = "xmlns:".length();

            if (qualifiedName.equals(namespacePrefix))
	    {
              //====namespace definition found

              return attr.getValue();
            }
          }
        }
      }

      node = node.getParentNode();
    }

    return null;
  }
}
