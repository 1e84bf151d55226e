/*
 * Swing window that signs a chosen file with a smart card and saves a .sig file in a folder the
 * user picks. The constructor builds the controls, logs into the card and takes the secure and the
 * ordinary signature application from the token configuration that matches the card's ATR. The
 * sign button runs sign on a worker thread. PDF files go as a detached CreateCMSSignatureRequest
 * XML to a service on localhost port 3495. Other files go through process_sign, which builds CMS
 * SignedData, lets a Callback (and, for secure signatures, a Viewer) get the signature from the
 * card and writes the ContentInfo. The fields file, is, btContent, Name, Pfad and bSecure carry
 * state from sign into process_sign and MakeFileDialog, so sign must run first.
 */
package at.obviTor.secsign.admin;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.CardObject;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.card.config.Token;
import at.obviTor.card.config.Tokens;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.images.ImageConverter;
import at.obviTor.secsign.pdf.PDFCrypto;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.Help;
import at.obviTor.secsign.util.Parser;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.secsign.viewer.DataContainer;
import at.obviTor.secsign.viewer.SecureHTMLProcessor;
import at.obviTor.secsign.viewer.Viewer;
import at.obviTor.util.Log;
import at.obviTor.util.MyPrintStream;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;
import at.obviTor.util.jni.JUtil;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateSet;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.x509.X509Certificate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.xerces.dom.DocumentImpl;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The constructor throws when no card or no configured token is found, so a caller gets either a
 * logged-in window or no window at all.
 */
public class JDlgSignFile extends JFrame {
  
  /**
   * Order matters: rb must be set before initComponents reads the labels, and loginCard runs last
   * because it sets jCheckBox1 and the title through jCheckBox1ActionPerformed. A login failure is
   * logged and rethrown, after loginCard has already shown a message and released the card.
   */
  public JDlgSignFile() throws Exception {
    log = Log.getInstance();
    rb = LangRes.getInstance().getBundle();
    
    initComponents();
    myInit();

    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        this_windowActivated(e);
      }
    });
    try {
      loginCard(); 
    } catch (Exception ex) {
      log.write("class JDlgSignFile: Konstruktor: Keine Signaturkarte verfügbar", 0);
      throw ex;
    }
  }
  
  public JDlgSignFile(String[] args) throws Exception {
    // Setting the text fires the document listener, so a .pdf argument loads its empty signature
    // fields into the combo box at once.
    this();
    if (args != null) {
      if (args.length > 0) {
        jtfFile.setText(args[0]);
      }
    }
  }
  
  /** Always put your application window above all other registered windows. */
  void this_windowActivated(WindowEvent event) {
    // The native handle is looked up by the current title, which loginCard has already set. A zero
    // handle means the window was not found: always-on-top is skipped, but the flag is still set,
    // so there is no retry.
    if (!bAlreadyActivated) {
      int iHwnd = JUtil.getHwnd(getTitle());
      if (iHwnd != 0) {
        JUtil.setWindowAlwaysOnTop(iHwnd, true);
      }
      bAlreadyActivated = true;
    }
  }
  
  private void initComponents() {
    //AbsoluteLayout:
    jPanel1 = new JPanel();
    jPanel2 = new JPanel();
    jtfFile = new JTextField();
    btnDurchsuchen = new JButton();
    bdcImage = new JLabel();
    btnSignieren = new JButton();
    btnAbbrechen = new JButton();
    jCheckBox1 = new JCheckBox();
    jComboBox1 = new JComboBox();
    jLabel1 = new JLabel();
    getContentPane().setLayout(new AbsoluteLayout());
    
    setBackground(new Color(255, 255, 255));
    setResizable(false);
    addWindowListener(new WindowAdapter() {
      // Both closing and closed release the card instance, so the session is let go however the
      // window goes away; exitForm itself does nothing.
      public void windowClosing(WindowEvent e) {
        //release instance of this card
        card.releaseInstance();
        exitForm(e);
      }
      public void windowClosed(WindowEvent e) {
        //release instance of this card
        card.releaseInstance();
      }
    });
    
    jPanel1.setLayout(new AbsoluteLayout());
    jPanel2.setLayout(new AbsoluteLayout());
    
    jPanel1.setBorder(new TitledBorder(rb.getString("JDlgSignFile_10")));
    jPanel2.setBorder(new TitledBorder(rb.getString("JDlgSignFile_20")));

    jtfFile.setFont(new Font("Dialog", 0, 10));
    // Fires on every edit of the path, so typing a .pdf name re-reads the PDF at each keystroke.
    // isPDFDocument also enables or disables the combo box as a side effect.
    jtfFile.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent documentEvent) {
        if(isPDFDocument(jtfFile.getText()))
          getSignatureFields(jtfFile.getText());
      }
      public void removeUpdate(DocumentEvent documentEvent) {
        if(isPDFDocument(jtfFile.getText()))
          getSignatureFields(jtfFile.getText());
      }
      public void insertUpdate(DocumentEvent documentEvent) {
        if(isPDFDocument(jtfFile.getText()))
          getSignatureFields(jtfFile.getText());
      }
    });
    jPanel1.add(jtfFile, new AbsoluteConstraints(10, 20, 280, -1));

    btnDurchsuchen.setFont(new Font("Dialog", 0, 10));
    btnDurchsuchen.setText(rb.getString("JDlgSignFile_30"));
    // Mnemonics take the first character of a separate resource string, so an empty resource value
    // throws StringIndexOutOfBoundsException while the window is built.
    btnDurchsuchen.setMnemonic(rb.getString("JDlgSignFile_40").charAt(0));
    btnDurchsuchen.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnDurchsuchenActionPerformed(e);
      }
    });
    jPanel1.add(btnDurchsuchen, new AbsoluteConstraints(170, 50, 120, -1));
    
    // The field combo box stays disabled until the path ends in .pdf.
    jComboBox1.setEnabled(false);
    jPanel2.add(jComboBox1, new AbsoluteConstraints(150, 30, 140, -1));

    jLabel1.setText(rb.getString("JDlgSignFile_50"));
    jPanel2.add(jLabel1, new AbsoluteConstraints(10, 30, 120, -1));

    getContentPane().add(jPanel1, new AbsoluteConstraints(90, 10, 300, 90));
    getContentPane().add(jPanel2, new AbsoluteConstraints(90, 100, 300, 70));
    
    bdcImage.setBackground(new Color(255, 255, 255));
    bdcImage.setFont(new Font("Dialog", 1, 18));
    bdcImage.setText("BDC");
    getContentPane().add(bdcImage, new AbsoluteConstraints(10, 20, 75, 67));

    jCheckBox1.setText(rb.getString("JDlgSignFile_60"));
    // Starts checked to match the initial bSecure of true; loginCard unchecks and disables it when
    // the token has no secure signature application.
    jCheckBox1.setSelected(true);
    jCheckBox1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jCheckBox1ActionPerformed(e);
      }
    });
    getContentPane().add(jCheckBox1, new AbsoluteConstraints(92, 170));

    btnSignieren.setText(rb.getString("JDlgSignFile_70"));
    btnSignieren.setMnemonic(rb.getString("JDlgSignFile_80").charAt(0));
    btnSignieren.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnSignierenActionPerformed(e);
      }
    });
    getContentPane().add(btnSignieren, new AbsoluteConstraints(100, 200, 140, 40));

    btnAbbrechen.setText(rb.getString("JDlgSignFile_90"));
    btnAbbrechen.setMnemonic(rb.getString("JDlgSignFile_100").charAt(0));
    btnAbbrechen.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnAbbrechenActionPerformed(e);
      }
    });
    getContentPane().add(btnAbbrechen, new AbsoluteConstraints(250, 200, 140, 40));

    pack();
  }
  
  private void btnSignierenActionPerformed(ActionEvent e) {
    // Runs off the event thread so dialogs and card I/O don't freeze the window. For non-PDF
    // files, sign starts a second thread and returns early, so this button is enabled again here
    // while that thread disables and enables it on its own.
    Runnable work = new Runnable() {
      public void run() {
        btnSignieren.setEnabled(false);
        sign(jtfFile.getText());
        btnSignieren.setEnabled(true);
      }
    };
    (new Thread(work)).start();
  }
  
  private void btnDurchsuchenActionPerformed(ActionEvent e) {
	    JFileChooser chooser = new JFileChooser();
	    // Open Dialog
	    int returnVal = chooser.showOpenDialog(this);
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
	      jtfFile.setText(chooser.getSelectedFile().getAbsolutePath());
	    }
  }
  
  /**
   * Takes the lower-cased text after the last dot and compares it with pdf. The combo box is
   * enabled or disabled to match, so even a caller that only tests a name changes the UI.
   */
  public boolean isPDFDocument(String filename){
    String extension = "";

    int i = filename.lastIndexOf('.');

    // For C:\docs\Report.PDF the text after the dot gives pdf, so the result is true. A dot at
    // index 0 or at the end gives an empty extension, so .pdf alone and report. are not PDFs.
    if (i > 0 &&  i < filename.length() - 1) {
        extension = filename.substring(i+1).toLowerCase();
    }
 
    if(extension.equals("pdf")){
      jComboBox1.setEnabled(true);
      return true;
    }
    else{
      jComboBox1.setEnabled(false);
      return false;
    }
  }

  /**
   * Refills the combo box with a localized first entry, followed by the empty signature field
   * names that PDFCrypto finds. Exceptions are swallowed: if getEmptySignatureFields throws, the
   * box stays empty after the first removeAllItems, its selected index is -1, and sign then leaves
   * out the Description element.
   */
  public void getSignatureFields(String filename){
    PDFCrypto pdfcrypto = new PDFCrypto();
    jComboBox1.removeAllItems();
    try {
      String fields[] = pdfcrypto.getEmptySignatureFields(filename);
      
      //remove all Items from Combobox
      jComboBox1.removeAllItems();
      // Index 0 is this default entry, so choosing it still sends its text as the description.
      jComboBox1.addItem(rb.getString("JDlgSignFile_110"));
      if(fields != null)
      {
        for (int i = 0; i < fields.length; i++) {
          jComboBox1.addItem(fields[i]);
        }
      }
      
    } catch(Exception ex){}
  }
  
  private void btnAbbrechenActionPerformed(ActionEvent e) {
    // dispose triggers windowClosed, which releases the card instance.
    setVisible(false);
    dispose();
  }
  
  private void jCheckBox1ActionPerformed(ActionEvent e) {
    // bSecure decides the signature application, the size limit, whether the viewer is used and
    // the PDF KeyboxIdentifier. The title shows the PIN name of the chosen application with a
    // closing parenthesis appended. loginCard calls this with a null event to apply the starting
    // state.
    if(jCheckBox1.isSelected()) {
      bSecure = true;
      setTitle(rb.getString("JDlgSignFile_120") + secureSignature.getPINName() + ")");
    } else {
      bSecure = false;
      setTitle(rb.getString("JDlgSignFile_120") + simpleSignature.getPINName() + ")");
    }
  }
  
  private void exitForm(WindowEvent evt) {
  }
  
  
  public static void main(String[] args) {

    try {
      // Uses the system look and feel; if the constructor throws, for example with no card
      // present, only the message is printed and no window appears.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      (new JDlgSignFile(args)).show();

    } catch(Exception ex) {
      System.out.println("class JDlgSignFile: main, exception:" + ex.getMessage());
    }

  }

  public void myInit(){
    // Fixed 400x280 size, centered on the screen, then the icon is loaded from the install
    // directory and the button images are set.
    setSize(400,280);
    center (this, 400, 280);
	 	//load icon
    String sepchar = ".";
    Application clApplication = new Application();
    String installDir = clApplication.getInstallDir();
    setIconImage(new ImageIcon(installDir + "/config/images/icon.gif").getImage());

    //set Images
    btnAbbrechen.setIcon(new ImageIcon(ImageConverter.getSCImage("my_cancel")));
    btnSignieren.setIcon(new ImageIcon(ImageConverter.getSCImage("my_sig")));
    bdcImage.setIcon(new ImageIcon(ImageConverter.getSCImage("my_bdc")));
    bdcImage.setText("");

    // The help set is loaded through JDlgProxy's class loader and bound to this root pane under
    // the ID Dsignieren; any failure is ignored, so the window works without help.
    try {
      //initialize javahelp
      Help myHelp = new Help(JDlgProxy.class.getClassLoader(),this.getRootPane());
      myHelp.init("Dsignieren");
    } catch (Exception e){
    }
  }
  
  /**
   * Called on a worker thread. An existing file takes the PDF or the non-PDF path; a missing file
   * shows one of two error dialogs, depending on whether the path field was empty.
   */
  private void sign(String filename) {
    file = new File(filename);
    if(file.exists()) {
      // For C:\docs\a.txt, Name is a.txt and Pfad is C:\docs; Name later forms the .sig file
      // name and Pfad the chooser start folder.
      Name = file.getName();
      Pfad = file.getParent();

      log.write("class JDlgSignFile: sign: " + filename, 2);
      int iFileSize = (int)file.length();
      //PDF Handling
      if(!isPDFDocument(Name)){
        sMimetype = "text/plain";

	      //test filesize bei sicherer signatur, muss es unter 2MB liegen
	      //test filesize bei nicht-sicherer signatur, muss es unter 30MB liegen
	      if( (bSecure && ( iFileSize < 2097000) ) || (!bSecure && ( iFileSize < 31457280) ) ) {
	        try {
	          // Only secure signatures read the whole file into btContent, because the viewer in
	          // process_sign shows it. In both cases a fresh stream is stored in is for
	          // SignedDataStream.
	          if(bSecure) {
	            btContent = new byte[iFileSize];
	            InputStream ins = new FileInputStream(file);
	            ins.read(btContent);
	            ins.close();
	          }
	          is = new FileInputStream(file);
	        } catch (Exception e){
              // A failure to open is only logged; the worker below checks is for null before
              // calling process_sign.
              log.write("class JDlgSignFile: sign: Error:"+e.getMessage(), 2);
	        }
	        // A second thread runs process_sign and turns its errors into dialogs. A
	        // SigClientException with error code 4999 closes the window, other SigClientExceptions
	        // leave it open for another try, and any other exception closes it.
	        Runnable work = new Runnable() {
	          public void run() {
	            btnSignieren.setEnabled(false);
	            try {
	              if(is!=null){
	                process_sign();
	              }
	            } catch(SigClientException ex) {
	              log.write("class JDlgSignFile: sign: SigClientError: " + ex.getErrorCode() + ", " + ex.getErrorDesc(), 2);
	  
	              JOptionPane.showMessageDialog(jPanel1, rb.getString("SCardMSG_220") + ex.getErrorCode() + " : " + ex.getErrorDesc(), rb.getString("MsgBox_10"), JOptionPane.ERROR_MESSAGE);
               if(ex.getErrorCode()==4999) {
	                setVisible(false);
	                dispose();
	              }
              } catch(Exception ex) {
                log.write("class JDlgSignFile: sign: Error: " + ex.getMessage(), 2);
                JOptionPane.showMessageDialog(jPanel1, rb.getString("SCardMSG_90")+"\n"+ex.getMessage(), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                setVisible(false);
                dispose();
              }
              btnSignieren.setEnabled(true);
            }
          };
          (new Thread(work)).start();
        }  else {
        // The error dialog is modal; clearing the path afterwards also fires the document
        // listener.
        new ErrorDialog(this,
            true,
            rb.getString("JDlgSignFile_130"),
            rb.getString("JDlgSignFile_140")).show();

        jtfFile.setText("");
      } //filesize ende
      }else{//PDF-Dokument
          // PDF files are not signed here: an XML request naming the file by URI goes to a local
          // service on port 3495, which makes the signature, and only its reply is shown.
          log.write("class JDlgSignFile: sign: PDF-document", 2);
          //Daten -> CreateCMSSignatureRequest
          
          ByteArrayOutputStream createCMSSignatureRequest = new ByteArrayOutputStream();
          String sRequest;
          
          // Structure='detached' asks for a signature that does not embed the content.
          sRequest = "<sl10:CreateCMSSignatureRequest Structure='detached' " +
                                  "xmlns:sl10='http://www.buergerkarte.at/namespaces/securitylayer/20020225#' " +
                                  "xmlns:sl11='http://www.buergerkarte.at/namespaces/securitylayer/20020831#'>";
          
          //KeyboxIdentifier
          if(bSecure)
            sRequest +="<sl10:KeyboxIdentifier>SecureSignatureKeypair</sl10:KeyboxIdentifier>";
          else
            sRequest +="<sl10:KeyboxIdentifier>CertifiedKeypair</sl10:KeyboxIdentifier>";
          
          // The key box follows the checkbox: SecureSignatureKeypair when secure, CertifiedKeypair
          // otherwise.
          sRequest +="<sl10:DataObject>";
            
          sRequest +="<sl10:MetaInfo>";

          sRequest +="<sl10:MimeType>application/pdf</sl10:MimeType>";

          // The selected combo box entry becomes the Description, escaped because it sits in
          // element text. With no selection (index -1, for example after getSignatureFields
          // failed) the element is left out.
          if (jComboBox1.getSelectedIndex() >= 0) {
            String desc =(String)jComboBox1.getItemAt(jComboBox1.getSelectedIndex());
            sRequest +="<sl10:Description>"+escapeXml(desc)+"</sl10:Description>";
          }
            
          sRequest +="</sl10:MetaInfo>";
          
          // The file is referenced, not embedded: C:\docs\a.pdf becomes file:/C:/docs/a.pdf,
          // escaped for the single-quoted attribute.
          sRequest +="<sl10:Content Reference='"+escapeXml(file.toURI().toASCIIString())+"'></sl10:Content>";
          
          sRequest +="</sl10:DataObject>";
          sRequest +="</sl10:CreateCMSSignatureRequest>";
          
          Socket s = null;
          try{
          // Encoded as UTF-8, written in one piece and flushed; the reply is then parsed directly
          // from the socket input stream.
          createCMSSignatureRequest.write(sRequest.getBytes("UTF-8"));
          
          //Socketverbindung & senden
          s = new Socket("localhost",3495);
          OutputStream os = s.getOutputStream();
          InputStream in = s.getInputStream();
          os.write(createCMSSignatureRequest.toByteArray());
          os.flush();
          
          //Antwort verarbeiten & darstellen 
          log.write("class JDlgSignFile: before response-parsing",2);
          Document doc = new DocumentImpl();
          Parser parser = new Parser(false, null);
          parser.parse(in);
          log.write("class JDlgSignFile: after response-parsing",2);
          doc = parser.getDocument();
          
          // The parsed reply is serialized only for the log.
          byte btData[] = XMLUtils.docToByteArray(doc, false, false);

          log.write("class JDlgSignFile: btData:"+new String(btData),2);
          
          // Success is judged only by the absence of an sl10 ErrorResponse element. When one is
          // present, the first child text of its Info element, if any, is shown after the error
          // prefix.
          Element errorResponse = XMLUtils.getElement("//","ErrorResponse",doc,"sl10");
          String sInfo="";
          if(errorResponse!=null)
          {
            //errorresponse and an error occured
            Element info = XMLUtils.getElement("//","Info",doc,"sl10");
            if (info != null) {
              sInfo=info.getFirstChild().getNodeValue();
              log.write("class JDlgSignFile: ErrorResponse-Info found:" + sInfo, 0);
            }
            JOptionPane.showMessageDialog(this, rb.getString("SCardMSG_220") + "\n"+sInfo, rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
          }
          else
          {
            JOptionPane.showMessageDialog(this, rb.getString("JDlgSignFile_150")+sInfo, rb.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
          }
          
          s.close();
          } catch (Exception ex) {
        	  // Any failure to connect, write or parse, including no service listening on the
        	  // port, shows a generic error; the finally block closes the socket on both paths.
        	  JOptionPane.showMessageDialog(this, rb.getString("SCardMSG_90")+"\n"+ex.getMessage(), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
          } finally {
            if (s != null) {
              try {
                s.close();
              } catch (Exception e) {
              }
            }
          }
      }
    } else {
      // A non-empty path that doesn't exist and an empty path get different messages.
      if(filename.length() > 0) {
        new ErrorDialog(this,
            true,
            rb.getString("JDlgSignFile_160"),
            rb.getString("JDlgSignFile_170")).show();
      } else {
        new ErrorDialog(this,
            true,
            rb.getString("JDlgSignFile_180"),
            rb.getString("JDlgSignFile_190")).show();
      }
    }
  }

  /** Escapes characters with a special meaning in XML text and attribute values. */
  private static String escapeXml(String s) {
    // Returns null for null. & is replaced first so the entities added after it are not escaped
    // again: A&B <x> becomes A&amp;B &lt;x&gt;.
    if (s == null) {
      return null;
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;").replace("\"", "&quot;");
  }

  /**
   * Needs sign to have set file, is, bSecure and sMimetype, and btContent for secure signatures.
   * It reads the signer certificate from the card and builds SignedData over the stream in is. It
   * hashes the file separately, lets a Callback sign the DER-encoded signed attributes and writes
   * the result to the path from MakeFileDialog. The window is disabled for the whole run and
   * enabled again in finally.
   */
  private void process_sign() throws SigClientException {
    log.write("class JDlgSignFile: process_sign: start", 2);
    setEnabled(false);
    try {
      //read certificate from card
      log.write("class JDlgSignFile: process_sign: read certificate", 2);
      byte btCert[] = null;
      
      int hashAlg;
      try {
        // Logs in again, because loginCard logged out after reading the configuration.
        card.loginCard();
        if(bSecure){
          // The application is selected by AID before the certificate is read with FID_KID, using
          // 2000 as the read size. A FID_KID longer than two hex characters is read by path, so
          // the application is selected again before signing.
          card.gotoApplication(SCUtils.fromHex(secureSignature.getAID()));
          CardObject certObj = secureSignature.getSignatureCertificate();
          btCert = card.readCardFile(SCUtils.fromHex(certObj.getFID_KID()), 2000).getBytes();
          
          if(certObj.getFID_KID().length() > 2){
            //reselect the signature application after reading the certificate by path
            card.gotoApplication(SCUtils.fromHex(secureSignature.getAID()));
          }
        }
        else{
          card.gotoApplication(SCUtils.fromHex(simpleSignature.getAID()));
          CardObject certObj = simpleSignature.getSignatureCertificate();
          btCert = card.readCardFile(SCUtils.fromHex(certObj.getFID_KID()), 2000).getBytes();
          
          if(certObj.getFID_KID().length() > 2){
            //reselect the signature application after reading the certificate by path
            card.gotoApplication(SCUtils.fromHex(simpleSignature.getAID()));
          }
        }
        // Decides the SignerInfo algorithms below: 2 gives SHA-256, 3 gives RIPEMD-160, and any
        // other value SHA-1. The same value goes to Hash.hash and to the Callback, so digest and
        // signature match.
        hashAlg = card.getHashAlg();
      } catch(CardAdminException ex) {
        // The card is released before the code is mapped. Codes are compared exactly, and any code
        // not listed falls back to SCardMSG_250.
        card.releaseInstance();
        int iRet = ex.getErrorCode();
        log.write("class JDlgSignFile: process_sign: read certificate, error:" + iRet, 0);
        //ermittle Fehlermeldung
        String sErr = "";
        if((iRet & 0xFFFFFFFF) == 0x80000004){
          sErr = rb.getString("SCardMSG_120");
        }else if((iRet & 0xFFFFFFFF) == 0x80000008) {
          sErr = rb.getString("SCardMSG_100");
        }else if((iRet & 0xFFFFFFFF) == 0x80000006) {
          sErr = rb.getString("SCardMSG_80");
        }else if((iRet & 0xFFFFFFFF) == 0x80060002) {
          sErr = rb.getString("SCardMSG_230");
        }else if((iRet & 0xFFFFFFFF) == 0x80016A82) {
          sErr = rb.getString("SCardMSG_240");
        }else{
          sErr = rb.getString("SCardMSG_250");
        } 
        throw new SigClientException(ErrorCodes.getCardErrorCode(iRet, 0), ErrorCodes.getCardErrorMsg(iRet), sErr);
      }
      log.write("class JDlgSignFile: process_sign: get certificate", 2);
      X509Certificate myCert = null;
      try {
        // Card bytes that don't parse as X.509 become ERR_CARD_CERTIFICATE_NOT_VALID.
        myCert = new X509Certificate(btCert);
      } catch(Exception  ex) {
        log.write("class JDlgSignFile: process_sign: get certificate, Exception:" + ex.getMessage(), 0);
        throw new SigClientException(ErrorCodes.get_ERR_CARD_CERTIFICATE_NOT_VALID(0), "card certificate invalid", rb.getString("SLMsg_20"));
      }
      // The set starts with the signer certificate; CA certificates from the callback are added
      // after signing.
      CertificateSet certSet = new CertificateSet();
      certSet.addCertificate(myCert);
      // System.err is wrapped in MyPrintStream only while the SignedDataStream is built, and
      // finally restores it even if construction throws.
      PrintStream oldErr = System.err;
      System.setErr(new MyPrintStream(oldErr));
      //create SignedData
      log.write("class JDlgSignFile: process_sign: create signed - data", 2);
      SignedDataStream sigData;
      try {
        // Content comes from the field is with mode 1 and a 2048-byte block size; is is closed
        // only in the final finally block, after the ContentInfo has been written.
        sigData = new SignedDataStream(is, 1);
        sigData.setBlockSize(2048);
      } finally {
        System.setErr(oldErr);
      }
      IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(myCert);
      Attribute[] signedAttributes = null;
      //set signed attributes
      if(bSecure){
        // Slot order is fixed: [0] ESS signing certificate, [1] messageDigest, [2] content hint,
        // then the content type. Only secure signatures carry the content hint.
        signedAttributes = new Attribute[4];
        signedAttributes[2] = createContentHint();
      }
      else{
        // Ordinary signatures carry no content hint, so with three slots the content type lands at
        // index 2 instead of 3.
        signedAttributes = new Attribute[3];
      }
      // the content type, which CMS requires with signed attributes (as SL_CCSR sets it)
      signedAttributes[signedAttributes.length - 1] = new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.pkcs7_data});
      byte[] btHash = null;
      log.write("class JDlgSignFile: process_sign: hash data", 2);
      // A separate local stream, shadowing the field is, reads the whole file into memory for
      // hashing, so the field stream is not consumed here.
      InputStream is = new FileInputStream(file);
      try {
        btHash = Utils.readFromInputStream(is);
      } finally {
        is.close();
      }
      try {
        // Hashes with the card's algorithm, so messageDigest matches the digest algorithm named in
        // the SignerInfo.
        btHash = Hash.hash(btHash, hashAlg);
      } catch (CardAdminException ex) {
    	  log.write("class JDlgSignFile: process_sign: error during hash:" + ex.getErrorCode(), 0);
        throw new SigClientException(ErrorCodes.getCardErrorCode(ex.getErrorCode(), 0), ErrorCodes.getCardErrorMsg(ex.getErrorCode()), rb.getString("SCardMSG_270"));
      }
      // Every slot must be filled before the attributes are DER-encoded for the Callback below.
      signedAttributes[0] = createESSSigningCertificate(myCert);
      //set data hash
      log.write("class JDlgSignFile: process_sign: attribute messageDigest", 2);
      Attribute attributeMessageDigest = new Attribute(ObjectID.messageDigest,
              new ASN1Object[] { new OCTET_STRING(btHash)});
      signedAttributes[1] = attributeMessageDigest;
      //create SignerInfo
      SignerInfo signerInfo = null;
      boolean bECDSA = false;
      // The algorithm pair depends on the key type and hashAlg. An EC key with hashAlg 2 gives
      // SHA-256 with ecdsa-with-SHA256; an RSA key with hashAlg 3 gives RIPEMD-160 with
      // rsaSignatureWithRipemd160. bECDSA is kept for the format conversion after signing.
      if(myCert.getPublicKey() instanceof ECDSAPublicKey){
        log.write("class JDlgSignFile: process_sign: get ECDSA SignerInfo", 2);
        bECDSA = true;
        if(hashAlg == 2) {
          AlgorithmID digestEncryptionAlg = new AlgorithmID(
                "1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "ecdsa_With_SHA256");
          signerInfo = new SignerInfo(iasn, AlgorithmID.sha256, digestEncryptionAlg,
              null);
        } else if(hashAlg == 3) {
          AlgorithmID digestEncryptionAlg = new AlgorithmID(
              "0.4.0.127.0.7.1.1.4.1.6", "ecdsa-with-RIPEMD160", "ecdsa_With_RIPEMD160");
            signerInfo = new SignerInfo(iasn, AlgorithmID.ripeMd160, digestEncryptionAlg,
                null);
        } else {
          signerInfo = new SignerInfo(iasn, AlgorithmID.sha1, AlgorithmID.ecdsa_With_SHA1, null);
        }
      }
      else{
        log.write("class JDlgSignFile: process_sign: get RSA SignerInfo", 2);
        if(hashAlg == 2) {
          signerInfo = new SignerInfo(iasn, AlgorithmID.sha256, AlgorithmID.sha256WithRSAEncryption, null);
        } else if(hashAlg == 3) {
          signerInfo = new SignerInfo(iasn, AlgorithmID.ripeMd160, AlgorithmID.rsaSignatureWithRipemd160, null);
        } else {
          signerInfo = new SignerInfo(iasn, AlgorithmID.sha1, null);
        }
      }
      // These attributes are what the card signs: the SignerInfo carries them, and the same array
      // is DER-encoded as a SET OF for the Callback.
      signerInfo.setSignedAttributes(signedAttributes);
      
      Callback c = null;
      
      try {
        // Secure signatures show the content and signer data in the Viewer first; the Callback is
        // attached to the viewer, and CA certificates are not requested.
        if(bSecure){//viewer is needed for this case
          log.write("class JDlgSignFile: process_sign: Erstellung einer sicheren Signatur", 2);
          viewer = new Viewer(this);
          log.write("class JDlgSignFile: process_sign: Viewer initialisiert", 2);
          c = new Callback(card); //new Callback for each Content (signature)
          byte[] btData = DerCoder.encode(ASN.createSetOf(signedAttributes,true));
  
          c.setData(btData, secureSignature);
          c.setHashAlg(hashAlg);
          c.includeCACertificates(false);
  
          viewer.setCallback(c);
          log.write("class JDlgSignFile: process_sign: angenommener Mimetype: " + sMimetype, 2);
  
          DataContainer dc = new DataContainer();
  
          // Bytes are read as ISO-8859-1 and re-encoded as UTF-8 for display, the charset the
          // content hint names; a single byte 0xE4 becomes two UTF-8 bytes.
          if (sMimetype.equals("text/plain")) {
            btContent = new String(btContent, "ISO-8859-1").getBytes("UTF-8");
            dc.addDisplayData(btContent, sMimetype);
          } else {
            // Other MIME types are parsed as XML and serialized again before display.
            InputStream fi = new FileInputStream(file);
            Document doc = DOMUtils.createDocumentFromXMLInstance(fi,
                null, 1, null, null);
            byte[] btContent = XMLUtils.docToByteArray(doc.getDocumentElement(), true);
            fi.close();
            dc.addDisplayData(btContent, sMimetype);
          }
  
          // HTML content that contains images is refused with ERR_CORE_VIEWER_UNSUPPORTED_CONTENT
          // before the viewer opens.
          if (sMimetype.equals("text/html")) {
            SecureHTMLProcessor shp = new SecureHTMLProcessor(new String(
                dc.getContent(0), "UTF-8"));
            shp.analyseHTML();
            if (shp.containsImages()) {
              log.write("class JDlgSignFile: process_sign: Bilder werden nicht unterstützt!", 0);
              throw new SigClientException(
                  ErrorCodes.get_ERR_CORE_VIEWER_UNSUPPORTED_CONTENT(0),
                  rb.getString("JDlgSignFile_200"),
                  rb.getString("JDlgSignFile_210")
                  );
            }
          }
  
          // The viewer lists one attribute: the signer's subject DN and certificate details.
          Vector attributes = new Vector();
          attributes.addElement(new SignatureAttribute(2,
              rb.getString("SLMsg_30"),
              SCUtils.getSubjectDN(myCert),
              SCUtils.getCertData(myCert)));
  
          // A nonzero result means the user canceled, which aborts with ERR_USER_VIEWER_CANCELED.
          // On success, the viewer's sFilename names an optional extra copy of the signature file.
          if (viewer.display(dc, attributes, -1, 3) != 0) {
            log.write("class JDlgSignFile: process_sign:: viewer canceled by user", 2);
            throw new SigClientException(ErrorCodes.get_ERR_USER_VIEWER_CANCELED(0),
                "secure viewer canceled by user", rb.getString("SLMsg_40"));
          }
          sFilename = viewer.sFilename;
        }else{// case:einfache signatur
          // Ordinary signatures sign without a viewer and pass this window to the Callback. They
          // wait for the CA certificates requested by includeCACertificates(true). sFilename is
          // cleared, so no extra copy is written.
          log.write("class JDlgSignFile: process_sign: Erstellung einer einfachen Signatur", 2);
          sFilename = "";
          c = new Callback(card);
          byte[] btData = DerCoder.encode(ASN.createSetOf(signedAttributes,true));
          c.setData(btData, simpleSignature);
          c.setHashAlg(hashAlg);
          c.includeCACertificates(true);
          c.setMainWindow(this);
          c.process_without_viewer();
          c.waitForCACertificates();
        }
        log.write("class JDlgSignFile: process_sign: verify sign result", 2);
        // iResult 0 means success. The first three tests ignore the low byte, so 0x80020205 maps
        // to SCardMSG_280. In the 0x800200xx group the low four bits are iCount: 0x80020003 gives
        // SCardMSG_310, 3, SCardMSG_320, and 0x80020000 gives SCardMSG_300. The last two codes
        // must match exactly, and anything else gives SLMsg_60.
        if(c.iResult != 0) {
          log.write("class JDlgSignFile: process_sign: Error:" + c.iResult, 0);
          String sErr = "";
          if((c.iResult & 0xFFFFFF00) == 0x80020200){
            sErr = rb.getString("SCardMSG_280");
          }else if((c.iResult & 0xFFFFFF00) == 0x80020300){
            sErr = rb.getString("SCardMSG_290");
          }else if((c.iResult & 0xFFFFFF00) == 0x80020000){
            int iCount = c.iResult & 0x0F;
            if(iCount == 0){
              sErr = rb.getString("SCardMSG_300");
            }else{
              sErr = rb.getString("SCardMSG_310") + iCount + rb.getString("SCardMSG_320");
            }
          }else if((c.iResult & 0xFFFFFFFF) == 0x80016300){
            sErr = rb.getString("SCardMSG_70");
          }else if((c.iResult & 0xFFFFFFFF) == 0x80000006) {
            sErr = rb.getString("SLMsg_50");
          }else{
            sErr = rb.getString("SLMsg_60");
          }
          throw new SigClientException(ErrorCodes.getCardErrorCode(c.iResult, 0), ErrorCodes.getCardErrorMsg(c.iResult), sErr);
        }
      } catch (ViewerValidationException ex) {
    	  // Viewer validation failures become ERR_REQUEST_SECURE_CONTENT_INVALID.
    	  log.write("class JDlgSignFile: process_sign: viewer validation exception, Exception:" + ex.getMessage(), 0);
        throw new SigClientException( ErrorCodes.get_ERR_REQUEST_SECURE_CONTENT_INVALID(0), "secure content invalid, error:"+ex.getMessage(), rb.getString("SLMsg_70"));
      }
      //set certificate set
      X509Certificate caCerts[] = c.getCACertificates();
      // A null array leaves only the signer certificate in the set.
      if(caCerts != null) {
        for(int i = 0; i < caCerts.length; i++) {
          certSet.addCertificate(caCerts[i]);
        }
      }
      log.write("class JDlgSignFile: process_sign: set certificates", 2);
      sigData.setCertificateSet(certSet);
      log.write("class JDlgSignFile: process_sign: get signature", 2);
      byte[] btSignature = c.btSignature;

      //release the I/O-card (Interface-)layer
      log.write("class JDlgSignFile: process_sign: before card.releaseInstance", 2);
      // Released as soon as the signature bytes are taken, before the file dialog opens; finally
      // releases the card again.
      card.releaseInstance();
      log.write("class JDlgSignFile: process_sign: after card.releaseInstance", 2);
      
      //check if signature must be formatted/processed
      //in case of ECDSA signature
      if(bECDSA && hashAlg != 3){
        if(SCUtils.isRowECDSASignature(btSignature, (ECPublicKey)myCert.getPublicKey())){
          btSignature = SCUtils.createIAIKSignatureFormat(btSignature, (ECPublicKey)myCert.getPublicKey());
        }
      }
      //set signature
      log.write("class JDlgSignFile: process_sign: set signature", 2);
      signerInfo.setEncryptedDigest(btSignature);
      //add SignerInfo
      log.write("class JDlgSignFile: process_sign: addSignerInfo", 2);
      sigData.addSignerInfo(signerInfo);
      //save file

      ContentInfoStream cis = new ContentInfoStream(sigData);
      try {
    	  // A canceled chooser returns null, so the FileOutputStream constructor throws and the
    	  // catch below shows JDlgSignFile_240 without writing anything.
    	  String path = MakeFileDialog();

        FileOutputStream out = new FileOutputStream(path);
        try {
          cis.writeTo(out);//IOException
        } finally {
          out.close();
        }

        //ableg von Protokolldatei
        if(sFilename != null) {
          if(sFilename.length() > 0) {
            log.write("class JDlgSignFile: process_sign: Signaturdatei wird zuätzlich gespeichert: " + sFilename, 2);
            int a = 2024;
            byte[] buffer = new byte[a];
            FileInputStream in = new FileInputStream(new File(path));
            FileOutputStream outp = null;
            try {
            outp = new FileOutputStream(new File(sFilename));
            int b;

            while((b = in.read(buffer, 0, a)) >= 0) {
              outp.write(buffer, 0, b);
            }
            } finally {
              in.close();
              if (outp != null) {
                outp.close();
              }
            }
          }
        }
        if(path != null) {
          JOptionPane.showMessageDialog(this, rb.getString("JDlgSignFile_220")+path+rb.getString("JDlgSignFile_230"), rb.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(this, rb.getString("JDlgSignFile_240"), rb.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
        }
      } catch(Exception ex) {
        // Errors while saving or copying are logged and shown as information, not thrown, so
        // process_sign still returns normally.
        JOptionPane.showMessageDialog(this, rb.getString("JDlgSignFile_240"), rb.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
        log.write("class JDlgSignFile: process_sign: error during saving the signature:"+ex.getMessage(), 0);
      }
      log.write("class JDlgSignFile: process_sign: end", 2);
    } catch(SigClientException e){
      log.write("class JDlgSignFile: process_sign: SigClientException:" + e.getMessage(), 0);
      throw e;
    }catch (Exception ex) {
      // Any other exception becomes ERR_CORE_SIGNATURE_UNKNOWN_ERROR, with its message attached
      // for the dialog in sign.
      log.write("class JDlgSignFile: process_sign: Exception:" + ex.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(0), "unexpected error:"+ex.getMessage(), rb.getString("SLMsg_60")+":"+ex.getMessage());
    } finally {
      // Runs on every path: closes the field stream opened in sign, enables the window again,
      // brings it to the front and releases the card.
      try{
        is.close();
      } catch (Exception e) {
      }
      setEnabled(true);
      toFront();
      card.releaseInstance();
    }
  }
  
  /**
   * Asks for a target directory.
   *
   * @return the path of the signature file, or null if the dialog was canceled
   */
  private String MakeFileDialog() {
	  // Opens in the source file's folder and allows only directories. The output name is the
	  // source name plus .sig: C:\out gives C:\out\a.txt.sig through File, while a path ending in
	  // a backslash, such as C:\, is joined directly to give C:\a.txt.sig.
	  JFileChooser fc = new JFileChooser(Pfad);
	    fc.setDialogTitle(rb.getString("JDlgSignFile_250"));
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int choice = fc.showSaveDialog(this);
	    if(choice == JFileChooser.APPROVE_OPTION){
	      File f = fc.getSelectedFile();
	      String sPath = f.getAbsolutePath();
	      String sPathFile = new String();
	      if(sPath.lastIndexOf('\\')!=(sPath.length()-1)){
	        sPathFile = new File(sPath, Name + ".sig").getPath();
	      }else{
	        sPathFile = sPath + Name + ".sig";
	      }
	      return sPathFile;
	    } else {
	      return null;
	    }
  }
  
  private void center (Window winObj, int iWidth, int iHeight) {
    Dimension dimScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920x1080 screen, a 400x280 window goes to (760, 400).
    winObj.setBounds((dimScreenSize.width-iWidth)/2, (dimScreenSize.height-iHeight)/2, iWidth, iHeight);
  }
  
  /**
   * Called once from the constructor. Logs in, reads the ATR and finds the Token configured for
   * its hex string. It keeps the applications named Sichere Signatur and Gewöhnliche Signatur; if
   * several share a name, the last one wins. It logs out at the end, so process_sign must log in
   * again.
   */
  private void loginCard() throws Exception {
    try {
      //make login to card
      card = Card.getInstance();
      card.loginCard();
      
      byte[] btATR = card.getATR();
      log.write("class JDlgSignFile: loginCard: ATR:" + SCUtils.toHex(btATR, false), 2);
      
      Tokens conf = Tokens.getInstance();
      log.write("class JDlgSignFile: loginCard: configuration created", 2);
      Token confToken = conf.getToken(SCUtils.toHex(btATR, false));
      if(confToken == null) {
        log.write("class JDlgSignFile: loginCard: Token not found in configuration", 2);
        // Thrown inside the try, so the catch below handles it like a card error and reports it
        // with SCardMSG_100.
        throw new CardAdminException(0x80000008, "Card with ATR:" + SCUtils.toHex(btATR, false) + " not found in configuration");
      } else {
        log.write("class JDlgSignFile: loginCard: Token found in configuration", 2);

        boolean bS = false;
        SignatureApplication [] apps = confToken.getSignatureApplications();
        for (int i = 0; i < apps.length; i++) {
          if (apps[i].getName().equals("Sichere Signatur")) {
            secureSignature = apps[i];
            bS = true;
          }
          if (apps[i].getName().equals("Gewöhnliche Signatur")) {
            simpleSignature = apps[i];
          }
        }

        // Without a secure application the box is unchecked and disabled, so the call below sets
        // bSecure to false and only ordinary signatures remain.
        if(bS) {
          log.write("class JDlgSignFile: loginCard: Sichere Signatur found in configuration", 2);
          jCheckBox1.setSelected(true);
        } else {
          log.write("class JDlgSignFile: loginCard: Sichere Signatur not found in configuration", 2);
          jCheckBox1.setSelected(false);
          jCheckBox1.setEnabled(false);
        }
        
        jCheckBox1ActionPerformed(null);
        card.logoutCard();
      }
    } catch(CardAdminException ex) {
      // Releases the card, turns the code into a SigClientException, shows an information box and
      // rethrows, so the constructor fails. Unlike process_sign, SCardMSG_230 carries the
      // exception message here, and 0x80016A82 has no entry of its own.
      card.releaseInstance();
      int iRet = ex.getErrorCode();
      log.write("class JDlgSignFile: loginCard: error:" + iRet, 0);
      String sErr = "";
      if((iRet & 0xFFFFFFFF) == 0x80000004){
        sErr = rb.getString("SCardMSG_120");
      }else if((iRet & 0xFFFFFFFF) == 0x80000008) {
        sErr = rb.getString("SCardMSG_100");
      } else if((iRet & 0xFFFFFFFF) == 0x80000006) {
        sErr = rb.getString("SCardMSG_80");
      } else if((iRet & 0xFFFFFFFF) == 0x80060002) {
        sErr = rb.getString("SCardMSG_230") +" "+ ex.getMessage();
      }else{
        sErr = rb.getString("SCardMSG_250");
      }
      SigClientException ex2 = new SigClientException(ErrorCodes.getCardErrorCode(iRet, 0), ErrorCodes.getCardErrorMsg(iRet), sErr);
      JOptionPane.showMessageDialog(jPanel1, rb.getString("JDlgSignFile_260") + ex2.getErrorCode() + " : " + ex2.getErrorDesc(), "Hinweis", JOptionPane.INFORMATION_MESSAGE);
      throw ex2;
    }
  }


  /**
   * Builds the content hint for secure signatures: a SEQUENCE of a UTF8String description and the
   * id-data object identifier. The description names ISO-8859-1 text, the charset process_sign
   * reads the file bytes with for display.
   */
  private Attribute createContentHint() {
    log.write("class SL_CCSR_11: createContentHint: start",2);
    //Signed Attribute Content-Hint
    /*
    The ContentHint attribute provides additional information
    about the innermost signed content of a CMS object. In
    particular, it gives the innermost content type, an
    optional textual indication of the content, and,
    optionally, an RFC 822 ContentIdentifier for the
    innermost content.This given attribute is used for secure data
    to identify the way the data should be processed.
    For other data type, this attribute SHOULD NOT be used
    */
    ObjectID contentHint = new ObjectID(
      "1.2.840.113549.1.9.16.2.4",
      "1.2.840.113549.1.9.16.2.4",
      "1.2.840.113549.1.9.16.2.4"
    );

    UTF8String des = new UTF8String("text/plain;charset=ISO-8859-1");

    ObjectID dataOID = new ObjectID("1.2.840.113549.1.7.1", "1.2.840.113549.1.7.1", "1.2.840.113549.1.7.1");

    SEQUENCE ch = new SEQUENCE();
    ch.addComponent(des);
    ch.addComponent(dataOID);

    Attribute retAttr = new Attribute(contentHint,new ASN1Object[] { ch });

    log.write("class SL_CCSR_11: createContentHint: end",2);
    return retAttr;
  }

  /**
   * Builds an outer SEQUENCE that holds a SEQUENCE of certificate IDs, here just one, under the
   * object identifier below; process_sign puts it in signedAttributes slot 0 after hashing.
   */
  private Attribute createESSSigningCertificate(X509Certificate signerCertificate) throws Exception {

    SEQUENCE essCert = new SEQUENCE();

    SEQUENCE certs = new SEQUENCE();
    // only the signer certificate is stored in this sequence
    certs.addComponent(createESSCertID(signerCertificate));
    essCert.addComponent(certs);

    ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.19",
                                "1.2.840.113549.1.9.16.2.19",
                                "1.2.840.113549.1.9.16.2.19");

    return new Attribute(oid, new ASN1Object[] {essCert});
  }

  private ASN1Object createESSCertID(X509Certificate cert) throws Exception{

    // Each ID is the certificate's SHA fingerprint as an OCTET STRING, followed by issuer and
    // serial, so the signed attributes point to this exact certificate.
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new OCTET_STRING(cert.getFingerprintSHA()));
    sequence.addComponent(createESSIssuerSerial(cert));

    return sequence;
  }

  private ASN1Object createESSIssuerSerial(X509Certificate cert) throws Exception{

    // Pairs the issuer, as GeneralNames, with the serial number as an INTEGER.
    SEQUENCE iss_ser = new SEQUENCE();
    ASN1Object iss = createESSIssuer(cert);
    iss_ser.addComponent(iss);
    iss_ser.addComponent(new INTEGER(cert.getSerialNumber()));

    return iss_ser;
  }

  private ASN1Object createESSIssuer(X509Certificate cert) throws Exception{

    // The cast needs getIssuerDN to return an IAIK Name; the issuer becomes a single directoryName
    // entry.
    GeneralName name = new GeneralName(GeneralName.directoryName, (Name) cert.getIssuerDN());
    GeneralNames names = new GeneralNames(name);

    return names.toASN1Object();
  }

  /**
   * Shared card handle, set in loginCard and released after signing, on errors and when the window
   * closes.
   */
  private Card card = null;
  /**
   * Whole file content, read in sign for secure signatures and shown by the viewer.
   */
  private byte[] btContent = null;
  /**
   * Content stream for SignedDataStream, opened in sign and closed in the finally block of
   * process_sign.
   */
  private InputStream is = null;
  private File file = null;
  private int intLoginCardType;
  private String Name = null;
  private String Pfad = null;
  private Viewer viewer;
  /**
   * Set in sign and read by process_sign to choose how the viewer gets the content.
   */
  private String sMimetype;
  /**
   * True for secure signatures; jCheckBox1ActionPerformed keeps it in step with jCheckBox1.
   */
  private boolean bSecure = true;
  /**
   * Path of an extra copy of the signature chosen in the viewer; empty for ordinary signatures.
   */
  private String sFilename = "";
  private boolean bAlreadyActivated = false;
  /**
   * Taken from the token configuration; secureSignature stays null when the token has no secure
   * application, and the checkbox is then disabled.
   */
  private SignatureApplication secureSignature = null;
  private SignatureApplication simpleSignature = null;
  
  private JButton btnAbbrechen;
  private JButton btnDurchsuchen;
  private JTextField jtfFile;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JButton btnSignieren;
  private JLabel bdcImage;
  private JLabel jLabel1;
  private JCheckBox jCheckBox1;
  private JComboBox jComboBox1;
  private Log log;
  private ResourceBundle rb;
}
