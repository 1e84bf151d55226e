package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

/**
 *
 * This interface gives a verifier access to the signature object model
 * of a Reference.
 */
public
interface VerifierReference {
  
  
  /**
   * @see #setExplicitData(InputStream inputReference, boolean typeDigestMethodInput) 
   */
  public boolean EXPLICITDATATYPE_RAW_ = false;
  /**
   * @see #setExplicitData(InputStream inputReference, boolean typeDigestMethodInput) 
   */
  public boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;
  
  /**
   * Returns the value of the Id attribute from the Reference element.
   * Id may be <strong>null</strong>.
   *
   * @return the value of the <em>Id</em> attribute of the reference.
   */
  public String getId();
  
  /**
   * Returns the value of the URI attribute from the Reference element.
   *
   */
  public String getURI();
  
  /**
   * Returns the value of the Type attribute from the Reference element.
   * May be <strong>null</strong>.
   *
   */
  public String getType();
  
  
  /**
   * Returns the DigestMethod for this Reference.
   *
   */
  public DigestAlgorithm getDigestAlgorithm();
  
  
  /**
   * Returns the array of all Transforms object models for this Reference in
   * document order.
   * May be <strong>null</strong> if there is no Transforms element.
   *
   * @see iaik.ixsil.algorithms.Transform
   */
  public Transform[] getTransforms();
  
  
  
  /**
   * Explicitly sets the data of the referenced resource.
   * <br>
   *
   * @param inputReference The InputStream with the content.
   * @param typeDigestMethodInput {@link #EXPLICITDATATYPE_DIGESTINPUT_} if the data is the
   * digest method input, {@link #EXPLICITDATATYPE_RAW_} if it is the raw referenced data.
   */
  public void setExplicitData(InputStream inputReference, boolean typeDigestMethodInput);
  
  /**
   * Returns the explicitly set data of the given type.
   *
   * @param typeDigestMethodInput the type of the data, see {@link #setExplicitData}.
   */
  public InputStream getExplicitData(boolean typeDigestMethodInput);
  
  /**
   * Executes the transforms of this reference and returns the result.
   * 
   * @param transformEndIndex index of the transform up to which to process.
   * @param typeDigestInput flag defining whether the digest method input is requested.
   * @return the result of the transforms.
   */
  public java.lang.Object processTransforms(int transformEndIndex, boolean typeDigestInput)
  throws ReferenceException;
  
  /**
   * Verifies the digest value of this reference.
   *
   * @return <strong>true</strong> if the digest is valid.
   */
  public boolean verifyDigest() throws ReferenceException;
  
  /**
   * Returns whether this reference refers to a Manifest.
   */
  public boolean refersToManifest();
  
  /**
   * Returns whether this reference refers to an Object.
   */
  public boolean refersToObject();
  
  /**
   * Returns whether this reference refers to a SignatureProperties element.
   */
  public boolean refersToSignatureProperties();
  
  /**
   * Returns whether this reference refers to a SignatureProperty element.
   */
  public boolean refersToSignatureProperty();
  
  /**
   * Returns the Manifest this reference refers to.
   */
  public VerifierManifest dereferenceManifest() throws ReferenceException;
  
  /**
   * Returns the Object this reference refers to.
   */
  public Object dereferenceObject() throws ReferenceException;
  
  /**
   * Returns the SignatureProperties this reference refers to.
   */
  public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException;
  
  /**
   * Returns the SignatureProperty this reference refers to.
   */
  public SignatureProperty dereferenceSignatureProperty() throws ReferenceException;
  
}
