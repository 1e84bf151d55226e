/*
 * Routes a CMS signature request to one of two concrete handlers. The constructor reads the
 * DataObject, creates SL_CCSR_11_PDF when its mime type is application/pdf in any case and
 * SL_CCSR_11_CMS otherwise, then sets the request type on the handler. validate and process only
 * forward to that handler, so the constructor must have succeeded first.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dispatches a CreateCMSSignatureRequest to a PDF or a CMS request,
 * depending on the mime type of the data object.
 */
public class SL_CCSR_11 extends XMLRequest
{
	public static final String SL_REQUEST = "SL_CCSR_11";

	private XMLRequest activeXMLRequest = null;
	private Document request = null;
	private Log log = Log.getInstance();
	private Splash splashWindow = null;
	private ResourceBundle rb;

	/**
	 * constructor
	 * @param request XML request
	 * @param splashWindow status window instance
	 * @param p_nReqType request type
	 */
	public SL_CCSR_11(Document request, Splash splashWindow, int p_nReqType)
			throws SigClientException
	{
		log.write("class SL_CCSR_11: constructor:", 2);

		rb = LangRes.getInstance().getBundle();

		this.request = request;
		this.splashWindow = splashWindow;

		try
		{
			/*
			 * read the request type (<CreateCMSSignatureRequest> tag)
			 */
			log.write("class SL_CCSR_11: validate: read CreateCMSSignatureRequest", 2);

			// Request type 2 looks names up under the sl10 prefix and every other type under sl12;
			// the DataObject lookup below uses the same rule.
			XMLUtils.getElement("/",
					"CreateCMSSignatureRequest",
					request,
					(p_nReqType == 2 ? "sl10" : "sl12")
				);

			/*
		 	 * construct new instances of Data-Classes
		 	*/
			log.write("class SL_CCSR_11: validate: read DataObject", 2);
			Element elemDO = XMLUtils.getElement("//",
												"DataObject",
												request,
												(p_nReqType == 2 ? "sl10" : "sl12")
												);
		
    DataObject_CCSR_11 dataObject_CCSR = new DataObject_CCSR_11(elemDO, p_nReqType);

		log.write("class SL_CCSR_11: validate: read MetaInfo", 2);
			if (dataObject_CCSR.metaInfo.getMimeType().equalsIgnoreCase("application/pdf"))
			{
				log.write("class SL_CCSR_11: constructor: create SL_CCSR_11_PDF", 2);
                // The handler gets the whole request document, not the parsed DataObject, plus the
                // same status window.
                activeXMLRequest = new SL_CCSR_11_PDF(this.request, this.splashWindow);
                activeXMLRequest.setRequestType(p_nReqType);
			}
			else
			{
				log.write("class SL_CCSR_11: constructor: create SL_CCSR_11_CMS", 2);
                activeXMLRequest = new SL_CCSR_11_CMS(this.request, this.splashWindow);
                activeXMLRequest.setRequestType(p_nReqType);
			}    
    }
		catch (SigClientException ex)
		{
			// SigClientException passes through unchanged, so its error code survives; any other
			// failure is wrapped with the unknown-error code for this request type and a message
			// text taken from the language bundle.
			throw ex;
		}
		catch (Exception e)
		{
			log.write("class SL_CCSR_11: validate: Exception:" + e.getMessage(), 0);
			throw new SigClientException(
				ErrorCodes.get_ERR_CORE_UNKNOWN_ERROR(p_nReqType),
				"an error occured during reading the request parameters, error:" + e.getMessage(),
				rb.getString("SLMsg_120") + e.getMessage());
		}
	}

	@Override
	public void validate() throws SigClientException
	{
		// HTTPS contexts set on this dispatcher are copied to the handler before its validation,
		// since the handler is a separate object that never received them.
		activeXMLRequest.setHttpsContextSource(getHttpsContextSource());
		activeXMLRequest.setHttpsContextDest(getHttpsContextDest());
		activeXMLRequest.validate();
	}

	@Override
	public Response process() throws SigClientException
	{
		return activeXMLRequest.process();
	}
}
