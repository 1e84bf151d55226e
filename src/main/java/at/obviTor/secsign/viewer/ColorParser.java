package at.obviTor.secsign.viewer;

import at.obviTor.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Walks an HTML string once and flags text whose colour equals its background colour or forms one
 * of the low-contrast pairs listed in handleText. The result is fixed once the constructor
 * returns.
 */
class ColorParser 
	{
	private Log log = Log.getInstance();

	private CallbackHandler m_zHandler;

	
	public ColorParser(final String html) throws IOException
		{
		log.write("class SecureHTMLProcessor-ColorParser: constructor:", 2);
		
		m_zHandler = new CallbackHandler();
		
		// Parsing happens here, so isValid() only reads the outcome and never parses again.
		parse( html );
		}


	public boolean isValid()
		{
		return m_zHandler.bColorsValid;
		}
	
	
	private void parse(final String html) throws IOException 
		{
		log.write("class SecureHTMLProcessor-MyResolver: parse: start", 2);
		final StringReader reader = new StringReader(html);
	
		// The third argument makes the parser ignore any charset the document declares; the input
		// is already a String.
		new ParserDelegator().parse(reader, m_zHandler, true);

		reader.close();
		}


	/**
	 * Keeps two parallel stacks, text colour and background colour, with the values of the
	 * innermost enclosing colour-bearing element on top.
	 */
	private class CallbackHandler extends HTMLEditorKit.ParserCallback
		{	
		/**
		 * this value is true, so long there are no invalid colors detected
		 */
		public boolean bColorsValid = true;

		
		private Vector vColor = new Vector();
		private Vector vBgColor = new Vector();
	
		/**
		 * The base entries stand for the defaults before any tag sets a colour. They also give
		 * lastElement() something to return before the first push.
		 */
		public CallbackHandler()
			{
			vColor.addElement(new String("BLACK"));
			vBgColor.addElement(new String("WHITE"));
			}
		
		/**
		 * Must pop for exactly the six tags that push in handleStartTag, so both stacks keep the
		 * same height and stay in step.
		 */
		public void handleEndTag(final HTML.Tag tag, final int pos) 
			{
			if( tag.equals(HTML.Tag.FONT) == true || 
				tag.equals(HTML.Tag.BODY) == true ||
				tag.equals(HTML.Tag.TD)   == true ||
				tag.equals(HTML.Tag.TABLE) == true ||
				tag.equals(HTML.Tag.TH) == true ||
				tag.equals(HTML.Tag.TR) == true ) 
				{
				vColor.removeElementAt(vColor.size()-1);
				vBgColor.removeElementAt(vBgColor.size()-1);
				}
			}
		
		public void handleError(String errorMsg, int pos)
			{
			//don't do anything
			}
		
		public void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attrSet,	final int pos)
			{
			//don't do anything
			}
	
		/**
		 * FONT sets only the text colour, TABLE, TH and TR only the background, and BODY and TD
		 * both. An absent attribute inherits the value on top of the stack.
		 */
		public void handleStartTag(final HTML.Tag tag, final MutableAttributeSet attrSet, final int pos) 
			{	
			String sColorTmp = null;
			String sBgColorTmp = null;
			boolean bContinue = false;
			
			if( tag.equals(HTML.Tag.FONT) == true )
				{
				sColorTmp = (String)attrSet.getAttribute(HTML.Attribute.COLOR);
				bContinue = true;
				}
	
			if( tag.equals(HTML.Tag.BODY) == true || tag.equals(HTML.Tag.TD)   == true )
				{
				sColorTmp = (String)attrSet.getAttribute(HTML.Attribute.TEXT);
				sBgColorTmp = (String)attrSet.getAttribute(HTML.Attribute.BGCOLOR);
				bContinue = true;
				}
	
			if( tag.equals(HTML.Tag.TABLE) == true ||
				tag.equals(HTML.Tag.TH) == true ||
				tag.equals(HTML.Tag.TR) == true )
				{
				sBgColorTmp = (String)attrSet.getAttribute(HTML.Attribute.BGCOLOR);
				bContinue = true;
				}
	
			//reject list items on a BLACK or NAVY background
			if( tag.equals(HTML.Tag.LI) == true )
				{
				// LI never pushes, so this reads the background of the nearest enclosing
				// colour-bearing element.
				String currentBgColor = ((String)vBgColor.lastElement()).toUpperCase();
				if( currentBgColor.equals("BLACK") == true ||
					currentBgColor.equals("NAVY")  == true )
					{
					bColorsValid = false;
					}
				}
	
						
			if( bContinue == true )
				{
				if( sColorTmp == null )
					{
					// have the color from before here
					sColorTmp = (String)vColor.lastElement();
					}
				if( sBgColorTmp == null )
					{
					// have the color from before here
					sBgColorTmp = (String)vBgColor.lastElement();
					}
				vColor.addElement(sColorTmp);
				vBgColor.addElement(sBgColorTmp);	
				}
			}
		
		/**
		 * Both values are upper-cased, so the comparison ignores case. Example: <body text="white"
		 * bgcolor="White"> followed by text gives WHITE on WHITE and marks the document invalid. A
		 * value such as "#000000" only matches the identical string.
		 */
		public void handleText(final char[] text, final int pos) 
			{
			String currentColor   = ((String)vColor.lastElement()).toUpperCase();
			String currentBgColor = ((String)vBgColor.lastElement()).toUpperCase();
	
			if( currentColor.equals(currentBgColor) == true ) //do not allow text in the background color
				{
				// bColorsValid is only ever set to false, so one bad spot invalidates the whole
				// document.
				bColorsValid = false;
				}
			
			if( currentColor.equals("NAVY")  == true && 
				currentBgColor.equals("BLACK") == true ) //do not allow NAVY on BLACK
				{
				bColorsValid = false;
				}
			if( currentColor.equals("BLACK")  == true &&
				currentBgColor.equals("NAVY") == true )  //do not allow BLACK on NAVY
				{
				bColorsValid = false;
				}
			if( currentColor.equals("OLIVE")  == true &&
				currentBgColor.equals("GRAY") == true )  //do not allow OLIVE on GRAY
				{
				bColorsValid = false;
				}
			if( currentColor.equals("GRAY")   == true &&
				currentBgColor.equals("OLIVE") == true)  //do not allow GRAY on OLIVE
				{
				bColorsValid = false;
				}
			if( currentColor.equals("YELLOW") == true &&
				currentBgColor.equals("WHITE") == true ) //do not allow YELLOW on WHITE
				{
				bColorsValid = false;
				}
			if( currentColor.equals("WHITE")  == true &&
				currentBgColor.equals("YELLOW") == true )//do not allow WHITE on YELLOW
				{
				bColorsValid = false;
				}
			if( currentColor.equals("PURPLE") == true &&
				currentBgColor.equals("MAROON") == true) //do not allow PURPLE on MAROON
				{
				bColorsValid = false;
				}
			if( currentColor.equals("MAROON") == true &&
				currentBgColor.equals("PURPLE") == true) //do not allow MAROON on PURPLE
				{
				bColorsValid = false;
				}
			if( currentColor.equals("RED")    == true &&
				currentBgColor.equals("FUCHSIA") == true) //do not allow RED on FUCHSIA
				{
				bColorsValid = false;
				}
			if( currentColor.equals("FUCHSIA") == true &&
				currentBgColor.equals("RED")   == true ) //do not allow FUCHSIA on RED
				{
				bColorsValid = false;
				}
			if( currentColor.equals("TEAL")    == true &&
				currentBgColor.equals("GREEN") == true) //do not allow TEAL on GREEN
				{
				bColorsValid = false;
				}
			if( currentColor.equals("GREEN") == true &&
				currentBgColor.equals("TEAL") == true ) //do not allow GREEN on TEAL
				{
				bColorsValid = false;
				}
			if( currentColor.equals("AQUA") == true &&
				currentBgColor.equals("LIME") == true ) //do not allow AQUA on LIME
				{
				bColorsValid = false;
				}
			if( currentColor.equals("LIME") == true &&
				currentBgColor.equals("AQUA") == true ) //do not allow LIME on AQUA
				{
				bColorsValid = false;
				}
			}
		}

	}
