/*
 * Checks a CSS string against a fixed whitelist and reports only pass or fail. readCSS parses the
 * whole sheet with CSSOMParser and walks its rules in order: each rule must be a style rule, its
 * selector text is re-parsed and checked by readSelector, and its declaration block is checked by
 * checkSelectorProperties. checkSelectorProperties hands each value to a per-property checker:
 * checkUnitLengths, checkColorsValid, checkFontSize or an inline keyword test. The first failure
 * returns false, and exceptions also end as false. Every list lookup wraps the name in commas and
 * searches a comma-delimited string, so only whole entries match.
 */
package at.obviTor.secsign.viewer;

import at.obviTor.util.Log;

import com.steadystate.css.parser.CSSOMParser;

import java.io.StringReader;
import java.util.StringTokenizer;

import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;

/**
 *<P>
 * Contains rules in CSS1-format for a HTML-SecureViewer and 
 * tests the input-string for these rules.
 *</P>
 */
public class CssVerification
{	
	private Log log;
	
	/**
	 * Style sheet text kept by the constructor; it is parsed only when readCSS runs.
	 */
	private String sCSS;

	/**
	 * Element names allowed as selectors. The leading and trailing commas make the ",name," lookup
	 * in checkElementSelector match whole names only: "h1" is found as ",h1,", but "h" is not,
	 * because ",h," never occurs. "*" is not listed, so callers test it separately.
	 */
	private String ELEMENT_SELECTOR_VALID = ",address,blockquote,pre,h1,h2,h3,h4,h5,h6,hr,div,p,img,abbr,acronym,cite," +
											"code,dfn,em,kbd,q,samp,strong,var,br,span,dl,dt,dd,ol,ul,li,title,head,body," +
											"html,style,table,caption,thead,tfoot,tbody,colgroup,col,tr,th,td,";

	/**
	 * Property names accepted in a declaration. Being listed here is not enough: each name also
	 * needs its own value branch in checkSelectorProperties.
	 */
	private String SELECTOR_PROPERTIES_VALID = ",margin-top,margin-bottom,margin-left,margin-right,padding-top,padding-bottom,padding-left," +
												"padding-right,list-style-type,color,background-color,font-family,font-style,font-weight," +
												"font-size,text-align,text-decoration,vertical-align,";
		
	/**
	 * Properties whose values go through checkUnitLengths: a non-negative number with no unit, or
	 * a number followed by a unit from VALID_UNIT_LENGTHS.
	 */
	private String VALUES_WITH_UNIT_LENGTH = ",margin-top,margin-bottom,margin-left,margin-right,padding-top,padding-bottom," +
											 "padding-left,padding-right,";

	/**
	 * Units accepted after a numeric length. Lookup is lowercased, so "12PX" is accepted as well.
	 */
	private String VALID_UNIT_LENGTHS = ",in,mm,cm,pc,px,";

	/**
	 * Keywords accepted for list-style-type. The value is lowercased before lookup.
	 */
	private String LIST_STYLE_TYPE = ",none,disc,circle,square,decimal,decimal-leading-zero,lower-roman,upper-roman," +
									 ",lower-alpha,lower-latin,upper-alpha,upper-latin,";
	
	/**
	 * Colour keywords checkColorsValid accepts before it tries the rgb(...) form.
	 */
	private String VALID_COLORS = ",black,green,silver,lime,gray,olive,white,yellow,maroon,navy,red,blue,purple," +
								  "teal,fuchsia,aqua,";
	
	/**
	 * Whole font-size keywords, plus bare unit suffixes. checkFontSize looks up whatever follows
	 * the leading digits, so "12px" matches through ",px,". The lookup is not lowercased.
	 */
	private String FONT_SIZE_VALUES = ",xx-small,x-small,small,medium,large,x-large,xx-large,px,pt,";

	/**
	 * Creates a validator for the given style sheet.
	 * 
	 * @param sCss style sheet to validate.
	 */
	public CssVerification( final String sCss )
		{
		log = Log.getInstance();

		log.write("class CssVerification: constructor: start", 2);

		// Only stores the text. Nothing is parsed or validated until readCSS is called.
		sCSS = sCss;
		}


	/**
	 *<P>
	 * Parses the style sheet and checks every rule: only style rules
	 * with allowed selectors and allowed properties and values are accepted.
	 *</P>
	 *@return true if the CSS validates, false if it doesn't. 
	 */
	public boolean readCSS()
		{
		// Holds the selector text of the rule being checked. It is only passed on to readSelector.
		String sCssText = "not found";
		
		try
			{
			log.write("class CssVerification: readCSS: start", 2);
			
			CSSOMParser parser = new CSSOMParser();
			// A syntax error or any other exception thrown here goes to the catch blocks below, so
			// the method returns false.
			CSSRuleList ruleList = parser.parseStyleSheet(new InputSource(new StringReader(sCSS))).getCssRules();
			
			log.write("class CssVerification: readCSS: after getCssRules", 2);
			
			// Rules are checked in document order. The first failing rule returns false, and later
			// rules are never examined.
			for( int i = 0; i < ruleList.getLength(); i++ )
				{
				CSSRule rule = ruleList.item(i);
				// Any rule that is not a plain style rule, such as an @import or @media rule,
				// falls to the else branch and is rejected.
				if( rule.getType() == CSSRule.STYLE_RULE )
					{
					log.write("class CssVerification: readCSS: STYLE_RULE", 2);
					CSSStyleRule styleRule = (CSSStyleRule)rule;
					sCssText = styleRule.getSelectorText();
					// The selector text is parsed again on its own, so readSelector can look at
					// the SAC selector types one at a time.
					boolean bVerified = readSelector( sCssText );
					if( bVerified == false )
						{
						log.write("class CssVerification: readCSS: invalid selector", 0);
						return false;
						}
					
					// getCssText returns the whole rule, selector and braces included.
					// checkSelectorProperties strips everything up to the first '{'.
					bVerified = checkSelectorProperties(rule.getCssText());
					if( bVerified == false )
						{
						log.write("class CssVerification: readCSS: invalid selector property", 0);
						return false;
						}
					}
				else
					{
					log.write("class CssVerification: invalid rule:" + rule.getCssText(), 0);
					return false;
					}
				}
			}
		catch(IllegalArgumentException iae)
			{
			// Both catch branches return false, so a sheet the parser or any checker throws on
			// never validates. This includes a NoSuchElementException from a declaration without a
			// value.
			log.write("class CssVerification: readCSS: IllegalArgumentException:" + iae.getMessage(), 0);
			return false;
			}
		catch(Exception e)
			{
			log.write("class CssVerification: readCSS: Exception:" + e.getMessage(), 0);
			return false;
			}
		
		// A sheet with no rules skips the loop entirely and reaches this point, so it validates.
		log.write("class CssVerification: readCSS: success", 2);
		return true;
		}

	
	/**
	 * Checks each selector in a comma-separated group. Each one must be one of two things. The
	 * first is an element selector naming a listed element or "*". The second is a conditional
	 * selector on such an element whose condition is one-of-attribute, attribute, id, class, or an
	 * AND of these. Other selector types fall to the final else and are rejected, and so does any
	 * other condition type.
	 */
	private boolean readSelector( String sSelectorText )
		{
		try 
			{
			log.write("class CssVerification: readSelector: start", 2);
			
			CSSOMParser parser = new CSSOMParser();
			InputSource source = new InputSource( new StringReader( sSelectorText ) );
			SelectorList selectorList = parser.parseSelectors( source );
			
			for( int i = 0; i < selectorList.getLength(); i++ )
				{
				Selector selector = selectorList.item(i);
				
				if( selector.getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR )
					{
					log.write("class CssVerification: readSelector: element selector", 2);
					// For an element selector, toString yields the bare element name. If that name
					// is not listed, only "*" can rescue it.
					boolean bValid = checkElementSelector( selector.toString() );
					if( bValid == false )
						{
						//check if allowed over asteriscus
						if( selector.toString().equalsIgnoreCase("*") == false )
							{
							log.write("class CssVerification: readSelector: invalid value:" + selector, 2);
							return false;
							}
						}
					}
				else if( selector.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR )
					{
					log.write("class CssVerification: readSelector: conditional selector", 2);
					ConditionalSelector secondarySelector = (ConditionalSelector)selector;
					SimpleSelector simpleSelector = secondarySelector.getSimpleSelector();
					
					// A one-of-attribute condition matches a word in a space-separated attribute
					// value. Its text is handed to checkOneOfAttributeCondition, which strips the
					// outer characters.
					if( secondarySelector.getCondition().getConditionType() == Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION )
						{
						log.write("class CssVerification: readSelector: one of attribute condition", 2);
						boolean bValid = checkElementSelector( simpleSelector.toString() );
						if( bValid == false )
							{
							//check if allowed over asteriscus
							if( simpleSelector.toString().equalsIgnoreCase("*") == false )
								{
								log.write("class CssVerification: readSelector: invalid value:" + selector, 0);
								return false;
								}
							}
						log.write("class CssVerification: readSelector: selector:" + simpleSelector.toString(), 2);
						String sOneOfAttributeCondition = secondarySelector.getCondition().toString();
						bValid = checkOneOfAttributeCondition( sOneOfAttributeCondition );
						if( bValid == false )
							{
							log.write("class CssVerification: readSelector: invalid value", 0);
							return false;
							}
						}
					else if( secondarySelector.getCondition().getConditionType() == Condition.SAC_ATTRIBUTE_CONDITION )
						{
						log.write("class CssVerification: readSelector: attribute condition", 2);
						boolean bValid = checkElementSelector( simpleSelector.toString() );
						if( bValid == false )
							{
							//check if allowed over asteriscus
							if( simpleSelector.toString().equalsIgnoreCase("*") == false )
								{
								log.write("class CssVerification: readSelector: invalid value:" + selector, 0);
								return false;
								}
							}
						
						log.write("class CssVerification: readSelector: selector:" + simpleSelector.toString(), 2);
						String sAttributeCondition = secondarySelector.getCondition().toString();
						
						// Drops the first and last character of the condition text, which are its
						// enclosing brackets. The remainder must start with "class=" or "class~=".
						// The attribute value after that prefix is never examined.
						bValid = checkAttributeCondition( 	sAttributeCondition.substring(	1,
																							sAttributeCondition.length() - 1 ) );
						if( bValid == false )
							{
							log.write("class CssVerification: readSelector: invalid attribute condition:" + selector, 0);
							return false;
							}
						}
					else if( secondarySelector.getCondition().getConditionType() == Condition.SAC_ID_CONDITION )
						{
						// For an id condition, only the element part is checked. The id value
						// itself passes unchecked.
						log.write("class CssVerification: readSelector: ID condition", 2);
						boolean bValid = checkElementSelector( simpleSelector.toString() );
						if( bValid == false )
							{
							//check if allowed over asteriscus
							if( simpleSelector.toString().equalsIgnoreCase("*") == false )
								{
								log.write("class CssVerification: readSelector: invalid value:" + selector, 0);
								return false;
								}
							}
						}
					else if( secondarySelector.getCondition().getConditionType() == Condition.SAC_CLASS_CONDITION )
						{
						// Class conditions are handled like id conditions: the element must be
						// allowed, and the class name is not examined.
						log.write("class CssVerification: readSelector: CLASS condition", 2);
						boolean bValid = checkElementSelector( simpleSelector.toString() );
						if( bValid == false )
							{
							//check if allowed over asteriscus
							if( simpleSelector.toString().equalsIgnoreCase("*") == false )
								{
								log.write("class CssVerification: readSelector: invalid value:" + selector, 0);
								return false;
								}
							}
						}
					else if( secondarySelector.getCondition().getConditionType() == Condition.SAC_AND_CONDITION )
						{
						log.write("class CssVerification: readSelector: AND condition", 2);
						// An AND condition holds two sub-conditions. Each is joined back onto the
						// element text and re-parsed by a recursive call. An AND nested inside one
						// of them unwinds by further recursion, and any failing branch fails the
						// whole selector.
						CombinatorCondition combinator = (CombinatorCondition)secondarySelector.getCondition();
						boolean bValid = readSelector(simpleSelector.toString()+combinator.getFirstCondition().toString());
						if( bValid == false )
							{
							return false;
							}
						bValid = readSelector(simpleSelector.toString()+combinator.getSecondCondition().toString());
						if( bValid == false )
							{
							return false;
							}
						}
					else
						{
						// Any other condition type is rejected here, pseudo-classes included.
						log.write("class CssVerification: readSelector: invalid condition:" + selector, 0);
						return false;
						}
					}
				else
					{
					log.write("class CssVerification: readSelector: invalid selector:" + selector, 0);
					return false;
					}
				} // for( int i = 0; i < selectorList.getLength(); i++ )				
			}
		catch(Exception e)
			{
			// A selector string the parser cannot read, or any other exception inside the loop,
			// makes the selector invalid.
			log.write("class CssVerification: readSelector: Exception:" + e.getMessage(), 0);
			return false;
			}
		
		log.write("class CssVerification: readSelector: success", 2);
		
		return true;
		}

	
	private boolean checkOneOfAttributeCondition( final String sOneOfAttributeCondition )
		{
		// Strips the first and last character, the enclosing brackets, and then applies the same
		// "class" prefix test as a plain attribute condition.
		return checkAttributeCondition(	sOneOfAttributeCondition.substring( 1,
																			sOneOfAttributeCondition.length() - 1 ) );
		}

	
	/**
	 *<P>
	 * Returns true, if sProperties does NOT contain any invalid properties
	 * for Secure Viewer HTML-Documents
	 *</P>
	 *
	 * @param sProperties properties to read
	 */
	private boolean checkSelectorProperties( final String sProperties )
		{
		String sAllElements = sProperties;
		StringTokenizer stValues = null;
		StringTokenizer stValuesOfItem = null;
		
		// The block runs from just after the first '{' to the second-to-last character. The last
		// character is taken to be the closing brace. For a text such as "p { color: red }", this
		// leaves " color: red ".
		int iBracket = sProperties.indexOf("{");
		sAllElements = sProperties.substring(	iBracket + 1, 
												sProperties.length() - 1 ); //without last bracket
				
		//empty declaration block
		if( sAllElements.length() == 0 )
			{
			// Reached only when nothing at all lies between the brace and the final character.
			log.write("class CssVerification: checkSelectorProperties: error in declaration:" + sProperties, 0);
			return false;
			}
		
		// Declarations are split on ';'. StringTokenizer skips empty tokens, so a trailing
		// semicolon adds no empty declaration.
		stValues = new StringTokenizer(sAllElements.trim(), ";", false);
		
		while( stValues.hasMoreTokens() )
			{
			// ":" must be in every token-element, if it's not here
			// exit method - can't be a correct statement
			stValuesOfItem = new StringTokenizer(stValues.nextToken().trim(), ":", false);
			
			// Tokens are consumed as name/value pairs. A value that itself contains ':' produces a
			// third token, which is then checked as a property name.
			while( stValuesOfItem.hasMoreTokens() )
				{
				String sItem = stValuesOfItem.nextToken();
				
				// The name is lowercased and wrapped in commas before lookup. For example, "Color"
				// becomes ",color,", which is found.
				if( SELECTOR_PROPERTIES_VALID.indexOf(("," + sItem + ",").toLowerCase()) <0 )
					{
					log.write("class CssVerification: checkSelectorProperties: invalid CSS-property:" + sItem, 0);
					return false;
					}
				else //check value of property
					{
					// If a declaration has no ':', this nextToken throws NoSuchElementException.
					// readCSS catches it and returns false.
					String sValue = stValuesOfItem.nextToken().trim();
					if( VALUES_WITH_UNIT_LENGTH.indexOf(("," + sItem + ",").toLowerCase()) > -1 )
						{
						// Margin and padding values must be non-negative lengths; see
						// checkUnitLengths.
						if( checkUnitLengths( sValue ) == false )
							return false;
						}
					else if( sItem.equalsIgnoreCase("list-style-type") == true )
						{
						if( LIST_STYLE_TYPE.indexOf(("," + sValue + ",").toLowerCase()) < 0 )
							{
							log.write("class CssVerification: checkSelectorProperties: list-style-type contains invalid value:" 
											+ sValue, 0);
							return false;
							}
						}
					else if( sItem.equalsIgnoreCase("color") == true || sItem.equalsIgnoreCase("background-color") == true )
						{
						// Accepts a colour keyword, or an rgb form with three numbers or
						// percentages; see checkColorsValid.
						if( checkColorsValid( sValue ) == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property:" + sItem + 
											" contains invalid color specification:" + sValue, 0);
							return false;
							}
						}
					else if( sItem.equalsIgnoreCase("font-family") == true )
						{
						boolean bFound = false;
						
						// Only a single generic family is accepted. A list such as "serif,
						// monospace" is compared as one whole string and fails.
						if( sValue.equalsIgnoreCase("serif") == true || sValue.equalsIgnoreCase("sans-serif") == true || 
							sValue.equalsIgnoreCase("monospace") == true )
							{
							bFound = true;
							}
						
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property font-family " +
										"contains invalid value:" + sValue, 0);
							return false;
							}							
						}
					else if( sItem.equalsIgnoreCase("font-style") == true )
						{
						boolean bFound = false;
						if( sValue.equalsIgnoreCase("normal") == true || sValue.equalsIgnoreCase("italic") == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property font-style " +
										"contains invalid value:" + sValue, 0);
							return false;
							}						
						}
					else if( sItem.equalsIgnoreCase("font-weight") == true )
						{
						boolean bFound = false;
						if( sValue.equalsIgnoreCase("normal") == true || sValue.equalsIgnoreCase("bold") == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property font-weight " +
										"contains invalid value:" + sValue, 0);
							return false;
							}
						}
					else if( sItem.equalsIgnoreCase("font-size") == true )
						{
						boolean bFound = false;
						// Validity is decided entirely by checkFontSize. bFound only carries that
						// result to the shared failure branch.
						if( checkFontSize( sValue ) == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property font-size " +
										"contains invalid value:" + sValue, 0);
							return false;
							}
						}
					else if( sItem.equalsIgnoreCase("text-align") == true )
						{
						boolean bFound = false;
						if( sValue.equalsIgnoreCase("left") == true || sValue.equalsIgnoreCase("right") == true || 
							sValue.equalsIgnoreCase("center") == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property text-align " +
										"contains invalid value:" + sValue, 0);
							return false;
							}
						}					
					else if( sItem.equalsIgnoreCase("text-decoration") == true )
						{
						boolean bFound = false;
						if( sValue.equalsIgnoreCase("none") == true || sValue.equalsIgnoreCase("underline") == true || 
							sValue.equalsIgnoreCase("line-through") == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property text-decoration " +
										"contains invalid value:" + sValue, 0);
							return false;
							}
						}
					else if( sItem.equalsIgnoreCase("vertical-align") == true )
						{
						boolean bFound = false;
						// Only "sub" and "super" are allowed here. "baseline" and the other
						// keywords fail.
						if( sValue.equalsIgnoreCase("sub") == true || sValue.equalsIgnoreCase("super") == true )
							{
							bFound = true;
							}
						if( bFound == false )
							{
							log.write(	"class CssVerification: checkSelectorProperties: CSS-property vertical-align " +
										"contains invalid value:" + sValue, 0);
							return false;
							}
						}					
					else
						{						
						// Every name in SELECTOR_PROPERTIES_VALID has a branch above. This branch
						// is reached only if a name is added to that list without adding a branch
						// here.
						log.write(	"class CssVerification: checkSelectorProperties: invalid CSS-property:" + sItem, 0 );
						return false;
						}
					}
				}
			}
		
		return true;
		}
	
	
	private boolean checkUnitLengths( final String sValue )
		{
		String sValueWithoutUnit = "";
		String sUnit = "";
		
		String sValTmp = sValue.trim();

		try
			{
			// A plain number such as "0" or "1.5" passes here without a unit. "-2" parses and is
			// rejected as negative.
			if( Float.parseFloat(sValTmp) < 0 )
				{
				log.write("class CssVerification: checkUnitLengths: Negative values not allowed:" + sValTmp, 0);
				return false;				
				}
			}
		catch(NumberFormatException nfe)
			{
			//perhaps the value ends with a unit like "px"
			if( sValTmp.charAt(0) == '-' )
				{
				// The parse failed, so the text is treated as a number plus a unit. A leading
				// minus is rejected before the unit is looked at.
				log.write("class CssVerification: checkUnitLengths: Negative values not allowed:" + sValTmp, 0);
				return false;				
				}

			// Finds the first character that is neither a digit nor '.', and checks everything
			// from there on as the unit. For "12px", that is index 2 and the unit is "px", which
			// passes. For "12em", ",em," is not found, so the value fails.
			for( int i = 0; i < sValTmp.length(); i++ )
				{
				if( Character.isDigit(sValTmp.charAt(i)) == false && sValTmp.charAt(i) != '.' )
					{
					sValueWithoutUnit = sValTmp.substring(i, sValTmp.length());
					sUnit = sValueWithoutUnit;
					if( VALID_UNIT_LENGTHS.indexOf(("," + sUnit + ",").toLowerCase()) < 0 )
						{
						log.write(	"class CssVerification: checkUnitLengths: Detected invalid length specification:" + sUnit, 
									0 );
						return false;
						}
					return true;
					}
				}
			// Reached when every character is a digit or '.' but parsing still failed, as with
			// "1..2" or ".". The value is rejected.
			return false;
			}
		
		return true;
		}


	private boolean checkColorsValid( final String sValue )
		{
		int iNumbers = 0;
		final String sValTemp = sValue.trim();
		float fValue;
		
		// The keyword lookup is lowercased, so "Navy" is accepted.
		if( VALID_COLORS.indexOf(("," + sValTemp + ",").toLowerCase()) > -1 )
			{
			 //correct, we got a valid color
			}
		else
			{
			//check rgb color format
			int iLength = sValTemp.length();
			int iLeftBracket = sValTemp.indexOf("(");
			if( iLeftBracket > -1 )
				{
				// Takes the text between the first '(' and the final character, which is taken to
				// be ')'. The parts are then split on commas. For "rgb(255, 0, 50%)", the tokens
				// are "255" and "0", both within 0 to 255, and "50%", whose number 50 is within 0
				// to 100.
				String sColors = sValTemp.substring(iLeftBracket + 1, iLength - 1);
				StringTokenizer st = new StringTokenizer(sColors.trim(), ",", false);
				
				while( st.hasMoreTokens() )
					{
					String sColorNumber = st.nextToken().trim();
					
					try
						{
						//value in % detected?
						int iSize =	sColorNumber.indexOf("%");
						if( iSize < 0 )
							{
							fValue = Float.parseFloat(sColorNumber);
							if(fValue < 0 || fValue > 255)
								{
								log.write(	"class CssVerification: checkColorsValid: Value is not between 0 and 255:" + 
											fValue, 0);
								return false;
								}
							}
						else
							{
							//correct value?						
							fValue = Float.parseFloat(sColorNumber.substring(0, iSize).trim());							
							if(fValue < 0 || fValue > 100)
								{
								log.write(	"class CssVerification: checkColorsValid: Value is not between 0 and 100:" +
											fValue, 0);
								return false;
								}
							}
						}
					catch(NumberFormatException nfe)
						{
						log.write("class CssVerification: checkColorsValid: invalid value:" + sColorNumber, 0 );
						return false;
						}
					// Counts only tokens that passed their range check. A failing token returns
					// false before it is counted.
					iNumbers++;
					}
				
				//number of tokens not correct
				if( iNumbers != 3 )
					{
					log.write("class CssVerification: checkColorsValid: Color specification does not contain 3 values", 0 );
					return false;
					}
				}
			else
				{
				//"rgb" without values
				if( sValTemp.equalsIgnoreCase("rgb") )
					{
					log.write(	"class CssVerification: checkColorsValid: rgb format incorrect", 0 );
					}
				else
					{
					log.write(	"class CssVerification: checkColorsValid: color specification not allowed:" +
									sValTemp, 0 );
					}
				// With no '(' and no keyword match, the value is rejected. This covers hex forms
				// such as "#ff0000" and a bare "rgb".
				return false;
				}
			}
		return true;
		}
	
	private boolean checkFontSize( final String sValue )
		{
		int iChar = 0;
		boolean bString = false; //value contains a unit or keyword instead of only a number
		String sValTmp = sValue.trim();		
		
		if( sValTmp.startsWith("-") )
			{
			log.write("class CssVerification: checkFontSize: Negative values not allowed:" + sValTmp, 0);
			return false;				
			}

		// Scans for the first character that is not a digit and not '-'. The rest of the text from
		// there must be a whole entry in FONT_SIZE_VALUES, with case kept as written. "12px"
		// passes through "px" and "large" matches as a whole. "Large" and "1.5px" fail: the '.'
		// starts the suffix, and ".5px" is not listed.
		while( iChar < sValTmp.length() )
			{				
			if( Character.isDigit(sValTmp.charAt(iChar)) == false && sValTmp.charAt(iChar) != '-' )
				{
				bString = true;
				String sValueWithoutUnit = sValTmp.substring(iChar, sValTmp.length());
				String sUnit = sValueWithoutUnit;
				
				if( FONT_SIZE_VALUES.indexOf("," + sUnit + ",") < 0 )
					{
					return false;
					}
				break;
				}
			iChar++;
			}
		
		//no unit detected
		if( bString == false )
			{
			try
				{
				// All characters were digits, as in "12", so only the number parse decides. An
				// empty value never enters the loop, and parseFloat("") throws, so it is rejected.
				Float.parseFloat(sValTmp);
				return true;
				}
			catch(NumberFormatException nfe)
				{
				return false;
				}
			}

		return true;
		}
	
	
	private boolean checkElementSelector( final String sValue )
		{
		// The name is lowercased before lookup, so "P" matches ",p,".
		return ELEMENT_SELECTOR_VALID.indexOf(("," + sValue + ",").toLowerCase()) > - 1;
		}

	private boolean checkAttributeCondition( final String sValAttribute )
		{
		// Tests only the prefix, and the test is case-sensitive. Whatever follows "class=" or
		// "class~=" is accepted.
		return sValAttribute.startsWith("class~=") || sValAttribute.startsWith("class=");
		}

	/**
	 *<P>
	 * Checks a small sample style sheet.
	 *</P>
	 *
	 * @param aArgs not used
	 */
	public static void main(String[] aArgs)
		{
		String css = "";
		css += "body\r\n";
		css += "{\r\n";
		css += "\tfont-family: serif;\r\n";
		css += "\tfont-size: medium;\r\n";
		css += "}  \r\n";
		
		// The result of readCSS is discarded, so the outcome shows only in the log output.
		CssVerification cssVerification = new CssVerification( css );
		cssVerification.readCSS();
		}	
	}
