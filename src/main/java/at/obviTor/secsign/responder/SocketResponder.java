/*
 * Runs a local listener thread that takes one client connection at a time and answers
 * security-layer requests sent either as raw XML over TCP or as HTTP GET/POST form data. run
 * accepts a socket and calls handleClient, which tries the TCP binding first and switches to
 * handleClientHTTP when a StreamingException returns the bytes already read. The HTTP path fills
 * the shared request fields (sXMLRequest, sRedirectURL, sDeliveryURL, sStylesheetURL, w_felder,
 * w_header, htFormFields), may redirect the browser, and processes the request through XMLRequest.
 * With a DataURL, sendXMLResponse posts the result to that server, and validateResponse reads the
 * server's answer, which can start another round, be forwarded to the browser, or end it with the
 * local result. The flags bRedirected and bNoValidation carry between these calls whether the
 * browser was already answered and whether the server asked for the local result to be shown, and
 * all handling runs in sequence on the listener thread.
 */
package at.obviTor.secsign.responder;

import at.obviTor.card.access.Card;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.exceptions.StreamingException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.request.XMLRequest;
import at.obviTor.secsign.util.BinaryData;
import at.obviTor.secsign.util.MultipartRequest;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.secsign.util.StyleTransform;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;
import at.obviTor.util.SetProxy;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.URI;
import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/******************************************************************************
 *                                                                            *
 *  SocketResponder                                                         * 
 *                                                                          *
 ******************************************************************************/
public class SocketResponder extends Thread
{
    /*************************************************************************
     *                                                                        *
     *  Variablendeklaration                                                  *
     *                                                                        *
     *************************************************************************/

    public static final boolean OEAMTC_SPEZIALVERSION = true;
    
    public static final int HTTP_OK = 200;

    /**
     * True while run is handling an accepted connection and false while it waits in accept;
     * isListening reports its negation, so callers can tell an idle listener from a busy one.
     */
    protected boolean bInProgress;
    /**
     * Read by run only before each accept, so setting it does not wake an accept that is already
     * blocked; pauseListening closes ss to do that, and the loop then ends through the catch.
     */
    protected boolean bInterrupted;

    /**
     * Interface name or address that run binds ss to, together with port; both are set once in the
     * constructor and never changed afterwards.
     */
    private String host;
    private Log log = Log.getInstance ();
    private int port;
    /**
     * Properties object taken after the constructor stores its own entries; handleClientHTTP
     * passes it to System.setProperties after each HTTP connection, so the proxy entries below are
     * present again for the next request.
     */
    private Properties prop_orig;
    /**
     * Owner of this listener: it builds error responses through processError, supplies the parent
     * window brought to the foreground during processing, and holds the bTerminateByUser flag that
     * run checks when the socket fails.
     */
    private Responder responder;
    /**
     * Socket of the connection currently being handled, stored by handleClient; forwardRequest,
     * printRedirectHeader and the default branch of validateResponse close it, since they have no
     * socket parameter of their own.
     */
    private Socket s;
    /**
     * Listening socket created in run; pauseListening closes it from another thread to end a
     * blocking accept.
     */
    protected ServerSocket ss;

    // HTTP-Binding-Parameter
    private int iBindVariable = -1;                      // Flag bzw. bindingsunterscheidung: binding mit oder ohne URL-Encoding

    /**
     * Holds the DataURL server's headers as copied from getHeaderFields: values are lists whose
     * text is bracketed, e.g. "[text/html]", and the null key holds the status line;
     * printOriginalHeader relies on exactly this shape and clears the map after use.
     */
    private HashMap headermap = new HashMap();  // hash-map for transmitting parameters(HTTP-Response-Header)
    /**
     * Chosen by handleHTTPRequest and by the form cases of validateResponse; sendXMLResponse
     * receives it to decide whether the DataURL post is multipart/form-data or
     * application/x-www-form-urlencoded.
     */
    private boolean mpfd = false;               // Flag für HTTP-Multiformdata (bzw. HTML-Formular) Request und Response
    /**
     * Written only by valDeliveryURL from the "https" prefix of the DataURL; sendXMLResponse reads
     * this field, not its https parameter, to choose between the IAIK HTTPS connection and a plain
     * HttpURLConnection.
     */
    private boolean httpsDataURL = false;       // Flag für HTTPS-Requests/Responses
    /**
     * Set once anything has been written to the browser (a redirect header, sendHTTPResponse or
     * printOriginalHeader) and reset at the start of handleClientHTTP; while it is true, later
     * failures are reported in a dialog instead of a second HTTP answer.
     */
    private boolean bRedirected = false;        // Flag für redirectBrowser Verarbeitung
    /**
     * Set by sendXMLResponse when the DataURL server answers exactly "0"; handleClientHTTP then
     * sends the local response to the browser and clears the flag.
     */
    private boolean bNoValidation = false;      // Flag für Nichtüberprüfung bei HTTP-Response
    /**
     * Replaced for each request that creates a Splash; handleHTTPRequest and handleClientTCP set
     * it to null first, so getSplashWindow reports no window until the new one exists.
     */
    private Splash SplashWindow = null;         // Referenz auf die Splash-Screen Instanz
    /**
     * For url-encoded requests each forwarded field adds two elements, "&name=" and the encoded
     * value; for multipart requests each adds four: name, value (String or BinaryData), file name
     * and content type. sendXMLResponse reads it in the same grouping.
     */
    private Vector w_felder = new Vector ();    // Vector zur speicherung der Formulardaten für Multiformdata Request und Response
    /**
     * Flat list of name/value pairs taken from fields whose names end in "__"; sendXMLResponse
     * reads two elements at a time and sets each pair as a request header on the DataURL post.
     */
    private Vector w_header = new Vector ();    // Vector zur speicherung der Headerdaten für Multiformdata Request und Response
    /**
     * Every received form field under its raw name, text as String and files as BinaryData, handed
     * to XMLRequest.getInstance together with the XML request.
     */
    private Hashtable htFormFields = new Hashtable (); // Hashtable zur Speicherung der Formularfelder (ApFunction)

    // HTTP-Binding-Parameter
    private String sXMLRequest;
    /**
     * Browser redirect target from the RedirectURL parameter; when set, redirectBrowser answers
     * the browser with a 302 before the request is processed.
     */
    private String sRedirectURL;
    /**
     * DataURL target to which sendXMLResponse posts the result; null means the result goes
     * straight back to the browser. The 307 case of validateResponse replaces it with the Location
     * header.
     */
    private String sDeliveryURL;
    /**
     * StylesheetURL parameter; when set, checkTransform fetches this stylesheet and turns the XML
     * response into HTML before sending it.
     */
    private String sStylesheetURL;
    /**
     * Protocol version reported by the current XMLRequest; handleClient resets it to 3 for each
     * connection, and it selects error codes and, in sendXMLResponse, the name of the response
     * parameter.
     */
    private int version;

    /**
     * Localized message bundle used for dialog texts and error descriptions, keyed by strings such
     * as "BKU_10".
     */
    private ResourceBundle rb = LangRes.getInstance ().getBundle ();

    /*************************************************************************
     *                                                                        *
     *  Konstruktor                                                           *
     *                                                                        *
     *************************************************************************/
    public SocketResponder (Responder p_responder, int p_port, String p_host)
    {
        responder = p_responder;
        port = p_port;
        host = p_host;
        bInProgress = false;
        // java.protocol.handler.pkgs lists package prefixes searched for URL stream handlers, so
        // URLs opened without an explicit handler resolve their protocol handlers from
        // iaik.protocol first.
        System.getProperties ().put ("java.protocol.handler.pkgs", "iaik.protocol");
        // BDC_up and BDC_up_s carry the proxy authorization values for HTTP and HTTPS; the value
        // "none" makes sendXMLResponse and validateURL leave the Proxy-Authorization and
        // Https-Proxy-Authorization headers out.
        System.getProperties ().put ("BDC_up", "none");
        System.getProperties ().put ("BDC_up_s", "none");
        // Taken after the puts above, so the object later passed to System.setProperties contains
        // the handler package and both proxy entries.
        prop_orig = System.getProperties ();
    }

    /*************************************************************************
     *                                                                        *
     *  getSplashWindow                                                        *
     *                                                                        *
     *************************************************************************/
    /** get reference of the current Splash-Window
     *
     * @return a reference to the splash screen instance, null would be returned if no splash screen is active
     */
    public Splash getSplashWindow ()
    {
        // a closed splash belongs to a request that has ended
        return SplashWindow != null && !SplashWindow.isClosed () ? SplashWindow : null;
    }

    /*************************************************************************
     *                                                                        *
     *  interruptListening                                                    *
     *                                                                        *
     *************************************************************************/
    /** interrupt the async ServerSocket listener of the HTTP-Security-Layer
     *
     */
    public void interruptListening ()
    {
        log.write ("class SocketResponder: interruptListening:", 2);

        bInterrupted = true; // Flag teil dem SocketResponder-Thread mit, dass abgebrochen werden soll
    }

    /*************************************************************************
     *                                                                        *
     *  isListening                                                            *
     *                                                                        *
     *************************************************************************/
    /** determines whether the thread ist still listening or not
     *
     * @return true, if the thread ist listening, otherwise false
     */
    public boolean isListening ()
    {
        log.write ("class SocketResponder: isListening:", 2);

        // True whenever bInProgress is false, which covers the time run waits in accept and also
        // the time before run has started.
        return ! bInProgress;
    }

    /*************************************************************************
     *                                                                        *
     *  pauseListening                                                        *
     *                                                                        *
     *************************************************************************/
    /** stop listening on the port by closing the server socket
     *
     */
    public void pauseListening ()
    {
        log.write ("class SocketResponder: pauseListening:", 2);
        try
        {
            // Closing ss makes a blocked accept in run throw; run's catch then shows the error
            // dialog, logging at level 2 when responder.bTerminateByUser is set and at level 0
            // otherwise. Close errors are ignored, including when ss is already closed.
            ss.close ();
        }
        catch (Exception ex)
        {
        }
    }

    /*************************************************************************
     *                                                                        *
     *  run                                                                    *
     *                                                                        *
     *************************************************************************/
    /** start async ServerSocket listener for a HTTP-Security-Layer
     *
     */
    public void run ()
    {
        log.write ("class SocketResponder: run:", 2);

        bInterrupted = false;
        try
        {
            // Binding to an explicit address restricts which local interface receives connections;
            // a failure to bind ends run through the catch with the error dialog.
            InetSocketAddress socketAddress = new InetSocketAddress (host, port);
            ss = new ServerSocket ();
            ss.bind (socketAddress);

            log.write ("class SocketResponder: after bind", 2);

            while (! bInterrupted)
            {
                // Marked idle before blocking in accept, so isListening reports true for the whole
                // wait.
                bInProgress = false;
                log.write ("class SocketResponder: run: accept incoming connections on port:"+port, 2);

                // Blocks until a client connects; when ss is closed from another thread it throws,
                // and control leaves the loop through the catch below.
                s = ss.accept ();

                log.write ("class SocketResponder: run: before handleClient", 2);

                bInProgress = true;

                // Handled inline on this thread, so a second client waits in the socket backlog
                // until this call returns; false marks the connection as plain HTTP, which later
                // picks "HTTP-Security-Layer-RESPONSE" as the ResponseType sent to a DataURL.
                handleClient (s, false);
            }

        }
        catch (Exception e)
        {
            // Both branches show the same dialog; they differ only in log level, 0 when the stop
            // was not requested by the user and 2 when it was.
            if (responder.bTerminateByUser == false)
            {
                log.write ("class SocketResponder: run: socket-error: "+ e.getMessage(), 0);
                log.write ("class SocketResponder: run: stop Responder "+host+":"+port+" "+e.getMessage(), 0);
                JOptionPane.showMessageDialog (null, rb.getString ("BKU_10"), rb.getString ("MsgBox_20"),JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                log.write ("class SecureSocketResponder: run: socket-error: "+ e.getMessage(), 2);
                log.write ("class SecureSocketResponder: run: stop Responder "+host+":"+port+" "+e.getMessage(), 2);
                JOptionPane.showMessageDialog (null, rb.getString ("BKU_10"), rb.getString ("MsgBox_20"),JOptionPane.ERROR_MESSAGE);
            }
        }
        finally
        {
            // Runs on every exit from run, including a failed bind, so the port is released; close
            // errors are ignored.
            if (ss != null)
            {
                try
                {
                    ss.close ();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /*************************************************************************
     *                                                                        *
     *  checkTransform                                                        *
     *                                                                        *
     *************************************************************************/
    /** StyleSheet-Transformation, if an URL for a StyleSheet is given in a separate HTTP-Binding parameters
     * respond the (transformed) data to the client
     * @param p_response the Data Object containing the Response 
     * @param p_out PrintStream to respond to the client
     */
    protected void checkTransform (Response p_response, PrintStream p_out)
    {
        StyleTransform trans;
        String sEncoding;
        boolean stylesheetUsed = false;

        // Without a StylesheetURL the response goes out unchanged as text/xml; sStylesheetURL is
        // reset per HTTP request, so only a stylesheet named in the current request applies.
        if (sStylesheetURL != null)
        {
            try
            {
                // Stylesheet herunterladen und anwenden
                log.write ("class SocketResponder: checkTransform: transform start ", 2);

                sEncoding = "UTF-8";
                // The response bytes are decoded as UTF-8 before the transform, whatever encoding
                // the XML declares.
                String sNewDoc = new String (p_response.getResponse (),sEncoding);
                InputStream inStream = (new BDCExternalReferenceResolverImpl (new URI ("http://base"))).resolve (new URI (sStylesheetURL));
                trans = new StyleTransform ();
                p_response.setResponse (trans.doTransform (sNewDoc,inStream));
                stylesheetUsed = true;

                log.write ("class SocketResponder: checkTransform: transform end ", 2);
            }
            catch (Exception ex)
            {
                log.write ("class SocketResponder: checkTransform: Exception: " + ex.getMessage (), 0);
                // On any failure the response is replaced by a stylesheet error from processError
                // and stylesheetUsed stays false, so the error page goes out as text/xml rather
                // than HTML.
                p_response = responder.processError (ErrorCodes.get_ERR_NET_STYLESHEET_URL (version), rb.getString ("BKU_20"), version);
            }
        }

        log.write ("class SocketResponder: checkTransform: before send HTTP - response", 2);

        // return HTTP_response
        if (stylesheetUsed == true)
        {
            sendHTTPResponse (p_response, p_out,"text/html;charset="+"UTF-8");
        }
        else
        {
            sendHTTPResponse (p_response, p_out,"text/xml");
        }

        log.write ("class SocketResponder: checkTransform: after send HTTP - response", 2);
    }

    /*************************************************************************
     *                                                                        *
     *  forwardRequest                                                        *
     *                                                                        *
     *************************************************************************/
    /** forward the HTTP-Request protocol to the client, and close the client socket
     *
     * @param p_outData the Data Object containing the Data 
     * @param p_out PrintStream to respond to the client
     * @param p_headermap HashMap of the request header parameters 
     *
     */
    protected void forwardRequest (String p_outData, PrintStream p_out, HashMap p_headermap) throws IOException
    {
        // return HTTP_response
        log.write ("class SocketResponder: forwardRequest: before HTTP-response", 2);
        try
        {
            log.write ("class SocketResponder: forwardRequest: forwarding data", 2);
            // Writes the DataURL server's status line and headers, then the blank line and the
            // body, so the browser receives that server's reply in place of a local answer;
            // printOriginalHeader also clears p_headermap and sets bRedirected.
            printOriginalHeader (p_out,p_headermap);
            p_out.write (Responder.EOL);
            // PrintStream.print turns the body string into bytes with the platform default
            // charset; errors while writing are recorded by the stream rather than thrown.
            p_out.print (p_outData);
        }
        catch (Exception ex)
        {
            log.write ("class SocketResponder: forwardRequest: Exception: " + ex.getMessage (), 0);
        }
        // Closes the connection held in s, ending the browser exchange after forwarding;
        // closeSocket waits 500 ms before closing.
        if (s != null)
        {
            closeSocket (s);
        }
        
        log.write ("class SocketResponder: forwardRequest: after HTTP-response", 2);
    }

    /*************************************************************************
     *                                                                        *
     *  getEncoding                                                           *
     *                                                                        *
     *************************************************************************/
    /** get the encoding from the HTTP-Binding or XML-Data
     *
     * @param p_data the data to analyse for encoding 
     *
     */
    protected String getEncoding (String p_data)
    {
        // UTF-8 is returned whenever no XML declaration with an encoding attribute is found.
        String sEncoding = "UTF-8";
        int iLeft;
        int iRight;
        String sToken;
        int iFind;
        int iLength;

        // A url-encoded XML declaration ("%3C%3Fxml+version") is decoded first so the plain
        // "<?xml" search below can find it; this lets the same method inspect GET query strings
        // and raw POST bodies.
        if (p_data.indexOf ("%3C%3Fxml+version") >= 0)
        {
            p_data = URLDecoder.decode (p_data);
        }

        iFind = p_data.indexOf ("<?xml");
        if (iFind >= 0)
        {
            // The end marker "?>" is searched from the start of the string, and the token runs
            // from "<?xml" to that marker.
            iRight = p_data.indexOf ("?>");
            if (iRight >= 0)
            {
                sToken = p_data.substring (iFind,iRight);
                // Double quotes become apostrophes so a single search covers both quoting styles.
                // Example: <?xml version="1.0" encoding="ISO-8859-1"?> gives the token with
                // encoding='ISO-8859-1, and the text between the opening apostrophe and the next
                // one, ISO-8859-1, is returned.
                sToken = XMLUtils.replace (sToken,"\"","'");
                iLeft = sToken.indexOf ("encoding='");
                if (iLeft >= 0)
                {
                    iLength = "encoding='".length ();
                    iRight = sToken.indexOf ("'",iLeft + iLength);
                    if (iRight >= 0)
                    {
                        sEncoding = sToken.substring (iLeft + iLength,iRight); 
                    }
                }
            }
        }
        log.write ("class SocketResponder: getEncoding: request-encoding: " + sEncoding, 2);
        return sEncoding;
    }

    /*************************************************************************
     *                                                                        *
     *  handleClient                                                          *
     *                                                                        *
     *************************************************************************/
    /** handle client connection, respond the data to the client, and close the client socket
     *
     * @param p_s the Socket Object containing the clients connection 
     * @param p_https Flag for HTTPS-Request 
     *
     */
    protected void handleClient (Socket p_s, boolean p_https)
    {
        Response resp = null;

        PrintStream p_out = null;
        InputStream p_in = null;

        // Version 3 applies until a request reports its own, so errors raised before parsing use
        // the version-3 error codes.
        version = 3; // Default Version

        log.write ("class SocketResponder: handleClient: start", 2);

        // Stored in s for methods further down that close the current connection without taking a
        // socket parameter.
        s = p_s;
        try
        {
            // Reads that wait longer than 5000 ms throw a SocketTimeoutException, an IOException,
            // so a stalled client ends with the network I/O error response.
            p_s.setSoTimeout (5000);
            p_s.setTcpNoDelay (true);
            p_in = p_s.getInputStream ();
            p_out = new PrintStream (p_s.getOutputStream ());

            // The TCP binding is tried first: handleClientTCP reads the XML request directly from
            // the stream and returns the response to write back.
            resp = handleClientTCP (p_in);
        }
        catch (StreamingException ex)
        {
            // The exception carries the bytes already consumed from the stream; handleClientHTTP
            // prepends them, detects GET or POST, and writes and closes on its own.
            handleClientHTTP (p_s,ex.getContent (),p_https);

            // resp is still null here, so the finally block writes nothing more; it still sends
            // the window to the background and closes p_s once more.
            return;
        }
        catch (SigClientException ex)
        {
            log.write ("class SocketResponder: handleClient: SigClientException:"+ ex.getMessage (), 0);
            // Errors become a response through processError using the current version, and that
            // response is written raw in the finally block like a normal result.
            resp = responder.processError (ex.getErrorCode (), ex.getErrorDesc (), version);
        }
        catch (IOException ex)
        {
            log.write ("class SocketResponder: handleClient: IOException:"+ ex.getMessage (), 0);
            resp = responder.processError (ErrorCodes.get_ERR_NET_IOEXCEPTION (version), rb.getString ("BKU_30"), version);
        }
        catch (Throwable ex)
        {
            log.write ("class SocketResponder: handleClient: Throwable:"+ ex.getMessage (), 0);
            resp = responder.processError (ErrorCodes.get_ERR_SYSTEM_THROWABLE (version), rb.getString ("BKU_40")+ ex.getMessage (), version);
        }
        finally
        {
            // Runs on every exit path, so the parent window returns to the background whatever the
            // outcome of the request.
            responder.getParentWindow ().setToBackground ();
            if (resp != null)
            {
                try
                {
                    // The TCP binding answers with the response bytes alone, without HTTP headers;
                    // write errors are ignored and the socket is closed afterwards either way.
                    p_out.write (resp.getResponse ());
                    p_out.flush ();
                }
                catch(Exception ex)
                {
                }
            }
            if (p_s != null)
            {
                closeSocket (p_s);
            }
        }
    }

    /*************************************************************************
     *                                                                        *
     *  handleClientHTTP                                                       *
     *                                                                        *
     *************************************************************************/
    /** handle client http(s) post connection, respond the data to the client, and close the client socket
     *
     * @param p_s the Socket Object containing the clients connection 
     * @param p_line Contains the first bytes from the connection, for detecting if HTTP or TCP binding is used
     * @param p_https Flag for HTTPS-Request
     *
     */
    protected void handleClientHTTP (Socket p_s, byte[] p_line, boolean p_https) 
    {
        PrintStream p_out = null;
        InputStream p_in = null;
        Response resp = null;
        int length=0;
        String sRequestType;
        String sContentType;

        log.write ("class SocketResponder: handleClientHTTP: start", 2);

        // All per-request fields are reset because handleHTTPRequest and validateResponse read
        // them later, and a leftover DataURL or RedirectURL from an earlier connection would
        // otherwise be reused.
        sXMLRequest = null;
        sRedirectURL = null;
        sDeliveryURL = null;
        sStylesheetURL = null;
        w_felder = new Vector ();
        w_header = new Vector ();
        htFormFields = new Hashtable ();
        bRedirected = false;                             //Reset redirect Flag

        log.write ("class SocketResponder: handleClientHTTP: before setProxy", 2);
        // Proxy settings are applied before any outgoing connection of this request; the finally
        // block passes prop_orig back to System.setProperties when the connection is done.
        SetProxy.set ();
        log.write ("class SocketResponder: handleClientHTTP: after setProxy", 2);

        try
        {
            log.write ("class SocketResponder: handleClientHTTP: before setSoTimeout", 2);

            p_s.setSoTimeout (5000);
            p_s.setTcpNoDelay (true);
            
            log.write ("class SocketResponder: handleClientHTTP: before getInputStream", 2);

            p_in = p_s.getInputStream ();
            p_out = new PrintStream (p_s.getOutputStream ());

            int iCurrentByte;                                //Each Incoming Byte is stored here
            int[] iEOLArray = {0x0a, 0x0d, 0x0a};            //LF CR LF marks the end of the request header
            int iEOLMatch = 0;                               //Each time a match occurs, this is incremented
            int iBytesReadCount = 0;
            int iBodyBytesReadCount = 0;

            boolean bIsHTTPRequest = false;                  //Starts as false, detects at the end of the first line
            boolean bHaveReadFirstLine = false;              //After the first line is read, this is set to true

            ByteArrayOutputStream baos = new ByteArrayOutputStream ();

            log.write ("class SocketResponder: handleClientHTTP: determine streamed data", 2);

            // Bytes read during the TCP attempt are prepended, so first-line detection and header
            // parsing see the complete request line.
            if (p_line != null)
            {
                //Write the streamed data into byte output stream that has been previously read...
                baos.write (p_line);
                iBytesReadCount = iBytesReadCount + p_line.length;
            }

            log.write ("class SocketResponder: handleClientHTTP: before reading from socket", 2);

            // Reading stops at the end of the header or at end of stream; a read stalled past the
            // socket timeout throws and is answered as an I/O error.
            while ((iCurrentByte = p_in.read ()) != -1)      //Start Reading all bytes from InputStream until there is none left
            {
                baos.write (iCurrentByte);                   //Write each byte into the output stream
                iBytesReadCount++;                           //Count Read Bytes

                // The check runs once, on the first byte that brings the count above 5, and
                // bHaveReadFirstLine is set whether or not it matched. "POST /" is six bytes long,
                // so by then enough of the request line is present to recognize either method.
                if (iBytesReadCount > 5 && bHaveReadFirstLine == false) //Waits for more than 5 bytes to be read until a check is performed for [GET,POST]
                {
                    String sFirstLine = baos.toString ();
                    
                    if (sFirstLine.indexOf ("POST /") >= 0 || sFirstLine.indexOf ("GET /") >= 0)            //If the GET (or POST) method is found, it's flagged as a HTTP Request
                    {
                        log.write ("class SocketResponder: handleClientHTTP: httpRequest detected", 2);
                        bIsHTTPRequest = true;
                    }
                    bHaveReadFirstLine = true;
                }

                // Example: a header ending "...\r\n\r\n" gives CR (no match, count 0), LF (1), CR
                // (2), LF (3), and the loop stops right after the header, leaving the body unread
                // in p_in for the Content-Length loop below.
                if (iCurrentByte == iEOLArray[iEOLMatch]) //If the current byte matches the Nth element in the iEOLArray, we increase the iEOLMatch incrementor
                {
                    iEOLMatch++;

                    if(iEOLMatch == 3) //end of the request header reached
                    {
                        break;
                    }                
                }
                else //If the current byte doesn't match, reset to 0
                {
                    iEOLMatch = 0;
                }
            }

            // the header is processed at its end or at the end of the stream
            String sHeaderLine = baos.toString ();

            if (bIsHTTPRequest) //If the bIsHTTPRequest flag has been flagged as true, continue processing
            {
                boolean bValidURL;

                int iFirstSpacePos = sHeaderLine.indexOf (" ");  //Checks for the position of the Space, which indicates the end of the request type
                // Example: "POST /http-security-layer-request HTTP/1.1" gives the request type
                // POST and the path /http-security-layer-request; the path runs from the first
                // slash after the method to the next space, query string included.
                sRequestType = sHeaderLine.substring (0,iFirstSpacePos).toUpperCase (); //This is the type-request, like GET, POST, HEAD, DELETE, PUT
                //The requested path after the request type
                String sURL = sHeaderLine.substring (sHeaderLine.indexOf ("/", iFirstSpacePos),sHeaderLine.indexOf (" ",sHeaderLine.indexOf ("/", iFirstSpacePos)));

                // Prüfung HTTP/HTTPS-Layer-Request
                if (sURL.startsWith ("/http-security-layer-request") || (sURL.startsWith ("/https-security-layer-request")))
                {
                    bValidURL = true;
                }
                else
                {
                	// Accepted paths are those starting with one of the two security-layer names,
                	// with any suffix such as a query string, and the bare root "/"; any other
                	// path, e.g. /favicon.ico, gets an error answer.
                	if (sURL.equals("/"))
                	{
                        bValidURL = true;
                	}
                	else
                	{
                        bValidURL = false;
                	}
                }
                if (bValidURL == false)
                {
                    log.write ("class SocketResponder: handleClientHTTP: invalid URL - requested: "+sURL, 0);

                    // sStylesheetURL was reset at the start of this method, so checkTransform
                    // sends this error as plain text/xml.
                    resp = responder.processError (ErrorCodes.get_ERR_REQUEST_INVALID_HTTP_REQUEST (version),rb.getString ("BKU_50"), version);
                    //
                    // return HTTP_response
                    //
                    checkTransform (resp, p_out);

                    return; //skip the request processing
                     
                }

                if (sRequestType.startsWith ("GET")) //If you were using GET request, process the URLs query parameters
                {
                    log.write ("class SocketResponder: handleClientHTTP: GET request", 2);

                    // The parameters lie between "?" and "HTTP/". Example: "GET
                    // /http-security-layer-request?XMLRequest=%3Cr%2F%3E HTTP/1.1" gives
                    // "XMLRequest=%3Cr%2F%3E " with a trailing space, which the parser later
                    // trims. An empty content type sends GET data through the url-encoded parser.
                    int iRequest=sHeaderLine.indexOf ("?") +1;
                    String sRequestData = sHeaderLine.substring (iRequest,sHeaderLine.indexOf ("HTTP/",iRequest));
                    String sEncoding = getEncoding (sRequestData);

                    log.write ("class SocketResponder: handleClientHTTP: before handleHTTPRequest", 2);

                    resp = handleHTTPRequest (sRequestData.getBytes (),p_out,sEncoding,"",p_https);

                    log.write ("class SocketResponder: handleClientHTTP: after handleHTTPRequest", 2);
                }
                if (sRequestType.startsWith ("POST")) //If you were using the POST request, process the Data in the POST body
                {
                    log.write ("class SocketResponder: handleClientHTTP: POST request", 2);

                    String sContentTypeCheck = "CONTENT-LENGTH: ";
                    // Header names are matched case-insensitively on an upper-cased copy of the
                    // header, while the value is cut from the original text up to the next CR.
                    // Example: "Content-Length: 1234\r\n" gives 1234.
                    iFirstSpacePos = sHeaderLine.toUpperCase ().indexOf (sContentTypeCheck); //convert the entire header line in upper case to check for Content-length
                    iFirstSpacePos = iFirstSpacePos + sContentTypeCheck.length (); //Add the length in of the check, as shown above: "CONTENT-LENGTH: "
                    length = Integer.parseInt (sHeaderLine.substring (iFirstSpacePos,sHeaderLine.indexOf ("\r",iFirstSpacePos)).trim ()); //parses the value up to the carriage return ("\r")
                    sContentTypeCheck = "CONTENT-TYPE: ";
                    iFirstSpacePos = sHeaderLine.toUpperCase ().indexOf (sContentTypeCheck);
                    iFirstSpacePos = iFirstSpacePos + sContentTypeCheck.length ();
                    // The content type keeps its parameters, e.g. "multipart/form-data;
                    // boundary=xyz", because MultipartRequest needs the boundary from it.
                    sContentType = sHeaderLine.substring (iFirstSpacePos,sHeaderLine.indexOf ("\r",iFirstSpacePos));

                    log.write ("class SocketResponder: handleClientHTTP: CONTENT-TYPE "+sContentType, 2);

                    // A negative length is refused before the read loop; the IOException is
                    // answered by the catch below with the network I/O error.
                    if (length < 0)
                    {
                        throw new IOException ("invalid Content-Length: " + length);
                    }

                    byte[] bBody = new byte[1024]; //Buffer for reading the body in chunks, up to the length given by the header information "Content-Length"
                    int iReadCount;
                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream (); //Create an output stream for the body

                    while (iBodyBytesReadCount < length) //While there's still bytes left:
                    {
                        // Each read asks for no more than the remaining declared bytes, so nothing
                        // past the body is consumed. Example: a length of 2500 needs at least
                        // three reads of up to 1024, 1024 and 452 bytes; a read may return fewer,
                        // and the loop continues until the count is reached.
                        iReadCount = p_in.read (bBody,0, Math.min (bBody.length, length - iBodyBytesReadCount)); //Start reading in the body data, keep track of the count & write it out to the output stream
                        baos2.write (bBody,0,iReadCount);
                        iBodyBytesReadCount = iBodyBytesReadCount + iReadCount;
                    }

                    // The encoding is taken from the XML declaration in the body, which is read
                    // with the platform default charset for this search only.
                    String sEncoding = getEncoding (new String (baos2.toByteArray ()));
                    // fails early on an unsupported encoding
                    String sRequestData = new String (baos2.toByteArray (),sEncoding);

                    log.write ("class SocketResponder: handleClientHTTP: before handleHTTPRequest", 2);

                    // The raw body bytes, not the decoded string, are passed on;
                    // processPostDataUrlEnc or MultipartRequest decode them again with sEncoding.
                    resp = handleHTTPRequest (baos2.toByteArray (),p_out,sEncoding,sContentType,p_https);

                    log.write ("class SocketResponder: handleClientHTTP: after handleHTTPRequest", 2);
                }

                // bNoValidation is set by sendXMLResponse when the DataURL answered "0"; the local
                // response is then shown in the browser here, and the flag is cleared so it cannot
                // leak into the next connection.
                if (bNoValidation == true)
                {
                    //
                    // return HTTP_response
                    //
                    checkTransform (resp, p_out);
                }
                bNoValidation = false;
            }
            else
            {
                // Reached when neither "GET /" nor "POST /" appeared in the first bytes, e.g. for
                // a client that connected with other data.
                log.write ("class SocketResponder: handleClientHTTP: invalid HTTP - request", 2);

                //
                // Problem while parsing the request
                //
                resp = responder.processError (ErrorCodes.get_ERR_REQUEST_INVALID_HTTP_REQUEST (version),rb.getString ("BKU_60"), version);
                //
                // return HTTP_response
                //
                checkTransform (resp, p_out);
            }
        }
        catch(UnsupportedEncodingException e)
        {
            log.write ("class SocketResponder: handleClientHTTP: UnsupportedEncodingException:"+ e.getMessage (), 0);

            // Each catch chooses by bRedirected: if the browser has not been answered yet it gets
            // an error page, otherwise the error can only be shown in a dialog.
            if (bRedirected == false)
            {
                resp = responder.processError (ErrorCodes.get_ERR_REQUEST_INVALID_ENCODING (version),rb.getString ("BKU_70"), version);
                //
                // return HTTP_response
                //
                checkTransform (resp, p_out);
            }
            else
            {
                JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_70"), rb.getString ("MsgBox_20"),JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (IOException e)
        {
            log.write ("class SocketResponder: handleClientHTTP: IOException:"+ e.getMessage (), 0);

            if (bRedirected == false)
            {
                resp = responder.processError (ErrorCodes.get_ERR_NET_IOEXCEPTION (version),rb.getString ("BKU_30"), version);
                //
                // return HTTP_response
                //
                checkTransform (resp, p_out);
            }
            else
            {
                JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_30"), rb.getString ("MsgBox_20"),JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (Throwable ex)
        {
            log.write ("class SocketResponder: handleClientHTTP: Throwable:"+ ex.getMessage (), 0);

            if (bRedirected == false)
            {
                resp = responder.processError (ErrorCodes.get_ERR_SYSTEM_THROWABLE (version), rb.getString ("BKU_40")+ ex.getMessage (), version);
                //
                // return HTTP_response
                //
                checkTransform (resp, p_out);
            }
            else
            {
                JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_40")+ ex.getMessage (), rb.getString ("MsgBox_20"),JOptionPane.ERROR_MESSAGE);
            }
        }
        finally
        {
            // Runs on every exit, so the window goes to the background and the socket is closed
            // even after a failed request.
            responder.getParentWindow ().setToBackground ();
            if (p_s != null)
            {
                try 
                {
                    closeSocket (p_s);
                    // Passes prop_orig back to System.setProperties, so system property changes
                    // made while the request was handled do not carry over to the next connection.
                    System.setProperties (prop_orig);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /*************************************************************************
     *                                                                        *
     *  handleHTTPRequest                                                    *
     *                                                                        *
     *************************************************************************/
    /** Process the HTTP-Request request from the Webbrowser. The request data from HTTP-Client is processed, and a response for the client assembled and returned.
     *
     * @param data request data from HTTP-Client
     * @param p_out the PrintStream for the HTTP-Response to the Client
     * @param p_sEncoding the encoding of the HTTP-binding request
     * @param p_sContentType Flag for kind of request, if multipart or not
     * @param p_https Flag for HTTPS-Request
     * return response for the request as instance of the Response class
     *
     */
    protected Response handleHTTPRequest (byte[] data, PrintStream p_out,
                                          String p_sEncoding, String p_sContentType, boolean p_https) throws IOException
    {
        Response resp = null;
        ByteArrayInputStream inStream;
        MultipartRequest mprequest;
        boolean bFlag = false;
        String sDeliveryErrorDesc = "";
        SocketResponder sresp = this;

        log.write ("class SocketResponder: handleHTTPRequest: start", 2);
        log.write ("class SocketResponder: handleHTTPRequest: Request send NOT from an application/plugin", 2);

        // Cleared first so getSplashWindow returns null until the splash for this request exists.
        SplashWindow = null;
        Object ThreadObj = null;
        try
        {
            //
            // Multipart-Binding oder URL-encoded?
            //
            if (p_sContentType.startsWith ("multipart/form-data"))
            {
                // The multipart parser reads from an in-memory copy of the body; the encoding is
                // set through a static method before the parser is built.
                inStream = new ByteArrayInputStream (data);
                MultipartRequest.setEncoding (p_sEncoding);
                // max post 2 MByte
                mprequest = new MultipartRequest (null,p_sContentType,data.length,inStream,2097152);

                log.write ("class SocketResponder: handleHTTPRequest: before processPostDataMultipart", 2);

                processPostDataMultipart (mprequest);
                mpfd = true;
            }
            else
            {
                log.write ("class SocketResponder: handleHTTPRequest: before processPostDataUrlEnc", 2);

                processPostDataUrlEnc (data, p_sEncoding);
                mpfd = false;
            }

            //
            // RedirectURL
            //
            if (sRedirectURL != null)
            {
                // The redirect is sent before the DataURL is checked and before processing: the
                // browser receives a 302 and its socket is closed, so later results can only go to
                // the DataURL or to a dialog.
                redirectBrowser (p_out);
            }
            //
            // DataURL: ev. zusätzlicher Stylesheet-Parameter
            //
            HTTPSContext context = valDeliveryURL (sDeliveryURL);

            //
            // Bearbeitung
            //
            log.write ("class SocketResponder: handleHTTPRequest: create splash window", 2);

            // The splash is created with this object as its owner; its thread starts only after
            // XMLRequest.getInstance has parsed the request and the parent window is in the
            // foreground.
            SplashWindow = new Splash (this, responder.getParentWindow ());
            Thread t = new Thread (SplashWindow);

            log.write ("class SocketResponder: handleHTTPRequest: create XMLRequest", 2);

            // The parsed form fields are handed over with the XML request, so fields such as
            // uploaded files can be used during processing.
            XMLRequest xmlRequest = XMLRequest.getInstance (sXMLRequest, SplashWindow, htFormFields);
            responder.getParentWindow ().setToForeground ();
            t.start ();

            log.write ("class SocketResponder: handleHTTPRequest: XMLRequest start validation", 2);

            //
            // Version auslesen
            //
            version = xmlRequest.getProtocolVersion ();

            // For an HTTPS DataURL, valDeliveryURL returns the certificate chain found by its
            // probe, and the request receives it as its destination context; for HTTP the context
            // is null and nothing is set.
            if (context != null)
            {
                xmlRequest.setHttpsContextDest (context);
            }
            // validate runs before process, so a malformed request fails with a SigClientException
            // before any processing starts.
            xmlRequest.validate ();

            log.write ("class SocketResponder: handleHTTPRequest: XMLRequest start processing", 2);

            resp = xmlRequest.process ();

            ThreadObj = null;
            // notify must be called while holding this object's monitor, which the synchronized
            // block provides; closing the splash inside the same block makes its closed state
            // visible to a thread woken by the notify.
            synchronized (sresp)
            {
                SplashWindow.setClosed ();
                sresp.notify ();
            }
        }
        catch (SigClientException e)
        {
            // This error code is the one valDeliveryURL throws for an unreachable DataURL; bFlag
            // then skips the delivery attempt and sends the error to the browser instead.
            if (e.getErrorCode () ==  ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3))
            {
                bFlag = true;
            }

            log.write ("class SocketResponder: handleHTTPRequest: SigClientException:"+ e.getMessage (), 0);

            // The splash may still be null if parsing failed before it was created, so it is
            // closed only when present.
            if (SplashWindow != null)
            {
                synchronized (sresp)
                {
                    SplashWindow.setClosed ();
                    sresp.notify ();
                }
            }

            // The error response replaces the result; its description is kept for the dialog shown
            // when the browser has already been answered.
            resp = responder.processError (e.getErrorCode (), e.getErrorDesc (), version);
            sDeliveryErrorDesc = e.getErrorDesc ();
        }

        //
        // XMLResponse
        //
        if (sDeliveryURL != null)
        {
            if (bFlag == false)
            {
                try
                {
                    // An IOException while posting to the DataURL sets bFlag, so the local
                    // response falls back to the browser below.
                    sendXMLResponse (resp, p_out, mpfd, p_https);
                }
                catch (IOException ex)
                {
                    bFlag = true;
                }
            }
        }

        // The browser is answered directly when no DataURL was given or delivery failed. If a
        // redirect already answered it, only a dialog reports the delivery failure, and a
        // successful run after a redirect shows nothing.
        if ((sDeliveryURL == null) || (bFlag == true))
        {
            if (bRedirected == false)
            {
                //
                // HTTP_Response
                //
                if (sStylesheetURL != null && sRedirectURL == null)
                {
                    // The stylesheet is applied only when no RedirectURL was given; otherwise the
                    // response goes out as plain text/xml.
                    checkTransform (resp, p_out);
                }
                else
                {
                    log.write ("class SocketResponder: handleHTTPRequest: send HTTP - response", 2);
                    sendHTTPResponse (resp, p_out,"text/xml");
                    log.write ("class SocketResponder: handleHTTPRequest: end HTTP - response", 2);
                }
            }
            else
            {
                if (bFlag == true)
                {
                    JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_80")+ sDeliveryErrorDesc,
                                                   rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        log.write ("class SocketResponder: handleHTTPRequest: end", 2);

        return resp;
    }

    /*************************************************************************
     *                                                                        *
     *  handleClientTCP                                                       *
     *                                                                        *
     *************************************************************************/
    /** Process the TCP/IP request from the applet/application. The request data from TCP/IP-Client is processed, and a response for the client
     * assembled and returned.
     * This method mainly creates the Splashscreen, hands over the request to the XMLRequest process,
     * and checks for exceptions while processing.
     *
     * @param p_in the connection to the Client
     *
     * @return response for the request as instance of the Response class
     *
     */
    protected Response handleClientTCP (InputStream p_in) throws SigClientException,StreamingException
    {
        Response resp = null;
        SocketResponder sresp = this;

        log.write ("class SocketResponder: handleClientTCP: start", 2);
        log.write ("class SocketResponder: handleClientTCP: Request send from an application/plugin", 2);

        Object ThreadObj = null;
        // Cleared first so getSplashWindow returns null until the splash for this request exists.
        SplashWindow = null;
        try
        {
            log.write ("class SocketResponder: handleClientTCP: create splash window", 2);

            SplashWindow = new Splash (this, responder.getParentWindow ());
            Thread t = new Thread (SplashWindow);

            log.write ("class SocketResponder: handleClientTCP: create XMLRequest", 2);

            // The request is read directly from the socket stream. A StreamingException raised
            // here or in a later step is rethrown unchanged below, so handleClient can switch to
            // HTTP handling with the bytes already read.
            XMLRequest xmlRequest = XMLRequest.getInstance (p_in, SplashWindow);
            // The version is read before validation, so an error raised by validate is reported
            // with the request's own version.
            version = xmlRequest.getProtocolVersion ();
            responder.getParentWindow ().setToForeground ();
            t.start ();

            log.write ("class SocketResponder: handleClientTCP: XMLRequest start validation", 2);

            xmlRequest.validate ();

            log.write ("class SocketResponder: handleClientTCP: XMLRequest start processing", 2);

            resp = xmlRequest.process ();
            ThreadObj = null;
            synchronized (sresp)
            {
                SplashWindow.setClosed ();
                sresp.notify ();
            }

            log.write ("class SocketResponder: handleClientTCP: end", 2);

            // The response goes back to handleClient, which writes it without HTTP headers.
            return resp;
        }
        catch (StreamingException ex)
        {
            throw ex;
        }
        catch (SigClientException ex)
        {
            log.write ("class SocketResponder: handleClientTCP: SigClientException:"+ ex.getMessage (), 0);

            // The splash may not exist yet if parsing failed, so it is closed only when present,
            // then the exception goes on to handleClient for the error response.
            if (SplashWindow != null)
            {
                synchronized (sresp)
                {
                    SplashWindow.setClosed ();
                    sresp.notify ();
                }
            }
            throw ex;
        }
    }

    /*************************************************************************
     *                                                                        *
     *  printOriginalHeader                                                   *
     *                                                                        *
     *************************************************************************/
    /** assemble the original response header of the HTTP(S)-Post 
     * 
     * @param p_out PrintStream to assemble the new header
     * @param p_headermap HashMap of the Response header 
    */
    protected void printOriginalHeader (PrintStream p_out, HashMap p_headermap)
    {
        try
        {
            log.write ("class SocketResponder: printOriginalHeader", 2);
            
            int iLen;

            // The first pass writes the status line, stored under the null key, so it comes before
            // every header.
            Iterator P = p_headermap.entrySet ().iterator ();
            while (P.hasNext ())
            {
                Map.Entry Param = (Map.Entry) P.next ();
                
                if (Param.getKey () == null)
                {
                    iLen = Param.getValue ().toString ().length ();

                    // Values are list strings such as "[HTTP/1.1 200 OK]"; dropping the first and
                    // last character leaves the bare text.
                    p_out.print (Param.getValue ().toString ().substring (1,iLen - 1));
                    p_out.write (Responder.EOL);
                }
            }

            // The second pass writes the named headers in the map's iteration order as "Name:
            // value" lines.
            P = p_headermap.entrySet ().iterator ();
            while (P.hasNext ())
            {
                Map.Entry Param = (Map.Entry) P.next ();

                iLen = Param.getValue ().toString ().length ();

                // A header whose value is exactly "[chunked]" is left out, since the body written
                // after these headers is the already-read text and not a chunked stream.
                if (Param.getKey () != null && !Param.getValue ().toString ().equals ("[chunked]"))
                {
                    if (Param.getKey ().equals ("Content-Length"))
                    {
                        p_out.print (Param.getKey () + ": " + Param.getValue ().toString ().substring (1,iLen - 1));
                        p_out.write (Responder.EOL);
                    }
                    else
                    {    
                        p_out.print (Param.getKey () + ": " + Param.getValue ().toString ().substring (1,iLen - 1));
                        p_out.write (Responder.EOL);                        
                    }
                }
            }

            // Marks the browser as answered, so later steps of the same request show errors in
            // dialogs instead of writing a second response.
            bRedirected = true;
        }
        catch (Exception ex)
        {
            log.write ("class SocketResponder: printOriginalHeader: Error: " + ex.getMessage (), 0);
        }
        finally
        {
            // Cleared in finally so the next delivery round starts with an empty map, even when
            // writing failed part-way.
            p_headermap.clear ();
        }

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  printRedirectHeader                                                   *
     *                                                                        *
     *************************************************************************/
    /** assemble and respond the redirect URL HTTP header of the HTTP(S)-Post 
     * 
     * @param p_redirectURL Redirect URL 
     * @param p_out PrintStream to assemble the new header
    */
    protected void printRedirectHeader (String p_redirectURL, PrintStream p_out) throws IOException
    {
        log.write ("class SocketResponder: printRedirectHeader", 2);

        try
        {
            if (p_redirectURL != null)
            {
                p_out.print ("HTTP/1.0 302");
                p_out.write (Responder.EOL);
                p_out.print ("Content-Type: TEXT/HTML");
                p_out.write (Responder.EOL);
                // CR and LF in the URL are percent-encoded, so the value cannot end the Location
                // header line early.
                p_out.print ("Location: " + p_redirectURL.replace ("\r", "%0D").replace ("\n", "%0A"));
                p_out.write (Responder.EOL);
                p_out.print ("Pragma: no-cache");
                p_out.write (Responder.EOL);
                p_out.print ("Cache-control: no-cache");
                p_out.write (Responder.EOL);
                p_out.print ("Content-Length: 0");
                p_out.write (Responder.EOL);
                p_out.flush ();
                // The socket in s is closed after flushing, which ends the browser exchange; later
                // writes through p_out do not throw, since PrintStream only records write errors
                // for checkError.
                closeSocket (s);
            }
        }
        catch (Exception ex)
        {
            log.write ("class SocketResponder: printRedirectHeader: Error: " + ex.getMessage (), 0);
        }

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  processPostDataUrlEnc                                                 *
     *                                                                        *
     *************************************************************************/
    /** get the parameter from the HTTP-Post Request-Data with encoding "application/x-www-form-urlencoded",
     * i.e. "standard"-parameters as given by an HTML-Form 
     * 
     * @param p_data Contains the post body data 
     * @param p_sEncoding request encoding
     */
    protected void processPostDataUrlEnc (byte[] p_data, String p_sEncoding) throws SigClientException
    {
        String sLine;
        int iFind;

        log.write ("class SocketResponder: processPostDataUrlEnc: start", 2);

        try
        {
            // If the encoding name is not supported, the body is read with the platform default
            // charset.
            sLine = new String (p_data,p_sEncoding);
        }
        catch (Exception e)
        {
            sLine = new String (p_data);
        }

        StringTokenizer st = new StringTokenizer (sLine,"\r\n");

        // A body containing "XMLRequest=" is treated as form parameters; any other body is taken
        // whole as the XML request, which covers a raw XML POST.
        iBindVariable = sLine.indexOf ("XMLRequest=");
        if (iBindVariable >= 0) 
        {
            log.write ("class SocketResponder: processPostDataUrlEnc: http-binding = TRUE", 2);

            {
                while (st.hasMoreElements ())
                {
                    // The first nextToken call switches the delimiter from CR/LF to "&", and it
                    // stays "&", so the body is split into name=value pairs. Example:
                    // "XMLRequest=%3Cr%2F%3E&DataURL=http%3A%2F%2Fh%2F" yields the pairs
                    // XMLRequest and DataURL.
                    String sPreviousOut = st.nextToken ("&").trim ();
                    // The value is everything after the first "=", so a value may itself contain
                    // "=".
                    String sReturnOut = sPreviousOut.substring (sPreviousOut.indexOf ("=") + 1,sPreviousOut.length ());
    
                    try 
                    {
                        // A value that cannot be decoded is logged and kept in its encoded form.
                        sReturnOut = URLDecoder.decode (sReturnOut,p_sEncoding);
                    }
                    catch (Exception ex)
                    {
                        log.write ("class SocketResponder: processPostDataUrlEnc: URLDecode-Exception:" + ex.getMessage (), 0);
                    }

                    // Names are matched by prefix, so any parameter whose name starts with
                    // "XMLRequest" sets the request, and a later match overwrites an earlier one.
                    if (sPreviousOut.startsWith ("XMLRequest"))
                    {
                        if (sReturnOut.length () > 0)
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: XMLRequest Parameter wird ausgelesen", 2);
                            sXMLRequest = sReturnOut.trim ();
                        }
                        else
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: XMLRequest Parameter leer!", 2);
                            // An empty XMLRequest parameter stops parsing; the exception carries
                            // the version-3 error code, since the request version is not known
                            // yet.
                            throw new SigClientException (ErrorCodes.get_ERR_REQUEST_XMLREQUEST_NOTFOUND (3),"XMLRequest fehlt", rb.getString ("BKU_90"));
                        }
                    }
    
                    if (sPreviousOut.startsWith ("RedirectURL"))
                    {
                        if (sReturnOut.length () > 0)
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: RedirectURL Parameter wird ausgelesen", 2);
                            sRedirectURL = sReturnOut.trim ();
                        }
                        else
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: RedirectURL Parameter leer", 2);
                        }
                    }
    
                    if (sPreviousOut.startsWith ("DataURL"))
                    {
                        if (sReturnOut.length () > 0)
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: DataURL Parameter wird ausgelesen", 2);
                            sDeliveryURL = sReturnOut.trim ();
                        }
                        else
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: DataURL Parameter leer", 2);
                        }
                    }
    
                    if (sPreviousOut.startsWith ("StylesheetURL"))
                    {
                        if (sReturnOut.length () > 0)
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: StylesheetURL Parameter wird ausgelesen", 2);
                            sStylesheetURL = sReturnOut.trim ();
                        }
                        else
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: StylesheetURL Parameter leer", 2);
                        }
                    }

                    iFind = 0;
                    String sName = sPreviousOut.substring (0,sPreviousOut.indexOf ("="));
                    // Every parameter, including XMLRequest and the URLs above, is stored under
                    // its raw name before the suffix rules decide what else happens to it.
                    htFormFields.put (sName,sReturnOut.trim ());
                    // Suffixes are tested longest first because "___" also ends in "__" and "_".
                    // Example: "a___" goes only into htFormFields, "a__" also becomes a request
                    // header on the DataURL post, and "a_" is also forwarded there as a form
                    // field.
                    if (sName.endsWith ("___"))
                    {
                        // nur in FormField-Hashtable
                    }
                    else
                    if (sName.endsWith ("__"))
                    {
                        w_header.addElement (sName.trim ());
                        w_header.addElement (sReturnOut.trim ());
                    }
                    else
                    if (sName.endsWith ("_"))
                    {
                        // Stored as two elements, "&a_=" and the value re-encoded with the request
                        // encoding, which sendXMLResponse concatenates into "&a_=value" in the
                        // url-encoded post.
                        w_felder.addElement ("&"+sName.trim ()+"=");
                        try 
                        {
                            w_felder.addElement (URLEncoder.encode (sReturnOut.trim (),p_sEncoding));
                        }
                        catch (Exception ex)
                        {
                            log.write ("class SocketResponder: processPostDataUrlEnc: URLEncode-Exception:" + ex.getMessage (), 0);
                        }
                    }
                }
            }
        } // end binding
        else
        {
            log.write ("class SocketResponder: processPostDataUrlEnc: http-binding = FALSE", 2);

            // Without the binding parameter the trimmed body is the XML request itself, and no
            // RedirectURL, DataURL or stylesheet can be given.
            sXMLRequest = sLine.trim ();
        }

        log.write ("class SocketResponder: processPostDataUrlEnc: end", 2);

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  processPostDataMultipart                                              *
     *                                                                        *
     *************************************************************************/
    /** get the (standard and file-) parameter from the HTTP(S)-Post Request-Data with encoding "multipart/form-data",
     * i.e. "standard"-parameters, and data from file-parameter from HTML-Form 
     * 
     * @param mp Contains the multipart parameters 
     */
    protected void processPostDataMultipart (MultipartRequest mp) throws SigClientException
    {
        String sName;
        String sValue;
        String sFileName;
        String sContentType;
        
        log.write ("class SocketResponder: processPostDataMultipart: start", 2);

        Enumeration e = mp.getParameterNames ();
        Enumeration eFileName = mp.getFileParameterNames ();

        while (e.hasMoreElements ())
        {
            sName = String.valueOf (e.nextElement ());
            // Each text parameter is read through getURLParameter and trimmed before it is stored.
            sValue = mp.getURLParameter (sName);

            htFormFields.put (sName,sValue.trim ());

            if (sName.startsWith ("XMLRequest"))
            {
                if (sValue.length () > 0)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: XMLRequest Parameter wird ausgelesen", 2);
                    sXMLRequest = sValue.trim ();
                }
                else
                {
                    log.write ("class SocketResponder: processPostDataMultipart: XMLRequest Parameter leer!", 2);
                    // An empty XMLRequest part stops parsing with the version-3 error code, as in
                    // the url-encoded path.
                    throw new SigClientException (ErrorCodes.get_ERR_REQUEST_XMLREQUEST_NOTFOUND (3),"XMLRequest fehlt", rb.getString ("BKU_90"));
                }
            }

            if (sName.startsWith ("RedirectURL"))
            {
                if (sValue.length () > 0)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: RedirectURL Parameter wird ausgelesen", 2);
                    sRedirectURL = sValue.trim ();
                }
                else
                {
                    log.write ("class SocketResponder: processPostDataMultipart: RedirectURL Parameter leer", 2);
                }
            }

            if (sName.startsWith ("DataURL"))
            {
                if (sValue.length () > 0)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: DataURL Parameter wird ausgelesen", 2);
                    sDeliveryURL = sValue.trim ();
                }
                else
                {
                    log.write ("class SocketResponder: processPostDataMultipart: DataURL Parameter leer", 2);
                }
            }

            if (sName.startsWith ("StylesheetURL"))
            {
                if (sValue.length () > 0)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: StylesheetURL Parameter wird ausgelesen", 2);
                    sStylesheetURL = sValue.trim ();
                }
                else
                {
                    log.write ("class SocketResponder: processPostDataMultipart: StylesheetURL Parameter leer", 2);
                }
            }

            // Suffixes are tested longest first, as in processPostDataUrlEnc; "___" fields stay
            // only in htFormFields.
            if (sName.endsWith ("___"))
            {
                // nur in FormField-Hashtable
            }
            else
            if (sName.endsWith ("__"))
            {
                w_header.addElement (sName.trim ());
                w_header.addElement (sValue.trim ());
            }
            else
            if (sName.endsWith ("_"))
            {
                // A text field takes four elements, name, value and two empty strings for file
                // name and content type, matching the groups of four sendXMLResponse reads in a
                // multipart post.
                w_felder.addElement (sName.trim ());

                try 
                {
                    w_felder.addElement (sValue.trim ());
                    w_felder.addElement ("");
                    w_felder.addElement ("");
                }
                catch (Exception ex)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: Exception (getURLParameter):" + ex.getMessage (), 2);
                }
            }
            
        }

        while (eFileName.hasMoreElements ())
        {
            sName = String.valueOf (eFileName.nextElement ());
            sFileName = mp.getFileSystemName (sName);
            sContentType = mp.getContentType (sName);

            InputStream inStr = mp.getFileContents (sName);

            // da InputStream-Länge nicht bekannt
            ByteArrayOutputStream baosContents = new ByteArrayOutputStream ();

            try 
            {
                int iread;
                // Each file part is copied byte by byte into memory; a read error is logged and
                // leaves the bytes read so far.
                while ((iread = inStr.read ()) != -1)
                {
                    baosContents.write (iread);
                }
            }
            catch (Exception ex)
            {
                log.write ("class SocketResponder: processPostDataMultipart: Exception (getFileContents): " + ex.getMessage (), 2);
            }

            BinaryData bd = new BinaryData (baosContents.toByteArray ());
            // The file is stored as BinaryData under its field name, replacing a text entry of the
            // same name in htFormFields.
            htFormFields.put (sName,bd);

            // A file field ending "__" gets no header entry, unlike a text field of that kind; it
            // is kept only in htFormFields.
            if (sName.endsWith ("___"))
            {
                // nur in FormField-Hashtable
            }
            else
            if (sName.endsWith ("__"))
            {
            }
            else
            if (sName.endsWith ("_"))
            {
                // A forwarded file takes four elements, name, BinaryData, file name and content
                // type; sendXMLResponse writes it as a file part from them.
                w_felder.addElement (sName.trim ());

                try 
                {
                    w_felder.addElement (bd);
                    w_felder.addElement (sFileName);
                    w_felder.addElement (sContentType);
                }
                catch (Exception ex)
                {
                    log.write ("class SocketResponder: processPostDataMultipart: Exception:" + ex.getMessage (), 0);
                }
            }
        }

        log.write ("class SocketResponder: processPostDataMultipart: end", 2);

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  redirectBrowser                                                       *
     *                                                                        *
     *************************************************************************/
    /** redirect the Browser to the given redirectURL
     * 
     * @param p_out PrintStream to assemble the new header
    */
    protected void redirectBrowser (PrintStream p_out) throws IOException,SigClientException
    {
        log.write ("class SocketResponder: redirectBrowser: before browser redirect", 2);
        boolean bValidURL;

        int iHit=0;
        // An "https" prefix selects the HTTPS probe; no certificate context is collected for the
        // redirect target.
        if (sRedirectURL.startsWith ("https"))
        {
            bValidURL = validateURL (sRedirectURL,true,null);
            if (bValidURL == false)
            {
                log.write ("class SocketResponder: redirectBrowser: validate https redirect URL - error",2);
                throw new SigClientException (ErrorCodes.get_ERR_NET_REDIRECTURL_UNREACHABLE (3),
                        "redirect - URL unreachable",  rb.getString ("BKU_100"));
            }
        }
        else
        {
            bValidURL = validateURL (sRedirectURL,false,null);
            if (bValidURL == false)
            {
                log.write ("class SocketResponder: redirectBrowser: validate http redirect URL - error",2);
                throw new SigClientException (ErrorCodes.get_ERR_NET_REDIRECTURL_UNREACHABLE (3),
                        "redirect - URL unreachable",  rb.getString ("BKU_100"));
            }
        }

        log.write ("class SocketResponder: redirectBrowser: printRedirectHeader", 2);

        // The 302 is sent only after the probe succeeded; an unreachable target throws instead,
        // and handleHTTPRequest turns that into an error page for the browser.
        printRedirectHeader (sRedirectURL,p_out);
        // Set after the header is written, so errors in the rest of the request are shown in
        // dialogs.
        bRedirected = true;

        log.write ("class SocketResponder: redirectBrowser: after browser redirect", 2);

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  sendHTTPResponse                                                      *
     *                                                                        *
     *************************************************************************/
    /** respond the data to the client
     *
     * @param p_resp Contains the response data 
     * @param p_out The PrintStream 
     * @param p_sHTTPContentType the HTTP Header ContentType Parameter (eg. text/xml, text/html etc.)
     *
     */
    protected void sendHTTPResponse (Response p_resp, PrintStream p_out, String p_sHTTPContentType)
    {
        log.write ("class SocketResponder: sendHTTPResponse: start", 2);

        try
        {
            log.write ("class SocketResponder: sendHTTPResponse: target client", 2);

            // A minimal HTTP/1.0 answer: status, date, server name, length, content type and
            // no-cache headers, then a blank line and exactly getLength bytes of the response.
            p_out.print ("HTTP/1.0 200 OK");
            p_out.write (Responder.EOL);
            p_out.print ("Date: " + new Date ());
            p_out.write (Responder.EOL);
            p_out.print ("Server: " + WebClient.SL_USER_AGENT);
            p_out.write (Responder.EOL);
            p_out.print ("Content-length: " + p_resp.getLength ());
            p_out.write (Responder.EOL);
            p_out.print ("Last Modified: " + new Date ());
            p_out.write (Responder.EOL);
            p_out.print ("Content-type: " + p_sHTTPContentType);
            p_out.write (Responder.EOL);
            p_out.print ("Pragma: no-cache");
            p_out.write (Responder.EOL);
            p_out.print ("Cache-control: no-cache");
            p_out.write (Responder.EOL);
            p_out.print ("Expires: 0");
            p_out.write (Responder.EOL);
            p_out.write (Responder.EOL);
            p_out.write (p_resp.getResponse (),0,p_resp.getLength ());
            // Set even though this is a normal page, marking the browser as answered so that later
            // failures in the same request go to a dialog.
            bRedirected = true;
        }
        catch (Exception ex)
        {
            log.write ("class SocketResponder: sendHTTPResponse: Error: " + ex.getMessage (), 0);
        }

        log.write ("class SocketResponder: sendHTTPResponse: end", 2);

        return;
    }

    /*************************************************************************
     *                                                                        *
     *  sendXMLResponse                                                       *
     *                                                                        *
     *************************************************************************/
    /** send the response data to the DataURL and validate the answer
     *
     * @param p_resp Contains the response data 
     * @param p_out The PrintStream 
     * @param p_mpfd Flag, true if contenttype response is "multipart/form-data", otherwise false 
     * @param https Flag for HTTPS-transparent WebBinding
     *
     */
    protected void sendXMLResponse (Response p_resp, PrintStream p_out, boolean p_mpfd, boolean https) throws IOException
    {
       
        log.write ("class SocketResponder: sendXMLResponse: start", 2);

        BufferedReader in;
        String sToken = null;
        String sResponseData ="";
        String sEncResponse = null;
        String sResponseParam ="";
        // The boundary declared in Content-Type is "---123456"; each part starts with "--" plus
        // the boundary, i.e. "-----123456", and the body ends with "-----123456--".
        String sFirstLineEnd = "-----123456"+"\r\n";
        String sLastLineEnd = "-----123456--"+"\r\n";
        // Slots: 0 status code, 1 content type, 2 status message, 3 content encoding, 4 Location;
        // validateResponse reads slots 0, 1 and 4.
        String[] ResponseHeader = new String[5];
        HTTPSContext getContext = null;
        boolean bFlag;

        // Versions 2, 3 and 4 name the result parameter "XMLResponse" and add a ResponseType part;
        // any other version uses "data" without ResponseType.
        if (version == 2 || version == 3 || version == 4)
        {
            sToken = "XMLResponse"; // Parametername im Multipart-Binding
        }
        else
        {
            sToken = "data";
        }

        if (httpsDataURL)
        {
            // bFlag records whether this round used HTTPS; validateResponse passes it on as the
            // https flag of any later round, where it picks the ResponseType text.
            bFlag = true;
            log.write ("class SocketResponder: sendXMLResponse: https-URL:"+sDeliveryURL+", Date:"+new Date (), 2);

            // The IAIK handler is passed explicitly, so the connection is an IAIK
            // HttpsURLConnection whatever the default handler for https is.
            URL url = new URL (null, sDeliveryURL, new iaik.protocol.https.Handler ());
            // Redirects are not followed, so 301, 302, 303 and 307 answers reach validateResponse,
            // which handles each of them.
            HttpsURLConnection.setFollowRedirects (false);

            log.write ("class SocketResponder: sendXMLResponse: before openConnection", 2);

            HttpsURLConnection con = (HttpsURLConnection) url.openConnection ();
            log.write ("class SocketResponder: sendXMLResponse: after openConnection", 2);

            // Setup SSL
            SSLContext sslContext = new SSLClientContext ();
            sslContext.setAllowedProtocolVersions (769, 771); // TLS 1.0 bis TLS 1.2
            sslContext.setEnabledCipherSuites (new CipherSuite[] {CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_DH_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_DH_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA});

            ChainVerifier defChainVerifier = sslContext.getChainVerifier ();
            // The custom verifier receives the context's default verifier before it is installed
            // in the default's place.
            MyChainVerifier chainVerifier = new MyChainVerifier ();
            chainVerifier.setDefaultVerifier (defChainVerifier);
            sslContext.setChainVerifier (chainVerifier);

            log.write ("class SocketResponder: sendXMLResponse: after ChainVerifier", 2);

            // Ausgabe auf console -> Fehlersuche
            sslContext.setDebugStream (System.out);

            // Setup connection
            con.setSSLContext (sslContext);
            con.setRequestMethod ("POST");
            con.setRequestProperty ("User-Agent",WebClient.SL_USER_AGENT);
            // "none" is the value the constructor stores when no proxy authorization is set; any
            // other value is sent as the HTTPS proxy credential.
            if (!System.getProperty ("BDC_up_s").toString ().equals ("none"))
            {
                con.setRequestProperty ("Https-Proxy-Authorization",System.getProperty ("BDC_up_s").toString ());
            }
            // doOutput setzt auch POST

            con.setDoInput (true);
            con.setDoOutput (true);
            con.setUseCaches (false);
            if (p_mpfd)
            {
                con.setRequestProperty ("Content-Type","multipart/form-data; boundary=---123456");
            }
            else
            {
                con.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
            }

            String sName;
            String sValue;
            // w_header is read two elements at a time, name then value. Names keep their trailing
            // underscores, e.g. the form field "a__" becomes the request header "a__".
            Enumeration h_enum = w_header.elements ();
            while (h_enum.hasMoreElements ())
            {
                sName = (String)h_enum.nextElement ();
                sValue = (String)h_enum.nextElement ();
                con.setRequestProperty (sName,sValue);
            }

            // Kommunikation zum Server starten
            log.write ("class SocketResponder: sendXMLResponse: before getOutputStream", 2);

            // getOutputStream connects, so every request property must be set before this call.
            DataOutputStream out = new DataOutputStream (con.getOutputStream ());

            log.write ("class SocketResponder: sendXMLResponse: after openConnection", 2);

            //
            // multipart
            //
            if (p_mpfd)
            {
                log.write ("class SocketResponder: sendXMLResponse: Multipart-request", 2);
                // XML-String ermitteln
                String sResponse = new String (p_resp.getResponse (),"UTF-8");

                // The ResponseType part tells the DataURL whether the browser reached this
                // responder over HTTP or HTTPS.
                if (sToken.equals ("XMLResponse"))
                {
                    // Response-Type
                    out.writeBytes (sFirstLineEnd);
                    out.writeBytes ("Content-Disposition: form-data; name=\"ResponseType\""+"\r\n");
                    out.writeBytes (""+"\r\n");
                    if (https)
                    {
                        out.writeBytes ("HTTPS-Security-Layer-RESPONSE"+"\r\n");
                    }
                    else
                    {
                        out.writeBytes ("HTTP-Security-Layer-RESPONSE"+"\r\n");
                    }
                }

                // XMLResponse
                out.writeBytes (sFirstLineEnd);
                out.writeBytes ("Content-Disposition: form-data; name=\""+sToken+"\"" + "\r\n");
                out.writeBytes ("\r\n");
                out.writeBytes (sResponse+"\r\n");

                // Übergebene Parameter anhängen
                Enumeration w_enum = w_felder.elements ();
                // w_felder is read in groups of four; the element type of the value decides the
                // part: a String becomes a text part written as UTF-8 bytes, a BinaryData becomes
                // a file part with file name, content type and the raw bytes.
                while (w_enum.hasMoreElements ())
                {
                    out.writeBytes (sFirstLineEnd);

                    String sFileName = "";
                    String sContentType = "";
                    boolean bIsStringData = true;
                    byte bContentInBytes[];
                    String sName1 = (String)w_enum.nextElement ();
                    Object sValue1 = w_enum.nextElement ();
                    
                    if (sValue1 instanceof String)
                    {
                        // harmlose / ungefährliche Daten
                        sFileName = (String)w_enum.nextElement ();
                        sContentType = (String)w_enum.nextElement ();
                    }
                    else
                    {
                        bIsStringData = false;
                        sFileName = (String)w_enum.nextElement ();
                        sContentType = (String)w_enum.nextElement ();
                    }

                    if (bIsStringData)
                    {
                        //
                        // harmlose Daten,
                        // nicht binär
                        //
                        out.writeBytes ("content-disposition: form-data; name=\""+sName1+"\""+"\r\n");
                        out.writeBytes ("\r\n");

                        String sPassData = (String)sValue1+"\r\n";

                        byte bResponseInBytes[] = sPassData.getBytes ("UTF-8");
                        out.write (bResponseInBytes,0,bResponseInBytes.length);

                    }
                    else
                    {
                        //
                        // potentiell gefährliche Daten,
                        // binär
                        //
                        out.writeBytes ("Content-Disposition: form-data; name=\""+sName1+"\""+
                                "; filename=\""+sFileName+"\""+"\r\n");
                        out.writeBytes ("Content-Type: "+sContentType+"\r\n");
                        out.writeBytes ("\r\n");
                        // Daten gleich durchreichen, ohne Reincodierung
                        bContentInBytes = ((BinaryData)sValue1).getBytes ();
                        out.write (bContentInBytes,0,bContentInBytes.length);
                        out.writeBytes ("\r\n");
                    }
                }

                // The closing delimiter ends the multipart body after the last forwarded field.
                out.writeBytes (sLastLineEnd);
            }
            else
            {
                // single line
                byte[] temp=null;
                log.write ("class SocketResponder: sendXMLResponse: URL-request", 2);

                try 
                {
                    temp = p_resp.getResponse ();
                    String sResp = new String (temp,"UTF-8");
                    sEncResponse = URLEncoder.encode (sResp,"UTF-8");
                    sResp=null;
                }
                catch (Exception ex)
                {
                }

                // Example: with version 3, one forwarded field "a_" and plain HTTP on the browser
                // side, the body reads
                // "XMLResponse=%3C...%3E&a_=b&ResponseType=HTTP-Security-Layer-RESPONSE".
                sResponseParam = sToken+"="+sEncResponse;

                Enumeration w_enum = w_felder.elements ();
                while (w_enum.hasMoreElements ())
                {
                    sName = (String)w_enum.nextElement ();

                    // Elements are appended one at a time, so the pair "&a_=" and "b" joins into
                    // "&a_=b".
                    sResponseParam += sName ;
                    sName="";
                }
                sEncResponse=null;
                temp=null;

                if (sToken.equals ("XMLResponse"))
                {
                    if (https)
                    {
                        out.writeBytes (sResponseParam+"&ResponseType=HTTPS-Security-Layer-RESPONSE");
                    }
                    else
                    {
                        out.writeBytes (sResponseParam+"&ResponseType=HTTP-Security-Layer-RESPONSE");
                    }
                }
                else
                {
                    out.writeBytes (sResponseParam);
                }
            }

            // The body must be complete and closed before the status is read, since reading the
            // response code completes the exchange.
            out.flush ();
            out.close ();

            // Response

            ResponseHeader[0] = String.valueOf (con.getResponseCode ());
            ResponseHeader[2] = con.getResponseMessage ();
            ResponseHeader[3] = con.getContentEncoding ();
            ResponseHeader[1] = con.getContentType ();
            ResponseHeader[4] = con.getHeaderField ("Location");

            Map P = con.getHeaderFields ();

            headermap.clear ();
            // The server's headers are copied into headermap, so forwardRequest can pass them on
            // to the browser if validateResponse chooses to forward.
            headermap.putAll (P);

            // If the connection exposes no header map, the map is rebuilt in the same shape, with
            // the status line under the null key and each value wrapped in brackets, so
            // printOriginalHeader can strip both forms alike.
            if(headermap.isEmpty ()) 
            {
                // rebuild the header map from the single header fields
                headermap.put (null,"[HTTP/1.1 "+con.getResponseCode ()+" "+con.getResponseMessage ()+"]");
                con.getHeaderField (0);

                // Header fields are read by index until getHeaderField returns null; entries
                // without a key are skipped.
                for (int i=1;;i++) 
                {
                    String k,v ;
                    if ((v = con.getHeaderField (i)) == null)
                    {
                        break ;
                    }
                    if ((k = con.getHeaderFieldKey (i)) != null)
                    {
                        headermap.put (k,"["+v+"]");
                    }
                }
            }
                     
            in = new BufferedReader (new InputStreamReader (con.getInputStream ()));

            boolean bContextDone = false;
            try
            {
                SSLSocket sslSocket = con.getSSLSocket ();
                log.write ("class SocketResponder: sendXMLResponse: after getSSLSocket", 2);

                // The server's certificate chain and the DataURL form the source context that
                // validateResponse hands to any XML request this server sends back.
                X509Certificate certs[] = sslSocket.getPeerCertificateChain (); 
                getContext = null;
                getContext = new HTTPSContext (certs,sDeliveryURL);
                bContextDone = true;
            }
            finally
            {
                // The reader is closed here only if building the context failed; otherwise it
                // stays open for reading the response body below.
                if (! bContextDone)
                {
                    in.close ();
                }
            }
        }
        else
        {
            bFlag = false;
            log.write ("class SocketResponder: sendXMLResponse: http-URL", 2);

            URL url = new URL (sDeliveryURL);
            HttpURLConnection con = (HttpURLConnection)url.openConnection ();
            con.setRequestMethod ("POST");
            // Redirects are not followed, so the redirect cases of validateResponse see the
            // original status and Location.
            con.setInstanceFollowRedirects (false);
            // "none" means no proxy authorization is configured for plain HTTP.
            if (! System.getProperty ("BDC_up").toString ().equals ("none"))
            {
                con.setRequestProperty ("Proxy-Authorization",System.getProperty ("BDC_up").toString ());
            }
            // doOutput setzt auch POST
            con.setDoInput (true);
            con.setDoOutput (true);
            con.setUseCaches (false);
            con.setRequestProperty ("User-Agent",WebClient.SL_USER_AGENT);
            if(p_mpfd)
            {
                con.setRequestProperty ("Content-Type","multipart/form-data; boundary=---123456");
            }
            else
            {
                con.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
            }

            String sName = null;
            String sValue = null;

            Enumeration h_enum = w_header.elements ();
            while (h_enum.hasMoreElements ())
            {
                sName = (String)h_enum.nextElement ();
                sValue = (String)h_enum.nextElement ();
                con.setRequestProperty (sName,sValue);
            }

            DataOutputStream out = new DataOutputStream (con.getOutputStream ());
            if (p_mpfd)
            {
                log.write ("class SocketResponder: sendXMLResponse: Multipart-request", 2);
                // This branch always names the part "XMLResponse" and always adds ResponseType,
                // while the url-encoded branch below uses sToken as the HTTPS branch does.
                String sName1 = "XMLResponse";
                String sResponse = new String (p_resp.getResponse (),"UTF-8");
                if (sName1.equals ("XMLResponse"))
                {
                    // Response-Type
                    out.writeBytes (sFirstLineEnd);
                    out.writeBytes ("Content-Disposition: form-data; name=\"ResponseType\""+"\r\n");
                    out.writeBytes (""+"\r\n");
                    if (https)
                    {
                        out.writeBytes ("HTTPS-Security-Layer-RESPONSE"+"\r\n");
                    }
                    else
                    {
                        out.writeBytes ("HTTP-Security-Layer-RESPONSE"+"\r\n");
                    }
                }

                // XMLResponse
                out.writeBytes (sFirstLineEnd);
                out.writeBytes ("Content-Disposition: form-data; name=\""+sName1+"\""+"\r\n");
                out.writeBytes ("\r\n");
                out.writeBytes (sResponse+"\r\n");

                // Übergebene Parameter anhängen
                Enumeration w_enum = w_felder.elements ();
                while (w_enum.hasMoreElements ())
                {
                    out.writeBytes (sFirstLineEnd);

                    String sFileName = "";
                    String sContentType = "";
                    boolean bIsStringData = true;
                    byte bContentInBytes[];
                    String sName2 = (String)w_enum.nextElement ();
                    Object sValue2 = w_enum.nextElement ();
                    
                    if (sValue2 instanceof String)
                    {
                        // harmlose / ungefährliche Daten
                        sFileName = (String)w_enum.nextElement ();
                        sContentType = (String)w_enum.nextElement ();
                    }
                    else
                    {
                        bIsStringData = false;
                        sFileName = (String)w_enum.nextElement ();
                        sContentType = (String)w_enum.nextElement ();

                    }

                    if (bIsStringData)
                    {
                        //
                        // harmlose Daten,
                        // nicht binär
                        //
                        out.writeBytes ("Content-Disposition: form-data; name=\""+sName2+"\""+"\r\n");
                        out.writeBytes ("\r\n");

                        String sPassData = (String)sValue2+"\r\n";

                        byte bResponseInBytes[] = sPassData.getBytes ("UTF-8");
                        out.write (bResponseInBytes,0,bResponseInBytes.length);
                    }
                    else
                    {
                        //
                        // potentiell gefährliche Daten,
                        // binär
                        //
                        out.writeBytes ("Content-Disposition: form-data; name=\""+sName2+"\""+
                                "; filename=\""+sFileName+"\""+"\r\n");
                        out.writeBytes ("Content-Type: "+sContentType+"\r\n");
                        out.writeBytes ("\r\n");
                        // Daten gleich durchreichen, ohne Reincodierung
                        bContentInBytes = ((BinaryData)sValue2).getBytes ();
                        out.write (bContentInBytes,0,bContentInBytes.length);
                        out.writeBytes ("\r\n");
                    }
                }

                out.writeBytes (sLastLineEnd);
            }
            else
            {
                // single line
                byte[] temp;
                log.write ("class SocketResponder: sendXMLResponse: URL-request", 2);

                try 
                {
                    temp = p_resp.getResponse ();
                    String sResp = new String (temp,"UTF-8");
                    sEncResponse = URLEncoder.encode (sResp,"UTF-8");
                    sResp=null;
                }
                catch (Exception ex)
                {
                }

                sResponseParam = sToken+"="+sEncResponse;    

                Enumeration w_enum = w_felder.elements ();
                while (w_enum.hasMoreElements ())
                {
                    sName = (String)w_enum.nextElement ();

                    sResponseParam += sName;

                    sName="";
                }
                sEncResponse=null;
                temp=null;

                if (sToken.equals ("XMLResponse"))
                {
                    if (https)
                    {
                        out.writeBytes (sResponseParam+"&ResponseType=HTTPS-Security-Layer-RESPONSE");
                    }
                    else
                    {
                        out.writeBytes (sResponseParam+"&ResponseType=HTTP-Security-Layer-RESPONSE");
                    }
                }
                else
                {
                    out.writeBytes (sResponseParam);
                }
            }

            out.flush ();
            out.close ();

            // A failure to read the status is printed to the console and leaves slot 0 null.
            try
            {
                ResponseHeader[0] = String.valueOf (con.getResponseCode ());
            }
            catch (Exception ex)
            {
                System.out.println ("Error (getResponseCode):" + ex.getMessage ());
            }
            ResponseHeader[2] = con.getResponseMessage ();
            ResponseHeader[3] = con.getContentEncoding ();
            ResponseHeader[1] = con.getContentType ();
            ResponseHeader[4] = con.getHeaderField ("Location");

            Map P = con.getHeaderFields ();
            headermap.clear ();
            headermap.putAll (P);

            P=null;
            // HttpURLConnection.getInputStream throws for error statuses such as 404 or 500, so
            // the body is then read from the error stream.
            try
            {
                in = new BufferedReader (new InputStreamReader (con.getInputStream ()));
            }
            catch (Exception ex)
            {
                in = new BufferedReader (new InputStreamReader (con.getErrorStream ()));
            }
        }

        // URL-Response-Daten auslesen

        log.write ("class SocketResponder: sendXMLResponse: read response data, date:"+new Date (), 2);

        int offset=0;
        int bufSize=1024;
        int number_read;
        char[] buffer = new char[bufSize];

        try
        {
            // The body is read as characters with the platform default charset and collected into
            // one string.
            while ((number_read = in.read (buffer,0,bufSize)) > -1)
            {
                sResponseData += String.valueOf (buffer,0,number_read);
            }
        }
        finally
        {
            in.close ();
        }
        // The trimmed body is compared below and passed to validateResponse, so leading and
        // trailing whitespace never counts.
        sResponseData = sResponseData.trim ();

        //
        // No-Response-Validation
        // 
        if (sResponseData.equals ("0"))
        {
            // A body of exactly "0" asks for no further handling here; bNoValidation makes
            // handleClientHTTP send the local result to the browser.
            log.write ("class SocketResponder: sendXMLResponse: no Response-Validation", 2);

            bNoValidation = true;
        }
        else
        {
            log.write ("class SocketResponder: sendXMLResponse: before validateResponse", 2);

            // Any other body is interpreted by validateResponse, which may start another round and
            // call back into this method.
            validateResponse (p_resp,sResponseData,ResponseHeader,p_out,headermap,getContext,bFlag);

            log.write ("class SocketResponder: sendXMLResponse: after validateResponse", 2);
        }
    }

    /*************************************************************************
     *                                                                        *
     *  valDeliveryURL                                                        *
     *                                                                        *
     *************************************************************************/
    /** Delivery-URL Prüfung
     * 
     * @param p_dataURL Delivery URL 
    */
    protected HTTPSContext valDeliveryURL (String p_dataURL) throws SigClientException
    {
        HTTPSContext context = null;
        boolean bFlag = false;

        log.write ("class SocketResponder: valDeliveryURL: URL:"+ p_dataURL, 2);

        if (p_dataURL != null)
        {
            // The prefix test is case-sensitive, so only a lower-case "https" selects the HTTPS
            // path.
            bFlag = p_dataURL.startsWith ("https");
        }
        if (bFlag)
        {
            boolean bValidURL;
            // Set before probing, so sendXMLResponse later uses the same transport that was probed
            // here.
            httpsDataURL = true;
            log.write ("class SocketResponder: valDeliveryURL: before validate delivery URL", 2);

            if (p_dataURL != null)
            {
                log.write ("class SocketResponder: valDeliveryURL: in validate delivery URL", 2);

                // validateURL fills this context with the probed server's certificate chain and
                // base URL when the HTTPS probe succeeds.
                context = new HTTPSContext ();
                bValidURL = validateURL (p_dataURL,true,context);
                if (bValidURL == false)
                {
                    log.write ("class SocketResponder: valDeliveryURL: validate delivery URL - error:"+p_dataURL,2);
                    // This error code is the one handleHTTPRequest and validateResponse test for
                    // to skip delivery and answer the browser directly.
                    throw new SigClientException (ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3),
                            "delivery - URL unreachable",rb.getString ("BKU_110"));
                }
            }
        }
        else
        {
            boolean bValidURL;
            httpsDataURL = false;
            log.write ("class SocketResponder: valDeliveryURL: before validate delivery URL", 2);

            if (p_dataURL != null)
            {
                log.write ("class SocketResponder: valDeliveryURL: in validate delivery URL", 2);

                bValidURL = validateURL (p_dataURL,false,null);
                if (bValidURL == false)
                {
                    log.write ("class SocketResponder: valDeliveryURL: validate delivery URL - error", 2);
                    throw new SigClientException (ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3),
                            "delivery - URL unreachable",rb.getString ("BKU_110"));
                }
            }
        }

        // Null for an HTTP DataURL or when none was given, so callers set a destination context
        // only for HTTPS.
        return context;
    }

    /*************************************************************************
     *                                                                        *
     *  validateResponse                                                      *
     *                                                                        *
     *************************************************************************/
    /** Response Überprüfung
     * 
     * @param p_resp Info Response Objekt 
     * @param p_sResponseData Response Data
     * @param p_ResponseHeader Response Header Information
     * @param p_out Printstream 
     * @param p_headermap HashMap
     * @param p_Context https context data
     * @param p_flag boolean https
    */
    protected void validateResponse (Response p_resp, String p_sResponseData, String[] p_ResponseHeader, 
                                     PrintStream p_out, HashMap p_headermap, HTTPSContext p_Context, boolean p_flag) throws IOException
    {
        log.write ("class SocketResponder: validateResponse: Daten"+p_sResponseData, 2);

        ByteArrayInputStream inStr;
        MultipartRequest mp;
        String sResponseData = p_sResponseData;
        Response resp = null;
        boolean bFlag = false;
        String sDeliveryErrorDesc = "";
        int mcase;
        String sLocation;
        String sContentType;
        
        // Location is used only by the 307 case, where it becomes the new DataURL.
        sLocation = p_ResponseHeader[4];    // Header Location (für code 307)
        sContentType = "";
        if (p_ResponseHeader[1] != null)
        {
            sContentType = p_ResponseHeader[1];    // Content-Type
        }

        // Content-type prefixes select the case: text/plain 1, text/html 2, text/xml 3,
        // application/x-www-form-urlencoded 4, multipart/form-data 5, anything else 0. Example:
        // "text/html; charset=UTF-8" gives 2.
        mcase = 0;
        if (sContentType.startsWith ("text/plain"))
        {
            mcase = 1;
        }
        if (sContentType.startsWith ("text/html"))
        {
            mcase = 2;
        }
        if (sContentType.startsWith ("text/xml"))
        {
            mcase = 3;
        }
        if (sContentType.startsWith ("application/x-www-form-urlencoded"))
        {
            mcase = 4;
        }
        if (sContentType.startsWith ("multipart/form-data"))
        {
            mcase = 5;
        }

        log.write ("class SocketResponder: validateResponse ("+ p_ResponseHeader[0] + " "+sContentType + ")", 2);

        // The numeric status from the first slot picks the branch; only 200, the redirect codes
        // 301, 302, 303 and 307 continue the exchange.
        switch (Integer.parseInt (p_ResponseHeader[0]))
        {
            case HttpURLConnection.HTTP_OK:
                {
                    switch (mcase)
                    {
                        case 1: // text/plain
                        // A text or HTML answer of exactly "<ok/>" ends the exchange; any other
                        // text or HTML is the server's page for the browser.
                        case 2: // text/html
                            // Browserseite
                            if (sResponseData.equals ("<ok/>"))
                            {
                                log.write ("class SocketResponder: validateResponse (200-1,2): <ok/>", 2);

                                try 
                                {
                                    // On "<ok/>" the card instance is released if one exists;
                                    // errors while releasing are ignored.
                                    if (Card.exists ())
                                    {
                                        Card.getInstance ().releaseInstance ();
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                                //
                                // return HTTP_response
                                //
                                checkTransform (p_resp, p_out);
                            }
                            else 
                            {
                                log.write ("class SocketResponder: validateResponse (200-1,2): forwarding data", 2);

                                // A RedirectURL means the browser already got a 302 and its socket
                                // was closed, so the server's page cannot be forwarded and a
                                // warning dialog is shown instead.
                                if (sRedirectURL != null)
                                {
                                    JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_120"),rb.getString ("MsgBox_10"),JOptionPane.WARNING_MESSAGE);
                                    break;
                                }

                                // Forwards the server's trimmed body together with the headers
                                // collected in sendXMLResponse.
                                forwardRequest (p_sResponseData,p_out,p_headermap);
                            }
                            break;

                        case 3: // text/xml

                            if (sResponseData.equals ("<ok/>"))
                            {
                                log.write ("class SocketResponder: validateResponse (200-3): <ok/>", 2);

                                try 
                                {
                                    if (Card.exists ())
                                    {
                                        Card.getInstance ().releaseInstance ();
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                                //
                                // return HTTP_response
                                //
                                checkTransform (p_resp, p_out);
                            }
                            else
                            {
                                //
                                // Analyse XML-Request
                                //
                                try 
                                {
                                    log.write ("class SocketResponder: validateResponse (200-3): analyse XML-Request", 2);

                                    SplashWindow = null;
                                    // An XML body is taken as a new security-layer request; its
                                    // text is decoded with the encoding from its own declaration.
                                    sXMLRequest = new String (sResponseData.getBytes (),getEncoding (sResponseData));

                                    SplashWindow = new Splash (this, responder.getParentWindow ());
                                    Thread t = new Thread (SplashWindow);
    
                                    log.write ("class SocketResponder: validateResponse (200-3): create XMLRequest", 2);

                                    // Built without form fields, since an XML body carries none.
                                    XMLRequest xmlRequest = XMLRequest.getInstance (sXMLRequest,SplashWindow);

                                    // Context Source
                                    xmlRequest.setHttpsContextSource (p_Context);

                                    responder.getParentWindow ().setToForeground ();
                                    t.start ();

                                    log.write ("class SocketResponder: validateResponse (200-3): XMLRequest start validation", 2);

                                    //
                                    // Version auslesen
                                    //
                                    version = xmlRequest.getProtocolVersion ();
                                    xmlRequest.validate ();
        
                                    log.write ("class SocketResponder: validateResponse (200-3): XMLRequest start processing", 2);

                                    resp = xmlRequest.process ();
    
                                    synchronized (this)
                                    {
                                        SplashWindow.setClosed ();
                                        notify ();
                                    }
                                }
                                catch (SigClientException e) 
                                {
                                    log.write ("class SocketResponder: validateResponse (200-3): SigClientException:"+ e.getMessage (), 0);

                                    if (e.getErrorCode () ==  ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3))
                                    {
                                        bFlag = true;
                                    }
    
                                    if (SplashWindow != null)
                                    {
                                        synchronized (this)
                                        {
                                            SplashWindow.setClosed ();
                                            notify ();
                                        }
                                    }
    
                                    resp = responder.processError (e.getErrorCode (), e.getErrorDesc (), version);
                                    sDeliveryErrorDesc = e.getErrorDesc ();
                                }

                                //
                                // XMLResponse
                                //
                                if (sDeliveryURL != null)
                                {
                                    if (bFlag == false)
                                    {
                                        try
                                        {
                                            // The result goes to the same DataURL with the same
                                            // multipart choice, and sendXMLResponse calls back
                                            // into this method with that server's next answer, so
                                            // the exchange continues until the server ends it.
                                            sendXMLResponse (resp,p_out,mpfd,p_flag);
                                        }
                                        catch (IOException ex)
                                        {
                                            bFlag = true;
                                        }
                                    }
                                }

                                // As in handleHTTPRequest, the browser gets the result when there
                                // is no DataURL or delivery failed, unless it was already
                                // answered, in which case only a delivery failure is shown in a
                                // dialog.
                                if ((sDeliveryURL == null) || (bFlag == true))
                                {
                                    if (bRedirected == false)
                                    {
                                        checkTransform (resp, p_out);
                                    }
                                    else
                                    {
                                        if (bFlag == true)
                                        {
                                            JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_80")+ sDeliveryErrorDesc,
                                                                           rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                                }
                            }
                            break;
                        case 4: // urlencoded

                            //
                            // Analyse paramenter
                            //
                            try 
                            {
                                log.write ("class SocketResponder: validateResponse (200-4): analyse formular parameter", 2);

                                // A form-encoded answer is a new request: all request fields are
                                // reset as for a browser request, while bRedirected keeps its
                                // value.
                                mpfd = false;

                                sXMLRequest = null;
                                sRedirectURL = null;
                                sDeliveryURL = null;
                                sStylesheetURL = null;
                                w_felder = new Vector ();
                                w_header = new Vector ();
                                htFormFields = new Hashtable ();

                                int iFind;
                                // Parsed like processPostDataUrlEnc, but empty values are accepted
                                // and no error is raised for an empty XMLRequest.
                                StringTokenizer st = new StringTokenizer (sResponseData,"\r\n");
                                while (st.hasMoreElements ())
                                {
                                    String sPreviousOut = st.nextToken ("&").trim ();
                                    String sReturnOut = sPreviousOut.substring (sPreviousOut.indexOf ("=") + 1,sPreviousOut.length ());
                                    // The encoding is taken from each value, so a value carrying a
                                    // url-encoded XML declaration is decoded with its own
                                    // encoding, and other values with UTF-8.
                                    String p_sEncoding = getEncoding (sReturnOut);
                                    sReturnOut = URLDecoder.decode (sReturnOut,p_sEncoding);
                                    if (sPreviousOut.startsWith ("XMLRequest"))
                                    {
                                        sXMLRequest = sReturnOut.trim ();
                                    }
                                    if (sPreviousOut.startsWith ("RedirectURL"))
                                    {
                                        sRedirectURL = sReturnOut.trim ();
                                    }
                                    if (sPreviousOut.startsWith ("DataURL"))
                                    {
                                        sDeliveryURL = sReturnOut.trim ();
                                    }
                                    if (sPreviousOut.startsWith ("StylesheetURL"))
                                    {
                                        sStylesheetURL = sReturnOut.trim ();
                                    }

                                    iFind = 0;
                                    // The suffix rules match processPostDataUrlEnc, so fields
                                    // ending "_" and "__" from the server are forwarded to the
                                    // next DataURL.
                                    String sName = sPreviousOut.substring (0,sPreviousOut.indexOf ("="));
                                    htFormFields.put (sName,sReturnOut.trim ());
                                    if (sName.endsWith ("___"))
                                    {
                                        // nur in FormField-Hashtable
                                    }
                                    else
                                    if (sName.endsWith ("__"))
                                    {
                                        w_header.addElement (sName.trim ());
                                        w_header.addElement (sReturnOut.trim ());
                                    }
                                    else
                                    if (sName.endsWith ("_"))
                                    {
                                        w_felder.addElement ("&"+sName.trim ()+"=");
                                        try 
                                        {
                                            w_felder.addElement (URLEncoder.encode (sReturnOut.trim (),p_sEncoding));
                                        }
                                        catch (Exception ex)
                                        {
                                            log.write ("class SocketResponder: validateResponse (200-4): URLEncoding-Exception:" + ex.getMessage (), 0);
                                        }
                                    }
                                }
                                //
                                // RedirectURL
                                //
                                if (sRedirectURL != null)
                                {
                                    // The browser is redirected before the new DataURL is checked,
                                    // as for a browser request.
                                    redirectBrowser (p_out);
                                }
                                //
                                // DataURL: ev. zusätzlicher Stylesheet-Parameter
                                //
                                HTTPSContext cContext = valDeliveryURL (sDeliveryURL);

                                //
                                // Bearbeitung
                                //
                                SplashWindow = new Splash (this, responder.getParentWindow ());
                                Thread t = new Thread (SplashWindow);

                                log.write ("class SocketResponder: validateResponse (200-4): create XMLRequest", 2);

                                XMLRequest xmlRequest = XMLRequest.getInstance (sXMLRequest, SplashWindow, htFormFields);

                                // Context Source
                                xmlRequest.setHttpsContextSource (p_Context);

                                // A destination context exists only for an HTTPS DataURL; the
                                // source context comes from the server that sent this request.
                                if (cContext != null)
                                {
                                    xmlRequest.setHttpsContextDest (cContext);
                                }
                                responder.getParentWindow ().setToForeground ();
                                t.start ();

                                log.write ("class SocketResponder: validateResponse (200-4): XMLRequest start validation", 2);

                                //
                                // Version auslesen
                                //
                                version = xmlRequest.getProtocolVersion ();
                                xmlRequest.validate ();
    
                                log.write ("class SocketResponder: validateResponse (200-4): XMLRequest start processing", 2);

                                resp = xmlRequest.process ();

                                synchronized (this)
                                {
                                    SplashWindow.setClosed ();
                                    notify ();
                                }
                            }
                            catch (SigClientException e) 
                            {
                                log.write ("class SocketResponder: validateResponse (200-4): SigClientException:"+ e.getMessage (), 0);

                                if (e.getErrorCode () ==  ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3))
                                {
                                    bFlag = true;
                                }
    
                                if (SplashWindow != null)
                                {
                                    synchronized (this)
                                    {
                                        SplashWindow.setClosed ();
                                        notify ();
                                    }
                                }
                                resp = responder.processError (e.getErrorCode (), e.getErrorDesc (), version);
                                sDeliveryErrorDesc = e.getErrorDesc ();
                            }

                            //
                            // Respond
                            //
                            if (sDeliveryURL != null)
                            {
                                if (bFlag == false)
                                {
                                    try
                                    {
                                        // The answer to a form-encoded request is always posted
                                        // url-encoded.
                                        sendXMLResponse (resp,p_out,false,p_flag);
                                    }
                                    catch (IOException ex)
                                    {
                                        bFlag = true;
                                    }
                                }
                            }
                            if ((sDeliveryURL == null) || (bFlag == true))
                            {
                                if (bRedirected == false)
                                {
                                    checkTransform (resp, p_out);
                                }
                                else
                                {
                                    if (bFlag == true)
                                    {
                                        JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_80")+ sDeliveryErrorDesc,
                                                                       rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            }
                            break;

                        case 5: // multipart/form-data
                            try
                            {
                                log.write ("class SocketResponder: validateResponse (200-5): analyse formular parameter", 2);

                                // Multipart answer: marked so the follow-up post to the DataURL is
                                // multipart as well, then parsed as a new request.
                                mpfd = true;

                                //
                                // löschen der globalen Variable, da neuer Request
                                //
                                sXMLRequest = null;
                                sRedirectURL = null;
                                sDeliveryURL = null;
                                sStylesheetURL = null;
                                w_felder = new Vector ();
                                w_header = new Vector ();
                                htFormFields = new Hashtable ();

                                // The first line of the body is used as the boundary parameter.
                                // Example: a body starting "-----123456\r\n" gives
                                // "multipart/form-data; boundary=-----123456".
                                String sBoundary = sResponseData.substring (0,sResponseData.indexOf ("\r"));
                                String sReqContentType = "multipart/form-data; boundary="+sBoundary;
                                // The string is turned back into bytes with the encoding from its
                                // XML declaration, and the parser receives the same encoding.
                                byte[] bResponseBytes = sResponseData.getBytes (getEncoding (sResponseData));
                                inStr = new ByteArrayInputStream (bResponseBytes);
                                // max post 2 MByte
                                MultipartRequest.setEncoding (getEncoding (sResponseData));
                                mp = new MultipartRequest (null,sReqContentType,bResponseBytes.length,inStr,2097152);

                                log.write ("class SocketResponder: validateResponse (200-5): before processPostDataMultipart", 2);

                                // The same parser as for browser uploads fills the request fields,
                                // so the suffix rules and the check for an empty XMLRequest apply
                                // here too.
                                processPostDataMultipart (mp);
                                //
                                // RedirectURL
                                //
                                if (sRedirectURL != null)
                                {
                                    redirectBrowser (p_out);
                                }
                                //
                                // DataURL: ev. zusätzlicher Stylesheet-Parameter
                                //
                                HTTPSContext cContext = valDeliveryURL (sDeliveryURL);

                                //
                                // Bearbeitung
                                //
                                SplashWindow = new Splash (this, responder.getParentWindow ());
                                Thread t = new Thread (SplashWindow);

                                log.write ("class SocketResponder: validateResponse (200-5): create XMLRequest", 2);

                                XMLRequest xmlRequest = XMLRequest.getInstance (sXMLRequest, SplashWindow, htFormFields);

                                // Context Source
                                xmlRequest.setHttpsContextSource (p_Context);

                                if (cContext != null)
                                {
                                    xmlRequest.setHttpsContextDest (cContext);
                                }
                                responder.getParentWindow ().setToForeground ();
                                t.start ();

                                log.write ("class SocketResponder: validateResponse (200-5): XMLRequest start validation", 2);

                                //
                                // Version auslesen
                                //
                                version = xmlRequest.getProtocolVersion ();
                                xmlRequest.validate ();
    
                                log.write ("class SocketResponder: validateResponse (200-5): XMLRequest start processing", 2);

                                resp = xmlRequest.process ();

                                synchronized (this)
                                {
                                    SplashWindow.setClosed ();
                                    notify ();
                                }
                            }
                            catch (SigClientException e) 
                            {
                                if (e.getErrorCode () ==  ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3))
                                {
                                    bFlag = true;
                                }

                                log.write ("class SocketResponder: validateResponse (200-5): SigClientException:"+ e.getMessage (), 0);

                                if (SplashWindow != null)
                                {
                                    synchronized (this)
                                    {
                                        SplashWindow.setClosed ();
                                        notify ();
                                    }
                                }
                                resp = responder.processError (e.getErrorCode (), e.getErrorDesc (), version);
                                sDeliveryErrorDesc = e.getErrorDesc ();
                            }

                            //
                            // Respond
                            //
                            if (sDeliveryURL != null)
                            {
                                if (bFlag == false)
                                {
                                    try
                                    {
                                        // The answer to a multipart request is always posted as
                                        // multipart.
                                        sendXMLResponse (resp,p_out,true,p_flag);
                                    }
                                    catch (IOException ex)
                                    {
                                        bFlag = true;
                                    }
                                }
                            }
                            if ((sDeliveryURL == null) || (bFlag == true))
                            {
                                if (bRedirected == false)
                                {
                                    checkTransform (resp, p_out);
                                }
                                else
                                {
                                    if (bFlag == true)
                                    {
                                        JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_80")+ sDeliveryErrorDesc,
                                                                       rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            }
                            break;

                        // Any other content type on a 200, such as a PDF or an image, is forwarded
                        // to the browser with the server's headers.
                        default:
                            // Browserseite
                            log.write ("class SocketResponder: validateResponse (200): forwarding data", 2);

                            if (sRedirectURL != null)
                            {
                                JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_120"),rb.getString ("MsgBox_10"),JOptionPane.WARNING_MESSAGE);
                                break;
                            }
                            forwardRequest (p_sResponseData,p_out,p_headermap);
                            break;
                    }
                }
                break;

            // The server's redirect is forwarded with its Location header, so the browser follows
            // it itself; only an earlier RedirectURL blocks this.
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                // Browserseite
                log.write ("class SocketResponder: validateResponse (301,302,303): forwarding data", 2);

                if (sRedirectURL != null)
                {
                    JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_120"),rb.getString ("MsgBox_10"),JOptionPane.WARNING_MESSAGE);
                    break;
                }
                forwardRequest (p_sResponseData,p_out,p_headermap);
                break;

            case 307:
                //
                // HTTP-Code 307 (temporary redirect):
                // bei text/xml neuer XML-Request mit Location als neuer DataURL
                //
                switch (mcase)
                {
                    case 3: // text/xml
                        {
                            //
                            // Analyse XML-Request
                            //
                            try
                            {
                                log.write ("class SocketResponder: validateResponse (307-3): analyse XML-Request and new DataURL", 2);

                                SplashWindow = null;
                                sXMLRequest = new String (sResponseData.getBytes (),getEncoding (sResponseData));
                                // The request body comes from this answer, and the Location header
                                // becomes the DataURL for the result; RedirectURL is not evaluated
                                // in this case.
                                sDeliveryURL = sLocation;
    
                                //
                                // DataURL: ev. zusätzlicher Stylesheet-Parameter
                                //
                                HTTPSContext cContext = valDeliveryURL (sDeliveryURL);

                                //
                                // RedirectURL wird hier nicht ausgewertet
                                //
                                SplashWindow = new Splash (this, responder.getParentWindow ());
                                Thread t = new Thread (SplashWindow);

                                log.write ("class SocketResponder: validateResponse (307-3): create XMLRequest", 2);

                                // The source context is the answering server's chain;
                                // valDeliveryURL above has already probed the new DataURL and
                                // possibly built its destination context.
                                XMLRequest xmlRequest = XMLRequest.getInstance (sXMLRequest,SplashWindow);

                                // Context Source
                                xmlRequest.setHttpsContextSource (p_Context);

                                if (cContext != null)
                                {
                                    xmlRequest.setHttpsContextDest (cContext);
                                }
                                responder.getParentWindow ().setToForeground ();
                                t.start ();

                                log.write ("class SocketResponder: validateResponse (307-3): XMLRequest start validation", 2);

                                //
                                // Version auslesen
                                //
                                version = xmlRequest.getProtocolVersion ();
                                xmlRequest.validate ();
    
                                log.write ("class SocketResponder: validateResponse (307-3): XMLRequest start processing", 2);

                                resp = xmlRequest.process ();
    
                                synchronized (this)
                                {
                                    SplashWindow.setClosed ();
                                    notify ();
                                }
                            }
                            catch (SigClientException e) 
                            {
                                if (e.getErrorCode () == ErrorCodes.get_ERR_NET_HTTPDELIVERY_UNKNOWN (3))
                                {
                                    bFlag = true;
                                }

                                log.write ("class SocketResponder: validateResponse (307-3): SigClientException:"+ e.getMessage (), 0);

                                if (SplashWindow != null)
                                {
                                    synchronized (this)
                                    {
                                        SplashWindow.setClosed ();
                                        notify ();
                                    }
                                }
                                resp = responder.processError (e.getErrorCode (), e.getErrorDesc (), version);
                                sDeliveryErrorDesc = e.getErrorDesc ();
                            }

                            //
                            // XMLResponse
                            //
                            if (sDeliveryURL != null)
                            {
                                if (bFlag == false)
                                {
                                    try
                                    {
                                        // The result goes to the Location target with the
                                        // multipart choice unchanged.
                                        sendXMLResponse (resp,p_out,mpfd,p_flag);
                                    }
                                    catch (IOException ex)
                                    {
                                        bFlag = true;
                                    }
                                }
                            }
                            if ((sDeliveryURL == null) || (bFlag == true))
                            {
                                if (bRedirected == false)
                                {
                                    checkTransform (resp, p_out);
                                }
                                else
                                {
                                    if (bFlag == true)
                                    {
                                        JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_80")+ sDeliveryErrorDesc,
                                                                       rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            }
                        }
                        break;

                    // A 307 with any content type other than text/xml is forwarded to the browser
                    // like the other redirects.
                    default:
                        // Browserseite
                        log.write ("class SocketResponder: validateResponse (307): forwarding data", 2);

                        if (sRedirectURL != null)
                        {
                            JOptionPane.showMessageDialog (responder.getParentWindow (),rb.getString ("BKU_120"),rb.getString ("MsgBox_10"),JOptionPane.WARNING_MESSAGE);
                            break;
                        }
                        forwardRequest (p_sResponseData,p_out,p_headermap);
                        break;
                }
                break;

            // Any other status, e.g. 404 or 500, aborts the exchange: the browser gets an error
            // page, a dialog is shown, and the current socket is closed.
            default:
                log.write ("class SocketResponder: validateResponse: processing aborted", 0);
                log.write ("class SocketResponder: validateResponse: ResponseCode: "+ p_ResponseHeader[0]+" Content-type: "+sContentType, 0);

                resp = responder.processError (ErrorCodes.get_ERR_REQUEST_INVALID_REQUEST_CODE (version), rb.getString ("BKU_130"), version);
                //
                // return HTTP_response
                //
                checkTransform (resp, p_out);
                //
                JOptionPane.showMessageDialog (responder.getParentWindow (), rb.getString ("BKU_130"),
                                              rb.getString ("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                if (s != null)
                {
                    closeSocket (s);
                }
                
                break;
        }
    }

    /*************************************************************************
     *                                                                        *
     *  validateURL                                                           *
     *                                                                        *
     *************************************************************************/
    /** URL Überprüfung
     * 
     * @param p_URL URL 
     * @param p_SSL https = true, http =false
     * @param p_HTTPSContext https Data Object 
    */
    protected boolean validateURL (String p_URL, boolean p_SSL, HTTPSContext p_HTTPSContext)
    {
        boolean bValidURL = true;
        String sDeliveryURL = p_URL;
        HttpsURLConnection con = null;
        HttpURLConnection con1 = null;

        // A missing URL counts as valid, so callers need not test for null before probing.
        if (sDeliveryURL == null)
        {
            return true;
        }

        // es werden nur Protokoll, Server und Port verwendet
        try 
        {
            URL urlProtocolTest = new URL (sDeliveryURL);
            sDeliveryURL = urlProtocolTest.getProtocol ()+"://"+urlProtocolTest.getAuthority ()+"/";
         }
        catch (Exception ex)
        {
        }

        try
        {
            if (p_SSL)
            {
                // The IAIK handler is passed explicitly so the connection can take the SSL context
                // set below.
                URL url = new URL (null, sDeliveryURL, new iaik.protocol.https.Handler ());
                log.write ("class SocketResponder: validateURL: validate https-URL: "+url, 2);
                HttpsURLConnection.setFollowRedirects (false);
                con = (HttpsURLConnection) url.openConnection ();

                // Setup SSL
                SSLContext sslContext = new SSLClientContext ();
                sslContext.setAllowedProtocolVersions (769, 771); // TLS 1.0 bis TLS 1.2
                sslContext.setEnabledCipherSuites (new CipherSuite[] {CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_DH_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DH_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA});

                ChainVerifier defChainVerifier = sslContext.getChainVerifier ();
                MyChainVerifier chainVerifier = new MyChainVerifier ();
                chainVerifier.setDefaultVerifier (defChainVerifier);
                sslContext.setChainVerifier (chainVerifier);

                // Ausgabe auf console -> Fehlersuche
                sslContext.setDebugStream (System.out);

                // Setup connection
                con.setSSLContext (sslContext);
                con.setRequestProperty ("User-Agent",WebClient.SL_USER_AGENT);
                // HEAD requests only the headers, so the probe transfers no body.
                con.setRequestMethod ("HEAD");
                con.setInstanceFollowRedirects (false);
                if (!System.getProperty ("BDC_up_s").toString ().equals ("none"))
                {
                    con.setRequestProperty ("Https-Proxy-Authorization",System.getProperty ("BDC_up_s").toString ());
                }
                // getInputStream sends the request; an error status throws, which leads to the
                // catch below.
                InputStream in = con.getInputStream ();
                if (p_HTTPSContext != null)
                {
                    // On success the context receives the peer certificate chain and the reduced
                    // base URL, not the full DataURL.
                    p_HTTPSContext.setCertificateChain (con.getSSLSocket ().getPeerCertificateChain ());
                    p_HTTPSContext.setURL (sDeliveryURL);
                }

                if (in != null)
                {
                    in.close ();
                }
                in = null;
            }
            else
            {
                URL url1 = new URL (sDeliveryURL);
                log.write ("class SocketResponder: validateURL: validate http-URL: "+url1, 2);
                con1 = (HttpURLConnection)url1.openConnection ();
                con1.setRequestProperty ("User-Agent",WebClient.SL_USER_AGENT);
                con1.setRequestMethod ("HEAD");
                con1.setInstanceFollowRedirects (false);
                if (! System.getProperty ("BDC_up").toString ().equals ("none"))
                {
                    con1.setRequestProperty ("Proxy-Authorization",System.getProperty ("BDC_up").toString ());
                }
                con1.getInputStream ().close ();
            }
        }
        catch (Exception ex)
        {
            log.write ("class SocketResponder: validateURL: "+ex.getMessage (), 0);

            int iCode = 0;

            // After a failure only a 400 answer from the base URL leads to a second try; any other
            // status, or no connection at all, makes the URL invalid.
            if (p_SSL == true)
            {
                if (con != null)
                {
                    try
                    {
                        // Reading the status of the failed connection can itself throw, which the
                        // inner catch turns into an invalid URL.
                        iCode = con.getResponseCode ();
                        log.write ("class SocketResponder: responseCode: "+iCode, 0);
                        if (iCode == 400)
                        {
                            log.write ("class SocketResponder: versuche ACME-Spezialverarbeitung", 0);

                            // retry with the complete URL
                            URL url = new URL (null, p_URL, new iaik.protocol.https.Handler ());
                            log.write ("class SocketResponder: validateURL: validate https-URL: "+url, 2);
                            HttpsURLConnection.setFollowRedirects (false);
                            con = (HttpsURLConnection) url.openConnection ();

                            SSLContext sslContext = new SSLClientContext ();
                            sslContext.setAllowedProtocolVersions (769, 771); // TLS 1.0 bis TLS 1.2
                            sslContext.setEnabledCipherSuites (new CipherSuite[] {CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                                CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
                                CipherSuite.TLS_DH_DSS_WITH_AES_256_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_256_CBC_SHA,
                                CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                                CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                CipherSuite.TLS_DH_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA});

                            // Setup connection
                            con.setSSLContext (sslContext);
                            // The retry requests the full p_URL with GET; if it opens without
                            // error, bValidURL stays true.
                            con.setRequestMethod ("GET");
                            con.setInstanceFollowRedirects (false);
                            if (!System.getProperty ("BDC_up_s").toString ().equals ("none"))
                            {
                                con.setRequestProperty ("Https-Proxy-Authorization",System.getProperty ("BDC_up_s").toString ());
                            }
                            con.getInputStream ().close ();
                        }
                        else
                        {
                            bValidURL = false;
                        }
                    }
                    catch (Exception exc)
                    {
                        log.write ("class SocketResponder: validateURL: "+ exc.getMessage (), 0);
                        log.write ("class SocketResponder: ACME-Spezialverarbeitung gescheitert.", 0);

                        bValidURL = false;
                    }
                }
                else
                {
                    bValidURL = false;
                }
            }
            else
            {
                if (con1 != null)
                {
                    try
                    {
                        iCode = con1.getResponseCode ();
                        log.write ("class SocketResponder: responseCode: "+iCode, 0);

                        // The HTTP retry probes the full p_URL with HEAD; any failure of it makes
                        // the URL invalid.
                        if (iCode == 400)
                        {
                            log.write ("class SocketResponder: versuche ACME-Spezialverarbeitung", 0);

                            // retry with the complete URL
                            URL url1 = new URL (p_URL);
                            log.write ("class SocketResponder: validateURL: validate http-URL: "+url1, 2);
                            con1 = (HttpURLConnection)url1.openConnection ();
                            con1.setRequestMethod ("HEAD");
                            con1.setInstanceFollowRedirects (false);
                            if (! System.getProperty ("BDC_up").toString ().equals ("none"))
                            {
                                con1.setRequestProperty ("Proxy-Authorization",System.getProperty ("BDC_up").toString ());
                            }
                            con1.getInputStream ().close ();
                        }
                        else
                        {
                            bValidURL = false;
                        }
                    }
                    catch (Exception exc)
                    {
                        log.write ("class SocketResponder: validateURL: "+ exc.getMessage (), 0);
                        log.write ("class SocketResponder: ACME-Spezialverarbeitung gescheitert.", 0);

                        bValidURL = false;
                    }
                }
                else
                {
                    bValidURL = false;
                }
            }
        }

        // True unless a probe and any retry failed.
        return bValidURL;
    }
    
    /*************************************************************************
     *                                                                        *
     *  closeSocket                                                           *
     *                                                                        *
     *************************************************************************/
    /** schliesst das Socket nach einer kurzen Wartezeit
    */

    private void closeSocket (Socket p_s)
    {
        try
        {
            // sleep is Thread.sleep, which pauses the calling thread, here the listener, for 500
            // ms before the socket is closed; interruption and close errors are ignored.
            sleep (500);
            p_s.close ();
        }
        catch (Exception ex)
        {
        }
    }
}
