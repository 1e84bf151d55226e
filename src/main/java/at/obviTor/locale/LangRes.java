/*
 * Lazily creates one shared holder that fixes the locale to German (Germany) and loads the
 * matching message bundle. Callers reach it through getInstance to fetch localized text and to
 * check the language.
 */
package at.obviTor.locale;

import java.util.Locale;
import java.util.ResourceBundle;

public class LangRes {
	private static LangRes langRes = null;
	private Locale locale;
	private ResourceBundle rb;
	
	private LangRes()
	{
		locale = new Locale("de", "DE");
		rb = ResourceBundle.getBundle("at.obviTor.locale.Messages", locale);
	}

	public static LangRes getInstance()
	{
		if (langRes == null )
			langRes = new LangRes();
		
		return langRes;
	}
	
	public ResourceBundle getBundle()
	{
		return rb;
	}
	
	public String getLanguageCode()
	{	
		return locale.getLanguage();
	}
	
	public boolean isGerman()
	{
		return locale.getLanguage().equals("de");
	}
	
}
