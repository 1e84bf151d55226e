/* Stand-in for the native host library of at.obviTor.util.jni: each native method forwards its
   receiver (the class for static ones) and arguments to the static Java method of the same name
   in stubs.host.Host or stubs.card.Sim; Java exceptions pass through. Load with -agentpath:. */
#include <jni.h>

typedef jint I;
typedef jboolean Z;
typedef jbyteArray B;
typedef jobject L;

#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"
#define JNI "Lat/obviTor/util/jni/"
#define UNPAREN(...) __VA_ARGS__
enum { HOST, SIM };

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return JNI_OK; }

static jclass cls(JNIEnv *env, int i) {
  static jclass c[2];
  static const char *name[] = { "stubs/host/Host", "stubs/card/Sim" };
  if (!c[i]) {
    jclass l = (*env)->FindClass(env, name[i]);
    if (l) c[i] = (*env)->NewGlobalRef(env, l);
  }
  return c[i];
}

/* finds the Java method once; returns from the native (leaving the Java error pending) if it is missing */
#define LOOK(C, M, D) static jmethodID mid; jclass cl = cls(env, C); \
  if (cl && !mid) mid = (*env)->GetStaticMethodID(env, cl, M, "(" OBJ D); \
  if (!mid) return
#define F(R, T, N, C, M, D, P, ...) JNIEXPORT R JNICALL Java_at_obviTor_util_jni_##N(JNIEnv *env, L o UNPAREN P) \
  { LOOK(C, M, D) 0; return (*env)->CallStatic##T##Method(env, cl, mid, o, ##__VA_ARGS__); }
#define V(N, C, M, D, P, ...) JNIEXPORT void JNICALL Java_at_obviTor_util_jni_##N(JNIEnv *env, L o UNPAREN P) \
  { LOOK(C, M, D); (*env)->CallStaticVoidMethod(env, cl, mid, o, ##__VA_ARGS__); }

F(I, Int, JUtil_getHwnd, HOST, "getHwnd", STR ")I", (, L a), a)
V(JUtil_setWindowAlwaysOnTop, HOST, "setWindowAlwaysOnTop", "IZ)V", (, I a, Z b), a, b)
F(I, Int, JUtil_findWindowPart, HOST, "findWindowPart", STR ")I", (, L a), a)
F(I, Int, JUtil_shellExecute, HOST, "shellExecute", STR ")I", (, L a), a)
F(I, Int, JUtil_getHWNDfromTitle, HOST, "getHWNDfromTitle", STR ")I", (, L a), a)
F(L, Object, Application_getAppTitle, HOST, "getAppTitle", ")" STR, ())
F(L, Object, Application_getInstallDir, HOST, "getInstallDir", ")" STR, ())
F(L, Object, Application_getPath, HOST, "getPath", ")" STR, ())
F(L, Object, Application_getAccessData, HOST, "getAccessData", ")" STR, ())
F(L, Object, Perimeter_getInstance, HOST, "getInstance", ")" JNI "Perimeter;", ())
F(I, Int, Perimeter_registrate__I, HOST, "registrate", "I)I", (, I a), a)
F(I, Int, Perimeter_remove__I, HOST, "remove", "I)I", (, I a), a)
F(I, Int, Perimeter_remove__Ljava_awt_Window_2, HOST, "remove", "Ljava/awt/Window;)I", (, L a), a)
F(I, Int, Perimeter_registrate__Ljava_awt_Window_2, HOST, "registrate", "Ljava/awt/Window;)I", (, L a), a)
F(Z, Boolean, Perimeter_checkPerimeter, HOST, "checkPerimeter", ")Z", ())
F(I, Int, JVMFactory_registrate, HOST, "registrate", "Ljava/awt/Window;)I", (, L a), a)
F(I, Int, JVMFactory_remove, HOST, "remove", "Ljava/awt/Window;)I", (, L a), a)
F(B, Object, Hash_hash, HOST, "hash", "[BI)[B", (, B a, I b), a, b)
F(L, Object, Activation_activate, HOST, "activate", STR STR STR STR STR STR ")" JNI "ActivationInfo;", (, L a, L b, L c, L d, L e, L f), a, b, c, d, e, f)
F(L, Object, Activation_activate1, HOST, "activate1", STR STR STR STR STR STR STR ")" JNI "ActivationInfo;", (, L a, L b, L c, L d, L e, L f, L g), a, b, c, d, e, f, g)
F(L, Object, Activation_activate2, HOST, "activate2", STR STR STR STR STR STR STR STR ")" JNI "ActivationInfo;", (, L a, L b, L c, L d, L e, L f, L g, L h), a, b, c, d, e, f, g, h)
F(I, Int, Activation_isActivated, HOST, "isActivated", ")I", ())
F(I, Int, Activation_IsError, HOST, "IsError", "I)I", (, I a), a)
F(I, Int, Activation_IsHTTPError, HOST, "IsHTTPError", "I)I", (, I a), a)
F(L, Object, Activation_GetErrorString, HOST, "GetErrorString", "ZI)" STR, (, Z a, I b), a, b)
F(I, Int, Activation_CreateLicence, HOST, "CreateLicence", STR ")I", (, L a), a)
F(L, Object, Activation_GetActivationState, HOST, "GetActivationState", ")" JNI "ActivationInfo;", ())
V(Activation_ActivateLicenceInfo, HOST, "ActivateLicenceInfo", "Z)V", (, Z a), a)
F(L, Object, ReaderFactory_getReader, SIM, "getReader", ")" JNI "Reader;", ())
F(I, Int, ReaderFactory_releaseInstance, SIM, "releaseInstance", JNI "Reader;" ")I", (, L a), a)
F(L, Object, Reader_connect, SIM, "connect", ")" JNI "SCard;", ())
F(I, Int, Reader_disconnect, SIM, "disconnect", ")I", ())
F(L, Object, Reader_getName, SIM, "getName", ")" STR, ())
F(L, Object, Reader_getCTAPIName, SIM, "getCTAPIName", ")" STR, ())
F(I, Int, Reader_getStatus, SIM, "getStatus", ")I", ())
F(Z, Boolean, Reader_shallUseGUI, SIM, "shallUseGUI", ")Z", ())
F(I, Int, Reader_modifyVerification, SIM, "modifyVerification", "III)I", (, I a, I b, I c), a, b, c)
F(I, Int, Reader_performVerification, SIM, "performVerification", "III)I", (, I a, I b, I c), a, b, c)
F(I, Int, Reader_activateVerification, SIM, "activateVerification", "III)I", (, I a, I b, I c), a, b, c)
F(I, Int, Reader_activateVerification_1KOBIL, SIM, "activateVerification_KOBIL", "III)I", (, I a, I b, I c), a, b, c)
F(I, Int, Reader_performVerification_1EXT, SIM, "performVerification_EXT", "IIIII[B[B)I", (, I a, I b, I c, I d, I e, B f, B g), a, b, c, d, e, f, g)
F(Z, Boolean, Reader_isSecure, SIM, "isSecure", ")Z", ())
F(I, Int, Reader_reset, SIM, "reset", "Z)I", (, Z a), a)
F(I, Int, SCard_activatePIN, SIM, "activatePIN", "I[BI)I", (, I a, B b, I c), a, b, c)
F(I, Int, SCard_changeDirectory, SIM, "changeDirectory", "[B)I", (, B a), a)
F(I, Int, SCard_changeDirectoryWithFID, SIM, "changeDirectoryWithFID", "[B)I", (, B a), a)
F(I, Int, SCard_changeDirectoryPath, SIM, "changeDirectoryPath", "[B)I", (, B a), a)
F(I, Int, SCard_signInit, SIM, "signInit", "I[BI)I", (, I a, B b, I c), a, b, c)
F(I, Int, SCard_signUpdate, SIM, "signUpdate", "[B)I", (, B a), a)
F(B, Object, SCard_signFinal, SIM, "signFinal", "IZ)[B", (, I a, Z b), a, b)
F(B, Object, SCard_signFinal_1PIN, SIM, "signFinal_PIN", "IZ[B)[B", (, I a, Z b, B c), a, b, c)
F(I, Int, SCard_decryptInit, SIM, "decryptInit", "I[B)I", (, I a, B b), a, b)
F(B, Object, SCard_decryptFinal, SIM, "decryptFinal", "I[B)[B", (, I a, B b), a, b)
F(B, Object, SCard_decryptFinal_1PIN, SIM, "decryptFinal_PIN", "I[B[B)[B", (, I a, B b, B c), a, b, c)
F(I, Int, SCard_abort, SIM, "abort", ")I", ())
F(I, Int, SCard_open, SIM, "open", "[B)I", (, B a), a)
F(B, Object, SCard_read__I, SIM, "read", "I)[B", (, I a), a)
F(B, Object, SCard_readlen, SIM, "readlen", "II)[B", (, I a, I b), a, b)
F(B, Object, SCard_read__III, SIM, "read", "III)[B", (, I a, I b, I c), a, b, c)
F(I, Int, SCard_close, SIM, "close", "I)I", (, I a), a)
F(I, Int, SCard_write, SIM, "write", "I[BI)I", (, I a, B b, I c), a, b, c)
F(B, Object, SCard_getCIN, SIM, "getCIN", ")[B", ())
F(B, Object, SCard_getATR, SIM, "getATR", ")[B", ())
F(I, Int, SCard_getFBZ, SIM, "getFBZ", "I)I", (, I a), a)
F(L, Object, SCard_getPublicKey, SIM, "getPublicKey", "I)" JNI "PubKey;", (, I a), a)
F(L, Object, SCard_getFileInfo, SIM, "getFileInfo", "I)" JNI "FileInfo;", (, I a), a)
F(I, Int, SCard_verifyPIN, SIM, "verifyPIN", "I[B)I", (, I a, B b), a, b)
F(B, Object, SCard_directIO, SIM, "directIO", "[B)[B", (, B a), a)
F(I, Int, SCard_changeReferenceData, SIM, "changeReferenceData", "I[B[BI)I", (, I a, B b, B c, I d), a, b, c, d)
F(I, Int, SCard_getHashAlg, SIM, "getHashAlg", ")I", ())
F(I, Int, OCard_unblockPIN, SIM, "unblockPIN", "I[B[B)I", (, I a, B b, B c), a, b, c)
F(I, Int, ECardng_unblockPIN, SIM, "unblockPIN", "I[B[B)I", (, I a, B b, B c), a, b, c)
F(I, Int, ECardG4_unblockPIN, SIM, "unblockPIN", "I[B[B)I", (, I a, B b, B c), a, b, c)
F(I, Int, ASignPCS_unblockPIN, SIM, "unblockPIN", "I[B[B)I", (, I a, B b, B c), a, b, c)
F(I, Int, TrustSign_unblockPIN, SIM, "unblockPIN", "I[B[B)I", (, I a, B b, B c), a, b, c)
F(I, Int, BankCard_unblockPIN, SIM, "unblockPIN", "I[B)I", (, I a, B b), a, b)
F(Z, Boolean, BankCard_isACOS04, SIM, "isACOS04", ")Z", ())
