package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.UnknownImageFormatException;
import at.obviTor.exceptions.ValidationException;
import at.obviTor.secsign.util.RefResolver_11;
import at.obviTor.util.Log;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
*
* Base class for supported img-tags. 
* These tags structurally are designated 
* for transportation of images in general 
* as well as in the meaning and purpose for <SignatureMark> supporting elements. 
* Main role of this class and its specific implementations is 
* to fill the byte[] to resolve http://.../*.gif/jpg/*.*.
* Factory method creates appropriate class object of listed and further registred image entities.
* It is used to perform content search and substitution algorithm.
* In addition objects of this class families are able to validate themselves (validate())
* If any problem occurs - no http-accessable resolver is set or image extraction fails - exceptions is thrown.
* 
*
*/
public abstract class ImgTag
{

	
	/** content-data of image that will be placed to class-object with subclass-specific steering */
	protected byte[] btImgData;
	
	
	/** original content of attr. "src" in tag */
	protected String sImgSource;

	
	/** resolves from network if external address is given;
	* set via setResolver and shared by all class-instances */
	protected static RefResolver_11 supplementResolver;
	private Log log=Log.getInstance();
	
	/**
	 * 
	 * @return extracted image-object
	 */
	
	public byte[] getImage() {
		// Null until resolve() has run; returns the internal array itself.
		return btImgData;
	}
	
	/**
	 * 
	 * @return size of the image data in bytes.
	 */
	
	public int getImageSize() {
		// Throws NullPointerException until resolve() has filled btImgData.
		return btImgData.length;
	}	

	/**
	 * 
	 * @return src-attribute as specified in <code>&lt;img&gt;</code>-tag
	 */
	
	public String getImgSource() {
		return sImgSource;
	}
	
	/**
	 * this factory-method returns an certain class-object corresponding 
	 * to the given picture format.
	 * The given \param must be the content of the src-attr. of the tag i.e. the URI
	 * to the real and decoded content of the embedded base64-code that is part of the tag.
	 * Design decision used to an algorithm that domain the search for the extension, 
	 * because to decode the base64-part now is not regarded to preserve the encapsulation
	 * and modularisation integrity.
	 *
	 * @param format    content of attribute <code>src</code> in <code>&lt;img&gt;</code>-tag as is;
	 *		   stands here as a meaningful strict URI!
	 * @throws UnknownImageFormatException if the format is neither gif nor jpg
	 */
	  
	public static ImgTag getInstance(String format) throws UnknownImageFormatException{
  		// A case-sensitive substring test: ".gif" anywhere after index 0 matches, so "a.gif.jpg"
  		// becomes a GIF and ".GIF" is rejected. A null format throws NullPointerException.
  		if (format.indexOf(".gif")>0) {
			return new GIFImage(format);
		}
		else if (format.indexOf(".jpg")>0) {
			return new JPEGImage(format);
		}
		else {
			throw new UnknownImageFormatException
			(
					"error creating image-object, unknown image-format:"+format);
		}
	}
	

	/** static method used to make up a common object for network resolving in the supported
	* classes subclassing ImgTag. */
	
	public static void setResolver(RefResolver_11 resolver) {
		// The field is static, so the resolver set last applies to every instance, including ones
		// already created.
		supplementResolver = resolver;
	}

	
	/** this method takes care that the object-creator always has to definitely know how to validate
	a created-object. This is actually enforced by declaring this abstract.
	specific implemantation may take care for other aspects in more detail for the moment. */

	public abstract void validate() throws ExternalReferenceResolverException,ValidationException;
	
	// internal helper methods
	
		/**
	 	* resolves from network if necessary
	 	* and substitutes or - in case of external access - writes
	 	* within generated object instance the raw data of content.
	 	*/
	
	protected void resolve() throws ExternalReferenceResolverException {
		try {
			log.write("class ImgTag: resolve: start",2);
			// A null supplementResolver raises NullPointerException here, which the generic catch
			// wraps.
			btImgData = Utils.readFromInputStream(
			supplementResolver.resolve(new URI(sImgSource)));
			log.write("class ImgTag: resolve: end",2);
		}
		catch (ExternalReferenceResolverException resolverException) {
			// Rethrown unchanged, so the caller sees the resolver's own message.
			log.write("class ImgTag: resolve: ExternalReferenceResolverException:"+resolverException.getMessage(),0);
			throw resolverException;
		} 
		catch (Exception exception) {
			// Any other failure, such as a malformed URI or a read error, becomes an
			// ExternalReferenceResolverException naming the source.
			log.write("class ImgTag: resolve: Exception:"+exception.getMessage(),0);
			throw new ExternalReferenceResolverException(
				"class ImgTag: resolve: unexpected error resolving image:"+sImgSource+
				",error:"+exception.getMessage());
		}
	}	
}
