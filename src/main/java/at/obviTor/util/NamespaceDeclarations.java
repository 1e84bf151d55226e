package at.obviTor.util;

/**
 * Holds a namespace URI together with its prefix.
 *
 */
public class NamespaceDeclarations {
  /**
   * Both fields are public and stay null until assigned.
   */
  public String sPrefix;
  public String sNamespace;
}
