/*
 * Swing HTML editor kit whose view factory builds images as BDCImageView, loaded through a
 * SecureImageContainer, and caps the images' combined estimated memory. The first failed image or
 * oversized total sets abort, after which elements fall back to the standard factory.
 */
package at.obviTor.util;

import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.viewer.SecureImageContainer;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class BDCHTMLEditorKit extends HTMLEditorKit {

	public int mem_alloc = 0;
	public boolean abort = false;
	public SecureImageContainer secureImageContainer;

	public BDCHTMLEditorKit(SecureImageContainer secureImageContainer) {
		this.secureImageContainer=secureImageContainer;

	}
	/**
	 * Each factory is new, but all of them share this kit's mem_alloc and abort.
	 */
	public ViewFactory getViewFactory() {
		return new HTMLFactoryX();
	}

	public class HTMLFactoryX extends HTMLFactory implements ViewFactory {
		public View create(Element elem) {
			Object o = (abort?null:elem.getAttributes().getAttribute(StyleConstants.NameAttribute));
			if (o instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) o;
				try {
					if (kind == HTML.Tag.IMG) {
						BDCImageView imageview = new BDCImageView(elem, secureImageContainer);
						mem_alloc += imageview.get_mem_alloc();
						// The limit is 48 MiB. Non-GIF images count four bytes per pixel, so eight
						// 1024x1440 images total 47,185,920 bytes and the ninth reaches
						// 53,084,160, which is refused.
						if (mem_alloc <= 50331648) {
							return imageview;
						} else {
							System.out.println("class BDCHTMLEditorKit Exception: picture data too big: " + mem_alloc + " bytes");
							abort=true;
							return null;
						}
					}	
				} catch (ViewerValidationException hme) {
					System.out.println("class BDCHTMLEditorKit Exception: " + hme.getMessage());
					abort=true;
					return null;
				} catch (InterruptedException e) {
					System.out.println("class BDCHTMLEditorKit Exception: " + e.getMessage());
					abort=true;
					return null;
				}
			}
			return super.create(elem);
		}
	}

}
