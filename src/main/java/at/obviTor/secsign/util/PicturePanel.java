/*
 * Swing panel that paints a fixed logo: orange bracket shapes, black and orange words drawn over
 * them, and a one-pixel black frame at the panel edge.
 */
package at.obviTor.secsign.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class PicturePanel extends JPanel{

	private Color Orange = new Color(244, 122, 43);
	private Color Black = new Color(0, 0, 0);
	private Color White = new Color(255, 255, 255);

	public PicturePanel() {
		setBackground(White);
	}

	/**
	 * paint graphics
	 */
	public void paintComponent(Graphics g) {
		// parent
		super.paintComponent(g);

		// Shapes go first and text on top, so the words overdraw the orange areas.
		drawBackground(g);
		drawText((Graphics2D) g); // antialiasing

		// border			
		drawBorder(g);
	}

	/**
	 * background of picture
	 */
	public void drawBackground(Graphics g) {
		g.setColor(this.Orange);
		// Forms a bracket open to the right: a top bar from y 5 to 18, a left bar from x 5 to 14
		// down to y 74, and a block from y 74 to 137. The lines trace an inner outline at x 18.
		g.fillRect(5, 5, 75, 13);
		g.fillRect(5, 18, 9, 56);
		g.fillRect(5, 74, 75, 63);
		g.drawLine(18, 22, 79, 22);
		g.drawLine(18, 22, 18, 69);
		g.drawLine(18, 69, 79, 69);
	}

	/**
	 * text of picture
	 */
	public void drawText(Graphics2D g) {
		// anti-aliasing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// logo
		g.setColor(this.Black);
		g.setFont(new Font("Arial", Font.BOLD, 45));
		g.drawString("XY", 27, 62);
		g.setColor(this.Orange);
		g.setFont(new Font("Arial", Font.BOLD, 45));
		g.drawString("Z", 93, 62);
		// company
		g.setColor(this.Black);
		g.setFont(new Font("Arial", Font.BOLD, 16));
		g.drawString("sample", 17, 95);
		g.setColor(this.Orange);
		g.setFont(new Font("Arial", Font.BOLD, 16));
		g.drawString("vendor", 81, 95);
		// obvitor
		g.setColor(this.Black);
		g.setFont(new Font("Arial", Font.BOLD, 32));
		g.drawString("HOT", 15, 126);
		g.setColor(this.Orange);
		g.setFont(new Font("Arial", Font.BOLD, 32));
		g.drawString("SIGN", 81, 126);		
		// svc config
		String sConfig = System.getProperty("obviTor.config");
		// getProperty returns null when the property is unset, and only the exact value SVC adds
		// the extra word.
		if ((sConfig != null) && sConfig.equals("SVC")) {
			g.setColor(this.Black);
			g.setFont(new Font("Arial", Font.BOLD, 32));
			g.drawString("XBK", 158, 126);
		}
					
	}

	/**
	 * border of picture
	 */
	public void drawBorder(Graphics g) {
		g.setColor(this.Black);
		// Uses width and height minus one, since drawRect covers one pixel beyond its size and
		// would otherwise fall outside the panel.
		g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
	}
}
