/*
 * Answers an infobox read request for mandates, addressed as an associative array, after the user
 * confirms in a dialog. validate reads the request document and records which of ReadKeys,
 * ReadPairs or ReadValue applies, along with its search string. process shows the confirmation
 * dialog and calls createResponse, which loads the mandates, selects keys through getKeys
 * (wildcard match via wildcardSearch) or getExactKey, and serializes an InfoboxReadResponse.
 * validate must run before process, because createResponse depends on the read type and search
 * string that validate sets; with read type 0 no switch case matches and the response holds only
 * an empty AssocArrayData element.
 */
package at.obviTor.secsign.request;

import at.obviTor.card.access.Card;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.infobox.Mandates;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.GlobalContext;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Parser;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.InfoDialog;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.JUtil;

import iaik.ixsil.util.DOMUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SL_IRR_11_Mandates extends XMLRequest{
  public final static String SL_REQUEST = "SL_IRR_11_Mandates";
  private Card card = null;
  private String sInfoboxIdentifier = "";
  /**
   * Read-type codes stored in iReadType; the value 0 means none of the three elements was found in
   * the request.
   */
  private final int READ_KEYS = 1;
  private final int READ_PAIRS = 2;
  private final int READ_VALUE = 3;
  private Mandates mandates;
  /**
   * Reset to 0 at the start of validate, set there from the request, and read by createResponse to
   * choose the response layout.
   */
  private int iReadType = 0;
  /**
   * Holds the wildcard pattern for ReadKeys and ReadPairs, or the exact key for ReadValue.
   */
  private String sSearchString = "";
  private Log log = Log.getInstance();
  private Document request = null;
  /**
   * All mandate keys, filled by createResponse before getKeys or getExactKey read them.
   */
  private String[] sKeys;
  private Splash splashWindow = null;

  private ResourceBundle rb = null;

  /**
  * 
  * stores the request in a xml-dom-document
  * 
  * @param doc - request
  * 
  */
  public SL_IRR_11_Mandates(Document doc, Splash splashWindow) throws SigClientException {
    log.write("class SL_IRR_11_Mandates: constructor: start", 2);
    rb = LangRes.getInstance().getBundle();
    this.request = doc;
    this.splashWindow = splashWindow;
    log.write("class SL_IRR_11_Mandates: constructor: end", 2);
  }

  /**
   * Processes the request after the user has confirmed reading the mandates.
   * Creates the response document from the requested mandate data.
   * 
   * @return Response
   * @throws SigClientException
   */
  public Response process() throws SigClientException {
    log.write("class SL_IRR_11_Mandates: process: start", 2);
    try{
      // security check
      GlobalContext context = GlobalContext.getInstance();
      String sTitle = rb.getString("SLMsg_430");
      String sMsg = rb.getString("SLMsg_440");
      InfoDialog userinfo = new InfoDialog(context.getParentWindow(), sTitle, sMsg, 11);
      userinfo.show();
      
      // Polls every 10 ms until either button is pressed, keeping the dialog above other windows
      // while a native handle was found for its title (0 means none); exceptions inside the loop,
      // including an interrupted sleep, are ignored so the wait continues.
      int hwnd = 0;
      hwnd = JUtil.getHwnd(sTitle);
      while(userinfo.okPressed() == false && userinfo.cancelPressed() == false){
        try{
          if (hwnd != 0){
            JUtil.setWindowAlwaysOnTop(hwnd,true);
          }
          Thread.sleep(10);
        }catch(Exception e){};
      }          
      userinfo.dispose();
      // Cancel ends the request with a user-cancel error before any mandate is read.
      if(userinfo.cancelPressed() == true){
        // security exception
        throw new SigClientException(ErrorCodes.get_ERR_USER_COMMAND_CANCEL(this.getProtocolVersion()), "mandates read operation canceled by user", rb.getString("SLMsg_450"));
      }
      
      Response response = new Response();
      response.setResponse(createResponse());
      response.setMessage("");
      log.write("class SL_IRR_11_Mandates: process: end", 2);
      return response;
    }catch(SigClientException e){
      throw e;
    }catch(Exception e){
      log.write("class SL_IRR_11_Mandates: process: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "unexpected error:" + e.getMessage(),rb.getString("SLMsg_10") + e.getMessage());
    }
  }

  /**
   * validates this SL_IRR_11 request, if invalid -> it throws SigClientException
   * @throws SigClientException
   */
  public void validate() throws SigClientException{
    Element elem = null;
    
    iReadType = 0;
    
    log.write("class SL_IRR_11_Mandates: validate: start", 2);
    try{
      // read and check infoBoxIdentifier
      elem = XMLUtils.getElement("//","InfoboxIdentifier",this.request,this.getProtocolVersion() == 2 ? "sl10": "sl12");
      // If the InfoboxIdentifier element or its text is absent, this line throws and the general
      // catch at the end reports it with its own error code.
      sInfoboxIdentifier = elem.getFirstChild().getNodeValue();

      // The prefix is sl10 for protocol version 2 and sl12 otherwise; binary-file parameters are
      // rejected as an unknown infobox type, and a missing AssocArrayParameters element fails as
      // an unknown core error.
      if (XMLUtils.getElement("//", "BinaryFileParameters", this.request, this.getProtocolVersion() == 2 ? "sl10": "sl12") != null){
        // wrong Parameter Element -> this is a binary-File Parameter element, but not an assoc array
        log.write("class SL_IRR_11_Mandates: validate: wrong Parameter (BinaryFileParameter) found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_INFOBOX_TYPE(this.getProtocolVersion()), "an error occured during reading Certificates - BinaryFileParameter found.", rb.getString("SLMsg_120"));
      }else if (XMLUtils.getElement("//", "AssocArrayParameters", this.request, this.getProtocolVersion() == 2 ? "sl10": "sl12") == null){
        // wrong Parameter Element --> no Assoc Array Parameter found
        log.write("class SL_IRR_11_Mandates: validate: no AssocArrayParameter found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "an error occured during reading AssocArrayParameter-Element.", rb.getString("SLMsg_120"));
      }
        
      // The three lookups run in order and each match overwrites the previous one, so if several
      // are present ReadValue wins over ReadPairs, which wins over ReadKeys.
      elem = XMLUtils.getElement("///", "ReadKeys", this.request, this.getProtocolVersion() == 2 ? "sl10": "sl12");
      if(elem != null){
        iReadType = READ_KEYS;
        sSearchString = elem.getAttribute("SearchString");
      }
      
      elem = XMLUtils.getElement("///", "ReadPairs", this.request, this.getProtocolVersion() == 2 ? "sl10": "sl12");
      if(elem != null){
        iReadType = READ_PAIRS;
        sSearchString = elem.getAttribute("SearchString");
      }
      
      elem = XMLUtils.getElement("///", "ReadValue", this.request, this.getProtocolVersion() == 2 ? "sl10": "sl12");
      if(elem != null){
        iReadType = READ_VALUE;
        // ReadValue names one exact key in its Key attribute instead of a SearchString pattern.
        sSearchString = elem.getAttribute("Key");
      }
      if(iReadType == 0){
        // wrong Parameter Element found -> neither ReadKeys, ReadPairs or ReadValue Elements found
        log.write("class SL_IRR_11_Mandates: validate: no valid AssocArrayParameter found.", 0);
        throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "an error occured during reading AssocArrayParameters.", rb.getString("SLMsg_120"));
      }
    }catch(SigClientException e){
      throw e;
    }catch(Exception e){
      log.write("class SL_IRR_11_Mandates: validate: Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(this.getProtocolVersion()), "an error occured during reading the request parameters, error:" + e.getMessage(), rb.getString("SLMsg_120") + e.getMessage());
    }
  }


  /**
   * returns a Set with all keys, that match with the pattern <searchPath>. 
   * Keys and pattern are compared segment by segment ('/'-separated); a segment
   * of the pattern may contain one '*'. For example if searchpath is TrustListPath/*
   * all keys of the form TrustListPath/<name> will be returned.
   * @param keys Set with all possible keys
   * @param searchPath the wildcard-path
   * @return a Set with all keys fitting to the searchPath
   */
  public static Set wildcardSearch(Set keys, String searchPath){ 
      java.util.StringTokenizer st1, st2;
      Iterator it;
      Set returnList = new HashSet();
      // for all keys
      for(it = keys.iterator(); it.hasNext();){
        String actString = (String)it.next();
      // Tokenizing on '/' skips empty segments, so "/a/b" and "a//b" both split into a and b; a
      // key is compared only when its segment count equals the pattern's.
      st1 = new java.util.StringTokenizer(searchPath, "/");
        st2 = new java.util.StringTokenizer(actString, "/");
      String token1, token2;
      // tokens counter the same ?
      if(st1.countTokens() == st2.countTokens()){
        boolean foundInDir = true;
        while(st1.hasMoreTokens() && st2.hasMoreTokens()){
          token1 = st2.nextToken();
          token2 = st1.nextToken();
          // Only the first '*' in a pattern segment acts as a wildcard; any text after it,
          // including further '*' characters, must match the end of the key segment literally.
          int pos = token2.indexOf('*');
          if(pos == -1){
            // * not found
            if(token1.equals(token2) == false){
              foundInDir = false;
              break;
            }else{
              continue;
            }
          }else{
            // * found
            if(token1.length() >= token2.length() - 1 && token1.startsWith(token2.substring(0,pos)) && token1.endsWith(token2.substring(pos+1))){
              continue;
            }
            else{
              foundInDir = false;
              break;
            }
          }
        }
        if(foundInDir == true){
          // The result is a HashSet, so the order of matched keys is not defined.
          returnList.add(actString);
        }
      }
      }
      return(returnList);
  }
  
  /**
   * creates the response for the request, returns the created byte
   * @return the serialized response document
   */
  private byte[] createResponse() throws SigClientException{
    log.write("class SL_IRR_11_Mandates: createResponse: start", 2);
    Document doc = new org.apache.xerces.dom.DocumentImpl();
    String nsURI = this.getProtocolVersion() == 2 ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#": "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
    
    Element el0 = doc.createElementNS(nsURI, (this.getProtocolVersion() == 2 ? "sl10":"sl12")+":InfoboxReadResponse"); // root element
    // The explicit xmlns attribute makes the serializer write the namespace declaration on the
    // root element.
    Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+ (this.getProtocolVersion() == 2 ? "sl10":"sl12")); 
    attr.setNodeValue(nsURI);
    el0.setAttributeNode(attr);
    doc.appendChild(el0);
    
    // Child elements are built with createElement and carry the prefix only in their name, relying
    // on the root's xmlns declaration.
    Element subrequest = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":AssocArrayData");
    el0.appendChild(subrequest);
    try{
      // write requested data in response document
      mandates = new Mandates();
      // A new Mandates instance is created on each call, and its key list is stored in the field
      // for getKeys and getExactKey.
      sKeys = mandates.getKeys();
      
      switch(iReadType){ // through iReadType of request (Response sequence is based to Request sequence)
        case READ_KEYS: // ReadKey Element
          // all Key-Values of this infoBoxIdentifier are returned
          String[] sKeys = getKeys(sSearchString);
          // No matching key ends the request with an unknown-key error, so a ReadKeys response
          // never has an empty key list.
          if(sKeys.length > 0 ){
            for(int j = 0; j < sKeys.length; j++){
              // Reusing el0 does not touch the root element, which is already attached to the
              // document.
              el0 = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":Key");
              el0.appendChild(doc.createTextNode(sKeys[j]));
              subrequest.appendChild(el0);
            }
          }else{
            // unknown assoc array key
            log.write("class SL_IRR_11_Mandates: createResponse: mandate with specified key cannot be found, key:" + sSearchString, 0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(this.getProtocolVersion()), "mandate with specified key cannot be found, key:"+sSearchString, rb.getString("SLMsg_460"));
          }
          break;
        case READ_PAIRS: // ReadPairs Element
          // all Key-Value-Pairs of this infoBoxIdentifier are returned
          sKeys = getKeys(sSearchString);
          if(sKeys.length > 0 ){
            Element element = null, subElement;
            for(int j = 0; j < sKeys.length; j++){
              element = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":Pair");
              element.setAttribute("Key", sKeys[j]);
              subrequest.appendChild(element);
              subElement = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":XMLContent");
              element.appendChild(subElement);
              // The stored mandate bytes are decoded as UTF-8, parsed with the dummy entity
              // resolver, and the root is deep-imported because nodes of another document cannot
              // be appended directly.
              byte[] xmlData = (byte[])mandates.getMandate(sKeys[j]);
              Document docPair = new DocumentImpl();
              Parser parser1 = new Parser(false, null);
              parser1.setExternalResolver(new DummyEntityResolver());
              parser1.parse(new String(xmlData,"UTF-8"));
              docPair = parser1.getDocument(); 
              subElement.appendChild((Element) (doc.importNode(docPair.getDocumentElement() , true)));
            }
          }else{
            log.write("class SL_IRR_11_Mandates: createResponse: mandate with specified key cannot be found, key:" + sSearchString, 0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(this.getProtocolVersion()), "mandate with specified key cannot be found, key:"+sSearchString, rb.getString("SLMsg_470"));
          }
          break;
        case READ_VALUE: // ReadValue Element
          // one Element is returned, when key not found --> exception
          Element element = null, subElement;
          // ReadValue compares exactly with no wildcard, so a search string "*" matches only a key
          // that is literally "*".
          if(getExactKey(sSearchString) == true){
            element = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":Pair");
            element.setAttribute("Key", sSearchString);
            subrequest.appendChild(element);
            subElement = doc.createElement((this.getProtocolVersion() == 2 ? "sl10":"sl12")+":XMLContent");
            element.appendChild(subElement);
            byte[] xmlData = (byte[])mandates.getMandate(sSearchString);
            Document docPair = new DocumentImpl();
            Parser parser1 = new Parser(false, null);
            parser1.setExternalResolver(new DummyEntityResolver());
            parser1.parse(new String(xmlData,"UTF-8"));
            docPair = parser1.getDocument(); 
            subElement.appendChild((Element) (doc.importNode(docPair.getDocumentElement() , true)));
          }else{
            log.write("class SL_IRR_11_Mandates: createResponse: mandate with specified key cannot be found, key:" + sSearchString, 0);
            throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(this.getProtocolVersion()), "mandate with specified key cannot be found, key:"+sSearchString, rb.getString("SLMsg_470"));
          }
          break;
      }
    }catch(SigClientException e){
      throw e;
    }catch(Exception e){
      log.write("class SL_IRR_11_Mandates: createResponse: unexpected Exception:" + e.getMessage(), 0);
      throw new SigClientException(ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(this.getProtocolVersion()), "unexpected error:" + e.getMessage(),rb.getString("SLMsg_10") + e.getMessage());
    }
    
    // convert document to byte[]
    ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
    // Serialization exceptions are ignored, and the bytes written up to that point are returned,
    // possibly none.
    try{
      DOMUtilsImpl du = new DOMUtilsImpl();
      du.serializeDocument(doc, streamOut);
    }catch(Exception e){};
    return(streamOut.toByteArray());
  }
  
  /**
   * Linear scan using equals over the key field; requires createResponse to have filled sKeys
   * first.
   */
  private boolean getExactKey(String sSearchString){
    // returns true, when the searchstring is an exact key of the infobox 
    for(int i = 0; i < sKeys.length; i++){
      if(sKeys[i].equals(sSearchString)){
        return(true);
      }
    }
    return(false);
  }
  
  private String[] getKeys(String sSearchString) throws SigClientException{
    // returns the keys matching the wildcard search string
    String sKeys[] = null;
    try{
      // search for matching keys
      Set keys = new HashSet();
      for(int i = 0; i < this.sKeys.length ; i++)
        keys.add(this.sKeys[i]);
      Set sResultKeys = wildcardSearch(keys, sSearchString);
      
      sKeys = new String[sResultKeys.size()];
      Iterator i = sResultKeys.iterator();
      int j = 0;
      while(i.hasNext()){
        sKeys[j++] = (String)i.next();
      }
    }catch(Exception e){
      // Any failure during matching is reported as an unknown key.
      throw new SigClientException(ErrorCodes.get_ERR_REQUEST_UNKNOWN_ASSOCARRAY_KEY(this.getProtocolVersion()), "mandate with specified key cannot be found, key:"+sSearchString, rb.getString("SLMsg_470"));
    }
    return(sKeys);
  }
}
