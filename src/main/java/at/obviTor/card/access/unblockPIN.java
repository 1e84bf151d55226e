/*
 * Unblocks a blocked PIN on a smart card from a Swing dialog flow. It connects to the reader and
 * sends the unblock command by the card's runtime type. It looks up the card's protections in the
 * Tokens configuration using the hex ATR as the key. It lets the user pick one in a type-specific
 * dialog and then sends the PUK, and for some types a new PIN. The numeric result becomes a
 * localized message. Each dialog's choice is read from its static dlgOptions field right after the
 * constructor returns. The Perimeter check runs once at start and again just before each unblock
 * command.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.locale.LangRes;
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

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Holds only static code, the entry point and a byte conversion helper, and keeps no fields, so
 * nothing carries over between calls.
 */
class unblockPIN {

  // connect to the card-reader checking
  // for local information and eventually
  // put up a dialog for this
  // returns when the user aborts or when
  // no card is inserted (after the user
  // refused a retry).
  public static void main() throws CardAdminException {
    // Keeps the reader loop running; it stays true while the reader reports no card and the user
    // keeps pressing OK, and becomes false once a connected card has been handled or the user
    // cancels the prompt.
    boolean retVal = true;
    
    // check to prevent usage of SL-mode with modal dialogs
    int hwnd = JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION);
    
    // A non-zero handle means a window matching WebClient.SL_VIEWER_CAPTION exists, so the method
    // returns before any dialog, look and feel or reader is touched.
    if (hwnd != 0) {
      System.out.println("class unblockPIN: found secure-viewer window");
      return;
    }
    else System.out.println("class unblockPIN: secure-viewer window not found");
    
    try {
      // set the look+feel to System to let the dialogs out fit
      // better for the windows-users
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      // never mind if we are not able to set the look+feel this is not quite
      // fatal.
    }

    // checkPerimeter returning true aborts with a CardAdminException before the reader is opened;
    // the same test is repeated right before each unblock command is sent.
    Perimeter robot = Perimeter.getInstance();
    if (robot.checkPerimeter())
      throw new CardAdminException(0x08004002, "Secure Perimeter broken.");
    
    // Every user-facing text below is taken from this bundle by key, so new messages need a key in
    // the resource files rather than a literal.
    LangRes langRes = LangRes.getInstance();
    ResourceBundle strings = langRes.getBundle();

    // initialize variables for later use
    Reader Reader = ReaderFactory.getReader();
    
    // Without a reader the method only shows SCardMSG_120 as an error and returns; no loop or
    // release happens.
    if (Reader != null) {
      // Prompt text shown each time the reader reports no card, asking the user to insert one or
      // cancel.
      String inString = strings.getString("SCardMSG_130");
    
      while (retVal) {
        // check the status of the reader to make sure
        // the user is not asked in case there is recent
        // information about no card inserted
        if (Reader.getStatus() > 0) {
          try {
            SCard card = null;
            // The runtime class of the returned object selects the branch below; the type checks
            // are separate if statements, not else-if, and a card matching none of them is simply
            // disconnected before the loop ends.
            card = Reader.connectCheckPriv();
			  
			  // Start action for BankCard
            if (card instanceof BankCard) {
              System.out.println("class unblockPIN: main: BankCard");
                
              // Read ATR of card
              byte[] t_ATR = card.getATR();
              // The same uppercase-or-lowercase choice of toHex (false) is used for the lookup key
              // below, so logging and lookup print the identical string.
              System.out.println("class unblockPIN: ATR:" + SCUtils.toHex(t_ATR, false));

              Tokens cfg = Tokens.getInstance();
              System.out.println("class unblockPIN: configuration created");
                
              // With no matching token, protections stays null and is passed to the dialog as
              // null.
              Token token = cfg.getToken(SCUtils.toHex(t_ATR, false));
              Protection[] protections = null;
              if (token != null) {
                System.out.println("class unblockPIN: Token found in configuration");
                protections = token.getProtections();
                System.out.println("class unblockPIN: Protections fetched");
              }
                
              // display Dialog
              JDlgCardUnblockBankCard m_Dlg = new JDlgCardUnblockBankCard(protections);
              // The dialog's choice is read from a static field, so it reflects the dialog just
              // constructed only because the constructor returns after the user has answered.
              DlgOptions dlgOptions = JDlgCardUnblockBankCard.dlgOptions;
              
              // Cancel disconnects and releases the reader and returns at once, skipping the
              // release after the loop.
              if (dlgOptions.iRet == DlgOptions.ID_CANCEL) {
                // Card not unblocked, disconnect and exit
                Reader.disconnect();
                ReaderFactory.releaseInstance(Reader);
                return;
              }
                
              // User wants to unblock PIN
              if (dlgOptions.iIndex >= 0) {
                // For bank cards the PID comes from the selected protection's unblocking entry,
                // not from the protection itself as in the ECard branch.
                int pid = protections[dlgOptions.iIndex].getUnblocking().getPID();
                // Only the PUK is sent for this card type; its characters become a String and then
                // BCD bytes.
                byte[] puk = SCUtils.BCD_Encode(new String(dlgOptions.cPUK));
                byte[] cardDir = null;
                try {
                  // A malformed or missing AID is ignored here, leaving cardDir null for
                  // changeDirectory.
                  cardDir = SCUtils.fromHex(protections[dlgOptions.iIndex].getAID());
                }
                catch (Exception e) {}

                // The card is switched to the protection's application directory before the
                // unblock command so that the PID is sent in that context.
                card.changeDirectory(cardDir);
                
                // Re-checked immediately before the PUK leaves the process, since time has passed
                // while the dialog was open.
                if (robot.checkPerimeter())
                  throw new CardAdminException(0x08004002, "Secure Perimeter broken.");

                // Anforderung an Card-Reader absenden die PIN zu unblocken
                int result = ((BankCard)card).unblockPIN(pid, puk);

                System.out.println("class unblockPIN: main: result-unblockPIN:" + result);

                String sMessage = "";
                if (result != 0) {
                  // The top 24 bits select the message and the low nibble carries the count; for
                  // example 0x80020002 masks to 0x80020000 and gives remainingTries 2, shown as
                  // SCardMSG_150 + "2" + SCardMSG_160, while 0x80020000 gives 0 and SCardMSG_140.
                  if ((result & 0xFFFFFF00) == 0x80020000) {
                    int remainingTries = (result & 0xF);

                    if (remainingTries == 0) {
                      sMessage = strings.getString("SCardMSG_140");
                    }
                    else {
                      sMessage = strings.getString("SCardMSG_150") + remainingTries + strings.getString("SCardMSG_160");
                    }
                  }
                  else if ((result & 0xFFFFFF00) == 0x80020300) {
                    // Any value whose top 24 bits equal 0x800203 shows SCardMSG_170 whatever its
                    // low byte.
                    sMessage = strings.getString("SCardMSG_170");
                  }

                  else if (result == 0x80016985) {
                    // This code is matched exactly, not masked.
                    sMessage = strings.getString("SCardMSG_180");
                  }

                  else {
                    // Every other non-zero result falls back to the generic SCardMSG_90 error.
                    sMessage = strings.getString("SCardMSG_90");
                  }
                }
                else {
                  // Zero is the only value treated as success and shows SCardMSG_190 as
                  // information.
                  JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_190"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                }
                  
                // sMessage is non-empty only on the error paths above, so success shows exactly
                // one dialog.
                if (sMessage.length() > 0) {
                  JOptionPane.showMessageDialog(null, sMessage, strings.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                  sMessage = null;
                }
              }            
            }

              // Start action for ECard, OCard or ECardng, ECardg4, ASignPCS
              if (card instanceof ECard | card instanceof OCard | card instanceof ECardng | card instanceof ECardG4 | card instanceof ASignPCS) {
                // The single | evaluates all five instanceof tests; the outcome is the same as
                // with ||, true if the card is any of these types.
                System.out.println("class unblockPIN: main: ECard / OCard");
                
                // Read ATR of card
                byte[] t_ATR = card.getATR();
                System.out.println("class unblockPIN: ATR:" + SCUtils.toHex(t_ATR, false));

                Tokens cfg = Tokens.getInstance();
                System.out.println("class unblockPIN: configuration created");
                
                Token token = cfg.getToken(SCUtils.toHex(t_ATR, false));
                Protection[] protections = null;
                // display becomes true when at least one protection has an unblocking entry; a
                // missing token, null protections or an empty array all leave it false and lead to
                // the SCardMSG_200 notice.
                boolean display = false;

                if (token != null) {
                  System.out.println("class unblockPIN: Token found in configuration");
                  protections = token.getProtections();
                  System.out.println("class unblockPIN: Protections fetched");

                  // User has to has PUK permission
				  if (protections != null) {
					
					for (int i = 0; i < protections.length; i++) {
					  if (protections[i].getUnblocking() != null) {
					  	display = true;
					  }
					}
				  }
				}

                if (!display) {
                  // User has no PUK permission
                  JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_200"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                  // User has to has PUK permission
                  // display Dialog
                  JDlgCardUnblockECardOCard m_Dlg = new JDlgCardUnblockECardOCard(protections);
                  // As in the bank card branch, the choice is read from the dialog class's static
                  // dlgOptions after construction.
                  DlgOptions dlgOptions = JDlgCardUnblockECardOCard.dlgOptions;

                  // Cancel ends the whole method here, after disconnecting and releasing the
                  // reader.
                  if (dlgOptions.iRet == DlgOptions.ID_CANCEL) {
                    // Card not unblocked, disconnect and exit
                    Reader.disconnect();
                    ReaderFactory.releaseInstance(Reader);
                    return;
                  }
                
                  // User wants to unblock PIN
                  if (dlgOptions.iIndex >= 0) {
                    // Here the PID is the protection's own, unlike the bank card and TrustSign
                    // branches, which take it from getUnblocking().
                    int pid = protections[dlgOptions.iIndex].getPID();
                    String pin = new String(dlgOptions.cPIN);
                    String puk = new String(dlgOptions.cPUK);
                    // Both the new PIN and the PUK are BCD encoded for these card types.
                    byte[] eNewPIN = SCUtils.BCD_Encode(pin);
                    byte[] ePUK = SCUtils.BCD_Encode(puk);
                    byte[] cardDir = null;
                    try {
                      // As above, a failed AID conversion leaves cardDir null.
                      cardDir = SCUtils.fromHex(protections[dlgOptions.iIndex].getAID());
                    }
                    catch (Exception e) {}
                    
                    card.changeDirectory(cardDir);

                    if (robot.checkPerimeter())
                      throw new CardAdminException(0x08004002, "Secure Perimeter broken.");

                    // Anforderung an Card-Reader absenden die PIN zu unblocken
                    int result = 0;
                    // Only the card types listed get an unblock call; an ECard gets none and
                    // result stays 0.
                    if (card instanceof ECard)
                    	result = 0;
                    	else if (card instanceof OCard)
                    		result = ((OCard)card).unblockPIN(pid, ePUK, eNewPIN);
                    	else if (card instanceof ECardng)
                    		result = ((ECardng)card).unblockPIN(pid, ePUK, eNewPIN);
                    	else if (card instanceof ECardG4)
                    		result = ((ECardG4)card).unblockPIN(pid, ePUK, eNewPIN);
                    	else if (card instanceof ASignPCS)
                    		result = ((ASignPCS)card).unblockPIN(pid, ePUK, eNewPIN);

                    System.out.println("class unblockPIN: main: result-unblockPIN:" + result);

                    String sMessage = "";
                    if (result != 0) {
                      // Result decoding is identical to the bank card branch; 0x80020001 masks to
                      // 0x80020000 and yields one remaining try.
                      if ((result & 0xFFFFFF00) == 0x80020000) {
                        int remainingTries = (result & 0xF);

                        if (remainingTries == 0) {
                          sMessage = strings.getString("SCardMSG_140");
                        }

                        else {
                          sMessage = strings.getString("SCardMSG_150") + remainingTries + strings.getString("SCardMSG_160");
                        }
                      }
                      else if ((result & 0xFFFFFF00) == 0x80020300) {
                        sMessage = strings.getString("SCardMSG_170");
                      }

                      else if (result == 0x80016985) {
                        sMessage = strings.getString("SCardMSG_180");
                      }

                      else {
                        sMessage = strings.getString("SCardMSG_90");
                      }
                    }
                    else {
                      JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_190"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                    }
                  
                    if (sMessage.length() > 0) {
                      JOptionPane.showMessageDialog(null, sMessage, strings.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                      sMessage = null;
                    } 
                  }
                }
              }

              // Start action for TrustSign
              if (card instanceof TrustSign) {
                System.out.println("class unblockPIN: main: TrustSign");
                
                // Read ATR of card
                byte[] t_ATR = card.getATR();
                System.out.println("class unblockPIN: ATR:" + SCUtils.toHex(t_ATR, false));

                Tokens cfg = Tokens.getInstance();
                System.out.println("class unblockPIN: configuration created");
                
                Token token = cfg.getToken(SCUtils.toHex(t_ATR, false));
                Protection[] protections = null;
                // Same permission rule as the ECard branch: the dialog appears only if some
                // protection has an unblocking entry.
                boolean display = false;
                
                if (token != null) {
                  System.out.println("class unblockPIN: Token found in configuration");
                  protections = token.getProtections();
                  System.out.println("class unblockPIN: Protections fetched");

                  // User has to has PUK permission
                  if (protections != null) {
                    for (int i=0 ; i<protections.length ; i++) {
                      if (protections[i].getUnblocking() != null) {
                        display = true;
                      }
                    }
                  }
                }

                if (!display) {
                  // User has no PUK permission
                  JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_200"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                  // User has to has PUK permission
                  // display Dialog
                  JDlgCardUnblockTrustSign m_Dlg = new JDlgCardUnblockTrustSign(protections);
                  // Choice is read from JDlgCardUnblockTrustSign's static dlgOptions.
                  DlgOptions dlgOptions = JDlgCardUnblockTrustSign.dlgOptions;

                  if (dlgOptions.iRet == DlgOptions.ID_CANCEL) {
                    // Card not unblocked, disconnect and exit
                    Reader.disconnect();
                    ReaderFactory.releaseInstance(Reader);
                    return;
                  }
                
                  // User wants to unblock PIN
                  if (dlgOptions.iIndex >= 0) {
                    // The PID again comes from the unblocking entry of the chosen protection.
                    int pid = protections[dlgOptions.iIndex].getUnblocking().getPID();
                    // The PUK is BCD encoded while the new PIN goes through ASCII2HEX below.
                    byte[] ePUK = SCUtils.BCD_Encode(new String(dlgOptions.cPUK));
                    // the new PIN is sent as plain ASCII bytes, not BCD encoded
                    byte[] eNewPIN = ASCII2HEX(dlgOptions.cPIN);
                    byte[] cardDir = null;
                    try {
                      cardDir = SCUtils.fromHex(protections[dlgOptions.iIndex].getAID());
                    }
                    catch (Exception e) {}

                    card.changeDirectory(cardDir);

                    // Perimeter check right before the TrustSign unblock command.
                    if (robot.checkPerimeter())
                      throw new CardAdminException(0x08004002, "Secure Perimeter broken.");

                    // Anforderung an Card-Reader absenden die PIN zu unblocken
                    int result = ((TrustSign)card).unblockPIN(pid, ePUK, eNewPIN);

                    System.out.println("class unblockPIN: main: result-unblockPIN:" + result);

                    String sMessage = "";
                    if (result != 0) {
                      // Same mapping as the other branches: low nibble as tries left, SCardMSG_170
                      // for 0x800203xx, SCardMSG_180 for the exact code, SCardMSG_90 otherwise.
                      if ((result & 0xFFFFFF00) == 0x80020000) {
                        int remainingTries = (result & 0xF);

                        if (remainingTries == 0) {
                          sMessage = strings.getString("SCardMSG_140");
                        }

                        else {
                          sMessage = strings.getString("SCardMSG_150") + remainingTries + strings.getString("SCardMSG_160");
                        }
                      }
                      else if ((result & 0xFFFFFF00) == 0x80020300) {
                        sMessage = strings.getString("SCardMSG_170");
                      }

                      else if (result == 0x80016985) {
                        sMessage = strings.getString("SCardMSG_180");
                      }

                      else {
                        sMessage = strings.getString("SCardMSG_90");
                      }
                    }
                    else {
                      JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_190"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                    }
                  
                    if (sMessage.length() > 0) {
                      JOptionPane.showMessageDialog(null, sMessage, strings.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                      sMessage = null;
                    } 
                  }
                }
              }

              // DTrust cards get no unblock dialog; only the SCardMSG_380 notice is shown before
              // the disconnect.
              if (card instanceof DTrustCard) {
                // User has no PUK permission
                JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_380"), strings.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
              }
              
              // disconnect from the card.
              Reader.disconnect();
            
              // One handled card ends the loop; the reader is released after the loop rather than
              // here.
              retVal = false;
            }
            
            catch(CardAdminException e) {
              String sMessage = "";
              // Only this exact error code gets SCardMSG_100; every other CardAdminException shows
              // the generic SCardMSG_90.
              if (e.getErrorCode() == 0x80000008) {
                sMessage = strings.getString("SCardMSG_100");
              }
              else {
                  sMessage = strings.getString("SCardMSG_90");
              }
              
              JOptionPane.showMessageDialog(null, sMessage, strings.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);

                sMessage = null;
                // if an exception occurs we most likely have problems with the card reader
                Reader.disconnect();
                // The reader is disconnected and released before the exception is rethrown, so the
                // caller gets the failure after the user has seen the dialog.
                ReaderFactory.releaseInstance(Reader);
              e.printStackTrace();
              throw e;
            }
            catch(RuntimeException e) {
              // Unchecked exceptions show no dialog; the reader is disconnected and released and
              // the exception passes to the caller.
              Reader.disconnect();
              ReaderFactory.releaseInstance(Reader);
              throw e;
            }
        }
        else {
          
          // OK repeats the loop and re-reads the reader status; only CANCEL_OPTION ends it, so
          // closing the dialog any other way also asks again.
          int nCancel = JOptionPane.showConfirmDialog(null, inString, strings.getString("MsgBox_10"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
          if (nCancel == JOptionPane.CANCEL_OPTION)
            retVal = false;
        }
      }
      
      // free the reader if it will not be used anymore
      ReaderFactory.releaseInstance(Reader);
    }
    else {
        // Reached only when ReaderFactory returned no reader.
        JOptionPane.showMessageDialog(null, strings.getString("SCardMSG_120"), strings.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Turns each char into one byte by a plain cast, keeping the low 8 bits; for example {'1','2'}
   * gives 0x31 0x32, and an empty array gives an empty array.
   */
  public static byte[] ASCII2HEX(char[] cData) {
    byte[] eData = new byte[cData.length];

    for (int i=0 ; i < cData.length ; i++) {
      // Characters above 0xFF lose their high byte in this cast.
      eData[i] = (byte) cData[i];
    }

    // The returned array has the same length as the input and is newly allocated on each call.
    return eData;
  }
}
