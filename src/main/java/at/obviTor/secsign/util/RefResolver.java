package at.obviTor.secsign.util;

import at.obviTor.secsign.request.DataObject;
import at.obviTor.secsign.request.DataObjectInfo;
import at.obviTor.secsign.request.DataObjectInfos;
import at.obviTor.secsign.request.DataObjects;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.Log;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RefResolver implements ExternalReferenceResolverInterface {

    /**
     * The base URI this document.
     */
    protected URI base_; // for extra javadoc info

    /**
     * for logging
     */
    private Log log;

    /**
     * dataobject: content of xml
     */
    private DataObject[] pDataObject;
	private DataObjectInfos dataObjectInfos;
    private DataObjects dataObjects;

    /**
     * Constructor without URI.
     * 
     * @exception iaik.ixsil.exceptions.URIException
     *                A malformed URI error.
     */
    public RefResolver() throws URIException {
	// create default base URI.
	base_ = new URI("http://base");
	log = Log.getInstance();
    }

    /**
     * Constructor to initialize this RefResolver object.
     * 
     * @param base
     *            The URI of this document.
     */
    public RefResolver(URI base) {
	log = Log.getInstance();
	base_ = base;
    }

    /**
     * Constructor to initialize this RefResolver object.
     * 
     * @param dis
     *            Object with dataObject and supplements
     */
	public RefResolver(DataObjectInfos dis) throws URIException {
		// create default base URI.
		base_ = new URI("http://base");

	log = Log.getInstance();
	log.write("class RefResolver: constructor-DataObjectInfos: start", 2);
	// DataObjectInfos
	dataObjectInfos = dis;

		// DataObjectInfo
		DataObjectInfo di;
		DataObject d;
	pDataObject = null;
	int iSize = 0;
		DataObject[] tmp;
		di = dis.dataObjectInfo;
		d = di.dataObject; // dataObject
		// write dataObject
		tmp = null;
		if (pDataObject != null) {
			tmp = new DataObject[pDataObject.length];
			System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
		}
		pDataObject = new DataObject[iSize + 1];
		if (tmp != null) {
			System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
		}
		pDataObject[iSize] = d;
		iSize++;

		if (di.supplement != null) { // check supplements
			for (int jj = 0; jj < di.supplement.length; jj++) {
				d = di.supplement[jj].dataObject;

				// write dataObject
				tmp = null;
				if (pDataObject != null) {
					tmp = new DataObject[pDataObject.length];
					System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
				}
				pDataObject = new DataObject[iSize + 1];
				if (tmp != null) {
					System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
				}
				pDataObject[iSize] = d;
				iSize++;
			} // for
		} // supplements
		log.write("class RefResolver: constructor-DataObjectInfos: end", 2);
    }

	public RefResolver(DataObjects dataObjects) throws URIException {
		// create default base URI.
		base_ = new URI("http://base");
	log = Log.getInstance();
		// bei null -> gleich weg
		if (dataObjects == null) {
			return;
		}

		log.write("class RefResolver: constructor-DataObjects: start", 2);

		// DataObjects
		this.dataObjects = dataObjects;

		// DataObject
		DataObject[] tmp;
		DataObject d;
		pDataObject = null;
		int iSize = 0;
		for (int ii = 0; ii < dataObjects.dataObject.length; ii++) {

			d = dataObjects.dataObject[ii];

			// write dataObject
			tmp = null;
			if (pDataObject != null) {
				tmp = new DataObject[pDataObject.length];
				System.arraycopy(pDataObject, 0, tmp, 0, pDataObject.length);
			}
			pDataObject = new DataObject[iSize + 1];
			if (tmp != null) {
				System.arraycopy(tmp, 0, pDataObject, 0, tmp.length);
			}
			pDataObject[iSize] = d;
			iSize++;
		}
		log.write("class RefResolver: constructor-DataObjects: end", 2);
	}

    /**
     * Resolves the uri and returns a stream connected to the described document
     * or resource.
     * 
     * @param _uri
     *            The URI of the resource to be accessed.
     * @return The Stream connected to that resource or null, if the resource is
     *         not available by this resolver.
     * @exception ExternalReferenceResolverException
     *                An ExternalReferenceResolverException wrapping the cause
     *                exception
     */
    public InputStream resolve(URI _uri) throws ExternalReferenceResolverException {
		log.write("class RefResolver: resolve: URI:" + _uri.toString(), 2);
	String sId = _uri.toString();
		try {
			// dataObject
			for (int ii = 0; ii < pDataObject.length; ii++) {
				if (pDataObject[ii].getReference().equals(sId)) {
					if (pDataObject[ii].hasContent()) {
						return new ByteArrayInputStream(pDataObject[ii].getByteContent());
					}
				}
			}
		} catch (Exception e) {
		}

		// default resolver
		log.write("class RefResolver: resolve: default resolver:" + sId, 2);
		if (sId.length() > 0) {
			BDCExternalReferenceResolverImpl existingResolver = null;
			try {
				existingResolver = new BDCExternalReferenceResolverImpl(new URI("http://base"));
			} catch (Exception e) {
				}
			return existingResolver.resolve(_uri);
		}
		return null;
    }

    /**
     * Sets the base uri of this element.
     */
    public void setBaseURI(URI base) {
	base_ = base;
    }
}
