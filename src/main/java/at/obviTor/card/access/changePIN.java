/*
 * Runs an interactive PIN change on a connected smart card, behind the same secure-viewer and
 * perimeter guards used for activation. main gets a reader and repeats a retry prompt until the
 * card status is positive. It then connects and looks up the Token configuration by the hex ATR.
 * The card's runtime type decides which Protection is changed: the user picks one in JDlgChangePIN
 * for six types, TrustSign takes the Signatur-PIN entry, and DTrustCard only gets a notice. Once a
 * protection is chosen, the PIN is changed once, through the reader's modifyVerification or
 * through JDlgPinChange and changeReferenceData, and the result code is mapped to one localised
 * message.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.admin.JDlgPinChange;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.ASignPCS;
import at.obviTor.util.jni.BankCard;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.DTrustCard;
import at.obviTor.util.jni.ECard;
import at.obviTor.util.jni.ECardG4;
import at.obviTor.util.jni.ECardng;
import at.obviTor.util.jni.JUtil;
import at.obviTor.util.jni.OCard;
import at.obviTor.util.jni.Perimeter;
import at.obviTor.util.jni.Reader;
import at.obviTor.util.jni.ReaderFactory;
import at.obviTor.util.jni.SCard;
import at.obviTor.util.jni.TrustSign;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * This class will change the PIN of an ECard, OCard, BankCard, ECardng,
 * ECardG4, ASignPCS or TrustSign card to a new value.
 **/
class changePIN {


    /**
     * Each call makes at most one change attempt: after the result message the reader is
     * disconnected and the retry loop ends. Throws CardAdminException when the perimeter check
     * fails or a card call raises one, after an error box and the release of the reader.
     */
    public static void main() throws CardAdminException {

      // Do nothing while the secure viewer window is open
      if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION)!=0){
        System.out.println("class changePIN: found secure-viewer window");
        // Returning here happens before any reader is obtained, so nothing needs to be released.
        return;
      } else { System.out.println("class changePIN: secure-viewer window not found"); }

      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {}

      //Perimeter check
      Perimeter prmtr = Perimeter.getInstance();
      // A true result from checkPerimeter aborts before any reader is obtained.
      if (prmtr.checkPerimeter()) {
        CardAdminException cae = new CardAdminException(134234114, "Secure Perimeter broken.");
        throw cae;
      }

      ResourceBundle localeList = LangRes.getInstance().getBundle();
      Reader r = ReaderFactory.getReader();
      // With no reader, an error box is shown and the method returns with nothing to release.
      if (r == null) {
        JOptionPane.showMessageDialog(null, localeList.getString("SCardMSG_120"), localeList.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      boolean shallRetry = true;
      String strRetry = localeList.getString("SCardMSG_130");
      while (shallRetry) {
        int status = r.getStatus();
        System.out.println("status:" + status);
        // A status of 0 or below prompts again. Cancel ends the loop, and the final
        // releaseInstance runs without a disconnect, since no connection was made.
        if (status <= 0) {
          // offer Retry
          int result = JOptionPane.showConfirmDialog(null, strRetry,
                                                     localeList.getString("MsgBox_10"),
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.INFORMATION_MESSAGE);
          if (result == JOptionPane.CANCEL_OPTION) {
            shallRetry = false;
          }
          continue;
        }
        try {
          int pin_no = 0;
          int format = 0;
          int minPINlength = 0;
          int maxPINlength = 0;
          int pinlen = 0;
          int result = 0;
          String sTemp = "";
          SCard scard = null;
          // The instanceof chain below tests the six-type group first, then TrustSign, then
          // DTrustCard; any other type changes nothing.
          scard = r.connectCheckPriv();

          // doChange becomes true only once a protection is chosen and its directory selected.
          // While it stays false, the code goes straight to the disconnect.
          boolean doChange = false;
          String pinName = "";

          // Check card type (ECard, OCard, BankCard, ECardng, ECardG4 or ASignPCS)
            if ((scard instanceof ECard) ||  (scard instanceof OCard) || (scard instanceof BankCard) || (scard instanceof ECardng) || (scard instanceof ECardG4) || (scard instanceof ASignPCS)) {
              System.out.println("class changePIN: main: BankCard");
              byte atr[] = scard.getATR();
              System.out.println("class changePIN: ATR:" + SCUtils.toHex(atr, false));
              Tokens tks = Tokens.getInstance();
              System.out.println("class changePIN: configuration created");
              // Protections come from the Token matched by the ATR hex string. No match, or an
              // empty list, leaves doChange false.
              Token tk = tks.getToken(SCUtils.toHex(atr, false));
              if (tk!=null) {
                System.out.println("class changePIN: Token found in configuration");
                Protection pts[] = tk.getProtections();
                System.out.println("class changePIN: Protections fetched");
                if (pts!=null && pts.length > 0) {
                  JDlgChangePIN dlg = null;
                  if (scard instanceof BankCard) {
                    // When isACOS04 is true, entries named Infobox-PIN are dropped from a copy of
                    // the array before the dialog, and pts is replaced so the dialog index refers
                    // to the filtered array. For example, three entries with Infobox-PIN in the
                    // middle become two, and index 1 then names the former third entry.
                    if (((BankCard)scard).isACOS04()) {
                      List lst = new ArrayList(Arrays.asList(pts));
                      Iterator iti = lst.iterator();
                      // Suche Infobox-PIN und nimm sie raus
                      while (iti.hasNext()) {
                        Protection tmpProt = (Protection)iti.next();
                        if (tmpProt.getName().equals("Infobox-PIN")) {
                          iti.remove();
                        }
                      }
                      pts = (Protection[])lst.toArray(new Protection[0]);
                    }
                    // The first argument chooses the dialog variant: "BankCard" for bank cards and
                    // "ECardOCard" for every other type of this group.
                    dlg = new JDlgChangePIN("BankCard", pts, scard);
                  } else {
                    dlg = new JDlgChangePIN("ECardOCard", pts, scard);
                  }
                  // On Cancel the reader is disconnected and released here, because this return
                  // skips the release at the end of the method.
                  if (JDlgChangePIN.dlgOptions.iRet == JDlgChangePIN.dlgOptions.ID_CANCEL) {
                    r.disconnect();
                    ReaderFactory.releaseInstance(r);
                    return;
                  }
                  // A negative index leaves doChange false, so no change is attempted and the
                  // method ends normally.
                  if (JDlgChangePIN.dlgOptions.iIndex >= 0) {
                    minPINlength = pts[JDlgChangePIN.dlgOptions.iIndex].getMinLen();
                    maxPINlength = pts[JDlgChangePIN.dlgOptions.iIndex].getMaxLen();
                    // For example, min 6 and max 6 give a fixed pinlen of 6, while min 4 and max
                    // 12 give 0.
                    pinlen = (minPINlength == maxPINlength) ? minPINlength : 0;
                    pin_no = pts[JDlgChangePIN.dlgOptions.iIndex].getPID();
                    format = pts[JDlgChangePIN.dlgOptions.iIndex].getFormat();
                    pinName = pts[JDlgChangePIN.dlgOptions.iIndex].getName();
                    byte[] aid = null;
                    try {
                      // An unparsable AID string is swallowed, and changeDirectory then receives
                      // null.
                      aid = SCUtils.fromHex(pts[JDlgChangePIN.dlgOptions.iIndex].getAID());
                    } catch (Exception e) {}
                    scard.changeDirectory(aid);
                    doChange = true;
                  }

                }
              }
            } else if ((scard instanceof TrustSign)) {
              System.out.println("class changePIN: main: TrustSign");
              byte atr[] = scard.getATR();
              System.out.println("class changePIN: ATR:" + SCUtils.toHex(atr, false));
              Tokens tks = Tokens.getInstance();
              System.out.println("class changePIN: configuration created");
              Token tk = tks.getToken(SCUtils.toHex(atr, false));
              if (tk!=null) {
                System.out.println("class changePIN: Token found in configuration");
                Protection pts[] = tk.getProtections();
                System.out.println("class changePIN: Protections fetched");
                if (pts!=null && pts.length > 0) {
                  // For TrustSign the user sees only an information message; no choice of
                  // protection is offered.
                  String strUIMsg = localeList.getString("changePIN_20");
                  JOptionPane.showMessageDialog(null, strUIMsg);
                  int i=0;
                  // A linear search finds the first protection named exactly Signatur-PIN. If
                  // there is none, i ends at pts.length and doChange stays false.
                  while (i<pts.length) {
                    if (pts[i].getName().equals("Signatur-PIN")) {
                      break;
                    }
                    i++;
                  }
                  if (i < pts.length) {
                  minPINlength = pts[i].getMinLen();
                  maxPINlength = pts[i].getMaxLen();
                  pinlen = (minPINlength == maxPINlength) ? minPINlength : 0;
                  pin_no = pts[i].getPID();
                  format = pts[i].getFormat();
                  pinName = pts[i].getName();
                  byte[] aid = null;
                  try {
                    aid = SCUtils.fromHex(pts[i].getAID());
                  } catch (Exception e) {}
                  scard.changeDirectory(aid);
                  doChange = true;
                  }
                }
              }
            } else if (scard instanceof DTrustCard) {
              // DTrustCard gets only an information message, and doChange stays false.
              JOptionPane.showMessageDialog(null, localeList.getString("SCardMSG_380"), localeList.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
            }
            if (doChange == true) {
              // isSecure selects PIN entry on the reader itself through modifyVerification.
              // Otherwise, both PINs are typed into JDlgPinChange and sent with
              // changeReferenceData.
              if ( r.isSecure())
              {
                final JWindow jwPleaseUse = new JWindow();
                JPanel jbodgy = new JPanel();
                jbodgy.setBorder(new BevelBorder(BevelBorder.RAISED));
                jbodgy.setLayout(new GridBagLayout());
                jbodgy.add(new Label(localeList.getString("changePIN_30"), Label.CENTER),new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
                jbodgy.add(new Label(localeList.getString("changePIN_40"), Label.CENTER),new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 20), 0, 0));
                // Mittig positionieren
                Dimension ddd = Toolkit.getDefaultToolkit().getScreenSize();
                jwPleaseUse.getContentPane().add(jbodgy, java.awt.BorderLayout.CENTER);
                jwPleaseUse.pack();
                Dimension dlgSize = jwPleaseUse.getSize();
                jwPleaseUse.setLocation((ddd.width - dlgSize.width) / 2, (ddd.height - dlgSize.height) / 2);
                // The notice is shown only when shallUseGUI is true. It is disposed in finally in
                // every case, even when the perimeter check throws.
                if (r.shallUseGUI()) {
                  jwPleaseUse.setVisible(true);
                  jwPleaseUse.show();
                }
                try {
                // Secure Perimeter
                if (prmtr.checkPerimeter()) {
                  // The perimeter is checked again right before the reader call. A throw lands in
                  // the catch below, which reports the error, releases the reader and rethrows.
                  CardAdminException cae = new CardAdminException(134234114, "Secure Perimeter broken.");
                  throw cae;
                }

                result = r.modifyVerification(pin_no, format, pinlen);
                System.out.println("class changePIN: main: result-modifyVerification:" + result);
                } finally {
                  jwPleaseUse.dispose();
                }
              } else {
                // Use SCard U.I.
                JDlgPinChange pinDlg = new JDlgPinChange(pinName + ":", maxPINlength, minPINlength);
                // The dialog gets pinName plus a colon, for example "Signatur-PIN:", then the
                // maximum and minimum lengths. Cancel disconnects and releases here, since this
                // return bypasses the release at the end.
                if (!pinDlg.pressedOK()) {
                  System.out.println("class changePIN: user pressed cancel");
                  r.disconnect();
                  ReaderFactory.releaseInstance(r);
                  return;
                }
                // Change PIN
                byte[] oldPINcode = null;
                byte[] newPINcode = null;
                try {
                  // ISO-8859-1 is a charset every Java platform must support, so each character
                  // becomes one byte.
                  oldPINcode = pinDlg.getOldPIN().getBytes("ISO-8859-1");
                  newPINcode = pinDlg.getNewPIN().getBytes("ISO-8859-1");
                } catch (Exception e) {}
                // Both branches leave their outcome in result, and the mapping below turns it into
                // a single message box.
                result = scard.changeReferenceData(pin_no, oldPINcode, newPINcode, 0);
                System.out.println("class changePIN: main: result-changeReferenceData:" + result);
              }
              // Sete sTemp auf entsprechende fehlermeldung generiert aus result
              sTemp = "";
              if (result != 0) {
                // The first four codes are compared with the low eight bits masked off, so any
                // value in the last byte still selects the same message.
                if ((result & 0xFFFFFF00) == -2147352320) {
                  sTemp = localeList.getString("SCardMSG_10");
                } else if ((result & 0xFFFFFF00) == -2147351808) {
                  sTemp = localeList.getString("SCardMSG_20");
                } else if ((result & 0xFFFFFF00) == -2147352064) {
                  sTemp = localeList.getString("SCardMSG_30");
                } else if ((result & 0xFFFFFF00) == -2147352576) {
                  // For this code, the low four bits, stored in tries, are placed between
                  // SCardMSG_50 and SCardMSG_60. For example, a low nibble of 2 gives SCardMSG_50
                  // + "2" + SCardMSG_60, and 0 gives SCardMSG_40 instead.
                  int tries = result & 0x0000000F;
                  if (tries == 0) {
                    sTemp = localeList.getString("SCardMSG_40");
                  } else {
                    sTemp = localeList.getString(
                            "SCardMSG_50") + tries + localeList.getString("SCardMSG_60");
                  }
                } else if ((result & 0xFFFFFFFF) == -2147392768) {
                  // The test above masks with 0xFFFFFFFF, which keeps every bit of an int, so this
                  // message and the next need an exact match of result.
                  sTemp = localeList.getString("SCardMSG_70");
                } else if ((result & 0xFFFFFFFF) == -2147483642) {
                  sTemp = localeList.getString("SCardMSG_80");
                } else {
                  // Any nonzero code not matched above falls back to the generic SCardMSG_90.
                  sTemp = localeList.getString("SCardMSG_90");
                }
              } else {
                // Zero counts as success and shows changePIN_50; sTemp stays empty, so no error
                // box follows.
                JOptionPane.showMessageDialog(null, localeList.getString("changePIN_50"), localeList.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
              }
              if (sTemp.length() > 0) {
                JOptionPane.showMessageDialog(null, sTemp, localeList.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
              }
            }
          // This point is reached after any completed pass, including those where doChange stayed
          // false. The retry loop then ends, and the reader is released after it.
          r.disconnect();
          shallRetry = false;
        }
        catch (CardAdminException cae) {
          String strErr = "";
          // One specific code selects SCardMSG_100, and any other shows SCardMSG_110, whereas
          // activation uses SCardMSG_90 here.
          if (cae.getErrorCode() == -2147483640) {
            strErr = localeList.getString("SCardMSG_100");
          } else {
            strErr = localeList.getString("SCardMSG_110");
          }
          JOptionPane.showMessageDialog(null, strErr,
                                        localeList.getString("MsgBox_20"),
                                        JOptionPane.ERROR_MESSAGE);
          // release reader and throw the caught cae on
          r.disconnect();
          ReaderFactory.releaseInstance(r);
          // The trace is printed, and the same exception is rethrown only after the reader has
          // been disconnected and released.
          cae.printStackTrace();
          throw cae;
        }
      }
      // This point is reached after a completed pass or a Cancel in the retry prompt; any
      // disconnect already happened inside the loop.
      ReaderFactory.releaseInstance(r);
      return;
    }
}
