/*
 * Draws text from a sheet image of fixed-size cells with per-glyph widths from Tables.lengths, or
 * with the device font when no sheet was loaded. stringWidth and drawString both sum widths
 * through charsWidth and glyphIndex, so measuring and drawing agree. drawString shifts the origin
 * for the anchor, then draws each glyph by clipping to its cell and offsetting the whole sheet,
 * and then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	// The font image.
	private Image image = null;

	private int spaceWidth;
	public int cellHeight;

	public boolean uppercase = false;

	/**
	 * Static, so all instances share it; the constructor sets it from Tables.lengths[0].
	 */
	public static int cellWidth = 8;

	// The current color for the image font.
	int color;

	// Maps a character to its cell on the font sheet; unknown characters map to 0.
	private static int glyphIndex (char c) {
		// Code points below 0x80 are their own cell number; others go through the table below, and
		// unlisted ones return 0.
		if (c < 0x80)
			return c; // ASCII maps directly onto the sheet
		switch (c) {
		case 0xa0: return 143;
		case 0xa1: return 141;
		case 0xa9: return 2;
		case 0xb0: case 0x15f: return 142;
		case 0xba: return 176;
		case 0xbf: case 0x17b: case 0x17c: return 140;
		case 0xc0: case 0x154: return 144;
		case 0xc1: return 128;
		case 0xc2: return 160;
		case 0xc4: return 176;
		case 0xc7: return 182;
		case 0xc8: return 145;
		case 0xc9: return 129;
		case 0xca: return 161;
		case 0xcd: return 130;
		case 0xd3: return 132;
		case 0xd4: return 163;
		case 0xd6: return 177;
		case 0xda: return 133;
		case 0xdb: case 0x170: return 164;
		case 0xdc: return 178;
		case 0xdf: return 4;
		case 0xe0: return 149;
		case 0xe1: return 134;
		case 0xe2: return 165;
		case 0xe4: return 179;
		case 0xe7: return 183;
		case 0xe8: return 150;
		case 0xe9: return 135;
		case 0xea: return 166;
		case 0xec: return 136;
		case 0xed: return 136;
		case 0xee: return 162;
		case 0xf3: return 138;
		case 0xf4: return 152;
		case 0xf6: return 180;
		case 0xfa: return 139;
		case 0xfb: return 169;
		case 0xfc: return 181;
		case 0x10c: return 145;
		case 0x10d: return 150;
		case 0x118: return 161;
		case 0x119: return 166;
		case 0x11a: return 146;
		case 0x11b: return 135;
		case 0x143: return 131;
		case 0x144: return 137;
		case 0x148: return 152;
		case 0x155: return 149;
		case 0x16e: return 148;
		case 0x16f: return 153;
		case 0x171: return 169;
		case 0x2c7: return 141;
		case 0x3b1: return 3; // alpha
		//-- dashes and quotes
		case 0x2013: return 45;
		case 0x2019: return 39;
		//-- arrows
		case 0x2190: return 27;
		case 0x2191: return 24;
		case 0x2192: return 26;
		case 0x2193: return 25;
	}
		
	return 0;
	}
	
	/**
	 * A space advances spaceWidth minus 6, which is 2 pixels for a cell width of 8. Other widths
	 * sit at glyph index plus 2, after the cell width and cell height entries.
	 */
	private int charsWidth (char[] c) {
		int width = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ')
				width += spaceWidth - 0x06;
			else 
				width += Tables.lengths [glyphIndex(c[i]) + 2];
		}
		return width;
	}
	
	public final int stringWidth (String s) {
		return charsWidth (s.toCharArray());
	}
	
	/**
	 * If loading throws, image stays null, the metrics keep their defaults and drawString uses the
	 * device font.
	 */
	public BitmapFont (int c) {
		this.color = c;
		if (image != null) return;
		try { 
			image = loadFontImage((byte) 162);
			cellWidth = Tables.lengths[0];
			spaceWidth = Tables.lengths[0];
			cellHeight = Tables.lengths[1];
		} catch (Throwable t) {
			// fall back on the builtin font
		}
	}
	
	public final void drawString (Graphics g, String msg, int x, int y, int anchor) {
		if (image == null) { // fall back on builtin routines
			g.setColor(color);
			g.drawString(msg, x, y, anchor);
			return;
		}
		
		if (uppercase)
			msg = msg.toUpperCase();

		char[] _m = msg.toCharArray();
		int width = charsWidth(_m);
		int dx = 0;
		
		// Sums of the Graphics anchor constants; any other value, such as TOP|LEFT, keeps x and y
		// as the top-left corner. For HCENTER|TOP, a 40-pixel string drawn at x 100 starts at 80.
		switch (anchor) {
		case 3: y -= cellHeight >> 1; x -= width >> 1; break; // HCENTER | VCENTER
		case 6: y -= cellHeight >> 1; break; // LEFT | VCENTER
		case 10: y -= cellHeight >> 1; x -= width; break; // RIGHT | VCENTER
		case 17: x -= width >> 1; break; // HCENTER | TOP
		case 24: x -= width; break; // RIGHT | TOP
		case 33: y -= cellHeight; x -= width >> 1; break; // HCENTER | BOTTOM
		case 36: y -= cellHeight; break; // LEFT | BOTTOM
		case 40: y -= cellHeight; x -= width; break; // RIGHT | BOTTOM
		default: break;
		}
		final int _w = g.getClipWidth(), _h = g.getClipHeight(), 
		_x = g.getClipX(), _y = g.getClipY();


		for (int i = 0; i < _m.length; i++) {
			int glyphID = 0;			
			
			if (_m[i] == ' ') {
				dx += (spaceWidth - 0x06);
			} else {

			if ((glyphID = glyphIndex(_m[i])) < 0 || glyphID >= 	Tables.lengths.length-2)
				glyphID = 63; // '?'
						
			g.setClip(x + dx, y, Tables.lengths[glyphID+2], cellHeight);
			// The sheet is 16 cells wide: column glyphID & 0x0F, row glyphID >> 4. For 'A' (65)
			// that is column 1, row 4, so the sheet is drawn one cell left and four cells up,
			// placing that cell at x + dx under the clip.
			g.drawImage(image, -cellWidth * (glyphID & 0x0F) + x + dx,  -cellHeight * (glyphID >> 4) + y, Graphics.TOP|Graphics.LEFT);
			dx += Tables.lengths[glyphID+2];
			}
			
		}
		
		// Each glyph replaced the clip, so the caller's clip is put back.
		g.setClip(_x, _y, _w, _h);
	}

	private static Image loadFontImage(byte param)  throws Throwable {
			try {
				return ResourceLoader.loadImage("/font.png");
			} catch (Exception ex) {
				System.out.println("Exception in Fonts.loadFontsImage " + ex.getMessage());
				return null;
			}
	}
}
