package at.obviTor.infobox;

/**
 * A simple interface with resolve methods that return the referenced key.
 *
 */
public interface PublicKeyResolver {

  /**
   * Resolves the key that corresponds to the given certificateNumber.
   *
   * @param certificateNumber needed for which key to fetch back
   * @return PublicKey the parsed PublicKey
   * @exception java.lang.Exception on any Error fetching back the key
   */
  public PublicKey resolve(int certificateNumber) throws java.lang.Exception;

  /**
   * Resolves the key that corresponds to the given URI.
   *
   * @param uri the URI to resolve
   * @return PublicKey the parsed PublicKey
   * @exception java.lang.Exception on any Error fetching back the key
   */
  public PublicKey resolve(String uri) throws java.lang.Exception;
}
