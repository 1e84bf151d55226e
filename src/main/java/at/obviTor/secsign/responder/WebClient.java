/*
 * Builds the program's single main window, registers the cryptographic providers, configures the
 * IXSIL XML-signature library, and then runs a Responder worker thread that handles requests on
 * the listening port. main chooses the branding strings from a system property and a log flag from
 * the arguments, then constructs the window. The constructor runs initClient before it builds the
 * GUI, and it calls Start last. The responder field is shared by Start and Stopp, by the button
 * listeners, by the window-closing handler and by terminate. The static wInstance, read through
 * getInstance, stays null until the constructor returns.
 */
package at.obviTor.secsign.responder;

import at.obviTor.secsign.admin.JDlgLdap;
import at.obviTor.secsign.admin.JDlgProxy;
import at.obviTor.secsign.admin.JDlgZert;
import at.obviTor.secsign.util.MyCMSSecurityProvider;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.MyPrintStream;
import at.obviTor.util.SetProxy;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import iaik.cms.SecurityProvider;
import iaik.ixsil.init.IXSILInit;
import iaik.security.ecc.provider.ECCProvider;
import iaik.security.provider.IAIK;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Main window of the client. It sets up the security providers and IXSIL and
 * starts the Responder which handles the incoming requests.
 */
public class WebClient extends JFrame{
	

	/**
	 * Filled in by main before the window is built. Code that reads these fields before main has
	 * run sees the initial values instead.
	 */
	public static String SL_USER_AGENT      = ""; 
	public static String SL_VIEWER_CAPTION  = "";
	
    /**
     * Serves as the frame title, the first label and the key that getWindowHandle uses to look up
     * the native window. It must therefore be set before construction and match the frame's title.
     */
    public static String sTitle  =  "";
	
	
	// sl-protocol prefixes of incoming requests
	public static final String SL_PREFIX_12 = "sl12:";
	public static final String SL_PREFIX_11 = "sl11:";
	public static final String SL_PREFIX_10 = "sl10:";
	public static final String RA_PREFIX_10 = "ra10:";
	

	public static final boolean bTokenSupport                      = true;
	public static boolean       bUseInfoBoxPin                     = false;
	

	// internally used value to differentiate the currently sent
	// signing command by the protocol it is sent with
	public final static int PROTOCOL_OBVITOR 					   = 1;
	/**
	 * Distinct codes 1 to 4 that tag a signing command by its protocol. Compare against these
	 * constants rather than raw numbers.
	 */
	public final static int PROTOCOL_SL11                          = 2;
	public final static int PROTOCOL_SL12                          = 3;
	public final static int PROTOCOL_RA                          = 4;
	
	// used to contain the pin-value during async signing
	public static String pw                                        = "";

	// the one and only instance of WW client obtainable
	// by any class to produce a consistent main window view
	// and state
 	private static WebClient wInstance=null;
    
    /**
     * Cached native handle. 0 means it has not been looked up yet, so the first setToForeground
     * fetches it. setToBackground uses the cached value as it stands.
     */
    private int hWnd;
	
	// the global logging object
	private Log log = Log.getInstance();

	/**
	 * The  worker-thread to manage tasks received on the listening port.
	 */
	Responder responder;
	
	JButton btnClose;
	JButton btnStart;
	JButton btnStopp;
	JLabel labGlob;
	JLabel labStandGlob;
	JPanel panel;
	
	
	/**
	 * Entry point. It sets the static branding strings first, because the constructor reads sTitle
	 * for the frame title and the label. Only after that does it create and store the main window.
	 */
	public static void main(String[] args) throws Exception {
		
		try {
		// BEGIN set properties ###################################################################	
		String sConfig=System.getProperty("obviTor.config");
		// A missing obviTor.config property and any value other than "SVC" both give the default
		// branding.
		if(sConfig!=null)
		{
			// Only the exact value "SVC" selects the alternate branding. Any other value, such as
			// "svc", falls to the else branch.
			if(sConfig.equals("SVC"))
			{
				SL_VIEWER_CAPTION   = "BDC obviTorHVB - Secure Viewer";
				SL_USER_AGENT  = "citizen-card-environment/1.2 obviTorHVB/2.0.0";
				sTitle     =  "BDC obviTorHVB";
			}
			else
			{
				SL_VIEWER_CAPTION   = "BDC obviTor - Secure Viewer";
				SL_USER_AGENT  = "citizen-card-environment/1.2 obviTor/2.0.0";
				sTitle     =  "BDC obviTor";
			}
		}
		else
		{
			SL_VIEWER_CAPTION   = "BDC obviTor - Secure Viewer";
			SL_USER_AGENT  = "citizen-card-environment/1.2 obviTor/2.0.0";
			sTitle     =  "BDC obviTor";
		}
		// END set properties ###################################################################	
		
		
		
		// BEGIN get start-parameter ###################################################################	
		boolean bLogInfo=false;
		// Scans every argument. "-loginfo" anywhere turns on trace logging, repeating it changes
		// nothing, and other arguments are ignored.
		for (int i = 0; i < args.length; i++) 
		{
			if (args[i].equals("-loginfo"))
				bLogInfo=true;	
		}
		// END get start-parameter ###################################################################	
		
		
		// BEGIN create main window ##################################################################	
		wInstance = new WebClient(bLogInfo);
		// END create main window ##################################################################	
		
		}
		catch (Exception ex)
		{
			// Exceptions pass through unchanged.
			throw ex;
		}
		catch (Throwable th)
		{
			// Non-Exception throwables, such as Errors, are rethrown as a plain Exception that
			// holds just their message, so the declared throws Exception covers them.
			throw new Exception(th.getMessage());
		}
	 }
	
	
	/**
	 * creates the main window and starts the responder
	 * @param bLogInfo true=loginfos to display
	 */
	WebClient(boolean bLogInfo) throws Exception {

		// The title comes from the static sTitle that main set beforehand.
		super(sTitle);
		// Level 2 matches the level of the trace writes throughout this class. Level 0 is the
		// level the initClient failure write uses.
		if(bLogInfo)
		  setLogLevel(2);
		else
		  setLogLevel(0);
	
		log.write("class WebClient: WebClient: start", 2);
		
		// Set before any Swing component is created, so every control built below uses the system
		// look and feel.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		// Registers providers and IXSIL before any GUI or responder exists. If it throws,
		// construction stops and no responder is started.
		initClient();
		this.setState(Frame.ICONIFIED);
		
		 // A fixed width, not the packed frame width, is used to centre horizontally. On a
		 // 1920x1080 screen: x = (1920-100)/2 = 910 and y = 1080/2 = 540.
		 int width=100;
		  
		 Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		 setLocation((screenSize.width-width)/2,screenSize.height/2);
		 
		 // controls of the main window: start, stop and close the responder
		 labGlob=new JLabel(sTitle);
		 labStandGlob=new JLabel("Security Layer 127.0.0.1:3495");
		 btnStart=new JButton("Start");
		 // Start builds a fresh responder, Stopp interrupts and pauses the current one, and
		 // ExitListener marks a user termination, stops the responder and ends the process.
		 btnStart.addActionListener(new ClientCommandListener1(this));
		 btnStopp=new JButton("Stopp");
		 btnStopp.addActionListener(new ClientCommandListener2(this));
		 btnClose=new JButton("Beenden");
		 btnClose.addActionListener(new ExitListener(this));
		 panel=new JPanel();
		 panel.add(labGlob);
		 panel.add(labStandGlob);
		 panel.add(btnStart);
		 panel.add(btnStopp);
		 panel.add(btnClose);
		 getContentPane().add(panel);
		 // Sizes the frame to the preferred sizes of the five components in the panel.
		 pack();
		 
		 // The icon path is resolved against the installation directory, not the working
		 // directory.
		 Application app=new Application();
		 String sPathIcon = app.getInstallDir()+"/config/images/icon.gif";
		 setIconImage(new ImageIcon(sPathIcon).getImage());
		 
		 // Closing the window only terminates the responder. JFrame's default close operation,
		 // which is not changed here, hides the frame and does not call System.exit.
		 addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
             responder.terminate();
           }
		 });
		 
		// BEGIN start responder #############################################################
		
		// create and initialize the GlobalContext singleton instance
		GlobalContext.getInstance().setParentWindow(this);
		log.write("class WebClient: WebClient: GlobalContext generated", 2);
		
		
		// The GlobalContext parent window is set just before this call, so it is in place before
		// the responder thread starts.
		Start();
		
		// END start responder #############################################################
		log.write("class WebClient: WebClient: end", 2);
	 }
	
	/**
	 * creates the main window, this constructor runs without logging
	 */
	WebClient() throws Exception
	{
		// Delegates with logging off, that is, at level 0.
		this(false);
	
	}
		
	
	/**
	 *  this method makes the WebClient-object accessible from
	 * other classes
	 * @return WebClient
	 */
	public static WebClient getInstance()
	{
		// Returns null until main has finished constructing the window.
		return wInstance;
	}
	
	
	/**
	 *  this method makes the mainwindow (WebClient) accessible from
	 * other classes
	 * @return WebClient
	 */
	public WebClient getMainWindow()
	{
		return this;
	}
	
	/**
	 *  this method makes the splash screen accessible from
	 * other classes
	 * @return Splash
	 */
	public Splash getSplashWindow()
	{
		// Asks the current responder. Since Start replaces the responder, this reflects the latest
		// one.
		return(responder.getSplashWindow());
	}
	
	
	public int getWindowHandle()
	{
		// Looks the native handle up by window title, so it depends on sTitle matching the frame's
		// title.
		return JUtil.getHwnd(sTitle);
	}
	
 	
	public void setToBackground()
	{
		log.write("class WebClient: setToBackground: start", 2);
		// Clears always-on-top with the cached handle and then hides the frame.
		JUtil.setWindowAlwaysOnTop(this.hWnd, false);
		setVisible(false);
		log.write("class WebClient: setToBackground: end", 2);
	}
	

	public void setToForeground()
	{
		log.write("class WebClient: setToForeground: start", 2);
		setVisible(true);
		// The lookup happens after setVisible(true), so the window is showing when it is searched
		// for by title. The result is cached for later calls.
		if(hWnd==0)
			hWnd=getWindowHandle();
		
		JUtil.setWindowAlwaysOnTop(hWnd, true);
		log.write("class WebClient: setToForeground: end", 2);
	}
	

	
	/**
	 * Each dialog gets this window as owner and true as its second argument. The created reference
	 * is not kept.
	 */
	public void showCAs()
	{
		JDlgLdap dlg=new JDlgLdap(this,true);
	}
	
	public void showProxySettings()
	{
		JDlgProxy dlg=new JDlgProxy(this,true);
	}
	
	public void showTrustedCerts()
	{
		JDlgZert dlg=new JDlgZert(this,true);
	}
	
	//starts the workerthread to manage tasks received on the listening port
	private void Start() throws Exception
	{
		log.write("class WebClient: Start: start", 2);
		log.write("class WebClient: Start: start responder", 2);
		
		// A new Responder is built on every call, so Start can follow Stopp. Any previous
		// responder is terminated first.
		if(responder!=null)
			responder.terminate();
		// The old reference is dropped before a new Responder is built around this window and
		// started. Start can therefore follow Stopp, or run again, at any time.
		responder=null;
		responder = new Responder(this);
		responder.start();
		log.write("class WebClient: Start: started responder", 2);
		
		
		log.write("class WebClient: Start: end", 2);
	}
	
	//stops the workerthread to manage tasks received on the listening port
	private void Stopp() throws Exception
	{
		log.write("class WebClient: Stopp: start", 2);
		if(responder!=null)
		{
			log.write("class WebClient: Stopp: stop responder", 2);
			// Interrupts and pauses the thread but keeps the field set, so a later Start
			// terminates this same responder before replacing it.
			responder.interrupt();
			responder.pauseListening();
			
			log.write("class WebClient: Stopp: responder stopped", 2);
		}
		log.write("class WebClient: Stopp: end", 2);
	}
	

	/**
	 * Level 0 and level 2 are the two levels that setLogLevel receives from the constructor.
	 */
	private void disableLogging() {
		log.setLevel(0);
	}

	private void enableLogging() {
		log.setLevel(2);
	}
	
	

	// controls whether the PIN dialog belongs to the infobox
	private static void disableUseInfoboxPin() {
		// The public static flag read elsewhere. These helpers flip it for the whole process.
		bUseInfoBoxPin = false;
	}

	private static void enableUseInfoboxPin() {
		bUseInfoBoxPin = true;
	}
	
	
	/**
	 * Registers the IAIK and ECC providers, installs the CMS security provider and proxy settings,
	 * and then initialises IXSIL with property maps for configuration, algorithms and key managers
	 * before overriding selected algorithms. Any exception is logged and rethrown, which aborts
	 * the constructor.
	 */
	private void initClient() throws Exception 
	{
		log.write("class WebClient: initClient: start", 2);
		
		//START PRINTSTREAM #############################################################
		//
		PrintStream origErr = System.err;
		// The original streams are saved so they can be restored once provider registration, which
		// runs under the MyPrintStream wrappers, has finished.
		PrintStream origOut = System.out;
		System.setErr(new MyPrintStream(System.err));
		System.setOut(new MyPrintStream(System.out));
		//ENDE PRINTSTREAM #############################################################
		
		IAIK.addAsProvider(false);
		// Both providers are added while output is wrapped.
		ECCProvider.addAsProvider();
		
		//START PRINTSTREAM #############################################################
		//
		System.setErr(origErr);
		// Restores the saved streams, so later output bypasses MyPrintStream.
		System.setOut(origOut);
		//ENDE PRINTSTREAM #############################################################
		
		SecurityProvider.setSecurityProvider(new MyCMSSecurityProvider());
		// proxy settings (and the BDC_up properties the OCSP and reference requests read)
		SetProxy.set();
		log.write("class WebClient: initClient: after iaik - add provider", 2);
		
		// A failure anywhere in the IXSIL setup reaches the catch below.
		try
		{
			
			//Arbeitsverzeichnis
			String sWorkUserDir=System.getProperty("user.dir").replace('\\', '/');
			
			// IXSIL Setup
			Properties ixsilConfigProperties = new Properties();
			// Language and country codes for IXSIL exception messages.
			ixsilConfigProperties.setProperty ("IXSILException.ISOLanguageCode", "en");
			ixsilConfigProperties.setProperty ("IXSILException.ISOCountryCode", "US");


			ixsilConfigProperties.setProperty ("location.initProperties", "file:/c:/");


			// File names for the algorithm and key manager properties, even though init also
			// receives both maps directly below.
			ixsilConfigProperties.setProperty ("location.algorithmsProperties", "algorithms.properties");
			ixsilConfigProperties.setProperty ("location.keyManagerProperties", "keyManager.properties");
		
		
			// The implementing classes for the algorithm factory and the verifier key manager.
			ixsilConfigProperties.setProperty ("AlgorithmFactory.ImplementingClass", "iaik.ixsil.algorithms.AlgorithmFactoryDefaultImpl");
			ixsilConfigProperties.setProperty ("VerifierKeyManager.ImplementingClass", "iaik.ixsil.keyinfo.KeyManagerImpl");

			
			// Namespace Prefix
			ixsilConfigProperties.setProperty ("namespacePrefix.XMLSignature", "dsig:");
			// The prefixes used for the signature and schema-instance namespaces.
			ixsilConfigProperties.setProperty ("namespacePrefix.XMLSchemaInstance", "xsi:");
			
			// DOMUtils
			ixsilConfigProperties.setProperty ("DOMUtils.ImplementingClass", "iaik.ixsil.util.DOMUtilsImpl");
			ixsilConfigProperties.setProperty ("DOMUtils.ErrorHandler.reportWarnings", "true");
			ixsilConfigProperties.setProperty ("DOMUtils.ErrorHandler.reportErrors", "true");
			ixsilConfigProperties.setProperty ("DOMUtils.ErrorHandler.reportFatalErrors", "true");
			ixsilConfigProperties.setProperty ("DOMUtils.SignatureSchema", "file:///"+sWorkUserDir+"/config/schemas/inline_signature.xsd");
				
			// XPathUtils
			ixsilConfigProperties.setProperty ("XPathUtils.ImplementingClass", "iaik.ixsil.util.XPathUtilsImpl");
			
			// Canonicalization Algorithms
			ixsilConfigProperties.setProperty ("CanonicalXMLSerializer.CanonicalXMLImplementingClass", "iaik.ixsil.util.CanonicalXMLSerializerImpl");
			// Plain and exclusive canonical serialisation both map to the same class.
			ixsilConfigProperties.setProperty ("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass", "iaik.ixsil.util.CanonicalXMLSerializerImpl");
	
			
			// Algorithms Properties
			Properties algorithmsProperties = new Properties();
			// Keys take the form "Kind.URI", such as Canonicalization, Signature, Digest or
			// Transform followed by the algorithm URI, and each maps to the class that implements
			// it.
			algorithmsProperties.setProperty ("Canonicalization.http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML");
			algorithmsProperties.setProperty ("Canonicalization.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXMLWithComments");
			algorithmsProperties.setProperty ("Canonicalization.http://www.w3.org/2001/10/xml-exc-c14n#", "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXML");
			algorithmsProperties.setProperty ("Canonicalization.http://www.w3.org/2001/10/xml-exc-c14n#WithComments", "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments");
			algorithmsProperties.setProperty ("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1", "iaik.ixsil.algorithms.SignatureAlgorithmImplRSA");
			algorithmsProperties.setProperty ("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1", "iaik.ixsil.algorithms.SignatureAlgorithmImplDSA");
			algorithmsProperties.setProperty ("Signature.http://www.w3.org/2000/09/xmldsig#hmac-sha1", "iaik.ixsil.algorithms.SignatureAlgorithmImplHMAC");
			algorithmsProperties.setProperty ("Digest.http://www.w3.org/2000/09/xmldsig#sha1", "iaik.ixsil.algorithms.DigestAlgorithmImplSHA1");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "iaik.ixsil.algorithms.TransformImplCanonicalXML");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", "iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/2001/10/xml-exc-c14n#", "iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/2001/10/xml-exc-c14n#WithComments", "iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXMLWithComments");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/2000/09/xmldsig#base64", "iaik.ixsil.algorithms.TransformImplBase64Decode");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/TR/1999/REC-xpath-19991116", "iaik.ixsil.algorithms.TransformImplXPath");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/2000/09/xmldsig#enveloped-signature", "iaik.ixsil.algorithms.TransformImplEnvelopedSignature");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/TR/1999/REC-xslt-19991116", "iaik.ixsil.algorithms.TransformImplXSLT");
			algorithmsProperties.setProperty ("Transform.http://www.w3.org/2002/06/xmldsig-filter2", "iaik.ixsil.algorithms.TransformImplXPath2");
			// Key Manager Properties
			Properties keyManagerProperties = new Properties();
			// Maps each KeyInfo child element to its key provider. The Subelement entries 01 to 03
			// list those same three elements.
			keyManagerProperties.setProperty ("http://www.w3.org/2000/09/xmldsig#:X509Data", "iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data");
			keyManagerProperties.setProperty ("http://www.w3.org/2000/09/xmldsig#:KeyValue", "iaik.ixsil.keyinfo.KeyProviderImplKeyValue");
			keyManagerProperties.setProperty ("http://www.w3.org/2000/09/xmldsig#:RetrievalMethod", "iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod");
			keyManagerProperties.setProperty ("Subelement.01", "http://www.w3.org/2000/09/xmldsig#:KeyValue");
			keyManagerProperties.setProperty ("Subelement.02", "http://www.w3.org/2000/09/xmldsig#:X509Data");
			keyManagerProperties.setProperty ("Subelement.03", "http://www.w3.org/2000/09/xmldsig#:RetrievalMethod");
			
			// own trust manager for the X509Data key provider
			keyManagerProperties.setProperty("KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass","at.obviTor.secsign.util.MyX509TrustManagerImpl");
	        
			// initialize IXSIL and replace some algorithms by own implementations
			IXSILInit.init(ixsilConfigProperties, algorithmsProperties, keyManagerProperties);
			// Must run after IXSILInit.init. It replaces the RSA-SHA1 signature and SHA1 digest
			// set above with the program's own classes and adds SHA-256, RIPEMD-160 and SHA-512
			// digests.
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1", "at.obviTor.secsign.util.MySignatureAlgorithmImplRSA");
			IXSILInit.setAlgorithmProperty("Digest.http://www.w3.org/2000/09/xmldsig#sha1", "at.obviTor.secsign.util.MyDigestAlgorithmImplSHA1");
			IXSILInit.setAlgorithmProperty("Digest.http://www.w3.org/2001/04/xmlenc#sha256", "at.obviTor.secsign.util.MyDigestAlgorithmImplSHA256");
			IXSILInit.setAlgorithmProperty("Digest.http://www.w3.org/2001/04/xmlenc#ripemd160", "at.obviTor.secsign.util.MyDigestAlgorithmImplRipeMD160");
			IXSILInit.setAlgorithmProperty("Digest.http://www.w3.org/2001/04/xmlenc#sha512", "at.obviTor.secsign.util.MyDigestAlgorithmImplSHA512");
		    
			// Signaturverfahren der ECCPRovider werden auf IXSIL Implementierung umgeleitet
			IXSILInit.setAlgorithmProperty("Signature.http://www.iaik.at/XMLSignature#ecdsa-p192-sha1", "at.obviTor.secsign.ixsiladdon.SignatureAlgorithmImplECDSAP192");
			// These two entries differ only in one date segment of the namespace URI, and both map
			// to the same ECDSA class.
			IXSILInit.setAlgorithmProperty("Signature.http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1", "at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA");
			IXSILInit.setAlgorithmProperty("Signature.http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1", "at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA");
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA");
			// RSA with SHA-256 and RSA with RIPEMD-160 use the same class as RSA-SHA1.
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "at.obviTor.secsign.util.MySignatureAlgorithmImplRSA");
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "at.obviTor.secsign.util.MySignatureAlgorithmImplRSA");
			// neue ECDSA Signature Algorithmenbezeichnungen
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA");
				
			// The ECDSA-RIPEMD160 identifier maps to the same ECDSA class as the other ECDSA
			// entries.
			IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160", "at.obviTor.secsign.util.MySignatureAlgorithmImplECDSA");
			
			
			// Turns on IXSIL's own debug logging regardless of the log level chosen for this
			// class.
			IXSILInit.setPrintDebugLog(true);
			
			
			
			log.write("class WebClient: initClient: end", 2);
						
		}
		catch (Exception ex)
		{
			// Written at level 0, then rethrown so the constructor fails with the original
			// exception.
			log.write("class WebClient: initClient: Exception:"+ex.getMessage(),0);
			throw ex;
		}
		
   	 
	}
	
	/**
	 * Applies the level to the shared Log instance.
	 */
	private void setLogLevel(int iLevel)
	{
		
		log.setLevel(iLevel);
	}

	
	/**
	 * Ends the current responder without touching the window or the process.
	 */
	private void terminate() 
	{
		this.responder.terminate();
	}
	
	/**
	 * Starts the responder.
	 */
	static class ClientCommandListener1 implements ActionListener {
		
		/**
		 * The window whose Start is called on each click.
		 */
		final WebClient client;

		ClientCommandListener1(WebClient client) {
			this.client = client;
		}

		/**
		 * starts the responder of the client
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			// Each click builds a new responder, and any running one is terminated first.
			try {
				client.Start();
			} catch (Exception ex) {
				// Errors are printed to stderr and not passed back to the event thread, so the
				// window stays usable.
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the responder.
	 */
	static class ClientCommandListener2 implements ActionListener {
		
		/**
		 * The window whose Stopp is called on each click.
		 */
		final WebClient client;

		ClientCommandListener2(WebClient client) {
			this.client = client;
		}

		/**
		 * stops the responder of the client
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) 
		{
			try {
				// Does nothing beyond logging when no responder exists. Any failure is printed to
				// stderr.
				client.Stopp();
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
}
