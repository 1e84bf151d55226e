/*
 * Static fields shared by the PIN dialogs to hand back which button closed them, the chosen
 * protection index and the entered PIN or PUK.
 */
package at.obviTor.card.access;

class DlgOptions
{
    public static int ID_CANCEL = 0, ID_OK = 1;
    public static int iRet = ID_CANCEL;

    public static boolean optSigPIN = false;
    public static boolean optCryptPIN = false;
    public static boolean optInfoPIN = false;
    public static int iIndex = -1;
    public static char[] cPIN = null, cPUK = null;
}
