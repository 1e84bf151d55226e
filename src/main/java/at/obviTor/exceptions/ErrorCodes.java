/*
 * Converts between two families of integer codes: status values reported by the card library (the
 * public MBS_*, SIGCLIENT_* and related constants) and the numeric error codes handed to callers.
 * Each private error code has a default value and often an alternative suffixed _SL12 (once
 * _SL11). A public get_ERR_* method returns the alternative when its nSL argument is exactly 3 and
 * the default otherwise. getCardErrorCode runs a card status through a fixed sequence of exact and
 * masked comparisons and passes the match to one of those getters. getCardErrorMsg walks a similar
 * sequence to build an English text, and all members are static constants or pure functions.
 */
package at.obviTor.exceptions;

/**
 * Every getter follows one rule: 3 is the only level that changes a result, while 0, 1, 2,
 * negative or larger levels all give the default; get_ERR_NET_IOEXCEPTION(3) gives 2000 and
 * get_ERR_NET_IOEXCEPTION(2) gives 5401.
 */
public class ErrorCodes
{
  //---------------------------------------------------------------------------------------------
  // Return values of the Viewer        
  public static final int	Viewer_STATUS_OK				  = 0x00000000;
  /**
   * Viewer_STATUS_OK (0) and Viewer_STATUS_CANCELED (1) are plain public values with no level
   * variant and play no part in the card mapping below.
   */
  public static final int Viewer_STATUS_CANCELED        = 0x00000001;

  //---------------------------------------------------------------------------------------------
  //  Request-Fehlercodes
  
  private final static int ERR_REQUEST_UNKNOWN_INFOBOX_IDENTIFIER = 1101;
  
  /**
   * At level 3 the unknown-infobox-identifier code becomes 4002 instead of 1101; each
   * default/_SL12 pair below works the same way and is resolved only inside its matching get_ERR_*
   * method.
   */
  private final static int ERR_REQUEST_UNKNOWN_INFOBOX_IDENTIFIER_SL12 = 4002;  
  
  private final static int ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY = 1102;
  
  private final static int ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY_SL12 = 4123;
  
  private final static int ERR_REQUEST_UNKNOWN_INFOBOX_TYPE = 1121;
  
  /**
   * Both this value and ERR_CORE_INFOBOX_PARAMETER_INVALID_SL12 are 4010, so at level 3 an unknown
   * infobox type and an invalid infobox parameter report the same number.
   */
  private final static int ERR_REQUEST_UNKNOWN_INFOBOX_TYPE_SL12 = 4010;
  
  private final static int ERR_REQUEST_SIGNATURE_VALIDATION = 1501;
  
  private final static int ERR_REQUEST_SIGNATURE_VALIDATION_SL12 = 3000;

  private final static int ERR_REQUEST_BASE64_INVALID = 1502;

  /**
   * At level 3 signature validation and invalid Base64 both map to 3000, the same value
   * ERR_REQUEST_INVALID_ENCODING_SL11 holds, so a caller cannot tell these three apart by number
   * at that level.
   */
  private final static int ERR_REQUEST_BASE64_INVALID_SL12 = 3000;
  
  private final static int ERR_REQUEST_INVALID_HTTP_REQUEST = 1551;

  private final static int ERR_REQUEST_INVALID_HTTP_REQUEST_SL12 = 2006;
  
  private final static int ERR_REQUEST_XMLREQUEST_NOTFOUND = 1552;
  
  private final static int ERR_REQUEST_XMLREQUEST_NOTFOUND_SL12 = 2004;  
  
  private final static int ERR_REQUEST_INVALID_REQUEST_CODE = 1553;
  
  private final static int ERR_REQUEST_INVALID_REQUEST_CODE_SL12 = 2005;  
  
  private final static int ERR_REQUEST_INVALID_ENCODING = 1991;

  /**
   * Despite its _SL11 suffix, this value is chosen by the same nSL == 3 test that selects the
   * _SL12 constants.
   */
  private final static int ERR_REQUEST_INVALID_ENCODING_SL11 = 3000;

  /**
   * Placed between the constants, but it follows the same rule as the other getters: level 3 gives
   * 3000, any other level gives 1991.
   */
  public static int get_ERR_REQUEST_INVALID_ENCODING(int nSL)   {  
    
    if (nSL == 3)
      return ERR_REQUEST_INVALID_ENCODING_SL11;
    
    return ERR_REQUEST_INVALID_ENCODING;
  }
  
  private final static int ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION = 1992;  
  
  /**
   * Both entries are 1992, so get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION returns 1992 whatever
   * level is passed.
   */
  private final static int ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION_SL12 = 1992;   
  
  //---------------------------------------------------------------------------------------------  
  //  Core-Fehlercodes
  
  private final static int ERR_CORE_INFOBOX_CODING_INVALID = 2101;

  private final static int ERR_CORE_INFOBOX_CODING_INVALID_SL12 = 4122;
  
  private final static int ERR_CORE_INFOBOX_PARAMETER_INVALID = 2121;
  
  private final static int ERR_CORE_INFOBOX_PARAMETER_INVALID_SL12 = 4010;
  
  private final static int ERR_CORE_INFOBOX_MEMORY_INSUFFICIENT = 2181;
  
  private final static int ERR_CORE_TRANSFORM_UNSUPPORTED = 2201;
  
  private final static int ERR_CORE_TRANSFORM_UNSUPPORTED_SL12 = 4006;
  
  /**
   * Public and without a level variant, so callers read 2202 directly instead of going through a
   * getter.
   */
  public final static int ERR_CORE_SIGNATURE_STYLESHEET = 2202;  
  
  private final static int ERR_CORE_VIEWER_UNSUPPORTED_CONTENT = 2241;
  
  private final static int ERR_CORE_VIEWER_UNSUPPORTED_CONTENT_SL12 = 5000;  
  
  private final static int ERR_REQUEST_SECURE_CONTENT_INVALID = 2242;
  
  /**
   * The unsupported-content and secure-content-invalid codes differ by default (2241 and 2242) but
   * both become 5000 at level 3.
   */
  private final static int ERR_REQUEST_SECURE_CONTENT_INVALID_SL12 = 5000;  
  
  private final static int ERR_CORE_COMMAND_UNKNOWN = 2901;
   
  private final static int ERR_CORE_COMMAND_UNKNOWN_SL12 = 4011;  
  
  private final static int ERR_SYSTEM_THROWABLE = 2911;
  
  private final static int ERR_SYSTEM_THROWABLE_SL12 = 1000;  
  
  private final static int ERR_CORE_SIGNATURE_VALIDATION = 2991;
  
  private final static int ERR_CORE_SIGNATURE_VALIDATION_SL12 = 4901;
  
  private final static int ERR_CORE_KEYINFO_MISSING = 2992;

  private final static int ERR_CORE_KEYINFO_MISSING_SL12 = 4902;  
  
  private final static int ERR_CORE_SIGNATURE_UNKNOWN_ERROR = 2993;

  private final static int ERR_CORE_SIGNATURE_UNKNOWN_ERROR_SL12 = 4000;
  
  /**
   * Has no level variant: getCardErrorCode returns 2994 for both perimeter status values whatever
   * sl_version is.
   */
  private final static int ERR_CORE_SECURE_PERIMETER_BROKEN = 2994;
  
  private final static int ERR_CORE_UNKNOWN_ERROR = 2995;

  /**
   * The signature-unknown and core-unknown codes differ by default (2993, 2995) but share 4000 at
   * level 3.
   */
  private final static int ERR_CORE_UNKNOWN_ERROR_SL12 = 4000;  
  
  private final static int ERR_REQUEST_INVALID = 2996;

  private final static int ERR_REQUEST_INVALID_SL12 = 4903;
  
  /**
   * Same default as ERR_REQUEST_INVALID (2996); only level 3 separates the two, as 4903 and 4904.
   */
  private final static int ERR_REQUEST_NOT_SUPPORTED = 2996;

  private final static int ERR_REQUEST_NOT_SUPPORTED_SL12 = 4904;
  
  //---------------------------------------------------------------------------------------------  
  //  User-Fehlercodes
  
  private final static int ERR_USER_INVALID_PIN = 3401;
  
  private final static int ERR_USER_INVALID_PIN_SL12 = 6901;  
  
  /**
   * Shares 3401 with ERR_USER_INVALID_PIN, so by default a PIN mismatch and a wrong PIN give the
   * same number; level 3 splits them into 6902 and 6901.
   */
  private final static int ERR_USER_PIN_NOT_IDENTICAL = 3401;
  
  private final static int ERR_USER_PIN_NOT_IDENTICAL_SL12 = 6902;  
  
  private final static int ERR_USER_COMMAND_CANCEL = 3901;
  
  private final static int ERR_USER_COMMAND_CANCEL_SL12 = 6001;  
  
  /**
   * Identical to ERR_USER_COMMAND_CANCEL at both levels (3901 by default, 6001 at level 3), so a
   * card-side abort and a user cancel cannot be told apart by code.
   */
  private final static int ERR_CARD_FUNCTION_ABORTED = 3901;
  
  private final static int ERR_CARD_FUNCTION_ABORTED_SL12 = 6001;  
  
  private final static int ERR_USER_VIEWER_CANCELED = 3991;
  
  /**
   * The viewer-cancel code has its own default (3991) but also becomes 6001 at level 3, joining
   * the two cancel codes above.
   */
  private final static int ERR_USER_VIEWER_CANCELED_SL12 = 6001;
  
  //---------------------------------------------------------------------------------------------  
  //  Card-Fehlercodes
  
  private final static int ERR_CARD_NO_TERMINAL = 4901;
  
  private final static int ERR_CARD_NO_TERMINAL_SL12 = 1901;
  
  private final static int ERR_CARD_CRYPTO_OPERATION_FAILED = 4911;  
  
  private final static int ERR_CARD_CRYPTO_OPERATION_FAILED_SL12 = 1902;
  
  /**
   * Same default as the crypto failure (4911); at level 3 they differ as 1902 and 1903.
   * getCardErrorCode also uses this code as its final fallback.
   */
  private final static int ERR_CARD_UNEXPECTED_ERROR = 4911;  
  
  private final static int ERR_CARD_UNEXPECTED_ERROR_SL12 = 1903;
  
  private final static int ERR_CARD_INVALID_CARD = 4991;

  private final static int ERR_CARD_INVALID_CARD_SL12 = 1904;
  
  /**
   * Although listed with the card codes, PIN timeout and PIN blocked move to the 69xx range at
   * level 3 (6903 and 6904), next to the other user PIN codes.
   */
  private final static int ERR_USER_PIN_TIMEOUT = 4992; 

  private final static int ERR_USER_PIN_TIMEOUT_SL12 = 6903;  
  
  private final static int ERR_CARD_CERTIFICATE_INVALID_ENCODING = 4993;

  private final static int ERR_CARD_CERTIFICATE_INVALID_ENCODING_SL12 = 1905;

  private final static int ERR_CARD_CERTIFICATE_NOT_VALID = 4994;

  private final static int ERR_CARD_CERTIFICATE_NOT_VALID_SL12 = 1906;

  private final static int ERR_CARD_INSUFFICENT_BUFFER = 4995;

  private final static int ERR_CARD_INSUFFICENT_BUFFER_SL12 = 1907;  
  
  private final static int ERR_CARD_CANNOT_ALLOCATE_MEMORY = 4996;

  private final static int ERR_CARD_CANNOT_ALLOCATE_MEMORY_SL12 = 1908;
  
  private final static int ERR_CARD_INVALID_PARAMETER = 4997;   

  private final static int ERR_CARD_INVALID_PARAMETER_SL12 = 1909;  
  
  private final static int ERR_USER_PIN_BLOCKED = 4998;

  private final static int ERR_USER_PIN_BLOCKED_SL12 = 6904;
  
  private final static int ERR_CARD_OPERATION_NOT_SUPPORTED = 4999;

  private final static int ERR_CARD_OPERATION_NOT_SUPPORTED_SL12 = 1910;
  
  //---------------------------------------------------------------------------------------------
  //  Network-Fehlercodes

  private final static int ERR_NET_CANNOT_RESOLV = 5201;
  
  private final static int ERR_NET_CANNOT_RESOLV_SL12 = 4003;
  
  private final static int ERR_NET_CANNOT_RESOLV_STYLESHEET = 5202;
  
  private final static int ERR_NET_CANNOT_RESOLV_STYLESHEET_SL12 = 4905;
  
  private final static int ERR_NET_IOEXCEPTION = 5401;

  private final static int ERR_NET_IOEXCEPTION_SL12 = 2000;
  
  private final static int ERR_NET_STYLESHEET_URL = 5951;

  private final static int ERR_NET_STYLESHEET_URL_SL12 = 2002;
  
  private final static int ERR_NET_HTTPDELIVERY_UNKNOWN = 5952;

  private final static int ERR_NET_HTTPDELIVERY_UNKNOWN_SL12 = 2001;
  
  private final static int ERR_NET_REDIRECTURL_UNREACHABLE = 5991;

  private final static int ERR_NET_REDIRECTURL_UNREACHABLE_SL12 = 2003;

  //---------------------------------------------------------------------------------------------  
  //  error codes of the card library
  //
  private final static int ERR_CARD_NO_PRIVILEGES = 49011;  
  
  /**
   * Returned for a security-status failure: 49011 by default, 6002 at level 3.
   */
  private final static int ERR_CARD_NO_PRIVILEGES_SL12 = 6002;  
  
  /**
   * Has no level variant and no getter; getCardErrorCode returns 49006 directly for MBS_NO_MODULE.
   */
  private final static int ERR_CARD_NO_MODULE = 49006;
  
  /**
   * Raw card-library status values. Those with the top bit set are negative as Java ints, which
   * has no effect here because they are only compared with == and bit masks.
   */
  public final static int MBS_OK = 0x00000000;
  public final static int MBS_INVALID_PARAMETER = 0x80000001;
  public final static int MBS_INSUFFICENT_BUFFER = 0x80000002;
  public final static int MBS_NO_TERMINAL = 0x80000004;
  public final static int MBS_UNEXPECTED_ERROR = 0x80000005;    
  public final static int MBS_FUNCTION_ABORTED = 0x80000006;    
  public final static int MBS_CANNOT_ALLOCATE_MEMORY = 0x80000007;
  public final static int MBS_CRYPTO_OPERATION_FAILED = 0x80000008;
  public final static int MBS_NO_MODULE = 0x80000009;  
    
  /**
   * In the 0x8001xxxx range, the exact constants below are tested first; any other value whose
   * upper 16 bits equal MBS_INVALID_CARD is treated by getCardErrorCode as an unsupported
   * operation.
   */
  public final static int MBS_INVALID_CARD = 0x80010000;
  public final static int MBS_INVALID_PIN = 0x80016300;  
  public final static int MBS_INVALID_SECURITY_STATUS  = 0x80016982;  
  public final static int MBS_FILE_NOT_FOUND = 0x80016A82;
  
  /**
   * The PIN family lives under 0x8002, and the 0xffffff00 masks ignore the low byte, so 0x80020203
   * counts as MBS_PIN_TIMEOUT. MBS_PUK_ERROR_MASK and MBS_PUK_BLOCKED carry the same numbers as
   * their PIN counterparts, so a PUK status maps exactly like a PIN status.
   */
  public final static int MBS_PIN_ERROR_MASK = 0x80020000;  
  public final static int MBS_PIN_NOT_IDENTICAL = 0x80020100;
  public final static int MBS_PIN_TIMEOUT = 0x80020200;    
  public final static int MBS_PIN_BLOCKED = 0x80020300;
  /**
   * Lies in the 0x8001 range, not 0x8002, so getCardErrorCode reports it as an unsupported
   * operation through the 0xffff0000 test rather than as a PIN error.
   */
  public final static int MBS_PIN_NOT_ACTIVATED = 0x80016984;
  
  public final static int MBS_PUK_ERROR_MASK  = 0x80020000;
  public final static int MBS_PUK_BLOCKED = 0x80020300;
  /**
   * Also in the 0x8001 range, so it reaches the same unsupported-operation result through the
   * 0xffff0000 test.
   */
  public final static int MBS_PUK_PIN_NOT_BLOCKED = 0x80016985;
  
  public final static int MBS_READER_ERROR_MASK = 0x80030000;
  /**
   * Neither mapping method tests the reader values; 0x00006401 or 0x00006400 matches no exact or
   * masked case and ends as the unexpected-error code and "unknown error".
   */
  public final static int MBS_READER_PIN_ABORT = 0x00006401;
  public final static int MBS_READER_PIN_TIMEOUT = 0x00006400;
  
  /**
   * Has the same value as STATUS_IO_EOF (0x80040001), so both mappings treat the two alike and
   * report a certificate encoding problem.
   */
  public final static int MBS_CERTIFICATE_INVALID_ENCODING = 0x80040001;
  public final static int MBS_CERTIFICATE_NOT_VALID = 0x80040002; 

  public final static int MBS_SECURE_CONTENT_INVALID = 0x80050001;
  public final static int MBS_SECURE_PERIMETER_BROKEN = 0x80050002;       
  /**
   * A separate value outside the 0x8005 group; both perimeter values map to
   * ERR_CORE_SECURE_PERIMETER_BROKEN.
   */
  public final static int MBS_PERIMETER_BROKEN = 0x08004002;

  public final static int MBS_OPERATION_INVALID = 0x80060002;

  /**
   * The SIGCLIENT_* values and SCARD_W_REMOVED_CARD are not tested by either mapping and therefore
   * resolve to the unexpected-error code; 0x80100069 masked with 0xffff0000 gives 0x80100000, not
   * MBS_INVALID_CARD.
   */
  public final static int SIGCLIENT_INVALID_PEER = 0x8000000A;
  public final static int SIGCLIENT_NO_PEER = 0x8000000B;

  public final static int STATUS_IO_EOF = 0x80040001;
  public final static int SCARD_W_REMOVED_CARD = 0x80100069;

  //---------------------------------------------------------------------------------------------  
  //  End - define SL & CL rcodes 
  //--------------------------------------------------------------------------------------------- 
  
  public static int get_ERR_REQUEST_UNKNOWN_INFOBOX_IDENTIFIER(int nSL)  {
    
    if (nSL == 3)
      return ERR_REQUEST_UNKNOWN_INFOBOX_IDENTIFIER_SL12;
    
    return ERR_REQUEST_UNKNOWN_INFOBOX_IDENTIFIER;
  }
  
  public static int get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(int nSL) {
    
    if (nSL == 3)
      return ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY_SL12;
    
    return ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY;
  }

  public static int get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(int nSL) {
    
    if (nSL == 3)
      return ERR_REQUEST_UNKNOWN_INFOBOX_TYPE_SL12;
    
    return ERR_REQUEST_UNKNOWN_INFOBOX_TYPE;
  }

  public static int get_ERR_REQUEST_SIGNATURE_VALIDATION(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_SIGNATURE_VALIDATION_SL12;
    
    return ERR_REQUEST_SIGNATURE_VALIDATION;
  }

  public static int get_ERR_REQUEST_BASE64_INVALID(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_BASE64_INVALID_SL12;
    
    return ERR_REQUEST_BASE64_INVALID;
  }

  public static int get_ERR_REQUEST_INVALID_HTTP_REQUEST(int nSL) {
    
    if (nSL == 3)
      return ERR_REQUEST_INVALID_HTTP_REQUEST_SL12;
    
    return ERR_REQUEST_INVALID_HTTP_REQUEST;
  }

  public static int get_ERR_REQUEST_XMLREQUEST_NOTFOUND(int nSL) {
    
    if (nSL == 3)
      return ERR_REQUEST_XMLREQUEST_NOTFOUND_SL12;
    
    return ERR_REQUEST_XMLREQUEST_NOTFOUND;
  }

  public static int get_ERR_REQUEST_INVALID_REQUEST_CODE(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_INVALID_REQUEST_CODE_SL12;
    
    return ERR_REQUEST_INVALID_REQUEST_CODE;
  }

  public static int get_ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION_SL12;
    
    return ERR_REQUEST_UNSUPPORTED_PROTOCOL_VERSION;
  }

  public static int get_ERR_CORE_INFOBOX_CODING_INVALID(int nSL) {  
    
    if (nSL == 3)
      return ERR_CORE_INFOBOX_CODING_INVALID_SL12;
    
    return ERR_CORE_INFOBOX_CODING_INVALID;
  }

  public static int get_ERR_CORE_INFOBOX_PARAMETER_INVALID(int nSL) {  
    
    if (nSL == 3)
      return ERR_CORE_INFOBOX_PARAMETER_INVALID_SL12;
    
    return ERR_CORE_INFOBOX_PARAMETER_INVALID;
  }

  public static int get_ERR_CORE_TRANSFORM_UNSUPPORTED(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_TRANSFORM_UNSUPPORTED_SL12;
    
    return ERR_CORE_TRANSFORM_UNSUPPORTED;
  }

  public static int get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_VIEWER_UNSUPPORTED_CONTENT_SL12;
    
    return ERR_CORE_VIEWER_UNSUPPORTED_CONTENT;
  }

  public static int get_ERR_REQUEST_SECURE_CONTENT_INVALID(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_SECURE_CONTENT_INVALID_SL12;
    
    return ERR_REQUEST_SECURE_CONTENT_INVALID;
  }

  public static int get_ERR_CORE_COMMAND_UNKNOWN(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_COMMAND_UNKNOWN_SL12;
    
    return ERR_CORE_COMMAND_UNKNOWN;
  }

  public static int get_ERR_SYSTEM_THROWABLE(int nSL) {  
    
    if (nSL == 3)
      return ERR_SYSTEM_THROWABLE_SL12;
    
    return ERR_SYSTEM_THROWABLE;
  }

  public static int get_ERR_CORE_SIGNATURE_VALIDATION(int nSL) {  
    
    if (nSL == 3)
      return ERR_CORE_SIGNATURE_VALIDATION_SL12;
    
    return ERR_CORE_SIGNATURE_VALIDATION;
  }

  public static int get_ERR_CORE_KEYINFO_MISSING(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_KEYINFO_MISSING_SL12;
    
    return ERR_CORE_KEYINFO_MISSING;
  }

  public static int get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_SIGNATURE_UNKNOWN_ERROR_SL12;
    
    return ERR_CORE_SIGNATURE_UNKNOWN_ERROR;
  }

  public static int get_ERR_CORE_UNKNOWN_ERROR(int nSL) {
    
    if (nSL == 3)
      return ERR_CORE_UNKNOWN_ERROR_SL12;
    
    return ERR_CORE_UNKNOWN_ERROR;
  }

  public static int get_ERR_REQUEST_INVALID(int nSL) {
        
     if (nSL == 3)
      return ERR_REQUEST_INVALID_SL12;
    
    return ERR_REQUEST_INVALID;
  }

  public static int get_ERR_REQUEST_NOT_SUPPORTED(int nSL) {  
    
    if (nSL == 3)
      return ERR_REQUEST_NOT_SUPPORTED_SL12;
    
    return ERR_REQUEST_NOT_SUPPORTED;
  }

  public static int get_ERR_USER_INVALID_PIN(int nSL) {  
    
    if (nSL == 3)
      return ERR_USER_INVALID_PIN_SL12;
    
    return ERR_USER_INVALID_PIN;
  }

  public static int get_ERR_USER_PIN_NOT_IDENTICAL(int nSL) {
    
    if (nSL == 3)
      return ERR_USER_PIN_NOT_IDENTICAL_SL12;
    
    return ERR_USER_PIN_NOT_IDENTICAL;
  }

  public static int get_ERR_USER_COMMAND_CANCEL(int nSL) {
    
    if (nSL == 3)
      return ERR_USER_COMMAND_CANCEL_SL12;
    
    return ERR_USER_COMMAND_CANCEL;
  }

  public static int get_ERR_CARD_FUNCTION_ABORTED(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_FUNCTION_ABORTED_SL12;
    
    return ERR_CARD_FUNCTION_ABORTED;
  }

  public static int get_ERR_USER_VIEWER_CANCELED(int nSL) {
    
    if (nSL == 3)
      return ERR_USER_VIEWER_CANCELED_SL12;
    
    return ERR_USER_VIEWER_CANCELED;
  }

  public static int get_ERR_CARD_NO_TERMINAL(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_NO_TERMINAL_SL12;
    
    return ERR_CARD_NO_TERMINAL;
  }

  public static int get_ERR_CARD_CRYPTO_OPERATION_FAILED(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_CRYPTO_OPERATION_FAILED_SL12;
    
    return ERR_CARD_CRYPTO_OPERATION_FAILED;
  }

  public static int get_ERR_CARD_UNEXPECTED_ERROR(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_UNEXPECTED_ERROR_SL12;
    
    return ERR_CARD_UNEXPECTED_ERROR;
  }

  public static int get_ERR_CARD_INVALID_CARD(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_INVALID_CARD_SL12;
    
    return ERR_CARD_INVALID_CARD;
  }

  public static int get_ERR_USER_PIN_TIMEOUT(int nSL) {
    
    if (nSL == 3)
      return ERR_USER_PIN_TIMEOUT_SL12;
    
    return ERR_USER_PIN_TIMEOUT;
  }

  public static int get_ERR_CARD_CERTIFICATE_INVALID_ENCODING(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_CERTIFICATE_INVALID_ENCODING_SL12;
    
    return ERR_CARD_CERTIFICATE_INVALID_ENCODING;
  }

  public static int get_ERR_CARD_CERTIFICATE_NOT_VALID(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_CERTIFICATE_NOT_VALID_SL12;
    
    return ERR_CARD_CERTIFICATE_NOT_VALID;
  }

  public static int get_ERR_CARD_INSUFFICENT_BUFFER(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_INSUFFICENT_BUFFER_SL12;
    
    return ERR_CARD_INSUFFICENT_BUFFER;
  }

  public static int get_ERR_CARD_CANNOT_ALLOCATE_MEMORY(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_CANNOT_ALLOCATE_MEMORY_SL12;
    
    return ERR_CARD_CANNOT_ALLOCATE_MEMORY;
  }

  public static int get_ERR_CARD_INVALID_PARAMETER(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_INVALID_PARAMETER_SL12;
    
    return ERR_CARD_INVALID_PARAMETER;
  }

  public static int get_ERR_USER_PIN_BLOCKED(int nSL) {  
    
    if (nSL == 3)
      return ERR_USER_PIN_BLOCKED_SL12;
    
    return ERR_USER_PIN_BLOCKED;
  }

  public static int get_ERR_CARD_OPERATION_NOT_SUPPORTED(int nSL) {
    
    if (nSL == 3)
      return ERR_CARD_OPERATION_NOT_SUPPORTED_SL12;
    
    return ERR_CARD_OPERATION_NOT_SUPPORTED;
  }

  public static int get_ERR_NET_CANNOT_RESOLV(int nSL) {  
    
    if (nSL == 3)
      return ERR_NET_CANNOT_RESOLV_SL12;
    
    return ERR_NET_CANNOT_RESOLV;
  }

  public static int get_ERR_NET_CANNOT_RESOLV_STYLESHEET(int nSL) {
    
    if (nSL == 3)
      return ERR_NET_CANNOT_RESOLV_STYLESHEET_SL12;
    
    return ERR_NET_CANNOT_RESOLV_STYLESHEET;
  }

  public static int get_ERR_NET_IOEXCEPTION(int nSL) {  
    
    if (nSL == 3)
      return ERR_NET_IOEXCEPTION_SL12;
    
    return ERR_NET_IOEXCEPTION;
  }

  public static int get_ERR_NET_STYLESHEET_URL(int nSL) {
    
    if (nSL == 3)
      return ERR_NET_STYLESHEET_URL_SL12;
    
    return ERR_NET_STYLESHEET_URL;
  }

  public static int get_ERR_NET_HTTPDELIVERY_UNKNOWN(int nSL) {
    
    if (nSL == 3)
      return ERR_NET_HTTPDELIVERY_UNKNOWN_SL12;
    
    return ERR_NET_HTTPDELIVERY_UNKNOWN;
  }

  public static int get_ERR_NET_REDIRECTURL_UNREACHABLE(int nSL) {
    
    if (nSL == 3)
      return ERR_NET_REDIRECTURL_UNREACHABLE_SL12;
    
    return ERR_NET_REDIRECTURL_UNREACHABLE;
  }

  /**
   * The only getter getCardErrorCode calls for an MBS_INVALID_SECURITY_STATUS status.
   */
  public static int get_ERR_CARD_NO_PRIVILEGES(int nSL) {  
    
    if (nSL == 3)
      return ERR_CARD_NO_PRIVILEGES_SL12;
    
    return ERR_CARD_NO_PRIVILEGES;
  }

  /**
   * Tests in a fixed order: exact constants first, then the 0xffff0000 range test, then exact
   * certificate, perimeter and operation values, then PIN tests on all but the low byte. The order
   * matters because the range test would also catch MBS_INVALID_PIN, MBS_INVALID_SECURITY_STATUS
   * and MBS_FILE_NOT_FOUND if they were not matched first. sl_version is passed on unchanged to
   * each getter.
   */
  public static int getCardErrorCode(int mbs_err_code, int sl_version)   {

    if (mbs_err_code == MBS_INVALID_PARAMETER)
      return get_ERR_CARD_INVALID_PARAMETER(sl_version);

    if (mbs_err_code == MBS_INSUFFICENT_BUFFER)
      return get_ERR_CARD_INSUFFICENT_BUFFER(sl_version);

    if (mbs_err_code == MBS_NO_TERMINAL)
      return get_ERR_CARD_NO_TERMINAL(sl_version);

    if (mbs_err_code == MBS_UNEXPECTED_ERROR)
      return get_ERR_CARD_UNEXPECTED_ERROR(sl_version);

    if (mbs_err_code == MBS_FUNCTION_ABORTED)
      return get_ERR_CARD_FUNCTION_ABORTED(sl_version);

    if (mbs_err_code == MBS_CANNOT_ALLOCATE_MEMORY)
      return get_ERR_CARD_CANNOT_ALLOCATE_MEMORY(sl_version);

    if (mbs_err_code == MBS_CRYPTO_OPERATION_FAILED)
      return get_ERR_CARD_CRYPTO_OPERATION_FAILED(sl_version);

    // Returned without looking at sl_version: 49006 at every level.
    if (mbs_err_code == MBS_NO_MODULE)
      return ERR_CARD_NO_MODULE;

    if (mbs_err_code == MBS_INVALID_PIN)
      return get_ERR_USER_INVALID_PIN(sl_version);

    if (mbs_err_code == MBS_INVALID_CARD)
      return get_ERR_CARD_INVALID_CARD(sl_version);

    if (mbs_err_code == MBS_INVALID_SECURITY_STATUS)
      return get_ERR_CARD_NO_PRIVILEGES(sl_version);

    if (mbs_err_code == MBS_FILE_NOT_FOUND)
      return get_ERR_CARD_OPERATION_NOT_SUPPORTED(sl_version);

    // Catches any remaining 0x8001xxxx status; 0x80016984 & 0xffff0000 = 0x80010000, so it is
    // reported as an unsupported operation (4999, or 1910 at level 3).
    if ((mbs_err_code & 0xffff0000) == MBS_INVALID_CARD)
      return get_ERR_CARD_OPERATION_NOT_SUPPORTED(sl_version);

    if (mbs_err_code == MBS_CERTIFICATE_INVALID_ENCODING)
      return get_ERR_CARD_CERTIFICATE_INVALID_ENCODING(sl_version);

    if (mbs_err_code == MBS_CERTIFICATE_NOT_VALID)
      return get_ERR_CARD_CERTIFICATE_NOT_VALID(sl_version);

    // Both perimeter values return the fixed 2994, with no level variant.
    if (mbs_err_code == MBS_SECURE_PERIMETER_BROKEN)
      return ERR_CORE_SECURE_PERIMETER_BROKEN;

    if (mbs_err_code == MBS_PERIMETER_BROKEN)
      return ERR_CORE_SECURE_PERIMETER_BROKEN;

    if (mbs_err_code == MBS_OPERATION_INVALID)
      return get_ERR_CARD_OPERATION_NOT_SUPPORTED(sl_version);

    // The PIN tests drop only the low byte: 0x80020105 masks to 0x80020100 and is reported as a
    // PIN mismatch (3401, or 6902 at level 3).
    if ((mbs_err_code & 0xffffff00) == MBS_PIN_NOT_IDENTICAL)
      return get_ERR_USER_PIN_NOT_IDENTICAL(sl_version);

    if ((mbs_err_code & 0xffffff00) == MBS_PIN_TIMEOUT)
      return get_ERR_USER_PIN_TIMEOUT(sl_version);

    if ((mbs_err_code & 0xffffff00) == MBS_PIN_BLOCKED)
      return get_ERR_USER_PIN_BLOCKED(sl_version);

    // Any other 0x800200xx value counts as a wrong PIN; 0x80020400 masks to itself, matches none
    // of the four PIN tests and falls through.
    if ((mbs_err_code & 0xffffff00) == MBS_PIN_ERROR_MASK)
      return get_ERR_USER_INVALID_PIN(sl_version);
    
    // Fallback for every unmatched value, MBS_OK included: 4911, or 1903 at level 3.
    return get_ERR_CARD_UNEXPECTED_ERROR(sl_version);
  }
  
  /**
   * Uses the same exact and low-byte-masked tests as getCardErrorCode but has no 0xffff0000 range
   * test and no MBS_INVALID_SECURITY_STATUS case, so 0x80016982 or 0x80016984 gives "unknown
   * error" here while getCardErrorCode returns a specific code for them.
   */
  public static String getCardErrorMsg(int mbs_err_code)   {

    if (mbs_err_code == MBS_INVALID_PARAMETER)
      return "invalid parameter";

    if (mbs_err_code == MBS_INSUFFICENT_BUFFER)
      return "buffer too small";

    if (mbs_err_code == MBS_NO_TERMINAL)
      return "no terminal found";

    if (mbs_err_code == MBS_UNEXPECTED_ERROR)
      return "unexpected error";

    if (mbs_err_code == MBS_FUNCTION_ABORTED)
      return "function aborted";;

    if (mbs_err_code == MBS_CANNOT_ALLOCATE_MEMORY)
      return "cannot allocate memory";;

    if (mbs_err_code == MBS_CRYPTO_OPERATION_FAILED)
      return "no valid card detected";

    if (mbs_err_code == MBS_NO_MODULE)
      return "no module found, perimeter broken";

    if (mbs_err_code == MBS_INVALID_PIN)
      return "pin invalid";

    if (mbs_err_code == MBS_INVALID_CARD)
      return "no valid card detected";

    if (mbs_err_code == MBS_FILE_NOT_FOUND)
      return "file not found";

    if (mbs_err_code == MBS_CERTIFICATE_INVALID_ENCODING)
      return "invalid certificate encoding";

    if (mbs_err_code == MBS_CERTIFICATE_NOT_VALID)
      return "invalid certificate";

    if (mbs_err_code == MBS_SECURE_PERIMETER_BROKEN)
      return "security perimeter broken";

    if (mbs_err_code == MBS_PERIMETER_BROKEN)
      return "security perimeter broken";

    if (mbs_err_code == MBS_OPERATION_INVALID)
      return "card does not support the requested operation";

    if ((mbs_err_code & 0xffffff00) == MBS_PIN_NOT_IDENTICAL)
      return "pin's not identical";

    if ((mbs_err_code & 0xffffff00) == MBS_PIN_TIMEOUT)
      return "pin timeout";

    // The low byte is ignored as in getCardErrorCode, so 0x800203FF masks to 0x80020300 and still
    // yields "pin blocked".
    if ((mbs_err_code & 0xffffff00) == MBS_PIN_BLOCKED)
      return"pin blocked";

    if ((mbs_err_code & 0xffffff00) == MBS_PIN_ERROR_MASK)
      return "pin invalid";

    // Reached by any value not matched above, including MBS_OK and the reader and SIGCLIENT
    // constants.
    return "unknown error";
  }

}
