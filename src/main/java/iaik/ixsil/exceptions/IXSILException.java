package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The class <em>IXSILException</em> is the common superclass
 * of all exceptions used in the IXSIL library.
 *
 * The class provides functionality for the internationalisation of
 * exception messages.
 */
public class IXSILException
extends Exception {
  
  // This part is for internationalisation of exception messages...
  
  /**
   * Resource bundle into which to find the exception messages.
   */
  protected static ResourceBundle exceptionMessages_;
  
  /**
   * The message printed before the stack trace of a wrapped throwable.
   */
  protected static String wrappingMessage_;
  
  /**
   * Loads the exception messages for the given locale, or for the
   * default locale if language or country is null.
   *
   * See {@link java.util.ResourceBundle#getBundle(java.lang.String, java.util.Locale)} for hints in this context.
   *
   * @param language ISO 639 Alpha-2 or ISO 639 Alpha-3 language code or null.
   * @param country ISO 3166 country codes or UN M.49 numeric-3 area codes
   *
   */
  public static void init( String language, String country ) {
    // A locale is built only when both codes are given. With either one null, the default locale's
    // bundle is loaded.
    if ( language != null && country != null ) {
      exceptionMessages_ =
              ResourceBundle.getBundle( IXSILConstants.EXCEPTION_MSG_BUNDLE_BASENAME_
              ,new Locale( language, country ) );
    } else {
      exceptionMessages_ =
              ResourceBundle.getBundle( IXSILConstants.EXCEPTION_MSG_BUNDLE_BASENAME_ );
    }
    // Two line separators on each side set the wrapped trace apart. getString throws
    // MissingResourceException when the key is absent, after exceptionMessages_ has already been
    // replaced.
    wrappingMessage_ =
            IXSILConstants.NL_ + IXSILConstants.NL_
              + exceptionMessages_.getString( "WrappingMessage" )
              + IXSILConstants.NL_ + IXSILConstants.NL_;
  }
  
  
  /**
   * Returns the exception message from the properties for the given message ID.
   * 
   * @param messageId The ID of message to retrieve.
   * 
   * @return the exception message with the given ID, or a plain one 
   * if no message was found or no bundle was loaded.
   */
  protected static String getExceptionMessage( String messageId ) {
    // Throwable is caught so that a missing key, a null key, or a bundle not yet loaded by init (a
    // NullPointerException) all yield the fallback text instead of failing inside an exception
    // constructor.
    try {
      return exceptionMessages_.getString( messageId );
    }
    catch( Throwable ignore ) {
      return "No exception message found.";
    }
  }
  
  
  /**
   * The id of the exception message to be returned by getMessage.
   */
  protected String messageId_;
  
  
  /**
   * Returns the message ID.
   * If no message ID was set, a suitable default text will
   * be returned.
   * The message ID may be used by a client to give an 
   * application-specific error handling on a more granular level than
   * IXSILException would.
   *
   * @return the message ID as used by {@link #IXSILException(String)}.
   */
  public String getMessageId() {
    // messageId_ stays null for the no-argument and Throwable-only constructors.
    if ( messageId_==null )
      return "No exception message identifier specified.";
    else
      return messageId_;
  }
  
  /**
   * Constructs a new exception with default detail message.
   */
  public IXSILException() {
    super("No exception message specified.");
  }
  
  /**
   * Constructs a new exception with default detail message wrapping
   * the given {@link java.lang.Throwable}, whose stack trace is printed
   * by the {@link #printStackTrace} methods after this one's.
   *
   */
  public IXSILException(Throwable originalThrowable) {
    this();
    // Assigned after this() returns. The field's null initializer has already run inside the
    // delegated constructor, so it cannot overwrite this value.
    wrappedThrowable_ = originalThrowable;
  }
  
  /**
   * Constructs a new exception with given message ID.
   * If the message ID is not found in the exception messages,
   * a default text is used as exception message.
   *
   * @param messageId The id of the message to be returned by
   * {@link #getMessage()}.
   */
  public IXSILException(String messageId) {
    // The text is resolved once here, so a later init with another locale does not change the
    // messages of exceptions already built.
    super(getExceptionMessage(messageId) );
    messageId_ = messageId;
  }
  
  /**
   * Constructs a new exception with given message ID and a wrapped 
   * {@link java.lang.Throwable} object.
   *
   * @param messageId The id of the message to be returned by
   * {@link #getMessage()}.
   * @param originalThrowable The original cause of the exception.
   */
  public IXSILException(String messageId, Throwable originalThrowable) {
    this(messageId);
    wrappedThrowable_ = originalThrowable;
  }
  
  
  /**
   * Constructs a new exception with given message ID, and an array of
   * objects that may be used as parameters
   * in the formatting of the message. This uses the method
   * {@link java.text.MessageFormat#format(java.lang.String, java.lang.Object[])}.
   *
   * @param messageId The id of the message to be returned by
   * {@link #getMessage()}.
   * @param parameters An array of objects that will be used as parameters
   * in the formatted message.
   */
  public IXSILException(String messageId, Object[] parameters) {
    // MessageFormat treats a single quote in the bundle text as quoting, so a literal quote must
    // be doubled there. The fallback text has no placeholders, so parameters are dropped when the
    // ID is not found.
    super( MessageFormat.format(getExceptionMessage( messageId ), parameters) );
    messageId_ = messageId;
  }
  
  
  /**
   * Constructs a new exception with given message ID, an array of
   * objects that may be used as parameters
   * in the formatting of the message, and a wrapped
   * {@link java.lang.Throwable} object. This uses the method
   * {@link java.text.MessageFormat#format(java.lang.String, java.lang.Object[])}.
   *
   * @param messageId The id of the message to be returned by
   * {@link #getMessage}.
   * @param parameters An array of objects that will be used as parameters
   * in the formatted message.
   * @param originalThrowable The original cause of the exception.
   */
  public IXSILException(String messageId, Object[] parameters, Throwable originalThrowable) {
    this(messageId, parameters);
    wrappedThrowable_ = originalThrowable;
  }
  
  
  
  /**
   * The wrapped {@link java.lang.Throwable} object.
   */
  protected Throwable wrappedThrowable_ = null;
  
  
  /**
   * Prints this exception and its backtrace to the
   * standard error stream. If a {@link java.lang.Throwable} is wrapped,
   * the wrapping message and its stack trace follow.
   * <p>
   * Synchronisation is provided to avoid interleaving its output of each thread.
   */
  public void printStackTrace() {
    // Locking the stream keeps both traces together against other threads that also lock
    // System.err. If init was never called, wrappingMessage_ is null and println writes "null".
    synchronized (System.err) {
      super.printStackTrace(System.err);
      if (wrappedThrowable_ != null) {
        System.err.println( wrappingMessage_ );
        // A wrapped IXSILException locks System.err again. The monitor is reentrant, so the same
        // thread does not block.
        wrappedThrowable_.printStackTrace();
      }
    }
  }
  
  /**
   * Prints this exception and its backtrace to the specified
   * print stream. If a {@link java.lang.Throwable} is wrapped,
   * the wrapping message and its stack trace follow.
   * @param s The PrintStream to use for output
   * <p>
   * Synchronisation is provided to avoid interleaving its output of each thread.
   */
  public void printStackTrace(PrintStream s) {
    synchronized (s) {
      super.printStackTrace(s);
      if (wrappedThrowable_ != null) {
        s.println( wrappingMessage_ );
        // Same reentrant locking as in the no-argument variant, here on s.
        wrappedThrowable_.printStackTrace(s);
      }
    }
  }
  
  /**
   * Prints this exception and its backtrace to the specified
   * print writer. If a {@link java.lang.Throwable} is wrapped,
   * the wrapping message and its stack trace follow.
   * @param w The PrintWriter to use for output
   * <br>
   * Synchronisation is provided to avoid interleaving its output of each thread.
   */
  public void printStackTrace(PrintWriter w) {
    synchronized (w) {
      super.printStackTrace(w);
      if (wrappedThrowable_ != null) {
        w.println( wrappingMessage_ );
        wrappedThrowable_.printStackTrace(w);
      }
    }
  }
  
}
