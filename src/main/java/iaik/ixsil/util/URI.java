package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;

/**
 * Helper class for processing of URI references. <p> String representations of escaped URIs will be created according to RFC 2396, but components of unescaped URIs will accept
 * all Unicode characters.
 */
public class URI
{
  // constants -----------------------------------------------------------------
  
  /**
   * Constant that holds the reserved URI characters.
   */
  protected static final String RESERVED_ = ";/?:@&=+$,";
  
  /**
   * Constant that holds the unreserved URI characters.
   */
  protected static final String UNRESERVED_ 
    = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()";
  
  /**
   * Constant that holds the allowed URI scheme characters.
   */
  protected static final String SCHEME_CHARS_ 
    = UNRESERVED_ + "+-.";
  
  /**
   * Constant that holds the allowed URI authority characters.
   */
  protected static final String AUTHORITY_CHARS_ 
    = UNRESERVED_ + ";:@&=+$,";
  
  /**
   * Constant that holds the allowed URI path characters.
   */
  protected static final String PATH_CHARS_ 
    = UNRESERVED_ + ";/:@&=+$,";
  
  /**
   * Constant that holds the allowed URI query characters.
   */
  protected static final String QUERY_CHARS_ 
    = UNRESERVED_ + ";/?:@&=+$,";
    
  /**
   * Constant that holds the allowed URI reference characters.
   */
  protected static final String REFERENCE_CHARS_ 
    = UNRESERVED_ + ";/?:@&=+$,";
    
  
  // instance variables --------------------------------------------------------
  
  /**
   * Member that holds the scheme of the URI.
   */
  protected String scheme_ = null;
  
  /**
   * Member that holds the authority of the URI.
   */
  protected String authority_ = null;
  
  /**
   * Member that holds the path of the URI.
   */
  protected String path_ = null;
   
  /**
   * Member that holds the query of the URI.
   */
  protected String query_ = null;
  
  /**
   * Member that holds the reference of the URI.
   */
  protected String reference_ = null;
  
  
  // class methods -------------------------------------------------------------
  
  /**
   * Method to "absolutizes" a relative URI with respect to a base URI. This method must only be called, if candidate URI is relative with respect to base URI. No additional
   * intelligence is paid into this method.
   * 
   * @param base base URI to absolutize against
   * @param candidate URI to absolutize
   * @return the absolute URI
   * @exception URIException is thrown if URI cannot be absolutized due to internal error.
   */
  public static URI absolutizeURI ( URI base, URI candidate ) throws URIException
  {
    // Both arguments must be non-null. The base is expected to carry a path whenever the candidate
    // path is relative.
    Utils.checkArgForNull (base, "base");
    Utils.checkArgForNull (candidate, "candidate");

    // The result starts as a re-parsed copy of the candidate, so all of its components are kept.
    // The steps below only fill in what the candidate leaves unset.
    URI result = new URI (candidate.toString());
    
    boolean authorityGiven = false;
    
    // this is the special case where only fragment in candidate URI is given
    if (candidate.scheme_ == null && candidate.authority_ == null && candidate.path_ == null && candidate.query_ == null)
    {
      URI fragmentOnly = new URI (null, null, null, null, null);
      fragmentOnly.reference_ = result.reference_;
      return fragmentOnly;
    }
    
    // A candidate with its own scheme is already absolute, so the base is ignored completely.
    if (candidate.scheme_ != null) // candidate has all URI components 
      return result;
    // copy scheme
    result.scheme_ = base.scheme_;
    // A candidate authority suppresses both copying the base authority and merging paths.
    // "//host/p" keeps "/p" exactly as given.
    if (candidate.authority_ != null) // candidate has authority set
      authorityGiven = true;
    else // copy authority
      result.authority_ = base.authority_;
    
    // Only a relative path without its own authority is merged with the base path. Example: base
    // path "/a/b/c" and candidate "d/e" give "/a/b/d/e". A path already starting with "/" is kept
    // unchanged.
    if (! authorityGiven && candidate.path_ != null && ! candidate.path_.startsWith("/")) {
      // we have a relative candidate URI with respect to base
      try {
        result.path_ = Utils.absolutizePath (base.path_, candidate.path_, '/');
      } catch (UtilsException ex) {
        // Path merge failures, such as a "../" that cannot be resolved, surface as URIException.
        throw new URIException ("URI.02", ex);
      }
      // A base path without a separator drops out entirely. Base "c" and candidate "d" merge to
      // "d", which this turns into "/d".
      if (! result.path_.startsWith("/")) // prepend "/"
        result.path_ = "/" + result.path_;
    }
    
    return result;
  }
  
  
  // constructors --------------------------------------------------------------
  
  /**
   * Conversion constructor that escapes URI.
   * 
   * @param scheme URI scheme component
   * @param authority URI authority component
   * @param path URI path component
   * @param query URI query component
   * @param reference URI reference component
   */
  public URI ( String scheme, String authority, String path, String query, String reference )
  {
    // Each non-null component is escaped against its own allowed set, with non-ASCII text encoded
    // as UTF-8 bytes. Example: path "a b" becomes "a%20b", and "é" becomes "%c3%a9". A null
    // component stays null, so toString omits both the component and its delimiter.
    if (scheme != null)
      scheme_ = escape (scheme, SCHEME_CHARS_);
    
    if (authority != null)
      authority_ = escape (authority, AUTHORITY_CHARS_);
    
    if (path != null)
      path_ = escape (path, PATH_CHARS_);
     
    if (query != null)
      query_ = escape (query, QUERY_CHARS_); 
    
    if (reference != null)
      reference_ = escape (reference, REFERENCE_CHARS_); 
  }

  /**
   * Creates a URI instance from the passed URI string.
   * 
   * @param uri a URI string
   * @exception URIException is thrown if parsing of URI components fails (string is no valid URI).
   */
  public URI ( String uri ) throws URIException
  {
    // The input is taken as already escaped. Every component parse also accepts '%', so "%xy"
    // sequences pass through unchanged.
    Utils.checkArgForNull (uri, "uri");
    
    // we must not escape characters in URI, as escaped characters ("%xy") are valid URI already
    
    int i = 0;
    // parse scheme component
    scheme_ = parseComponent (uri, i, SCHEME_CHARS_);
    // The scheme is the longest run of scheme characters from the start. It only counts as a
    // scheme when a ':' follows.
    i += scheme_.length();
    if (scheme_.length() == 0) {
      // check for illegal ":"
      if (i < uri.length() && uri.charAt(i) == ':') {
        Object [] messageArgs = new Object [] {uri};
        throw new URIException ("URI.01", messageArgs);
      }
      scheme_ = null; // malformed scheme
    }
    else { // this should be a valid scheme, check for ":"
      // Example: in "foo/bar" the run "foo" is not followed by ':'. Parsing restarts at 0, and the
      // whole string is read as a path.
      if (i == uri.length() || uri.charAt (i) != ':') { // no valid scheme, rest is authority and path (in case of relative URI)
        i = 0;
        scheme_ = null;
      }
      else
        ++i; // ":" 
    }
    
    if (i <= (uri.length() - 2) && uri.substring (i, i + 2).equals ("//")){
      i += 2; // read "//"
      // parse authority
      authority_ = parseComponent (uri, i, AUTHORITY_CHARS_); 
      i += authority_.length();
    }
    
    // parse path
    path_ = parseComponent (uri, i, PATH_CHARS_);
    i += path_.length();
    
    // check for "?" 
    if (i <= (uri.length() - 1) && uri.substring (i, i + 1).equals ("?")) {
      ++i; // skip "?"
      query_ = parseComponent (uri, i, QUERY_CHARS_);
      i += query_.length();
    }
    
    // check for "#"
    if (i <= (uri.length() - 1) && uri.substring (i, i + 1).equals ("#")) {
      ++i; // skip "#"
      reference_ = parseComponent (uri, i, REFERENCE_CHARS_);
      i += reference_.length();
    }
    
    // now we must have parsed the complete parameter uri
    if (i < uri.length()) {
      Object [] messageArgs = new Object [] {uri};
      throw new URIException ("URI.01", messageArgs);
    }
  }
    
  
  // instance methods ----------------------------------------------------------
  
  /**
   * Method that returns this URI as escaped String without the fragment identifier.
   * 
   * @return this URI as escaped String without the fragment identifier
   */
  public String getURIWithoutReference ()
  {
    // build authority and path escaped URI string
    StringBuffer buffer = new StringBuffer();
    // This must stay identical to toString, apart from the fragment.
    if (scheme_ != null)
      buffer.append (scheme_ + ":");
    if (authority_ != null)
      buffer.append ("//" + authority_);
    if (path_ != null)
      buffer.append (path_);
    if (query_ != null)
      buffer.append ("?" + query_);
    return buffer.toString();
  }
  
  /**
   * Method that returns this URI as escaped String.
   * 
   * @return this URI as escaped String
   */
  public String toString ()
  {
    // build escaped URI string
    StringBuffer buffer = new StringBuffer();
    // Components are stored already escaped and are joined as they are. For a parsed URI this
    // rebuilds the input string, delimiters included.
    if (scheme_ != null)
      buffer.append (scheme_ + ":");
    if (authority_ != null)
      buffer.append ("//" + authority_);
    if (path_ != null)
      buffer.append (path_);
    if (query_ != null)
      buffer.append ("?" + query_);
    if (reference_ != null)
      buffer.append ("#" + reference_);
    return buffer.toString();
  }
  
  /**
   * Method to test whether this URI is empty, i. e. the path is empty and all other URI components are null.
   * 
   * @return the URI of this receiver empty?
   */
  public boolean isEmpty ()
  {
    // The path must be "" rather than null. This is true for a URI parsed from "", but false for
    // one built with a null path.
    return ((scheme_ == null) && (authority_ == null) && ("".equals (path_)) && ( query_ == null) && (reference_ == null));
  }
  
  /**
   * Method that checks whether this URI is a reference URI, i. e. it refers to another URI without specifying scheme, authority, path or query, but specifying only a
   * fragment identifier.
   * 
   * @return true, if this URI is a reference URI to another URI that will be specified next; false, otherwise
   */
  public boolean isReference ()
  {
    // True for a URI parsed from a fragment-only string such as "#x", because parsing leaves the
    // path as "".
    return ((scheme_ == null) && (authority_ == null) && ("".equals (path_)) && ( query_ == null) && (reference_ != null));
  }
  
  /**
   * Method to get the escaped scheme component of this URI.
   * 
   * @return the escaped scheme component of this URI
   */
  public String getScheme() 
  {
    return scheme_;
  }
  
  /**
   * Method to get the unescaped scheme component of this URI.
   * 
   * @return the unescaped scheme component of this URI
   */
  public String getSchemeUnescaped() 
  {
    return scheme_ == null ? null : unescape (scheme_);
  }
  
  /**
   * Method to get the escaped authority component of this URI.
   * 
   * @return the escaped authority component of this URI
   */
  public String getAuthority() 
  {
    return authority_;
  }
  
  /**
   * Method to get the unescaped authority component of this URI.
   * 
   * @return the unescaped authority component of this URI
   */
  public String getAuthorityUnescaped() 
  {
    return authority_ == null ? null : unescape (authority_);
  }
  
  /**
   * Method to get the escaped path component of this URI.
   * 
   * @return the escaped path component of this URI
   */
  public String getPath() 
  {
    return path_;
  }
  
  /**
   * Method to get the unescaped path component of this URI.
   * 
   * @return the unescaped path component of this URI
   */
  public String getPathUnescaped() 
  {
    return path_ == null ? null : unescape (path_);
  }
  
  /**
   * Method to get the escaped query component of this URI.
   * 
   * @return the escaped query component of this URI
   */
  public String getQuery() 
  {
    return query_;
  }
  
  /**
   * Method to get the unescaped query component of this URI.
   * 
   * @return the unescaped query component of this URI
   */
  public String getQueryUnescaped() 
  {
    return query_ == null ? null : unescape (query_);
  }
  
  /**
   * Method to get the escaped reference component of this URI.
   * 
   * @return the escaped reference component of this URI
   */
  public String getReference() 
  {
    return reference_;
  }
  
  /**
   * Method to get the unescaped reference component of this URI.
   * 
   * @return the unescaped reference component of this URI
   */
  public String getReferenceUnescaped() 
  {
    return reference_ == null ? null : unescape (reference_);
  }
  
  /**
   * Method that checks whether this URI is an absolute URI (specifies a scheme).
   * 
   * @return does this URI specify a scheme?
   */
  public boolean isAbsolute ()
  {
    // Relative references such as "//host/p" or "p" have no scheme and are not absolute.
    return scheme_ != null;
  }
  
  /**
   * Helper method to escape URI string according to RFC 2396.
   * 
   * @param original original URI string to be escaped
   * @param allowedChars allowed URI characters that will not be escaped
   * @return escaped URI string
   */
  protected String escape ( String original, String allowedChars )
  {
    Utils.checkArgForNull (original, "original");
    Utils.checkArgForNull (allowedChars, "allowedChars");
    
    StringBuffer buffer = new StringBuffer();
    byte [] utf8Bytes = null;
    try {
      utf8Bytes = original.getBytes ("UTF8");
    }
    catch (Exception ex) { // should never fail
      throw new IXSILRuntimeException ("IXSILRuntime.01", ex);
    }
    
    for (int i=0; i<utf8Bytes.length; ++i) {
      // Masking turns the signed byte into 0..255.
      int charCode = utf8Bytes[i] & 0xFF;
      // Every byte of 128 or more is always escaped, so a multi-byte character becomes several
      // "%xy" groups. Only the ASCII part of allowedChars has any effect.
      if (charCode >= 128 || allowedChars.indexOf ((char) charCode) == -1) // character must be encoded as hex pair
        buffer.append ('%').append (Integer.toHexString (charCode | 0x100).substring (1));
      else
        buffer.append ((char) charCode);
    }
      
    return buffer.toString();
  }
  
  /**
   * Helper method to do unescaping of URI.
   * 
   * @param escaped escaped URI string
   * @return the unescaped URI string
   */
  protected String unescape ( String escaped )
  {
    Utils.checkArgForNull (escaped, "escaped");
    
    StringBuffer buffer = new StringBuffer (escaped.length());
    for (int i=0; i<escaped.length(); ++i) {
      char c = escaped.charAt (i);
      // The first "%xy" is a UTF-8 lead byte. Continuation bytes are read at fixed offsets,
      // assuming each one is written as "%xy" as well. Too short or non-hex input raises a runtime
      // exception from substring or parseInt.
      if (c == '%') { // must be escaped character
        int [] utf8Bytes = new int [3];
        utf8Bytes[0] = Integer.parseInt (escaped.substring ( i + 1, i + 3), 16);
        if ((utf8Bytes[0] & 0xE0) == 0xE0) { // we have a 3-byte UTF-8 corresponding to a 16-bit char
          utf8Bytes[1] = Integer.parseInt (escaped.substring ( i + 4, i + 6), 16);
          utf8Bytes[2] = Integer.parseInt (escaped.substring ( i + 7, i + 9), 16);
          // Example: "%e2%82%ac" gives 0x2000 + 0x80 + 0x2C = 0x20AC.
          int char16 = ((utf8Bytes[0] & 0x0F) << 12) + ((utf8Bytes[1] & 0x3F) << 6) + ((utf8Bytes[2] & 0x3F));
          buffer.append ((char) char16);
          // Together with the loop increment this consumes all nine characters.
          i += 8; // skip "xy%zv%wu"
        }
        else if ((utf8Bytes[0] & 0xC0) == 0xC0) { // we have a 2-byte UTF-8 corresponding to an 11-bit char
          utf8Bytes[1] = Integer.parseInt (escaped.substring ( i + 4, i + 6), 16);
          // Example: "%c3%a9" gives (0x03 << 6) + 0x29 = 0xE9.
          int char16 = ((utf8Bytes[0] & 0x1F) << 6) + ((utf8Bytes[1] & 0x3F));
          buffer.append ((char) char16);
          // Together with the loop increment this consumes the six characters "%xy%zv".
          i += 5;
        }
        else if ((utf8Bytes[0] & 0x80) == 0) { // we have a 1-byte UTF-8 corresponding to a 7-bit char
          buffer.append ((char) utf8Bytes[0]);
          i += 2; // skip "%xy"
        }
        else // should never happen?
          throw new IXSILRuntimeException ("IXSILRuntime.01");
      }
      else 
        buffer.append (c); // must be non-escaped character
    }
    
    return buffer.toString();
  }
  
  /**
   * Helper method to parse component of URI.
   *  
   * @param uri URI string
   * @param start index of the URI string where parsing starts
   * @param allowedChars allowed characters of the component depending on its type
   * @return the component parsed from the URI string
   */
  protected String parseComponent ( String uri, int start, String allowedChars )
  {
    Utils.checkArgForNull (uri, "uri");
    // A start equal to the length is allowed and yields "".
    Utils.checkArgForCondition ("fromIndex", start < 0 || start > uri.length());
    Utils.checkArgForNull (allowedChars, "allowedChars");
    
    int i = start;
    // Hex digits are already unreserved characters, so adding '%' keeps whole escape sequences
    // inside the component.
    String allowedChars2 = allowedChars + "%";
    while (i < uri.length() && allowedChars2.indexOf (uri.charAt (i)) != -1)
      ++i;
    
    // The result may be empty but is never null. Callers advance their index by its length.
    return uri.substring (start, i);
  }
  
} // end of class URI
