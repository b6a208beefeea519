/*
 * Draws strings with a bitmap font cut from /font.png, where glyphs sit in a grid 16 cells wide
 * and per-glyph advance widths come from ConstantTables.glyphWidths. measureChars and drawString
 * share the same width rules, so drawString can anchor a string by its measured width before
 * drawing it glyph by glyph through a clip rectangle. charIndex maps characters to grid cells;
 * when the font image did not load, drawString falls back to the device font in the given colour.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    private Image fontImage = null;
    private int spaceWidth;
    private int charHeight;
    private boolean uppercase = false;
    /**
     * Static, so the cell width set by the last constructed renderer is shared by all instances.
     */
    public static int charWidth = 8;
    /**
     * Used only by the device-font fallback in drawString.
     */
    int color;

    public FontRenderer(int color) {
        this.color = color;
        // A new instance's field is always null here, so each construction loads the image again.
        if (fontImage == null) {
            try {
                // loadFont returns null on a load error, which keeps the device-font fallback in
                // drawString active.
                fontImage = loadFont((byte) 58);
                // glyphWidths layout: [0] is the cell width, [1] the cell height, and from [2] on the
                // advance width of glyph i sits at [i + 2].
                charWidth = ConstantTables.glyphWidths[0];
                spaceWidth = ConstantTables.glyphWidths[0];
                charHeight = ConstantTables.glyphWidths[1];
            } catch (Throwable ex) {
            }
        }
    }

    public final int measureString(String string) {
        return measureChars(string.toCharArray());
    }

    private int measureChars(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                // A space advances spaceWidth minus 6, the same rule drawString uses when drawing.
                width += spaceWidth;
                width -= 6;
            } else {
                width += ConstantTables.glyphWidths[charIndex(chars[i]) + 2];
            }
        }
        return width;
    }

    public final void drawString(Graphics g, String string, int posX, int posY, int anchor) {
        if (fontImage == null) {
            g.setColor(color);
            g.drawString(string, posX, posY, anchor);
            return;
        }

        // Only the drawn string is upper-cased; measureString measures the text as given.
        if (uppercase) {
            string = string.toUpperCase();
        }

        char[] chars = string.toCharArray();
        int width = measureChars(chars);
        int startX = 0;

        // Bottom, vertically centred and top anchors with a horizontal part are handled; TOP |
        // LEFT and any other value leave the position as given. Example: width 40 with HCENTER
        // moves posX left by 20.
        switch (anchor) {
            case Graphics.BOTTOM | Graphics.HCENTER:
                posY -= charHeight;
                posX -= width >> 1;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                posY -= charHeight;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                posY -= charHeight;
                posX -= width;
                break;
            case Graphics.VCENTER | Graphics.HCENTER:
                posY -= charHeight >> 1;
                posX -= width >> 1;
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                posY -= charHeight >> 1;
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                posY -= charHeight >> 1;
                posX -= width;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                posX -= width >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                posX -= width;
                break;
        }

        // The caller's clip is saved because each glyph narrows it, and it is restored after the
        // loop.
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                startX += spaceWidth;
                startX -= 6;
                continue;
            }
            int charIndex = charIndex(chars[i]);
            // Out-of-table indices fall back to the '?' glyph so the width lookup stays in bounds.
            if (charIndex < 0 || charIndex >= ConstantTables.glyphWidths.length - 2) {
                charIndex = charIndex('?');
            }
            // glyphs are laid out 16 per row in the font image
            g.setClip(startX + posX, posY, ConstantTables.glyphWidths[charIndex + 2], charHeight);
            // The whole image is shifted so the wanted cell lands at the pen: glyph 65 sits in
            // column 1, row 4, so the image is drawn one cell width left and four cell heights up,
            // and the clip shows only that cell.
            g.drawImage(fontImage, -(charIndex & 15) * charWidth + posX + startX, -(charIndex >> 4) * charHeight + posY, Graphics.TOP | Graphics.LEFT);
            startX += ConstantTables.glyphWidths[charIndex + 2];
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // Maps a character to its glyph index in the font image
    private static int charIndex(char c) {
        // ASCII maps straight to its cell; other listed code points share cells, e.g. 192 and 340
        // both give 144, and 8211 maps to the hyphen cell 45. Unlisted characters give cell 0.
        if (c < 128) {
            return c;
        }
        switch (c) {
            case 160:
                return 143;
            case 161:
                return 141;
            case 169:
                return 2;
            case 176:
            case 351:
                return 142;
            case 186:
                return 176;
            case 191:
            case 379:
            case 380:
                return 140;
            case 192:
            case 340:
                return 144;
            case 193:
                return 128;
            case 194:
                return 160;
            case 196:
                return 176;
            case 199:
                return 182;
            case 200:
                return 145;
            case 201:
                return 129;
            case 202:
                return 161;
            case 205:
                return 130;
            case 211:
                return 132;
            case 212:
                return 163;
            case 214:
                return 177;
            case 218:
                return 133;
            case 219:
            case 368:
                return 164;
            case 220:
                return 178;
            case 223:
                return 4;
            case 224:
                return 149;
            case 225:
                return 134;
            case 226:
                return 165;
            case 228:
                return 179;
            case 231:
                return 183;
            case 232:
                return 150;
            case 233:
                return 135;
            case 234:
                return 166;
            case 236:
            case 237:
                return 136;
            case 238:
                return 162;
            case 243:
                return 138;
            case 244:
                return 152;
            case 246:
                return 180;
            case 250:
                return 139;
            case 251:
                return 169;
            case 252:
                return 181;
            case 268:
                return 145;
            case 269:
                return 150;
            case 280:
                return 161;
            case 281:
                return 166;
            case 282:
                return 146;
            case 283:
                return 135;
            case 323:
                return 131;
            case 324:
                return 137;
            case 328:
                return 152;
            case 341:
                return 149;
            case 366:
                return 148;
            case 367:
                return 153;
            case 369:
                return 169;
            case 711:
                return 141;
            case 945:
                return 3;
            case 8211:
                return 45;
            case 8217:
                return 39;
            case 8592:
                return 27;// freccia sinistra
            case 8593:
                return 24;// freccia su
            case 8594:
                return 26;// freccia destra
            case 8595:
                return 25;// freccia giu
            default:
                return 0;
        }
    }

    public final void setUppercase(boolean enabled) {
        uppercase = enabled;
    }

    public final int getCharHeight() {
        return charHeight;
    }

    /**
     * fontIndex is not used; the path is fixed and exceptions become a null image.
     */
    private static Image loadFont(byte fontIndex) throws Throwable {
        try {
            return ResourceReader.loadImage("/font.png");
        } catch (Exception exception) {
            return null;
        }
    }
}
