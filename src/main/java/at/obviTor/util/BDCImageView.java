package at.obviTor.util;

import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.viewer.SecureImageContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class BDCImageView extends View implements ImageObserver {
	public int mem_alloc = 0;
	private Element fElement;
	private Container fContainer;
	private Component fComponent;

	private Image fImage;
	private Rectangle fBounds;
	private int fWidth;
	private int fHeight;
	private boolean loading;
	private static boolean sIsInc = true;
	private static int sIncRate = 100;
	private int filestat=0;
	private SecureImageContainer secureImageContainer;

	public BDCImageView(Element elem,SecureImageContainer secureImageContainer)  throws ViewerValidationException, InterruptedException {
		super(elem);
		this.secureImageContainer=secureImageContainer;
		this.initialize(elem);
		
	}
	/**
	 * Determines the preferred span for this view along an axis.
	 *
	 * @param axis may be either X_AXIS or Y_AXIS.
	 * @returns the span of the image plus the HSPACE/VSPACE
	 * 		attributes of the <IMG> tag.
	 */
	public float getPreferredSpan(int axis) {
		int inset = 2 * getSpace(axis);
		switch (axis) {
			case View.X_AXIS:
				return fWidth + inset;
			case View.Y_AXIS:
				return fHeight + inset;
			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
	
	public int get_mem_alloc(){
		return mem_alloc;
	}

	/**
	 * Repaint the view if the image dimensions available.
	 *
	 * @param img image to load.
	 * @param infoflags flags indicating what information about image
	 * 		is now available.
	 * @param x,y,width,height coordinates.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if (fImage != null) {
			if (fImage == img) {
				if ((infoflags & (ERROR | ABORT)) != 0) {
					fImage = null;
					repaint(0);
					return false;
				}
				short changed = 0;
				if (((infoflags & HEIGHT) != 0) && !getElement().getAttributes().isDefined(HTML.Attribute.HEIGHT)) {
					changed |= 1 << Y_AXIS;
				}
				if (((infoflags & WIDTH) != 0) && !getElement().getAttributes().isDefined(HTML.Attribute.WIDTH)) {
					changed |= 1 << X_AXIS;
				}
				synchronized (this) {
					if ((changed & (1 << X_AXIS)) == (1 << X_AXIS)) {
						fWidth = width;
					}
					if ((changed & (1 << Y_AXIS)) == (1 << Y_AXIS)) {
						fHeight = height;
					}
					if (loading) {
						// No need to resize or repaint, still in the process of
						// loading.
						return true;
					}
				}
				if (changed != 0) {
					Document doc = getDocument();
					try {
						if (doc instanceof AbstractDocument) {
							((AbstractDocument) doc).readLock();
						}
						preferenceChanged(this, true, true);
					} finally {
						if (doc instanceof AbstractDocument) {
							((AbstractDocument) doc).readUnlock();
						}
					}
					return true;
				}
				if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
					repaint(0);
				} else if ((infoflags & SOMEBITS) != 0) {
					if (sIsInc) {
						repaint(sIncRate);
					}
				}
				return ((infoflags & ALLBITS) == 0);
			}

		}
		return false;
	}

	/**
	 * Returns a zero-width rectangle at the start or end of the allocation.
	 */
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		int p0 = getStartOffset();
		int p1 = getEndOffset();

		if ((pos >= p0) && (pos <= p1)) {
			Rectangle r = a.getBounds();
			if (pos == p1) {
				r.x += r.width;
			}
			r.width = 0;
			return r;
		}
		return null;
	}

	/**
	 * Renders using the given rendering surface and area on that surface.
	 * Nothing is drawn if no image is available.
	 *
	 * @param g    the rendering surface to use
	 * @param allocation the allocated region to render into
	 * @see View#paint
	 */
	public void paint(Graphics g, Shape allocation) {
		// Assume the caller kept the bounds up to date.
		fBounds = allocation.getBounds();

		int dx = fBounds.x + getSpace(X_AXIS);
		int dy = fBounds.y + getSpace(Y_AXIS);
		int width = fWidth;
		int height = fHeight;


		// draw the image
		if (fImage != null) {
			g.drawImage(fImage, dx, dy, width, height, this);
		}


	}

	public void setParent(View parent) {
		super.setParent(parent);

		// Since image views can be shared between multiple views
		// it is important that this is set to null here so that
		// the container isn't pinned down by the image.
		fContainer = (parent != null ? getContainer() : null);
		if (parent == null && fComponent != null) {
			fComponent.getParent().remove(fComponent);
			fComponent = null;
		}
	}

	/**
	 * do nothing, size is already set.
	 */
	public void setSize(float width, float height) {
	}

	/**
	 * Maps a point to the start or end offset of this view.
	 *
	 * @see View#viewToModel
	 */
	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
		Rectangle alloc = (Rectangle) a;
		if (x < alloc.x + alloc.width) {
			bias[0] = Position.Bias.Forward;
			return getStartOffset();
		}
		bias[0] = Position.Bias.Backward;
		return getEndOffset();
	}

	protected void repaint(long delay) {
		if (fContainer != null && fBounds != null) {
			fContainer.repaint(delay, fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		}
	}

	int getSpace(int axis) {
		int space = getIntAttr(axis == X_AXIS ? HTML.Attribute.HSPACE : HTML.Attribute.VSPACE, 0);
		return space;
	}

	private int getIntAttr(HTML.Attribute name, int deflt) {
		AttributeSet attr = fElement.getAttributes();
		if (attr.isDefined(name) == true) {
			int i;
			String val = (String) attr.getAttribute(name);
			if (val == null) {
				i = deflt;
			} else {
				try {
					i = Math.max(0, Integer.parseInt(val));
				} catch (NumberFormatException x) {
					i = deflt;
				}
			}
			return i;
		} else {
			return deflt;
		}
	}

	private URL getSourceURL() {

		String src = (String) fElement.getAttributes().getAttribute(HTML.Attribute.SRC);
		if(src != null && src.startsWith("file:///")){
			filestat=1;
		}
		if (src == null) {
			return null;
		}
		URL reference = ((HTMLDocument) getDocument()).getBase();
		URL u;
		try {
			u = new URL(reference, src);
		} catch (MalformedURLException e) {
			u = null;
		}
		return u;
	}

	private void initialize(Element elem)  throws ViewerValidationException, InterruptedException {
		synchronized (this) {
			loading = true;
			fWidth = fHeight = 0;
			int width = 0;
			int height = 0;
		}
		try {
			fElement = elem;

			// Load the image data through the secure image container.
			URL src =getSourceURL();
			if (src == null) {
				throw new ViewerValidationException("Image-ValidationException: invalid image source");
			}
			if(filestat==1){
				// URL.toString() shortens "file:///" to "file:/", restore the original form
				String filename=src.toString().replaceFirst("file:/", "file:///");
				this.fImage = Toolkit.getDefaultToolkit().createImage(secureImageContainer.getImage(filename));
				filestat=0;
			}
			else{

			this.fImage = Toolkit.getDefaultToolkit().createImage(secureImageContainer.getImage(src.toString()));
			}
			
				Toolkit.getDefaultToolkit().prepareImage(fImage, -1, -1, this);
			
			waitForImage();
			if (fImage == null) {
				throw new ViewerValidationException("Image-DisplayException: not enough memory");
			} else {

				// Security checks
				int height = fImage.getHeight(this);
				int width = fImage.getWidth(this);
				int bytesPerPixel = 4;
				if (src.toString().endsWith(".gif"))
					bytesPerPixel = 1;
				mem_alloc = height * width * bytesPerPixel;
				if (height > 1440 | width > 1024) {
					throw new ViewerValidationException("Image-ValidationException: invalid height or width: " + height + "x" + width);
				}
			}
		} finally {
			synchronized (this) {
				loading = false;
			}
		}
	}

	private void waitForImage() throws InterruptedException {

		int width = fImage.getWidth(this);
		int height = fImage.getHeight(this);

		do {
			int flags = Toolkit.getDefaultToolkit().checkImage(fImage, width, height, this);
			if ((flags & (ERROR | ABORT)) != 0) {
				throw new InterruptedException();
			} else if ((flags & (FRAMEBITS | ALLBITS)) != 0) {
				break;
			}
			Thread.sleep(10);
		} while (true);
	}
}
