/*
 * Lets a user pick a signed file and verifies it according to its extension. A .sig file is parsed
 * as CMS signed data and checked locally, and its signer certificate is then queried over OCSP.
 * For .xml and .pdf files a verification request is built and sent over a socket to a service on
 * localhost port 3495, and the XML reply is read for signature and certificate check codes. The
 * Verify button runs verify on a new thread, and verify dispatches by extension. For .sig files it
 * fills the ci or signedData field before calling process_verify, which reads them. Results appear
 * in VerifyDetails dialogs whose texts come from the resource bundle.
 */
package at.obviTor.secsign.admin;

import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.DateParser;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Help;
import at.obviTor.secsign.util.MyCMSSecurityProvider;
import at.obviTor.secsign.util.Parser;
import at.obviTor.util.Log;
import at.obviTor.util.MyPrintStream;
import at.obviTor.util.OCSPReq;
import at.obviTor.util.OCSPResp;
import at.obviTor.util.SCUtils;
import at.obviTor.util.SetProxy;
import at.obviTor.util.StatusCode;
import at.obviTor.util.jni.Application;

import iaik.cms.ContentInfoStream;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.XPathUtilsInterface;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.xerces.dom.DocumentImpl;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Verification state lives in instance fields (ci, signedData, signerInfo, signer_cert, Name,
 * Pfad) that verify and process_verify overwrite on each run. The Verify button is disabled while
 * a run is in progress.
 */
public class JDlgVerifyFile extends JFrame
{
    private JButton btnAbbrechen;
    private JLabel jLabel1;
    private JButton btnDurchsuchen;
    private JTextField jtfFile;
    private JLabel jLabel11;
    private JPanel jPanel1;
    private JButton btnVerifizieren;
    private JLabel bdcImage;
    /**
     * Obtained in the constructor. Progress traces are written at level 2, and parse and
     * verification errors at level 0.
     */
    private Log log;

    /**
     * rb has to be loaded before initComponents because every label, title and mnemonic is read
     * from it. myInit then adjusts the size, title and icons of the components built there.
     */
    public JDlgVerifyFile()
    {
        log = Log.getInstance();

        rb = LangRes.getInstance().getBundle();
        initComponents();
        myInit();
    }

    /**
     * Places every component at fixed pixel positions with AbsoluteLayout. The path field and
     * Browse button sit in a titled panel, the image label is on the left, and the Verify and
     * Cancel buttons are below. Each mnemonic key must map to a non-empty string, because
     * charAt(0) is taken from it.
     */
    private void initComponents()
    {
        jPanel1 = new JPanel();
        jtfFile = new JTextField();
        btnDurchsuchen = new JButton();
        jLabel1 = new JLabel();
        jLabel11 = new JLabel();
        bdcImage = new JLabel();
        btnVerifizieren = new JButton();
        btnAbbrechen = new JButton();

        getContentPane().setLayout(new AbsoluteLayout());

        setBackground(new Color(255, 255, 255));
        setResizable(false);
        // Closing the window calls exitForm, whose body is empty. What happens to the frame is
        // decided by its default close operation, which is not changed anywhere in this class.
        addWindowListener(new java.awt.event.WindowAdapter()
                          {
                              public void windowClosing(WindowEvent evt)
                              {
                                  exitForm(evt);
                              }
                          });

        jPanel1.setLayout(new AbsoluteLayout());

        jPanel1.setBorder(new TitledBorder(rb.getString("JDlgVerifyFile_10")));
        // Style 0 is Font.PLAIN; the style 1 used for the image label is Font.BOLD.
        jtfFile.setFont(new Font("Dialog", 0, 10));
        // A height of -1 lets AbsoluteLayout use the field's preferred height at a fixed width of
        // 280 pixels.
        jPanel1.add(jtfFile, new AbsoluteConstraints(10, 20, 280, -1));

        btnDurchsuchen.setFont(new Font("Dialog", 0, 10));
        btnDurchsuchen.setText(rb.getString("JDlgVerifyFile_20"));
        btnDurchsuchen.setMnemonic(rb.getString("JDlgVerifyFile_30").charAt(0));
        btnDurchsuchen.addActionListener(new ActionListener()
                                         {
                                             public void actionPerformed(ActionEvent evt)
                                             {
                                                 btnDurchsuchenActionPerformed(evt);
                                             }
                                         });

        jPanel1.add(btnDurchsuchen, new AbsoluteConstraints(170, 50, 120, -1));

        // Starting the panel at x 90 leaves room for the 75-pixel-wide image label placed at x 10.
        getContentPane().add(jPanel1, new AbsoluteConstraints(90, 10, 300, 90));

        bdcImage.setBackground(new Color(255, 255, 255));
        bdcImage.setFont(new Font("Dialog", 1, 18));
        // This text shows only until myInit sets the icon and clears the text.
        bdcImage.setText("BDC");
        getContentPane().add(bdcImage, new AbsoluteConstraints(10, 20, 75, 67));

        btnVerifizieren.setText(rb.getString("JDlgVerifyFile_40"));
        btnVerifizieren.setMnemonic(rb.getString("JDlgVerifyFile_50").charAt(0));
        btnVerifizieren.addActionListener(new ActionListener()
                                          {
                                              public void actionPerformed(ActionEvent evt)
                                              {
                                                  btnVerifizierenActionPerformed(evt);
                                              }
                                          });

        getContentPane().add(btnVerifizieren, new AbsoluteConstraints(100, 110, 140, 40));

        btnAbbrechen.setText(rb.getString("JDlgVerifyFile_60"));
        btnAbbrechen.setMnemonic(rb.getString("JDlgVerifyFile_70").charAt(0));
        btnAbbrechen.addActionListener(new ActionListener()
                                       {
                                           public void actionPerformed(ActionEvent evt)
                                           {
                                               btnAbbrechenActionPerformed(evt);
                                           }
                                       });

        getContentPane().add(btnAbbrechen, new AbsoluteConstraints(250, 110, 140, 40));

        // pack computes a size here, but myInit later replaces it with a fixed 400 by 185.
        pack();
    }

    /**
     * Verification can block on file parsing, a socket round trip or an OCSP query, so verify runs
     * on a new thread instead of the event thread. The button stays disabled until verify returns,
     * which keeps a second run from overwriting the shared ci and signedData fields mid-run.
     */
    private void btnVerifizierenActionPerformed(ActionEvent evt)
    {
        btnVerifizieren.setEnabled(false);
        Runnable dummy = new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 verify();
                                 btnVerifizieren.setEnabled(true);
                             }
                         };
        new Thread(dummy).start();
    }
    /**
     * The filter offers .sig, .xml and .pdf files, matching the three branches in verify.
     * Approving a file writes its absolute path into the text field; cancelling leaves the field
     * unchanged.
     */
    private void btnDurchsuchenActionPerformed(ActionEvent evt)
    {
        JFileChooser dlg = new JFileChooser();

        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("sig");
        filter.addExtension("xml");
        filter.addExtension("pdf");
        filter.setDescription(rb.getString("JDlgVerifyFile_80"));

        dlg.setFileFilter(filter);

        if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            jtfFile.setText(dlg.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Hides and disposes the frame. A verification thread that is already running is not stopped
     * by this.
     */
    private void btnAbbrechenActionPerformed(ActionEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }

    private void exitForm(WindowEvent evt)
    {
    }

    /**
     * Both entry points set the system look and feel and install MyCMSSecurityProvider as the CMS
     * security provider before the frame is built, so the CMS parsing and verification in
     * process_verify run with it. Any exception is only printed to standard output.
     */
    public static void main()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SecurityProvider.setSecurityProvider(new MyCMSSecurityProvider());
            new JDlgVerifyFile().show();
        }
        catch (Exception e)
        {
            System.out.println("class JDlgVerifyFile: main, exception:" + e.getMessage());
        }
    }

    /**
     * Same steps as the no-argument main; only the printed message differs.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SecurityProvider.setSecurityProvider(new MyCMSSecurityProvider());
            new JDlgVerifyFile().show();
        }
        catch (Exception e)
        {
            System.out.println("class JDlgVerifyFile: main1, exception:" + e.getMessage());
        }
    }

    /**
     * Called once from the constructor after initComponents. It sets the title, a fixed 400 by 185
     * size centred on the screen, and the button and image icons. It also sets the window icon
     * from the install directory's config/images/icon.gif and attaches the help topic.
     */
    public void myInit()
    {
        this.setTitle(rb.getString("JDlgVerifyFile_90"));

        this.setSize(400, 185);
        center(this, 400, 185);

        btnAbbrechen.setIcon(new ImageIcon(at.obviTor.secsign.images.ImageConverter.getSCImage("my_cancel")));
        btnVerifizieren.setIcon(new ImageIcon(at.obviTor.secsign.images.ImageConverter.getSCImage("my_ver")));
        bdcImage.setIcon(new ImageIcon(at.obviTor.secsign.images.ImageConverter.getSCImage("my_bdc")));

        Application app = new Application();
        String installDir = app.getInstallDir();
        this.setIconImage(new ImageIcon(installDir + "/config/images/icon.gif").getImage());
        // Clears the initial text so only the icon set above shows.
        bdcImage.setText("");

        // A failure to set up help is ignored, so the dialog still opens without it.
        try
        {
            Help mgr = new Help(JDlgProxy.class.getClassLoader(), this.getRootPane());
            mgr.init("Dverifizieren");
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Reads the path from the text field and branches. A missing path or empty field gets a
     * message. Otherwise the extension is tested in the order .sig, .xml, .pdf, each
     * case-insensitively, and any other extension gets an unsupported-file message. Every outcome
     * is reported through a dialog rather than a return value.
     */
    private void verify()
    {
        String fileName = jtfFile.getText();
        File signedFile = new File(fileName);

        if (signedFile.exists())
        {
            // Name and Pfad are set only here, and only for a path containing ".SIG" anywhere,
            // case-insensitively: C:\docs\contract.pdf.sig gives Name "contract.pdf" and Pfad
            // "C:\docs". Both feed MakeFileDialog.
            if (fileName.toUpperCase().indexOf(".SIG") >= 0)
            {
                Name = signedFile.getName();
                // lastIndexOf strips only the final ".sig": a file named a.sig.sig gives a Name of
                // a.sig.
                Name = Name.substring(0, Name.toUpperCase().lastIndexOf(".SIG"));
                Pfad = signedFile.getParent();
            }

            // isSigFile requires the name to end in .sig, which is stricter than the indexOf test
            // above. A path with ".sig" elsewhere still sets Name and Pfad but can fall through to
            // the other branches.
            if (isSigFile(fileName))
            {
                log.write("class JDlgVerifyFile: verify: " + fileName, 2);

                // System.err is swapped for a MyPrintStream while the CMS streams are built. The
                // original is restored right after parsing and again in finally, so an exception
                // during parsing cannot leave the replacement in place.
                PrintStream origErr = System.err;
                FileInputStream ciIn = null;
                FileInputStream sdIn = null;

                try
                {
                    // Clearing both fields ensures process_verify sees only what this run parsed.
                    // It takes the SignedData from ci whenever ci is non-null, and otherwise uses
                    // signedData directly.
                    ci = null;
                    signedData = null;
                    System.setErr(new MyPrintStream(System.err));

                    try
                    {
                        // try to create ContentInfo
                        log.write("class JDlgVerifyFile: verify: before create ContentInfo", 2);
                        // The file is first read as a ContentInfo. If that throws, it is read as
                        // bare SignedData instead. If the fallback also throws, the exception
                        // reaches the generic catch below.
                        ciIn = new FileInputStream(signedFile);
                        // ciIn stays open while process_verify reads the content through ci. It is
                        // closed only in the finally block below.
                        ci = new ContentInfoStream(ciIn);
                        log.write("class JDlgVerifyFile: verify: ContentInfo available", 2);
                    }
                    catch (Exception ex)
                    {
                        // only signedData
                        log.write("class JDlgVerifyFile: verify: ContentInfo not available", 2);
                        log.write("class JDlgVerifyFile: verify: before create SignedData", 2);
                        // A fresh stream starts again at byte zero, because the failed ContentInfo
                        // attempt may already have consumed part of ciIn.
                        sdIn = new FileInputStream(signedFile);
                        signedData = new SignedDataStream(sdIn);
                        log.write("class JDlgVerifyFile: verify: after create SignedData", 2);
                    }
                    System.setErr(origErr);

                    // Runs with System.err already restored. Any SigClientException it throws is
                    // handled by the first catch below.
                    process_verify();
                }
                catch (SigClientException clientEx)
                {
                    // SigClientException carries an error code and description; process_verify
                    // wraps unexpected errors in it. It is shown as an information dialog.
                    log.write("class JDlgVerifyFile: verify: Error: " + clientEx.getErrorCode() + ", " + clientEx.getErrorDesc(), 2);

                    // show MessageBox with external error x-code
                    JOptionPane.showMessageDialog(this.jPanel1, rb.getString("SLMsg_10") + clientEx.getErrorCode() + " : " + clientEx.getErrorDesc(), rb.getString("MsgBox_10"), JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception e)
                {
                    // Any other exception is shown as an error dialog, including the case where
                    // both the ContentInfo and the SignedData parse fail.
                    log.write("class JDlgVerifyFile: verify: Error: " + e.getMessage(), 2);

                    // display error message
                    JOptionPane.showMessageDialog(this.jPanel1, rb.getString("SLMsg_10") + e.getMessage(), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    // closeQuietly skips null, so whichever of the two streams was never opened is
                    // ignored.
                    System.setErr(origErr);
                    closeQuietly(ciIn);
                    closeQuietly(sdIn);
                }
            }
            else if (isXMLFile(fileName))
            {
                log.write("class JDlgVerifyFile: verify: XML-file selected", 2);
                // arglist collects the request bytes in three steps. First come the opening tags
                // up to Base64Content, then the Base64 of the reserialized input document, then
                // the closing tags and SignatureLocation.
                ByteArrayOutputStream arglist = new ByteArrayOutputStream();
                // Each following string extends the previous one. CType ends up holding the whole
                // opening part: the request element with its namespace declarations, DateTime with
                // the current time, then SignatureInfo, SignatureEnvironment and Base64Content
                // opened in that order.
                String request_header = new StringBuilder().append("<sl11:VerifyXMLSignatureRequest").append(" xmlns:dsig='http://www.w3.org/2000/09/xmldsig#'").append(" xmlns:sl10='http://www.buergerkarte.at/namespaces/securitylayer/20020225#'").append(" xmlns:sl11='http://www.buergerkarte.at/namespaces/securitylayer/20020831#'>").append("<sl11:DateTime>").append(DateParser.getIsoDate_without_millis(new Date())).append("</sl11:DateTime>").toString();
                String siginfo_header = new StringBuilder().append(request_header).append("<sl11:SignatureInfo>").toString();
                String siginfoEnv_header = new StringBuilder().append(siginfo_header).append("<sl11:SignatureEnvironment>").toString();
                String CType = new StringBuilder().append(siginfoEnv_header).append("<sl10:Base64Content>").toString();
                try
                {
                    // UTF-8 is a charset every Java platform must support, and the target is an
                    // in-memory stream.
                    arglist.write(CType.getBytes("UTF-8"));
                }
                catch (Exception e)
                {
                }

                FileInputStream in = null;

                // If the file cannot be opened, in stays null and is passed to parser.parse as is.
                try
                {
                    in = new FileInputStream(fileName);
                }
                catch (Exception e)
                {
                }

                Document _xmlDocReq = new DocumentImpl();
                log.write("class JDlgVerifyFile: create parser", 2);

                // The same parser instance parses the input file now and the service response
                // later. getDocument is read after each parse.
                Parser parser = new Parser(false, null);
                parser.setExternalResolver(new DummyEntityResolver());

                try
                {
                    log.write("class JDlgVerifyFile: parse request", 2);
                    // On a parse failure a dialog is shown and the method returns before any
                    // connection is made.
                    parser.parse(in);
                }
                catch (Exception e)
                {
                    new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_100"), rb.getString("JDlgVerifyFile_110")).show();
                    log.write("class JDlgVerifyFile: parsing error:" + e.getMessage(), 0);

                    return;
                }

                Socket socket = null;

                try
                {
                    _xmlDocReq = parser.getDocument();
                    log.write("class JDlgVerifyFile: nach getDocument", 2);

                    // The parsed DOM is serialized back to bytes and Base64-encoded, so the
                    // document sent is the parser's view of the file rather than its raw bytes.
                    byte[] btData = at.obviTor.util.XMLUtils.docToByteArray(_xmlDocReq, false, false);
                    log.write("class JDlgVerifyFile: btData:" + btData.length, 2);
                    arglist.write(iaik.utils.Util.Base64Encode(btData));
                    log.write("class JDlgVerifyFile: nach serialize", 2);
                    // The closing tags mirror the opening order. SignatureLocation uses the XPath
                    // //dsig:Signature with the dsig prefix declared on the element itself, so the
                    // signature is looked for anywhere in the document.
                    CType = new StringBuilder().append("</sl10:Base64Content>").append("</sl11:SignatureEnvironment>").toString();
                    CType += "<sl11:SignatureLocation xmlns:dsig='http://www.w3.org/2000/09/xmldsig#'>//dsig:Signature</sl11:SignatureLocation>";
                    CType += "</sl11:SignatureInfo>";
                    CType += "</sl11:VerifyXMLSignatureRequest>";
                    arglist.write(CType.getBytes("UTF-8"));
                    log.write("class JDlgVerifyFile: nach request", 2);
                    // The request bytes are written straight onto the socket with no HTTP framing.
                    // The reply is parsed directly from the socket's input stream.
                    socket = new Socket("localhost", 3495);
                    OutputStream request = socket.getOutputStream();
                    InputStream response = socket.getInputStream();
                    request.write(arglist.toByteArray());
                    request.flush();

                    log.write("class JDlgVerifyFile: before response-parsing", 2);

                    new DocumentImpl();
                    parser.parse(response);
                    log.write("class JDlgVerifyFile: after response-parsing", 2);

                    Document xmlResponse = parser.getDocument();
                    String issuerName = null;
                    String subjectName = null;
                    String signatureCode = null;
                    String certCode = null;
                    String serialNr = null;
                    // Each check code is taken from the element that XMLUtils.getFirstElementNode
                    // returns for SignatureCheck or CertificateCheck. A missing element or code
                    // leaves the value null.
                    Element signatureCheck = at.obviTor.util.XMLUtils.getElement("//", "SignatureCheck", xmlResponse, "sl11");

                    if (signatureCheck != null)
                    {
                        log.write("class JDlgVerifyFile: SignatureCheck found", 2);

                        Element code = (Element)at.obviTor.util.XMLUtils.getFirstElementNode(signatureCheck);

                        if (code != null)
                        {
                            log.write("class JDlgVerifyFile: Code found", 2);
                            // If the code element has no child, getFirstChild returns null and the
                            // exception lands in the catch below as a generic error.
                            signatureCode = code.getFirstChild().getNodeValue();
                        }
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: SignatureCheck not found", 2);
                    }

                    Element certificateCheck = at.obviTor.util.XMLUtils.getElement("//", "CertificateCheck", xmlResponse, "sl11");

                    if (certificateCheck != null)
                    {
                        log.write("class JDlgVerifyFile: CertificateCheck found", 2);

                        Element code = (Element)at.obviTor.util.XMLUtils.getFirstElementNode(certificateCheck);

                        if (code != null)
                        {
                            log.write("class JDlgVerifyFile: Code found", 2);
                            certCode = code.getFirstChild().getNodeValue();
                        }
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: CertificateCheck not found", 2);
                    }

                    // Subject, issuer and serial number are looked up in the dsig namespace. Any
                    // that are not found stay null.
                    Element subject = at.obviTor.util.XMLUtils.getElement("//", "X509SubjectName", xmlResponse, "dsig");

                    if (subject != null)
                    {
                        log.write("class JDlgVerifyFile: X509SubjectName found", 2);
                        subjectName = subject.getFirstChild().getNodeValue();
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: X509SubjectName not found", 2);
                    }

                    Element issuer = at.obviTor.util.XMLUtils.getElement("//", "X509IssuerName", xmlResponse, "dsig");

                    if (issuer != null)
                    {
                        log.write("class JDlgVerifyFile: X509IssuerName found", 2);
                        issuerName = issuer.getFirstChild().getNodeValue();
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: X509IssuerName not found", 2);
                    }

                    Element serial = at.obviTor.util.XMLUtils.getElement("//", "X509SerialNumber", xmlResponse, "dsig");

                    if (serial != null)
                    {
                        log.write("class JDlgVerifyFile: X509SerialNumber found", 2);
                        serialNr = serial.getFirstChild().getNodeValue();
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: X509SerialNumber not found", 2);
                    }

                    // CType is reused for the display text: serial number, issuer and subject,
                    // each followed by a blank line. A null value is rendered by string
                    // concatenation as the text null.
                    CType = "" + rb.getString("JDlgVerifyFile_120") + serialNr + "\n\n";
                    CType += rb.getString("JDlgVerifyFile_130") + issuerName + "\n\n";
                    CType += rb.getString("JDlgVerifyFile_140") + subjectName + "\n\n";

                    if (signatureCode != null)
                    {
                        // Codes are compared as strings, so only exactly "1" or "2" match and take
                        // the first dialog with the certificate text. Any other non-null code, "0"
                        // included, goes to the certificate-code switch.
                        if ((signatureCode.equals(String.valueOf(1))) || (signatureCode.equals(String.valueOf(2))))
                        {
                            new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_150"), rb.getString("JDlgVerifyFile_160"), CType).show();
                        }
                        else
                        {
                            String info = null;
                            String error = rb.getString("JDlgVerifyFile_170");

                            // certCode is parsed here, so a null or non-numeric certificate code
                            // throws NumberFormatException and is shown by the catch below. Codes
                            // 1 to 5 pick a StatusCode text under the default title. Code 0 swaps
                            // both title and text. A code outside 0 to 5 leaves info null and no
                            // dialog appears. For example, signature "0" with certificate "4"
                            // shows the default title with the revoked text.
                            switch (Integer.parseInt(certCode)) // choose error code
                            {
                                case 0:
                                    error = rb.getString("JDlgVerifyFile_180");
                                    info = rb.getString("JDlgVerifyFile_190");

                                    break;

                                case 1:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN;

                                    break;

                                case 2:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE;

                                    break;

                                case 3:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS;

                                    break;

                                case 4:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_REVOKED;

                                    break;

                                case 5:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_ONHOLD;

                                    break;
                            }

                            if (info != null)
                            {
                                new VerifyDetails(this, true, error, info, CType).show();
                            }
                        }
                    }
                    else
                    {
                        // A response without a signature code gets its own fixed message, without
                        // certificate text.
                        new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_150"), rb.getString("JDlgVerifyFile_200")).show();
                    }

                    // The socket is closed again in finally, which covers the exception paths.
                    socket.close();
                    log.write("class JDlgVerifyFile: POST abgeschlossen", 2);
                }
                catch (Exception e)
                {
                    // Serialization, connection, response parsing and code lookup failures all end
                    // here and show the exception message.
                    new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_210"), rb.getString("SLMsg_10") + e.getMessage()).show();
                }
                finally
                {
                    closeQuietly(socket);
                }
            }
            else if (isPDFFile(fileName))
            {
                log.write("class JDlgVerifyFile: verify: PDF-file selected", 2);

                ByteArrayOutputStream arglist = new ByteArrayOutputStream();
                // Unlike the XML branch, the request carries only a reference to the PDF, not its
                // bytes.
                String request_header = new StringBuilder().append("<sl12:VerifyPDFSignatureRequest xmlns:sl12='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>").append("<sl12:DateTime>").append(DateParser.getIsoDate_without_millis(new Date())).append("</sl12:DateTime>").toString();
                // The file URI is put in ASCII form, which percent-encodes spaces. & and ' are
                // escaped because the value sits in a single-quoted attribute. For example,
                // C:\docs\R&D.pdf becomes file:/C:/docs/R&amp;D.pdf.
                String CType = new StringBuilder().append(request_header).append("<sl12:PDFSignature Reference='").append(signedFile.toURI().toASCIIString().replace("&", "&amp;").replace("'", "&apos;")).append("'/>").toString();
                CType += "</sl12:VerifyPDFSignatureRequest>";

                Parser parser = new Parser(false, null);
                parser.setExternalResolver(new DummyEntityResolver());

                Socket socket = null;

                try
                {
                    arglist.write(CType.getBytes("UTF-8"));
                    log.write("class JDlgVerifyFile: nach request", 2);

                    socket = new Socket("localhost", 3495);
                    OutputStream request = socket.getOutputStream();
                    InputStream response = socket.getInputStream();

                    request.write(arglist.toByteArray());
                    request.flush();

                    log.write("class JDlgVerifyFile: before response-parsing", 2);

                    new DocumentImpl();
                    parser.parse(response);
                    log.write("class JDlgVerifyFile: after response-parsing", 2);

                    Document xmlResponse = parser.getDocument();

                    String signatureCode = null;
                    String certCode = null;
                    // The same lookups as the XML branch, but in the sl12 namespace. Codes are
                    // read with DOMUtils.getCharacterData rather than from the first child node.
                    Element signatureCheck = at.obviTor.util.XMLUtils.getElement("//", "SignatureCheck", xmlResponse, "sl12");

                    if (signatureCheck != null)
                    {
                        log.write("class JDlgVerifyFile: SignatureCheck found", 2);

                        Element code = (Element)at.obviTor.util.XMLUtils.getFirstElementNode(signatureCheck);

                        if (code != null)
                        {
                            log.write("class JDlgVerifyFile: Code found", 2);
                            signatureCode = DOMUtils.getCharacterData(code);
                        }
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: SignatureCheck not found", 2);
                    }

                    Element certificateCheck = at.obviTor.util.XMLUtils.getElement("//", "CertificateCheck", xmlResponse, "sl12");

                    if (certificateCheck != null)
                    {
                        log.write("class JDlgVerifyFile: CertificateCheck found", 2);

                        Element code = (Element)at.obviTor.util.XMLUtils.getFirstElementNode(certificateCheck);

                        if (code != null)
                        {
                            log.write("class JDlgVerifyFile: Code found", 2);
                            certCode = DOMUtils.getCharacterData(code);
                        }
                    }
                    else
                    {
                        log.write("class JDlgVerifyFile: CertificateCheck not found", 2);
                    }

                    //-------------------------- Zertifikatliste ------------------------------------
                    log.write("class JDlgVerifyFile: before new Vector", 2);

                    // Collects a summary string for every dsig:X509Certificate in the response.
                    // These are passed to VerifyDetails in place of the subject and issuer text
                    // used in the XML branch.
                    Vector certsVec = new Vector();

                    log.write("class JDlgVerifyFile: XPathUtilsInterface getInstance", 2);

                    XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();

                    log.write("class JDlgVerifyFile: XPathUtilsInterface setupContext", 2);
                    // The namespace argument pairs the prefix dsig with the XML-DSig namespace
                    // URI, separated by a space, so the expression can resolve
                    // dsig:X509Certificate.
                    xpath.setupContext("//dsig:X509Certificate", xmlResponse.getDocumentElement(), "dsig http://www.w3.org/2000/09/xmldsig#", null); // for certificates
                    log.write("class JDlgVerifyFile: dsig:X509Certificate auslesen", 2);

                    NodeList nodes = xpath.selectNodeSet(xmlResponse.getDocumentElement());

                    if ((nodes != null) && (nodes.getLength() > 0))
                    {
                        for (int i = 0; i < nodes.getLength(); i++)
                        {
                            String certB64 = DOMUtils.getCharacterData((Element)nodes.item(i));
                            // Each element's text is Base64-decoded and parsed as a certificate. A
                            // malformed entry throws and sends the whole branch to the catch
                            // below.
                            X509Certificate cert = new X509Certificate(iaik.utils.Util.Base64Decode(certB64.getBytes()));
                            String certInfo = SCUtils.getCertData(cert);
                            certsVec.addElement(certInfo);
                        }
                    }

                    String[] certs = null;

                    // certs stays null when the response contains no certificates.
                    if (certsVec.size() > 0)
                    {
                        certs = new String[certsVec.size()];
                        // copyInto needs an array at least as long as the vector, so it is sized
                        // exactly.
                        certsVec.copyInto(certs);
                    }

                    if (signatureCode != null)
                    {
                        if ((signatureCode.equals(String.valueOf(1))) || (signatureCode.equals(String.valueOf(2))))
                        {
                            new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_150"), rb.getString("JDlgVerifyFile_330"), certs).show();
                        }
                        else
                        {
                            String info = null;
                            String error = rb.getString("JDlgVerifyFile_170");

                            // Same mapping as the XML branch. Code 0 uses its own text, and a code
                            // outside 0 to 5 shows no dialog.
                            switch (Integer.parseInt(certCode)) // choose error code
                            {
                                case 0:
                                    error = rb.getString("JDlgVerifyFile_180");
                                    info = rb.getString("JDlgVerifyFile_340");

                                    break;

                                case 1:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN;

                                    break;

                                case 2:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE;

                                    break;

                                case 3:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS;

                                    break;

                                case 4:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_REVOKED;

                                    break;

                                case 5:
                                    info = StatusCode.INFO_CERTIFICATE_CHECK_CODE_ONHOLD;

                                    break;
                            }

                            if (info != null)
                            {
                                new VerifyDetails(this, true, error, info, certs).show();
                            }
                        }
                    }
                    else
                    {
                        new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_150"), rb.getString("JDlgVerifyFile_200")).show();
                    }

                    socket.close();

                    log.write("class JDlgVerifyFile: POST abgeschlossen", 2);
                }
                catch (Exception e)
                {
                    new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_210"), rb.getString("SLMsg_10") + e.getMessage()).show();
                }
                finally
                {
                    closeQuietly(socket);
                }
            }
            else
            {
                // The file exists but has none of the three supported extensions.
                new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_210"), rb.getString("JDlgVerifyFile_220")).show();
            }
        }
        else
        {
            // new File("").exists() is false, so an empty text field arrives here. It gets a
            // different message from a non-empty path that does not exist.
            if (fileName.length() > 0)
            {
                new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_230"), rb.getString("JDlgVerifyFile_240")).show();
            }
            else
            {
                new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_250"), rb.getString("JDlgVerifyFile_260")).show();
            }
        }
    }

    /**
     * Precondition: verify has set either ci or signedData for the current file. The signed
     * content is read into memory, the first signer's signature is checked, and that signer's
     * certificate is queried over OCSP. On success the user may save the content to a file;
     * otherwise a failure dialog is shown.
     */
    private void process_verify() throws SigClientException
    {
        log.write("class JDlgVerifyFile: verify: start", 2);

        // Both statuses start at 0. sigCheckStatus becomes SIGNATURE_CHECK_CODE_FAILED only on a
        // SignatureException, and certCheckStatus takes the OCSP status.
        int sigCheckStatus = 0;
        String certReason = "";
        int certCheckStatus = 0;

        try
        {
            // if ContentInfo available, extract the SignedData
            if (ci != null)
            {
                log.write("class JDlgVerifyFile: process_verify: before create signedData", 2);
                // If the ContentInfo holds another content type, the cast throws. The outer catch
                // then rethrows it as SigClientException.
                signedData = (SignedDataStream)ci.getContent();
                log.write("class JDlgVerifyFile: process_verify: created signedData (CI signedData)", 2);
            }

            ByteArrayOutputStream arglist = new ByteArrayOutputStream();
            // Streamed signed data has to be read to the end before the signature can be checked,
            // so the content is copied into arglist first. The same bytes are what the user can
            // save afterwards.
            InputStream dataIn = signedData.getInputStream();

            try
            {
                StreamCopier copier2 = new StreamCopier(dataIn, arglist);
                // The copier closes dataIn once the copy finishes.
                copier2.setCloseIn(true);
                copier2.copyStream();

                SignerInfo[] signerInfos = signedData.getSignerInfos();
                log.write("class JDlgVerifyFile: process_verify: created signerInfos", 2);
                // Only the first signer is checked. An empty signer list throws and ends up
                // wrapped as SigClientException.
                signerInfo = signerInfos[0];
                // Set before verify so that signer_cert still holds a certificate if verify throws
                // SignatureException. The failure dialog then has certificate text to show.
                signer_cert = signedData.getCertificate(signerInfo.getSignerIdentifier());

                // Signature-Check
                log.write("class JDlgVerifyFile: process_verify: verify signerInfo", 2);
                // verify(0) checks signer 0 and returns that signer's certificate, which replaces
                // the one looked up above.
                signer_cert = signedData.verify(0);
                log.write("class JDlgVerifyFile: process_verify: signerInfo ok (" + signer_cert.getSubjectDN() + ")", 2);

                // set proxy (before a request is performed)
                log.write("class JDlgVerifyFile: process_verify: before setProxy", 2);
                SetProxy.set();
                log.write("class JDlgVerifyFile: process_verify: after setProxy", 2);

                log.write("class JDlgVerifyFile: process_verify: create OCSP-request", 2);
                // Asks about the signer certificate's status at the current time.
                OCSPReq ReqOCSP = new OCSPReq(signer_cert, new Date());

                log.write("class JDlgVerifyFile: process_verify: before getOcspStatusInfo", 2);
                OCSPResp OCSPresp = ReqOCSP.getOcspStatusInfo();
                log.write("class JDlgVerifyFile: process_verify: after getOcspStatusInfo", 2);

                // OCSP status 0 to 5 is copied into certCheckStatus, with the matching _E reason
                // text. Any other status leaves certCheckStatus at 0 and certReason empty, which
                // is treated as success below.
                switch (OCSPresp.iOCSPStatus)
                {
                    case 0:
                        certCheckStatus = 0;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_OK_E;

                        break;

                    case 1:
                        certCheckStatus = 1;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN_E;

                        break;

                    case 2:
                        certCheckStatus = 2;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE_E;

                        break;

                    case 3:
                        certCheckStatus = 3;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS_E;

                        break;

                    case 4:
                        certCheckStatus = 4;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_REVOKED_E;

                        break;

                    case 5:
                        certCheckStatus = 5;
                        certReason = at.obviTor.util.StatusCode.INFO_CERTIFICATE_CHECK_CODE_ONHOLD_E;

                        break;
                }
            }
            catch (java.security.SignatureException sigEx)
            {
                log.write("class JDlgVerifyFile: process_verify: SignatureException:" + sigEx.getMessage(), 0);
                sigCheckStatus = SIGNATURE_CHECK_CODE_FAILED;
            }

            String certificateText = at.obviTor.util.SCUtils.getCertData(signer_cert);

            // A failed signature shows JDlgVerifyFile_280 plus certReason, which is empty at that
            // point. A good signature with a bad certificate shows JDlgVerifyFile_290 plus the
            // reason. For example, a valid signature with OCSP status 4 gives JDlgVerifyFile_290
            // followed by the revoked _E text.
            if ((sigCheckStatus > SIGNATURE_CHECK_CODE_OK) || (certCheckStatus > 0))
            {
                if (sigCheckStatus > SIGNATURE_CHECK_CODE_OK)
                {
                    new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_270"), rb.getString("JDlgVerifyFile_280") + certReason, certificateText).show();
                }
                else
                {
                    new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_270"), rb.getString("JDlgVerifyFile_290") + certReason, certificateText).show();
                }
            }
            else
            {
                // Only when both checks pass is the user asked whether to save the signed content.
                int confirm = JOptionPane.showConfirmDialog(null, rb.getString("JDlgVerifyFile_300"), rb.getString("JDlgVerifyFile_180"), JOptionPane.YES_NO_OPTION);

                if (confirm == JOptionPane.YES_OPTION)
                {
                    String FileName = MakeFileDialog();

                    if (FileName != null)
                    {
                        File f = new File(FileName);

                        // FileOutputStream replaces an existing file with that name. A write
                        // failure raises IOException, which is handled by the catch below.
                        FileOutputStream out = new FileOutputStream(f);
                        arglist.writeTo(out);
                        out.close();
                        arglist.close();
                    }
                }
            }

            log.write("class JDlgVerifyFile: process_verify: SigResult: " + sigCheckStatus + ", CertResult: " + certCheckStatus, 2);
            log.write("class JDlgVerifyFile: process_verify: end", 2);
        }
        catch (IOException e)
        {
            log.write("class JDlgVerifyFile: process_verify: SigClientException:" + e.getMessage(), 0);
            new VerifyDetails(this, true, rb.getString("JDlgVerifyFile_270"), rb.getString("JDlgVerifyFile_310")).show();
        }
        catch (Exception e)
        {
            log.write("class JDlgVerifyFile: process_verify: Exception:" + e.getMessage(), 0);
            throw new SigClientException(at.obviTor.exceptions.ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(0), "unexpected error:" + e.getMessage(), rb.getString("SLMsg_80") + e.getMessage());
        }
    }

    // checks, if file is a SignatureFile
    private boolean isSigFile(String fileName)
    {
        // The file must exist and its name must end in .sig in any case. For example, doc.SIG
        // qualifies but doc.sig.bak does not.
        File f = new File(fileName);

        if (f.exists())
        {
            if (fileName.toUpperCase().endsWith(".SIG"))
            {
                return true;
            }
        }

        return false;
    }

    // checks, if file is a XMLFile
    private boolean isXMLFile(String fileName)
    {
        // Same test as isSigFile for the .xml extension.
        File f = new File(fileName);

        if (f.exists())
        {
            if (fileName.toUpperCase().endsWith(".XML"))
            {
                return true;
            }
        }

        return false;
    }

    // checks, if file is a PDFFile
    private boolean isPDFFile(String fileName)
    {
        // Same test as isSigFile for the .pdf extension.
        File f = new File(fileName);

        if (f.exists())
        {
            if (fileName.toUpperCase().endsWith(".PDF"))
            {
                return true;
            }
        }

        return false;
    }

    // trim a string completely
    private String trim(String str)
    {
        // Drops every space, tab, newline, carriage return and form feed by joining
        // StringTokenizer's default tokens. For example, " a b\tc " becomes "abc".
        StringTokenizer st = new StringTokenizer(str);
        String trimmedStr = new String();

        while (st.hasMoreTokens())
        {
            trimmedStr = trimmedStr + st.nextToken();
        }

        return (trimmedStr);
    }

    // Creates a FileDialog to select the destination for the output file
    private String MakeFileDialog()
    {
        // Opens in Pfad, the directory of the .sig file, and puts Name into the title followed by
        // ")". For example, Name contract.pdf makes the title end in "contract.pdf)". Returns the
        // absolute path of the chosen file, or null on cancel.
        JFileChooser jfc = new JFileChooser(Pfad);
        jfc.setDialogTitle(rb.getString("JDlgVerifyFile_320") + Name + ")");

        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            String selectedFile = jfc.getSelectedFile().getAbsolutePath();

            return selectedFile;
        }

        return null;
    }

    /**
     * Lets the finally blocks close streams and sockets without an exception from cleanup
     * replacing the original outcome. Null arguments and IOException from close are both ignored.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void center(Window w, int width, int height)
    {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1280 by 1024 screen a 400 by 185 window gets x = (1280 - 400) / 2 = 440 and y =
        // (1024 - 185) / 2 = 419, with integer division dropping the half pixel.
        w.setBounds((s.width - width) / 2, (s.height - height) / 2, width, height);
    };

    /**
     * Read after the signature-check block to build the certificate text, including when verify
     * has thrown.
     */
    private X509Certificate signer_cert = null; // signer cert, produced in this instance
    /**
     * Holds the first SignerInfo of the most recently processed .sig file.
     */
    private SignerInfo signerInfo = null; // signerInfo
    /**
     * process_verify only ever assigns FAILED. A status above OK selects the signature-failure
     * message.
     */
    public static final int SIGNATURE_CHECK_CODE_OK = 0;
    public static final int SIGNATURE_CHECK_CODE_FAILED = 1;
    /**
     * Name and Pfad are not reset between runs, so a path without ".sig" keeps the values from an
     * earlier file.
     */
    String Name = null;
    String Pfad = null;
    /**
     * Reset to null at the start of each .sig verification, before parsing is attempted.
     */
    SignedDataStream signedData = null; // signedData, produced in this instance
    ContentInfoStream ci = null; // set when the file holds a ContentInfo
    /**
     * Loaded in the constructor before any component is built.
     */
    private ResourceBundle rb;
}
