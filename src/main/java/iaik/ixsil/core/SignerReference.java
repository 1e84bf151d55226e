package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

/**
 * The interface SignerReference defines methods and constants that have to be provided by a
 * Reference in order to support the sign process.
 */
public interface SignerReference {

  /**
   * This boolean value defines the data type of the byte stream that explicity may be 
   * registered by calling setExplicitData(). If the value FALSE is specified then the 
   * byte stream is the input for the first transformation of the transform chain 
   * specified for the Reference.
   */
  public final static boolean EXPLICITDATATYPE_RAW_ = false;

  /**
   * This boolean value defines the data type of the byte stream that explicity may be 
   * registered by calling setExplicitData(). If the value TRUE is specified then the 
   * byte stream has to represent data after having processed the transform chain 
   * specified for the reference (outcome of the transform chain is the input for the 
   * digest calculation process).
   */
  public final static boolean EXPLICITDATATYPE_DIGESTINPUT_ = !EXPLICITDATATYPE_RAW_;
	
  
  //**************************************************************************************
  // Interface Methods 
  //**************************************************************************************
  /**
   * Sets the Id attribute of the Reference element.
   * 
   * @param id
   *            ID of the Reference. If the parameter value is equal to null then its corresponding 
   *            DOM element will have no attributes and the attribute will also not
   *            be inserted to the DOM tree.
   */
  void setId(String id);
  
  /**
   * Returns the Id attribute of the Reference.
   *
   * @return
   *         The Id of the Reference.
   */
  String getId();
  
  /**
   * Sets the URI attribute of the Reference.
   * 
   * If the parameter value is equal to null then its corresponding 
   * DOM element will have no attributes and the attribute will also not
   * be inserted to the DOM tree.
   * 
   * Please note that the URI of the Reference doesn't resolve to a byte stream
   * when registering the URI. The associated data is resolved when the method
   * processTransforms is called.
   *
   * @param uri
   *         URI to which the resource referenced by this Reference object.
   */
  void setURI(URI uri);
  
  /**
   * Returns the URI to which the resource of this Reference object is referenced.
   *
   * @return
   *         The URI content or null if no URI has been specified yet.
   */ 
  String getURI();
  
  /**
   * Sets the Type attribute of the Reference element.
   *
   * @param uri
   *         Type attribute of the Reference. If the parameter value is equal to null then its corresponding 
   *         DOM element will have no attributes and the attribute will also not
   *         be inserted to the DOM tree.
   */
  void setType(URI uri);

  /**
   * Returns the Type attribute of the Reference.
   *
   * @return
   *         The Type of the Reference.
   */
  String getType();
  
  /**
   * Sets the digest algorithm that is applied to the data as specified by
   * the URI attribute and the transform chain.
   *
   * @param digestAlg
   *         DigestAlgorithm element used to specify the appropriate algorithm.
   * @exception ReferenceException
   *         Signals that the digest algorithm could not be set.
   */
  void setDigestAlgorithm(DigestAlgorithm digestAlg)
    throws ReferenceException;

  /**
   * Returns the DigestAlgorithm used to calculate the DigestValue. 
   *
   * @return
   *         The DigestAlgorithm of null if no digest algorithm has been specified.
   */
  DigestAlgorithm getDigestAlgorithm();
  
  /**
   * Inserts a new Transform object into the transform chain.
   *
   * @param transform
   *         Transform that is to be inserted in the transform chain.
   * @param pos
   *         Position where the transform is to be inserted.
   * @exception ReferenceException.
   *         Signals that a failure occurred during sign mode processing.
   */   
  void  insertTransformAt(Transform transform, int pos) throws ReferenceException;

  /**
   * Returns the number of Transform instructions that should be executed.
   *
   * @return
   *         The number of Transform elements.
   */
  int getTransformsNumber(); 

  /**
   * Removes a Transform instruction at the specified position from the chain.
   *
   * @param pos
   *         The position of the instruction that is to be removed. The first instruction has position 0.
   * @exception ReferenceException
   *         Signals that the position is greater than the number of available Transform instructions or
   *         less than zero, or that a failure occured during sign mode processing.
   */
  void removeTransformAt(int pos) throws ReferenceException; 
  
  /**
   * Returns an array with all Transform instructions that are currently registered at the reference.
   *
   * @return
   *         An array containing the Transform instructions registered at the reference.
   */
  Transform[] getTransforms();

  /**
   * Registers explicit data that is used instead of resolving the URI of the reference.
   * Please note that it is the responsibility of the programmer to provide a byte 
   * stream that can be correctly processed by the transformations declared
   * at the reference.
   * 
   * @param data
   *         The non null explicit input.
   * @param type
   *         The type of the specified input data. Valid values are:
   *         (1) EXPLICITDATATYPE_RAW_ defined in interface SignerReference.
   *         (2) EXPLICITDATATYPE_DIGESTINPUT_ defined in interface SignerReference.
   */
  void setExplicitData(InputStream data, boolean type);
  
  /**
   * Returns the cached data as byte stream if its processing state matches the specified type,
   * i.e. no transform has been applied yet for EXPLICITDATATYPE_RAW_, or all transforms have been
   * applied for EXPLICITDATATYPE_DIGESTINPUT_.
   *
   * @param type
   *         The type of the requested data. Valid values are:
   *         (1) EXPLICITDATATYPE_RAW_ defined in interface SignerReference.
   *         (2) EXPLICITDATATYPE_DIGESTINPUT_ defined in interface SignerReference.
   * @return
   *         The cached byte stream or null if the processing state doesn't match or the
   *         cached data is not a byte stream.
   */
  InputStream getExplicitData(boolean type);

  /**
   * Processes the transform chain registered at the Reference up to and including the transform 
   * at the position specified by the parameter positionOfLastIncludedTransform.
   *
   * @param positionOfLastIncludedTransform
   *         The number of transforms to be applied. Must not be greater than the value 
   *         returned by the method getTransformsNumber().
   * @param finalC14n
   *         If the parameter value is equal to TRUE and all transforms have been applied,
   *         a resulting node set is canonicalized and the result is cached.
   * @return
   *         The byte stream or node set produced by applying the transformation chain.
   * @exception ReferenceException.
   *         Signals that a failure has occured while processing the transforms 
   *         specified for the Reference.
   */
  java.lang.Object processTransforms(int positionOfLastIncludedTransform, boolean finalC14n) 
    throws ReferenceException;
   
}
