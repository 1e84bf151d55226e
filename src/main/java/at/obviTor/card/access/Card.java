/*
 * Wraps a single smart-card reader connection in a lazily created singleton that connects on first
 * use and drops the connection on most failures. Most card operations call init when no card
 * object is connected, and init loops with a blocking insert-card dialog until the reader reports
 * a card, then connects and caches the hash algorithm. The reader, the card object and the static
 * instance are shared state: releaseInstance disconnects and clears all three, so the next
 * getInstance builds a fresh object. Signing and decryption run init, optional update and final
 * steps on the card, taking the PIN either on the reader's own pad or from an on-screen dialog.
 * The token-status methods poll the reader and show a countdown dialog until the wanted state
 * appears, the user presses cancel or the time limit passes.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.DecryptionApplication;
import at.obviTor.card.config.InfoboxApplication;
import at.obviTor.card.config.Protection;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.admin.JDlgPinEntry;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.ASignPCS;
import at.obviTor.util.jni.BankCard;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.ECardG4;
import at.obviTor.util.jni.ECardng;
import at.obviTor.util.jni.FileInfo;
import at.obviTor.util.jni.JUtil;
import at.obviTor.util.jni.Perimeter;
import at.obviTor.util.jni.Reader;
import at.obviTor.util.jni.ReaderFactory;
import at.obviTor.util.jni.SCard;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This class provides access to smart cards. An object of this class can be
 * used to access cards.
 */
public class Card {
	public static final int HASH_SHA1 = 1;
	public static final int HASH_SHA256 = 2;
	public static final int HASH_RIPEMD160 = 3;
	public static final int HASH_SHA512 = 4;
	public static final int CARD_NOT_INITIALIZED = -1;
	public static final int CARD_UNKNOWN = 0;
	public static final int CARD_BANKCARD = 4;
	public static final int CARD_ECARD = 5;
	public static final int CARD_OCARD = 6;
	public static final int CARD_ECARDNG = 7;
	public static final int CARD_ECARDG4 = 8;
	public static final int CARD_ASIGNPCS = 9;
	public static final int IDENTITY_lINK_AVAILABLE = 1;
	public static final int IDENTITY_lINK_NOT_AVAILABLE = 2;
	public static final int TOKEN_READY = 1;
	public static final int TOKEN_REMOVED = 0;
	public static final String CARD_DATA_CARDNUMBER = "CardNumber";
	public static final String CARD_DATA_IDENTITYLINK = "IdentityLink";
	public static final String CARD_DATA_SIGNATURECERTIFICATE = "SignatureCertificate";
	public static final String CARD_DATA_CRYPTOCERTIFICATE = "CryptoCertificate";
	public static final String CARD_DATA_CACERTIFICATE = "CACertificate";
	public static final String CARD_DATA_ROOTCACERTIFICATE = "RootCACertificate";
	public static final String CARD_DATA_PUBKEYSIG = "PubKey_SIG";
	public static final String CARD_DATA_PUBKEYDEC = "PubKey_DEC";
	public static final String CARD_DATA_CARDHOLDER = "Cardholder";
	public static final String CARD_DATA_CARDTYPE = "CardType";
	public static final int ID_INFOBOX_IDENTITYLINK = 0;
	public static final int ID_INFOBOX_RFU1 = 1;
	public static final int ID_INFOBOX_RFU2 = 2;
	public static final int ID_INFOBOX_SIGNATURECERTIFICATE = 3;
	public static final int ID_INFOBOX_CRYPTOCERTIFICATE = 4;
	public static final int ID_PIN_SIG = 0;
	public static final int ID_PIN_DEC = 1;
	/**
	 * The value 0 matches the pinLength that verifyPIN passes to the reader when the minimum and
	 * maximum PIN lengths differ.
	 */
	public static final int SIG_PIN_LENGTH_VARIABLE = 0;
	public static final int FILETYPE_TRANSPARENT = 1;
	public static final int FILETYPE_LINEAR_TLV1 = 4;
	public static final int FILETYPE_LINEAR_TLV2 = 5;
	/**
	 * Passed as the length argument of every readlen call when readCardFile reads a
	 * record-structured file.
	 */
	public static final int READ_RECORD = 4;

	private boolean bTokenStatus = false;
	private boolean bTokenStatusThreadFinished = false;
	private String sThreadFinisher = "";
	/**
	 * Obtained from ReaderFactory by init and the token-status methods, and handed back to it in
	 * releaseInstance; null means no connection is held.
	 */
	private Reader reader = null;
	/**
	 * Connected card object; null makes most public operations call init first, and both reset and
	 * releaseInstance set it back to null.
	 */
	private SCard scard = null;
	private String name = null;
	/**
	 * Set only by init from the connected card, so a connection opened through the token-status
	 * methods leaves the previous value (0 before any init).
	 */
	private int iHashAlg;
	private Log log;
	/**
	 * Shared singleton; releaseInstance clears it, after which exists returns false and
	 * getInstance creates a new object.
	 */
	private static Card card;
	/**
	 * Owner for the insert-card and PIN dialogs; the token-status methods also read its splash
	 * window, so they need an instance created through getInstance(WebClient).
	 */
	private WebClient frame = null; // corresponding dialog
	protected JButton btnOK = null;
	protected JButton btnCancel = null;
	private boolean bCancled;
	private JDialog dlg;
	private ResourceBundle rb;

	/**
	 * @throws CardAdminException
	 */
	private Card(WebClient frame) throws CardAdminException {
		log = Log.getInstance();
		log.write("class Card: constructor: begin", 2);

		reader = null;
		scard = null;
		name = null;
		
		// is the perimeter broken? if yes -> stop
		if (Perimeter.getInstance().checkPerimeter()) {
			log.write("class Card: constructor: security perimeter broken.", 0);
			throw new CardAdminException(0x08004002, "Secure Perimeter broken.");
		}

		this.frame = frame;
		
		rb = LangRes.getInstance().getBundle();

		log.write("class Card: constructor: end", 2);
	}

	/**
	 * @throws CardAdminException
	 */
	private Card() throws CardAdminException {
		// This variant skips the perimeter check and leaves frame null, so init parents its
		// insert-card dialog on a temporary JFrame.
		log = Log.getInstance();
		log.write("class Card: constructor: begin", 2);

		reader = null;
		scard = null;
		name = null;
		
		rb = LangRes.getInstance().getBundle();

		log.write("class Card: constructor: end", 2);
	}

	/**
	 * Only the first call's frame is kept; later calls with a different frame return the existing
	 * object unchanged.
	 */
	public static Card getInstance(WebClient frame) throws CardAdminException {
		if (card == null) {
			card = new Card(frame);
		}
		return card;
	}

	/**
	 * Returns the existing instance whichever constructor made it; a newly created one gets no
	 * frame.
	 */
	public static Card getInstance() throws CardAdminException {
		if (card == null) {
			card = new Card();
		}
		return card;
	}

	/**
	 * True from the first getInstance until a releaseInstance call that finds a reader held.
	 */
	public static boolean exists() {
		if (card == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Blocks until a card is connected: each pass asks the reader for its status; a positive
	 * status connects and ends the loop, while zero or less shows the insert-card dialog and waits
	 * for OK, which re-checks the status, or cancel, which releases and throws. A null reader
	 * releases and throws at once.
	 */
	private void init() throws CardAdminException {
		String st = null;
		log.write("class Card: init: begin", 2);
		reader = ReaderFactory.getReader();
		if (reader != null) {
			log.write("class Card: init: found reader", 2);
			st = rb.getString("Card_10");
			boolean noCardFound = true;
			while (noCardFound) {
				log.write("class Card: init: before getStatus", 2);
				int status = reader.getStatus();
				log.write("class Card: init: after getStatus", 2);
				if (status > 0) {
					log.write("class Card: init: Status > 0", 2);
					scard = reader.connectCheckPriv();
					log.write("class Card: init: after connect", 2);
					iHashAlg = scard.getHashAlg();
					log.write("class Card: init: hash-alg:" + iHashAlg, 2);
					noCardFound = false;
				} else {
					log.write("class Card: init: no valid card found.", 0);
					JDlgCardEntry ce;
					// The dialog needs an owner window, so without a frame a throwaway JFrame is
					// created and disposed as soon as a button has been pressed.
					JFrame owner = null;
					if (frame != null) {
						ce = new JDlgCardEntry(frame, st, 14);
						ce.show();
					} else {
						owner = new JFrame();
						ce = new JDlgCardEntry(owner, st, 14);
						ce.show();
					}
					// bring the msg-box on top--> modal windows
					int hwnd = JUtil.getHwnd(rb.getString("Card_20"));
					if (hwnd != 0) {
						JUtil.setWindowAlwaysOnTop(hwnd, true);
					}

					// Polls the dialog every 10 ms; interruptions are swallowed, so only a button
					// press ends the wait.
					while (!ce.okPressed() && !ce.cancelPressed()) {
						try {
							Thread.sleep(10);
						} catch (Exception ex2) {
						}
					}
					if (owner != null) {
						owner.dispose();
					}
					if (ce.cancelPressed() == true) {
						ce.dispose();
						log.write("class Card: init: user selected cancel on insert card dialog", 2);
						// Releasing before throwing means the next call starts from a fresh
						// instance.
						releaseInstance();
						throw new CardAdminException(0x80000006, "user selected cancel on insert - card dialog");

					}
					if (ce.okPressed() == true) {
						ce.dispose();
					}
				}
			}
		} else {
			log.write("class Card: init: no valid card - reader found", 0);
			releaseInstance();
			throw new CardAdminException(0x80000004, "no valid card reader found");
		}
	}

	/**
	 * @return int
	 */
	public int getTokenStatus() throws CardAdminException {
		log.write("class: Card: getTokenStatus with timelimit: start", 2);
		// bmyCard records that no connection existed before the call, so a connection opened only
		// for this probe is closed again before TOKEN_READY is returned; otherwise the new
		// connectCheckPriv result replaces the old card object and is kept.
		boolean bmyCard = false;
		if (scard == null) {
			bmyCard = true;
		}
		reader = ReaderFactory.getReader();
		if (reader != null) {
			log.write("class Card: getTokenStatus: found reader", 2);
			if (reader.getStatus() > 0) {
				log.write("class Card: getTokenStatus: card detected", 2);
				try {
					scard = reader.connectCheckPriv();
					log.write("class Card: getTokenStatus: known card", 2);
				} catch (CardAdminException ex3) {
					// A failed connect drops everything and propagates the exception instead of
					// reporting TOKEN_REMOVED.
					releaseInstance();
					log.write("class Card: getTokenStatus: error during connect", 0);
					throw ex3;
				}
				log.write("class Card: getTokenStatus: Token available", 2);
				if (bmyCard) {
					releaseInstance();
				}
				return Card.TOKEN_READY;
			} else {
				log.write("class Card: getTokenStatus: no card found", 2);
				// With no card present the instance is released even when the caller had been
				// connected before.
				releaseInstance();
				return Card.TOKEN_REMOVED;

			}

		} else {
			releaseInstance();
			log.write("class Card: init: no valid card - reader found", 0);
			throw new CardAdminException(0x80000004, "no valid card-reader detected");
		}

	}

	/**
	 * @return int
	 */
	public int getTokenStatus(String sTokenStatus, int seconds) throws CardAdminException {
		log.write("class: Card: getTokenStatusTime with timelimit: start. Parameters: sTokenStatus: " + sTokenStatus
				+ " waitTime: " + seconds, 2);
		// A thin logging wrapper: sTokenStatus must be "ready" or "removed", and any other value
		// ends in a CardAdminException from checkTokenStatusTime.
		try {
			log.write("class Card: getTokenStatusTime: before checkTokenStatusTime", 2);
			return checkTokenStatusTime(sTokenStatus, seconds);
		} catch (CardAdminException ex4) {
			log.write("class Card: getTokenStatusTime: No token available", 2);
			throw ex4;
		}
	}

	/**
	 * @return int
	 */
	private int checkTokenStatusTime(String sTokenStatus, int seconds) throws CardAdminException {
		log.write("class Card: checkTokenStatusTime: begin", 2);
		// Same ownership rule as getTokenStatus(): a connection that did not exist before this
		// call is released again before returning.
		boolean bmyCard = false;
		JDlgCardEntry ce = null;
		try {
			if (scard == null) {
				bmyCard = true;
			}
			reader = ReaderFactory.getReader();
			if (reader != null) {
				log.write("class Card: checkTokenStatusTime: found reader", 2);
				if (sTokenStatus.equals("ready")) {
					boolean noCardFound = true;
					String st = rb.getString("Card_30");
					log.write("class Card: checkTokenStatusTime: Required Tokenstatus: 'ready'", 2);
					// The dialog is only shown once the frame's splash window is visible, so frame
					// must not be null; one JDlgCardEntry is reused for every pass and re-armed
					// through init after OK.
					Splash splash = frame.getSplashWindow();
					ce = new JDlgCardEntry(frame, st, 12);
					long start = System.currentTimeMillis();
					while (noCardFound) {
						log.write("class Card: checkTokenStatusTime: before getStatus", 2);
						int status = reader.getStatus();
						log.write("class Card: checkTokenStatusTime: after getStatus", 2);
						if (status > 0) {
							log.write("class Card: checkTokenStatusTime: Status > 0", 2);
							scard = reader.connectCheckPriv();
							log.write("class Card: checkTokenStatusTime: after connect", 2);
							noCardFound = false;
						}

						else {
							log.write("class Card: checkTokenStatusTime: no valid card found.", 0);
							while (!splash.isShowing()) {
								try {
									Thread.sleep(50);
								} catch (Exception excp) {
								}

							}

							ce.show();
							// bring the msg-box on top--> modal windows
							int hwnd = JUtil.getHwnd(rb.getString("Card_20"));
							if (hwnd != 0) {
								JUtil.setWindowAlwaysOnTop(hwnd, true);
							}

							while (!ce.okPressed() && !ce.cancelPressed()) {
								// Remaining seconds shown: with seconds = 30 and 12500 ms elapsed,
								// 30 - 12500/1000 = 30 - 12 = 18.
								ce.setTime("Der Vorgang wird in "
										+ ((long) seconds - ((System.currentTimeMillis() - start) / 1000))
										+ " Sekunden abgebrochen.");
								// Times out once elapsed time exceeds seconds*1000, e.g. more than
								// 30000 ms for 30 seconds; the product is computed in int, so
								// seconds must stay below about 2.1 million.
								if ((System.currentTimeMillis() - start) > (seconds * 1000)) {
									ce.dispose();
									// After a timeout the reader is probed once more: a card
									// present is connected and the loop ends with TOKEN_READY,
									// while no card releases the instance and returns
									// TOKEN_REMOVED.
									try {
										if (reader.getStatus() > 0) {
											scard = reader.connectCheckPriv();
										} else {
											throw new Exception("no valid card found");
										}
									} catch (Exception excp) {
										releaseInstance();
										return Card.TOKEN_REMOVED;
									}
									if (bmyCard) {
										releaseInstance();
									}
									noCardFound = false;
									break;
								}

								try {
									Thread.sleep(10);
								} catch (Exception ex8) {
								}
							}
							// Cancel ends the wait like a timeout, and the same final probe
							// chooses between TOKEN_READY and TOKEN_REMOVED.
							if (ce.cancelPressed() == true) {
								ce.dispose();
								try {
									if (reader.getStatus() > 0) {
										scard = reader.connectCheckPriv();
									} else {
										throw new Exception("no valid card found");
									}
								} catch (Exception ex9) {
									releaseInstance();
									return Card.TOKEN_REMOVED;
								}
								if (bmyCard) {
									releaseInstance();
								}
								noCardFound = false;
							}
							// OK re-arms the dialog and goes round the outer loop, which reads the
							// reader status again.
							if (ce.okPressed() == true) {
								ce.init();
							}
						}

					}

				} else if (sTokenStatus.equals("removed")) {
					// In removed mode a status of zero or less returns TOKEN_REMOVED at once; if
					// the card is still present when time runs out or the user cancels, the loop
					// ends through the shared tail and the method returns TOKEN_READY.
					boolean cardFound = true;
					String st = rb.getString("Card_40");
					log.write("class Card: checkTokenStatusTime: Required Tokenstatus: 'removed'", 2);
					Splash splash = frame.getSplashWindow();
					ce = new JDlgCardEntry(frame, st, 12);
					long start = System.currentTimeMillis();
					while (cardFound) {
						int status = reader.getStatus();
						log.write("class Card: checkTokenStatusTime: Card-Status: " + status, 2);
						if (status <= 0) {
							releaseInstance();
							ce.dispose();
							return Card.TOKEN_REMOVED;
						} else {
							while (!splash.isShowing()) {
								try {
									Thread.sleep(50);
								} catch (Exception excp) {
								}

							}

							ce.show();
							// bring the msg-box on top--> modal windows
							int hwnd = JUtil.getHwnd(rb.getString("Card_20"));
							if (hwnd != 0) {
								JUtil.setWindowAlwaysOnTop(hwnd, true);
							}

							while (!ce.okPressed() && !ce.cancelPressed()) {
								ce.setTime("Der Vorgang wird in "
										+ ((long) seconds - ((System.currentTimeMillis() - start) / 1000))
										+ " Sekunden abgebrochen.");
								if ((System.currentTimeMillis() - start) > (seconds * 1000)) {
									ce.dispose();
									try {
										if (reader.getStatus() > 0) {
											scard = reader.connectCheckPriv();
										} else {
											throw new Exception("no valid card found");
										}
									} catch (Exception ex12) {
										releaseInstance();
										ce.dispose();
										return Card.TOKEN_REMOVED;
									}
									if (bmyCard) {
										releaseInstance();
									}
									cardFound = false;
									break;
								}

								try {
									Thread.sleep(10);
								} catch (Exception ex13) {
								}
							}
							if (ce.cancelPressed() == true) {
								ce.dispose();
								try {
									if (reader.getStatus() > 0) {
										scard = reader.connectCheckPriv();
									} else {
										throw new Exception("no valid card found");
									}
								} catch (Exception ex14) {
									releaseInstance();
									return Card.TOKEN_REMOVED;
								}
								if (bmyCard) {
									releaseInstance();
								}
								cardFound = false;
							}
							if (ce.okPressed() == true) {
								ce.init();
							}
						}
					}
				} else {
					log.write("class Card: checkTokenStatusTime: no valid card status requested.", 0);
					throw new CardAdminException(0x80000004, "no valid card status requested");
				}
			} else {
				log.write("class Card: checkTokenStatusTime: no valid card - reader found", 0);
				throw new CardAdminException(0x80000004, "no valid card reader found");
			}
			// Reached only with a connected card; a connection opened by this call is dropped
			// again before TOKEN_READY is returned.
			if (bmyCard) {
				releaseInstance();
			}
			if (ce != null) {
				ce.dispose();
			}
			return Card.TOKEN_READY;
		} catch (CardAdminException ex15) {
			// Any CardAdminException, including an unknown status word or a missing reader, drops
			// the connection and disposes the dialog before propagating.
			releaseInstance();
			if (ce != null) {
				ce.dispose();
			}
			throw ex15;
		}
	}

	public void loginCard() throws CardAdminException {
		log.write("class Card: loginCard: Started", 2);
		// Connects only if no card object exists yet, so repeated calls do not prompt again; a
		// failed init releases the instance.
		try {
			if (scard == null) {
				init();
			}
		} catch (CardAdminException ex16) {
			releaseInstance();
			throw ex16;
		}
	}

	public void logoutCard() {
		log.write("class Card: logoutCard: Started", 2);
		// Also clears the static instance, so exists reports false afterwards.
		releaseInstance();
	}

	/**
	 * @return byte[]
	 */
	public byte[] getATR() throws CardAdminException {
		log.write("class Card: getATR: start", 2);
		byte[] atr = null;
		// The pattern used by most operations here: connect lazily through init, delegate to the
		// card object, and release the instance on any CardAdminException before rethrowing.
		try {
			if (scard == null) {
				init();
			}
			if (scard != null) {
				log.write("class Card: getATR: found SCard Object", 2);
				atr = scard.getATR();
			}
			log.write("class Card: getATR: end", 2);
			return atr;
		} catch (CardAdminException ex17) {
			releaseInstance();
			throw ex17;
		}

	}

	public void releaseInstance() {
		// A no-op when no reader is held, so repeated calls are harmless; otherwise it
		// disconnects, returns the reader to the factory and nulls the reader, the card object,
		// the name and the singleton.
		if (reader != null) {
			log.write("class Card: releaseInstance: start", 2);
			reader.disconnect();
			ReaderFactory.releaseInstance(reader);
			reader = null;
			scard = null;
			card = null;
			name = null;
			log.write("class Card: releaseInstance: stop", 2);
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isACOS04() throws CardAdminException {
		log.write("class Card: isACOS04: start", 2);
		boolean b = false;
		try {
			if (scard == null) {
				init();
			}
			if (scard != null) {
				log.write("class Card: isACOS04: found SCard Object",2);
				// Only BankCard objects are asked about ACOS04; every other card type yields
				// false.
				if (scard instanceof BankCard)
				{
					log.write("class Card: isACOS04: found BankCard Object",2);
					b = ((BankCard)scard).isACOS04();
				}
			}
			log.write("class Card: isACOS04: end", 2);
			return b;
		} catch (CardAdminException ex17) {
			releaseInstance();
			throw ex17;
		}

	}
	
	/**
	 * @return boolean
	 */
	public boolean isASignPCS() throws CardAdminException {
		log.write("class Card: isASignPCS: start", 2);
		boolean b = false;
		try {
			if (scard == null) {
				init();
			}
			if (scard != null) {
				log.write("class Card: isASignPCS: found SCard Object",2);
				// Decided only by the class of the connected card object.
				if (scard instanceof ASignPCS)
				{
					log.write("class Card: isASignPCS: found ASignPCS Object",2);
					b = true;
				}
			}
			log.write("class Card: isASignPCS: end", 2);
			return b;
		} catch (CardAdminException ex17) {
			releaseInstance();
			throw ex17;
		}

	}
	
	/**
	 * @return boolean
	 */
	public boolean isECardng_ACOS04() throws CardAdminException {
		log.write("class Card: isECardng_ACOS04: start", 2);
		boolean b = false;
		try {
			if (scard == null) {
				init();
			}
			if (scard != null) {
				log.write("class Card: isECardng_ACOS04: found SCard Object",2);
				// ECardng and ECardG4 are probed the same way: select the application below, then
				// try to open file C002 inside it.
				if (scard instanceof ECardng || scard instanceof ECardG4)
				{
					log.write("class Card: isECardng_ACOS04: found ECardng Object",2);
					byte[] bytAID = new byte[8];
					bytAID[0] = (byte)0xd0;
					bytAID[1] = (byte)0x40;
					bytAID[2] = (byte)0x00;
					bytAID[3] = (byte)0x00;
					bytAID[4] = (byte)0x17;
					bytAID[5] = (byte)0x00;
					bytAID[6] = (byte)0x18;
					bytAID[7] = (byte)0x01;
					// The returned code is not checked here; a CardAdminException thrown by
					// gotoApplication reaches the outer handler, whose second releaseInstance then
					// finds no reader and does nothing.
					gotoApplication(bytAID);
					try {
						byte[] path = new byte[2];
						path[0] = (byte)0xC0;
						path[1] = (byte)0x02;
						// Opening and immediately closing is only an existence test; a
						// CardAdminException from either call leaves b false.
						int nFH = scard.open(path);
						scard.close(nFH);
						b = true;
						log.write("class Card: isECardng_ACOS04: found ACOS04 comp. IdentityLink (C002)",2);
					}
					catch (CardAdminException ex18) {
						log.write("class Card: isECardng_ACOS04: ACOS04 comp. IdentityLink not found",2);
						// this entry does not exist -- it is a standard ECard
					}
				}
			}
			log.write("class Card: isECardng_ACOS04: end", 2);
			return b;
		} catch (CardAdminException ex18) {
			releaseInstance();
			throw ex18;
		}

	}

	/**
	 * @param byAID
	 * @return int
	 */
	public int gotoApplication(byte[] byAID) throws CardAdminException {
		log.write("class Card: gotoApplication: start", 2);
		// Returns the card's changeDirectory result unchanged, or 0 if no card object exists after
		// init.
		try {
			int res = 0;
			if (scard == null) {
				init();
			}
			if (scard != null) {
				log.write("class Card: gotoApplication: found SCard Object", 2);
				res = scard.changeDirectory(byAID);
			}
			log.write("class Card: gotoApplication: end", 2);
			return res;
		} catch (CardAdminException ex18) {
			releaseInstance();
			throw ex18;
		}
	}

	/**
	 * @param path
	 * @return CardData
	 */
	public CardData readCardFile(byte[] path, int recordNumber) throws CardAdminException {
		log.write("class Card: readCardFile: start", 2);
		CardData cd = null;
		try {
			if (scard == null) {
				init();
			}
			byte[] byData = null;
			if (scard != null) {
				log.write("class Card: readCardFile: found SCard Object", 2);
				// Given the cut arguments, a six-byte path has its first four bytes selected as
				// the directory path and its last two kept as the file id; paths of two bytes or
				// fewer are opened in the current directory.
				if (path.length > 2)
				{
					// select the parent directories, keep only the file id
					try {
						byte[] byPath = SCUtils.cut(path, 0, path.length - 2);
						path = SCUtils.cut(path, path.length - 2, path.length);
						int res = scard.changeDirectoryPath(byPath);
						// A non-zero selection result becomes a CardAdminException carrying that
						// code, and other exceptions are mapped to a generic code below.
						if (res != 0) {
							throw new CardAdminException(res, "class Card: readCardFile: cannot select directory");
						}

					} catch (Exception ex19) {
						if (ex19 instanceof CardAdminException) {
							throw (CardAdminException) ex19;
						}
						throw new CardAdminException(0x80000005, "class Card: readCardFile: cannot select directory");
					}
				}
				int fileHandle = scard.open(path);
				FileInfo fi = scard.getFileInfo(fileHandle);
				// Without file information the file is read as transparent, and recordNumber keeps
				// the caller's value.
				int nFileType = FILETYPE_TRANSPARENT;
				if (fi != null) {
					nFileType = fi.type;
					// A non-positive recordNumber means the whole file: 0 with fi.size 512 reads
					// 512 bytes; for transparent files recordNumber is used as a byte count.
					if (recordNumber <= 0) {
						recordNumber = fi.size;
					}
				}
				if (nFileType == FILETYPE_TRANSPARENT) {

					byData = scard.readlen(fileHandle, recordNumber);
					cd = new CardData(nFileType, byData);
				}
				else {
					cd = new CardData(nFileType);
					try {
						// read records until the card reports that no more are available
						while (true) {
							byData = scard.readlen(fileHandle, READ_RECORD);
							cd.addRecord(byData);
						}
					} catch (CardAdminException ex30) {
						if (ex30.getErrorCode() != 0x80040001) {
							throw ex30;
						}
					}
				}
				scard.close(fileHandle);
				// byData holds the transparent content or the last record read, so a record file
				// whose first read already ends the loop, or an empty read, is reported as missing
				// from the card.
				if(byData == null)
					throw new CardAdminException(0x80060002, "File ist auf eingesteckter Karte nicht vorhanden.");
				if(byData.length == 0)
					throw new CardAdminException(0x80060002, "File ist auf eingesteckter Karte nicht vorhanden.");
			}
			log.write("class Card: readCardFile: end", 2);
			return cd;
		} catch (CardAdminException ex20) {
			releaseInstance();
			throw ex20;
		}

	}

	/**
	 * @param parent
	 * @param hashValue
	 * @param sigData
	 * @param signpin
	 * @return byte[]
	 */
	public byte[] sign( java.awt.Window parent,
			byte[] hashValue, SignatureApplication sigData, int signpin) throws CardAdminException {
		// The order is fixed: signInit selects the key (FID_KID parsed as hex, so "10" becomes 16)
		// with the optional MSE bytes and signpin, signUpdate sends the hash, and signFinal or
		// signFinal_PIN returns the signature.
		log.write("class Card: sign: start", 2);
		if (scard == null) {
			log.write("class Card: sign: scard == null -> init", 2);
			init();
			log.write("class Card: sign: after init", 2);
		}
		byte[] byResPSO = null;
		if (scard != null) {
			JDialog dlg = null;
			log.write("class Card: sign: scard != null", 2);
			try {
				log.write("class Card: sign: before signInit", 2);
				CardObject co = sigData.getSigKey();
				Protection pd = co.getProtection();
				byte[] mse = null;
				try {
					// An MSE string that fromHex cannot parse leaves mse null, and that null is
					// passed to signInit.
					mse = SCUtils.fromHex(sigData.getMSE());
				} catch (Exception ex20) {
				}
				int res = scard.signInit(Integer.parseInt(co.getFID_KID(), 16), mse, signpin);
				if (res != 0) {
					log.write("class Card: sign: cannot initialize signing, res:" + res, 0);
					throw new CardAdminException(res, "class Card: signInit: Cannot initialize signing");
				} else {
					log.write("class Card: sign: after signInit", 2);
					log.write("class Card: sign: before signUpdate", 2);
					res = scard.signUpdate(hashValue);
					log.write("class Card: sign: after signUpdate", 2);
					if (res != 0) {
						log.write("class Card: sign: cannot update signing, res:" + res, 0);
						throw new CardAdminException(res, "class Card: sign: Cannot update signing");
					} else {
						// A secure reader takes the PIN on its own pad, so only a prompt window is
						// shown; otherwise the PIN is typed into JDlgPinEntry, and a null
						// protection skips both and signs with PID 0 and an empty PIN.
						if (reader.isSecure() == true && pd != null) {
							String text = "";
							if (pd != null) {
								text = rb.getString("Card_50")+pd.getName()+ rb.getString("Card_60");
							}

							dlg = new JDialog(parent);
							java.awt.Panel p = new java.awt.Panel();
							p.setLayout(new java.awt.GridLayout(0, 1));
							java.awt.Button buy = new java.awt.Button(text);
							p.add(buy, "Center");

							java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
							dlg.getContentPane().add(p, "Center");
							dlg.setUndecorated(true);
							dlg.pack();
							// The prompt window gets the button's packed size plus 50 pixels of
							// height and is centred: 300x80 on a 1920x1080 screen lands at (810,
							// 500).
							java.awt.Dimension dim = buy.getSize();
							dim.height += 50;
							dlg.setSize(dim);
							dlg.setLocation((screenSize.width - dim.width) / 2, (screenSize.height - dim.height) / 2);
							if (reader.shallUseGUI() == true && pd != null) {
								dlg.show();

								dlg.toFront();

							}
							log.write("class Card: sign: before perimeter", 2);
							// The perimeter is checked again just before the card is asked for the
							// signature.
							if (Perimeter.getInstance().checkPerimeter()) {
								log.write("class Card: sign: secure perimeter broken", 0);
								throw new CardAdminException(0x08004002, "Secure Perimeter broken.");
							}
							log.write("class Card: sign: after checkPerimeter", 2);
							// The boolean argument is the inverse of useComputeSig.
							byResPSO = scard.signFinal(pd.getPID(), !sigData.useComputeSig());
							dlg.dispose();
							log.write("class Card: sign: after signFinal", 2);
						} else {
							byte[] pin = null;
							if (pd != null) {
								JDlgPinEntry jdlgpin;
								// The parent is cast to JDialog or otherwise to JFrame, so it must
								// be one of the two.
								if(parent instanceof JDialog)
									jdlgpin = new JDlgPinEntry((JDialog)parent, true, pd.getName()+":", pd.getMaxLen(), pd.getMinLen());
								else
									jdlgpin = new JDlgPinEntry((JFrame)parent, true, pd.getName()+":", pd.getMaxLen(), pd.getMinLen());
								
								if (jdlgpin.pressedOK() == false) {
									// PushButton CANCEL
									log.write("class Card: sign: user pressed cancel", 2);
									throw new CardAdminException(0x80000006, "User pressed CANCEL");
								}
								String spin = jdlgpin.getPIN();
								if (spin.length() > 0) {
									try {
										// PIN characters are sent as ISO-8859-1 bytes, one byte
										// per character.
										pin = spin.getBytes("ISO-8859-1");
									} catch (Exception ex21) {
									}
									log.write("class Card: sign: before signFinal_PIN", 2);
									byResPSO = scard.signFinal_PIN(pd.getPID(), !sigData.useComputeSig(), pin);
									log.write("class Card: sign: after signFinal_PIN", 2);
								} else {
									log.write("class Card: sign: no pin entered", 2);
									throw new CardAdminException(0x80060002, "no pin entered");
								}
							} else {
								pin = new byte[0];
								log.write("class Card: sign: before signFinal_PIN empty pin", 2);
								byResPSO = scard.signFinal_PIN(0, !sigData.useComputeSig(), pin);
								log.write("class Card: sign: after signFinal_PIN", 2);
							}
						}
					}
				}
			} catch (CardAdminException ex22) {
				log.write("class Card: sign: CardAdminException:" + ex22.getMessage(), 2);
				// On failure the method waits two seconds, releases the card and rethrows; the
				// finally block disposes the prompt on every path.
				try {
					Thread.sleep(2000); // short pause before releasing the card
				} catch (Exception ex) {
				}
				releaseInstance();
				throw ex22;
			} finally {
				if (dlg != null)
					dlg.dispose();
			}
		}
		log.write("class Card: sign: stop", 2);
		return byResPSO;
	}

	/**
	 * @param parent
	 * @param decryptHashValue
	 * @param decData
	 * @return byte[]
	 */
	public byte[] decrypt( java.awt.Window parent,
			byte[] decryptHashValue, DecryptionApplication decData) throws CardAdminException {
		// Mirrors sign without an update step: decryptInit selects the key and MSE, then
		// decryptFinal on a secure reader, or decryptFinal_PIN with a typed or empty PIN,
		// processes decryptHashValue in one call.
		log.write("class Card: decrypt: start", 2);
		if (scard == null) {
			log.write("class Card: decrypt: scard == null -> init", 2);
			init();
			log.write("class Card: decrypt: after init", 2);
		}
		byte[] byRes = null;
		if (scard != null) {
			JDialog dlg = null;
			log.write("class Card: decrypt: scard != null", 2);
			try {
				log.write("class Card: decrypt: before decInit", 2);
				CardObject co = decData.getDecryptionKey();
				Protection pd = co.getProtection();
				byte[] mse = null;
				try {
					mse = SCUtils.fromHex(decData.getMSE());
				} catch (Exception ex20) {
				}
				int res = scard.decryptInit(Integer.parseInt(co.getFID_KID(), 16), mse);
				if (res != 0) {
					log.write("class Card: decrypt: cannot initialize decrypt, res:" + res, 0);
					throw new CardAdminException(res, "class Card: decryptInit: Cannot initialize decrypt");
				} else {
					log.write("class Card: decrypt: after decryptInit", 2);
					{
						if (reader.isSecure() == true && pd != null) {
							String text = "";
							if (pd != null) {
								text = rb.getString("Card_50")+pd.getName()+ rb.getString("Card_60");
							}

							dlg = new JDialog(parent);
							java.awt.Panel p = new java.awt.Panel();
							p.setLayout(new java.awt.GridLayout(0, 1));
							java.awt.Button buy = new java.awt.Button(text);
							p.add(buy, "Center");

							java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
							dlg.getContentPane().add(p, "Center");
							dlg.setUndecorated(true);
							dlg.pack();
							java.awt.Dimension dim = buy.getSize();
							dim.height += 50;
							dlg.setSize(dim);
							dlg.setLocation((screenSize.width - dim.width) / 2, (screenSize.height - dim.height) / 2);
							if (reader.shallUseGUI() == true && pd != null) {
								dlg.show();

								dlg.toFront();

							}
							log.write("class Card: decrypt: before perimeter", 2);
							if (Perimeter.getInstance().checkPerimeter()) {
								log.write("class Card: decrypt: secure perimeter broken", 0);
								throw new CardAdminException(0x08004002, "Secure Perimeter broken.");
							}
							log.write("class Card: decrypt: after checkPerimeter", 2);
							byRes = scard.decryptFinal(pd.getPID(), decryptHashValue);
							dlg.dispose();
							log.write("class Card: decrypt: after decryptFinal", 2);
						} else {
							byte[] pin = null;
							if (pd != null) {
								JDlgPinEntry jdlgpin;
								if(parent instanceof JDialog)
									jdlgpin = new JDlgPinEntry((JDialog)parent, true, pd.getName()+":", pd.getMaxLen(), pd.getMinLen());
								else
									jdlgpin = new JDlgPinEntry((JFrame)parent, true, pd.getName()+":", pd.getMaxLen(), pd.getMinLen());
								
								if (jdlgpin.pressedOK() == false) {
									// PushButton CANCEL
									log.write("class Card: decrypt: user pressed cancel", 2);
									throw new CardAdminException(0x80000006, "User pressed CANCEL");
								}
								String spin = jdlgpin.getPIN();
								if (spin.length() > 0) {
									try {
										pin = spin.getBytes("ISO-8859-1");
									} catch (Exception ex21) {
									}
									log.write("class Card: decrypt: before decryptFinal_PIN", 2);
									byRes = scard.decryptFinal_PIN(pd.getPID(), decryptHashValue, pin);
									log.write("class Card: decrypt: after decryptFinal_PIN", 2);
								} else {
									log.write("class Card: decrypt: no pin entered", 2);
									throw new CardAdminException(0x80060002, "no pin entered");
								}
							} else {
								pin = new byte[0];
								log.write("class Card: decrypt: before decryptFinal_PIN empty pin", 2);
								byRes = scard.decryptFinal_PIN(0, decryptHashValue, pin);
								log.write("class Card: decrypt: after decryptFinal_PIN", 2);
							}
						}
					}
				}
			} catch (CardAdminException ex22) {
				log.write("class Card: decrypt: CardAdminException:" + ex22.getMessage(), 2);
				try {
					Thread.sleep(2000); // short pause before releasing the card
				} catch (Exception ex) {
				}
				releaseInstance();
				throw ex22;
			} finally {
				if (dlg != null)
					dlg.dispose();
			}
		}
		log.write("class Card: decrypt: stop", 2);
		return byRes;
	}

	/**
	 * @param file
	 */
	public void verifyPIN(InfoboxApplication file) throws CardAdminException {
		// Uses the protection of the infobox's card object; on a secure reader the reader checks
		// the PIN itself through performVerification, otherwise the typed PIN goes to
		// scard.verifyPIN, and a non-zero result becomes a CardAdminException with that code.
		log.write("class Card: verifyPIN: Started", 2);
		JDialog dlg = null;
		int keyID = 0;
		try {
			if (scard == null) {
				init();
			}
			Protection pd = file.getIdentifier().getCardObject().getProtection();
			if (scard != null) {
				log.write("class Card: verifyPIN: found SCard Object", 2);
				if (reader.isSecure() == true) { // use secure PIN-entry
					dlg = new JDialog(frame);
					String sTitle = "Karten - Status";
					dlg.setTitle(sTitle);
					java.awt.Panel p = new java.awt.Panel();
					p.setLayout(new java.awt.GridLayout(0, 1));
					String text = rb.getString("Card_50")+pd.getName()+ rb.getString("Card_60");
					java.awt.Button buy = new java.awt.Button(text);
					p.add(buy, "Center");

					java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
					dlg.getContentPane().add(p, "Center");
					dlg.setUndecorated(true);
					dlg.pack();
					java.awt.Dimension dim = buy.getSize();
					dim.height += 50;
					dlg.setSize(dim);
					dlg.setLocation((screenSize.width - dim.width) / 2, (screenSize.height - dim.height) / 2);
					try {
						// Any exception from the GUI query or the window handling is turned into a
						// generic CardAdminException.
						if (reader.shallUseGUI() == true) {
							dlg.show();

							// bring the msg-box on top--> modal windows
							int hwnd = JUtil.getHwnd(sTitle);
							if (hwnd != 0) {
								JUtil.setWindowAlwaysOnTop(hwnd, true);
							}
						}
					} catch (Exception ex54) {
						log.write("class Card: verifyPIN: Error at Reader-GUI-Detection.", 2);
						throw new CardAdminException(0x80000005,
								"class Card: verifyPIN: Cannot detect weather the reder supports GUI or not.");
					}
					log.write("class Card: verifyPIN: before perimeter", 2);
					if (Perimeter.getInstance().checkPerimeter()) {
						throw new CardAdminException(0x08004002, "Secure Perimeter broken.");
					}
					// Fixed-length PINs give the reader their exact length: min 6 and max 6 give
					// 6, while min 4 and max 8 give 0.
					int pinLength = 0; 	// zero means a variable PIN length
					if (pd.getMinLen() == pd.getMaxLen())
						pinLength =  pd.getMinLen(); 
					int res = reader.performVerification(pd.getPID(), pd.getFormat(), pinLength);
					log.write("class Card: verifyPIN: result-performVerification:" + res, 2);
					if (res != 0) {
						log.write("class Card: verifyPIN: cannot verifyPIN, res:" + res, 0);
						throw new CardAdminException(res, "class Card: verifyPIN: Cannot verifyPIN");
					} else {
						log.write("class Card: verifyPIN: successful, res:" + res, 2);
					}
				} else {
					JDlgPinEntry jdlgpin = new JDlgPinEntry(frame, true, pd.getName()+":", pd.getMaxLen(), pd.getMinLen());
					if (jdlgpin.pressedOK() == false) {
						// PushButton CANCEL
						log.write("class Card: verifyPIN: user pressed cancel", 2);
						throw new CardAdminException(0x80000006, "User pressed CANCEL");
					}
					String spin = jdlgpin.getPIN();
					if (spin.length() > 0) {
						byte[] pin = null;
						try {
							pin = spin.getBytes("ISO-8859-1");
						} catch (Exception ex21) {
						}
						int res = scard.verifyPIN(pd.getPID(), pin);
						if (res != 0) {
							log.write("class Card: verifyPIN: cannot verifyPIN, res:" + res, 0);
							throw new CardAdminException(res, "class Card: verifyPIN: Cannot verifyPIN");
						} else {
							log.write("class Card: verifyPIN: successful, res:" + res, 2);
						}
					} else {
						log.write("class Card: verifyPIN: no pin entered", 2);
						throw new CardAdminException(0x80060002, "no pin entered");
					}
				}
			}
		} catch (CardAdminException ex26) {
			log.write("class Card: verifyPIN: CardAdminException:" + ex26.getErrorCode(), 0);
			throw ex26;
		} catch (Exception ex55) {
			log.write("class Card: verifyPIN: Exception:" + ex55.getMessage(), 0);
			throw new CardAdminException(0x80000005, "function verifyPIN aborted");
		} finally {
			if (dlg != null)
				dlg.dispose();
		}
	}

	/**
	 * @param file
	 * @param pin
	 */
	public void verifyPIN_Silent(InfoboxApplication file, String pin) throws CardAdminException {
		// Same as the non-secure branch of verifyPIN but with the PIN supplied by the caller and
		// no dialog; nothing is released on failure.
		log.write("class Card: verifyPIN_Silent: Started", 2);
		int keyID = 0;
		try {
			if (scard == null) {
				init();
			}
			Protection pd = file.getIdentifier().getCardObject().getProtection();
			if (scard != null) {
				log.write("class Card: verifyPIN_Silent: found SCard Object", 2);
				byte[] pinbytes = null;
				try {
					pinbytes = pin.getBytes("ISO-8859-1");
				} catch (Exception ex21) {
				}
				int res = scard.verifyPIN(pd.getPID(), pinbytes);
				if (res != 0) {
					log.write("class Card: verifyPIN_Silent: cannot verifyPIN, res:" + res, 0);
					throw new CardAdminException(res, "class Card: verifyPIN_Silent: Cannot verifyPIN_Silent");
				} else {
					log.write("class Card: verifyPIN_Silent: successful, res:" + res, 2);
				}
			}
		} catch (CardAdminException ex26) {
			log.write("class Card: verifyPIN_Silent: CardAdminException:" + ex26.getErrorCode(), 0);
			throw ex26;
		} catch (Exception ex55) {
			log.write("class Card: verifyPIN_Silent: Exception:" + ex55.getMessage(), 0);
			throw new CardAdminException(0x80000005, "function verifyPIN_Silent aborted");
		}
	}

	/**
	 * @param data
	 * @return byte[]
	 */
	public byte[] directIO(byte[] data) throws CardAdminException {
		// Does not connect lazily: an earlier operation must have connected the card, or this
		// throws.
		if (scard != null) {
			return scard.directIO(data);
		} else {
			log.write("class Card: directIO: card not initialized", 0);
			throw new CardAdminException(0x80060002, "card not initialized");
		}
	}

	/**
	 * @param nAlgID
	 * @param nKeyNum
	 * @param nDTMode
	 * @param nRSAPaddingAlg
	 * @param nHashAlg
	 * @param byDTData
	 * @param byPin
	 * @return int
	 */
	public int performVerification_EXT(int nAlgID, int nKeyNum, int nDTMode, int nRSAPaddingAlg, int nHashAlg,
			byte[] byDTData, byte[] byPin) throws CardAdminException {
		// Uses the reader kept from the last connection and never calls init.
		if (reader != null) {
			return reader.performVerification_EXT(nAlgID, nKeyNum, nDTMode, nRSAPaddingAlg, nHashAlg, byDTData, byPin);
		} else {
			log.write("class Card: performVerification_EXT: reader not initialized", 0);
			throw new CardAdminException(0x80060002, "reader not initialized");
		}
	}

	/**
	 * @param bResetCard
	 */
	public void reset(boolean bResetCard) throws CardAdminException {
		// A successful reset clears only the card object and keeps the reader, so the next lazily
		// connecting operation runs init again; without a reader nothing happens.
		int res = 0;
		log.write("class Card: reset: start", 2);
		try {
			if (reader != null) {
				log.write("class Card: reset: reader initialized", 2);
				res = reader.reset(bResetCard);
				if (res != 0) {
					log.write("class Card: reset: error:" + res, 0);
					throw new CardAdminException(res, "class Card: reset: error:" + res);
				} else {
					scard = null;
					log.write("class Card: reset: OK", 2);
				}
			}
			log.write("class Card: reset: end", 2);
		} catch (CardAdminException ex26) {
			releaseInstance();
			throw ex26;
		}
	}

	/**
	 * @return int
	 */
	public int getHashAlg() {
		// Returns the value cached by the most recent init.
		return iHashAlg;
	}

}
