package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The class <em>IXSILRuntimeException</em> is the common superclass
 * of all <em>run time exceptions</em> used in the IXSIL library.
 *
 * The class provides functionality for the internationalisation of
 * exception messages.
 */
public class IXSILRuntimeException
extends RuntimeException {
  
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
   * See {@link java.util.ResourceBundle#getBundle(java.lang.String, java.util.Locale) ResourceBundle} for hints in this context.
   *
   * @param language ISO 639 Alpha-2 or ISO 639 Alpha-3 language code or null.
   * @param country ISO 3166 country codes or UN M.49 numeric-3 area codes
   *
   */
  public static void init(String language, String country) {
    // These static fields are separate from IXSILException's, so this init must also be called for
    // runtime exception messages to be found. Either null code falls back to the default locale.
    if (language != null && country != null) {
      exceptionMessages_ =
              ResourceBundle.getBundle(IXSILConstants.EXCEPTION_MSG_BUNDLE_BASENAME_
              ,new Locale(language, country));
    }
    else {
      exceptionMessages_ =
              ResourceBundle.getBundle(IXSILConstants.EXCEPTION_MSG_BUNDLE_BASENAME_);
    }
    // Two line separators go before and after the bundle text. A missing WrappingMessage key
    // throws MissingResourceException from getString.
    wrappingMessage_ =
            IXSILConstants.NL_ + IXSILConstants.NL_
              + exceptionMessages_.getString("WrappingMessage")
              + IXSILConstants.NL_ + IXSILConstants.NL_;
  }
  
  
  /**
   * Returns the exception message from the properties
   * for the given message ID, or a default text if none is found.
   * @param key The id of the message wanted.
   */
  private static String getExceptionMessage(String key) {
    // Catching Throwable covers a bundle not yet loaded, a null key and a missing key, so building
    // the exception never fails on the lookup.
    try {
      return exceptionMessages_.getString(key);
    }
    catch(Throwable e) {
      return "No exception message found.";
    }
  }
  
  
  /**
   * The id of the exception message to be returned by getMessage.
   */
  protected String messageId_;
  
  
  /**
   * Returns the message id. If no message id was set, this
   * returns a suitable default text.
   * The message id may be used by a client to give an application-specific
   * error handling more granular than IXSILRuntimeException would.
   *
   * @return the id of the message.
   */
  public String getMessageId() {
    // Null when built by the no-argument or Throwable-only constructor.
    if (messageId_ == null)
      return "No exception message identifier specified.";
    else
      return messageId_;
  }
  
  /**
   * Constructs a new exception with default detail message.
   */
  public IXSILRuntimeException() {
    super("No exception message specified.");
  }
  
  /**
   * Constructs a new exception with default detail message wrapping
   * the given {@link java.lang.Throwable}, whose stack trace is printed
   * by the {@link #printStackTrace} methods after this one's.
   *
   */
  public IXSILRuntimeException(Throwable originalThrowable) {
    this();
    // Runs after the delegated constructor, where the field initializer set null, so this
    // assignment stands.
    wrappedThrowable_ = originalThrowable;
  }
  
  /**
   * Constructs a new exception with given message ID.
   * If the message ID is not found, a default text is used as exception message.
   *
   * @param messageId The id of the message wanted.
   */
  public IXSILRuntimeException(String messageId) {
    // Resolved at construction. Later init calls do not alter it.
    super(getExceptionMessage(messageId));
    messageId_ = messageId;
  }
  
  /**
   * Constructs a new exception with given message ID and a wrapped {@link java.lang.Throwable} object.
   *
   * @param messageId The id of the message wanted.
   * @param originalThrowable The original cause of the exception.
   */
  public IXSILRuntimeException(String messageId, Throwable originalThrowable) {
    this(messageId);
    wrappedThrowable_ = originalThrowable;
  }
  
  
  /**
   * Constructs a new exception with given message ID, and an array of
   * objects that may be used as parameters
   * in the formatting of the message. This uses the method
   * {@link java.text.MessageFormat#format(java.lang.String, java.lang.Object[])}.
   *
   * @param messageId The id of the message wanted.
   * @param params An array of objects that will be used as parameters
   * in the formatted message.
   */
  public IXSILRuntimeException(String messageId, Object[] params) {
    // A literal single quote in the bundle text must be doubled for MessageFormat. An unknown ID
    // gives the fallback text, and params are ignored.
    super(MessageFormat.format(getExceptionMessage(messageId), params));
    messageId_ = messageId;
  }
  
  
  /**
   * Constructs a new exception with given message ID, an array of
   * objects that may be used as parameters
   * in the formatting of the message, and a wrapped
   * {@link java.lang.Throwable} object. This uses the method
   * {@link java.text.MessageFormat#format(java.lang.String, java.lang.Object[])}.
   *
   * @param messageId The id of the message wanted.
   * @param parameters An array of objects that will be used as parameters
   * in the formatted message.
   * @param originalThrowable The original cause of the exception.
   */
  public IXSILRuntimeException(String messageId, Object[] parameters, Throwable originalThrowable) {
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
    // Holding System.err's monitor keeps this trace and the wrapped one together for threads
    // locking the same stream. If init was never called, println writes "null" as the separator.
    synchronized (System.err) {
      super.printStackTrace(System.err);
      if (wrappedThrowable_ != null) {
        System.err.println(wrappingMessage_);
        // A wrapped IXSIL exception relocks System.err. Being reentrant, this does not block.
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
        s.println(wrappingMessage_);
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
      // The writer's monitor is held across both traces, and the wrapped one relocks it
      // reentrantly.
      if (wrappedThrowable_ != null) {
        w.println(wrappingMessage_);
        wrappedThrowable_.printStackTrace(w);
      }
    }
  }
  
}
