/*
 * Builds a fixed-size Swing frame that shows the current activation state, takes a licence code
 * plus contact details, and runs the activation. On open, initializeComponent lays out ten rows of
 * label/field pairs, a status label and a progress bar. It fills the status text from
 * Activation.GetActivationState() and pre-fills the code from ObviTorConf. Pressing the activate
 * button checks the required fields, then starts a worker thread. That thread picks one of three
 * Activation calls depending on proxy settings, turns the result into a licence with
 * CreateLicence, and re-reads the state. On success it saves the code back to ObviTorConf; errors
 * are shown in message boxes and logged to standard output.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.util.Log;
import at.obviTor.util.SetProxy;
import at.obviTor.util.jni.Activation;
import at.obviTor.util.jni.ActivationInfo;
import at.obviTor.util.jni.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import java.util.Base64;

/**
 * Frame that shows the current activation state, collects a licence code and contact data, runs
 * the activation through Activation on a worker thread and, on success, stores the licence code in
 * ObviTorConf.
 */
public class JDlgActivation extends JFrame
{
    private Log            log = Log.getInstance();

    /**
     * Holds the icon last loaded by setIcon, so the image is also kept on the instance and not
     * only passed to setIconImage.
     */
    private Image          hsimage;
    /**
     * Refers to this frame and is assigned at the end of initializeComponent. The worker Runnable
     * uses it as the parent of its message dialogs, because inside the anonymous class this means
     * the Runnable, not the frame.
     */
    private JFrame         jDlgActivation;
    private LangRes        langRes;
    /**
     * Bundle from LangRes that supplies every label, button text, mnemonic and message, looked up
     * by JDlgActivation_ and MsgBox_ keys.
     */
    private ResourceBundle rb;
    private JPanel         contentPane;

    private JPanel         pnlCenterGridLayout;
    private JButton        btnAktivieren;
    private JButton        btnCancel;
    private JPanel         pnlBottomFlowLayout;
    private JLabel         jLabel1;
    private JTextField     txfCode;
    private JPanel         pnl1;
    private JLabel         jLabel2;
    private JTextField     txfNachname;
    private JPanel         pnl2;
    private JLabel         jLabel3;
    private JTextField     txfVorname;
    private JPanel         pnl3;
    private JLabel         jLabel4;
    private JTextField     txfFirma;
    private JPanel         pnl4;
    private JLabel         jLabel5;
    private JTextField     txfStrasse;
    private JPanel         pnl5;
    private JLabel         jLabel6;
    private JTextField     txfPLZ;
    private JPanel         pnl6;
    private JLabel         jLabel7;
    private JTextField     txfOrt;
    private JPanel         pnl7;
    private JLabel         jLabel8;
    private JTextField     txfEmail;
    private JPanel         pnl8;
    /**
     * Set indeterminate while an activation thread runs and switched back when the thread ends.
     */
    private JProgressBar   jProgressBar1;
    private JPanel         pnl9;
    /**
     * Status line shown in bold blue 14-point text. It is filled at construction and updated again
     * by the worker thread after an activation attempt.
     */
    private JLabel         jStatus;
    private JPanel         pnl10;

    public JDlgActivation()
    {
        initializeComponent();
    }
    /**
     * Switches to the platform look and feel before building the frame, so every component created
     * in the constructor picks it up. Any exception from either step is only printed, and no frame
     * is shown.
     */
    public static void main()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            JDlgActivation dlg = new JDlgActivation();
            dlg.show();
        } catch (Exception e)
        {
            System.out.println("class JDlgSignFile: main, exception:" + e.getMessage());
        }
    }

    /**
     * The standard entry point delegates to the no-argument main, so both paths behave the same.
     */
    public static void main(String[] args)
    {
        main();
    }

    /**
     * Builds all components, wires the two buttons, computes the initial status text and pre-fills
     * the licence code, then sizes and centres the frame. It must finish before jDlgActivation is
     * usable, because that field is assigned only at the very end.
     */
    private void initializeComponent()
    {
        this.langRes = LangRes.getInstance();
        this.rb = langRes.getBundle();

        contentPane = (JPanel) getContentPane();
        pnlCenterGridLayout = new JPanel();
        btnAktivieren = new JButton();
        btnCancel = new JButton();
        pnlBottomFlowLayout = new JPanel();
        jLabel1 = new JLabel();
        txfCode = new JTextField(30);
        // The document is replaced by a SetMaxText built with the same number as the field's
        // column count. The later setColumns(20) calls change only the visible width, not the
        // number given here; for example txfPLZ is built with 10 but shown 20 columns wide.
        txfCode.setDocument(new SetMaxText(30));
        pnl1 = new JPanel();
        jLabel2 = new JLabel();
        txfNachname = new JTextField(30);
        txfNachname.setDocument(new SetMaxText(30));
        pnl2 = new JPanel();
        jLabel3 = new JLabel();
        txfVorname = new JTextField(20);
        txfVorname.setDocument(new SetMaxText(20));
        pnl3 = new JPanel();
        jLabel4 = new JLabel();
        txfFirma = new JTextField(30);
        txfFirma.setDocument(new SetMaxText(30));
        pnl4 = new JPanel();
        jLabel5 = new JLabel();
        txfStrasse = new JTextField(30);
        txfStrasse.setDocument(new SetMaxText(30));
        pnl5 = new JPanel();
        jLabel6 = new JLabel();
        txfPLZ = new JTextField(10);
        txfPLZ.setDocument(new SetMaxText(10));
        pnl6 = new JPanel();
        jLabel7 = new JLabel();
        txfOrt = new JTextField(30);
        txfOrt.setDocument(new SetMaxText(30));
        pnl7 = new JPanel();
        jLabel8 = new JLabel();
        txfEmail = new JTextField(30);
        txfEmail.setDocument(new SetMaxText(30));
        pnl8 = new JPanel();
        jProgressBar1 = new JProgressBar();
        jProgressBar1.setPreferredSize(new Dimension(250,20));
        pnl9 = new JPanel();
        jStatus = new JLabel();
        pnl10 = new JPanel();

        contentPane.setLayout(new BorderLayout(10, 10));
        contentPane.add(pnlCenterGridLayout, BorderLayout.CENTER);
        contentPane.add(pnlBottomFlowLayout, BorderLayout.SOUTH);

        // A GridLayout with ten rows and zero columns puts each of the ten panels pnl1 to pnl10 in
        // its own full-width row, in the order added.
        pnlCenterGridLayout.setLayout(new GridLayout(10, 0, 0, 0));
        pnlCenterGridLayout.add(pnl1, 0);
        pnlCenterGridLayout.add(pnl2, 1);
        pnlCenterGridLayout.add(pnl3, 2);
        pnlCenterGridLayout.add(pnl4, 3);
        pnlCenterGridLayout.add(pnl5, 4);
        pnlCenterGridLayout.add(pnl6, 5);
        pnlCenterGridLayout.add(pnl7, 6);
        pnlCenterGridLayout.add(pnl8, 7);
        pnlCenterGridLayout.add(pnl9, 8);
        pnlCenterGridLayout.add(pnl10, 9);
        pnlCenterGridLayout.setBorder(BorderFactory.createEtchedBorder());
        btnAktivieren.setText(rb.getString("JDlgActivation_10"));
        // The mnemonic is the first character of a separate resource string, so that string must
        // not be empty or charAt(0) throws while the frame is being built.
        btnAktivieren.setMnemonic(rb.getString("JDlgActivation_20").charAt(0));
        btnAktivieren.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                btnAktivieren_actionPerformed(e);
            }
        });
        btnCancel.setText(rb.getString("JDlgActivation_30"));
        btnCancel.setMnemonic(rb.getString("JDlgActivation_40").charAt(0));
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                btnCancel_actionPerformed(e);
            }
        });
        pnlBottomFlowLayout.setLayout(new FlowLayout(FlowLayout.CENTER, 6, 5));
        pnlBottomFlowLayout.add(btnAktivieren, 0);
        pnlBottomFlowLayout.add(btnCancel, 1);
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText(rb.getString("JDlgActivation_50"));
        // A fixed preferred width of 106 pixels on every label keeps the text fields in the
        // FlowLayout rows aligned in one column.
        jLabel1.setPreferredSize(new Dimension(106, 22));
        txfCode.setColumns(20);
        pnl1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl1.add(jLabel1, 0);
        pnl1.add(txfCode, 1);
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText(rb.getString("JDlgActivation_60"));
        jLabel2.setPreferredSize(new Dimension(106, 22));
        txfNachname.setColumns(20);
        pnl2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl2.add(jLabel2, 0);
        pnl2.add(txfNachname, 1);
        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText(rb.getString("JDlgActivation_70"));
        jLabel3.setPreferredSize(new Dimension(106, 22));
        txfVorname.setColumns(20);
        pnl3.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl3.add(jLabel3, 0);
        pnl3.add(txfVorname, 1);
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText(rb.getString("JDlgActivation_80"));
        jLabel4.setPreferredSize(new Dimension(106, 22));
        txfFirma.setColumns(20);
        pnl4.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl4.add(jLabel4, 0);
        pnl4.add(txfFirma, 1);
        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText(rb.getString("JDlgActivation_90"));
        jLabel5.setPreferredSize(new Dimension(106, 22));
        txfStrasse.setColumns(20);
        pnl5.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl5.add(jLabel5, 0);
        pnl5.add(txfStrasse, 1);
        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText(rb.getString("JDlgActivation_100"));
        jLabel6.setPreferredSize(new Dimension(106, 22));
        txfPLZ.setColumns(20);
        pnl6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl6.add(jLabel6, 0);
        pnl6.add(txfPLZ, 1);
        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText(rb.getString("JDlgActivation_110"));
        jLabel7.setPreferredSize(new Dimension(106, 22));
        txfOrt.setColumns(20);
        pnl7.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl7.add(jLabel7, 0);
        pnl7.add(txfOrt, 1);
        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText(rb.getString("JDlgActivation_120"));
        jLabel8.setPreferredSize(new Dimension(106, 22));
        txfEmail.setColumns(20);
        pnl8.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnl8.add(jLabel8, 0);
        pnl8.add(txfEmail, 1);
        // Keeps the current font family but forces bold at size 14, so the status line stands out
        // from the field labels.
        jStatus.setFont(new Font(jStatus.getFont().getFontName(), Font.BOLD, 14));
        jStatus.setForeground(Color.blue);
        pnl9.setLayout(new FlowLayout(FlowLayout.CENTER));
        pnl9.add(jStatus, 0);
    	pnl10.setLayout(new FlowLayout(FlowLayout.CENTER));
    	pnl10.add(jProgressBar1, 0);

        jProgressBar1.setIndeterminate(false);
        
        // Queries the stored activation state once, at construction, to choose the initial status
        // text.
        Activation m = new Activation();
        String tempS;
        ActivationInfo ai = m.GetActivationState();
        String sAppName = null;
        // Integer.MIN_VALUE is the errorCode this class treats as "state read without error"; only
        // then are the activated and feature flags looked at.
        if (ai.errorCode == Integer.MIN_VALUE)
        {
            if (ai.activated == true)
            {
                if (ai.auftragAT == true)
                {
                    tempS = rb.getString("JDlgActivation_270");
                } else
                {
                    // The text is built from a base string plus one suffix for each enabled
                    // feature and a closing parenthesis. For example, with eCard and PDF enabled
                    // and D-Trust off, it becomes the key-130 text followed by " eCard PDF)".
                    tempS = rb.getString("JDlgActivation_130");
                    if (ai.eCardEnabled == true)
                    {
                        tempS += " eCard";
                    }
                    if (ai.pdfEnabled == true)
                    {
                        tempS += " PDF";
                    }
                    if (ai.dtrust == true)
                    {
                        tempS += " D-Trust";
                    }
                    tempS += ")";
                }
            } else
            {
                // Shown when the state was read but the product is not activated. The remaining
                // day count sits between two resource strings; with daysRemaining 14 it reads key
                // 140 text, then 14, then key 150 text.
                tempS = rb.getString("JDlgActivation_140") + ai.daysRemaining + rb.getString("JDlgActivation_150");
            }
        } else if (ai.errorCode == -2147483639)
        {
            // This one specific errorCode gets its own message; every other non-success code falls
            // through to the generic text below.
            tempS = rb.getString("JDlgActivation_160");
        } else
        {
            tempS = rb.getString("JDlgActivation_170");
        }
        jStatus.setText(tempS);
        // The accessible name repeats the status text so that screen readers announce the
        // activation state with the window.
        this.getAccessibleContext().setAccessibleName(rb.getString("JDlgActivation_180") + tempS);
        
	  	// A failure to load the configuration is only printed. The frame still opens, just without
	  	// a pre-filled licence code.
	  	ObviTorConf signConf=null;
	  	try
        { 
	  		signConf = ObviTorConf.getInstance();
        }catch (Exception f){ 
        	System.out.println("Fehler beim Laden der Konfiguration:" + f.getMessage());	
        }
        if ( signConf != null )	txfCode.setText(signConf.getLicenceCode());        
        setTitle(rb.getString("JDlgActivation_190"));
        setIconImage(this.setIcon());

        // Centres the frame by integer division of the free space. On a 1920x1080 screen the
        // 389x408 frame goes to x=(1920-389)/2=765 and y=(1080-408)/2=336.
        setSize(new Dimension(389, 408));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        this.setResizable(false);
        jDlgActivation = this;
    }

    /**
     * Hides and disposes the frame without touching the configuration or any activation in
     * progress.
     */
    private void btnCancel_actionPerformed(ActionEvent e)
    {
        setVisible(false);
        dispose();
    }

    /**
     * Checks the input, then hands the network work to a new thread so the event thread is not
     * blocked. The progress bar and button state are set before the thread starts.
     */
    private void btnAktivieren_actionPerformed(ActionEvent e)
    {
		// Only the licence code, the two name fields and the e-mail must be non-empty. The
		// txfFirma, txfStrasse, txfPLZ and txfOrt fields may be blank and are passed through as
		// they are.
		if (   txfCode.getText().length() > 0
			&& txfNachname.getText().length() > 0
			&& txfVorname.getText().length() > 0
			&& txfEmail.getText().length() > 0)
		{ 		
	        Runnable doActivation = new Runnable()
	        {
	            public void run()
	            {

	    			// The https proxy properties below are read only after SetProxy.set() has been
	    			// called on this thread.
	    			SetProxy.set();
	    			
		            Activation m = new Activation();
		            String s_proxy_username=null;
		            String s_proxy_password=null;
		            boolean useProxy=false;
		            boolean useProxyAuth=false;
		            String adresse;
		             
	        		String s_proxyHost   = System.getProperty("https.proxyHost"); 
	        		String s_proxyPort   = System.getProperty("https.proxyPort"); 
		            // The three address fields are sent as one string joined by semicolons. Street
		            // "A", postcode "B" and town "C" become "A;B;C", and empty fields still leave
		            // their separators, for example "A;;C".
		            adresse= txfStrasse.getText() + ";"
		            		+ txfPLZ.getText() + ";"
		            		+ txfOrt.getText();
		            System.out.println("class JDlgActivation: btnAktivieren_actionPerformed: s_proxyHost: " + s_proxyHost); 
	    			// A proxy counts as configured only when https.proxyHost is present and
	    			// non-empty; the port is read but never checked.
	    			if (s_proxyHost != null && s_proxyHost.length() > 0) { 
	    				useProxy = true;
	    			} 
	    			// Credentials are taken only when the BDC_up_s property is not "none" and
	    			// contains "Basic ". The text after that marker is MIME-Base64-decoded as
	    			// UTF-8.
	    			if (!System.getProperty("BDC_up_s").toString().equals("none")) { 
		    			String proxy = System.getProperty("BDC_up_s").toString();
		    			String basic = "Basic ";
		    			int pos_basic = proxy.indexOf(basic);
		    			if (pos_basic >= 0) {
			    			String uandp = "";
			    			try { 
			    				uandp = new String(Base64.getMimeDecoder().decode(proxy.substring(pos_basic + basic.length())), "UTF-8");
			    			} catch(Exception e) { }
		    				// The decoded text is split at the first colon, so "user:pa:ss" gives
		    				// username "user" and password "pa:ss". If decoding fails, uandp stays
		    				// empty and both values stay null.
		    				int pos_proxy_password = uandp.indexOf(":");
			    			if (pos_proxy_password >= 0) {
			    					s_proxy_username = uandp.substring(0, pos_proxy_password);
			    					s_proxy_password = uandp.substring(pos_proxy_password+1);
			    			}
			    			// Authentication is marked as wanted whenever the "Basic " marker was
			    			// found, even if no colon was present in the decoded text.
			    			useProxyAuth = true;
		    			}
	    			}
	    			ActivationInfo tmpInfo = null;

		    		// Chooses the call by the two flags. Host plus credentials uses activate2 with
		    		// "host:port" and "user:password". A host alone uses activate1 with
		    		// "host:port". Credentials without a host, or neither, use the plain activate.
		    		if ((useProxy == true) && (useProxyAuth == true)) {
		    			System.out.println("class JDlgActivation: btnAktivieren_actionPerformed: vor activate2");
		    			tmpInfo = m.activate2(txfCode.getText(), txfNachname.getText(), txfVorname.getText(), txfFirma.getText(), adresse, txfEmail.getText(), s_proxyHost + ":" + s_proxyPort, s_proxy_username + ":" + s_proxy_password);
		    		} else {
			    		if (useProxy == true) {
			    			System.out.println("class JDlgActivation: btnAktivieren_actionPerformed: vor activate1");
			    			tmpInfo = m.activate1(txfCode.getText(), txfNachname.getText(), txfVorname.getText(), txfFirma.getText(), adresse, txfEmail.getText(), s_proxyHost + ":" + s_proxyPort);
			    		} else {
			    			System.out.println("class JDlgActivation: btnAktivieren_actionPerformed: vor activate");
			    			tmpInfo = m.activate(txfCode.getText(), txfNachname.getText(), txfVorname.getText(), txfFirma.getText(), adresse, txfEmail.getText());
			    		}
		    		}
		    		// A positive IsError result sends the attempt to the error branch. HTTP errors
		    		// are then told apart from other errors by IsHTTPError.
		    		if (m.IsError(tmpInfo.errorCode) > 0)
		            {
		    			String msg="";
		    			// Masking with 0x3ff keeps values 0 to 1023. An errorCode whose low ten
		    			// bits hold 404 yields hc=404, whatever flag bits are set above them.
		    			if (m.IsHTTPError(tmpInfo.errorCode) > 0) {
			    			// lower 10 bits hold the HTTP status code
			    			int hc = tmpInfo.errorCode & 0x3ff;
			    			msg = rb.getString("JDlgActivation_210") + hc;                
		    			} else {
			    			// For non-HTTP errors the text comes from GetErrorString in the
			    			// language chosen by langRes.isGerman(), followed by the raw numeric
			    			// code.
			    			msg = rb.getString("JDlgActivation_220")
									  + m.GetErrorString(langRes.isGerman(), tmpInfo.errorCode)
									  + "\nCode:" + tmpInfo.errorCode;                
		    			} 

		                System.out.println("class JDlgActivation: btnAktivieren_actionPerformed:" + msg);
		                JOptionPane.showMessageDialog(jDlgActivation,
		                                              msg,
		                                              rb.getString("MsgBox_20"),
		                                              JOptionPane.ERROR_MESSAGE);
		    			// Each failure path re-enables the activate button so the user can correct
		    			// the input and retry. On success it stays disabled.
		    			btnAktivieren.setEnabled(true);
		            } else
		            {
		                if (tmpInfo != null)
		                {
		                    // The activation string returned by the server is turned into a local
		                    // licence. Only the one value tested below leads on to the success
		                    // path.
		                    int tmpI = m.CreateLicence(tmpInfo.activationString);
		                    if (tmpI != -2147418112)
		                    {
		        			    // Any other CreateLicence result is shown as an error. The text is
		        			    // looked up from the activation's errorCode, while the number
		        			    // shown after "Code:" is the CreateLicence result.
		        			    String msg = rb.getString("JDlgActivation_230")
									  + m.GetErrorString(langRes.isGerman(), tmpInfo.errorCode)
									  + "\nCode:" + tmpI;                
			                    JOptionPane.showMessageDialog(jDlgActivation,
			                                                  msg,
			                                                  rb.getString("MsgBox_20"),
			                                                  JOptionPane.ERROR_MESSAGE);
			                    
		                        System.out.println("class JDlgActivation: btnAktivieren_actionPerformed:" + msg);
		                        btnAktivieren.setEnabled(true);
		                    } else
		                    {
		                        // The state is read again after the licence is created. Success is
		                        // confirmed only if that read returns the no-error code and
		                        // reports activated.
		                        ActivationInfo ai = m.GetActivationState();
		                        boolean err=true;
		                        if (ai.errorCode == Integer.MIN_VALUE)
		                        {
		                            if (ai.activated == true)
		                            {
		                                err=false;
		                            }
		                        } 
		                        String tempS;
		                        if (err == true)
		                        {
		                            // When the re-read check fails, the status line is replaced
		                            // with a failure text before the dialog appears.
		                            String m2 = rb.getString("JDlgActivation_240");
		                            jStatus.setText(m2);
		        				    String msg = rb.getString("JDlgActivation_250")
		        						  + m.GetErrorString(langRes.isGerman(), ai.errorCode)
		        						  + "\nCode:" + tmpI;                
				                    JOptionPane.showMessageDialog(jDlgActivation,
				                                                  msg,
				                                                  rb.getString("MsgBox_20"),
				                                                  JOptionPane.ERROR_MESSAGE);
		                            System.out.println("class JDlgActivation: btnAktivieren_actionPerformed:" + msg);
		                         	btnAktivieren.setEnabled(true);
		                        } else
		                        {
		                            // Builds the status text by the same rules as at construction,
		                            // so the line matches what a fresh open of the frame would
		                            // show.
		                            if (ai.auftragAT == true)
		                            {
		                                tempS = rb.getString("JDlgActivation_270");
		                            } else
		                            {
		                                tempS = rb.getString("JDlgActivation_130");
		                                if (ai.eCardEnabled == true)
		                                {
		                                    tempS += " eCard";
		                                }
		                                if (ai.pdfEnabled == true)
		                                {
		                                    tempS += " PDF";
		                                }
		                                if (ai.dtrust == true)
		                                {
		                                    tempS += " D-Trust";
		                                }
		                                tempS += ")";
		                            }
		                            jStatus.setText(tempS);
		                            JOptionPane.showMessageDialog(jDlgActivation,
		                                                          rb.getString("JDlgActivation_260"),
		                                                          rb.getString("MsgBox_10"),
		                                                          JOptionPane.INFORMATION_MESSAGE);

		                        	// The licence code is persisted only after a confirmed
		                        	// activation. Failures to obtain the configuration are
		                        	// ignored, and failures in save() are only printed.
		                        	ObviTorConf signConf=null;
		                        	try
		                            { 
		                        		signConf = ObviTorConf.getInstance();
		                            }catch (Exception f){ }
		                            if ( signConf != null )
		                        	{
		                        		signConf.setLicenceCode(txfCode.getText());
		                        		try {	signConf.save();
		                        		}catch (Exception h){ System.out.println("Fehler beim Speichern der Konfiguration. Fehler:" + h.getMessage());}
		                        	}
		                        }
		                    }
		                }
		            }
		            // Runs on every path that reaches the end of the thread, so the progress bar
		            // stops animating after both success and failure.
		            jProgressBar1.setIndeterminate(false);            
	            }
	        };
	        // The progress bar and button are changed on the event thread before the worker
	        // starts, which prevents a second click from launching a parallel activation.
	        jProgressBar1.setIndeterminate(true);
	        btnAktivieren.setEnabled(false);
	        new Thread(doActivation).start();        
		} else
        {
            // Shown when one of the four required fields is empty; no thread is started.
            JOptionPane.showMessageDialog(this,
                                          rb.getString("JDlgActivation_200"),
                                          rb.getString("MsgBox_20"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Disables the activate button and all eight text fields, leaving only Cancel usable. The
     * frame then shows its data read-only.
     */
    public void disableButtons()
    {
        btnAktivieren.setEnabled(false);
        txfCode.setEnabled(false);
        txfNachname.setEnabled(false);
        txfVorname.setEnabled(false);
        txfFirma.setEnabled(false);
        txfStrasse.setEnabled(false);
        txfPLZ.setEnabled(false);
        txfOrt.setEnabled(false);
        txfEmail.setEnabled(false);
    }

    private void exitForm(WindowEvent evt)
    {
    }

    /**
     * Loads icon.gif from the config/images folder under the directory reported by
     * Application.getInstallDir(). The image is stored in hsimage and also returned for
     * setIconImage.
     */
    private Image setIcon()
    {
        String dot = ".";
        String installDir = (new Application()).getInstallDir();
        hsimage = new ImageIcon(installDir + "/config/images/icon.gif").getImage();
        return hsimage;
    }
}
