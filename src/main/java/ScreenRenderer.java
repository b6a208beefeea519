/*
 * Paints every game screen through one lazily created instance whose paint method is the entry
 * point. paint hands over to an overlay screen when one is active; otherwise paintByState picks a
 * painter from GameState.state and gameType, and paint then layers the loading box, popup, banner,
 * soft-key bar and ending page on top. While GameState.redrawBuffer is set, the drawing wrappers
 * send output to an offscreen buffer. Pages therefore draw their static parts once, clear the
 * flag, copy the buffer with paintBuffer, and then draw animated cursors and prompts straight to
 * the screen. Layout comes from the sizes of images fetched by id and from the shared BitmapFont's
 * metrics, with state read from and partly written back to static GameState fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面描画クラス（シングルトン）
 * Draws various screens and overlays for the game.
 */
public final class ScreenRenderer {

    // Full screen width
    public static int screenWidth;
    // Full screen height
    public static int screenHeight;

    /**
     * Pixel shift added to the coordinates drawn by drawVerticalLines, drawHorizontalLines,
     * paintPopup and paintFlash; the constructor starts it at zero.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ScreenRenderer instance;

    /**
     * Offscreen image of screenWidth by screenHeight pixels; the wrappers draw into it while
     * GameState.redrawBuffer is true, and paintBuffer copies its left 176 columns to the screen.
     */
    private Image buffer;

    /**
     * Graphics of the offscreen buffer; every wrapper swaps it in for the caller's Graphics while
     * GameState.redrawBuffer is set.
     */
    private Graphics bufferGraphics;

    /**
     * Game state object passed to the first getInstance call; read here for softKeyLabels,
     * creditPages and position.
     */
    private GameState game;

    /**
     * Holds the GameState.config reference as it stood when the instance was built.
     */
    private GameConfig palette;

    /**
     * True until the first non-overlay paint, which applies the menu font to both the screen and
     * buffer graphics and then clears it so this happens once.
     */
    private boolean fontApplied = true;

    // Bitmap font used for all major text rendering.
    public static BitmapFont textRenderer;

    /**
     * Pixel height of the framed text panel: two copies of image 142's height plus a count of
     * image 143 rows. paintLevelSelect, paintResults and paintPage recompute it before use.
     */
    private int listHeight = -1;

    /**
     * Y of the page arrows and title text, computed while paintLevelSelect redraws its buffer and
     * reused on the following frames when that block is skipped.
     */
    private int titleY = 0;

    // Overlay screen painted instead of the game while it is active.
    public static AdScreen overlay;

    /**
     * The static screen size must be set before the buffer is created below, because createImage
     * reads these fields; before the first getInstance call both are zero.
     */
    private ScreenRenderer(GameState gs) {
        screenHeight = 208;
        screenWidth = 176;
        // The font must exist before any layout runs, since getLineHeight and measureText read it
        // directly.
        textRenderer = new BitmapFont(0xFFFFFF);
        textRenderer.uppercase = false;
        offsetX = 0;
        offsetY = 0;
        game = gs;
        // Allocated once at 176 by 208; later redraws reuse the same image rather than clearing
        // it.
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        palette = GameState.config;
    }

    /**
     * The argument only matters on the first call; afterwards the existing instance is returned
     * and a different GameState passed in has no effect.
     */
    public static ScreenRenderer getInstance(GameState gs) {
        if (instance == null) {
            instance = new ScreenRenderer(gs);
        }
        return instance;
    }

    // Main paint entry point; selects rendering path based on overlay/state.
    protected final void paint(Graphics g) {
        // With an overlay active nothing of the game is drawn, and repaintPending is left as it
        // was, so a pending repaint is still serviced after the overlay closes.
        if (GameState.overlayActive) {
            if (overlay != null) {
                overlay.paint(g);
            }
            return;
        }
        // The menu font is set on both targets on the first real frame, because text can later go
        // to either the screen or the buffer.
        if (fontApplied) {
            fontApplied = false;
            g.setFont(GameState.fonts[GameState.menuFont]);
            bufferGraphics.setFont(GameState.fonts[GameState.menuFont]);
        }
        // No repaint requested: return before the painting flag is set and without touching the
        // counter.
        if (GameState.repaintPending == 0) {
            return;
        }
        // Marks that a frame has been painted; this method does not clear it.
        GameState.painting = true;
        if (g != null) {
            try {
                // Removes any translation left on the Graphics by subtracting its current origin,
                // so every coordinate below is an absolute screen pixel; the clip is then reset to
                // the full screen.
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                g.setClip(0, 0, screenWidth, screenHeight);
                // Order matters: the state's scene is drawn first, so the dialogs, banner,
                // soft-key bar and ending page that follow appear over it.
                paintByState(g);
                // Bit 2 shows the loading box and bit 1 the popup; with both set, the popup is
                // drawn second so it lies above the box, and paintFlash greys its own text in that
                // case.
                if (GameState.dialogFlags != 0) {
                    if ((GameState.dialogFlags & 2) != 0) {
                        paintFlash(g);
                        System.currentTimeMillis();
                    }
                    if ((GameState.dialogFlags & 1) != 0) {
                        paintPopup(g);
                    }
                }
                // Loading is finished only after the frame that shows the bar at 100 percent has
                // been drawn, so the full bar is visible at least once.
                if (GameState.loading && GameState.loadProgress == 100) {
                    GameState.finishLoading();
                }
                if (GameState.showBanner) {
                    paintFrame(g);
                }
                // The soft-key strip appears on screens above 10, except screen 90, and only when
                // soft keys are enabled; it covers everything from GameState.viewHeight down to
                // the bottom edge.
                if (GameState.screen > 10 && GameState.screen != 90 && GameState.showSoftKeys) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x2F4662);
                    g.fillRect(0, GameState.viewHeight, screenWidth, screenHeight - GameState.viewHeight);
                    // Image 123 is bottom-anchored on the top edge of image 132, which is itself
                    // anchored to the bottom of the screen, so the two stack upward.
                    g.drawImage(getImage(123), 0, screenHeight - getImage(132).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    g.drawImage(getImage(132), 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    // Sound and vibration icons between the soft key labels.
                    int controlsX = screenWidth >> 1;
                    // With a 176-pixel screen the gap is 176/12 = 14 and halfGap below is 14/3 =
                    // 4, so the icons cluster about 4 pixels either side of the centre line.
                    int controlsGap = screenWidth / 12;
                    // Icons sit directly above the strip of image 132, with their own height taken
                    // from image 133.
                    int iconY = screenHeight - getImage(133).getHeight() - getImage(132).getHeight();
                    int halfGap = controlsGap / 3;
                    // Image 133 is a strip of square frames whose side is its height; frame 0 goes
                    // two frames left of the centre gap.
                    drawImageClipped(g, getImage(133), controlsX - halfGap - 2 * getImage(133).getHeight(), iconY, 0, 0,
                            getImage(133).getHeight(), getImage(133).getHeight());
                    // Source x picks the frame: one frame width (frame 1) normally, two widths
                    // (frame 2) when GameConfig.paused is set.
                    int soundFrame = getImage(133).getHeight();
                    if (GameConfig.paused) {
                        soundFrame = getImage(133).getHeight() * 2;
                    }
                    drawImageClipped(g, getImage(133), controlsX - halfGap - getImage(133).getHeight(), iconY, soundFrame, 0,
                            getImage(133).getHeight(), getImage(133).getHeight());
                    // The vibration icon spans two frames starting at frame 3 and is drawn right
                    // of the centre gap only while vibration is on.
                    if (GameConfig.vibrateOn) {
                        drawImageClipped(g, getImage(133), controlsX + halfGap, iconY, 3 * getImage(133).getHeight(), 0,
                                2 * getImage(133).getHeight(), getImage(133).getHeight());
                    }
                    // Labels use MIDP font 0 in color 0; the previous white is restored after
                    // them.
                    g.setFont(GameState.fonts[0]);
                    g.setColor(0x0);
                    // For a 176-pixel screen the left label is centred at 176/7 = 25 and the right
                    // one at 176 - 25 = 151, mirroring each other.
                    int left = screenWidth / 7;
                    // Vertically centred on the bottom strip, lifted by 2 pixels.
                    int labelY = screenHeight - (getImage(132).getHeight() >> 1) - 2;
                    drawTextOrSkip(g, game.softKeyLabels[0], left, labelY, Graphics.HCENTER | Graphics.VCENTER);
                    int right = screenWidth - left;
                    drawTextOrSkip(g, game.softKeyLabels[1], right, labelY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0xFFFFFF);
                }
                // The ending page only shows on screen 90, which skips the soft-key strip above.
                if (GameState.screen == 90 && GameState.endingVisible) {
                    paintEnding(g);
                }
            } catch (Throwable t) {
                // Any error thrown by a painter is printed and swallowed here, so control still
                // reaches the repaintPending reset and the next frame is not blocked.
                t.printStackTrace();
                System.out.println("error: " + t.getMessage());
                System.out.println("class: " + t.getClass());
            }
        }
        // Reached even when g is null, so a pending repaint is cleared whether or not anything was
        // drawn.
        GameState.repaintPending = 0;
    }

    // Paints the title menu pages.
    private void paintMenu(Graphics g) throws Throwable {
        // Advances the frame state first; below phase 15 the page is only a plain fill, with none
        // of the sub-pages drawn.
        GameState.updateFrame();
        if (GameState.phase < 15) {
            g.setColor(0x2F4662);
            fillRect(g, 0, 0, 176, screenHeight);
            return;
        }
        // The header (image 121) at the top, image 122 at y 196 and the background fill go into
        // the buffer only on frames that rebuild it.
        if (GameState.redrawBuffer) {
            drawImage(g, getImage(121), 0, 0, Graphics.TOP | Graphics.LEFT);
            drawImage(g, getImage(122), 0, 196, Graphics.TOP | Graphics.LEFT);
            setColor(g, 0x1F5EB5);
            fillRect(g, 0, getImage(121).getHeight(), 176, screenHeight);
        }
        // subMode selects the page; each page ends by clearing redrawBuffer and copying the
        // buffer, except values outside 0 to 4, which draw nothing further.
        switch (GameState.subMode) {
            case 0:
                paintStart(g);
                break;
            case 1:
                paintLevelSelect(g);
                break;
            case 2:
                paintRanking(g);
                break;
            case 3:
                paintCounter(g);
                break;
            case 4:
                paintBlank(g);
                break;
            default:
                break;
        }
        // The curtain is painted over whichever page was drawn.
        paintScrollBar(g);
    }

    // Renders the menu list with a bouncing cursor.
    private void paintOptions(Graphics g) throws Throwable {
        // lineStep equals the line height; the list sits between the header, logo and the bottom
        // of the view.
        setFontIndex(g, GameState.menuFont);
        int widest = 0;
        int lineStep = getLineHeight() * 100 / 100;
        int headerHeight = getImage(121).getHeight();
        int logoHeight = getImage(35 + GameState.logoIndex(GameState.language)).getHeight();
        int top = GameState.viewHeight - (headerHeight + logoHeight + 2 * getLineHeight() + 5) >> 1;
        int logoBottom = top + (headerHeight + logoHeight);
        // The list starts one line step plus a pixel above the bottom of the logo.
        int listY = logoBottom - (lineStep + 1);
        for (int i = 0; i < GameState.menuItems.length; i++) {
            int width;
            if ((width = measureText(GameState.menuItems[i])) > widest) {
                widest = width;
            }
        }
        // Left edge of the widest item when centred; the cursor is right-anchored here, so it
        // never overlaps any centred item.
        int cursorX = GameState.viewWidth - widest >> 1;
        // With ads present, the list moves up by half a line step to make room.
        if (AdConfig.hasAds()) {
            listY -= lineStep + 1 >> 1;
            int last = GameState.menuItems.length - 1;
            // In German, the last item is swapped for string 256 when it plus two cursor widths
            // would exceed 176 pixels; the replacement is written back into menuItems, so it
            // persists for later frames.
            if (GameState.languageNames[GameState.language].equals("Deutsch")
                    && measureText(GameState.menuItems[last]) + 2 * getImage(41).getWidth() > 176) {
                GameState.menuItems[last] = GameConfig.getString(256);
            }
        }
        // Items go into the buffer only on a rebuild; the buffer copy restores them on later
        // frames.
        if (GameState.redrawBuffer) {
            for (int i = 0; i < GameState.menuItems.length; i++) {
                drawTextOrSkip(g, GameState.menuItems[i], GameState.viewWidth >> 1, listY + i * lineStep + 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Clearing the flag before the copy makes the following cursor draw go to the screen, on
        // top of the copied buffer.
        GameState.redrawBuffer = false;
        paintBuffer(g);
        int phase = GameState.animFrame % 8;
        // For animFrame%8 of 0 through 7, bounce is 4,4,4,4,4,3,2,1, so the cursor rests then
        // slides toward the text.
        int bounce = phase < 4 ? 4 : 8 - phase;
        // Cursor centre is at row selectedIndex of the list, 2 pixels down plus half a line.
        drawImage(g, getImage(41), cursorX - bounce - 1, listY + 2 + lineStep * GameState.selectedIndex + (getLineHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
    }

    // Renders the title/start screen.
    private void paintStart(Graphics g) throws Throwable {
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        setFontIndex(g, GameState.menuFont);
        // On a rebuild, the background (image 59), bottom image 116, the language logo and strings
        // 208 and 209 are drawn into the buffer, with 209 one line above 208.
        if (GameState.redrawBuffer) {
            drawImage(g, getImage(59), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawImage(g, getImage(116), centerX, GameState.viewHeight, Graphics.HCENTER | Graphics.BOTTOM);
            drawImage(g, getImage(35 + GameState.logoIndex(GameState.language)), centerX, getImage(121).getHeight(), Graphics.HCENTER | Graphics.TOP);
            drawTextOrSkip(g, GameConfig.getString(208), centerX, GameState.viewHeight - getLineHeight() - 5, Graphics.HCENTER | Graphics.TOP);
            drawTextOrSkip(g, GameConfig.getString(209), centerX, GameState.viewHeight - 2 * getLineHeight() - 5, Graphics.HCENTER | Graphics.TOP);
        }
        // menuState 0 is the press-key screen: string 207 blinks, shown while bit 4 of
        // frameCounter is set (four frames on, four off).
        if (GameState.menuState == 0) {
            GameState.redrawBuffer = false;
            paintBuffer(g);
            if ((GameState.frameCounter & 4) != 0) {
                int y = screenHeight >> 1;
                int x = screenWidth >> 1;
                drawTextOrSkip(g, GameConfig.getString(207), x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            // Called while redrawBuffer is still true, so paintOptions adds its items to the same
            // rebuilt buffer before clearing the flag.
            paintOptions(g);
        }
    }

    // Renders a framed text page with a scrolling title and page arrows.
    private void paintLevelSelect(Graphics g) throws Throwable {
        int headerHeight = getImage(121).getHeight();
        if (GameState.redrawBuffer) {
            String[][][] descriptions = new String[2][][];
            descriptions[0] = new String[4][];
            for (int i = 0; i < descriptions[0].length; i++) {
                descriptions[0][i] = GameState.wrapText(GameConfig.getString(23 + i), 176);
            }
            descriptions[1] = new String[3][];
            for (int i = 0; i < descriptions[1].length; i++) {
                descriptions[1][i] = GameState.wrapText(GameConfig.getString(27 + i), 176);
            }
            // Per-language images are laid out in blocks of languageImageStride ids, with offset 5
            // holding this page's logo.
            int logoId = 5 + GameState.language * GameState.languageImageStride;
            drawImage(g, getImage(125), 0, headerHeight, Graphics.TOP | Graphics.LEFT);
            // The logo is centred horizontally and placed one eighth of image 125's height below
            // the header, raised by 3/17 of its own height.
            drawImage(g, getImage(logoId), GameState.viewWidth - getImage(logoId).getWidth() >> 1,
                    headerHeight + getImage(125).getHeight() / 8 - 3 * getImage(logoId).getHeight() / 17, Graphics.TOP | Graphics.LEFT);
            int tickSize = getImage(134).getHeight();
            // Image 134 is a strip of square frames; selectedIndex picks the frame, drawn at the
            // logo's right edge and aligned to its bottom.
            drawImageClipped(g, getImage(134), (GameState.viewWidth - getImage(logoId).getWidth() >> 1) + getImage(logoId).getWidth(),
                    headerHeight + getImage(125).getHeight() / 8 - 3 * getImage(logoId).getHeight() / 17
                    + getImage(logoId).getHeight() - getImage(134).getHeight(), GameState.selectedIndex * tickSize, 0, tickSize, tickSize);
            int rows = 12;
            int textWidth = getImage(142).getWidth() * 210 / 240;
            textWidth += 10;
            String[] lines;
            // selectedIndex 0 reads strings 23 onward, any other value reads strings 27 onward;
            // subIndex picks the string within that group.
            if (GameState.selectedIndex == 0) {
                lines = GameState.wrapText(GameConfig.getString(23 + GameState.subIndex), textWidth);
            } else {
                lines = GameState.wrapText(GameConfig.getString(27 + GameState.subIndex), textWidth);
            }
            // Starting at 0 makes the loop body run once for any non-empty text, so a text panel
            // has at least 13 middle rows; empty text keeps rows at 12 and listHeight at 0.
            listHeight = 0;
            // Rows are added until the wrapped text fits into 60/65 of the panel height.
            while (lines.length * getLineHeight() > 60 * listHeight / 65) {
                rows++;
                listHeight = 2 * getImage(142).getHeight() + rows * getImage(143).getHeight();
            }
            int panelX = GameState.viewWidth - getImage(142).getWidth() >> 1;
            // The panel's bottom sits one line plus 4 pixels above the bottom of the view.
            int panelY = GameState.viewHeight - getLineHeight() - listHeight - 4;
            // The title is centred between the bottom of image 125 and the top of the panel, then
            // raised by half the arrow height.
            titleY = (headerHeight + getImage(125).getHeight() + (GameState.viewHeight - getLineHeight() - listHeight - 4)) / 2;
            titleY -= getImage(38).getHeight() / 2;
            int overlap;
            // A negative overlap means the panel top would cut into the header, band and arrow
            // row; subtracting it moves the panel down by that amount and the title by half of it.
            if ((overlap = panelY - getImage(125).getHeight() - getImage(121).getHeight() - (getImage(38).getHeight() + 4)) < 0) {
                panelY -= overlap;
                titleY -= overlap >> 1;
            }
            int y = panelY;
            drawImage(g, getImage(142), panelX, y, Graphics.TOP | Graphics.LEFT);
            y += getImage(142).getHeight();
            for (int i = 0; i < rows; i++) {
                drawImage(g, getImage(143), panelX, y, Graphics.TOP | Graphics.LEFT);
                y += getImage(143).getHeight();
            }
            drawImage(g, getImage(144), panelX, y, Graphics.TOP | Graphics.LEFT);
            setFontIndex(g, GameState.menuFont);
            int widest = 0;
            for (int i = 0; i < lines.length; i++) {
                if (measureText(lines[i]) > widest) {
                    widest = measureText(lines[i]);
                }
            }
            int margin;
            // The text margin is half the space left beside the widest line, but at most one tenth
            // of the panel width.
            if ((margin = getImage(142).getWidth() - widest >> 1) > getImage(142).getWidth() / 10) {
                margin = getImage(142).getWidth() / 10;
            }
            // The margin is added to the panel's left edge, which is centred on the 176-pixel
            // screen.
            int textX = margin + (176 - getImage(142).getWidth() >> 1);
            // Shift binds after subtraction, so this is half the spare panel height, which centres
            // the text block vertically inside the panel.
            int textTop = listHeight - lines.length * getLineHeight() >> 1;
            for (int i = 0; i < lines.length; i++) {
                drawTextOrSkip(g, lines[i], textX, textTop + panelY + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        GameState.redrawBuffer = false;
        paintBuffer(g);
        // Each wrapped line of strings 21 and 22 serves as the title of one page, picked below by
        // subIndex.
        String[][] titles = new String[2][];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = GameState.wrapText(GameConfig.getString(21 + i), 176 * 2);
        }
        drawTitleText(g, titles[GameState.selectedIndex][GameState.subIndex]);
        int phase = GameState.animFrame % 8;
        // Arrows stay still for animFrame%8 below 4, then move out by 1 to 3 pixels.
        int shift = phase < 4 ? 0 : phase - 4;
        // Arrow inset scales 16 pixels of a 240-wide layout; for viewWidth 176 it is 2816/240 =
        // 11.
        int arrowX = 16 * GameState.viewWidth / 240;
        // The first page draws a still left arrow from image 38; later pages draw the moving one
        // from image 39.
        if (GameState.subIndex == 0) {
            drawImageClipped(g, getImage(38), arrowX, titleY, 0, 0, getImage(38).getHeight(), getImage(38).getHeight());
        } else {
            drawImageClipped(g, getImage(39), arrowX - shift, titleY, 0, 0, getImage(39).getHeight(), getImage(39).getHeight());
        }
        // Once subIndex reaches stepCounter, a still right arrow (frame 2 of image 38) is drawn
        // and nothing follows.
        if (GameState.subIndex >= GameState.stepCounter) {
            drawImageClipped(g, getImage(38), GameState.viewWidth - arrowX - getImage(39).getWidth() / 4, titleY,
                    2 * getImage(38).getHeight(), 0, getImage(38).getHeight(), getImage(38).getHeight());
            return;
        }
        drawImageClipped(g, getImage(39), GameState.viewWidth - arrowX - getImage(39).getWidth() / 4 + shift, titleY,
                2 * getImage(39).getHeight(), 0, getImage(39).getHeight(), getImage(39).getHeight());
    }

    // Renders the settings rows, or the language list.
    private void paintRanking(Graphics g) throws Throwable {
        int widestLanguage = 0;
        for (int i = 0; i < GameState.languageNames.length; i++) {
            String name;
            if (measureText(name = GameState.languageNames[i]) > widestLanguage) {
                widestLanguage = measureText(name);
            }
        }
        int headerHeight = getImage(121).getHeight();
        // Shift applies to the whole sum, so this is the midpoint between the header and the
        // bottom of the view (plus image 137), raised by 3 pixels and three cell heights.
        int top = (GameState.viewHeight + headerHeight + getImage(137).getHeight() >> 1) - 3 - getImage(139).getHeight() * 3;
        // Labels start two cursor widths from the left, leaving room for the cursor and its
        // bounce.
        int labelX = 2 * getImage(41).getWidth();
        int widestLabel = 0;
        // Matches the width drawValueRow produces: 8 middle cells plus two end caps.
        int boxWidth = 8 * getImage(139).getWidth() + 2 * getImage(138).getWidth();
        for (int i = 0; i < 4; i++) {
            String label;
            if (measureText(label = GameState.getStrings(210, 4)[i]) > widestLabel) {
                widestLabel = measureText(label);
            }
        }
        // The boxes start 4 pixels right of the widest label.
        int boxX = labelX + widestLabel + 4;
        int spare;
        // If space is left on the right, half of it is added, so the boxes sit centred in that
        // space.
        if ((spare = 176 - boxX - boxWidth >> 1) > 0) {
            boxX += spare;
        }
        if (GameState.redrawBuffer) {
            // menuState 0 shows the settings page, with the header image centred halfway down the
            // space above the rows.
            if (GameState.menuState == 0) {
                drawImage(g, getImage(137), 176 - getImage(137).getWidth() >> 1, (top >> 1) + headerHeight, Graphics.LEFT | Graphics.VCENTER);
            }
            setFontIndex(g, GameState.menuFont);
            if (GameState.menuState == 0) {
                drawTextOrSkip(g, GameConfig.getString(229), screenWidth >> 1, (top >> 1) + 34 * headerHeight / 40, Graphics.HCENTER | Graphics.VCENTER);
                // Rows are 1.5 cell heights apart: value rows sit at 1, 4 and 7 half-heights below
                // top, and labels at 2, 5, 8 and 11 half-heights. arrowMask 1 marks the left
                // arrow, 2 the right.
                drawValueRow(g, boxX, top + (getImage(139).getHeight() >> 1), GameState.getStrings(214, 2)[GameConfig.paused ? 1 : 0], GameConfig.paused ? 2 : 1);
                drawTextOrSkip(g, GameState.getStrings(210, 4)[0], labelX, top + getImage(139).getHeight(), Graphics.LEFT | Graphics.VCENTER);
                String[] levels = {"1", "2", "3", "4", "5"};
                // GameConfig.level indexes a five-entry array, so it must be 1 through 5; level 1
                // marks the left arrow, level 5 the right, and levels 2 to 4 mark neither.
                drawValueRow(g, boxX, top + (getImage(139).getHeight() >> 1) * 4, levels[GameConfig.level - 1],
                        GameConfig.level == 1 ? 1 : GameConfig.level == 5 ? 2 : 0);
                drawTextOrSkip(g, GameState.getStrings(210, 4)[1], labelX, top + (getImage(139).getHeight() >> 1) * 5, Graphics.LEFT | Graphics.VCENTER);
                drawValueRow(g, boxX, top + (getImage(139).getHeight() >> 1) * 7, GameState.getStrings(214, 2)[GameConfig.vibrateOn ? 0 : 1], GameConfig.vibrateOn ? 1 : 2);
                drawTextOrSkip(g, GameState.getStrings(210, 4)[2], labelX, top + (getImage(139).getHeight() >> 1) * 8, Graphics.LEFT | Graphics.VCENTER);
                // The fourth label has no value box.
                drawTextOrSkip(g, GameState.getStrings(210, 4)[3], labelX, top + (getImage(139).getHeight() >> 1) * 11, Graphics.LEFT | Graphics.VCENTER);
            } else {
                // Any other menuState lists languages, using the MIDP font height as the row step
                // and centring the list below the header.
                int fontHeight = GameState.fonts[GameState.currentFont].getHeight();
                int step = 1 * fontHeight;
                int y = (GameState.viewHeight + headerHeight - step * (GameState.languageNames.length - 1) - fontHeight) / 2;
                int widest = measureText(GameState.languageNames[0]);
                for (int i = 1; i < GameState.languageNames.length; i++) {
                    int width;
                    if ((width = measureText(GameState.languageNames[i])) > widest) {
                        widest = width;
                    }
                }
                for (int i = 0; i < GameState.languageNames.length; i++) {
                    if (i == GameState.selectedIndex) {
                        // The cursor goes one widest-name width left of centre, beside the
                        // selected row only.
                        drawImage(g, getImage(41), (screenWidth >> 1) - widest, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawTextOrSkip(g, GameState.languageNames[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    y += step;
                }
            }
        }
        GameState.redrawBuffer = false;
        paintBuffer(g);
        // The bouncing cursor is drawn after the buffer copy; row r sits 3r+2 half-heights of
        // image 138 below top, which lines up with the labels drawn at 2, 5, 8 and 11.
        if (GameState.menuState == 0) {
            int phase = GameState.animFrame % 8;
            int bounce = phase < 4 ? 4 : 8 - phase;
            int row = GameState.selectedIndex;
            drawImage(g, getImage(41), labelX - 1 - bounce - getImage(41).getWidth(),
                    top + 2 + (getImage(138).getHeight() >> 1) * (row * 3 + 2), Graphics.LEFT | Graphics.VCENTER);
        }
    }

    // Draws a value box with left/right arrows; bits of arrowMask highlight the arrows.
    private void drawValueRow(Graphics g, int x, int y, String s, int arrowMask) throws Throwable {
        measureText(GameConfig.getString(215));
        int innerWidth = 0;
        int startX = x;
        // Left cap (138), eight middle cells (139) and right cap (140) are drawn side by side,
        // each centred vertically on the row.
        drawImage(g, getImage(138), x, y + (getImage(138).getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
        int cellX = startX + getImage(138).getWidth();
        for (int i = 0; i < 8; i++) {
            drawImage(g, getImage(139), cellX, y + (getImage(139).getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
            innerWidth += getImage(139).getWidth();
            cellX += getImage(139).getWidth();
        }
        drawImage(g, getImage(140), cellX, y + (getImage(140).getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
        setFontIndex(g, GameState.menuFont);
        // Total row width, used both to centre the value text and to place the right arrow.
        int rowWidth = innerWidth + 2 * getImage(138).getWidth();
        drawTextOrSkip(g, s, x - 1 + (rowWidth >> 1), y - 1 + (getImage(139).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        // Inset that centres an arrow frame inside the cap's width, less one pixel.
        int arrowInset = (getImage(138).getWidth() - getImage(42).getHeight() >> 1) - 1;
        for (int i = 0; i < 2; i++) {
            int arrowId = 42;
            // Bit i of arrowMask switches arrow i from image 42 to image 40; bit 0 is the left
            // arrow and bit 1 the right.
            if ((arrowMask & 1 << i) != 0) {
                arrowId = 40;
            }
            if (i == 0) {
                // Arrow images hold two square frames side by side, so width>>2 is half a frame
                // and centres it vertically; the left arrow uses frame 0 and the right arrow frame
                // 1.
                drawImageClipped(g, getImage(arrowId), x + arrowInset, y + (getImage(138).getHeight() >> 1) - (getImage(arrowId).getWidth() >> 2), 0, 0,
                        getImage(arrowId).getHeight(), getImage(arrowId).getHeight());
            } else {
                drawImageClipped(g, getImage(arrowId), x + rowWidth - getImage(arrowId).getHeight() - arrowInset,
                        y + (getImage(138).getHeight() >> 1) - (getImage(arrowId).getWidth() >> 2), getImage(arrowId).getHeight(), 0,
                        getImage(arrowId).getHeight(), getImage(arrowId).getHeight());
            }
        }
    }

    // Only copies the buffer to the screen.
    private void paintBlank(Graphics g) {
        // The buffer is copied unchanged; this page adds nothing of its own.
        GameState.redrawBuffer = false;
        paintBuffer(g);
    }

    // Renders a selectable list, or a paged list with page arrows.
    private void paintCounter(Graphics g) throws Throwable {
        setFontIndex(g, GameState.menuFont);
        int headerHeight = getImage(121).getHeight();
        switch (GameState.menuState) {
            case 0: {
                // Starts at the centre and moves left to the left edge of the widest centred item.
                int left = GameState.viewWidth >> 1;
                for (int i = 0; i < GameState.menuItems.length; i++) {
                    int x = (GameState.viewWidth >> 1) - (measureText(GameState.menuItems[i]) >> 1);
                    if (left > x) {
                        left = x;
                    }
                }
                int cursorX = left - getImage(41).getWidth();
                // Items are 1.25 lines apart; with 4 items and a 12-pixel line the list height
                // term is 5*3*12*100/400 = 45, and top centres the list between two header
                // heights.
                int top = (GameState.viewHeight - (headerHeight << 1) - 5 * (GameState.menuItems.length - 1) * getLineHeight() * 100 / 400 - getLineHeight() >> 1) + headerHeight;
                if (GameState.redrawBuffer) {
                    for (int i = 0; i < GameState.menuItems.length; i++) {
                        // Items are centred on x 88, the middle of a 176-pixel screen.
                        drawTextOrSkip(g, GameState.menuItems[i], 88, top + i * (getLineHeight() * 5 * 100 / 400), Graphics.HCENTER | Graphics.TOP);
                    }
                }
                GameState.redrawBuffer = false;
                paintBuffer(g);
                int phase = GameState.animFrame % 8;
                int bounce = phase < 4 ? 4 : 8 - phase;
                // The cursor is horizontally centred on cursorX minus the bounce, in the selected
                // item's row.
                drawImage(g, getImage(41), cursorX - bounce, top + getLineHeight() * 5 * 100 / 400 * GameState.selectedIndex, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            case 2:
            case 3:
                if (GameState.redrawBuffer) {
                    int y = headerHeight;
                    for (int i = 0; i < GameState.menuItems.length; i++) {
                        // On menuState 2, items after the first are left-aligned at
                        // GameState.columnX while the first stays centred; menuState 3 centres all
                        // of them.
                        if (GameState.menuState == 2 && i > 0) {
                            drawTextOrSkip(g, GameState.menuItems[i], GameState.columnX, y + i * (getLineHeight() * 100 / 100), Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawTextOrSkip(g, GameState.menuItems[i], GameState.viewWidth >> 1, y + i * (getLineHeight() * 100 / 100), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    if (GameState.menuState == 2) {
                        // The page counter reads "(current/total)" from creditPages, centred 10
                        // pixels above the bottom.
                        String pageLabel = "(" + (GameState.selectedIndex + 1) + "/" + game.creditPages.length + ")";
                        int labelWidth = measureText(pageLabel);
                        int arrowWidth = measureText("\u2190");
                        String leftArrow = "\u2190";
                        String rightArrow = "\u2192";
                        drawTextOrSkip(g, pageLabel, 88, GameState.viewHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                        // The left arrow appears only after the first page and the right arrow
                        // only before the last, so the ends show no arrow pointing outward.
                        if (GameState.selectedIndex > 0) {
                            drawTextOrSkip(g, leftArrow, 88 - labelWidth - (arrowWidth >> 1), GameState.viewHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (GameState.selectedIndex < game.creditPages.length - 1) {
                            drawTextOrSkip(g, rightArrow, 88 + labelWidth, GameState.viewHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                GameState.redrawBuffer = false;
                paintBuffer(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a numbered grid for picking any of 34 games, with the chosen entry highlighted and its
     * name below; nothing is drawn below phase 5 or from phase 100 on.
     */
    private void paintGameSelect(Graphics g) throws Throwable {
        String title = "Select Game";
        String[] names = new String[]{"Avoid Missile", "Jump", "Rocket Punch", "Follow-the-Number", "Up/Down+Centre Button",
                "Follow-the-Direction", "OP1", "SD1-1", "SD1-2", "SD1-3", "ED1", "OP2", "SD2-1", "SD2-2", "ED2", "Staff Roll"};
        GameState.updateFrame();
        if (GameState.phase < 5) {
            return;
        }
        if (GameState.phase >= 100) {
            return;
        }
        // Uses the Graphics directly, so this screen skips the buffer entirely and redraws every
        // frame.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        setFontIndex(g, GameState.menuFont);
        int lineHeight = getLineHeight();
        int titleWidth = measureText(title);
        int titleTop = lineHeight + 8;
        g.setColor(0xFFFF);
        g.drawString(title, (GameState.viewWidth >> 1) - (titleWidth >> 1), titleTop, Graphics.TOP | Graphics.LEFT);
        // Grid of 8 columns, each the width of "99 ", centred horizontally, with rows one line
        // plus 8 pixels apart.
        int gridY = titleTop + (lineHeight + 16);
        int cellWidth = measureText("99 ");
        int gridX = GameState.viewWidth - cellWidth * 8 >> 1;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 34; i++) {
            // Numbers 1 to 9 get a leading space to align with two-digit ones; for larger numbers
            // the leading "" makes the two digits join as text, so 34 becomes "3" then "4".
            if (i < 9) {
                g.drawString(" " + (i + 1), gridX + i % 8 * cellWidth, gridY + (lineHeight + 8) * (i / 8), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("" + (i + 1) / 10 + (i + 1) % 10, gridX + i % 8 * cellWidth, gridY + (lineHeight + 8) * (i / 8), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The selected number is drawn again on top in a different color.
        g.setColor(0xFF0000);
        if (GameState.selectedGame < 9) {
            g.drawString(" " + (GameState.selectedGame + 1), gridX + GameState.selectedGame % 8 * cellWidth,
                    gridY + (lineHeight + 8) * (GameState.selectedGame / 8), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("" + (GameState.selectedGame + 1) / 10 + (GameState.selectedGame + 1) % 10, gridX + GameState.selectedGame % 8 * cellWidth,
                    gridY + (lineHeight + 8) * (GameState.selectedGame / 8), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        String label;
        // The first 24 entries are named by their game type plus level+1; from 24 on the name
        // comes from the fixed list at offset 6, so 24 shows "OP1" and 33 shows "Staff Roll".
        if (GameState.selectedGame < 24) {
            label = names[GameState.gameTypes[GameState.selectedGame]] + " " + (GameState.gameLevels[GameState.selectedGame] + 1);
        } else {
            label = names[GameState.selectedGame - 24 + 6];
        }
        g.drawString(label, (GameState.viewWidth >> 1) - (measureText(label) >> 1), GameState.viewHeight - 30, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the result panel with the two chosen items and the result lines.
    private void paintResults(Graphics g) throws Throwable {
        // Nothing is drawn before phase 10.
        if (GameState.phase < 10) {
            return;
        }
        int headerHeight = getImage(121).getHeight();
        // The result panel always has 12 middle rows.
        listHeight = 2 * getImage(142).getHeight() + 12 * getImage(143).getHeight();
        int panelX = GameState.viewWidth - getImage(142).getWidth() >> 1;
        int boardX = GameState.viewWidth - getImage(141).getWidth() >> 1;
        // The panel, the icon row, the board and 2 spacing pixels are stacked, and the whole block
        // is centred in the space below the header.
        int blockHeight = 2 + listHeight + getImage(141).getHeight() + getImage(43).getHeight();
        int available = GameState.viewHeight - headerHeight;
        int panelY = (available - blockHeight >> 1) + headerHeight;
        int iconY = panelY + listHeight + 1;
        int boardY = iconY + 1 + getImage(43).getHeight();
        // Text and icon centres sit 80/352 of the board width from the left, and mirrored from the
        // right.
        int leftCenter = 80 * getImage(141).getWidth() / 352;
        int rightCenter = getImage(141).getWidth() - leftCenter;
        int leftIconX = leftCenter - (getImage(43).getWidth() >> 1);
        int rightIconX = rightCenter - (getImage(43).getWidth() >> 1);
        int markY = panelY + listHeight - getImage(63).getHeight() / 6 - 2;
        // The blinking marker goes at 92 percent across and 88 percent down the panel.
        int blinkX = panelX + 92 * getImage(142).getWidth() / 100;
        int blinkY = panelY + 88 * listHeight / 100;
        // For two lines, the board's free height is cut into thirds; the second line follows the
        // first after one line height plus the same gap, less 3. singleLineY centres one line.
        int firstLineY = boardY + (getImage(141).getHeight() - 2 * getLineHeight()) / 3;
        int secondLineY = firstLineY + getLineHeight() + (firstLineY - boardY) - 3;
        int singleLineY = boardY + (getImage(141).getHeight() - getLineHeight()) / 2;
        int textY = panelY + getImage(142).getHeight();
        if (GameState.redrawBuffer) {
            setFontIndex(g, GameState.menuFont);
            drawImage(g, getImage(121), 0, 0, Graphics.TOP | Graphics.LEFT);
            // Image 122 is placed at 216/240 of the screen height, which for 208 is 187.
            drawImage(g, getImage(122), 0, 216 * screenHeight / 240, Graphics.TOP | Graphics.LEFT);
            setColor(g, 0x1F5EB5);
            fillRect(g, 0, headerHeight, GameState.viewWidth, GameState.viewHeight - getImage(121).getHeight());
            drawImage(g, getImage(142), panelX, panelY, Graphics.TOP | Graphics.LEFT);
            int y = panelY + getImage(142).getHeight();
            for (int i = 0; i < 12; i++) {
                drawImage(g, getImage(143), panelX, y, Graphics.TOP | Graphics.LEFT);
                y += getImage(143).getHeight();
            }
            drawImage(g, getImage(144), panelX, y, Graphics.TOP | Graphics.LEFT);
            drawImage(g, getImage(141), boardX, boardY, Graphics.TOP | Graphics.LEFT);
            if (GameState.firstChoice >= 0) {
                // Image 43 frames the icon; the choice's own image is cut to its first square
                // frame, inset by 2 pixels.
                drawImage(g, getImage(43), leftIconX, iconY, Graphics.TOP | Graphics.LEFT);
                drawImageClipped(g, getImage(46 + GameState.firstChoice), leftIconX + 2, iconY + 2, 0, 0,
                        getImage(46 + GameState.firstChoice).getHeight(), getImage(46 + GameState.firstChoice).getHeight());
                int saved = GameState.firstChoice;
                int split;
                // A '#' after the first character splits the name into two lines, so "AB#CD" gives
                // "AB" and "CD". A '#' at index 0 or no '#' draws the whole string on one centred
                // line.
                if ((split = GameConfig.getString(30 + GameState.firstChoice).indexOf("#")) > 0) {
                    String first = GameConfig.getString(30 + GameState.firstChoice).substring(0, split);
                    String second = GameConfig.getString(30 + GameState.firstChoice).substring(split + 1);
                    drawTextOrSkip(g, first, leftCenter, firstLineY, Graphics.HCENTER | Graphics.TOP);
                    drawTextOrSkip(g, second, leftCenter, secondLineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawTextOrSkip(g, GameConfig.getString(30 + GameState.firstChoice), leftCenter, singleLineY, Graphics.HCENTER | Graphics.TOP);
                }
                GameState.firstChoice = saved;
            }
            if (GameState.secondChoice >= 0) {
                // An unlocked second choice shows frame 1 of its image, and a locked one frame 0.
                if (GameState.unlocked[GameState.secondChoice]) {
                    drawImage(g, getImage(43), rightIconX, iconY, Graphics.TOP | Graphics.LEFT);
                    drawImageClipped(g, getImage(46 + GameState.secondChoice), rightIconX + 2, iconY + 2, getImage(46 + GameState.secondChoice).getHeight(), 0,
                            getImage(46 + GameState.secondChoice).getHeight(), getImage(46 + GameState.secondChoice).getHeight());
                } else {
                    drawImage(g, getImage(43), rightIconX, iconY, Graphics.TOP | Graphics.LEFT);
                    drawImageClipped(g, getImage(46 + GameState.secondChoice), rightIconX + 2, iconY + 2, 0, 0,
                            getImage(46 + GameState.secondChoice).getHeight(), getImage(46 + GameState.secondChoice).getHeight());
                }
                int saved = GameState.secondChoice;
                int split;
                if ((split = GameConfig.getString(30 + GameState.secondChoice).indexOf("#")) > 0) {
                    String first = GameConfig.getString(30 + GameState.secondChoice).substring(0, split);
                    String second = GameConfig.getString(30 + GameState.secondChoice).substring(split + 1);
                    drawTextOrSkip(g, first, rightCenter, firstLineY, Graphics.HCENTER | Graphics.TOP);
                    drawTextOrSkip(g, second, rightCenter, secondLineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawTextOrSkip(g, GameConfig.getString(30 + GameState.secondChoice), rightCenter, singleLineY, Graphics.HCENTER | Graphics.TOP);
                }
                GameState.secondChoice = saved;
            }
        }
        if (GameState.redrawBuffer) {
            // position 0 or 1 draws the matching marker at the panel's bottom, nudged by
            // Tables.adjust.
            if (game.position == 0) {
                drawImage(g, getImage(63), panelX + Tables.adjust[0], markY, Graphics.TOP | Graphics.LEFT);
            }
            if (game.position == 1) {
                drawImage(g, getImage(64), panelX + getImage(144).getWidth() + Tables.adjust[1], markY, Graphics.TOP | Graphics.LEFT);
            }
            // The ticker text is drawn into the rebuilt buffer when a projectile or ticker is
            // active.
            if (GameState.projectileActive || GameState.tickerActive) {
                drawTitleText(g, GameState.tickerText);
            }
        }
        // A negative menuState skips the result lines and the blink, leaving only the buffer copy.
        if (GameState.menuState >= 0) {
            if (GameState.redrawBuffer) {
                String[] lines = GameState.getResultLines();
                int widest = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (textRenderer.stringWidth(lines[i]) > widest) {
                        widest = textRenderer.stringWidth(lines[i]);
                    }
                }
                // Lines start one "W" width inside the panel, just below the top cap.
                int textX = panelX + textRenderer.stringWidth("W");
                for (int i = 0; i < lines.length; i++) {
                    drawTextOrSkip(g, lines[i], textX, textY + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            GameState.redrawBuffer = false;
            paintBuffer(g);
            // The marker shows on 3 of every 4 frames, hidden when frameCounter%4 is 0.
            if ((GameState.frameCounter & 3) != 0) {
                drawImage(g, getImage(131), blinkX, blinkY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            GameState.redrawBuffer = false;
            paintBuffer(g);
        }
    }

    // Renders a story picture with its caption.
    private void paintCredits(Graphics g) throws Throwable {
        // Below phase 4 the view is only filled with color 0.
        if (GameState.phase < 4) {
            setColor(g, 0);
            fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
            return;
        }
        // Chapter 1 after stage 6 uses image 93; every other case uses image 94.
        int pictureHeight = getImage(GameState.chapter == 1 && GameState.stageIndex > 6 ? 93 : 94).getHeight();
        // The picture sits 4/17 of the free height from the top, centred horizontally, and moves
        // up 6 pixels for languages 2 and 3.
        int pictureY = 4 * (GameState.viewHeight - pictureHeight) / 17;
        int pictureWidth = getImage(GameState.chapter == 1 && GameState.stageIndex > 6 ? 93 : 94).getWidth();
        int pictureX = GameState.viewWidth - pictureWidth >> 1;
        if (GameState.language == 2 || GameState.language == 3) {
            pictureY -= 6;
        }
        if (GameState.redrawBuffer) {
            setColor(g, 0);
            fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
            drawImage(g, getImage(GameState.chapter == 1 && GameState.stageIndex > 6 ? 93 : 94), pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
            setColor(g, 0xFFFFFF);
            setFontIndex(g, GameState.menuFont);
            // String 227 is centred in the space above the picture.
            drawText(g, GameConfig.getString(227), GameState.viewWidth >> 1, (pictureY >> 1) - (getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            int textIndex;
            // Chapter 0 picks text 0 before stage 9 and 1 after; other chapters pick 1 before
            // stage 6, 2 before stage 13, and 3 after, so chapter 1 stage 10 reads string 179.
            switch (GameState.chapter) {
                case 0:
                    textIndex = GameState.stageIndex < 9 ? 0 : 1;
                    break;
                default:
                    textIndex = GameState.stageIndex < 6 ? 1 : GameState.stageIndex < 13 ? 2 : 3;
                    break;
            }
            String[] lines = GameState.wrapText(GameConfig.getString(177 + textIndex), GameState.viewWidth - 2);
            int below = GameState.viewHeight - (pictureY + pictureHeight);
            // Centres the text block in the space below the picture, then lifts it by one line.
            int y = (below - lines.length * getLineHeight() >> 1) + (pictureY + pictureHeight) - getLineHeight();
            // For text 2 in languages 2 and 3 the block starts 8 pixels lower and lines are 3
            // pixels closer.
            if (textIndex == 2 && (GameState.language == 2 || GameState.language == 3)) {
                y += 8;
            }
            for (int i = 0; i < lines.length; i++) {
                drawText(g, lines[i], GameState.viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += getLineHeight();
                if (textIndex == 2 && (GameState.language == 2 || GameState.language == 3)) {
                    y -= 3;
                }
            }
        }
        GameState.redrawBuffer = false;
        paintBuffer(g);
        setColor(g, 0xFFFFFF);
        setFontIndex(g, GameState.menuFont);
        // The prompt blinks at the bottom like the other pages, using bit 4 of frameCounter.
        if ((GameState.frameCounter & 4) != 0) {
            drawText(g, GameConfig.getString(207), GameState.viewWidth >> 1, GameState.viewHeight - (getLineHeight() + 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a help page: the body is built into the buffer once, then the title ticker and a
     * blinking prompt go on top each frame; nothing is drawn before phase 4.
     */
    private void paintHelp(Graphics g) throws Throwable {
        GameState.updateFrame();
        if (GameState.phase < 4) {
            return;
        }
        if (GameState.redrawBuffer) {
            paintPage(g);
        }
        GameState.redrawBuffer = false;
        paintBuffer(g);
        // Each helpPages entry packs a group in the bits above 8 and an item in the low byte, so
        // 0x0203 is group 2, item 3.
        int entry = GameState.helpPages[GameState.chapter][GameState.stageIndex];
        int group = entry >> 8;
        drawTitleText(g, GameConfig.getString(GameState.helpTextIds[group][entry & 0xFF]));
        setColor(g, 0xFFFFFF);
        setFontIndex(g, GameState.menuFont);
        // Phase 6 adds the blinking prompt, while phase 5 shows none.
        switch (GameState.phase) {
            case 5:
                return;
            case 6:
                if ((GameState.frameCounter & 4) != 0) {
                    drawTextOrSkip(g, GameConfig.getString(207), 88, GameState.viewHeight - getLineHeight() - 2, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws image 58 on color 0 during phases 1 to 5 and, from phase 3, slides a text page through
     * the view.
     */
    private void paintMessage(Graphics g) throws Throwable {
        GameState.updateFrame();
        g.setColor(0);
        fillRect(g, 0, 0, 176, screenHeight);
        if (GameState.phase != 0 && GameState.phase < 6) {
            drawImage(g, getImage(58), GameState.viewWidth >> 1, GameState.viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            setFontIndex(g, GameState.menuFont);
            int lineStep = getLineHeight() * 100 / 100;
            if (GameState.phase >= 3) {
                // Strings 181 to 189 are wrapped as nine pages, and menuState chooses the page
                // shown.
                String[][] pages = new String[9][];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = GameState.wrapText(GameConfig.getString(181 + i), 176);
                }
                int y;
                // For frameCounter 0 to 4 the text rises from viewHeight to 6/10 of it, stays
                // centred for 5 to 19, then from 20 moves up so that by 25 it has passed (start +
                // block height) pixels above its start.
                if (GameState.frameCounter < 5) {
                    y = GameState.viewHeight * (10 - GameState.frameCounter) / 10;
                } else if (GameState.frameCounter < 20) {
                    y = GameState.viewHeight >> 1;
                } else {
                    int start = (GameState.viewHeight >> 1) - (pages[GameState.menuState].length * lineStep >> 1);
                    y = start - (start + pages[GameState.menuState].length * lineStep) * (GameState.frameCounter - 20) / 5;
                }
                for (int i = 0; i < pages[GameState.menuState].length; i++) {
                    // Each line is offset up by half the page's line count in steps, and then
                    // advanced one step.
                    drawTextOrSkip(g, pages[GameState.menuState][i], 88, y - (pages[GameState.menuState].length >> 1) * lineStep, Graphics.HCENTER | Graphics.VCENTER);
                    y += lineStep;
                }
            }
        }
    }

    /**
     * Covers the view with color 0 vertical stripes every 10 pixels, each 2*stripePhase wide, or
     * 2*(5-stripePhase) when reverse; at width 10 they join and fill the view.
     */
    private void drawVerticalLines(Graphics g, boolean reverse) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        int width;
        if (reverse) {
            width = (5 - GameState.stripePhase) * 2;
        } else {
            width = GameState.stripePhase * 2;
        }
        g.setColor(0);
        int extra = 0;
        // An extra stripe covers the leftover when the width is not a multiple of 10; for 176 that
        // gives 17 + 1 = 18 stripes.
        if (GameState.viewWidth % 10 != 0) {
            extra = 1;
        }
        for (int i = 0; i < GameState.viewWidth / 10 + extra; i++) {
            g.fillRect(i * 10 + offsetX, 0 + offsetY, width, GameState.viewHeight);
        }
    }

    /**
     * Same stripe pattern in rows and in red, drawn straight on the given Graphics; viewHeight 200
     * gives exactly 20 rows.
     */
    private void drawHorizontalLines(Graphics g, boolean reverse) {
        int height;
        if (reverse) {
            height = (5 - GameState.stripePhase) * 2;
        } else {
            height = GameState.stripePhase * 2;
        }
        g.setColor(0xFF0000);
        int extra = 0;
        if (GameState.viewHeight % 10 != 0) {
            extra = 1;
        }
        for (int i = 0; i < GameState.viewHeight / 10 + extra; i++) {
            g.fillRect(0 + offsetX, i * 10 + offsetY, GameState.viewWidth, height);
        }
    }

    /**
     * Draws the intro scene: the background, the player, a pointer shown while introTimer is below
     * 30 (with the top half of image 91 from 22 on), up to six bullets, and the footer bars.
     */
    private void paintTitleScreen(Graphics g) {
        paintBackground(g);
        drawImage(g, getImage(112), GameState.playerX, GameState.playerY, Graphics.LEFT | Graphics.BOTTOM);
        if (GameState.introTimer < 30) {
            drawImage(g, getImage(115), GameState.pointerX, GameState.pointerY - 3, Graphics.TOP | Graphics.LEFT);
            if (GameState.introTimer >= 22) {
                drawImageClipped(g, getImage(91), GameState.pointerX + getImage(115).getWidth(), GameState.pointerY - 3, 0, 0,
                        getImage(91).getWidth(), getImage(91).getHeight() >> 1);
            }
        }
        for (int i = 0; i < 6; i++) {
            if (GameState.bulletActive[i] != 0) {
                drawImageClipped(g, getImage(83), GameState.bulletX[i], GameState.bulletY[i], 0, 0, getImage(83).getWidth(), getImage(83).getHeight());
            }
        }
        paintFooter(g);
    }

    /**
     * Walks twelve effect slots; a timer of 0 means the slot is empty.
     */
    private void paintSpriteList(Graphics g) {
        for (int i = 0; i < 12; i++) {
            if (GameState.effectTimer[i] != 0) {
                if (GameState.effectType[i] == 0) {
                    int size = getImage(84).getHeight();
                    int frameX;
                    // Type 0 uses strip 84: frame 0 while the timer is above 4, then frames 0 to 3
                    // as it counts 4 down to 1.
                    if (GameState.effectTimer[i] > 4) {
                        frameX = 0;
                    } else {
                        frameX = (4 - GameState.effectTimer[i]) * size;
                    }
                    drawImageClipped(g, getImage(84), GameState.effectX[i], GameState.effectY[i], frameX, 0, size, size);
                } else {
                    int size = getImage(83).getHeight();
                    int frameX;
                    // Other types use strip 83: frame 0 above 5, then frames 0 to 4 as the timer
                    // counts 5 down to 1.
                    if (GameState.effectTimer[i] > 5) {
                        frameX = 0;
                    } else {
                        frameX = (5 - GameState.effectTimer[i]) * size;
                    }
                    drawImageClipped(g, getImage(83), GameState.effectX[i], GameState.effectY[i], frameX, 0, size, size);
                }
            }
        }
    }

    /**
     * Bright text is white, otherwise grey.
     */
    private static void setTextColor(Graphics g, boolean bright) throws Throwable {
        if (bright) {
            g.setColor(0xFFFFFF);
            return;
        }
        g.setColor(0xB0B0B0);
    }

    // Draws the centered popup box with message lines.
    private void paintPopup(Graphics g) throws Throwable {
        // Height holds the title, each line and one spare line, plus 4 pixels.
        int boxHeight = 4 + getLineHeight() * (2 + GameState.popupLines.length);
        int boxY = GameState.viewHeight - boxHeight >> 1;
        int boxWidth = measureText(GameState.popupTitle);
        int widestLine = 0;
        String arrow = "\u2192";
        for (int i = 0; i < GameState.popupLines.length; i++) {
            int width;
            // Each line's width includes 1.5 arrow widths; the box is as wide as the widest of
            // these or the title, plus one line height and 4 pixels.
            if ((width = measureText(GameState.popupLines[i]) + (3 * measureText(arrow) >> 1)) > boxWidth) {
                boxWidth = width;
            }
            if (width > widestLine) {
                widestLine = width;
            }
        }
        int outerWidth = boxWidth + (getLineHeight() + 4);
        // The arrow column starts where the widest line would be centred, and lines start 1.5
        // arrow widths to its right.
        int arrowX = GameState.viewWidth - widestLine >> 1;
        int lineX = arrowX + (3 * measureText(arrow) >> 1);
        int boxX = GameState.viewWidth - outerWidth >> 1;
        // Popup drawing goes to the buffer during a rebuild, so it becomes part of the cached
        // image.
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.setColor(0x262845);
        g.fillRect(boxX + offsetX, boxY + offsetY, outerWidth, boxHeight);
        g.setColor(0xFFFFFF);
        // Two nested outlines make a border 2 pixels thick.
        for (int i = 0; i < 2; i++) {
            g.drawRect(boxX + i + offsetX, boxY + i + offsetY, outerWidth - (i << 1), boxHeight - (i << 1));
        }
        setFontIndex(g, GameState.menuFont);
        setTextColor(g, true);
        if (GameState.popupTitle != null) {
            drawText(g, GameState.popupTitle, GameState.viewWidth >> 1, boxY + 2 + (getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; i < GameState.popupLines.length; i++) {
            drawText(g, GameState.popupLines[i], lineX, boxY + 2 + (getLineHeight() >> 1) + (i + 1) * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // The arrow marks row popupSelection, counted below the title.
        drawText(g, arrow, arrowX, boxY + 2 + (getLineHeight() >> 1) + (GameState.popupSelection + 1) * getLineHeight(), Graphics.TOP | Graphics.LEFT);
    }

    // Draws the loading box with its progress bar.
    private void paintFlash(Graphics g) throws Throwable {
        // Without the soft-key strip the whole screen is cleared first; otherwise the box is drawn
        // over the current scene.
        if (!GameState.showSoftKeys) {
            g.setColor(0);
            g.fillRect(0, 0, 176, screenHeight);
        }
        g.setColor(0x262845);
        // On a 176 by 208 screen the box is 100 + 76/4 = 119 wide and 52 high, at x 28 and y 78.
        int boxWidth = 100 + (screenWidth - 100) / 4;
        int boxHeight = screenHeight / 4;
        int boxX = (screenWidth - boxWidth) / 2 + offsetX;
        int boxY = (screenHeight - boxHeight) / 2 + offsetY;
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        // The outlines are one pixel smaller than the fill because drawRect covers width+1 pixels.
        for (int i = 0; i < 2; i++) {
            g.drawRect((screenWidth - boxWidth) / 2 + offsetX + i, (screenHeight - boxHeight) / 2 + offsetY + i, boxWidth - (i << 1) - 1, boxHeight - (i << 1) - 1);
        }
        setFontIndex(g, GameState.menuFont);
        // The text is greyed while the popup bit is set, since the popup is then drawn over this
        // box.
        setTextColor(g, (GameState.dialogFlags & 1) == 0);
        int textY = boxY + boxHeight / 5;
        drawText(g, GameState.loadingText, screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
        int barY = textY + getLineHeight() * 3 / 2;
        // The bar is 100 pixels for 100 percent; the outline covers 101 columns, and a fill of
        // loadProgress+1 covers 1 column at 0 and matches the outline at 100.
        drawRect(g, boxX + (boxWidth - 100) / 2, barY, 100, getLineHeight() * 3 / 4);
        fillRect(g, boxX + (boxWidth - 100) / 2, barY, GameState.loadProgress + 1, getLineHeight() * 3 / 4);
    }

    /**
     * Draws the curtain, which rises with GameState.curtainProgress from covering the view at 0 to
     * gone above it at 100; mode 1 shows no curtain.
     */
    private void paintScrollBar(Graphics g) {
        if (GameState.curtainMode != 1) {
            int height = GameState.viewHeight;
            int gapHeight = GameState.viewHeight - 2 * getImage(124).getHeight();
            // The lower copy's bottom edge is at H - H*p/100; for H 200 and progress 50 that is
            // 100.
            drawImage(g, getImage(124), 0, -1 * (height * GameState.curtainProgress) / 100 + height, Graphics.LEFT | Graphics.BOTTOM);
            // When two copies are shorter than the view, a filled band of the missing height goes
            // between them and the upper copy's top is at -H*p/100, so together they span exactly
            // H.
            if (gapHeight > 0) {
                setColor(g, 0x2F4662);
                drawRect(g, 0, -1 * (height * GameState.curtainProgress) / 100 + height - getImage(124).getHeight() - gapHeight, GameState.viewWidth, gapHeight);
                fillRect(g, 0, -1 * (height * GameState.curtainProgress) / 100 + height - getImage(124).getHeight() - gapHeight, GameState.viewWidth, gapHeight);
                drawImage(g, getImage(124), 0, -1 * (height * GameState.curtainProgress) / 100, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // When the images are tall enough, the gap is zero or negative and the upper copy
            // overlaps the lower one.
            drawImage(g, getImage(124), 0, -1 * (height * GameState.curtainProgress) / 100 + gapHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the gauge frame (image 150) with the per-language label at offset 6 centred and
     * bottom-aligned inside it, then the bar.
     */
    private void drawSelectBar(Graphics g, int x, int y) {
        int labelId = 6 + GameState.language * GameState.languageImageStride;
        drawImage(g, getImage(150), x, y, Graphics.TOP | Graphics.LEFT);
        drawImage(g, getImage(labelId), GameState.viewWidth - getImage(labelId).getWidth() >> 1,
                y + (getImage(150).getHeight() - getImage(labelId).getHeight() - 1), Graphics.TOP | Graphics.LEFT);
        if (GameState.gaugeValue > 0) {
            if (GameState.gaugeFlash) {
                g.setColor(0xCC1B);
            } else {
                g.setColor(0xFF0000);
            }
            // gaugeValue is fixed-point with 4096 as full, so 2048 fills half of
            // Tables.offsets[2]; the bar's x is Tables.offsets[0], not the x parameter.
            int barWidth = Tables.offsets[2] * GameState.gaugeValue >> 12;
            fillRect(g, Tables.offsets[0], y + Tables.offsets[1], barWidth, Tables.offsets[3]);
        }
    }

    /**
     * Same gauge, but with a given icon centred vertically at 3/4 of the frame height; icons from
     * id 126 on use a different color pair for the bar.
     */
    private void drawSelectBarIcon(Graphics g, int x, int y, int iconId) {
        drawImage(g, getImage(150), x, y, Graphics.TOP | Graphics.LEFT);
        drawImage(g, getImage(iconId), GameState.viewWidth - getImage(iconId).getWidth() >> 1, y + (3 * getImage(150).getHeight() >> 2), Graphics.LEFT | Graphics.VCENTER);
        if (GameState.gaugeValue > 0) {
            if (iconId >= 126) {
                if (GameState.gaugeFlash) {
                    g.setColor(0x3543FF);
                } else {
                    g.setColor(0xFF0000);
                }
            } else if (GameState.gaugeFlash) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            int barWidth = Tables.offsets[2] * GameState.gaugeValue >> 12;
            fillRect(g, Tables.offsets[0], y + Tables.offsets[1], barWidth, Tables.offsets[3]);
        }
    }

    // Draws the row of life icons.
    private void paintBottomBar(Graphics g) {
        // Game variant 5 with type 3 uses icon 97, and all others use 96.
        int iconId = GameState.gameVariant == 5 && GameState.gameType == 3 ? 97 : 96;
        drawImage(g, getImage(95), 0, 0, Graphics.TOP | Graphics.LEFT);
        int i;
        // Remaining lives show frame 0 of the icon and lost ones up to maxLives show frame 1;
        // icons start half a width in and are centred on the bar's height.
        for (i = 0; i < GameState.lives; i++) {
            drawImageClipped(g, getImage(iconId), (getImage(iconId).getHeight() >> 1) + i * getImage(iconId).getHeight(),
                    getImage(95).getHeight() - getImage(iconId).getHeight() >> 1, 0, 0, getImage(iconId).getHeight(), getImage(iconId).getHeight());
        }
        for (; i < GameState.maxLives; i++) {
            drawImageClipped(g, getImage(iconId), (getImage(iconId).getHeight() >> 1) + i * getImage(iconId).getHeight(),
                    getImage(95).getHeight() - getImage(iconId).getHeight() >> 1, getImage(iconId).getHeight(), 0,
                    getImage(iconId).getHeight(), getImage(iconId).getHeight());
        }
    }

    // Draws the sliding banner images.
    private void paintLogo(Graphics g) {
        // Step 0 slides two copies of image 136 in from both sides over bannerTimer 0 to 4: one
        // from x 176 to 0, the other from -width to 176-width.
        switch (GameState.bannerStep) {
            case 0:
                drawImage(g, getImage(136), 176 - 176 * GameState.bannerTimer / 4, (screenHeight >> 1) - (getImage(136).getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                drawImage(g, getImage(136), -getImage(136).getWidth() + 176 * GameState.bannerTimer / 4, (screenHeight >> 1) - (getImage(136).getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                return;
            // Steps 1 and 2 show image 136 centred on x 88, and steps 3 and 4 show image 135; both
            // are placed two image heights above the middle.
            case 1:
            case 2:
                drawImage(g, getImage(136), 88 - (getImage(136).getWidth() >> 1), (screenHeight >> 1) - (getImage(136).getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                return;
            case 3:
            case 4:
                drawImage(g, getImage(135), 88 - (getImage(135).getWidth() >> 1), (screenHeight >> 1) - (getImage(135).getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws 16 white lines from lineCoords, read as x1, y1, x2, y2 groups of four.
     */
    private void paintIcons(Graphics g) {
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 64; i += 4) {
            drawLine(g, GameState.lineCoords[i], GameState.lineCoords[i + 1], GameState.lineCoords[i + 2], GameState.lineCoords[i + 3]);
        }
    }

    // Draws the scrolling ticker text under the header.
    private void drawTitleText(Graphics g, String text) {
        // Once the text has moved wholly past the left edge, tickerX is reset to 176 to enter
        // again from the right; this method does not advance it.
        if (GameState.tickerX < -measureText(text)) {
            GameState.tickerX = 176;
        }
        int x = GameState.tickerX;
        // The text's baseline row sits 3 pixels above the bottom of image 125, lifted so the line
        // is centred in its lower half.
        int lineOffset = ((getImage(125).getHeight() >> 1) - getLineHeight() >> 1) + getLineHeight();
        int y = getImage(121).getHeight() + getImage(125).getHeight() - lineOffset - 3;
        if (text == null) {
            return;
        }
        setFontIndex(g, GameState.menuFont);
        drawTextOrSkip(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Renders a help page (header and framed text).
    private void paintPage(Graphics g) {
        setFontIndex(g, GameState.menuFont);
        // Unpacks the help entry: the high byte is the group and the low byte the item.
        int entry = GameState.helpPages[GameState.chapter][GameState.stageIndex];
        int group = entry >> 8;
        int item = entry & 0xFF;
        int headerHeight = getImage(121).getHeight();
        int logoId = 5 + GameState.language * GameState.languageImageStride;
        drawImage(g, getImage(121), 0, 0, Graphics.TOP | Graphics.LEFT);
        setColor(g, 0x1F5EB5);
        fillRect(g, 0, getImage(121).getHeight(), GameState.viewWidth, GameState.viewHeight);
        drawImage(g, getImage(125), 0, headerHeight, Graphics.TOP | Graphics.LEFT);
        // The logo is shifted left by half a tick width so that the logo and tick together are
        // centred.
        drawImage(g, getImage(logoId), GameState.viewWidth - (getImage(logoId).getWidth() + getImage(134).getHeight()) >> 1,
                headerHeight + getImage(125).getHeight() / 8 - 3 * getImage(logoId).getHeight() / 17, Graphics.TOP | Graphics.LEFT);
        int tickSize = getImage(134).getHeight();
        // The tick frame is chosen by chapter, placed after the logo and aligned to its bottom.
        drawImageClipped(g, getImage(134),
                (GameState.viewWidth - getImage(logoId).getWidth() - getImage(134).getHeight() >> 1) + getImage(logoId).getWidth(),
                headerHeight + getImage(125).getHeight() / 8 - 3 * getImage(logoId).getHeight() / 17
                + getImage(logoId).getHeight() - getImage(134).getHeight(), GameState.chapter * tickSize, 0, tickSize, tickSize);
        int textId = GameState.helpBodyIds[group][item];
        // Wrap width starts at 224/240 of the panel width. Each pass grows rows until the text
        // fits listHeight-5, then widens the wrap by 1 while the panel top would reach within 2
        // pixels of the band and the width stays at most the panel width minus 3.
        int wrapWidth = getImage(142).getWidth() * 224 / 240;
        int rows;
        String[] lines;
        int panelY;
        // Widen the text until the panel fits below the header.
        do {
            rows = 12;
            // The body text is string 13 plus the helpBodyIds value.
            lines = GameState.wrapText(GameConfig.getString(13 + textId), wrapWidth);
            listHeight = 2 * getImage(142).getHeight() + 12 * getImage(143).getHeight();
            while (lines.length * getLineHeight() > listHeight - 5) {
                rows++;
                listHeight = 2 * getImage(142).getHeight() + rows * getImage(143).getHeight();
            }
            wrapWidth++;
        } while ((panelY = GameState.viewHeight - getLineHeight() - listHeight - 4) <= headerHeight + getImage(125).getHeight() + 2
                && wrapWidth <= getImage(142).getWidth() - 3);
        int panelX = GameState.viewWidth - getImage(142).getWidth() >> 1;
        int y = panelY;
        drawImage(g, getImage(142), panelX, y, Graphics.TOP | Graphics.LEFT);
        y += getImage(142).getHeight();
        for (int i = 0; i < rows; i++) {
            drawImage(g, getImage(143), panelX, y, Graphics.TOP | Graphics.LEFT);
            y += getImage(143).getHeight();
        }
        drawImage(g, getImage(144), panelX, y, Graphics.TOP | Graphics.LEFT);
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            if (measureText(lines[i]) > widest) {
                widest = measureText(lines[i]);
            }
        }
        int textX;
        // Text is centred, but its left edge is never more than a tenth of the view width in; for
        // 176 that is 17.
        if ((textX = (GameState.viewWidth >> 1) - (widest >> 1)) > GameState.viewWidth / 10) {
            textX = GameState.viewWidth / 10;
        }
        int textTop;
        // If the text is taller than the panel, the top offset is clamped to 0, so it starts at
        // the panel top and runs down past it.
        if ((textTop = listHeight - lines.length * getLineHeight() >> 1) < 0) {
            textTop = 0;
        }
        for (int i = 0; i < lines.length; i++) {
            drawTextOrSkip(g, lines[i], textX, panelY + i * getLineHeight() + textTop, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * overlayType 1 and 2 draw the per-language images at offsets 0 and 2, centred in the view; 0
     * and other values draw nothing.
     */
    private void paintOverlay(Graphics g) throws Throwable {
        if (GameState.overlayType == 0) {
            return;
        }
        switch (GameState.overlayType) {
            case 1: {
                int imageId = 0 + GameState.language * GameState.languageImageStride;
                int x = (GameState.viewWidth - getImage(imageId).getWidth()) / 2;
                int y = (GameState.viewHeight - getImage(imageId).getHeight()) / 2;
                drawImage(g, getImage(imageId), x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 2: {
                int imageId = 2 + GameState.language * GameState.languageImageStride;
                int x = (GameState.viewWidth - getImage(imageId).getWidth()) / 2;
                int y = (GameState.viewHeight - getImage(imageId).getHeight()) / 2;
                drawImage(g, getImage(imageId), x, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a banded backdrop: a base fill, seven pairs of 9-pixel stripes that close in toward a
     * central band 1/10 of the view high, edge fills, and 16 streaks.
     */
    private void paintBackground(Graphics g) {
        int bandHeight = GameState.viewHeight / 10;
        int edgeHeight = GameState.viewHeight - (64 + bandHeight / 2) * 2;
        int[] colors = new int[]{2044842, 2769328, 3625398, 4613054, 5601222, 6720462, 7839958, 8893919};
        g.setColor(colors[0]);
        fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
        int i = 1;
        int offset = 0;
        // Stripe i sits at offset 8(i-1), so the top stripes run from (H-b)/2-56 to (H-b)/2-8 and
        // the bottom ones from (H+b)/2+48 to (H+b)/2; 9-pixel stripes at 8-pixel steps overlap by
        // one row.
        while (i < 8) {
            g.setColor(colors[i]);
            fillRect(g, 0, (GameState.viewHeight - bandHeight) / 2 - 56 + offset, GameState.viewWidth, 9);
            fillRect(g, 0, (GameState.viewHeight + bandHeight) / 2 + 48 - offset, GameState.viewWidth, 9);
            i++;
            offset += 8;
        }
        g.setColor(colors[0]);
        // The base color is then repainted above and below the stripe zone, over a height of H -
        // 2*(64 + b/2).
        fillRect(g, 0, (GameState.viewHeight - bandHeight) / 2 - 56 - edgeHeight, GameState.viewWidth, edgeHeight);
        fillRect(g, 0, (GameState.viewHeight + bandHeight) / 2 + 56, GameState.viewWidth, edgeHeight);
        g.setColor(colors[7]);
        fillRect(g, 0, (GameState.viewHeight - bandHeight) / 2, GameState.viewWidth, bandHeight);
        g.setColor(0x7ED6FF);
        // Each streak is a 64-pixel horizontal line starting at its streakX and streakY.
        for (int j = 0; j < 16; j++) {
            drawLine(g, GameState.streakX[j], GameState.streakY[j], GameState.streakX[j] + 64, GameState.streakY[j]);
        }
    }

    /**
     * With footer text set, black bars two lines tall cover the top and bottom, and the text sits
     * a quarter bar into the bottom one.
     */
    private void paintFooter(Graphics g) {
        if (GameState.footerText != null) {
            int barHeight = getLineHeight() * 2;
            g.setColor(0);
            fillRect(g, 0, 0, GameState.viewWidth, barHeight);
            fillRect(g, 0, GameState.viewHeight - barHeight, GameState.viewWidth, barHeight);
            g.setColor(0xFFFFFF);
            setFontIndex(g, GameState.menuFont);
            drawText(g, GameState.footerText, GameState.viewWidth >> 1, GameState.viewHeight - barHeight + barHeight / 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Draws a scrolling sky/ground backdrop (types 6 and 7) or the plain backdrop (type 13).
    private void drawBackdrop(Graphics g, int type, int scroll, int shift) {
        // Tables.colors holds two pairs; type 6 uses the first and type 7 the second, with the
        // first color of each pair for the upper fill and the second for the lower one.
        int[][] colors = new int[][]{{Tables.colors[0], Tables.colors[1]}, {Tables.colors[2], Tables.colors[3]}};
        int groundY = 0;
        switch (type) {
            case 6:
            case 7: {
                int set = type - 6;
                // The upper fill is skipped once shift reaches -48, and the lower fill from 48; at
                // shift -192 or less the lower fill starts at y 0, and groundY stays 0 whenever it
                // is skipped.
                if (shift > -48) {
                    g.setColor(colors[set][0]);
                    fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
                }
                if (shift < 48) {
                    g.setColor(colors[set][1]);
                    groundY = shift <= -192 ? 0 : (GameState.viewHeight >> 1) + getImage(126).getHeight() + shift;
                    fillRect(g, 0, groundY, GameState.viewWidth, GameState.viewHeight - groundY);
                }
                // Java's % keeps the dividend's sign, so tileX lies in -W+1..0 for scroll up to 0
                // and in -W..-1 above it; with W 176, scroll -200 gives -24 and scroll 50 gives
                // -126.
                int tileX = scroll <= 0 ? scroll % GameState.viewWidth : -GameState.viewWidth + scroll % GameState.viewWidth;
                int horizonY;
                // Tiles are drawn only while the horizon is inside the view.
                if ((horizonY = (GameState.viewHeight >> 1) + shift) >= 0 && horizonY < GameState.viewHeight) {
                    // Type 7 puts image 57 above the horizon and image 126 below it, adding copies
                    // one and two widths to the right when the images are narrower than the view.
                    if (type == 7) {
                        drawImage(g, getImage(57), tileX, horizonY, Graphics.LEFT | Graphics.BOTTOM);
                        drawImage(g, getImage(126), tileX, horizonY, Graphics.TOP | Graphics.LEFT);
                        if (getImage(57).getWidth() < GameState.viewWidth) {
                            drawImage(g, getImage(57), tileX + getImage(57).getWidth(), horizonY, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        if (getImage(126).getWidth() < GameState.viewWidth) {
                            drawImage(g, getImage(126), tileX + getImage(126).getWidth(), horizonY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (tileX + getImage(57).getWidth() * 2 < GameState.viewWidth) {
                            drawImage(g, getImage(57), tileX + getImage(57).getWidth() * 2, horizonY, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        if (tileX + getImage(126).getWidth() * 2 < GameState.viewWidth) {
                            drawImage(g, getImage(126), tileX + getImage(126).getWidth() * 2, horizonY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // Type 6 bottom-anchors image 56 at groundY, with a second copy to its
                        // right when it is narrower than the view.
                        drawImage(g, getImage(56), tileX, groundY, Graphics.LEFT | Graphics.BOTTOM);
                        if (getImage(56).getWidth() < GameState.viewWidth) {
                            drawImage(g, getImage(56), tileX + getImage(56).getWidth(), groundY, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    // A non-zero tileX leaves a strip at the right edge, so the tiles are drawn
                    // again here.
                    if (tileX != 0) {
                        if (type == 7) {
                            drawImage(g, getImage(57), tileX + getImage(57).getWidth(), horizonY, Graphics.LEFT | Graphics.BOTTOM);
                            drawImage(g, getImage(126), tileX + getImage(57).getWidth(), horizonY, Graphics.TOP | Graphics.LEFT);
                            if (getImage(57).getWidth() < GameState.viewWidth) {
                                drawImage(g, getImage(57), tileX + getImage(57).getWidth(), horizonY, Graphics.LEFT | Graphics.BOTTOM);
                            }
                            if (getImage(126).getWidth() < GameState.viewWidth) {
                                drawImage(g, getImage(126), tileX + getImage(126).getWidth(), horizonY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (tileX + getImage(57).getWidth() * 2 < GameState.viewWidth) {
                                drawImage(g, getImage(57), tileX + getImage(57).getWidth() * 2, horizonY, Graphics.LEFT | Graphics.BOTTOM);
                            }
                            if (tileX + getImage(126).getWidth() * 2 < GameState.viewWidth) {
                                drawImage(g, getImage(126), tileX + getImage(126).getWidth() * 2, horizonY, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            break;
                        }
                        drawImage(g, getImage(56), tileX, groundY, Graphics.LEFT | Graphics.BOTTOM);
                        if (getImage(56).getWidth() < GameState.viewWidth) {
                            drawImage(g, getImage(56), tileX + getImage(56).getWidth(), groundY, Graphics.LEFT | Graphics.BOTTOM);
                            return;
                        }
                    }
                }
                break;
            }
            case 13:
                // Type 13 fills the screen and places image 92 at the bottom, adding a second copy
                // when it is narrower than the view.
                g.setColor(0x1C365C);
                fillRect(g, 0, 0, 176, screenHeight);
                drawImage(g, getImage(92), 0, GameState.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
                if (GameState.viewWidth > getImage(92).getWidth()) {
                    drawImage(g, getImage(92), getImage(92).getWidth(), GameState.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            default:
                break;
        }
    }

    // Draws the offscreen buffer onto the main graphics.
    private void paintBuffer(Graphics g) {
        // The copy uses drawImageClipped with a 176-pixel width, so the whole buffer width at its
        // current size is shown at the origin.
        drawImageClipped(g, buffer, 0, 0, 0, 0, 176, screenHeight);
    }

    /**
     * Colors follow the same redirection as the drawing wrappers, so a fill made through fillRect
     * uses the color set on the same target.
     */
    private void setColor(Graphics g, int color) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.setColor(color);
    }

    // Returns the line height of the current font.
    public static int getLineHeight() {
        // Measured from the bitmap font, not from the MIDP font that setFontIndex applies.
        return textRenderer.cellHeight;
    }

    // Measures the width of a string using the current font.
    public static int measureText(String s) {
        return textRenderer.stringWidth(s);
    }

    /**
     * Draws text through the bitmap font, skipping null and dropping any Exception the font
     * throws.
     */
    private void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        try {
            if (s != null) {
                textRenderer.drawString(g, s, x, y, anchor);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike drawText, errors are not caught here; they reach the catch in paint, which ends the
     * rest of that frame.
     */
    private void drawTextOrSkip(Graphics g, String s, int x, int y, int anchor) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        if (s != null)
            textRenderer.drawString(g, s, x, y, anchor);
    }

    /**
     * Goes to the buffer during a rebuild, otherwise to the given Graphics.
     */
    private void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.drawImage(img, x, y, anchor);
    }

    // Draws the region (srcX, srcY, width, height) of an image at (x, y).
    private void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        // The current clip is saved so it can be restored; setClip replaces the clip rather than
        // intersecting it.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        g.setClip(x, y, width, height);
        // The whole image is shifted so the source rectangle lands at (x, y); for a strip of
        // 16-pixel frames with srcX 32, the image is drawn at x-32 and only frame 2 shows through
        // the clip.
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Same buffer redirection as the other wrappers.
     */
    private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * MIDP drawRect outlines w+1 by h+1 pixels.
     */
    private void drawRect(Graphics g, int x, int y, int w, int h) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.drawRect(x, y, w, h);
    }

    /**
     * Same buffer redirection as the other wrappers.
     */
    private void fillRect(Graphics g, int x, int y, int width, int height) {
        if (GameState.redrawBuffer) {
            g = bufferGraphics;
        }
        g.fillRect(x, y, width, height);
    }

    // Renders the scene of game type 0.
    private void paintBattle(Graphics g) throws Throwable {
        // Draws nothing outside phases 20 to 100.
        if (GameState.phase < 20) {
            return;
        }
        if (GameState.phase >= 101) {
            return;
        }
        GameState.updateFrame();
        drawBackdrop(g, 7, -GameState.scrollX, 0);
        int frame = 0;
        // In pose 0 the frame alternates every three ticks: playerAnim%6 of 0 to 2 gives 0, and 3
        // to 5 gives 1.
        if (GameState.playerPose == 0) {
            frame = GameState.playerAnim % 6 / 3;
        }
        // With carryState 1, the carried item is drawn above the player's head at an x offset
        // chosen by pose; poses 6 and 7 use the second item image.
        if (GameState.carryState == 1) {
            int carriedIndex = 0;
            int carryX = 0;
            switch (GameState.playerPose) {
                case 0:
                    carryX = 4;
                    getImage(118).getHeight();
                    break;
                case 2:
                case 3:
                case 4:
                    carryX = 6;
                    getImage(118).getHeight();
                    getImage(118).getHeight();
                    break;
                case 5:
                    carryX = getImage(98).getWidth() >> 2;
                    getImage(119).getHeight();
                    break;
                case 6:
                    carriedIndex = 1;
                    carryX = getImage(98).getWidth() >> 1;
                    getImage(118).getHeight();
                    break;
                case 7:
                    carriedIndex = 1;
                    carryX = getImage(98).getWidth() >> 1;
                    getImage(118).getHeight();
                    break;
                default:
                    break;
            }
            // For attack types 2 and 3 in poses 2 to 4, two flames are drawn 6 pixels either side
            // of the item, switching frame every two ticks.
            if ((GameState.attackType == 2 || GameState.attackType == 3)
                    && (GameState.playerPose == 2 || GameState.playerPose == 3 || GameState.playerPose == 4)) {
                int flameSize = getImage(89).getHeight();
                drawImageClipped(g, getImage(89), GameState.spriteX[0] + carryX - 6,
                        GameState.spriteY[0] - getImage(98 + frame + GameState.playerPose).getHeight() + getImage(118 + carriedIndex).getHeight(),
                        GameState.playerAnim / 2 % 2 * flameSize, 0, flameSize, flameSize);
                drawImageClipped(g, getImage(89), GameState.spriteX[0] + carryX + 6,
                        GameState.spriteY[0] - getImage(98 + frame + GameState.playerPose).getHeight() + getImage(118 + carriedIndex).getHeight(),
                        GameState.playerAnim / 2 % 2 * flameSize, 0, flameSize, flameSize);
            }
            drawImage(g, getImage(118 + carriedIndex), GameState.spriteX[0] + carryX,
                    GameState.spriteY[0] - getImage(98 + frame + GameState.playerPose).getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
        // The player is drawn after the carried item and is bottom-centred on spriteX[0],
        // spriteY[0].
        drawImage(g, getImage(98 + frame + GameState.playerPose), GameState.spriteX[0], GameState.spriteY[0], Graphics.HCENTER | Graphics.BOTTOM);
        if (GameState.enemyVisible == 1) {
            int enemyFrame = 0;
            int flameY = GameState.spriteY[1];
            int flameX = GameState.spriteX[1] - (getImage(128).getWidth() >> 1);
            // While enemyTimer is below 12 and the pose is non-zero, the flame moves with the
            // pose: pose 1 shifts it by 0.1875 of the width and -0.46875 of the height, and the
            // others by 0.15625 and 0.6875.
            if (GameState.enemyTimer < 12 && GameState.enemyPose != 0) {
                enemyFrame = GameState.enemyPose;
                int width = getImage(128 + enemyFrame).getWidth();
                int height = getImage(128 + enemyFrame).getHeight();
                int dx;
                int dy;
                if (GameState.enemyPose == 1) {
                    dx = width * 1875 / 10000;
                    dy = height * -46875 / 100000;
                } else {
                    dx = width * 15625 / 100000;
                    dy = height * 6875 / 10000;
                }
                flameX += dx;
                flameY += dy;
            }
            // The flame image holds two frames stacked vertically, switching every two ticks.
            int srcY = GameState.playerAnim / 2 % 2 * (getImage(86 + enemyFrame).getHeight() >> 1);
            drawImageClipped(g, getImage(86 + enemyFrame), flameX, flameY, 0, srcY, getImage(86 + enemyFrame).getWidth(), getImage(86 + enemyFrame).getHeight() >> 1);
            drawImage(g, getImage(128 + enemyFrame), GameState.spriteX[1], GameState.spriteY[1], Graphics.TOP | Graphics.LEFT);
        }
        paintSpriteList(g);
        int ones;
        // Two digits from strip 61: a score of 47 gives tens (47-7)/10 = 4 and ones 7; below 10
        // only the ones digit is drawn.
        if (GameState.score >= 10) {
            int tens = (GameState.score - GameState.score % 10) / 10;
            drawImageClipped(g, getImage(61), 2, getImage(95).getHeight() + 2, getImage(61).getHeight() * tens, 0, getImage(61).getHeight(), getImage(61).getHeight());
            ones = GameState.score % 10;
        } else {
            ones = GameState.score;
        }
        drawImageClipped(g, getImage(61), getImage(61).getHeight() + 2, getImage(95).getHeight() + 2, getImage(61).getHeight() * ones, 0,
                getImage(61).getHeight(), getImage(61).getHeight());
        // The per-language label at offset 3 follows the digits, bottom-aligned with them.
        drawImage(g, getImage(3 + GameState.language * GameState.languageImageStride), getImage(61).getHeight() * 2 + 4,
                getImage(95).getHeight() + 2 + getImage(61).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        if (GameState.phase == 31) {
            paintLogo(g);
        }
        paintOverlay(g);
        // The life bar is drawn last, so it stays on top of everything else.
        paintBottomBar(g);
    }

    // Renders the scene of game type 1.
    private void paintBattleAlt(Graphics g) throws Throwable {
        // Draws nothing outside phases 20 to 100.
        if (GameState.phase < 20) {
            return;
        }
        if (GameState.phase >= 101) {
            return;
        }
        GameState.updateFrame();
        g.setColor(0x6494EC);
        fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
        // Indoors uses a still type 7 backdrop; outdoors scrolls a type 6 backdrop by four pixels
        // per scrollStep and adds image 37.
        if (GameState.indoorScene) {
            drawBackdrop(g, 7, 0, 0);
        } else {
            drawBackdrop(g, 6, -GameState.scrollStep * 4, 0);
        }
        if (!GameState.indoorScene) {
            drawImage(g, getImage(37), GameState.spriteX[1], GameState.spriteY[1] + GameState.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        int heightOffset = 0;
        if (!GameState.indoorScene) {
            heightOffset = 240;
        }
        int frame = 0;
        if (GameState.playerPose == 0) {
            frame = GameState.playerAnim % 6 / 3;
        }
        // Player y is given in a 240-high space and scaled to the view, with 240 added outdoors.
        drawImage(g, getImage(98 + frame + GameState.playerPose), GameState.spriteX[0] + GameState.spriteOffset[0],
                (GameState.spriteY[0] + heightOffset) * GameState.viewHeight / 240, Graphics.HCENTER | Graphics.BOTTOM);
        paintSpriteList(g);
        // gaugeStyle 0 draws the labelled gauge and 1 the gauge with the per-language icon at
        // offset 4; other styles draw none.
        if (GameState.gaugeStyle == 0) {
            drawSelectBar(g, 0, getImage(95).getHeight() + 1);
        } else if (GameState.gaugeStyle == 1) {
            drawSelectBarIcon(g, 0, getImage(95).getHeight() + 1, 4 + GameState.language * GameState.languageImageStride);
        }
        if (GameState.phase == 31) {
            paintLogo(g);
        }
        paintOverlay(g);
        paintBottomBar(g);
    }

    // Renders the scene of game type 2.
    private void paintMap(Graphics g) throws Throwable {
        // Draws nothing outside phases 20 to 100.
        if (GameState.phase < 20) {
            return;
        }
        if (GameState.phase >= 101) {
            return;
        }
        // Used as the insertion position while sorting, then as the sprite image id.
        int imageId = 0;
        // Phases 20 to 26 show the intro scene; later phases draw the field and the holes.
        GameState.updateFrame();
        if (GameState.phase >= 20 && GameState.phase <= 26) {
            paintTitleScreen(g);
        } else {
            g.setColor(0x96AE6A);
            fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
            g.setColor(Tables.colors[2]);
            fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight - getLineHeight() - getImage(62).getHeight() - getImage(126).getHeight() - getImage(57).getHeight());
            drawImage(g, getImage(57), 0, GameState.viewHeight - getLineHeight() - getImage(62).getHeight() - getImage(126).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            drawImage(g, getImage(126), 0, GameState.viewHeight - getLineHeight() - getImage(62).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            for (int i = 0; i <= GameState.carryState; i++) {
                if (getImage(57).getWidth() < GameState.viewWidth) {
                    drawImage(g, getImage(57), getImage(57).getWidth(), GameState.viewHeight - getLineHeight() - getImage(62).getHeight() - getImage(126).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                }
                if (getImage(126).getWidth() < GameState.viewWidth) {
                    drawImage(g, getImage(126), getImage(126).getWidth(), GameState.viewHeight - getLineHeight() - getImage(62).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            drawImage(g, getImage(62), GameState.viewWidth - getImage(62).getWidth() >> 1, GameState.viewHeight - 0, Graphics.LEFT | Graphics.BOTTOM);
            int[] order = new int[]{-1, -1, -1};
            int count = 0;
            // Sort the visible slots by slot number.
            for (int i = 0; i < 3; i++) {
                // Insertion sort of the visible slots by slot number; slots of 9 or more are
                // hidden. Slots {5, 2, 9} give order {1, 0, -1}.
                if (GameState.moleSlot[i] < 9) {
                    imageId = 0;
                    while (imageId < count) {
                        if (GameState.moleSlot[i] >= GameState.moleSlot[order[imageId]]) {
                            imageId++;
                            continue;
                        }
                        for (int j = 2; j > imageId; j--) {
                            order[j] = order[j - 1];
                        }
                        order[imageId] = i;
                        break;
                    }
                    if (imageId == count) {
                        order[count] = i;
                    }
                    count++;
                }
            }
            int panelX = GameState.viewWidth - getImage(62).getWidth() >> 1;
            int panelTop = GameState.viewHeight - 0 - getImage(62).getHeight();
            // Hole positions in a 224 by 122 reference panel are scaled to image 62's size and
            // offset to its position; rows increase with slot number, so later slots are lower on
            // screen.
            int[] rowY = new int[]{14, 14, 14, 48, 48, 48, 94, 94, 94};
            int[] colX = new int[]{64, 111, 164, 62, 115, 171, 44, 117, 180};
            for (int i = 0; i < rowY.length; i++) {
                rowY[i] *= getImage(62).getHeight();
                rowY[i] /= 122;
                rowY[i] += panelTop;
                colX[i] *= getImage(62).getWidth();
                colX[i] /= 224;
                colX[i] += panelX;
            }
            // Drawing in ascending slot order paints lower rows last, so they overlap those above.
            for (int i = 0; i < 3 && order[i] != -1; i++) {
                if (GameState.moleState[order[i]] != 0) {
                    int frame;
                    // State 1 alternates frames 0 and 1 every two ticks, state 2 shows frame 2 and
                    // then 3 once its timer is below 2, and any other non-zero state shows frame
                    // 4.
                    if (GameState.moleState[order[i]] == 1) {
                        frame = GameState.moleTimer[order[i]] % 4 / 2;
                    } else if (GameState.moleState[order[i]] == 2) {
                        frame = 2;
                        if (GameState.moleTimer[order[i]] < 2) {
                            frame = 3;
                        }
                    } else {
                        frame = 4;
                    }
                    imageId = 70 + frame;
                    // subMode 3 uses the image set five ids lower.
                    if (GameState.subMode == 3) {
                        imageId -= 5;
                    }
                    drawImage(g, getImage(imageId), colX[GameState.moleSlot[order[i]]], rowY[GameState.moleSlot[order[i]]] + 4, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            if (GameState.showEffects) {
                paintSpriteList(g);
            }
        }
        // Receives the last image id used, which is 0 if no hole was drawn; its height sets how
        // far above each hit point the effect appears.
        drawHits(g, imageId);
        if (GameState.phase >= 31) {
            drawSelectBarIcon(g, 0, getImage(95).getHeight() + 1, 1 + GameState.language * GameState.languageImageStride);
            getImage(150).getHeight();
            getImage(95).getHeight();
        }
        if (GameState.phase == 31) {
            paintLogo(g);
        }
        // Phase 50 covers the view with red stripes.
        if (GameState.phase == 50) {
            drawHorizontalLines(g, true);
        }
        paintOverlay(g);
        paintBottomBar(g);
    }

    /**
     * Draws hit effects for three slots; image 85 holds two frames side by side, and frame starts
     * at 0 before the loop and switches to 1 when a hit flag has bit 1 set.
     */
    private void drawHits(Graphics g, int imageId) {
        int frame = 0;
        for (int i = 0; i < 3; i++) {
            if (GameState.hitFlags[i] != 0) {
                if ((GameState.hitFlags[i] & 1) != 0) {
                    frame = 1;
                }
                drawImageClipped(g, getImage(85), GameState.hitX[i] - (getImage(85).getWidth() >> 2),
                        GameState.hitY[i] - (getImage(imageId).getHeight() >> 1) - (getImage(85).getHeight() >> 2), frame * (getImage(85).getWidth() >> 1),
                        0, getImage(85).getWidth() >> 1, getImage(85).getHeight());
            }
        }
    }

    // Renders the scene of game type 3.
    private void paintFight(Graphics g) throws Throwable {
        // Draws nothing before phase 20; unlike the other scenes, there is no upper phase limit.
        if (GameState.phase < 20) {
            return;
        }
        GameState.updateFrame();
        paintStage(g);
        if (GameState.sequenceIndex >= 0) {
            int length = GameState.sequenceLengths[GameState.subMode][GameState.sequenceIndex];
            // Strip 60 has five columns of square cells: symbol s uses column s%5 and row s/5, so
            // 7 uses column 2, row 1. Symbols above 4 are raised one pixel.
            int cell = getImage(60).getWidth() / 5;
            int step = 46 * GameState.viewWidth / 240;
            int left = 10 * GameState.viewWidth / 240;
            int top = 50 * GameState.viewHeight / 240;
            int litOffset = getImage(60).getHeight() >> 1;
            int j;
            // Symbols before sequenceProgress are taken from the image's lower half, which sets
            // entered ones apart from those still to enter.
            for (j = 0; j < GameState.sequenceProgress; j++) {
                drawImageClipped(g, getImage(60), left + j * step, top + (GameState.sequenceSymbols[j] > 4 ? -1 : 0),
                        GameState.sequenceSymbols[j] % 5 * cell, litOffset + GameState.sequenceSymbols[j] / 5 * cell, cell, cell);
            }
            for (; j < length; j++) {
                drawImageClipped(g, getImage(60), left + j * step, top + (GameState.sequenceSymbols[j] > 4 ? -1 : 0),
                        GameState.sequenceSymbols[j] % 5 * cell, GameState.sequenceSymbols[j] / 5 * cell, cell, cell);
            }
        }
        // Below subMode 5, phase 40 flashes the view white for the first three steps.
        if (GameState.subMode < 5 && GameState.phase == 40 && GameState.stepCounter < 3) {
            setColor(g, 0xFFFFFF);
            fillRect(g, 0, 0, GameState.viewWidth, GameState.viewHeight);
        }
        // Writes the shared gauge as a 4096-based fraction of the time limit; at frame 25 of a 100
        // limit it is 1024, a quarter bar, so each timeLimits entry must be non-zero.
        GameState.gaugeValue = (GameState.frameCounter << 12) / GameState.timeLimits[GameState.subMode];
        drawSelectBar(g, 0, getImage(95).getHeight() + 1);
        if (GameState.phase == 25) {
            paintLogo(g);
        }
        paintOverlay(g);
        paintBottomBar(g);
    }

    /**
     * subModes 0 to 4 use the side view and higher values the alternate stage.
     */
    private void paintStage(Graphics g) throws Throwable {
        if (GameState.subMode < 5) {
            paintSideStage(g);
            return;
        }
        paintStageAlt(g);
    }

    /**
     * Draws the side-view scene: with secondChoice 1 a shaking target figure, with 0 the player or
     * the wide pose 147; phase 40 then adds the held object, later phases the effects.
     */
    private void paintSideStage(Graphics g) throws Throwable {
        int[] bodyImages = new int[]{81, 75, 44, 81, 45};
        if (GameState.secondChoice == 1) {
            if (GameState.subMode == 2) {
                drawBackdrop(g, 13, 0, 0);
            } else if (GameState.subMode == 1) {
                drawBackdrop(g, 7, game.position, -20);
            } else {
                drawBackdrop(g, 7, 0, 0);
            }
            int shakeX = 0;
            int shakeY = 0;
            int baseY = GameState.viewHeight;
            // During phase 41, when no dialog or banner is up and subMode is not 4, the figure
            // shakes by small random offsets.
            if (GameState.phase == 41 && GameState.dialogFlags == 0 && !GameState.showBanner && GameState.subMode != 4) {
                shakeX = GameState.nextRandom() % 4;
                shakeY = GameState.randomInt(4);
            }
            if (GameState.subMode == 1) {
                baseY = (GameState.viewHeight >> 1) + 20;
            }
            int pose = 0;
            if ((GameState.subMode == 0 || GameState.subMode == 3) && GameState.animFrame == 1) {
                pose = 1;
            }
            // In subMode 1, phases 20 and 22 cycle three poses every two steps.
            if (GameState.subMode == 1 && (GameState.phase == 20 || GameState.phase == 22)) {
                pose = GameState.stepCounter / 2 % 3;
            }
            drawImage(g, getImage(bodyImages[GameState.subMode] + pose), (GameState.viewWidth >> 1) + shakeX, baseY + shakeY, Graphics.HCENTER | Graphics.BOTTOM);
            // In subMode 4, phase 41, steps 33 to 42 move a projectile 16 pixels right and up per
            // step, with a flame trailing behind it that changes frame every two steps.
            if (GameState.subMode == 4 && GameState.phase == 41 && GameState.stepCounter >= 33 && GameState.stepCounter < 43) {
                int step = GameState.stepCounter - 33;
                drawImageClipped(g, getImage(88), 88 + step * 16 - 14, GameState.viewHeight - getImage(45).getHeight() - step * 16 + 6, 0,
                        GameState.stepCounter / 2 % 2 * getImage(88).getWidth(), getImage(88).getWidth(), getImage(88).getWidth());
                drawImage(g, getImage(130), 88 + step * 16, GameState.viewHeight - getImage(45).getHeight() - step * 16, Graphics.LEFT | Graphics.VCENTER);
            }
            if (GameState.phase < 40) {
                paintIcons(g);
            }
        }
        int heroX = 0;
        int heroY = 0;
        if (GameState.secondChoice == 0) {
            if (GameState.subMode == 4 && GameState.phase >= 41 && GameState.animFrame == 1) {
                drawBackdrop(g, 7, GameState.scrollX, 0);
            } else {
                paintBackground(g);
            }
            // Pose 147 draws image 120 at the bottom edge, with x set from image 127's width minus
            // 30 percent of image 120, clamped so the image ends 4 pixels inside the right edge.
            if (GameState.playerPose == 147) {
                heroY = GameState.viewHeight;
                int reach = getImage(120).getWidth() * 3 / 10;
                if ((heroX = getImage(127).getWidth() - reach) > GameState.viewWidth - (getImage(120).getWidth() >> 1)) {
                    heroX = GameState.viewWidth - getImage(120).getWidth() / 2 - 4;
                }
            } else {
                heroY = GameState.targetY;
            }
            if (GameState.playerPose == 147) {
                drawImage(g, getImage(120), heroX, heroY, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                drawImage(g, getImage(98 + GameState.playerPose), 88, GameState.viewHeight - getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        // In phase 40, image 127 is right-anchored at the point 32 percent across and 65 percent
        // up image 120, relative to heroX and heroY, which are both 0 unless the branch above set
        // them.
        if (GameState.phase == 40) {
            int height = getImage(120).getHeight();
            int handX = getImage(120).getWidth() * 32 / 100;
            int handY = height * 65 / 100;
            int x = heroX + (getImage(120).getWidth() >> 1) - handX;
            drawImage(g, getImage(127), x + 1, heroY - handY + 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (GameState.phase == 41 || GameState.phase >= 50) {
            paintSpriteList(g);
        }
        if (GameState.secondChoice == 0 && (GameState.subMode != 4 || GameState.phase < 41 || GameState.animFrame != 1)) {
            paintFooter(g);
        }
    }

    /**
     * Alternate stage for subModes 5 and up, with the player standing on a base line half an image
     * height below the middle.
     */
    private void paintStageAlt(Graphics g) throws Throwable {
        int baseY = (GameState.viewHeight >> 1) + getImage(113 + GameState.playerPose).getHeight();
        if (GameState.secondChoice == 1) {
            drawBackdrop(g, 7, 0, 0);
            int shakeX = 0;
            int shakeY = 0;
            int bottom = GameState.viewHeight;
            // Same shake rule as the side view.
            if (GameState.phase == 41 && GameState.dialogFlags == 0 && !GameState.showBanner && GameState.subMode != 4) {
                shakeX = GameState.nextRandom() % 4;
                shakeY = GameState.randomInt(4);
            }
            drawImage(g, getImage(45), (GameState.viewWidth >> 1) + shakeX, bottom + shakeY, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (GameState.secondChoice == 0) {
            paintBackground(g);
            int shift = 0;
            if (GameState.phase == 40) {
                shift = -16;
            }
            drawImage(g, getImage(113 + GameState.playerPose), (GameState.viewWidth >> 1) + shift, baseY, Graphics.HCENTER | Graphics.BOTTOM);
            if (GameState.phase == 40) {
                int ropeY = 40 * GameState.viewHeight / 220;
                int ropeFrame = GameState.stepCounter / 2 % 2;
                int i;
                // Up to stepCounter-1 copies of the rope frame are drawn, each only while 72 - 32i
                // is at least -32, which limits it to i of 3 or less.
                for (i = 0; i < GameState.stepCounter - 1; i++) {
                    if (72 - i * 32 >= -32) {
                        drawImageClipped(g, getImage(148), (GameState.viewWidth >> 1) - getImage(113).getWidth() - getImage(148).getWidth(),
                                baseY - getImage(113).getHeight() + ropeY - (getImage(148).getHeight() >> 2), 0,
                                ropeFrame * (getImage(148).getHeight() >> 1), getImage(148).getWidth(), getImage(148).getHeight() >> 1);
                    }
                }
                // After the loop, i is one less than the count drawn, or -1 when none were drawn;
                // the fire frame then moves left one frame width per step and shows only while i
                // is at most 2.
                i--;
                int fireFrame = GameState.stepCounter / 2 % 3;
                if (44 - i * 32 >= -32) {
                    drawImageClipped(g, getImage(146),
                            (GameState.viewWidth >> 1) - getImage(113).getWidth() - (getImage(146).getWidth() / 3 >> 1)
                            - i * (getImage(146).getWidth() / 3), baseY - getImage(113).getHeight() + ropeY - (getImage(146).getHeight() >> 1),
                            fireFrame * (getImage(146).getWidth() / 3), 0, getImage(146).getWidth() / 3, getImage(146).getHeight());
                }
            } else if (GameState.phase >= 30 && GameState.phase < 40) {
                // Phases 30 to 39 draw the two-frame image 149 and the three-frame image 147 above
                // the player, both animating every two steps.
                int wingFrame = GameState.stepCounter / 2 % 2;
                drawImageClipped(g, getImage(149), (GameState.viewWidth >> 1) - (getImage(113).getWidth() >> 1) - (getImage(149).getWidth() >> 4),
                        baseY - getImage(113).getHeight() - getImage(149).getHeight(), wingFrame * (getImage(149).getWidth() >> 1), 0,
                        getImage(149).getWidth() / 2, getImage(149).getHeight());
                int flameFrame = GameState.stepCounter / 2 % 3;
                drawImageClipped(g, getImage(147), (GameState.viewWidth >> 1) - (getImage(113).getWidth() >> 1) - (getImage(149).getWidth() >> 4),
                        baseY - getImage(113).getHeight() - (getImage(147).getHeight() >> 1), flameFrame * (getImage(147).getWidth() / 3), 0,
                        getImage(147).getWidth() / 3, getImage(147).getHeight());
            }
        }
        if (GameState.phase == 41 || GameState.phase >= 50) {
            paintSpriteList(g);
        }
        if (GameState.secondChoice == 0) {
            paintFooter(g);
        }
    }

    // Renders the scene of game type 5.
    private void paintSummary(Graphics g) throws Throwable {
        // Draws nothing before phase 10.
        if (GameState.phase < 10) {
            return;
        }
        GameState.updateFrame();
        if (GameState.phase == 40) {
            paintBackground(g);
        } else {
            drawBackdrop(g, 7, GameState.backdropScroll[0], -20);
        }
        int frame = 0;
        if (GameState.playerPose == 0) {
            frame = GameState.playerAnim % 6 / 3;
        }
        // The player is drawn only while its left edge is inside the view.
        if (GameState.actorPos[0] + GameState.actorPos[2] - (getImage(98 + frame + GameState.playerPose).getWidth() >> 1) < GameState.viewWidth) {
            drawImage(g, getImage(98 + frame + GameState.playerPose), GameState.actorPos[0] + GameState.actorPos[2],
                    GameState.actorPos[1] + GameState.actorPos[2], Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The rocket's flame frame (two frames stacked) is followed by image 128 overlapping it by
        // a quarter of the flame width.
        if (GameState.projectileActive) {
            int overlap = getImage(86).getWidth() >> 2;
            drawImageClipped(g, getImage(86), GameState.rocketPos[0], GameState.viewHeight >> 1, 0,
                    GameState.playerAnim / 2 % 2 * (getImage(86).getHeight() >> 1), getImage(86).getWidth(), getImage(86).getHeight() >> 1);
            drawImage(g, getImage(128), GameState.rocketPos[0] + getImage(86).getWidth() - overlap, GameState.viewHeight >> 1, Graphics.TOP | Graphics.LEFT);
        }
        paintSpriteList(g);
        if (GameState.phase == 40) {
            paintFooter(g);
        }
        int column = 0;
        if (GameState.phase > 30 && GameState.phase < 100) {
            int rowY;
            // The arrow row sits above the middle but is clamped to just below the life bar.
            if ((rowY = (GameState.viewHeight >> 1) - (32 + GameState.viewHeight / 5)) < getImage(95).getHeight() + 1) {
                rowY = getImage(95).getHeight() + 1;
            }
            int i;
            for (i = 0; i < GameState.subIndex; i++) {
                // Directions map to strip columns 0, 2, 1 and 3 for values 0 to 3; other values
                // keep the previous column. On a 176 view, arrows are 8 + 33i pixels in.
                switch (GameState.directions[i]) {
                    case 0:
                        column = 0;
                        break;
                    case 1:
                        column = 2;
                        break;
                    case 2:
                        column = 1;
                        break;
                    case 3:
                        column = 3;
                        break;
                    default:
                        break;
                }
                drawImageClipped(g, getImage(39), GameState.viewWidth / 20 + GameState.viewWidth * 19 / 100 * i, rowY,
                        column * getImage(39).getHeight(), 0, getImage(39).getHeight(), getImage(39).getHeight());
            }
            // Entered arrows (before subIndex) use image 39 and the rest image 38, up to
            // directionCounts for the sub-mode.
            for (; i < GameState.directionCounts[GameState.subMode]; i++) {
                switch (GameState.directions[i]) {
                    case 0:
                        column = 0;
                        break;
                    case 1:
                        column = 2;
                        break;
                    case 2:
                        column = 1;
                        break;
                    case 3:
                        column = 3;
                        break;
                    default:
                        break;
                }
                drawImageClipped(g, getImage(38), GameState.viewWidth / 20 + GameState.viewWidth * 19 / 100 * i, rowY,
                        column * getImage(38).getHeight(), 0, getImage(38).getHeight(), getImage(38).getHeight());
            }
        }
        if (GameState.phase == 30) {
            paintLogo(g);
        }
        paintOverlay(g);
        paintBottomBar(g);
    }

    // Routes to the correct paint method for current state.
    private void paintByState(Graphics g) throws Throwable {
        // State 50 picks the scene by game type, and any type outside 0 to 5 shows the results
        // panel; unlisted states draw nothing.
        switch (GameState.state) {
            case -10:
                paintBoot(g);
                break;
            case 10:
            case 11:
                paintMenu(g);
                break;
            case 21:
                paintGameSelect(g);
                break;
            case 43:
                paintHelp(g);
                break;
            case 50:
                switch (GameState.gameType) {
                    case 0:
                        paintBattle(g);
                        break;
                    case 1:
                        paintBattleAlt(g);
                        break;
                    case 2:
                        paintMap(g);
                        break;
                    case 3:
                        paintFight(g);
                        break;
                    case 4:
                        paintChase(g);
                        break;
                    case 5:
                        paintSummary(g);
                        break;
                    default:
                        paintResults(g);
                        break;
                }
                break;
            case 70:
                paintCredits(g);
                break;
            case 84:
                paintMessage(g);
                break;
            default:
                break;
        }
        // The curtain is drawn after every state, so it covers any scene while it moves.
        paintScrollBar(g);
    }

    // Draws a centered band with a message.
    private void paintFrame(Graphics g) throws Throwable {
        // A black band two lines tall is centred on the screen, edged with white lines, and holds
        // string 228.
        int centerY = screenHeight >> 1;
        int lineHeight = getLineHeight();
        g.setColor(0);
        fillRect(g, 0, centerY - lineHeight, screenWidth, 2 * lineHeight);
        g.setColor(0xFFFFFF);
        drawLine(g, 0, centerY - lineHeight, screenWidth, centerY - lineHeight);
        drawLine(g, 0, centerY + lineHeight, screenWidth, centerY + lineHeight);
        setFontIndex(g, GameState.menuFont);
        drawText(g, GameConfig.getString(228), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Selects and sets the current font index.
    private static void setFontIndex(Graphics g, int index) {
        // Records the index so later code can read this font's height, and sets it on the given
        // Graphics; the bitmap font used for measuring is not changed.
        GameState.currentFont = index;
        g.setFont(GameState.fonts[index]);
    }

    // Renders the boot language selection.
    private void paintBoot(Graphics g) throws Throwable {
        // The screen is cleared each frame; the language list appears only in phase 2.
        g.setColor(10);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameState.phase == 2) {
            setFontIndex(g, GameState.menuFont);
            int fontHeight = GameState.fonts[GameState.currentFont].getHeight();
            int step = 1 * fontHeight;
            // The list is centred with the MIDP font height as row step, measured from all names,
            // but only the first subIndex names are drawn.
            int y = (screenHeight - step * (GameState.languageNames.length - 1) - fontHeight) / 2;
            int widest = measureText(GameState.languageNames[0]);
            for (int i = 1; i < GameState.languageNames.length; i++) {
                int width;
                if ((width = measureText(GameState.languageNames[i])) > widest) {
                    widest = width;
                }
            }
            for (int i = 0; i < GameState.subIndex; i++) {
                if (i == GameState.selectedIndex) {
                    drawImage(g, getImage(41), (screenWidth >> 1) - widest, y, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawText(g, GameState.languageNames[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                y += step;
            }
        }
    }

    // Renders the scene of game type 4.
    private void paintChase(Graphics g) throws Throwable {
        // Draws nothing outside phases 20 to 100.
        if (GameState.phase < 20) {
            return;
        }
        if (GameState.phase >= 101) {
            return;
        }
        GameState.updateFrame();
        drawBackdrop(g, 7, 0, GameState.backdropOffsetY);
        int frame = 0;
        if (GameState.playerPose == 0) {
            frame = GameState.playerAnim % 6 / 3;
        }
        // Depth order: the player and partner are drawn before the enemy when their offset is not
        // larger than the enemy's, and after it otherwise, so a larger offset appears in front.
        if (GameState.spriteOffset[0] <= GameState.spriteOffset[1]) {
            drawImage(g, getImage(98 + frame + GameState.playerPose), GameState.spriteX[0] + GameState.spriteOffset[0] / 8,
                    GameState.spriteY[0] + GameState.spriteOffset[0], Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (GameState.spriteOffset[2] <= GameState.spriteOffset[1] && GameState.partnerVisible == 1) {
            // The partner's flame is lifted by 14/16 of its half-height; a 32-pixel image gives
            // 1400*16/16/100 = 14.
            int lift = 1400 * (getImage(90).getHeight() >> 1) / 16 / 100;
            drawImageClipped(g, getImage(90), GameState.spriteX[2] - 8, GameState.spriteY[2] + GameState.spriteOffset[2] - lift, 0,
                    GameState.playerAnim / 2 % 2 * (getImage(90).getHeight() >> 1), getImage(90).getWidth(), getImage(90).getHeight() >> 1);
            drawImage(g, getImage(117), GameState.spriteX[2], GameState.spriteY[2] + GameState.spriteOffset[2], Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Enemy state 0 hides the enemy; state 3 shows it only on even enemyBlink values, so it
        // blinks.
        if (GameState.enemyState != 0 && (GameState.enemyState != 3 || 3 == GameState.enemyState && (GameState.enemyBlink & 1) == 0)) {
            // Each sub-mode has three enemy frames from id 75, switching every two ticks.
            drawImage(g, getImage(75 + GameState.subMode * 3 + GameState.enemyAnim / 2 % 3), GameState.spriteX[1],
                    GameState.spriteY[1] + GameState.spriteOffset[1], Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameState.spriteOffset[0] > GameState.spriteOffset[1]) {
            drawImage(g, getImage(98 + frame + GameState.playerPose), GameState.spriteX[0] + GameState.spriteOffset[0] / 8,
                    GameState.spriteY[0] + GameState.spriteOffset[0], Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (GameState.spriteOffset[2] > GameState.spriteOffset[1] && GameState.partnerVisible == 1) {
            int lift = 1400 * (getImage(90).getHeight() >> 1) / 16 / 100;
            drawImageClipped(g, getImage(90), GameState.spriteX[2] - 8, GameState.spriteY[2] + GameState.spriteOffset[2] - lift, 0,
                    GameState.playerAnim / 2 % 2 * (getImage(90).getHeight() >> 1), getImage(90).getWidth(), getImage(90).getHeight() >> 1);
            drawImage(g, getImage(117), GameState.spriteX[2], GameState.spriteY[2] + GameState.spriteOffset[2], Graphics.RIGHT | Graphics.BOTTOM);
        }
        paintSpriteList(g);
        drawSelectBar(g, 0, getImage(95).getHeight() + 1);
        int counterY = getImage(150).getHeight() + getImage(95).getHeight() + 2;
        int ones;
        // Hit count uses the same two-digit strip as the score, placed below the gauge.
        if (GameState.hitCount >= 10) {
            int tens = (GameState.hitCount - GameState.hitCount % 10) / 10;
            drawImageClipped(g, getImage(61), 2, counterY, getImage(61).getHeight() * tens, 0, getImage(61).getHeight(), getImage(61).getHeight());
            ones = GameState.hitCount % 10;
        } else {
            ones = GameState.hitCount;
        }
        drawImageClipped(g, getImage(61), getImage(61).getHeight() + 2, counterY, getImage(61).getHeight() * ones, 0, getImage(61).getHeight(), getImage(61).getHeight());
        drawImage(g, getImage(3 + GameState.language * GameState.languageImageStride), getImage(61).getHeight() * 2 + 4,
                counterY + getImage(61).getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        if (GameState.phase == 31) {
            paintLogo(g);
        }
        paintOverlay(g);
        paintBottomBar(g);
    }

    // Renders an ending page: an image or centered text.
    private void paintEnding(Graphics g) {
        // An ending page either names an image in its first entry or holds text in its second.
        String[] page = GameState.getEndingPage();
        setColor(g, 0x1F5EB5);
        fillRect(g, 0, 0, 176, screenHeight);
        if (page[0] != null) {
            Image image = null;
            try {
                // Load errors are swallowed here, leaving the image variable null.
                image = ResourceLoader.loadImage(page[0]);
            } catch (Throwable ignored) {
            }
            drawImage(g, image, 176 - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            String[] lines = GameState.app.textLayout.wrap(page[1], GameState.fonts[GameState.currentFont], 0);
            int step = 1 * getLineHeight();
            // The shift applies to the whole sum, so the block is centred from (screenHeight -
            // step*(n-1) + lineHeight)/2.
            int y = screenHeight - step * (lines.length - 1) + getLineHeight() >> 1;
            setColor(g, 0xFFFFFF);
            for (int i = 0; i < lines.length; i++) {
                drawText(g, lines[i], 88, y, Graphics.HCENTER | Graphics.TOP);
                y += step;
            }
        }
        // The prompt sits one and a half lines above the bottom.
        int hintY = screenHeight - 3 * getLineHeight() / 2;
        drawTextOrSkip(g, GameConfig.getString(207), 88, hintY, Graphics.HCENTER | Graphics.TOP);
    }

    // Returns an image from the first cache, else from the second.
    public static Image getImage(int id) {
        // An id present in imageCache takes precedence over the same id in baseImages; the id is
        // boxed as an Integer key for both lookups.
        if (GameState.imageCache.get(new Integer(id)) != null) {
            return (Image) GameState.imageCache.get(new Integer(id));
        }
        return (Image) GameState.baseImages.get(new Integer(id));
    }
}
