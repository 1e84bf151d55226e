package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TransformInstruction represents the base class for any concrete implementation of Reference or Manifest.
 */
public abstract class TransformInstruction { 
  
  //*******************************************************************************************
  // Public Fields
  //*******************************************************************************************
  /**
   * This boolean value defines the data type of the byte stream that explicity may be 
   * registered by calling setExplicitData(). If the value FALSE is specified then the byte stream is
   * the input for the first transform of the transform chain.
   */
  public final static boolean EXPLICITDATATYPE_RAW_ = false;
  /**
   * This boolean value defines the data type of the byte stream that explicity may be 
   * registered by calling setExplicitData(). If the value TRUE is specified then the byte stream has to represent
   * data after having processed all transforms (outcome of the transform chain is equal to the input for the 
   * digest calculation process).
   */
  public final static boolean EXPLICITDATATYPE_RESULT_ = !EXPLICITDATATYPE_RAW_;

  
  //*******************************************************************************************
  // Protected Member Fields
  //*******************************************************************************************
  /**
   * The Reference / Manifest / .. element that supports this object.
   */
  protected Element transInstrDOMElem_;
  /**
   * The URI attribute object as specified in the URI attribute of the TransformInstruction object.
   */
  protected Attr uriAttr_;
  /**
   * The Type attribute object as specified in the Type attribute of the TransformInstruction object.
   */
  protected Attr typeAttr_;
  /**
   * Helper object that encapsulates parameters to the internal and external uri resolver implementation.
   */
  protected URIResolverParameters uriResolverParameters_;
  /**
   * The algorithm factory object used to instantiate algorithm objects.
   */
  protected AlgorithmFactory algorithmFactory_;
  /**
   * The list of Transform objects that are executed prior to the digest caculation process. 
   */
  protected List transforms_;
  /**
   * The data produced by applying the transformation chain until the last transform that has 
   * been applied. If this field is equal to null then the object doesn't have any cached data of
   * the transform outcome. A value different to null means that there is a stream or node set 
   * stored that can be used as input for the next Transform element
   * that has to be applied or for the digest calculation.
   */
  protected java.lang.Object cachedTransformInput_;
  /**
   * Number of transforms already applied to the cached data, or -1 if no data has been resolved yet.
   */
  protected int posOfLastInvokedTransform_;
  /**
   * Flag that is set TRUE if the canonical XML transform (that must always been the last transform) has already
   * been applied to the final node set resulting from processing the transform chain.
   */
  protected boolean finalC14NApplied_;
	

	
  //*******************************************************************************************
  // Constructors
  //*******************************************************************************************
  /**
   * Constructor normally called by subclasses.
   *
   * @param element
   *         A XML DOM representation of the Reference or Object instance.
   * @param uriResParam
   *         Helper object that encapsulates parameters to the internal and external uri resolver implementation.
   * @param useCase
   *         Propagates whether this instance is created in context with the sign (TRUE) or verify use case.
   */
  protected TransformInstruction(Element element, URIResolverParameters uriResParam, boolean useCase)
    throws TransformInstructionException {
    this.uriResolverParameters_ = uriResParam;
    
    // TRUE (sign) starts with an empty chain. FALSE reads the URI, Type and Transform children
    // from the existing element.
    if (useCase) {
      signingInit(element);
    } else {
      verifyingInit(element);
    }
  }

  /**
   * Initializes this TransformInstruction in sign mode.
   *
   * @param element
   *         Reference or Manifest element that is represented by this object.
   */
  protected void signingInit(Element element) {
    transInstrDOMElem_ = element;
    uriAttr_ = null;
    typeAttr_ = null;
    algorithmFactory_ = null;
    transforms_ = new ArrayList();
    cachedTransformInput_ = null;
    // -1 marks that no data has been resolved or registered yet.
    posOfLastInvokedTransform_ = -1;
    finalC14NApplied_ = false;
  }
  
  /**
   * Initializes this TransformInstruction in verify mode.
   *
   * @param element
   *         Reference or Manifest element from which Transform elements are extracted.
   */
  protected void verifyingInit(Element element) throws TransformInstructionException {
    try {
      transInstrDOMElem_ = element;
      Element transformsEl = null;
      Element transformEl = null;
      uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
           "URI");   
      typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
          "Type");      
      algorithmFactory_ = AlgorithmFactory.createFactory();
      transforms_ = new ArrayList();
  
      // search for Transforms child element
      transformsEl = (Element) DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
         "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);

      // iterate over Transform child elements and instantiate algorithm objects.
      if (transformsEl != null) {
        // The child lookup index is 1-based. Transforms are collected in document order until the
        // first index with no Transform element.
        int transformCounter = 1;
        do {
          transformEl = (Element) DOMUtils.getChildElementByTagNameNS(transformsEl,
              "http://www.w3.org/2000/09/xmldsig#", "Transform", transformCounter);
          if (transformEl != null) {
            String transformAlg = transformEl.getAttributeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
            // An unknown algorithm or bad parameters abort the whole initialization and are
            // wrapped as TransformInstruction.01.
            Algorithm transform = algorithmFactory_.createTransform(new URI(transformAlg));
            transform.setParameters(transformEl);
            transforms_.add(transform);
            transformCounter++;
          }
        } while (transformEl != null);
      }
      cachedTransformInput_ = null;
      posOfLastInvokedTransform_ = -1;
      finalC14NApplied_ = false;
    } catch(Exception e) {
      throw new TransformInstructionException("TransformInstruction.01", e);
    }
  }
  

  //*******************************************************************************************
  // Public Methods
  //*******************************************************************************************
  /**
   * Sets the URI of this TransformInstruction.  If you set the URI equal to null then
   * the DOM element of the TransformInstruction will represent no URI attribute.
   * <br> <br>
   * Please note that the URI of the TransformInstruction doesn't resolve to a byte stream
   * when registering the URI. The associated data is resolved when the method processTransforms() 
   * is called.
   *
   * @param uri
   *
   */
  public void setURI(URI uri) {
    String uriTmp = (uri == null) ? null : uri.toString();
    DOMUtils.setAttribute(transInstrDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "URI", uriTmp);    
    uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "URI");
  }
  
  /** 
   * Returns the value of the URI attribute.  
   * Remark: If the payload is given explicitly, it may be that the TransformInstruction
   *         instance has no valid URI attribute.
   *
   * @return
   *         The URI value or null if the TransformInstruction instance has no source reference.
   */ 
  public String getURI() {    
    return (uriAttr_ == null) ? null : uriAttr_.getValue();
  }
  
  /**
   * Sets the type of the respective TransformInstruction object. If you set the type equal to null then
   * the DOM element of the TransformInstruction will represent no type attribute.
   * 
   * @param type
   */
  public void setType(URI type) {
    String typeTmp = (type == null) ? null : type.toString();
    DOMUtils.setAttribute(transInstrDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Type", typeTmp);    
    typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Type");
  }
  
  /**
   * Returns the value of the type attribute. 
   *
   * @return
   *         The type of the respective TransformInstruction object.
   */
  public String getType() {   
    return (typeAttr_ == null) ? null : typeAttr_.getValue();
  }

  /**
   * Inserts a new Transform object into the transform chain.
   *
   * @param transform
   *         Transform that is to be inserted in the transform chain.
   * @param pos
   *         Position where the transform is to be inserted.
   * @exception ReferenceException
   *         Signals that the transform could not be inserted.
   */
  public void insertTransformAt(Transform transform, int pos)
    throws ReferenceException {
    Utils.checkArgForNull(transform, "transform");
    // pos may equal the current size, which appends. With 2 transforms, positions 0 to 2 are
    // accepted.
    Utils.checkArgForCondition("position", (pos < 0) || ( pos > transforms_.size()));

    // The size is taken before the add, so pos below it means an existing Transform element
    // follows. Its DOM index is pos + 1 because the child lookup counts from 1.
    int numberOfTransforms = transforms_.size();
    try {
      transforms_.add(pos, transform);
      Element transformsElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
          "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
      if (transformsElem == null) {
        transformsElem = createAndInsertTransforms();
      }
      
      if (pos < numberOfTransforms) {
        Element refElem = DOMUtils.getChildElementByTagNameNS(transformsElem, 
            "http://www.w3.org/2000/09/xmldsig#", "Transform", pos + 1);
        // The DOM Transform elements are kept in the same order as the transforms list.
        transformsElem.insertBefore(transform.toElement(transInstrDOMElem_.getOwnerDocument()), refElem);
      } else {
        transformsElem.appendChild(transform.toElement(transInstrDOMElem_.getOwnerDocument()));
      }
    } catch(Exception e) {
      throw new ReferenceException("TransformInstruction.02", e); 
    }
  }

  /**
   * Inserts a Transforms element at the correct position within the transform instruction DOM tree,
   * i.e. before the DigestMethod or DigestValue element (whichever is found first), or at the end.
   *
   * @return
   *         The Transforms element.
   */
  protected Element createAndInsertTransforms() {
    Element transformsElem = transInstrDOMElem_.getOwnerDocument().createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
          "Transforms");
    // A new Transforms element goes before DigestMethod, or before DigestValue if there is no
    // DigestMethod, and is appended only when neither exists.
    Element refElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_, 
    "http://www.w3.org/2000/09/xmldsig#", "DigestMethod", 1);
    if (refElem == null) {
      refElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_, 
          "http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
    }
    if (refElem == null) {
      transInstrDOMElem_.appendChild(transformsElem);
    } else {
      transInstrDOMElem_.insertBefore(transformsElem, refElem);
    }
    return transformsElem;    
  }
  
  /**
   * Returns the number of Transform instructions that should be executed.
   *
   * @return
   *         The number of Transform elements.
   */
  public int getTransformsNumber() {
    return transforms_.size();
  } 

  /**
   * Removes a Transform instruction at the specified position from the chain.
   *
   * @param pos
   *         The position of the instruction that is to be removed. The first instruction has position 0.
   */
  public void removeTransformAt(int pos) {
    Utils.checkArgForCondition("position", (pos < 0) || (pos >= transforms_.size()));
    // This is the count left after removal. When it reaches 0 the whole Transforms element is
    // removed, not left empty.
    int numberOfTransforms = transforms_.size() - 1;
    transforms_.remove(pos);
    Element transformsElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
        "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
    if (numberOfTransforms == 0) {
      transInstrDOMElem_.removeChild(transformsElem);
    } else {
      Element transformElem = DOMUtils.getChildElementByTagNameNS(transformsElem, "http://www.w3.org/2000/09/xmldsig#",
          "Transform", pos + 1);
      transformsElem.removeChild(transformElem);
    }
  }
  
  /**
   * Returns an array with all Transform instructions that are currently used at the transform instruction.
   *
   * @return
   *         An array containing the Transform instructions used at the respective TransformInstruction object,
   *         or null if there are none.
   */
  public Transform[] getTransforms() {
    // Returns null, not an empty array, when no transform is registered.
    if (transforms_.size() == 0) {
      return null;
    }
    Transform[] transformsArray = new Transform[transforms_.size()];
    for (int i = 0; i < transforms_.size(); i++) {
      transformsArray[i] = (Transform) transforms_.get(i);
    }
    return transformsArray;
  }

  /**
   * Registers explicit data that is used instead of resolving the URI of the TransformInstruction.
   * 
   * @param explicitData
   *         The non null explicit data.
   * @param dataIsTransformResult
   *         (1) {@link iaik.ixsil.core.TransformInstruction#EXPLICITDATATYPE_RAW_}:
   *             all transforms of the chain will be applied to the explicit data.
   *         <br>
   *         (2) {@link iaik.ixsil.core.TransformInstruction#EXPLICITDATATYPE_RESULT_}:
   *             the explicit data represents the outcome of the whole transform chain.
   */
  public void setExplicitData(InputStream explicitData, boolean dataIsTransformResult) {
    Utils.checkArgForNull(explicitData, "explicitData");
    cachedTransformInput_ = explicitData;
    // RAW sets the position to 0, as if the URI had just been resolved. RESULT sets it to the
    // chain length, so processTransforms applies no transform. Either way the position is no
    // longer negative, so the URI is never resolved while this data is cached.
    posOfLastInvokedTransform_ = (!dataIsTransformResult) ? 0 : transforms_.size();
    
  }
  
  /**
   * Returns the cached data as byte stream if no transform has been applied yet
   * (for {@link #EXPLICITDATATYPE_RAW_}) or all transforms have been applied
   * (for {@link #EXPLICITDATATYPE_RESULT_}).
   *
   * @param dataIsTransformResult
   *         {@link iaik.ixsil.core.TransformInstruction#EXPLICITDATATYPE_RAW_} or
   *         {@link iaik.ixsil.core.TransformInstruction#EXPLICITDATATYPE_RESULT_}.
   * @return
   *         The cached byte stream, or null if the processing state doesn't match or the cached
   *         data is not a byte stream.
   */
  public InputStream getExplicitData(boolean dataIsTransformResult) {
    InputStream is = null;
    // The stream is returned only when the position matches the requested kind. With 3 transforms,
    // RAW needs position 0 and RESULT needs position 3; a node set in the cache always yields
    // null.
    if (((!dataIsTransformResult) &&(posOfLastInvokedTransform_ != 0))
           || ((dataIsTransformResult) && (posOfLastInvokedTransform_ != transforms_.size()))) {
        is =null;
    } else {

      if (cachedTransformInput_ instanceof InputStream) {
        is = (InputStream) cachedTransformInput_;
      } else is = null;
    }
    return is;
  }

  /**
   * Processes the transform chain registered at the TransformInstruction. The URI is resolved if no
   * data is cached yet; afterwards the transforms following the last applied one are applied up to
   * and including the transform at position <i>positionOfLastIncludedTransform</i>. If fewer
   * transforms are requested than already applied, the cached data is discarded and processing
   * starts all over again.
   *
   * @param positionOfLastIncludedTransform
   *         The number of transforms to be applied. If the parameter value is specified to be 
   *         greater than the number of registered transformations an exception is thrown.
   * @param finalC14n
   *         If the parameter value is equal to TRUE and all transforms have been applied, a resulting
   *         node set is canonicalized and the result is cached.
   * @param toInputStream
   *         If TRUE and the result is a byte stream, a copy of the cached stream is returned.
   * @return
   *         The byte stream or node set produced by applying the transformation chain.
   * @exception TransformInstructionException
   *         Signals that no URI and no explicit data is present, or that a failure has occured while 
   *         processing the transforms specified for the TransformInstruction.
   */
  protected java.lang.Object processTransforms(int positionOfLastIncludedTransform, boolean finalC14n, 
    boolean toInputStream) throws TransformInstructionException {
    java.lang.Object result = null;
    
    // The requested count may equal the chain length but not exceed it.
    Utils.checkArgForCondition("positionOfLastIncludedTransform", 
        positionOfLastIncludedTransform > transforms_.size());
    
    // Without a URI attribute and without cached or explicit data, there is nothing to resolve.
    if (uriAttr_ == null && posOfLastInvokedTransform_ < 0) {
      throw new TransformInstructionException("TransformInstruction.03");
    }
    
    // The cache can only move forward. Asking for fewer transforms than already applied, or for
    // the same count without c14n after c14n was applied, drops the cache and restarts from URI
    // resolution. For example, with 3 applied, a request for 2 resolves the URI again and applies
    // transforms 1 and 2.
    if (positionOfLastIncludedTransform < posOfLastInvokedTransform_ || 
        (positionOfLastIncludedTransform == posOfLastInvokedTransform_ && finalC14NApplied_ && !finalC14n)) {
      cachedTransformInput_ = null;
      posOfLastInvokedTransform_ = -1;
      finalC14NApplied_ = false;
    }
    
    try {
      URI baseUri = uriAttr_ != null ? new URI(uriAttr_.getValue()) : null;
      
      // if reference URI is not null and not a reference (has scheme) 
      // just absolutize it and use it as base URI 
      if (baseUri == null || baseUri.isEmpty() || baseUri.isReference()) {
        baseUri = null;
      } else {
        baseUri = URI.absolutizeURI(uriResolverParameters_.baseURI_, baseUri);
      }
      
      // reference URI resolving only at first run of processTransforms
      if (posOfLastInvokedTransform_ < 0) {
        URI uri = new URI(uriAttr_.getValue());
        
        // context node list for the internal resolver
        List dsigURIAttrs = new ArrayList();
        dsigURIAttrs.add(uriAttr_);
        
       
        Date transformStartTime = new Date();
        //resolve uri
        if (uri.isEmpty() || uri.isReference()) {
          // 1.Case: internal reference or reference to whole document
          cachedTransformInput_ = uriResolverParameters_.internalRefResolver_.resolve(uri,
            transInstrDOMElem_.getOwnerDocument(), DOMUtils.listToNodeList(dsigURIAttrs));
        } else {
          //2.Case: external reference
          cachedTransformInput_ = uriResolverParameters_.externalRefResolver_.resolve(uri);
        }
        Date transformEndTime = new Date();
        // Resolved data counts as input with no transform applied.
        posOfLastInvokedTransform_ = 0;
        
        if (IXSILInit.getPrintDebugLog()) {        
          DecimalFormat decFormat = new DecimalFormat("00000");
	  String strDiffTime = decFormat.format(
	    transformEndTime.getTime() - transformStartTime.getTime());
          
          IXSILInit.getDebugLogPrintStream().print("-------------------- Result of URI resolving: ");
	  IXSILInit.getDebugLogPrintStream().print("Start of output ");
	  IXSILInit.getDebugLogPrintStream().println("------------------");
	  if (cachedTransformInput_ instanceof InputStream) {
            // Reading the stream for the log consumes it, so the cache is replaced by a fresh
            // stream over the same bytes; otherwise the first transform would get an exhausted
            // stream.
            byte[] buffer = Utils.readFromInputStream((InputStream) cachedTransformInput_);
	    IXSILInit.getDebugLogPrintStream().println(new String(buffer));
	    cachedTransformInput_ = new ByteArrayInputStream(buffer);
	  } else {
	    IXSILInit.getDebugLogPrintStream().println("  Result is a XPath node set");
	    IXSILInit.getDebugLogPrintStream().println("  No. of nodes: " 
              + (((NodeList) cachedTransformInput_).getLength()));
          }
	  IXSILInit.getDebugLogPrintStream().print("---------- Result of URI resolving: ");
	  IXSILInit.getDebugLogPrintStream().print("End of output ");
	  IXSILInit.getDebugLogPrintStream().println("(Duration = " + strDiffTime 
            + "ms) ---------");
	}
      }

      // apply all transforms of the transform chain
      for (int i = posOfLastInvokedTransform_; i < positionOfLastIncludedTransform; i++) {
        if (cachedTransformInput_ instanceof InputStream) {
          ((Transform) transforms_.get(i)).setInput((InputStream) cachedTransformInput_, baseUri);
        } else {
          ((Transform) transforms_.get(i)).setInput((NodeList) cachedTransformInput_, baseUri);
        }
        
        Date transformStartTime = new Date();
        cachedTransformInput_ = ((Transform) transforms_.get(i)).transform();
        Date transformEndTime = new Date();
        
        if (IXSILInit.getPrintDebugLog()) {
          DecimalFormat decFormat = new DecimalFormat("00000");
	  String strDiffTime = decFormat.format(
            transformEndTime.getTime() - transformStartTime.getTime());
	  DecimalFormat decFormatPos = new DecimalFormat("000");
	  // The log shows 1-based transform numbers.
	  String strTransformPos = decFormatPos.format(i+1);
	  IXSILInit.getDebugLogPrintStream().print("------------------------ " 
            + strTransformPos + ". Transform: ");
	  IXSILInit.getDebugLogPrintStream().println("Start of output -----------------------");
	  if (cachedTransformInput_ instanceof InputStream) {
            byte buffer[] = Utils.readFromInputStream((InputStream) cachedTransformInput_);
	    IXSILInit.getDebugLogPrintStream().println(new String(buffer));
	    cachedTransformInput_ = new ByteArrayInputStream(buffer);
	  } else {
	    IXSILInit.getDebugLogPrintStream().println("  Result is a XPath node set");
	    IXSILInit.getDebugLogPrintStream().println("  No. of nodes: " 
              + (((NodeList) cachedTransformInput_).getLength()));
          }
	  IXSILInit.getDebugLogPrintStream().print("--------------- " 
            + strTransformPos + ". Transform: ");
	  IXSILInit.getDebugLogPrintStream().print("End of output ");
	  IXSILInit.getDebugLogPrintStream().println("(Duration = " + strDiffTime 
            + "ms) -------------");
	}
      }
      posOfLastInvokedTransform_ = positionOfLastIncludedTransform;
      
      // finalize chain by applying c14n if it has not been done yet
      if (posOfLastInvokedTransform_ == transforms_.size() 
          && !finalC14NApplied_ && finalC14n 
          && cachedTransformInput_ instanceof NodeList) {
        
        Transform transform = new TransformImplCanonicalXML();
        transform.setInput((NodeList) cachedTransformInput_, baseUri);
        Date transformStartTime = new Date();
        cachedTransformInput_ = transform.transform();
        Date transformEndTime = new Date();
        finalC14NApplied_ = true;
        
        if (IXSILInit.getPrintDebugLog()) {
	  DecimalFormat decFormat = new DecimalFormat("00000");
          String strDiffTime = decFormat.format(
            transformEndTime.getTime() - transformStartTime.getTime());
	  IXSILInit.getDebugLogPrintStream().print("--------------------- Final C14n Transform: ");
	  IXSILInit.getDebugLogPrintStream().print("Start of output ");
	  IXSILInit.getDebugLogPrintStream().println("--------------------");
	  byte[] buffer = Utils.readFromInputStream((InputStream) cachedTransformInput_);
	  IXSILInit.getDebugLogPrintStream().println(new String(buffer));
	  cachedTransformInput_ = new ByteArrayInputStream(buffer);
	  IXSILInit.getDebugLogPrintStream().print("------------ Final C14n Transform: ");
	  IXSILInit.getDebugLogPrintStream().print("End of output ");
	  IXSILInit.getDebugLogPrintStream().println("(Duration = " + strDiffTime + "ms) ----------");
	}
      }
      
      // create result copy
      if (toInputStream) {
        // The caller gets its own stream over the buffered bytes, and the cache is refilled with
        // another, so reading the result does not consume the cached data. A node set is returned
        // shared, not copied.
        if (cachedTransformInput_ instanceof InputStream) {
          byte[] buffer = Utils.readFromInputStream((InputStream) cachedTransformInput_);
          cachedTransformInput_ = new ByteArrayInputStream(buffer);
          result = new ByteArrayInputStream(buffer);    
        } else {
          result = cachedTransformInput_;
        }
      } else {
        result = cachedTransformInput_;
      }
    } catch(Exception e) {
      // Resolver and transform failures alike are wrapped as TransformInstruction.04.
      throw new TransformInstructionException("TransformInstruction.04", e);
    }
    return result;
  }

  	
}
