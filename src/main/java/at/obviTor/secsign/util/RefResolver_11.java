package at.obviTor.secsign.util;

import at.obviTor.exceptions.SigClientException;
import at.obviTor.secsign.request.DataObjectInfo_11;
import at.obviTor.secsign.request.DataObject_10;
import at.obviTor.secsign.request.SignatureInfo_11;
import at.obviTor.secsign.request.Supplement_10;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DataObjectContainer
 */

public class RefResolver_11 implements ExternalReferenceResolverInterface {
  
  /**
   * The base URI this document.
   */
  protected URI base_; // for extra javadoc info
  
  /**
   * Log
   */
  private Log log;
  
  /**
   * dataObject - content of xml
   */
  private DataObject_10[] pDataObject = null;
  private int iSize = 0;
  private DataObjectInfo_11[] dataObjectInfos;
  private DataObjectInfo_11 priorityDataObjectInfo;
  
  /**
   * Constructor without URI.
   * 
   * @exception iaik.ixsil.exceptions.URIException
   *              A malformed URI error.
   */
  public RefResolver_11() throws URIException {
    // create default base URI.
    base_ = new URI("http://base");
    log = Log.getInstance();
  }
  
  /**
   * Constructor
   * 
   * @param base
   *           The URI of this document.
   */
  public RefResolver_11(URI base) {
    log = Log.getInstance();
    base_ = base;
  }
  
  /**
   * Constructor to initialize this RefResolver object.
   * 
   * @param dois
   *           Objects with dataObject and supplements
   * @exception iaik.ixsil.exceptions.URIException
   */
  public RefResolver_11(DataObjectInfo_11[] dois) throws URIException {
    // create default base URI.
    base_ = new URI("http://base");
    
    log = Log.getInstance();
    log.write("class RefResolver_11: constructor-DataObjectInfo: start", 2);
    
    this.dataObjectInfos = dois;
    
    pDataObject = null;
    
    for (int i = 0; i < dois.length; i++) {
      DataObjectInfo_11 doi = dois[i];
      addDataObjectInfo(doi);
    }

    log.write("class RefResolver_11: constructor-DataObjectInfos: end", 2);
  }
  
  /**
   * Constructor
   * 
   * @param si
   */
  public RefResolver_11(SignatureInfo_11 si) throws URIException {
    // create default base URI.
    base_ = new URI("http://base");
    log = Log.getInstance();
    log.write("class RefResolver_11: constructor-SignatureInfo_11: start", 2);
    
    pDataObject = null;
    
    // supplements - write dataObject
    if (si.supplement != null) { // SignatureInfo_11
      for (int i = 0; i < si.supplement.length; i++) {
        DataObject_10 d = si.supplement[i].dataObject;
        
        // write dataObject_10
        DataObject_10[] tmp = null;
        if (pDataObject != null) {
          tmp = new DataObject_10[pDataObject.length];
          System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
        }
        pDataObject = new DataObject_10[iSize + 1];
        if (tmp != null) {
          System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
        }
        pDataObject[iSize] = d;
        iSize++;
      }
    }
    
    log.write("class RefResolver_11: constructor-SignatureInfo_11: end", 2);
  }

  /**
   * Constructor
   * 
   * @param ds
   */
  public RefResolver_11(Supplement_10[] ds) throws URIException {
    // create default base URI.
    base_ = new URI("http://base");
    log = Log.getInstance();
    log.write("class RefResolver_11: constructor-Supplements: start", 2);
    
    pDataObject = null;
    
    // supplements - write dataObject
    if (ds != null) {
      for (int i = 0; i < ds.length; i++) {
        DataObject_10 d = ds[i].dataObject;
        
        // write dataObject_10
        DataObject_10[] tmp = null;
        if (pDataObject != null) {
          tmp = new DataObject_10[pDataObject.length];
          System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
        }
        pDataObject = new DataObject_10[iSize + 1];
        if (tmp != null) {
          System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
        }
        pDataObject[iSize] = d;
        iSize++;
      }
    }
    
    log.write("class RefResolver_11: constructor-Supplements: end", 2);
  }
  
  public void clearPriorityDataObjectInfo() {
    priorityDataObjectInfo = null;
  }
  
  /**
   * get dataObject with empty uri
   * 
   * @return content of the dataObject, or null
   */
  public InputStream getDataWithEmptyURI() throws SigClientException {
    if (pDataObject != null) {
      for (int i = 0; i < pDataObject.length; i++) {
        if (pDataObject[i].getReference().length() <= 0) {
          if (pDataObject[i].hasContent()) {
            return new ByteArrayInputStream(pDataObject[i].getByteContent());
          }
        }
      }
    }
    return null;
  }

  /**
   * Resolves the uri and returns a stream connected to the described document
   * or resource.
   * 
   * @param _uri
   *           The URI of the resource to be accessed.
   * @return The Stream connected to that resource or null, if the resource is
   *          not available by this resolver.
   * @exception ExternalReferenceResolverException
   *              An ExternalReferenceResolverException wrapping the cause
   *              exception
   */
  public InputStream resolve(URI _uri) throws ExternalReferenceResolverException {
    log.write("class RefResolver_11: resolve: URI:" + _uri.toString(), 2);
    String sId = _uri.toString();
    
    try {
      // 1.check priority dataObjectInfo
      if (priorityDataObjectInfo != null) {
        
        // 1.1 DataObject
        DataObject_10 do1 = priorityDataObjectInfo.dataObject;
        if (do1.getReference().equals(sId)) {
          // 1.1.1
          if (do1.hasContent()) {
            return new ByteArrayInputStream(do1.getByteContent());
          } // end if

        } // end if
        
        // 1.2 Supplement_10
        Supplement_10[] supp = priorityDataObjectInfo.getSupplements();
        if (supp != null) {
          for (int i = 0; i < supp.length; i++) {
            DataObject_10 do2 = supp[i].dataObject;
            if (do2.getReference().equals(sId)) {
              // 1.2.1 DataObject_10 hascontent
              if (do2.hasContent()) {
                return new ByteArrayInputStream(do2.getByteContent());
              } // end if
            }
            
            // 1.2.2 recursion
            if ((do2.getReference().equals(sId)) && (isRecursionAllowed())) {
              do2.setRefResolver(this);
              return new ByteArrayInputStream(do2.getByteContent());
            } // end if
          } // end for
        } // end if
      } // end if
    } // end try
    catch (Exception e) {
      throw new ExternalReferenceResolverException("Could not resolve priority data object: " + sId, null, e);
    } // end catch

    try {
      // 2.dataObject, supplements
      for (int i = 0; pDataObject != null && i < pDataObject.length; i++) {
                
        // 2.1 DataObject_10 hascontent
        if (pDataObject[i].getReference().equals(sId)) {
          if (pDataObject[i].hasContent()) {
            return new ByteArrayInputStream(pDataObject[i].getByteContent());
          }
        } // end if
        
        // 2.2 recursion
        if ((pDataObject[i].getReference().equals(sId)) && (isRecursionAllowed())) {
          pDataObject[i].setRefResolver(this);
          return new ByteArrayInputStream(pDataObject[i].getByteContent());
        } // end if
      } // end for
    } // end try
    catch (Exception e) {
      throw new ExternalReferenceResolverException("Could not resolve data object: " + sId, null, e);
    }
    
    // 3. default resolver
    log.write("class RefResolver_11: resolve: default resolver:" + sId, 2);
    if (sId.length() > 0) {
      BDCExternalReferenceResolverImpl existingResolver = null;
      try {
        existingResolver = new BDCExternalReferenceResolverImpl(base_);
      } catch (Exception e) {
      }
      return existingResolver.resolve(_uri);
    } // end if
    
    return null;
  } // end method
  
  /**
   * Sets the base uri of this element.
   */
  public void setBaseURI(URI base) {
    base_ = base;
  }
  
  /**
   * set object with reference and content to dataObjectInfo array for accessing
   * 
   * @param formfields
   *           - reference - content (String oder BinaryData)
   */
  public void setFormFields(Hashtable formfields) {
    log.write("class RefResolver_11: setFormFields: start", 2);
    if (formfields == null) {
      return;
    }
    if (formfields.size() <= 0) {
      return;
    }
    
    DataObject_10[] tmp;
    tmp = null;
    if (pDataObject != null) {
      tmp = new DataObject_10[pDataObject.length];
      System.arraycopy(pDataObject, 0, tmp, 0, iSize);
    }
    pDataObject = new DataObject_10[iSize + formfields.size()];
    if (tmp != null) {
      System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
    }
    
    // durch Hashtable
    String reference = "";
    Object value = null;
    byte[] btContent = null;
    for (Enumeration e = formfields.keys(); e.hasMoreElements();) {
      reference = String.valueOf(e.nextElement());
      value = formfields.get(reference);
      btContent = null;
      if (value instanceof String) { // String
        btContent = ((String) formfields.get(reference)).getBytes();
      } else { // BinaryData
        btContent = ((BinaryData) formfields.get(reference)).getBytes();
      }
      DataObject_10 dod = null;
      try {
        dod = new DataObject_10(btContent);
        dod.setReference("formdata:" + reference);
        pDataObject[iSize] = dod;
        iSize++;
      } catch (Exception ex) {
      }
    } // end for
    
    log.write("class RefResolver_11: setFormFields: end", 2);
  }
  
  /**
   * Setter
   * 
   * @param priorityDOI
   *           DataObjectInfo_11
   */
  public void setPriorityDataObjectInfo(DataObjectInfo_11 priorityDOI) {
    priorityDataObjectInfo = priorityDOI;
  }
  
  /**
   * add a DataObjectInfo
   * 
   * @param doi
   *           DataObjectInfo
   */
  private void addDataObjectInfo(DataObjectInfo_11 doi) {
    DataObject_10 d = doi.dataObject; // dataObject
    
    // write dataObject_10 (1)
    DataObject_10[] tmp = null;
    if (pDataObject != null) {
      tmp = new DataObject_10[pDataObject.length];
      System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
    }
    pDataObject = new DataObject_10[iSize + 1];
    if (tmp != null) {
      System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
    }
    pDataObject[iSize] = d;
    iSize++;
    
    // supplements
    if (doi.supplement != null) {
      for (int i = 0; i < doi.supplement.length; i++) {
        d = doi.supplement[i].dataObject;
        
        // write dataObject_10 (*)
        DataObject_10[] tmp2 = null;
        if (pDataObject != null) {
          tmp2 = new DataObject_10[pDataObject.length];
          System.arraycopy(pDataObject, 0, tmp2, 0, pDataObject.length);
        }
        pDataObject = new DataObject_10[iSize + 1];
        if (tmp2 != null) {
          System.arraycopy(tmp2, 0, pDataObject, 0, tmp2.length);
        }
        pDataObject[iSize] = d;
        iSize++;
      } // end for
    } // end if
  }
  
  /**
   * check whether recursion is allowed. <BR>
   * - maximum: 2 resolve() steps
   * 
   * @return true when recursion is allowed, else: false
   */
  private boolean isRecursionAllowed() {
    log.write("class RefResolver_11: isRecursionAllowed: begin", 2);
    boolean result = true;
    
    // check
    int recursionCount = 0;
    StackTraceElement[] ste = (new Throwable()).getStackTrace();
    if (ste != null) {
      for (int i = 0; i < ste.length; i++) {
        if (ste[i].getMethodName().equals("resolve")) {
          recursionCount++;
        }
      }
    }
    if (recursionCount > 2) {
      result = false;
    }
    return result;
  }
  
} // end class
