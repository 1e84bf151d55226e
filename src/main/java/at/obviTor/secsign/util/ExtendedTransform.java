package at.obviTor.secsign.util;

/*
Interface for classes implementing XML digital signatures.
getTransformedData must return the data as manipulated, e.g. by an XSLT
transformation, during the signature or verification process.
*/
public interface ExtendedTransform {
  /**
   * Returns the bytes the transform produced, not the data it received.
   */
  public byte[] getTransformedData();

}
