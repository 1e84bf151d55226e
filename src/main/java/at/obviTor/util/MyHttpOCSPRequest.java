package at.obviTor.util;

import iaik.asn1.CodingException;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class implements a simple OCSP client. It connects to a URL and
 * sends a POST request of type application/ocsp-request
 * and reads the binary reply. The reply can then be parsed
 * using the {@link iaik.x509.ocsp.OCSPResponse} class.
 *
 */
public class MyHttpOCSPRequest {

  /**
   * The URL address the requests are sent to.
   */
  private URL url;

  private String sResponseMessage;
  private OCSPResponse ocspResponse;

  /**
   * Constructs a HTTP OCSP request.
   *
   */
  public MyHttpOCSPRequest(URL url) {
    this.url = url;
  }

  /**
   * Connects to the URL, sends the given request and parses the
   * response into an OCSPResponse.
   * @param ocspRequest the OCSP request
   * @return the HTTP status code
   * @throws UnknownResponseException if the server returns an unknown
   *          OCSP response type
   * @throws IOException if a connection error occurs or the response
   *          has an invalid content type
   */
  public int postRequest(OCSPRequest ocspRequest)
      throws UnknownResponseException, IOException {
    // Cleared first so the getters never report results from an earlier call.
    sResponseMessage = null;
    ocspResponse = null;
    byte[] requestBytes;
    OutputStream request = null;
    InputStream response = null;
    try {
      requestBytes = ocspRequest.getEncoded();
    }
    catch (CodingException e) {
      // Wrapped so callers only need to handle IOException.
      throw new IOException("Request encoding error: " + e.getMessage());
    }
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("Content-Type", "application/ocsp-request");
    conn.setRequestProperty("Accept", "application/ocsp-response");
    conn.setRequestProperty("Content-Length",
        String.valueOf(requestBytes.length));
    // The BDC_up system property must be set; the value "none" means no Proxy-Authorization header
    // is sent.
    if (!System.getProperty("BDC_up").toString().equals("none"))
      conn.setRequestProperty("Proxy-Authorization", System.getProperty("BDC_up").toString());
    // Needed before getOutputStream so the encoded request can be sent as the POST body.
    conn.setDoOutput(true);
    int responseCode;
    try
    {
    request = conn.getOutputStream();
    BufferedOutputStream out = new BufferedOutputStream(request);
    out.write(requestBytes);
    out.flush();
    responseCode = conn.getResponseCode();
    sResponseMessage = conn.getResponseMessage();
		// Only a 2xx status is parsed; for any other code the status is returned and
		// getOCSPResponse gives null.
		if (responseCode/100 == 2) {
		  String contentType = conn.getContentType();
		  if (contentType == null || !contentType.equalsIgnoreCase("application/ocsp-response")) {
		    throw new IOException(
		        "Got response with invalid content type: " + contentType);
		  }
		  response = conn.getInputStream();
		  ocspResponse =
		      new OCSPResponse(new ASN1InputStream(new BufferedInputStream(response)));
		}
    }
    finally
    {
    	if ( response!=null ) {
    		// Close errors are ignored so they cannot hide an exception from the try block.
    		try { response.close(); } catch (IOException e) {}
    	}
    	if ( request!=null ) {
    		try { request.close(); } catch (IOException e) {}
    	}
    }
    return responseCode;
  }

  public String getResponseMessage ()
  {
    return sResponseMessage;
  }

  public OCSPResponse getOCSPResponse ()
  {
    return ocspResponse;
  }

}
