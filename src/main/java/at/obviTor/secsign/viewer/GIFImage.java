package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.ValidationException;
import at.obviTor.util.Log;

import java.util.Vector;

/**
 * Implements specific validation and resolving for the GIF-Image-<img>-tag
 * specified in the xhtml-specification and packaged as &lt;img&gt;-tag in the obviTor:RealContent-element
 * as specified in the obviTor SignatureMark marksupport.
 * The mirrored class - JPEGImage.java - implements jpg/jpeg-specifics.
 * A an GIFImage object is created by the factory-method from the base-class ImgTag.java.
 * For general policies see the jdoc of the base class: ImgTag.java
 */

@SuppressWarnings("unchecked")
public class GIFImage extends ImgTag
{
		private Log log=Log.getInstance();


		// image-src-attr; exactly as specified in the <img> elem
		public GIFImage(String sImgSrcAttr) {
			// Only the source is kept; btImgData stays unset until resolve() in ImgTag fills it.
			super.sImgSource = sImgSrcAttr;
		}


		/* validate image according to specification
		@Pre: the image data must be available (see ImgTag.resolve())
		@Throws: throws ValidationException if validated negative
		*/
		public void validate() throws ValidationException {
			log.write("class GIFImage: validate: start",2);
			// All checks run in the GIFScanner constructor and the instance is not used
			// afterwards. A ValidationException from the constructor leaves validate() before the
			// end log.
			GIFScanner  gs = new GIFScanner(); // performs the validation - throws ValidationException due to policy
			log.write("class GIFImage: validate: end",2);
			return;
		}



/******************************************************************************/
/******************************************************************************/
/******************************************************************************/



		private class GIFScanner {


		// constants for block identifyers
		private static final int IMGSEP = 0x2C;
		/**
		 * These are block and extension labels in the GIF 89a layout. IMGSEP, EXTINT and TRAILR
		 * are read at ofs, and the extension labels are read at ofs+1.
		 */
		private static final int EXTINT = 0x21;
		private static final int TRAILR = 0x3B;
		private static final int PLNTXT = 0x01;
		private static final int APPLIC = 0xFF;
		private static final int COMENT = 0xFE;
		private static final int GRACON = 0xF9;
		private static final int NONE   = 0x00;

		// I am lazy, so all iterator variables will be global here
		protected int ofs = 0;
		private int imgSize = 0;
		/**
		 * This class never clears the flag, so every branch guarded by critical throws.
		 */
		private boolean critical = true; // ValidationExceptions will be thrown, if set
		private byte[] head     = new byte[6];
		private byte[] lsd      = new byte[7];
		private byte[] graCon;
		private byte[] globalPal;
		private int numOfFrames = 0;
		private Vector frames = new Vector();


		// here are placed the extensions
		private Vector allBlocks;
		private byte[] plaintxt;
		private byte[] comment;
		private byte[] applic;
		private Log log=Log.getInstance();


		/**
		* Constructor is central method for extracting all info in terms of gif necessary for
		* for at.obviTor.CommonLibrary.ImgTag.GIFImage to check and finally confirm a gif-image as
		* well defined and compatible according to the socalled OBVITOR-SPEC.
		* this validation includes checks for all Components of a gif image including extensions.
		* To change anything in this mechanism the specific Contructors are to be altered.
		*
		* For general infos on standards concerning this point of view read:
		* -GRAPHICS INTERCHANGE FORMAT(sm) Reference Manual - Version 89a
		* -http://www.w3.org/GraphicsInterchangeFormat.html
		*
		*/
		private GIFScanner() throws ValidationException {
	 		log.write("class GIFScanner: Konstruktor start.",2); //DEBUG
			// Reads btImgData from the enclosing ImgTag, which resolve() must have filled. A null
			// array throws NullPointerException here, before the try.
			imgSize = btImgData.length;
			// Any read past the end of btImgData, including data with no trailer, raises
			// ArrayIndexOutOfBoundsException, which becomes a ValidationException below.
			try {
			readHeader(); // set header and offset
			readLogicalScreenDescripor();

			int extType;
			int blockType;

			// Each case must leave ofs on the next block label; a wrong advance makes the next
			// byte be read as a label.
			while ((blockType = unsign(btImgData[ofs])) != TRAILR) {
				switch (blockType) {

					case EXTINT:
					//extract extensiontype to further switch
					extType = unsign(btImgData[ofs+1]);
					switch (extType) {

						case GRACON:
							// read graphics control extendet
							log.write("class GIFScanner: graphic Control Extension found!",2); //DEBUG
							readGraphicControlExtension(); // further checks are accomplished here
							break;

						case COMENT:
						log.write("class GIFScanner: Comment Extension found!",2); //DEBUG
							// logical behaviour: remove comments from gif
							ofs += 2;
							// ofs has skipped the introducer and label (2 bytes), so the
							// sub-blocks start here.
							comment = readDataBlock();
							//TODO remove comments from gif
							log.write("class GIFScanner: invalid comment extension found!",0);
							if (critical) {
								throw new ValidationException("GIF not save: invalid comment extension found!");
							}
							break;

						case PLNTXT:
							// logical behaviour: remove plaintext from gif
							log.write("class GIFScanner: invalid plaintext extension found!",2); //DEBUG
							// Skips the introducer, label, block size byte and 12-byte plain text
							// header: 2 + 1 + 12 = 15.
							ofs += 15;
							plaintxt = readDataBlock();
							//TODO remove plaintext from gif
							log.write("class GIFScanner: invalid plaintext extension found!",0);
							if (critical) {
								throw new ValidationException("GIF not save: invalid Plaintext extension found!");
							}
							break;

						case APPLIC:
							// logical behaviour: check if used for animation, if so reject
							// else nothing so maybe remove from gif
							log.write("class GIFScanner: Application Extension found!",2); //DEBUG

							// extract application identifyer
							// here are saved: 8 bytes from the block size on
							int extLength = unsign(btImgData[ofs+3]);
							// Copies 8 bytes starting at the block size byte.
							byte[] appDescr = new byte[8];
							for (int i = 0; i < 8; i++) {
								appDescr[i] = btImgData[ofs+3+i];
							}
							// Skips the introducer, label, block size byte and 11-byte identifier
							// and authentication code: 2 + 1 + 11 = 14.
							ofs += 14;
							byte[] temp = readDataBlock();
							//TODO remove application extension from gif
							log.write("class GIFScanner: invalid application extension found!",0);

							if (critical) {
								throw new ValidationException("GIF not save: invalid application extension found!");
							}
							break;

						default:
							// logical behaviour: if act is critical ->reject, else??
							//TODO: find out what an unidentifiable extension could be
							// perhaps a crypto-header???
							log.write("class GIFScanner: constructor: Unknown extension type: 0x"+Integer.toHexString(extType),0);

							if (critical) {
								throw new ValidationException("GIF not save: Unknown extension type: 0x"+Integer.toHexString(extType));
							}
							break;
					}
					break;

					case IMGSEP:
						// image separator found-> so a frame has started
						// an animation will be assumed if more than one frame is in image
						// so we count them and if necessary -> reject
						log.write("class GIFScanner: Frame found.",2); //DEBUG
						// A second image separator rejects the file, so only single-frame GIFs
						// pass.
						numOfFrames++;
						if ((numOfFrames > 1) & critical) {
							log.write("class GIFScannerer: Animated GIFs are not allowed!",0);
							if (critical) {
								throw new ValidationException("class GIFScanner: Animated GIFs are not allowed!");
							}
						}
						readImageDescriptor(); //creates object imgdesc and if available local pal
						break;

					default:
						log.write("class ImageValidator.GIFScanner: constructor: Unknown block type: 0x"+Integer.toHexString(blockType),0);
						// An unknown block label is rejected whatever critical holds.
						throw new ValidationException("GIF not save: Unknown block type: 0x"+Integer.toHexString(blockType));
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// ofs in this message is the position reached before the failing read.
				log.write("class GIFScanner: constructor: unexpected end of image data at offset "+ofs,0);
				throw new ValidationException("GIF not save: unexpected end of image data!");
			}

		}

/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Extracts all data blocks from current offset on to a vector, concatenates
		* them chronologically and hands back the result for specified purpose.
		* Is applied by specific extension vaildation methods if suited.
		*/
		private byte[] readDataBlock() {
			byte[] inData = null;
			int len = 0;
			Vector blocks = new Vector();
			// A sub-block of length 1 is the terminator (size byte 0); it is consumed but not
			// stored. Stored sub-blocks keep their size byte, so sub-blocks with 3 and 2 data
			// bytes give 4 + 3 = 7 bytes.
			while ((inData = readDataSubBlock()).length > 1) {
				len += inData.length;
				blocks.addElement(inData);
			}

			byte[] all = new byte[len];
			// This local shadows the scanner field ofs; only readDataSubBlock advances the field.
			int ofs = 0;
			for (int i = 0; i < blocks.size(); i++) {
				inData = (byte[])blocks.elementAt(i);
				System.arraycopy(inData, 0, all, ofs, inData.length);
				ofs += inData.length;
			}
			return all;
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Extracts exactly one data sub block (size byte included) from current index in image and returns it.
		* Simply reads the size information and copies the data bytes following it.
		* A block terminator (size 0) results in an array holding only the size byte.
		*/
		private byte[] readDataSubBlock() {
			// The size byte is 0..255, so a sub-block spans at most 256 bytes including its size
			// byte.
			int blockSize = unsign(btImgData[ofs]);
			byte[] dataSubBlock = new byte[blockSize + 1];
			for (int i = 0; i < blockSize + 1; i++) {
				dataSubBlock[i] = btImgData[ofs + i];
			}
			// Moves past the size byte and the data; for example, size 5 advances ofs by 6.
			ofs += blockSize + 1;
		return dataSubBlock;
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Reads the GraphicControlBlock (Block Label included) from current offset on.
		* Further transparency is checked here. Its allowed to be constant 0.
		* In addition the specification prescribes a different behaviour if so-called transparency field is set to 0.
		* The disposal method than should be set to any other value than 0. To be identifyable the method is modified if necessary.
		*
		* The graphic control extension is generated: Buffered Bytes are transported into it. If necessary (Transparency field is set 0)
		* its global byte array of the graphicsextension is manipulated. Also the offset is incremented here.
		* Throws ValidationException if Transparency check fails and critical flag is set to true.
		*/
		private void readGraphicControlExtension() throws ValidationException {
			// Eight bytes: introducer, label, block size, packed field, two delay bytes,
			// transparent color index and terminator.
			graCon = new byte[8];
			for (int i = 0; i < 8; i++) {
				graCon[i] = btImgData[i + ofs];
			}
			ofs += 8;
			// disposal method and transparency
			int tBit  = unsign(graCon[3]);
			// Only the exact value 0x10 passes. Any other packed value, including one with the
			// transparency flag (bit 0) set, is rejected while critical is set.
			if (tBit != 0x10) {
				log.write("class GIFScanner: Transparency not supported",2);
				// if critical then cancel
				if (critical) {
					throw new ValidationException("Transparency not supported");
				}
				// else modify fields for speciality
				log.write("Transparency bit will be set to 0, disposal method to 2.",2);
			}
			// Only the copy in graCon changes; btImgData keeps the original byte.
			graCon[3] = (byte)0x10; // modify due to specification
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Reads the Header of the GIF-Image (Line: 'GIF87a' or 'GIF89a')
		* from current offset and generates object head for further uses.
		* Offset variable gets set on the next block.
		* Throws ValidationException due to policy if no headerinfo could be found
		* to make sure its a gif-image at all
		*/
		private void readHeader() throws ValidationException {
			log.write("class GIFScanner: readHeader start.",2);
			// save the six headerbytes
			for (int i = 0; i < 6; i++) {
				// Reads from index 0 whatever ofs holds; fewer than 6 bytes ends in the catch in
				// the constructor.
				head[i] = btImgData[i];
			}
			// Decoded with the platform default charset; both accepted signatures are plain ASCII.
			String hde = new String(head);
			// logical behaviour
			if (!(hde.equals("GIF89a") | hde.equals("GIF87a"))) {
				log.write("class GIFScanner: Headerinfo does not match 'GIF89a' or 'GIF87a'; not a GIF-file!",2);
				throw new ValidationException("GIFScanner: Headerinfo does not match 'GIF89a' or 'GIF87a'; not a GIF-file!");
			}
			// Set absolutely, so readHeader must run before any other read.
			ofs = 6; // start offset for further searches
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Reads the ImageDescriptor (Block Label included) from current offset on.
		* Generates an object named imgdesc and an object named lPalBytes representing
		* the localpalette if one is to be found and prepares the offs for further searches.
		* Afterwards the image data is read and stored together with the descriptor,
		* the local palette and the pending graphic control extension as a frame.
		*/
		private void readImageDescriptor() {
			byte[] imgdesc = new byte[10];
			byte[] lPalBytes = new byte[0];
			log.write("class GIFScanner: readImageDescriptor...",2); //DEBUG

			int lPaletteSize = 0;

			// writing imgdesc to own object
			for (int i = 0; i < 10; i++) {
				// Ten bytes: separator, then left, top, width and height (two bytes each), then
				// the packed field at index 9.
				imgdesc[i] = btImgData[i+ofs];
			}

			// logical behaviour: for minaural twin-image-generation
			// recognize and if not perform changing => set correct values
			// first: check if paletteflag is set to 0
			byte gpalFlag = imgdesc[9];
			if ((gpalFlag & 0x80) > 0) {
				// flag is set->calculate correct paletteinfo

				// calculate palette information from last byte of descriptor
				int currentPaletteSizeInfo =  (imgdesc[9] & 0x07) + 1;
				int currentPaletteSize = 1 << currentPaletteSizeInfo;

				// make bytes readable for further use
				lPalBytes = new byte[3*currentPaletteSize];
				for (int i = 0; i < 3*currentPaletteSize; i++) {
					// The table follows the 10-byte descriptor, so it is read from ofs+10; ofs
					// moves past the table here and past the descriptor below.
					lPalBytes[i] = btImgData[i+ofs+10];
				}
				ofs += 3*currentPaletteSize;
			}
			else {
				// nothing needed to change
				// check for right value of interlace flag and correct
				// modify flagvalue to 0
				imgdesc[9] = (byte)((int)imgdesc[9] & 0xBF);
			}
			// After the descriptor and any local table come the LZW minimum code size byte and the
			// image data sub-blocks.
			ofs += 10; // increment offset

			// lzw minimum code size followed by the image data sub blocks
			byte lzwMinCodeSize = btImgData[ofs];
			ofs++;
			byte[] pixelData = readDataBlock();
			GIFFrame frame = new GIFFrame(lzwMinCodeSize, pixelData, imgdesc, lPalBytes, graCon);
			frames.add(frame);
			graCon = null; // the graphic control extension belongs to this frame only
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/


		/*
		* Reads Logicalscreendescriptor from current offset on into byte[] object lsd.
		* Takes care for the global colour table if flag is set.
		* Globalpal is created in case of existance.
		*/
		private void readLogicalScreenDescripor() {

		log.write("class GIFScanner: readLogicalScreenDescriptor...",2); //DEBUG
			int gpaletteSize = 0;
			for (int i = 0; i < 7; i++) {
				// Seven bytes: width and height (two bytes each), the packed field at index 4, the
				// background color index and the pixel aspect ratio.
				lsd[i] = btImgData[i+ofs];
			}

			// logical behaviour: for minaural twin-image-generation
			// recognize and if not perform changing => set correct values

			// first: check if paletteflag is set to 0
			byte gpalFlag = lsd[4];
			// With the flag set, the global table is sized like the local one: 0xF7 gives 2^8 =
			// 256 entries, or 768 bytes, read from ofs+7. Without the flag, only the copy in lsd
			// gets the flag set; btImgData is untouched and no table is read.
			if ((gpalFlag & 0x80) > 0) {
				// flag is set
				// logical behaviour: calculate correct size if necessany

				// first: make checksum
				int currentPaletteSizeInfo =  (lsd[4] & 0x07) + 1;
				int currentPaletteSize = 1 << currentPaletteSizeInfo;

				// second: save secific palette to one object
				globalPal = new byte[3*currentPaletteSize];
				for (int i = 0; i < 3*currentPaletteSize; i++) {
					globalPal[i] = btImgData[i+ofs+7];
				}
				ofs += 3*currentPaletteSize;
			}
			else {
				// nothing needed to change
				// check for right value of flag and correct
				lsd[4] = (byte)((int)lsd[4] | 0x80);
			}
			ofs += 7; // increment offset
		}


/******************************************************************************/
/******************************************************************************/
/******************************************************************************/

		/*
		* Signed byte to unsigned int
		*/
		private int unsign(int b) {
			// Bytes sign-extend when widened to int; the mask maps (byte)0xFF from -1 back to 255.
			return (b & 0xFF);
		}




/******************************************************************************/


		/*
		* subclass implementing the frame-objects if found
		*/
		private class GIFFrame {

			// -- class data -- //
			private byte[] imgdesc = new byte[10];
			private byte[] graCon  = null;
			private byte[] localPal;
			private byte   lzwMinCodeSize;
			private byte[] pixelData;

			// constructor
			private GIFFrame(byte lzwMinCodeSize, byte[] pixelData, byte[] imgdesc, byte[] localPal, byte[] graCon) {
				// Arrays are stored by reference, not copied.
				this.lzwMinCodeSize = lzwMinCodeSize;
				this.pixelData      = pixelData;
				this.imgdesc        = imgdesc;
				this.localPal 	    = localPal;
				this.graCon         = graCon;
			}
		}  // class Gifframe
	  } // class GifScanner
	} //eof GIFImage
