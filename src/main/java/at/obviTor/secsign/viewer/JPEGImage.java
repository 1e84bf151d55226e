/*
 * Checks that an image's raw bytes form a JPEG built only from a small set of allowed segments.
 * validate creates a JPEGScanner, which walks the inherited byte array btImgData from offset 0,
 * one marker at a time, until it reaches the first EOI marker. Each step builds a JPEGMarker that
 * reads the type byte, works out where the next marker starts, copies the segment bytes, and bumps
 * the scanner's shared counters. After the walk, the scanner requires exactly one SOF, EOI, SOI,
 * SOS and APP0. Any rejected marker, count or out-of-range read ends validation with a
 * ValidationException.
 */
package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.ValidationException;
import at.obviTor.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The class <code>JPEGImage</code> is there to validate JPEG images.
 */
public class JPEGImage extends ImgTag {

	/**
	 * Shared logger; level 2 is used for tracing and level 0 for rejection reasons.
	 */
	private Log log = Log.getInstance();
		
	/**
	* Constructor for the class <code>JPEGImage</code>
	* 
	* @param sImgSource the source image data
	*/
	public JPEGImage(String sImgSource) {
		// The constructor itself only stores the source string; no bytes are examined until
		// validate runs.
		super();
		this.sImgSource = sImgSource;
	}
	
	/**
	* This inherited method validates the JPEG image by scanning all of its markers
	*
	* @throws <code>ValidationException</code>
	*/
	@Override
	public void validate() throws ValidationException {
		log.write("class JPEGImage: validate: start", 2);
		
		log.write("class JPEGImage: validate: end", 2);
		
		// All scanning happens inside the JPEGScanner constructor, so the instance is discarded
		// and any ValidationException it throws propagates straight to the caller of validate.
		new JPEGScanner();
	}
	
	/**
	* Final class to parse and validate a single image.
	*/
	private final class JPEGScanner  {

		//Special markers
		private static final int SKIP1 = 0xff;
		/**
		 * SKIP1 and SKIP2 are not real segments; the switch advances one byte for them instead of
		 * two, so fill bytes and stuffed zero bytes are stepped over.
		 */
		private static final int SKIP2 = 0x00;

		//APPn application segments
		private static final int APP0 = 0xe0;
		/**
		 * APP1 through APP15 are each rejected by the switch when critical is set; APP0 is the
		 * only application segment that can pass, and only as a thumbnail-free JFIF header.
		 */
		private static final int APP1 = 0xe1;
		private static final int APP2 = 0xe2;
		private static final int APP3 = 0xe3;
		private static final int APP4 = 0xe4;
		private static final int APP5 = 0xe5;
		private static final int APP6 = 0xe6;
		private static final int APP7 = 0xe7;
		private static final int APP8 = 0xe8;
		private static final int APP9 = 0xe9;
		private static final int APP10 = 0xea;
		private static final int APP11 = 0xeb;
		private static final int APP12 = 0xec;
		private static final int APP13 = 0xed;
		private static final int APP14 = 0xee;
		private static final int APP15 = 0xef;

		//Start of frame markers
		private static final int SOF0 = 0xc0;
		/**
		 * All thirteen SOF variants get identical handling: they are counted together, their
		 * component count is checked, and they are read as length-prefixed segments.
		 */
		private static final int SOF1 = 0xc1;
		private static final int SOF2 = 0xc2;
		private static final int SOF3 = 0xc3;
		private static final int SOF5 = 0xc5;
		private static final int SOF6 = 0xc6;
		private static final int SOF7 = 0xc7;
		private static final int SOF9 = 0xc9;
		private static final int SOF10 = 0xca;
		private static final int SOF11 = 0xcb;
		private static final int SOF13 = 0xcd;
		private static final int SOF14 = 0xce;
		private static final int SOF15 = 0xcf;

		private static final int COM = 0xfe; //Comment

		private static final int DHT = 0xc4; //Define Huffmann table

		/**
		 * 0xC8 sits between SOF7 and SOF9 but is not a frame type; it is rejected like JPG0 to
		 * JPG13.
		 */
		private static final int JPG = 0xc8;

		private static final int DAC = 0xcc; //Define Arithmetic table

		/**
		 * Every value from 0xF0 to 0xFD is rejected, even though its length field is read first to
		 * set the next offset.
		 */
		private static final int JPG0 = 0xf0;
		private static final int JPG1 = 0xf1;
		private static final int JPG2 = 0xf2;
		private static final int JPG3 = 0xf3;
		private static final int JPG4 = 0xf4;
		private static final int JPG5 = 0xf5;
		private static final int JPG6 = 0xf6;
		private static final int JPG7 = 0xf7;
		private static final int JPG8 = 0xf8;
		private static final int JPG9 = 0xf9;
		private static final int JPG10 = 0xfa;
		private static final int JPG11 = 0xfb;
		private static final int JPG12 = 0xfc;
		private static final int JPG13 = 0xfd;

		//Restart markers
		private static final int RST0 = 0xd0;
		/**
		 * Restart markers are treated as bare two-byte markers with no length field.
		 */
		private static final int RST1 = 0xd1;
		private static final int RST2 = 0xd2;
		private static final int RST3 = 0xd3;
		private static final int RST4 = 0xd4;
		private static final int RST5 = 0xd5;
		private static final int RST6 = 0xd6;
		private static final int RST7 = 0xd7;

		//Frame markers
		private static final int SOI = 0xd8;
		private static final int EOI = 0xd9;
		/**
		 * TEM is the only marker constant below 0xC0; it also has no length field and is rejected.
		 */
		private static final int TEM = 0x01;

		/**
		 * SOS gets special handling because entropy-coded scan data follows its header and has no
		 * length field.
		 */
		private static final int SOS = 0xda;

		//Misc
		private static final int DQT = 0xdb; //Quantization table

		/**
		 * DNL, DRI and DHP are accepted as ordinary length-prefixed segments.
		 */
		private static final int DNL = 0xdc; //Define number of Lines

		private static final int DRI = 0xdd; //Define Restart Interval

		private static final int DHP = 0xde; //Define Hierarchical progression

		/**
		 * EXP has no case in the switch, so it reaches the default branch and is rejected as an
		 * unsupported marker.
		 */
		private static final int EXP = 0xdf; //Expand reference component
		
		//Begin private members
		/**
		* Whether validation errors are thrown as exceptions
		*/
		private boolean critical = true;
		
		/**
		* Number of markers in the image
		*/
		private int numOfMArkers = 0;
		
		/**
		* All markers in the image
		*/
		private Vector allMarkers = new Vector();
		
		/**
		* Logging stuff
		*/
		private Log log = Log.getInstance();
		
		/**
		* Offset of the marker currently being read
		*/
		private int ofs;
		//End private members
		
		//Begin protected members
		protected int countSOF = 0;
		/**
		 * These counters are incremented by the JPEGMarker constructor while the loop runs and are
		 * only compared against 1 after the loop ends.
		 */
		protected int countSOI = 0;
		protected int countEOI = 0;
		protected int countSOS = 0;
		protected int countAPP0 = 0;
		//End protected members
		
		
		//Begin private member functions
		/**
		* Scans the given JPEG image and validates it at the same time
		*
		* @throws <code>ValidationException</code>
		*/
		private JPEGScanner() throws ValidationException {
			// Scanning always starts at byte 0, and ofs is also read by getFieldIdentifier, so it
			// has to hold the current marker's start before each JPEGMarker is built.
			ofs = 0;
			
			//Read markers one by one
			JPEGMarker tmpMarker;
			
			// A do-while is used so the first marker is parsed before any type is known; the loop
			// stops at the first EOI and never looks past it.
			do {
				// This counts every attempted marker, including one whose parsing throws.
				numOfMArkers++;
				try {
					// Any read beyond the end of btImgData raises ArrayIndexOutOfBoundsException:
					// the type byte, a length field, a segment copy or the SOS search for FF D9.
					// Each of these becomes the truncated-file error below.
					tmpMarker = new JPEGMarker(ofs); //create new JPEGMarker-Object at position 'ofs'
				}
				catch (java.lang.ArrayIndexOutOfBoundsException e) {
					log.write("class JPEGScanner:  reading truncated file failed!", 0);
					
					throw new ValidationException("Class JPEGScanner: " + "reading truncated file failed!");
					
				}
				
				// Markers are kept in file order, including one-byte skip entries and bare markers
				// that carry no data array.
				allMarkers.add(tmpMarker);
				// On EOI, ofs is left pointing at the EOI marker itself rather than moved past it.
				if(tmpMarker.type != EOI) {
					//No end of image marker found, let's search on
					ofs = tmpMarker.getNextOfs(); //Set the offset to the next marker
				}			

				
			} while(tmpMarker.type != EOI); //do-while loop until EOI marker is found
			
			//Check for quantity of some markers:
			if(countSOF != 1) {
				// The quantity checks run in a fixed order and the first failure throws. For
				// example, a file missing both SOF and APP0 reports only the SOF problem.
				log.write("class JPEGScanner:  missing or more than one SOF marker!", 0);
				if(critical) {
					throw new ValidationException("Class JPEGScanner: missing or more than one SOF marker!");
				}
			}
			// The loop stops at the first EOI, so this count is taken over the markers visited up
			// to and including that EOI.
			if(countEOI != 1) {
				log.write("class JPEGScanner:  missing or more than one EOI marker!", 0);
				if(critical) {
					throw new ValidationException("Class JPEGScanner: missing or more than one EOI marker!");
				}
			}
			// Only the number of SOI markers is checked here; its position is not. The first
			// marker must still begin with 0xFF at offset 0 to pass the prefix check.
			if(countSOI != 1) {
				log.write("class JPEGScanner:  missing or more than one SOI marker!", 0);
				if(critical) {
					throw new ValidationException("Class JPEGScanner: missing or more than one SOI marker!");
				}
			}
			// Because the SOS case jumps straight to the next FF D9, no marker between the first
			// scan and EOI is ever visited or counted.
			if(countSOS != 1) {
				log.write("class JPEGScanner:  missing or more than one SOS marker!", 0);
				if(critical) {
					throw new ValidationException("Class JPEGScanner: missing or more than one SOS marker!");
				}
			}
			// A file with no APP0 fails here. For example, a file whose only application segment
			// is APP1 is already rejected by the switch before reaching this point.
			if(countAPP0 != 1) {
				log.write("class JPEGScanner:  missing or more than one APP0 marker!", 0);
				if(critical) {
					throw new ValidationException("Class JPEGScanner: missing or more than one APP0 marker!");
				}
			}
		}
		//End private member functions
		
		//Begin private class JPEGMarker
		/**
		* JPEGMarker to store all kinds of marker data
		*/
		private final class JPEGMarker {
			/**
			* The actual data from offset to offset + length + 2
			*/
			byte[] data;
			
			/**
			* Length of the data block
			*/
			private int length;
			
			/**
			* Start offset of the following marker
			*/
			private int nextOfs;
			
			/**
			* Type of current marker
			*/
			private int type;
			
			/**
			* Whether the marker is allowed
			*/
			private boolean allowed = true;
			
			//Begin private JPEGMarker member functions
			private JPEGMarker(int offset) throws ValidationException {
				// Holds the APP0 field identifier when the APP0 case runs; for every other type it
				// stays empty.
				String strTmp = "";
				
				// The type byte at offset+1 is read before the 0xFF prefix is checked. A marker
				// that starts on the last byte of the array therefore fails as a truncated file.
				type = unSign(btImgData[offset+1]);
				// Every marker must start with 0xFF. Since critical starts as true, a wrong prefix
				// throws here before the switch is reached.
				if(unSign(btImgData[offset]) != SKIP1) {
					//Not a marker
					log.write("class JPEGScanner: Marker " + type + " not preceeded by 0xff but: " + unSign(btImgData[offset]) + ".", 2);
					if(critical) {
						throw new ValidationException("Marker not preceeded by 0xff");
					}
				}
				
				//The big switch for all marker types
				switch(type) {
					// A repeated 0xFF is a fill byte. For FF FF D8 at offset 0, this entry
					// advances to offset 1, where FF D8 is then parsed as SOI.
					case SKIP1:
						log.write("class JPEGScanner: skipping 1 byte.", 2);
						nextOfs = offset + 1; //Skip it!
						allowed = false;
						break;
					// For FF 00, advancing one byte puts the next read on the 0x00 byte itself,
					// and that byte must then pass the 0xFF prefix check.
					case SKIP2:
						log.write("class JPEGScanner: skipping 1 byte.", 2);
						nextOfs = offset + 1; //Skip it!
						allowed = false;
						break;
					// SOI carries no length field, so the next marker is expected two bytes later.
					case SOI:
						log.write("class JPEGScanner: Start of image.", 2);
						//Set length to 0, particularly to indicate no length field is given
						nextOfs = offset + 2;
						countSOI++;
						if(countSOI > 1) {
							allowed = false;
						}
						// The marker bytes are rebuilt from the known SOI value rather than copied
						// from the image.
						this.data = new byte[2];
						this.data[0] = (byte)0xff;
						this.data[1] = (byte)0xd8;
						this.length = 0;
						break;
					// EOI is stored as its two fixed bytes, and nextOfs is set past it only to
					// measure what follows.
					case EOI:
						log.write("class JPEGScanner: End of image found.", 2);
						this.data = new byte[2];
						this.data[0] = (byte)0xff;
						this.data[1] = (byte)0xd9;
						this.length = 0;
						nextOfs = offset + 2;
						countEOI++;
						if(countEOI > 1) {
							allowed = false;
						}
						// The file must end exactly at EOI. For a 1000-byte array with EOI at 990,
						// nextOfs is 992, so 8 trailing bytes are reported and rejected.
						if(nextOfs < btImgData.length) {
							log.write("class JPEGScanner: unexpected " + (btImgData.length - nextOfs ) + " bytes found after marker EOI.", 0);
							if(critical) {
								throw new ValidationException("Unexpected bytes found after marker EOI in JPEG file.");
							}
						}
						break;
					case SOS:
						log.write("class JPEGScanner: Start of scan found.", 2);
						//Set the length
				        this.length = ( unSign(btImgData[offset+2]) << 8 ) | unSign(btImgData[offset+3]);
						// The search for the end of the image starts at the first byte after the
						// scan header. For SOS at 100 with length 12, it starts at 114.
						int tmpLen = offset + this.length + 2;
						int lastByte, currentByte;
						
						//Compute real length
						do {
							// Each step compares a byte with its successor until FF D9 is found.
							// Restart markers and stuffed bytes inside the scan data are swallowed
							// by this search.
							lastByte = unSign(btImgData[tmpLen]);
							currentByte = unSign(btImgData[tmpLen+1]);
							tmpLen++;
						}
						while(!(lastByte == 0xff && currentByte == 0xd9)); //Wait for EOI marker
						// tmpLen was advanced once past the matching 0xFF, so subtracting 1 gives
						// the EOI position. With FF D9 at 500, nextOfs is 500.
						this.nextOfs = tmpLen - 1; //Set the next offset to this EOI marker
						// The length is recomputed to cover the header and all scan data up to
						// EOI. In the example, 500 - 100 - 2 = 398, so data holds 400 bytes from
						// 100 to 499.
						this.length = this.nextOfs - offset-2; //Set the new length field
						
						// The copy includes the two marker bytes, matching the layout setNextOfs
						// produces for other segments.
						this.data = new byte[this.length + 2];
						for(int i = 0; i < this.length + 2; i++) {
							this.data[i] = btImgData[i+offset];
						}
						countSOS++;
						if(countSOS > 1) {
							allowed = false;
						}
						break;
					// Restart markers are two bytes long and are marked as not allowed but are not
					// thrown on. They are only reached outside scan data, since the SOS search
					// consumes any inside it.
					case RST0:
						log.write("class JPEGScanner: resync0 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST1:
						log.write("class JPEGScanner: resync1 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST2:
						log.write("class JPEGScanner: resync2 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST3:
						log.write("class JPEGScanner: resync3 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST4:
						log.write("class JPEGScanner: resync4 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST5:
						log.write("class JPEGScanner: resync5 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST6:
						log.write("class JPEGScanner: resync6 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					case RST7:
						log.write("class JPEGScanner: resync7 found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						break;
					// DHT, DQT and the other accepted table segments only record their bytes;
					// their contents are not inspected.
					case DHT:
						log.write("class JPEGScanner: Huffmann table found.", 2);
						this.setNextOfs(offset);
						break;
					case DQT:
						log.write("class JPEGScanner: Quantization table found.", 2);
						this.setNextOfs(offset);
						break;
					// TEM has no length field, so nextOfs is offset + 2. It is still rejected when
					// critical is set.
					case TEM:
						log.write("class JPEGScanner: Temporary arithmetic coding found.", 2);
						nextOfs = offset + 2;
						allowed = false;
						log.write("Class JPEGScanner: TEM marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: TEM marker is not supported.");
						}
						break;
					// Each SOF case increments the single shared countSOF, so any two frame
					// headers of different kinds still fail the later exactly-one check.
					case SOF0:
						log.write("class JPEGScanner: Baseline DCT, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						// In a frame header, the bytes after the marker are length (2), precision
						// (1), height (2) and width (2), so offset+9 is the component count. Only
						// 1 or 3 components pass; a 4-component frame is rejected.
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF1:
						log.write("class JPEGScanner: Extended sequential DCT, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF2:
						log.write("class JPEGScanner: Progressive DCT, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF3:
						log.write("class JPEGScanner: Spatial (sequential) lossless, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF5:
						log.write("class JPEGScanner: Differential Sequential DCT, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF6:
						log.write("class JPEGScanner: Differential progressive DCT, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF7:
						log.write("class JPEGScanner: Differential spatial, Huffman found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					// setNextOfs runs before the throw, so a segment whose length runs past the
					// array end is reported as truncated instead.
					case JPG:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case SOF9:
						log.write("class JPEGScanner: Extended sequential, arithmetic found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF10:
						log.write("class JPEGScanner: Progressive, arithmetic found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF11:
						log.write("class JPEGScanner: Lossless, arithmetic found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					// DAC is accepted as a plain length-prefixed segment like DHT.
					case DAC:
						log.write("class JPEGScanner: Define Arithmetic Table found.", 2);
						this.setNextOfs(offset);
						break;
					case SOF13:
						log.write("class JPEGScanner: Differential sequential, arithmetic  found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF14:
						log.write("class JPEGScanner: Differential progressive, arithmetic found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;
					case SOF15:
						log.write("class JPEGScanner: Differential lossless, arithmetic found.", 2);
						countSOF++;
						if(countSOF > 1) {
							allowed = false;
						}
						if ( btImgData[offset+9] != 1 & btImgData[offset+9] != 3 ) {
							log.write("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: 24-Bit Pixeldata supported; Alpha values invalid!");
							}
						}
						this.setNextOfs(offset);
						break;					
					// DNL is accepted when encountered between markers. One appearing inside scan
					// data is absorbed by the SOS search.
					case DNL:
						log.write("class JPEGScanner: Define number of Lines found.", 2);
						this.setNextOfs(offset);
						break;
					case DRI:
						log.write("class JPEGScanner: Define Restart Interval found.", 2);
						this.setNextOfs(offset);
						break;
					case DHP:
						log.write("class JPEGScanner: Define Hierarchical progression found.", 2);
						this.setNextOfs(offset);
						break;
					// JPG0 to JPG13 share identical handling: each is logged, given a next offset
					// and rejected.
					case JPG0:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG1:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);						
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG2:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG3:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG4:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG5:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG6:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG7:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG8:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG9:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG10:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG11:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG12:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					case JPG13:
						log.write("class JPEGScanner: JPG extension found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: JPG marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: JPG marker is not supported.");
						}
						break;
					// Comment segments are decoded only so that their text can be logged before
					// the segment is rejected.
					case COM:
						log.write("class JPEGScanner: Comment found.", 2);
						allowed = false;
						this.setNextOfs(offset);
						
						// A length below 2 would make the comment array size negative. This check
						// throws regardless of critical.
						if(length < 2) {
							log.write("class JPEGScanner: invalid length " + length + " of comment marker.", 0);
							throw new ValidationException("Class JPEGScanner: invalid length of comment marker.");
						}
						// The comment text is the segment length minus its own two length bytes. A
						// length of 7 gives five characters.
						char[] cComment = new char[length - 2];
						for(int i = 0; i < cComment.length; i++) {
							// The text starts at offset+4, after the marker and the length field.
							// Each signed byte is cast straight to char with no charset decoding.
							cComment[i] = (char)btImgData[i + offset + 4];
						}
						String sComment = new String(cComment);
						
						log.write("class JPEGScanner: Comment marker not allowed in JPEG file!", 0);
						log.write("Comment:\n" + sComment, 0);
						// A comment segment is rejected even if its text is empty.
						if(critical) {
							throw new ValidationException("Comment marker not allowed in JPEG file!");
						}
						break;
					// APP0 must be a JFIF header without a thumbnail; its identifier and thumbnail
					// fields are read at fixed offsets from the marker start.
					case APP0:
						log.write("class JPEGScanner: APP0 found.", 2);
						this.setNextOfs(offset);
						// getFieldIdentifier reads from the scanner's ofs, which equals this
						// marker's offset while the constructor runs.
						strTmp = this.getFieldIdentifier();
						// The identifier must be exactly the four letters followed by a NUL byte,
						// with all five bytes compared.
						if(!strTmp.equals("JFIF" + '\000')) {
							allowed = false;
							log.write("Class JPEGScanner: APP0-Marker contains '" + strTmp + "' instead of 'JFIF' field-identifier.", 0);
							if(critical) {
								throw new ValidationException("Class JPEGScanner: APP0-Marker does not contain 'JFIF'-String");
							}
						}
						else {
							//Check for thumbnail data
							int iHorizontal = unSign(btImgData[offset + 16]);
							// Offsets 16 and 17 follow the 5-byte identifier, 2-byte version,
							// 1-byte units and two 2-byte densities, so they hold the thumbnail
							// width and height.
							int iVertical = unSign(btImgData[offset + 17]);
							// A length above 16 means bytes follow the fixed JFIF fields. A 0x0
							// thumbnail with length 16 passes, while an 8x8 thumbnail or any extra
							// payload is rejected.
							if(iHorizontal * iVertical > 0	| length > 16) {
								allowed = false;
								log.write("Class JPEGScanner: APP0-Marker contains " + iHorizontal + " X " + iVertical + " sized thumbnail. Thumbnails are not allowed!", 0);
								if(critical) {
									throw new ValidationException("Class JPEGScanner: APP0-Marker contains " + iHorizontal + " X " + iVertical + " sized thumbnail. Thumbnails are not allowed!");
								}
							}
						}
						
						// APP0 is counted whether or not its identifier matched, so a second APP0
						// still pushes the count past 1.
						countAPP0++;
						if(countAPP0 > 1) {
							allowed = false;
						}
						break;
					// APP1 to APP15 all read their length to find the next offset and are then
					// rejected when critical is set.
					case APP1:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP1 Marker found: APP1 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP1 marker is not supported.");
						}
					case APP2:
						allowed = false;
						this.setNextOfs(offset);
						log.write("class JPEGScanner: APP2 marker found: APP2 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP2 marker is not supported.");
						}
						break;
					case APP3:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP3 Marker found: APP3 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP3 marker is not supported.");
						}
						break;
					case APP4:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP5 Marker found: APP4 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP4 marker is not supported.");
						}
						break;
					case APP5:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP5 Marker found: APP5 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP5 marker is not supported.");
						}
						break;
					case APP6:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP6 Marker found: APP6 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP6 marker is not supported.");
						}
						break;
					case APP7:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP7 Marker found: APP7 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP7 marker is not supported.");
						}
						break;
					case APP8:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP8 Marker found: APP8 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP8 marker is not supported.");
						}
						break;
					case APP9:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP9 Marker found: APP9 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP9 marker is not supported.");
						}
						break;
					case APP10:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP10 Marker found: APP10 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP10 marker is not supported.");
						}
						break;
					case APP11:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP11 Marker found: APP11 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP11 marker is not supported.");
						}
						break;
					case APP12:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP12 Marker found: APP12 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP12 marker is not supported.");
						}
						break;
					case APP13:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP13-Marker contains invalid Thumbnail!", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP13-Marker contains invalid Thumbnail!");
						}
						break;
					case APP14:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP14-Marker contains invalid Thumbnail!", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP14-Marker contains invalid Thumbnail!");
						}
						break;
					case APP15:
						allowed = false;
						this.setNextOfs(offset);
						log.write("Class JPEGScanner: APP15 Marker found: APP15 marker is not supported.", 0);
						if(critical) {
							throw new ValidationException("Class JPEGScanner: APP15 marker is not supported.");
						}
						break;
					// Any type byte without a case ends up here, for example 0x02 through 0xBF,
					// and also EXP. nextOfs is not set in this branch.
					default:
						allowed = false;
						log.write("class JPEGScanner: unsupported marker " + type + " found.", 0);
						if(critical) {
							throw new ValidationException("Unsupported marker " + type + " found.");
						}
						break;
				}
			}
			
			/**
			* Returns the raw bytes of this marker.
			*
			* @return <code>byte[]</code> data block
			*/
			private byte[] getData() {
				// Returns the internal array itself; it is null for skip, restart, TEM and
				// unsupported-marker entries.
				return data;
			}
			
			/**
			* Returns the field identifier of the current JPEG marker
			*
			* @return <code>String</code> the field identifier
			*/
			private String getFieldIdentifier() {
				// Reads the five bytes that follow the marker and length field. It relies on ofs
				// still pointing at the marker being built.
				byte[] bFI = new byte[5];
				
				//next 5 bytes will be appended to the field identifier
				for(int iCounter = 0; iCounter < 5; iCounter++) {
					bFI[iCounter] = btImgData[ofs + 4 + iCounter];
				}
				
				// The bytes are decoded with the platform default charset.
				return new String(bFI);
			}
			
			/**
			* Returns the next offset where the following marker gets expected.
			*
			* @return integer indicating the current offset of the next marker
			*/
			private int getNextOfs() {
				// For EOI this points past the end of the image; the scanner does not use that
				// value because the loop stops there.
				return nextOfs;
			}
			
			/**
			* Sets the length and offsets depending on imagedata in this marker. The imagedata
			* starts with an byte at 'offset' and actually has 'length'+2 bytes.
			*
			* @param <code>offset</code> the current offset to the image data
			*/
			private void setNextOfs(int offset) {
				// The length is the big-endian 16-bit field after the marker and includes its own
				// two bytes. For FF DB 00 43, the length is 67.
				length = ( unSign(btImgData[offset+2]) << 8 ) | unSign(btImgData[offset+3]);
				// The next marker follows the two marker bytes plus the length bytes. In the
				// example, that is offset + 69.
				nextOfs = offset + 2 + length;
				
				// The copy spans the marker bytes through the end of the segment, so a length that
				// overruns the array triggers the truncated-file path.
				data = new byte[length + 2];
				for(int i = 0; i < length + 2; i++) {
					data[i] = btImgData[i+offset];
				}
				
			}
			
			/**
			* Converts the given byte to an Integer value regarding the Signage
			*
			* @param <code>byte b</code> to be converted
			* @return <code>int</code> containing the correct value
			*/
			private int unSign(byte b) {
				// Java bytes are signed, so masking with 0xFF restores the unsigned value. The
				// byte 0xD8 is -40 as a byte and becomes 216.
				return (b & (0xFF));
			}
			
			/**
			* Writes all content of the marker to a FileOutputStream
			*
			* @param <code>FileOutputStream fos</code> the output
			* @throws IOException
			*/
			private void write(FileOutputStream fos) throws IOException {
				// Writes the segment bytes exactly as captured, marker prefix included.
				fos.write(data);
			}
			
			//End private JPEGMarker member functions

		}
		//End private class JPEGMarker		
		
	}
}
