/*
 * Runs an interactive PIN activation or change on the smart card in the reader, guarded by a check
 * for an open secure-viewer window and by repeated perimeter checks. main gets a reader from
 * ReaderFactory and repeats a retry prompt until the card status is positive or the user cancels.
 * It then connects and looks up the card's Token configuration by the hex ATR. For the supported
 * card types the user picks a Protection in JDlgPINSelect again and again. Type 2 changes the PIN
 * from a fixed default, any other type activates it, each either through the reader's own PIN
 * entry or through a Swing dialog and direct card commands. The reader is released on the Cancel,
 * normal and CardAdminException exits, and a CardAdminException is reported to the user before it
 * is rethrown.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.ASignPCS;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.ECard;
import at.obviTor.util.jni.ECardG4;
import at.obviTor.util.jni.ECardng;
import at.obviTor.util.jni.JUtil;
import at.obviTor.util.jni.OCard;
import at.obviTor.util.jni.Perimeter;
import at.obviTor.util.jni.Reader;
import at.obviTor.util.jni.ReaderFactory;
import at.obviTor.util.jni.SCard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * This class will activate/change the PIN of an ECard, OCard, ECardng,
 * ECardG4 or ASignPCS card.
 */
class activatePIN
{

 
    /**
     * Throws CardAdminException when the perimeter check fails, either up front or right before a
     * reader-side PIN call. It also rethrows any CardAdminException raised while the card is
     * connected, after showing an error dialog and releasing the reader.
     */
    public static void main() throws CardAdminException {
      
      // Do nothing while the secure viewer window is open
      if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION)!=0){
        // Returning here happens before any reader is obtained, so nothing needs to be released.
        System.out.println("class activatePIN: found secure-viewer window");
        return;
      } else { System.out.println("class activatePIN: secure-viewer window not found"); }
      
      // Set LAf (Look and Feel)
      try {
        // A failure to set the system look and feel is ignored, and the default look stays in use.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) { }

      //Perimeter check
      Perimeter prmtr = Perimeter.getInstance();
      // A true result from checkPerimeter aborts before any reader or dialog is touched.
      if (prmtr.checkPerimeter()) {
        CardAdminException cae = new CardAdminException(134234114, "Secure Perimeter broken.");
        throw cae;
      }

      // Every dialog text below is looked up in this bundle by fixed keys such as SCardMSG_120.
      ResourceBundle localeList = LangRes.getInstance().getBundle();

      Reader r = ReaderFactory.getReader();
      // With no reader, an error box is shown and the method ends; there is nothing to release.
      if (r == null) {
        JOptionPane.showMessageDialog(null, localeList.getString("SCardMSG_120"), localeList.getString("MsgBox_20"), 0);
        return;
      }
      boolean shallRetry = true;
      String strRetry = localeList.getString("SCardMSG_130");
      // The outer loop repeats only while the status is not positive and the user keeps choosing
      // OK. A completed pass or a Cancel sets shallRetry to false.
      while (shallRetry) {
        int status = r.getStatus();
        // A status of 0 or below triggers the prompt. OK reads the status again. Cancel ends the
        // loop and reaches the final releaseInstance without a disconnect, since no connection was
        // made.
        if (status <= 0) {
          // offer Retry
          int result = JOptionPane.showConfirmDialog(null, strRetry, localeList.getString("MsgBox_10"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
          if (result == JOptionPane.CANCEL_OPTION) {
            shallRetry = false;
          }
          continue;
        }
        try {
          String strUIMess = "";
          int result = 0;
          int op = 0;
          int pin_no = 0;
          int pinlen = 0;
          int maxPINlength = 0;
          int minPINlength = 0;
          int format = 0;
          SCard scard = null;
          // connectCheckPriv yields an SCard whose runtime type, tested with instanceof below,
          // decides whether the activation flow runs at all.
          scard = r.connectCheckPriv();

          // Check card type (ECard, OCard, ECardng, ECardG4 or ASignPCS)
          if ((scard instanceof ECard) || (scard instanceof OCard) || (scard instanceof ECardng) || (scard instanceof ECardG4) || (scard instanceof ASignPCS)) {
            System.out.println("class activatePIN: main: ECard, OCard");
            // get ATR from card
            byte atr[] = scard.getATR();
            System.out.println("class activatePIN: ATR:" + SCUtils.toHex(atr, false));
           
            // instantiate Token configuration
            Tokens tks = Tokens.getInstance();
            System.out.println("class activatePIN: configuration created");
            // The configuration is keyed by the ATR string from SCUtils.toHex(atr, false). If no
            // token matches, or it has no protections, nothing is offered and control falls
            // through to the disconnect.
            Token tk = tks.getToken(SCUtils.toHex(atr, false));
            if (tk != null) {
              System.out.println("class activatePIN: Token found in configuration");
              // get Protections
              Protection pts[] = tk.getProtections();
              System.out.println("class activatePIN: Protections fetched");
              // With protections present, the selection loop below has no normal exit. It ends
              // only through the Cancel return or an exception, so every success or failure shows
              // the selection dialog again.
              if (pts != null && pts.length > 0) {
                // Show the selection again until the user cancels it
                while (true) {
                  // Dialog anzeigen
                  new JDlgPINSelect(pts , scard);
                  // dlgOptions is static state of JDlgPINSelect, read after its constructor
                  // returns. On Cancel the reader is disconnected and released here, because this
                  // return skips the release after the outer loop.
                  if (JDlgPINSelect.dlgOptions.iRet == JDlgPINSelect.dlgOptions.ID_CANCEL) {
                    r.disconnect();
                    ReaderFactory.releaseInstance(r);
                    return;
                  }
                  // A negative index means no protection was chosen, and the selection dialog is
                  // shown again.
                  if (JDlgPINSelect.dlgOptions.iIndex >= 0) {
                    pin_no = pts[JDlgPINSelect.dlgOptions.iIndex].getPID();
                    minPINlength = pts[JDlgPINSelect.dlgOptions.iIndex].getMinLen();
                    maxPINlength = pts[JDlgPINSelect.dlgOptions.iIndex].getMaxLen();
                    format = pts[JDlgPINSelect.dlgOptions.iIndex].getFormat();
                    // pinlen, set just below, is fixed only when both lengths agree: min 4 and max
                    // 4 give 4, while min 4 and max 8 give 0.
                    op = pts[JDlgPINSelect.dlgOptions.iIndex].getType();
                    // Fixed PIN length only if min- and maxPINlength are equal, otherwise 0
                    pinlen = (minPINlength == maxPINlength) ? minPINlength : 0;

                    // Change Directory
                    byte[] aid = null;
                    try {
                      // If the AID string cannot be parsed, the exception is swallowed and
                      // changeDirectory is called with null.
                      aid = SCUtils.fromHex(pts[JDlgPINSelect.dlgOptions.iIndex].getAID());
                    } catch (Exception e) {}
                    // After the directory change, type 2 selects the change-from-default flow and
                    // every other type the activation flow. Within type 2, isSecure chooses the
                    // reader's own PIN entry through modifyVerification over the Swing dialog.
                    scard.changeDirectory(aid);
                    // Activate or modify verification!
                    if (op == 2) {
                      // Check if we are running on a secure device
                      if (r.isSecure()) {
                        // Show picture object, which tells the user what to do
                        final JWindow jwPleaseUse = new JWindow();
                        JPanel jbodgy = new JPanel();
                        jbodgy.setBorder(new BevelBorder(BevelBorder.RAISED));
                        jbodgy.setLayout(new GridBagLayout());
                        String strTemp = "";
                        if (minPINlength == 4) strTemp = "1234"; else strTemp = "123456";
                        jbodgy.add(new Label(localeList.getString("activatePIN_230"), Label.CENTER), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
                        jbodgy.add(new Label(localeList.getString("activatePIN_240"), Label.CENTER), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 20), 0, 0));
                        // Mittig positionieren
                        Dimension ddd = Toolkit.getDefaultToolkit().getScreenSize();
                        jwPleaseUse.getContentPane().add(jbodgy, java.awt.BorderLayout.CENTER);
                        // pack comes first so that getSize returns the laid-out size used for
                        // centring. For example, a 1920x1080 screen and a 300x100 window give
                        // location (810, 490).
                        jwPleaseUse.pack();
                        Dimension dlgSize = jwPleaseUse.getSize();
                        jwPleaseUse.setLocation((ddd.width - dlgSize.width) / 2, (ddd.height - dlgSize.height) / 2);
                        // The window is only a notice. It is disposed once modifyVerification
                        // returns or an exception leaves this block.
                        jwPleaseUse.setVisible(true);
                        jwPleaseUse.show();
                        try {
                        // Secure Perimeter
                        if (prmtr.checkPerimeter()) {
                          // The perimeter is checked again right before the reader call. A throw
                          // here still disposes the window in finally and then reaches the outer
                          // catch.
                          CardAdminException cae = new CardAdminException(134234114, "Secure Perimeter broken.");
                          throw cae;
                        }
                        // Go for it
                        result = r.modifyVerification(pin_no, format, pinlen);
                        // The result is only printed; no message box follows before the selection
                        // reappears.
                        System.out.println("class activatePIN: main: result-modifyVerification:" + result);
                        } finally {
                          jwPleaseUse.dispose();
                        }
                        continue;
                      } else {
                        // On a non-secure reader, the new PIN is typed into JDlgActivatePIN, whose
                        // static dlgOptions hold the pressed button and the entered characters.
                        new JDlgActivatePIN(pts[JDlgPINSelect.dlgOptions.iIndex]);
                        if (JDlgActivatePIN.dlgOptions.iRet == JDlgActivatePIN.dlgOptions.ID_OK) {
                          byte[] oldPINcode = null;
                          byte[] newPINcode = null;
                          String sPIN = new String(JDlgActivatePIN.dlgOptions.cPIN);
                          String sDefaultPIN = "";
                          // The old PIN is a fixed default chosen by minPINlength: "1234" when it
                          // is 4, and "123456" for any other value such as 5 or 6.
                          if (minPINlength == 4) sDefaultPIN = "1234"; else  sDefaultPIN = "123456";
                          try {
                            // ISO-8859-1 is a charset every Java platform must provide, so each
                            // character becomes one byte.
                            oldPINcode = sDefaultPIN.getBytes("ISO-8859-1");
                            newPINcode = sPIN.getBytes("ISO-8859-1");
                          } catch (Exception ignore) { }
                          // A nonzero result shows SCardMSG_90, and continue brings back the
                          // selection dialog.
                          result = scard.changeReferenceData(pin_no, oldPINcode, newPINcode, 0);
                          System.out.println("class activatePIN: main: result-changeReferenceData:" + result);
                          strUIMess = "";
                          if (result != 0) {
                            strUIMess = localeList.getString("SCardMSG_90");
                            JOptionPane.showMessageDialog(null, strUIMess, localeList.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                            continue;
                          }
                          strUIMess = localeList.getString("activatePIN_40");
                          JOptionPane.showMessageDialog(null, strUIMess, localeList.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                        }
                        // Whether JDlgActivatePIN was confirmed or cancelled, control returns to
                        // the selection dialog.
                        continue;
                      }
                    }
                    String sCTAPIname = r.getCTAPIName();
                    // Only a reader whose CT-API name equals one of these three exact strings uses
                    // the reader-side activateVerification. Any other name falls to the Swing
                    // dialog and a direct card call.
                    if (sCTAPIname.equals("CT-API Cherry") || sCTAPIname.equals("CT-API REINER SCT") || sCTAPIname.equals("CT-API SCM")) {
                      final JWindow jwPleaseUse = new JWindow();
                      JPanel jbodgy = new JPanel();
                      jbodgy.setBorder(new BevelBorder(BevelBorder.RAISED));
                      jbodgy.setLayout(new GridBagLayout());
                      jbodgy.add(new Label(localeList.getString("activatePIN_210"), Label.CENTER), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
                      jbodgy.add(new Label(localeList.getString("activatePIN_220"), Label.CENTER), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 20), 0, 0));
                      // Mittig positionieren
                      Dimension ddd = Toolkit.getDefaultToolkit().getScreenSize();
                      jwPleaseUse.getContentPane().add(jbodgy, java.awt.BorderLayout.CENTER);
                      jwPleaseUse.pack();
                      Dimension dlgSize = jwPleaseUse.getSize();
                      jwPleaseUse.setLocation((ddd.width - dlgSize.width) / 2, (ddd.height - dlgSize.height) / 2);
                      // The notice window is built and disposed in every case, but it is shown
                      // only when shallUseGUI is true.
                      if (r.shallUseGUI()) {
                        jwPleaseUse.setVisible(true);
                        jwPleaseUse.show();
                      }
                      try {
                      // Secure Perimeter
                      if (prmtr.checkPerimeter()) {
                        CardAdminException cae = new CardAdminException(134234114, "Secure Perimeter broken.");
                        throw cae;
                      }
                      // Go for it
                      result = r.activateVerification(pin_no, format, pinlen);
                      // As with modifyVerification, the result is only logged, and the inner loop
                      // then shows the selection again.
                      System.out.println("class activatePIN: main: result-activateVerification:" + result);
                      } finally {
                        jwPleaseUse.dispose();
                      }
                    } else {
                      new JDlgActivatePIN(pts[JDlgPINSelect.dlgOptions.iIndex]);
                      if (JDlgActivatePIN.dlgOptions.iRet == JDlgActivatePIN.dlgOptions.ID_OK) {
                        String sPIN = new String(JDlgActivatePIN.dlgOptions.cPIN);
                        // The PIN goes to the card through SCUtils.BCD_Encode together with its
                        // character count; for example, "123456" gives a length of 6.
                        result = scard.activatePIN(pin_no, SCUtils.BCD_Encode(sPIN), sPIN.length());
                        System.out.println("class activatePIN: main: result-activatePIN:" + result);
                        strUIMess = "";
                        // On failure SCardMSG_90 is shown and continue restarts the selection. On
                        // success activatePIN_40 is shown, and the loop restarts as well.
                        if (result != 0) {
                          strUIMess = localeList.getString("SCardMSG_90");
                          JOptionPane.showMessageDialog(null, strUIMess, localeList.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                          continue;
                        }
                        strUIMess = localeList.getString("activatePIN_40");
                        JOptionPane.showMessageDialog(null, strUIMess, localeList.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                      }
                    }
                  }
                }
              }
            }

            // Other card types are not supported
          } else {
            // Any other card type gets only an information box, after which the reader is
            // disconnected and the retry loop ends.
            JOptionPane.showMessageDialog(null, localeList.getString("activatePIN_60"), localeList.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
          }
          // This point is reached only when no token, no protections or an unsupported type ended
          // the pass, since the selection loop exits solely by return or exception.
          r.disconnect();
          shallRetry = false;
        } catch (CardAdminException cae) {
          String strErr = "";
          // One specific error code selects SCardMSG_100; every other code shows the generic
          // SCardMSG_90.
          if (cae.getErrorCode() == -2147483640) {
            strErr = localeList.getString("SCardMSG_100");
          } else {
            strErr = localeList.getString("SCardMSG_90");
          }
          JOptionPane.showMessageDialog(null, strErr, localeList.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
          // release reader and throw the caught cae on
          r.disconnect();
          ReaderFactory.releaseInstance(r);
          // The trace is printed, and the same exception goes to the caller only after the reader
          // has been disconnected and released.
          cae.printStackTrace();
          throw cae;
        }
      } // end of the retry loop
      // This point is reached after a completed pass or a Cancel in the retry prompt; any
      // disconnect already happened inside the loop.
      ReaderFactory.releaseInstance(r);
    }

}
