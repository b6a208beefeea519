/*
 * Paints one frame of the game into a fixed 176×208 area, reading nearly all of its state from
 * GameScreen statics. paint either hands the frame to the AdScreen hook or calls
 * paintCurrentScene, which picks a scene painter from currentScene and sceneKind; overlays, soft
 * keys and the splash are drawn on top afterwards. Every drawing helper sends its output to the
 * off-screen buffer while GameScreen.redrawNeeded is true. Each painter therefore draws its fixed
 * content first, clears the flag, calls paintBuffer, and then draws the animated parts straight
 * onto the screen. Changing that order either freezes animations into the buffer or copies the
 * buffer onto itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single renderer that paints either the ad screen or the current game scene onto a fixed 176×208
 * area. Static parts of a scene are drawn once into an off-screen buffer while
 * GameScreen.redrawNeeded is set, and are then copied to the screen each frame.
 */
public final class SceneRenderer {
    /**
     * Shared by every text measurement and draw, and by getLineHeight and measureText. The static
     * helpers only work once the constructor has created it through getInstance.
     */
    public static FontRenderer textFont;
    /**
     * Set to 176 and 208 by the constructor. Many painters read GameScreen.screenWidth and
     * screenHeight instead, so layout here relies on both pairs holding the same values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Added to the coordinates only in the bar, message box and loading panel drawing. The
     * constructor zeroes both and nothing in this class changes them.
     */
    public int offsetX;
    public int offsetY;
    private static SceneRenderer instance;
    /**
     * Screen-sized image that keeps a scene's fixed content between frames. It is filled through
     * bufferGraphics while redrawNeeded is set and copied out by paintBuffer.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private GameScreen state;
    private ConfigStore texts;
    /**
     * Makes the default font get applied to both the screen and the buffer graphics on the first
     * non-ad paint only.
     */
    private boolean firstPaint = true;
    /**
     * Height in pixels of the grey description box. It is written by paintStartPoints,
     * paintStoryScene and paintStageInfoPanel, and each of them recomputes it before use.
     */
    private int menuHeight = -1;
    /**
     * Y of the side arrows in paintStartPoints. It is computed only on frames that redraw the
     * buffer and then reused on the frames that only copy it.
     */
    private int menuY = 0;
    /**
     * When set, it paints the whole frame while GameScreen.promoActive is true.
     */
    public static AdScreen screenHook;

    /**
     * Assigns the static dimensions before creating the buffer, because the buffer's size is read
     * from them. GameScreen.config must already be set when this runs.
     */
    private SceneRenderer(GameScreen screen) {
        screenHeight = 208;
        screenWidth = 176;
        textFont = new FontRenderer(0xffffff);
        textFont.setUppercase(false);
        offsetX = 0;
        offsetY = 0;

        state = screen;
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        texts = GameScreen.config;
    }

    /**
     * Lazily creates the one instance. Calls after the first return that instance and ignore their
     * screen argument.
     */
    public static SceneRenderer getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new SceneRenderer(screen);
        }
        return instance;
    }

    /**
     * 统一绘制接口，处理广告屏幕或游戏场景
     */
    protected final void paint(Graphics g) {
        // While an ad is showing, the hook paints everything. If no hook is set, nothing is drawn
        // and pendingPaints is left as it was.
        if (GameScreen.promoActive) {
            if (screenHook != null) {
                screenHook.paint(g);
                return;
            }
        } else {
            // The font is also set again by setFont in each scene painter. This only makes sure
            // that both graphics start with the default font.
            if (firstPaint) {
                firstPaint = false;
                g.setFont(GameScreen.fonts[GameScreen.defaultFont]);
                bufferGraphics.setFont(GameScreen.fonts[GameScreen.defaultFont]);
            }
            // A zero count means no repaint was requested, so the method returns before
            // framePainted is set.
            if (GameScreen.pendingPaints == 0) {
                return;
            }

            GameScreen.framePainted = true;
            if (g != null) {
                try {
                    // Subtracting the current translation moves the origin back to (0, 0), so
                    // every painter works in absolute screen coordinates.
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    g.setClip(0, 0, screenWidth, screenHeight);
                    paintCurrentScene(g);

                    // Bit 2 shows the loading panel and bit 1 the message box. When both are set,
                    // the box is drawn last so that it lies over the panel, and the panel text is
                    // dimmed.
                    if (GameScreen.dialogFlags != 0) {
                        if ((GameScreen.dialogFlags & 2) != 0) {
                            paintLoadingPanel(g);
                        }
                        if ((GameScreen.dialogFlags & 1) != 0) {
                            paintMessageBox(g);
                        }
                    }
                    // The overlay is hidden only after a frame has painted it at 100 percent, so
                    // the full bar is shown once before it goes away.
                    if (GameScreen.overlayDone && GameScreen.overlayProgress == 100) {
                        GameScreen.hideOverlay();
                    }

                    if (GameScreen.pauseActive) {
                        paintPause(g);
                    }

                    // soft key bar
                    if (GameScreen.sceneState > 10 && GameScreen.sceneState != 90 && GameScreen.softKeysVisible) {
                        // Anchor 0x24 is BOTTOM|LEFT, so the soft-key bar image sits on the bottom
                        // edge of the screen.
                        g.drawImage(getCachedImage(50), 0, screenHeight, 0x24);
                        getCachedImage(51).getHeight();
                        getCachedImage(50).getHeight();
                        getCachedImage(51).getHeight();
                        getCachedImage(51).getHeight();
                        getCachedImage(51).getHeight();
                        if (ConfigStore.muted) {
                            getCachedImage(51).getHeight();
                        }

                        g.setFont(GameScreen.fonts[0]);
                        g.setColor(0);
                        // The labels are centred at 1/7 and 6/7 of the width, which is x 25 and x
                        // 150 at 176 px. Vertically they sit 2 px above the middle of the bar
                        // image.
                        int x = screenWidth / 7;
                        int y = screenHeight - (getCachedImage(50).getHeight() >> 1) - 2;
                        drawText(g, state.softKeyLabels[0], x, y, 3);
                        int rightX = screenWidth * 6 / 7;
                        drawText(g, state.softKeyLabels[1], rightX, y, 3);
                        // Sets the colour back to white after the black labels, so that later
                        // overlays start from white.
                        g.setColor(0xffffff);
                    }
                    // The splash is painted last in the frame, so it covers the scene and the
                    // overlays.
                    if (GameScreen.sceneState == 90 && GameScreen.splashConfigured) {
                        paintSplash(g);
                    }
                } catch (Throwable t) {
                    // Any failure while painting drops the rest of this frame's overlays.
                    // pendingPaints is still cleared below, so the frame is not retried.
                    t.printStackTrace();
                }
            }
            // Reached on every non-ad frame that was requested, including ones that failed, so
            // each request produces at most one attempt.
            GameScreen.pendingPaints = 0;
        }
    }

    /**
     * While scenePhase is under 15 only a plain background is shown; after that the
     * menu for GameScreen.sceneMode is painted.
     */
    private void paintScene(Graphics g) throws Throwable {
        if (GameScreen.scenePhase < 15) {
            g.setColor(0x2f4662);
            fillRectArea(g, 0, 0, screenWidth, screenHeight);
            return;
        }

        // The fill goes into the buffer while the flag is set, so the blue background becomes part
        // of the cached image that later frames copy.
        if (GameScreen.redrawNeeded) {
            setPaintColor(g, 0x1f5eb5);
            fillRectArea(g, 0, 0, screenWidth, screenHeight);
        }
        switch (GameScreen.sceneMode) {
            case 0:
                paintStartMenu(g);
                break;
            case 1:
                paintStartPoints(g);
                break;
            case 2:
                paintLanguageMenu(g);
                break;
            case 3:
                paintSettings(g);
                break;
            case 4:
                paintBlank(g);
                break;
            default:
                break;
        }

        // The fade cover goes over the menu. paintCurrentScene draws it again after this method
        // returns.
        paintFade(g);
    }

    /**
     * 显示选项, 绘制箭头坐标
     *
     * @param g
     * @throws Throwable
     */
    private void paintMenuList(Graphics g) throws Throwable {
        setFont(g, GameScreen.defaultFont);
        int pad = 0;
        int lineHeight = getLineHeight();
        // The shift binds after the subtraction: topY = (screenHeight - items * lineHeight) / 2.
        int topY = screenHeight - GameScreen.menuLabels.length * lineHeight >> 1;
        // Finds the widest label. pad then becomes one eighth of the space left beside it, and the
        // arrow is drawn from there.
        for (int i = 0; i < GameScreen.menuLabels.length; i++) {
            int labelWidth = measureText(GameScreen.menuLabels[i]);
            if (labelWidth > pad) {
                pad = labelWidth;
            }
        }
        // Example: with a screen width of 176 and a widest label of 96, pad is (176 - 96) >> 3 =
        // 10.
        pad = GameScreen.screenWidth - pad >> 3;
        // Banners move the whole list 10 px up, and they can swap the German last label for text
        // 248 when it would overflow 176 px together with 22 px for the arrow.
        if (PromoBanner.hasBanners()) {
            topY -= 10;
            int lastIndex = GameScreen.menuLabels.length - 1;
            // the last option gets a shorter label when the German text is too wide
            if (GameScreen.languageNames[GameScreen.selectedLanguage].equals("Deutsch") && measureText(GameScreen.menuLabels[lastIndex]) + 22 > 176) {
                GameScreen.menuLabels[lastIndex] = ConfigStore.getText(248);
            }
        }

        // Labels are centred at half the width, one line apart, with anchor 17. They are drawn
        // only on redraw frames, into the buffer.
        if (GameScreen.redrawNeeded) {
            for (int k = 0; k < GameScreen.menuLabels.length; k++) {
                drawText(g, GameScreen.menuLabels[k], GameScreen.screenWidth >> 1, topY + k * lineHeight + 1, 17);
            }
        }
        // The flag is cleared before the copy so that paintBuffer draws onto the screen and the
        // arrow below is not stored in the buffer.
        GameScreen.redrawNeeded = false;
        paintBuffer(g);

        // Over stateTicks % 8 the offset runs 4,4,4,4,4,3,2,1, which makes the arrow bob.
        int phase = GameScreen.stateTicks % 8;
        int arrowOffset = phase < 4 ? 4 : 8 - phase;
        setPaintColor(g, 0xffffff);
        // The arrow is drawn beside the row that menuCursor points to, at x = pad + offset - 2, so
        // it moves between pad + 1 and pad + 2 px.
        drawTextSafe(g, "→", pad + arrowOffset - 2, topY + GameScreen.menuCursor * lineHeight + 1, 20);
    }

    private void paintStartMenu(Graphics g) throws Throwable {
        int centerX = screenWidth >> 1;
        setFont(g, GameScreen.defaultFont);

        if (GameScreen.redrawNeeded) {
            // The logo image is 1 plus the language variant, anchored top-centre 8 px down. Texts
            // 201 and 200 are stacked above the bottom edge, 200 lowest.
            drawImageAt(g, getCachedImage(1 + GameScreen.getLanguageVariant(GameScreen.selectedLanguage)), centerX, 8, 17);
            drawText(g, ConfigStore.getText(200), centerX, GameScreen.screenHeight - getLineHeight() - 5, 17);
            drawText(g, ConfigStore.getText(201), centerX, GameScreen.screenHeight - 2 * getLineHeight() - 5, 17);
        }

        // subMode 0 shows the start prompt. Any other value shows the option list, and
        // paintMenuList clears the flag and copies the buffer itself.
        if (GameScreen.subMode == 0) {
            GameScreen.redrawNeeded = false;
            paintBuffer(g);
            // blinking prompt
            if ((GameScreen.stateTimer & 4) != 0) {
                // The prompt is drawn after the buffer copy, straight onto the screen. It follows
                // bit 2 of stateTimer, so it switches on or off every 4 ticks without redrawing
                // the buffer.
                int y = screenHeight >> 1;
                int x = screenWidth >> 1;
                drawText(g, ConfigStore.getText(199), x, y, 3);
            }
        } else {
            paintMenuList(g);
        }
    }

    private void paintStartPoints(Graphics g) throws Throwable {
        if (GameScreen.redrawNeeded) {
            String[][][] wrappedTexts = new String[2][][];
            wrappedTexts[0] = new String[4][];
            for (int k = 0; k < wrappedTexts[0].length; k++) {
                wrappedTexts[0][k] = GameScreen.wrapParagraphs(ConfigStore.getText(15 + k), 176);
            }
            wrappedTexts[1] = new String[3][];
            for (int i = 0; i < wrappedTexts[1].length; i++) {
                wrappedTexts[1][i] = GameScreen.wrapParagraphs(ConfigStore.getText(19 + i), 176);
            }
            // The header band and its title are drawn only on redraw frames. The title shows text
            // 247 followed by menuCursor + 1, centred a quarter band below y 8.
            paintDivider(g);
            // Rounded up to an even number so that bandHeight/2 and bandHeight/4 split the band evenly, e.g. a line
            // height of 11 gives 27, which becomes 28.
            int bandHeight = getLineHeight() * 5 >> 1;
            if (bandHeight % 2 == 1) {
                bandHeight++;
            }
            drawText(g, ConfigStore.getText(247) + " " + String.valueOf(GameScreen.menuCursor + 1), GameScreen.screenWidth >> 1, (0 + 8) + (bandHeight >> 2), 3);

            int boxUnits = 12;
            String[] descLines;
            // Cursor 0 takes its descriptions from texts 15 onward and any other cursor from texts
            // 19 onward, indexed by menuCount and wrapped to 154 px.
            if (GameScreen.menuCursor == 0) {
                descLines = GameScreen.wrapParagraphs(ConfigStore.getText(15 + GameScreen.menuCount), 154);
            } else {
                descLines = GameScreen.wrapParagraphs(ConfigStore.getText(19 + GameScreen.menuCount), 154);
            }

            // grow the box until the wrapped description fits
            menuHeight = 0;
            // The first pass gives boxUnits = 13 and a box of 60 px, whose usable height is 60 * 60 / 65
            // = 55. Each further pass adds 4 px. With 12 px lines, 4 lines fit in the first box,
            // while 5 need 68 px. An empty description leaves menuHeight at 0.
            while (descLines.length * getLineHeight() > 60 * menuHeight / 65) {
                boxUnits++;
                menuHeight = (2 + boxUnits) * 4;
            }
            // This is 0 at a width of 176, so the 175-px box spans the whole screen.
            int x = GameScreen.screenWidth - 176 >> 1;
            // The box is placed above one text line and a 4 px margin at the bottom. menuY puts
            // the arrows 11 px above the midpoint between y 58 and the box top. Example: line
            // height 12 and box 60 give boxY 132 and menuY (58 + 132) / 2 - 11 = 84.
            int boxY = GameScreen.screenHeight - getLineHeight() - menuHeight - 4;
            menuY = (58 + (GameScreen.screenHeight - getLineHeight() - menuHeight - 4)) / 2;
            menuY -= 11;
            // The box top may not go above y 85. Example: boxY 75 gives overflow -10, which moves
            // the box down to 85 and menuY down by 5.
            int overflow = boxY - 41 - 17 - 27;
            if (overflow < 0) {
                boxY -= overflow;
                menuY -= overflow >> 1;
            }
            setPaintColor(g, 0xffffff);
            drawRectOutline(g, x, boxY, 175, menuHeight);
            setPaintColor(g, 0x646363);
            fillRectArea(g, x + 1, boxY + 1, 174, menuHeight - 1);
            setFont(g, GameScreen.defaultFont);

            int widest = 0;
            for (int i = 0; i < descLines.length; i++) {
                if (measureText(descLines[i]) > widest) {
                    widest = measureText(descLines[i]);
                }
            }
            // Lines are left-aligned at a shared x that centres the widest line, but never more
            // than 17 px from the left edge.
            int textX = 176 - widest >> 1;
            if (textX > 17) {
                textX = 17;
            }
            // This offset from boxY centres the block of lines vertically inside the box. A
            // negative value puts the text above the box top.
            int textY = menuHeight - descLines.length * getLineHeight() >> 1;
            for (int i = 0; i < descLines.length; i++) {
                drawText(g, descLines[i], textX, textY + boxY + i * getLineHeight(), 20);
            }
        }
        GameScreen.redrawNeeded = false;
        paintBuffer(g);

        // Texts 13 and 14 are wrapped at 352 px, twice the screen width, so each entry stays on
        // one long line for the scrolling band.
        String[][] hintLines = new String[2][];
        for (int k = 0; k < hintLines.length; k++) {
            hintLines[k] = GameScreen.wrapParagraphs(ConfigStore.getText(13 + k), 352);
        }
        // The wrapped lines of text 13 or 14 are indexed by menuCount, so each entry shows its
        // own line.
        drawScrollingText(g, hintLines[GameScreen.menuCursor][GameScreen.menuCount]);

        int phase = GameScreen.stateTicks % 8;
        // Over stateTicks % 8 the offset runs 0,0,0,0,0,1,2,3, pushing each enabled arrow outward
        // by up to 3 px.
        int arrowOffset = phase < 4 ? 0 : phase - 4;
        int arrowMargin = GameScreen.screenWidth >> 4;
        // At the first entry the left arrow is drawn in black and does not move. Otherwise it is
        // white and bobs to the left.
        if (GameScreen.menuCount == 0) {
            setPaintColor(g, 0);
            drawTextSafe(g, "←", arrowMargin, menuY, 20);
        } else {
            setPaintColor(g, 0xffffff);
            drawTextSafe(g, "←", arrowMargin - arrowOffset, menuY, 20);
        }

        // Once menuCount reaches menuCountMax the right arrow is black and still. Anchor 24 aligns
        // its right edge with the margin.
        if (GameScreen.menuCount >= GameScreen.menuCountMax) {
            setPaintColor(g, 0);
            drawTextSafe(g, "→", GameScreen.screenWidth - arrowMargin, menuY, 24);
        } else {
            setPaintColor(g, 0xffffff);
            drawTextSafe(g, "→", GameScreen.screenWidth - arrowMargin + arrowOffset, menuY, 24);
        }
    }

    private void paintLanguageMenu(Graphics g) throws Throwable {
        int width = 0;
        for (int i = 0; i < GameScreen.languageNames.length; i++) {
            String languageName = GameScreen.languageNames[i];
            if (measureText(languageName) > width) {
                width = measureText(languageName);
            }
        }
        // The header box is two text lines high. listTop is ((H + 46) >> 1) - 42, which is 85 at a
        // height of 208.
        int boxHeight = getLineHeight() << 1;
        int listTop = (GameScreen.screenHeight + 17 + 29 >> 1) - 3 - 39;
        int optionWidth = 0;
        for (int i = 0; i < 4; i++) {
            String optionText = GameScreen.loadStrings(202, 4)[i];
            if (measureText(optionText) > optionWidth) {
                optionWidth = measureText(optionText);
            }
        }
        // The double white frame and red fill are stored in the buffer only for subMode 0. Other
        // sub-modes show whatever the buffer already holds.
        if (GameScreen.redrawNeeded && GameScreen.subMode == 0) {
            setPaintColor(g, 0xffffff);
            drawRectOutline(g, 17, 17, 142, boxHeight);
            drawRectOutline(g, 18, 18, 140, boxHeight - 2);
            setPaintColor(g, 0xb7152c);
            fillRectArea(g, 19, 19, 139, boxHeight - 3);
            setFont(g, GameScreen.defaultFont);
            if (GameScreen.subMode == 0) {
                drawText(g, ConfigStore.getText(221), screenWidth >> 1, 17 + boxHeight / 4 + 1, 17);
            }
        }
        GameScreen.redrawNeeded = false;
        paintBuffer(g);
        if (GameScreen.subMode == 0) {
            int phase = GameScreen.stateTicks % 8;
            // The offset runs 4,4,4,4,4,3,2,1, so the arrow x = 10 - shift moves between 6 and 9.
            // Rows are 18 px apart, starting at listTop + 13.
            int shift = phase < 4 ? 4 : 8 - phase;
            setPaintColor(g, 0xffffff);
            drawTextSafe(g, "→", 21 - shift - 11, listTop + 13 + GameScreen.menuCursor * 18, 20);
        }
    }

    /**
     * Shows the buffer as it stands, which on a redraw frame is the plain background that
     * paintScene has just filled in.
     */
    private void paintBlank(Graphics g) {
        GameScreen.redrawNeeded = false;
        paintBuffer(g);
    }

    /**
     * 设置面板
     *
     * @param g
     * @throws Throwable
     */
    private void paintSettings(Graphics g) throws Throwable {
        setFont(g, GameScreen.defaultFont);

        switch (GameScreen.subMode) {
            case 0: {
                // arrowX starts at the centre and ends up 16 px left of the leftmost centred
                // label.
                int arrowX = GameScreen.screenWidth >> 1;
                for (int i = 0; i < GameScreen.menuLabels.length; i++) {
                    int itemLeft = (GameScreen.screenWidth >> 1) - (measureText(GameScreen.menuLabels[i]) >> 1);
                    if (arrowX > itemLeft) {
                        arrowX = itemLeft;
                    }
                }
                arrowX -= 16;
                // Centres rows that are two line heights apart below a 17 px top area. Example:
                // height 208, line height 12 and three labels give 95 - 24 + 17 = 88 for the first
                // row.
                int topY = (GameScreen.screenHeight - 17 >> 1) - (getLineHeight() * 2 * (GameScreen.menuLabels.length - 1) >> 1) + 17;
                if (GameScreen.redrawNeeded) {
                    for (int i = 0; i < GameScreen.menuLabels.length; i++) {
                        drawText(g, GameScreen.menuLabels[i], 88, topY + i * (getLineHeight() * 2), 3);
                    }
                }
                GameScreen.redrawNeeded = false;
                paintBuffer(g);
                int phase = GameScreen.stateTicks % 8;
                int arrowOffset = phase < 4 ? 4 : 8 - phase;
                setPaintColor(g, 0xffffff);
                // The arrow uses the same row spacing as the labels and is drawn directly each
                // frame, so only the arrow moves between redraws.
                drawTextSafe(g, "→", arrowX + arrowOffset, topY + GameScreen.menuCursor * (getLineHeight() * 2), 3);
                return;
            }
            case 2:
            case 3:
                // Both sub-modes paint only into the buffer. Their pages change on screen only
                // when something sets redrawNeeded again.
                if (GameScreen.redrawNeeded) {
                    if (GameScreen.subMode == 3) {
                        int rowY = 17;
                        for (int i = 0; i < GameScreen.menuLabels.length; i++) {
                            drawText(g, GameScreen.menuLabels[i], GameScreen.screenWidth >> 1, rowY, 17);
                            // Rows 2 and 3 advance two line heights. Every other row
                            // advances one.
                            rowY += i < 2 || i > 3 ?
                                    getLineHeight()
                                    : getLineHeight() * 2;
                        }
                    } else {
                        // subMode 2 centres the first label as a title and left-aligns the rest at
                        // marginLeft, one line apart.
                        drawText(g, GameScreen.menuLabels[0], GameScreen.screenWidth >> 1, 17, 17);
                        for (int i = 1; i < GameScreen.menuLabels.length; i++) {
                            drawText(g, GameScreen.menuLabels[i], GameScreen.marginLeft, 17 + i * getLineHeight(), 20);
                        }
                        // The page count comes from state.wrappedPages. The indicator is centred
                        // at x 88, 10 px above the bottom edge.
                        String pageString = "(" + (GameScreen.menuCursor + 1) + "/" + state.wrappedPages.length + ")";
                        int pageWidth = measureText(pageString);
                        int arrowWidth = measureText("←");
                        drawText(g, pageString, 88, GameScreen.screenHeight - 10, 3);

                        // The left arrow appears only after the first page and the right arrow
                        // only before the last. They are placed roughly one indicator width to
                        // each side of the centre.
                        if (GameScreen.menuCursor > 0) {
                            drawText(g, "←", 88 - pageWidth - (arrowWidth >> 1), GameScreen.screenHeight - 10, 3);
                        }
                        if (GameScreen.menuCursor < state.wrappedPages.length - 1) {
                            drawText(g, "→", 88 + pageWidth, GameScreen.screenHeight - 10, 3);
                        }
                    }
                }
                GameScreen.redrawNeeded = false;
                paintBuffer(g);
                break;
            default:
                break;
        }
    }

    /**
     * Debug stage picker. It is visible only while scenePhase is between 5 and 99, and shows 34
     * numbered cells, eight per row, with the chosen one in red.
     */
    private void paintSelectGame(Graphics g) throws Throwable {
        String title = "Select Game";
        String[] gameNames = new String[]{
                "Avoid Missile",
                "Jump",
                "Rocket Punch",
                "Follow-the-Number",
                "Up/Down+Centre Button",
                "Follow-the-Direction",
                "OP1",
                "SD1-1",
                "SD1-2",
                "SD1-3",
                "ED1",
                "OP2",
                "SD2-1",
                "SD2-2",
                "ED2",
                "Staff Roll"
        };
        if (GameScreen.scenePhase < 5) {
            return;
        }
        if (GameScreen.scenePhase >= 100) {
            return;
        }
        // Paints straight onto g with its own setColor and fillRect calls, so this screen is never
        // stored in the buffer.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        setFont(g, GameScreen.defaultFont);
        int lineHeight = getLineHeight(),
                textWidth = measureText(title);
        int yHeight = lineHeight + 8;
        g.setColor(0xffff);
        g.drawString(title, (GameScreen.screenWidth >> 1) - (textWidth >> 1), yHeight, 20);
        yHeight = yHeight + (lineHeight + 16);
        // Each cell is as wide as "99 ", and the eight columns are centred horizontally. Rows are
        // one line height plus 8 px apart.
        textWidth = measureText("99 ");
        int xWidth = GameScreen.screenWidth - (textWidth << 3) >> 1;
        g.setColor(0xffffff);

        for (int i = 0; i < 34; i++) {
            // Numbers below 10 get a leading space so that one- and two-digit labels line up.
            // Larger numbers are built from their tens and units digits.
            if (i < 9)
                g.drawString(" " + (i + 1), xWidth + (i % 8) * textWidth, yHeight + (lineHeight + 8) * (i / 8), 20);
            else
                g.drawString("" + ((i + 1) / 10) + ((i + 1) % 10), xWidth + (i % 8) * textWidth, yHeight + (lineHeight + 8) * (i / 8), 20);
        }

        // The selected number is drawn again in red over its white label.
        g.setColor(0xff0000);
        if (GameScreen.selectedItem < 9)
            g.drawString(" " + (GameScreen.selectedItem + 1), xWidth + (GameScreen.selectedItem % 8) * textWidth, yHeight + (lineHeight + 8) * (GameScreen.selectedItem / 8), 20);
        else
            g.drawString("" + ((GameScreen.selectedItem + 1) / 10) + ((GameScreen.selectedItem + 1) % 10), xWidth + (GameScreen.selectedItem % 8) * textWidth, yHeight + (lineHeight + 8) * (GameScreen.selectedItem / 8), 20);
        g.setColor(0xffffff);
        String gameLabel;
        // Items under 24 are named from typeTable plus a one-based number from typeSubTable. Later
        // items map straight onto the names from index 6, so item 24 gives "OP1" and item 33 gives
        // "Staff Roll".
        if (GameScreen.selectedItem < 24) {
            gameLabel = gameNames[GameScreen.typeTable[GameScreen.selectedItem]] + " " + (GameScreen.typeSubTable[GameScreen.selectedItem] + 1);
        } else {
            gameLabel = gameNames[GameScreen.selectedItem - 24 + 6];
        }
        textWidth = measureText(gameLabel);
        g.drawString(gameLabel, (GameScreen.screenWidth >> 1) - (textWidth >> 1), GameScreen.screenHeight - 30, 20);
    }

    /**
     * Story scene. It shows a grey info box, left and right 48 px icon frames with names,
     * and a bar behind the names.
     */
    private void paintStoryScene(Graphics g) throws Throwable {
        if (GameScreen.scenePhase < 10) {
            return;
        }

        // The layout is derived from the line height. Example: line height 12 gives bar 30 and
        // content 137, boxY ((191 - 137 >> 1) + 17) >> 1 = 22, iconY 79 and barY 130.
        int barHeight = getLineHeight() * 5 >> 1;
        menuHeight = 56;
        int x = GameScreen.screenWidth - 176 >> 1;
        int contentHeight = 2 + menuHeight + barHeight + 49;
        int bottom = GameScreen.screenHeight - 17;
        int boxY = (bottom - contentHeight >> 1) + 17 >> 1;
        int iconY = boxY + menuHeight + 1;
        int barY = iconY + 2 + 49;
        // The name centres are at 80/352 of the width from each side, which is x 40 and x 136 at
        // 176 px. The 48 px frames are centred on them.
        int leftX = 80 * GameScreen.screenWidth / 352;
        int rightX = GameScreen.screenWidth - leftX;
        int leftIconX = leftX - 24;
        int rightIconX = rightX - 24;
        int arrowY = boxY + menuHeight;
        int cursorX = x + 161;
        // With the 56 px box, the page cursor sits 49 px below the box top, near its bottom-right
        // corner at x + 161.
        int cursorY = boxY + 88 * menuHeight / 100;
        // With line height 12, two-line names start 3 px into the bar and the second line is 12 px
        // lower. A single line sits 9 px down.
        int line1Y = barY + ((barHeight - 2 * getLineHeight()) / 3 + 1);
        int line2Y = line1Y + getLineHeight() + (line1Y - barY) - 3;
        int singleY = barY + (barHeight - getLineHeight()) / 2;
        int textY = boxY + 4;
        if (GameScreen.redrawNeeded) {
            setFont(g, GameScreen.defaultFont);
            setPaintColor(g, 0x1f5eb5);
            fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            setPaintColor(g, 0xffffff);
            drawRectOutline(g, x, boxY, 175, menuHeight);
            setPaintColor(g, 0x646363);
            fillRectArea(g, x + 1, boxY + 1, 174, menuHeight - 1);

            setPaintColor(g, 0xffffff);
            drawLineSeg(g, 0, barY, GameScreen.screenWidth, barY);
            setPaintColor(g, 0x646363);
            fillRectArea(g, 0, barY + 1, GameScreen.screenWidth, barHeight);
            setPaintColor(g, 0xffffff);
            drawLineSeg(g, 0, barY + 1 + barHeight, GameScreen.screenWidth, barY + 1 + barHeight);

            if (GameScreen.leftIcon >= 0) {
                setPaintColor(g, 0x646363);
                drawRectOutline(g, leftIconX, iconY + 1, 48, 48);
                setPaintColor(g, 0x93b1ec);
                fillRectArea(g, leftIconX + 1, iconY + 2, 47, 47);
                // Each portrait is a square frame whose side equals the image height. The left one
                // always shows the frame at x 0.
                drawImageRegion(g, getCachedImage(5 + GameScreen.leftIcon), leftIconX + 1, iconY + 2, 0, 0, getCachedImage(5 + GameScreen.leftIcon).getHeight(), getCachedImage(5 + GameScreen.leftIcon).getHeight());
                int saved = GameScreen.leftIcon;
                // a '#' splits the name over two lines
                int hashIndex = ConfigStore.getText(22 + GameScreen.leftIcon).indexOf("#");
                // A '#' at index 0 does not split the name. The whole text, '#' included, is then
                // drawn as one line.
                if (hashIndex > 0) {
                    String firstLine = ConfigStore.getText(22 + GameScreen.leftIcon).substring(0, hashIndex);
                    String secondLine = ConfigStore.getText(22 + GameScreen.leftIcon).substring(hashIndex + 1);
                    drawText(g, firstLine, leftX, line1Y, 17);
                    drawText(g, secondLine, leftX, line2Y, 17);
                } else {
                    drawText(g, ConfigStore.getText(22 + GameScreen.leftIcon), leftX, singleY, 17);
                }
                GameScreen.leftIcon = saved;
            }
            if (GameScreen.rightIcon >= 0) {
                setPaintColor(g, 0x646363);
                drawRectOutline(g, rightIconX, iconY + 1, 48, 48);
                setPaintColor(g, 0x93b1ec);
                fillRectArea(g, rightIconX + 1, iconY + 2, 47, 47);
                // A portrait flagged in useSecondFrame shows its second frame, one frame width in.
                if (GameScreen.useSecondFrame[GameScreen.rightIcon]) {
                    drawImageRegion(g, getCachedImage(5 + GameScreen.rightIcon), rightIconX + 1, iconY + 2, getCachedImage(5 + GameScreen.rightIcon).getHeight(), 0, getCachedImage(5 + GameScreen.rightIcon).getHeight(), getCachedImage(5 + GameScreen.rightIcon).getHeight());
                } else {
                    drawImageRegion(g, getCachedImage(5 + GameScreen.rightIcon), rightIconX + 1, iconY + 2, 0, 0, getCachedImage(5 + GameScreen.rightIcon).getHeight(), getCachedImage(5 + GameScreen.rightIcon).getHeight());
                }
                int saved = GameScreen.rightIcon;
                int hashIndex = ConfigStore.getText(22 + GameScreen.rightIcon).indexOf("#");
                if (hashIndex > 0) {
                    String firstLine = ConfigStore.getText(22 + GameScreen.rightIcon).substring(0, hashIndex);
                    String secondLine = ConfigStore.getText(22 + GameScreen.rightIcon).substring(hashIndex + 1);
                    drawText(g, firstLine, rightX, line1Y, 17);
                    drawText(g, secondLine, rightX, line2Y, 17);
                } else {
                    drawText(g, ConfigStore.getText(22 + GameScreen.rightIcon), rightX, singleY, 17);
                }
                GameScreen.rightIcon = saved;
            }
        }

        if (GameScreen.redrawNeeded) {
            // state.offsetY picks which arrow marks the box. Image 18 is aligned by its right edge
            // at x + 44 and image 19 by its left edge at x + 132.
            if (state.offsetY == 0) {
                drawImageAt(g, getCachedImage(18), x + 44, arrowY, 24);
            }
            if (state.offsetY == 1) {
                drawImageAt(g, getCachedImage(19), x + 132, arrowY, 20);
            }
            // The scrolling text is drawn into the buffer here, so it appears at the position
            // slideOffset had on the redraw frame.
            if (GameScreen.scrollText != null) {
                drawScrollingText(g, GameScreen.scrollText);
            }
        }
        if (GameScreen.subMode >= 0) {
            if (GameScreen.redrawNeeded) {
                String[] pageLines = GameScreen.currentPageLines();
                int maxWidth = 0;
                for (int i = 0; i < pageLines.length; i++) {
                    if (textFont.measureString(pageLines[i]) > maxWidth) {
                        maxWidth = textFont.measureString(pageLines[i]);
                    }
                }
                // Page lines are indented by the width of "W" and stacked one line apart from 4 px
                // below the box top.
                int textX = x + textFont.measureString("W");
                for (int i = 0; i < pageLines.length; i++) {
                    drawText(g, pageLines[i], textX, textY + i * getLineHeight(), 20);
                }
            }
            GameScreen.redrawNeeded = false;
            paintBuffer(g);
            // The cursor image is drawn whenever either of the two low bits of stateTimer is set,
            // so it shows on three of every four ticks.
            if ((GameScreen.stateTimer & 3) != 0) {
                drawImageAt(g, getCachedImage(49), cursorX, cursorY, 20);
                return;
            }
        } else {
            GameScreen.redrawNeeded = false;
            paintBuffer(g);
        }
    }

    private void paintGameOver(Graphics g) throws Throwable {
        // Below phase 4 only a black screen is drawn, so neither the buffer nor the flag is
        // touched.
        if (GameScreen.scenePhase < 4) {
            setPaintColor(g, 0);
            fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
        // The title area is 4/17 of the height minus 53, which is 36 px at a height of 208. The
        // title is centred in it, half a line above its middle.
        int titleHeight = 4 * (GameScreen.screenHeight - 53) / 17;
        if (GameScreen.redrawNeeded) {
            setPaintColor(g, 0);
            fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            setPaintColor(g, 0xffffff);
            setFont(g, GameScreen.defaultFont);
            drawTextSafe(g, ConfigStore.getText(219), GameScreen.screenWidth >> 1, (titleHeight >> 1) - (getLineHeight() >> 1), 17);
            int textIndex;

            // The game-over text index depends on the stage: chapter 0 splits at stage 9, and later
            // chapters split at stages 6 and 13.
            switch (GameScreen.stageGroup) {
                case 0:
                    textIndex = GameScreen.stageIndex < 9 ? 0 : 1;
                    break;
                default:
                    textIndex = GameScreen.stageIndex < 6 ? 1 : (GameScreen.stageIndex < 13 ? 2 : 3);
                    break;
            }

            String[] lines = GameScreen.wrapParagraphs(ConfigStore.getText(169 + textIndex), GameScreen.screenWidth - 2);
            // Example: height 208, three lines of 12 px. free is 119 and the first row is at ((119
            // - 36) >> 1) + 89 - 12 = 118.
            int free = GameScreen.screenHeight - (titleHeight + 53);
            int rowY = (free - lines.length * getLineHeight() >> 1) + (titleHeight + 53) - getLineHeight();

            for (int i = 0; i < lines.length; i++) {
                drawTextSafe(g, lines[i], GameScreen.screenWidth >> 1, rowY, 17);
                rowY += getLineHeight();
            }
        }

        GameScreen.redrawNeeded = false;
        paintBuffer(g);
        setPaintColor(g, 0xffffff);
        setFont(g, GameScreen.defaultFont);
        // The continue prompt blinks on bit 2 of stateTimer and is drawn over the copied buffer,
        // one line above the bottom.
        if ((GameScreen.stateTimer & 4) != 0) {
            drawTextSafe(g, ConfigStore.getText(199), GameScreen.screenWidth >> 1, GameScreen.screenHeight - getLineHeight() + 1, 17);
        }
    }

    private void paintStageInfo(Graphics g) throws Throwable {
        if (GameScreen.scenePhase < 4) {
            return;
        }
        // The panel is built only on redraw frames. Afterwards each frame copies it and adds the
        // scrolling help text on top.
        if (GameScreen.redrawNeeded) {
            paintStageInfoPanel(g);
        }
        GameScreen.redrawNeeded = false;
        paintBuffer(g);
        // high byte: table row, low byte: column
        int code = GameScreen.stageCodes[GameScreen.stageGroup][GameScreen.stageIndex];
        int row = code >> 8;
        // The help text index comes from helpTextIds at the stage's row and column. It is drawn on
        // the screen each frame, so it scrolls.
        drawScrollingText(g, ConfigStore.getText(0 + GameScreen.helpTextIds[row][code & 0xFF]));
        setPaintColor(g, 0xffffff);
        setFont(g, GameScreen.defaultFont);
        // At scenePhase 5 nothing is drawn over the panel. At 6 the blinking prompt appears.
        switch (GameScreen.scenePhase) {
            case 5:
                return;
            case 6:
                if ((GameScreen.stateTimer & 4) == 0) {
                    return;
                }
                drawText(g, ConfigStore.getText(199), 88, GameScreen.screenHeight - getLineHeight() - 2, 17);
                break;
            default:
                break;
        }
    }

    private void paintEnding(Graphics g) throws Throwable {
        g.setColor(0);
        fillRectArea(g, 0, 0, screenWidth, screenHeight);
        // Text is shown only while scenePhase is 3 to 5. Phases 1 and 2 show a black screen.
        if (GameScreen.scenePhase == 0 || GameScreen.scenePhase >= 6) {
            return;
        }
        setFont(g, GameScreen.defaultFont);
        int lineHeight = getLineHeight();
        if (GameScreen.scenePhase < 3) {
            return;
        }
        // Texts 173 to 181 are wrapped at 176 px, and subMode chooses which of the nine is shown.
        String[][] endingTexts = new String[9][];
        for (int k = 0; k < endingTexts.length; k++) {
            endingTexts[k] = GameScreen.wrapParagraphs(ConfigStore.getText(173 + k), 176);
        }
        int rowY;
        // The block slides in from the bottom over ticks 0 to 4, holds at the middle from 5 to 19,
        // then moves up. Example at height 208: tick 4 gives 124. Tick 25 gives -n × lineHeight,
        // which puts the whole block above the top.
        if (GameScreen.stateTimer < 5) {
            rowY = (GameScreen.screenHeight * (10 - GameScreen.stateTimer)) / 10;
        } else if (GameScreen.stateTimer < 20) {
            rowY = GameScreen.screenHeight >> 1;
        } else {
            int midY = GameScreen.screenHeight >> 1;
            rowY = midY - (midY + endingTexts[GameScreen.subMode].length * lineHeight) * (GameScreen.stateTimer - 20) / 5;
        }
        for (int k = 0; k < endingTexts[GameScreen.subMode].length; k++) {
            // Each line is moved up by half the block's line count, so rowY marks the centre of
            // the text block.
            drawText(g, endingTexts[GameScreen.subMode][k], 88, rowY - (endingTexts[GameScreen.subMode].length >> 1) * lineHeight, 3);
            rowY += lineHeight;
        }
    }

    /**
     * Bars are 10 px apart, with ceil(width / 10) bars drawn. With narrowing set they narrow from 10 to
     * 0 px as transitionStep goes 0 to 5; without it they widen.
     */
    private void drawVerticalBars(Graphics g, boolean narrowing) {
        int barWidth = 0;
        // The redirect is made once, so all of the bars go to the buffer on redraw frames.
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        if (narrowing) {
            barWidth = 2 * (5 - GameScreen.transitionStep);
        } else {
            barWidth = 2 * GameScreen.transitionStep;
        }
        g.setColor(0);
        // ceil(width / 10) bars, which is 18 at 176 px. Example: narrowing at transitionStep 2
        // gives bars 6 px wide.
        for (int i = 0; i < GameScreen.screenWidth / 10 + (GameScreen.screenWidth % 10 == 0 ? 0 : 1); i++) {
            g.fillRect(i * 10 + offsetX, 0 + offsetY, barWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Red full-width bands every 10 px, ceil(height / 10) of them, which is 21 at 208 px. Example:
     * widening at step 3 makes each band 6 px tall.
     */
    private void drawHorizontalBars(Graphics g, boolean narrowing) {
        int barHeight = 0;
        if (narrowing) {
            barHeight = 2 * (5 - GameScreen.transitionStep);
        } else {
            barHeight = 2 * GameScreen.transitionStep;
        }
        g.setColor(0xff0000);
        for (int i = 0; i < GameScreen.screenHeight / 10 + (GameScreen.screenHeight % 10 == 0 ? 0 : 1); i++) {
            g.fillRect(0 + offsetX, (i * 10) + offsetY, GameScreen.screenWidth, barHeight);
        }
    }

    private void paintEffects(Graphics g) {
        int frameSize = 0;
        // There are 12 effect slots, and a timer of 0 means the slot is empty. Frames are squares
        // as wide as the sheet is tall, laid out from left to right.
        for (int i = 0; i < 12; i++) {
            if (GameScreen.effectTimer[i] == 0) {
                continue;
            }
            if (GameScreen.effectType[i] == 0) {
                frameSize = getCachedImage(29).getHeight();
                int frameX = 0;
                // Type 0 uses image 29. Timers 4 down to 1 step through frames 0 to 3, and timers
                // above 4 hold frame 0.
                if (GameScreen.effectTimer[i] > 4) {
                    frameX = 0;
                } else {
                    frameX = (4 - GameScreen.effectTimer[i]) * frameSize;
                }
                drawImageRegion(g, getCachedImage(29), GameScreen.effectX[i], GameScreen.effectY[i], frameX, 0, frameSize, frameSize);
            } else {
                frameSize = getCachedImage(28).getHeight();
                int frameX = 0;
                // Other types use image 28. Timers 5 down to 1 step through frames 0 to 4, and
                // larger timers hold frame 0.
                if (GameScreen.effectTimer[i] > 5) {
                    frameX = 0;
                } else {
                    frameX = (5 - GameScreen.effectTimer[i]) * frameSize;
                }
                drawImageRegion(g, getCachedImage(28), GameScreen.effectX[i], GameScreen.effectY[i], frameX, 0, frameSize, frameSize);
            }
        }
    }

    /**
     * 设置文本为亮色或暗色
     *
     * @param g
     * @param bright
     */
    private static void setTextColor(Graphics g, boolean bright) throws Throwable {
        if (bright) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0xb0b0b0);
        }
    }

    private void paintMessageBox(Graphics g) throws Throwable {
        // The height fits the title, the options and one extra line, plus 4 px. Example: two
        // options at line height 12 give 52 px, centred at y 78.
        int boxHeight = 4 + (getLineHeight() * (2 + GameScreen.dialogOptions.length));
        int boxY = (GameScreen.screenHeight - boxHeight) >> 1;
        int boxWidth = measureText(GameScreen.dialogText);
        int maxLineWidth = 0;
        String arrow = "→";
        for (int k = 0; k < GameScreen.dialogOptions.length; k++) {
            int lineWidth;
            // Each option's width includes 1.5 arrow widths. The box takes the widest of these and
            // the title, then adds a line height plus 4 px of margin.
            if ((lineWidth = measureText(GameScreen.dialogOptions[k]) + (measureText(arrow) * 3 >> 1)) > boxWidth) {
                boxWidth = lineWidth;
            }
            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }
        boxWidth += getLineHeight() + 4;
        // The arrow column centres the widest option line, and option text starts 1.5 arrow widths
        // to its right.
        int arrowX = (GameScreen.screenWidth - maxLineWidth) >> 1;

        int textX = arrowX + (measureText(arrow) * 3 >> 1);
        int boxX = (GameScreen.screenWidth - boxWidth) >> 1;
        // From here on everything draws through g, so on redraw frames the whole box goes into the
        // buffer.
        if (GameScreen.redrawNeeded) {
            g = bufferGraphics;
        }
        g.setColor(0x262845);
        g.fillRect(boxX + offsetX, boxY + offsetY, boxWidth, boxHeight);
        g.setColor(0xffffff);
        // Two nested outlines, shrinking by 2 px per pass, make a 2 px white frame.
        for (int i = 0; i < 2; i++) {
            g.drawRect(boxX + i + offsetX, boxY + i + offsetY, boxWidth - (i << 1), boxHeight - (i << 1));
        }

        setFont(g, GameScreen.defaultFont);
        setTextColor(g, true);
        if (GameScreen.dialogText != null) {
            // The title is centred half a line below the box top, and each option sits one line
            // lower than the one before.
            drawTextSafe(g, GameScreen.dialogText, GameScreen.screenWidth >> 1, (boxY + 2) + (getLineHeight() >> 1), 17);
        }
        for (int i = 0; i < GameScreen.dialogOptions.length; i++) {
            drawTextSafe(g, GameScreen.dialogOptions[i], textX, (boxY + 2) + (getLineHeight() >> 1) + (i + 1) * getLineHeight(), 20);
        }

        // The arrow marks the row after the title that matches dialogIndex.
        drawTextSafe(g, arrow, arrowX, (boxY + 2) + (getLineHeight() >> 1) + (GameScreen.dialogIndex + 1) * getLineHeight(), 20);
    }

    private void paintLoadingPanel(Graphics g) throws Throwable {
        // Without the soft-key bar the panel sits on a black screen rather than on the scene.
        if (!GameScreen.softKeysVisible) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        g.setColor(0x262845);
        // Example at 176×208: the panel is 100 + 76/4 = 119 by 52 px, with its top-left corner at
        // (28, 78).
        int panelWidth = 100 + (screenWidth - 100) / 4;
        int panelHeight = screenHeight / 4;
        int x = (screenWidth - panelWidth) / 2 + offsetX;
        int y = (screenHeight - panelHeight) / 2 + offsetY;
        g.fillRect(x, y, panelWidth, panelHeight);

        g.setColor(0xffffff);
        for (int i = 0; i < 2; i++) {
            // Each outline is 1 px smaller than the fill, so the two nested frames stay inside it.
            g.drawRect((screenWidth - panelWidth) / 2 + offsetX + i, (screenHeight - panelHeight) / 2 + offsetY + i, panelWidth - (i << 1) - 1, panelHeight - (i << 1) - 1);
        }

        setFont(g, GameScreen.defaultFont);
        // The text is dimmed to grey when the message box is also showing.
        setTextColor(g, (GameScreen.dialogFlags & 1) == 0);
        y = y + (panelHeight / 5);
        drawTextSafe(g, GameScreen.overlayText, screenWidth / 2, y, 17);

        // progress bar
        y = y + (getLineHeight() * 3) / 2;
        // The track is 100 px wide, so overlayProgress maps directly to pixels. The fill is
        // progress + 1 px wide.
        drawRectOutline(g, x + (panelWidth - 100) / 2, y, 100, (getLineHeight() * 3) / 4);
        fillRectArea(g, x + (panelWidth - 100) / 2, y, GameScreen.overlayProgress + 1, (getLineHeight() * 3) / 4);
    }

    /**
     * The cover slides upward as transitionLevel rises: 0 covers the whole screen, 50 leaves only the
     * top half covered, and 100 moves it off screen.
     */
    private void paintFade(Graphics g) {
        // Any transitionState other than 1 draws the cover. Example: level 25 at height 208 puts
        // its top at y -52, leaving 156 px covered.
        if (GameScreen.transitionState != 1) {
            g.setColor(0x2f4662);
            fillRectArea(g, 0, -GameScreen.screenHeight * GameScreen.transitionLevel / 100, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    private void drawGauge(Graphics g, int icon, int x, int y) {
        // The frame is made of orange full-width strips at y and y + 14 and side blocks sizes[0]
        // wide in between. The white track at sizes[1] is sizes[2] by sizes[3], with a black
        // outline one pixel outside it.
        setPaintColor(g, 0xeb8a00);
        fillRectArea(g, x, y, GameScreen.screenWidth, 7);
        fillRectArea(g, x, y + 7, ConstantTables.sizes[0], 7);
        fillRectArea(g, GameScreen.screenWidth - ConstantTables.sizes[0], y + 7, ConstantTables.sizes[0], 7);
        fillRectArea(g, x, y + 14, GameScreen.screenWidth, 7);

        setPaintColor(g, 0xffffff);
        fillRectArea(g, ConstantTables.sizes[0], y + ConstantTables.sizes[1], ConstantTables.sizes[2], ConstantTables.sizes[3]);
        setPaintColor(g, 0);
        drawRectOutline(g, ConstantTables.sizes[0] - 1, y + ConstantTables.sizes[1] - 1, ConstantTables.sizes[2] + 1, ConstantTables.sizes[3] + 1);
        if (icon >= 0) {
            // The icon is centred in the left block horizontally and in the 22 px frame
            // vertically, and drawn as a square as wide as the image is tall.
            drawImageRegion(g, getCachedImage(icon), ConstantTables.sizes[0] - getCachedImage(icon).getHeight() >> 1, y + (22 - getCachedImage(icon).getHeight() >> 1), 0, 0, getCachedImage(icon).getHeight(), getCachedImage(icon).getHeight());
        }
    }

    private void drawBar(Graphics g, int x, int y) {
        // gaugeValue 4096 fills the whole track and 2048 fills half of it. The fill is green while
        // gaugeFlash is set and red otherwise.
        drawGauge(g, -1, x, y);
        if (GameScreen.gaugeValue > 0) {
            if (GameScreen.gaugeFlash) {
                g.setColor(0x00cc1b);
            } else {
                g.setColor(0xff0000);
            }
            // gauge is 12-bit fixed point
            int fillWidth = (ConstantTables.sizes[2] * GameScreen.gaugeValue) >> 12;
            fillRectArea(g, ConstantTables.sizes[0], y + ConstantTables.sizes[1], fillWidth, ConstantTables.sizes[3]);
        }
    }

    private void drawRedGauge(Graphics g, int x, int y, int icon) {
        drawGauge(g, icon, x, y);
        if (GameScreen.gaugeValue > 0) {
            // Icons from 126 upward flash blue and red. Lower icons flash red and yellow.
            if (icon >= 126) {
                if (GameScreen.gaugeFlash) {
                    g.setColor(0x3543ff);
                } else {
                    g.setColor(0xff0000);
                }
            } else {
                if (GameScreen.gaugeFlash) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xffff00);
                }
            }
            int fillWidth = (ConstantTables.sizes[2] * GameScreen.gaugeValue) >> 12;
            fillRectArea(g, ConstantTables.sizes[0], y + ConstantTables.sizes[1], fillWidth, ConstantTables.sizes[3]);
        }
    }

    private void paintStatusBar(Graphics g) {
        int k;
        // Image 34 is used only when sceneParam is 3 and sceneKind is 2. Every other case uses
        // image 33.
        int iconImage = GameScreen.sceneParam == 3 && GameScreen.sceneKind == 2 ? 34 : 33;
        setPaintColor(g, 0x646363);
        fillRectArea(g, 0, 0, GameScreen.screenWidth, 11);
        // remaining lives first, then the lost ones from the second frame
        for (k = 0; k < GameScreen.lives; k++) {
            // Icons are squares of side h, starting at h/2 and h apart. Example: h 8, lives 2,
            // maxLives 3 gives frame 0 at x 4 and 12 and frame 1 at x 20.
            drawImageRegion(g, getCachedImage(iconImage), (getCachedImage(iconImage).getHeight() >> 1) + k * getCachedImage(iconImage).getHeight(), 11 - getCachedImage(iconImage).getHeight() >> 1, 0, 0, getCachedImage(iconImage).getHeight(), getCachedImage(iconImage).getHeight());
        }
        for (; k < GameScreen.maxLives; k++) {
            drawImageRegion(g, getCachedImage(iconImage), (getCachedImage(iconImage).getHeight() >> 1) + k * getCachedImage(iconImage).getHeight(), 11 - getCachedImage(iconImage).getHeight() >> 1, getCachedImage(iconImage).getHeight(), 0, getCachedImage(iconImage).getHeight(), getCachedImage(iconImage).getHeight());
        }
    }

    private void paintTitleBanner(Graphics g) {
        setPaintColor(g, 0);
        // A black band four lines tall is centred vertically, and the words are drawn over it.
        fillRectArea(g, 0, (GameScreen.screenHeight >> 1) - (getLineHeight() << 1), GameScreen.screenWidth, getLineHeight() << 2);
        switch (GameScreen.bannerPhase) {
            case 0:
                setPaintColor(g, 0xf8ea67);
                // In phase 0 two copies move 44 px per bannerStep from opposite edges. At step 2
                // they meet at x 88, one ending there and one starting there.
                drawTextSafe(g, "MAZIN", 176 - (176 * GameScreen.bannerStep >> 2), (GameScreen.screenHeight >> 1) - (getLineHeight() >> 1), 20);
                drawTextSafe(g, "MAZIN", -measureText("MAZIN") + (176 * GameScreen.bannerStep >> 2), (GameScreen.screenHeight >> 1) - (getLineHeight() >> 1), 20);
                return;
            case 1:
            case 2:
                setPaintColor(g, 0xf8ea67);
                drawTextSafe(g, "MAZIN", 88 - (measureText("MAZIN") >> 1), (GameScreen.screenHeight >> 1) - (getLineHeight() >> 1), 20);
                return;
            case 3:
            case 4:
                setPaintColor(g, 0xf8ea67);
                drawTextSafe(g, "GO!", 88 - (measureText("GO!") >> 1), (GameScreen.screenHeight >> 1) - (getLineHeight() >> 1), 20);
                break;
            default:
                break;
        }
    }

    private void paintStars(Graphics g) {
        g.setColor(0xffffff);
        // starLines is read in groups of four as x1, y1, x2, y2, so 64 entries give 16 segments.
        for (int k = 0; k < 64; k += 4) {
            drawLineSeg(g, GameScreen.starLines[k], GameScreen.starLines[k + 1], GameScreen.starLines[k + 2], GameScreen.starLines[k + 3]);
        }
    }

    private void drawScrollingText(Graphics g, String text) {
        int bandHeight = getLineHeight() * 5 >> 1;
        // slideOffset is only wrapped back to 176 here, once the text has moved completely past
        // the left edge.
        if (GameScreen.slideOffset < -measureText(text)) {
            GameScreen.slideOffset = 176;
        }
        int x = GameScreen.slideOffset;

        // Centres the text in the lower half of the header band. Example: line height 12 gives
        // band 30 and y = 8 + 15 + 1 = 24.
        int y = (0 + 8) + (bandHeight >> 1) + ((bandHeight >> 1) - getLineHeight() >> 1);
        if (text == null) {
            return;
        }
        setFont(g, GameScreen.defaultFont);
        drawText(g, text, x, y, 20);
    }

    private void paintStageInfoPanel(Graphics g) {
        setFont(g, GameScreen.defaultFont);
        int code = GameScreen.stageCodes[GameScreen.stageGroup][GameScreen.stageIndex];
        int row = code >> 8;
        int column = code & 0xff;
        setPaintColor(g, 0x1f5eb5);
        // Repaints everything below y 17, then the header band and stage title, where the stage
        // number is stageGroup + 1.
        fillRectArea(g, 0, 0 + 17, GameScreen.screenWidth, GameScreen.screenHeight);
        paintDivider(g);
        int bandHeight = getLineHeight() * 5 >> 1;
        if (bandHeight % 2 == 1) {
            bandHeight++;
        }

        drawText(g, ConfigStore.getText(247) + " " + String.valueOf(GameScreen.stageGroup + 1), GameScreen.screenWidth >> 1, 8 + (bandHeight >> 2), 3);
        int textId = GameScreen.descTextIds[row][column];
        int wrapWidth = 164;
        String[] descLines;
        int boxY;
        // widen the wrap until the box sits low enough
        do {
            int lines = 12;
            descLines = GameScreen.wrapParagraphs(ConfigStore.getText(8 + textId), wrapWidth);
            menuHeight = 56;
            // Example: line height 12. Four lines (48 px) fit in 56 - 5, while five lines (60 px)
            // need a 68 px box.
            while (descLines.length * getLineHeight() > menuHeight - 5) {
                lines++;
                menuHeight = (2 + lines) * 4;
            }
            wrapWidth++;
        } while ((boxY = GameScreen.screenHeight - getLineHeight() - menuHeight - 4) <= 60 && wrapWidth <= 173);

        int x = GameScreen.screenWidth - 176 >> 1;
        setPaintColor(g, 0xffffff);
        drawRectOutline(g, x, boxY, 175, menuHeight);
        setPaintColor(g, 0x646363);
        fillRectArea(g, x + 1, boxY + 1, 174, menuHeight - 1);

        int maxWidth = 0;
        for (int i = 0; i < descLines.length; i++) {
            if (measureText(descLines[i]) > maxWidth) {
                maxWidth = measureText(descLines[i]);
            }
        }
        // Lines share one left edge that centres the widest line, capped at a tenth of the width,
        // which is 17 px at 176.
        int textX = (GameScreen.screenWidth >> 1) - (maxWidth >> 1);
        if (textX > GameScreen.screenWidth / 10) {
            textX = GameScreen.screenWidth / 10;
        }

        // Centres the block in the box, and clamps to 0 so that text never starts above the box
        // top.
        int pad = menuHeight - descLines.length * getLineHeight() >> 1;
        if (pad < 0) {
            pad = 0;
        }
        for (int i = 0; i < descLines.length; i++) {
            drawText(g, descLines[i], textX, boxY + i * getLineHeight() + pad, 20);
        }
    }

    /**
     * Header band: two filled halves of bandHeight/2 each starting at y = 8, with a line at the bottom
     * edge. bandHeight is rounded up to even as in the other screens.
     */
    private void paintDivider(Graphics g) {
        int bandHeight = getLineHeight() * 5 >> 1;
        if (bandHeight % 2 == 1) {
            bandHeight++;
        }
        // The dividing line is drawn in the bright colour before the darker half is filled.
        // Example: line height 11 gives a 28 px band, with halves at 8 to 21 and 22 to 35 and the
        // line at y 36.
        setPaintColor(g, 0xfc0204);
        fillRectArea(g, 0, (0 + 8), GameScreen.screenWidth, (bandHeight >> 1));
        drawLineSeg(g, 0, (0 + 8) + bandHeight, GameScreen.screenWidth, (0 + 8) + bandHeight);
        setPaintColor(g, 0x640204);
        fillRectArea(g, 0, (0 + 8) + (bandHeight >> 1), GameScreen.screenWidth, (bandHeight >> 1));
    }

    private void paintOverlayBanner(Graphics g)
            throws Throwable {
        // effectKind 1 shows text 241 in blue and 2 shows text 244 in red. Both are centred on the
        // same black band that paintTitleBanner uses.
        if (GameScreen.effectKind == 0) {
            return;
        }
        setPaintColor(g, 0);
        fillRectArea(g, 0, (GameScreen.screenHeight >> 1) - (getLineHeight() << 1), GameScreen.screenWidth, getLineHeight() << 2);
        String text;
        switch (GameScreen.effectKind) {
            case 1:
                text = ConfigStore.getText(241);
                setPaintColor(g, 0x3861ff);
                drawTextSafe(g, text, (176 - measureText(text)) >> 1, (GameScreen.screenHeight - getLineHeight()) >> 1, 20);
                return;
            case 2:
                text = ConfigStore.getText(244);
                setPaintColor(g, 0xff0c0c);
                drawTextSafe(g, text, (176 - measureText(text)) >> 1, (GameScreen.screenHeight - getLineHeight()) >> 1, 20);
                break;
            default:
                break;
        }
    }

    private void paintBackground(Graphics g) {
        // At 208 px the centre strip is 20 px tall at y 94, and fillHeight is 208 - 74 × 2 = 60.
        int stripHeight = GameScreen.screenHeight / 10;
        int fillHeight = GameScreen.screenHeight - (64 + stripHeight / 2) * 2;
        int bandColors[] = new int[]{2044842, 2769328, 3625398, 4613054, 5601222, 6720462, 7839958, 8893919};

        g.setColor(bandColors[0]);
        fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // gradient bands above and below the centre strip
        for (int i = 1, bandOffset = 0; i < 8; i++, bandOffset += 8) {
            g.setColor(bandColors[i]);
            // Seven 9 px bands step 8 px towards the strip, so each overlaps the next by 1 px:
            // from y 38 down to 86 above, and from 162 up to 114 below.
            fillRectArea(g, 0, (GameScreen.screenHeight - stripHeight) / 2 - 56 + bandOffset, GameScreen.screenWidth, 9);
            fillRectArea(g, 0, (GameScreen.screenHeight + stripHeight) / 2 + 48 - bandOffset, GameScreen.screenWidth, 9);
        }

        g.setColor(bandColors[0]);
        // The outer areas above y 38 and from y 170 down are painted in the first colour again,
        // and then the strip goes in the middle.
        fillRectArea(g, 0, (GameScreen.screenHeight - stripHeight) / 2 - 56 - fillHeight, GameScreen.screenWidth, fillHeight);
        fillRectArea(g, 0, (GameScreen.screenHeight + stripHeight) / 2 + 56, GameScreen.screenWidth, fillHeight);
        g.setColor(bandColors[7]);
        fillRectArea(g, 0, (GameScreen.screenHeight - stripHeight) / 2, GameScreen.screenWidth, stripHeight);
        g.setColor(0x7ed6ff);
        // Sixteen light-blue streaks, each 64 px long, start at starX and starY.
        for (int i = 0; i < 16; i++) {
            drawLineSeg(g, GameScreen.starX[i], GameScreen.starY[i], GameScreen.starX[i] + 64, GameScreen.starY[i]);
        }
    }

    private void paintFooter(Graphics g) {
        if (GameScreen.captionText != null) {
            // Black bars two lines tall at the top and bottom. The caption sits a quarter bar down
            // inside the bottom one.
            int barHeight = getLineHeight() * 2;
            g.setColor(0);
            fillRectArea(g, 0, 0, GameScreen.screenWidth, barHeight);
            fillRectArea(g, 0, GameScreen.screenHeight - barHeight, GameScreen.screenWidth, barHeight);
            g.setColor(0xffffff);
            setFont(g, GameScreen.defaultFont);
            drawTextSafe(g, GameScreen.captionText, GameScreen.screenWidth >> 1, (GameScreen.screenHeight - barHeight) + (barHeight / 4), 17);
        }
    }

    private void paintSky(Graphics g, int type, int scrollX, int shiftY) {
        int skyColors[][] = {
                {ConstantTables.colors[0], ConstantTables.colors[1]}, {ConstantTables.colors[2], ConstantTables.colors[3]}
        };
        switch (type) {
            case 6:
            case 7: {
                // Types 6 and 7 choose the colour pairs from ConstantTables.colors 0 and 1 or 2
                // and 3. The upper colour is skipped once shiftY is at -48 or lower.
                int pairIndex = type - 6;
                if (shiftY > -48) {
                    g.setColor(skyColors[pairIndex][0]);
                    fillRectArea(g, 0, 0, GameScreen.screenWidth, screenHeight);
                }
                if (shiftY < 48) {
                    g.setColor(skyColors[pairIndex][1]);
                    // The lower colour starts below the wall row, at height/2 + wall height +
                    // shiftY, or fills from 0 once shiftY reaches -192.
                    int top = shiftY <= -192 ? 0 : (GameScreen.screenHeight >> 1) + getCachedImage(46).getHeight() + shiftY;
                    fillRectArea(g, 0, top, GameScreen.screenWidth, screenHeight - top);
                }
                // Keeps the tile start within one screen width to the left. Example: scrollX 40
                // gives -136, and scrollX -40 gives -40.
                int startX = scrollX <= 0 ? scrollX % GameScreen.screenWidth : -GameScreen.screenWidth + scrollX % GameScreen.screenWidth;
                int wallY = (GameScreen.screenHeight >> 1) + shiftY;
                // tiled wall, with a second pass to cover the wrap-around
                if (wallY >= 0 && wallY < GameScreen.screenHeight) {
                    if (type == 7) {
                        int tileOffset = 0;
                        do {
                            drawImageAt(g, getCachedImage(46), startX + tileOffset, wallY, 20);
                            tileOffset += getCachedImage(46).getWidth();
                        } while (startX + tileOffset < GameScreen.screenWidth);
                    }
                    if (startX != 0 && type == 7) {
                        int tileOffset = 0;
                        do {
                            drawImageAt(g, getCachedImage(46), startX + 177 + tileOffset, wallY, 20);
                            tileOffset += getCachedImage(46).getWidth();
                        } while (startX + tileOffset < GameScreen.screenWidth);
                        return;
                    }
                }
                break;
            }
            case 13:
                g.setColor(0x1c365c);
                fillRectArea(g, 0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * 缓存绘制所有内容以保證平滑度
     *
     * @param g
     */
    private void paintBuffer(Graphics g) {
        // redrawNeeded must already be false, or drawImageRegion would redirect this copy onto the
        // buffer's own graphics.
        drawImageRegion(g, buffer, 0, 0, 0, 0, screenWidth, screenHeight);
    }

    // while a redraw is pending, drawing goes to the off-screen buffer
    private void setPaintColor(Graphics g, int color) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        g.setColor(color);
    }

    /**
     * All text layout in this class is derived from this font height, so changing the font moves
     * every box and row.
     */
    public static int getLineHeight() {
        return textFont.getCharHeight();
    }

    public static int measureText(String text) {
        return textFont.measureString(text);
    }

    /**
     * Skips null text and ignores any Exception from the font drawer, so a bad string cannot stop
     * the frame.
     */
    private void drawTextSafe(Graphics g, String text, int x, int y, int anchor) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        try {
            if (text != null) {
                textFont.drawString(g, text, x, y, anchor);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike drawTextSafe, exceptions from the font drawer reach the caller, where paint catches
     * them.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        if (text != null) {
            textFont.drawString(g, text, x, y, anchor);
        }
    }

    private void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Copies the source rectangle (srcX, srcY, width, height) of the image to (x, y) by clipping to the
     * target and shifting the image. The previous clip is restored afterward. Anchor 0x14 is
     * TOP|LEFT.
     */
    private void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // The redirect comes first, so on redraw frames the clip that is saved and restored is the
        // buffer's.
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Clipping to the target and shifting the image by (srcX, srcY) makes only that source
        // rectangle visible.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0x14);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawLineSeg(Graphics g, int x1, int y1, int x2, int y2) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        g.drawLine(x1, y1, x2, y2);
    }

    private void drawRectOutline(Graphics g, int x, int y, int width, int height) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        g.drawRect(x, y, width, height);
    }

    private void fillRectArea(Graphics g, int x, int y, int width, int height) {
        if (GameScreen.redrawNeeded) g = bufferGraphics;
        g.fillRect(x, y, width, height);
    }

    /**
     * Drawn only for scenePhase 20 to 100.
     */
    private void paintJumpGame(Graphics g)
            throws Throwable {
        if (GameScreen.scenePhase < 20) {
            return;
        }
        if (GameScreen.scenePhase >= 101) {
            return;
        }
        g.setColor(0x6494ec);
        fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // On the ground the still wall sky is used. In the air the open sky scrolls by 4 px per
        // skyOffset.
        if (GameScreen.jumpGrounded) {
            paintSky(g, 7, 0, 0);
        } else {
            paintSky(g, 6, -GameScreen.skyOffset * 4, 0);
        }

        if (!GameScreen.jumpGrounded) {
            // Image 2 is drawn only in the air, 209 px below posY[1], with anchor 36
            // (BOTTOM|LEFT).
            drawImageAt(g, getCachedImage(2), GameScreen.posX[1], GameScreen.posY[1] + 209, 36);
        }

        int yOffset = 0;
        if (!GameScreen.jumpGrounded) {
            yOffset = 240;
        }
        // The y is mapped from a 240-unit range onto the screen height, with 240 added in the air.
        // Example: airborne with posY 0 gives 240 × 208 / 240 = 208, the bottom edge.
        drawImageAt(g, getCachedImage(35 + GameScreen.playerPose), GameScreen.posX[0] + GameScreen.spriteZ[0], (GameScreen.posY[0] + yOffset) * GameScreen.screenHeight / 240, 33);
        paintEffects(g);
        // jumpPhase 0 shows the plain bar, 1 shows the red gauge without an icon, and other values
        // show no gauge.
        if (GameScreen.jumpPhase == 0) {
            drawBar(g, 0, 12);
        } else if (GameScreen.jumpPhase == 1) {
            drawRedGauge(g, 0, 12, -1);
        }

        if (GameScreen.scenePhase == 31) {
            paintTitleBanner(g);
        }

        paintOverlayBanner(g);
        paintStatusBar(g);
    }

    private void paintTargetGame(Graphics g)
            throws Throwable {
        if (GameScreen.scenePhase < 20) {
            return;
        }
        if (GameScreen.scenePhase >= 101) {
            return;
        }
        int imgIndex = 0;
        g.setColor(0x96ae6a);
        fillRectArea(g, 0, 0, GameScreen.screenWidth, screenHeight);

        g.setColor(ConstantTables.colors[2]);
        // The area above the map, minus one text line, is painted in colors[2], and wall tiles are
        // anchored to the map's top edge.
        fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight - getLineHeight() - getCachedImage(17).getHeight());
        int tileX = 0;
        do {
            drawImageAt(g, getCachedImage(46), tileX, GameScreen.screenHeight - getCachedImage(17).getHeight(), 36);
        } while ((tileX += getCachedImage(46).getWidth()) < GameScreen.screenWidth);
        drawImageAt(g, getCachedImage(17), GameScreen.screenWidth - getCachedImage(17).getWidth() >> 1, GameScreen.screenHeight - 0, 36);

        // markers sorted by slot, insertion sort
        int order[] = {-1, -1, -1};
        int count = 0;
        for (int i = 0; i < 3; i++) {
            // A targetHole of 9 or more means no marker. Example: holes {5, 2, 9} produce the
            // order [1, 0], so the marker in hole 2 is drawn first.
            if (GameScreen.targetHole[i] < 9) {
                imgIndex = 0;
                while (imgIndex < count) {
                    if (GameScreen.targetHole[i] >= GameScreen.targetHole[order[imgIndex]]) {
                        imgIndex++;
                        continue;
                    }
                    for (int j = 2; j > imgIndex; j--) {
                        order[j] = order[j - 1];
                    }
                    order[imgIndex] = i;
                    break;
                }
                if (imgIndex == count) {
                    order[count] = i;
                }
                count++;
            }
        }

        int mapX = GameScreen.screenWidth - getCachedImage(17).getWidth() >> 1;
        int mapY = GameScreen.screenHeight - 0 - getCachedImage(17).getHeight();
        int slotY[] = {
                14, 14, 14,         //vertical coords of map slots
                48, 48, 48,
                94, 94, 94
        };
        int slotX[] = {
                64, 111, 164,       //horizontal coords of map slots
                62, 115, 171,
                44, 117, 180
        };
        // The slot coordinates assume a 224 × 122 map. They are scaled to the real size of image
        // 17 and shifted to where the map is drawn.
        for (int i = 0; i < slotY.length; i++) {
            slotY[i] *= getCachedImage(17).getHeight();
            slotY[i] /= 122;
            slotY[i] += mapY;
            slotX[i] *= getCachedImage(17).getWidth();
            slotX[i] /= 224;
            slotX[i] += mapX;
        }

        for (int i = 0; i < 3 && order[i] != -1; i++) {
            // targetState 1, 2 and any other non-zero value pick frames 0, 1 and 2 of images 23 to
            // 25, or 20 to 22 when sceneMode is 3. State 0 is skipped.
            if (GameScreen.targetState[order[i]] != 0) {
                int frame;
                if (GameScreen.targetState[order[i]] == 1) {
                    frame = 0;
                } else if (GameScreen.targetState[order[i]] == 2) {
                    frame = 1;
                } else {
                    frame = 2;
                }
                imgIndex = 23 + frame;
                if (GameScreen.sceneMode == 3) {
                    imgIndex -= 3;
                }
                drawImageAt(g, getCachedImage(imgIndex), slotX[GameScreen.targetHole[order[i]]], slotY[GameScreen.targetHole[order[i]]] + 4, 33);
            }
        }

        if (GameScreen.finalTarget) {
            paintEffects(g);
        }

        // imgIndex is the image index left by the last drawn marker, used only for its height to lift the
        // bubbles.
        paintMarkers(g, imgIndex);

        // The gauge appears from phase 31 on, the banner only at 31, and the red bands only at
        // phase 50.
        if (GameScreen.scenePhase >= 31) {
            drawRedGauge(g, 0, 12, 33);
        }
        if (GameScreen.scenePhase == 31) {
            paintTitleBanner(g);
        }
        if (GameScreen.scenePhase == 50) {
            drawHorizontalBars(g, true);
        }

        paintOverlayBanner(g);
        paintStatusBar(g);
    }

    private void paintMarkers(Graphics g, int imageIndex) {
        int frame = 0;
        for (int i = 0; i < 3; i++) {
            // A timer of 0 skips the slot. An odd timer picks the right half of image 30. The
            // sprite is lifted by half the height of the given image plus a quarter of its own
            // height.
            if (GameScreen.bulletTimer[i] == 0) {
                continue;
            }
            if ((GameScreen.bulletTimer[i] & 1) != 0) {
                frame = 1;
            }
            drawImageRegion(g, getCachedImage(30), GameScreen.bulletX[i] - (getCachedImage(30).getWidth() >> 2), GameScreen.bulletY[i] - (getCachedImage(imageIndex).getHeight() >> 1) - (getCachedImage(30).getHeight() >> 2), frame * (getCachedImage(30).getWidth() >> 1), 0, getCachedImage(30).getWidth() >> 1, getCachedImage(30).getHeight());
        }
    }

    private void paintSequenceGame(Graphics g)
            throws Throwable {
        if (GameScreen.scenePhase < 20) {
            return;
        }
        paintBackdrop(g);
        if (GameScreen.sequenceIndex >= 0) {
            // The sheet has five columns of cells. Example at 176×208: symbols are 33 px apart,
            // starting at x 7 and y 43.
            int total = GameScreen.sequenceLengths[GameScreen.sceneMode][GameScreen.sequenceIndex];
            int cellSize = getCachedImage(15).getWidth() / 5;
            int spacing = (46 * GameScreen.screenWidth) / 240;
            int startX = (10 * GameScreen.screenWidth) / 240;
            int rowY = (50 * GameScreen.screenHeight) / 240;
            int half = getCachedImage(15).getHeight() >> 1;
            int i;
            // entered symbols use the lower half of the sheet
            for (i = 0; i < GameScreen.sequenceStep; i++) {
                drawImageRegion(g, getCachedImage(15), startX + i * spacing, rowY + (GameScreen.sequence[i] > 4 ? -1 : 0),
                        GameScreen.sequence[i] % 5 * cellSize, half + GameScreen.sequence[i] / 5 * cellSize, cellSize, cellSize);
            }
            // The symbols after sequenceStep come from the upper half of the sheet. Symbols 5 to 9
            // use the second row and are raised by 1 px.
            for (; i < total; i++) {
                drawImageRegion(g, getCachedImage(15), startX + i * spacing, rowY + (GameScreen.sequence[i] > 4 ? -1 : 0),
                        GameScreen.sequence[i] % 5 * cellSize, GameScreen.sequence[i] / 5 * cellSize, cellSize, cellSize);
            }
        }
        // The screen flashes white only for the first three steps of scenePhase 40.
        if (GameScreen.sceneMode < 5 && GameScreen.scenePhase == 40 && GameScreen.menuCountMax < 3) {
            setPaintColor(g, 0xffffff);
            fillRectArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // The time used is written as a 12-bit fraction into the shared gaugeValue. Example: a
        // stateTimer of half the limit gives 2048, which fills half the bar.
        GameScreen.gaugeValue = (GameScreen.stateTimer << 12) / GameScreen.timeLimits[GameScreen.sceneMode];
        drawBar(g, 0, 12);

        if (GameScreen.scenePhase == 25) {
            paintTitleBanner(g);
        }
        paintOverlayBanner(g);
        paintStatusBar(g);
    }

    private void paintBackdrop(Graphics g) throws Throwable {
        // sceneMode 0 to 2 use paintBackdropA, and every higher mode uses paintBackdropB.
        if (GameScreen.sceneMode < 3) {
            paintBackdropA(g);
            return;
        }
        paintBackdropB(g);
    }

    private void paintBackdropA(Graphics g)
            throws Throwable {
        int[] imageIds = {26, 3, 4};
        // With rightIcon 1, mode 1 gets the plain dark sky, mode 0 the wall sky scrolled by
        // state.offsetY and raised 20 px, and mode 2 the still wall sky.
        if (GameScreen.rightIcon == 1) {
            if (GameScreen.sceneMode == 1) {
                paintSky(g, 13, 0, 0);
            } else if (GameScreen.sceneMode == 0) {
                paintSky(g, 7, state.offsetY, -20);
            } else {
                paintSky(g, 7, 0, 0);
            }
            int shakeX = 0;
            int shakeY = 0;
            int baseY = 220 - getCachedImage(50).getHeight();
            // screen shake
            if (GameScreen.scenePhase == 41 && GameScreen.dialogFlags == 0 && !GameScreen.pauseActive && GameScreen.sceneMode != 2) {
                shakeX = GameScreen.nextRandom() % 4;
                shakeY = GameScreen.randomBelow(4);
            }
            if (GameScreen.sceneMode == 0) {
                baseY = GameScreen.screenHeight >> 1;
            }
            // imageIds maps modes 0 to 2 to images 26, 3 and 4. Mode 0 hangs it top-centred from
            // mid-screen. The other modes stand it bottom-centred on baseY.
            drawImageAt(g, getCachedImage(imageIds[GameScreen.sceneMode] + 0), (GameScreen.screenWidth >> 1) + shakeX, baseY + shakeY, GameScreen.sceneMode == 0 ? 17 : 33);
            // For menuCountMax 33 to 42 in mode 2, image 48 moves 16 px right and up per step.
            // Example: step 3 puts it at x 136. Image 31 trails it, changing frame every two
            // counts.
            if (GameScreen.sceneMode == 2 && GameScreen.scenePhase == 41 && GameScreen.menuCountMax >= 33 && GameScreen.menuCountMax < 43) {
                int quarterHeight = getCachedImage(4).getHeight() / 4;
                int step = GameScreen.menuCountMax - 33;
                drawImageRegion(g, getCachedImage(31), 88 + step * 16 - 14, GameScreen.screenHeight - getCachedImage(4).getHeight() + quarterHeight - step * 16 + 6, 0, GameScreen.menuCountMax / 2 % 2 * getCachedImage(31).getWidth(), getCachedImage(31).getWidth(), getCachedImage(31).getWidth());
                drawImageAt(g, getCachedImage(48), 88 + step * 16, GameScreen.screenHeight - getCachedImage(4).getHeight() + quarterHeight - step * 16, 6);
            }

            if (GameScreen.scenePhase < 40) {
                paintStars(g);
            }
        }

        int bx = 0;
        int by = 0;
        if (GameScreen.rightIcon == 0) {
            if (GameScreen.sceneMode == 2 && GameScreen.scenePhase >= 41 && GameScreen.stateTicks == 1) {
                paintSky(g, 7, GameScreen.skyScrollX, 0);
            } else {
                paintBackground(g);
            }
            // Pose 147 draws image 45 on the bottom edge. bx is image 47's width minus 30 percent
            // of image 45's width, kept at least half a width inside the right edge.
            if (GameScreen.playerPose == 147) {
                by = GameScreen.screenHeight;
                int inset = getCachedImage(45).getWidth() * 3;
                inset = inset / 10;
                bx = getCachedImage(47).getWidth() - inset;
                if (bx > GameScreen.screenWidth - (getCachedImage(45).getWidth() >> 1)) {
                    bx = GameScreen.screenWidth - getCachedImage(45).getWidth() / 2 - 4;
                }
            } else {
                by = GameScreen.groundY;
            }
            if (GameScreen.playerPose == 147) {
                drawImageAt(g, getCachedImage(45), bx, by, 33);
            } else {
                // Every other pose draws the player image centred at x 88, one text line above the
                // bottom.
                drawImageAt(g, getCachedImage(35 + GameScreen.playerPose), 88, GameScreen.screenHeight - getLineHeight(), 33);
            }
        }

        if (GameScreen.scenePhase == 40) {
            int imageHeight = getCachedImage(45).getHeight();
            // Image 47 is placed 32 percent of image 45's width in from its centre and 65 percent
            // of its height above by, with anchor 10 (VCENTER|RIGHT).
            int xInset = getCachedImage(45).getWidth() * 32;
            xInset = xInset / 100;
            int yInset = imageHeight * 65;
            yInset = yInset / 100;
            int imageX = bx + (getCachedImage(45).getWidth() >> 1) - xInset;
            drawImageAt(g, getCachedImage(47), imageX + 1, by - yInset + 2, 10);
        }

        if (GameScreen.scenePhase == 41 || GameScreen.scenePhase >= 50) {
            paintEffects(g);
        }

        // The footer is left out only in the mode 2 case that uses the scrolled wall sky from
        // phase 41 at stateTicks 1.
        if (GameScreen.rightIcon == 0 && (GameScreen.sceneMode != 2 || GameScreen.scenePhase < 41 || GameScreen.stateTicks != 1)) {
            paintFooter(g);
        }
    }

    private void paintBackdropB(Graphics g)
            throws Throwable {
        // baseY is half the height plus the height of the current pose image, so the
        // bottom-anchored figure ends up drawn below the middle.
        int baseY = (GameScreen.screenHeight >> 1) + getCachedImage(42 + GameScreen.playerPose).getHeight();
        if (GameScreen.rightIcon == 1) {
            paintSky(g, 7, 0, 0);
            int shakeX = 0;
            int shakeY = 0;
            int bottom = GameScreen.screenHeight;
            // Shakes image 4 as paintBackdropA does, except in mode 4.
            if (GameScreen.scenePhase == 41 && GameScreen.dialogFlags == 0 && !GameScreen.pauseActive && GameScreen.sceneMode != 4) {
                shakeX = GameScreen.nextRandom() % 4;
                shakeY = GameScreen.randomBelow(4);
            }
            drawImageAt(g, getCachedImage(4), (GameScreen.screenWidth >> 1) + shakeX, bottom + shakeY, 33);
        } else if (GameScreen.rightIcon == 0) {
            paintBackground(g);
            int shiftX = 0;
            if (GameScreen.scenePhase == 40) {
                shiftX = -16;
            }
            // During phase 40 the figure moves 16 px left, and images 55 and 53 are drawn beside
            // it at dy = 40/220 of the height below its top.
            drawImageAt(g, getCachedImage(42 + GameScreen.playerPose), (GameScreen.screenWidth >> 1) + shiftX, baseY, 33);
            if (GameScreen.scenePhase == 40) {
                int dy = 40 * GameScreen.screenHeight / 220;
                int pairFrame = GameScreen.menuCountMax / 2 % 2;
                int i;
                for (i = 0; i < GameScreen.menuCountMax - 1; i++) {
                    if (72 - i * 32 >= -32) {
                        drawImageRegion(g, getCachedImage(55), (GameScreen.screenWidth >> 1) - getCachedImage(42).getWidth() - getCachedImage(55).getWidth(), baseY - getCachedImage(42).getHeight() + dy - (getCachedImage(55).getHeight() >> 2), 0, pairFrame * (getCachedImage(55).getHeight() >> 1), getCachedImage(55).getWidth(), getCachedImage(55).getHeight() >> 1);
                    }
                }
                i--;
                int frame = GameScreen.menuCountMax / 2 % 3;
                if (44 - i * 32 >= -32) {
                    // Image 53 has three frames across its width and changes frame every two
                    // counts of menuCountMax. Each earlier step moves it one frame width further
                    // left.
                    drawImageRegion(g, getCachedImage(53), (GameScreen.screenWidth >> 1) - getCachedImage(42).getWidth() - (getCachedImage(53).getWidth() / 3 >> 1) - i * (getCachedImage(53).getWidth() / 3), baseY - getCachedImage(42).getHeight() + dy - (getCachedImage(53).getHeight() >> 1), frame * (getCachedImage(53).getWidth() / 3), 0, getCachedImage(53).getWidth() / 3, getCachedImage(53).getHeight());
                }
            } else if (GameScreen.scenePhase >= 30 && GameScreen.scenePhase < 40) {
                // Between phases 30 and 39, images 56 (two frames across) and 54 (three frames
                // across) are stacked above the figure and animated by menuCountMax / 2.
                int pairFrame = GameScreen.menuCountMax / 2 % 2;
                drawImageRegion(g, getCachedImage(56), (GameScreen.screenWidth >> 1) - (getCachedImage(42).getWidth() >> 1) - (getCachedImage(56).getWidth() >> 4), baseY - getCachedImage(42).getHeight() - getCachedImage(56).getHeight(), pairFrame * (getCachedImage(56).getWidth() >> 1), 0, getCachedImage(56).getWidth() / 2, getCachedImage(56).getHeight());
                int tripleFrame = GameScreen.menuCountMax / 2 % 3;
                drawImageRegion(g, getCachedImage(54), (GameScreen.screenWidth >> 1) - (getCachedImage(42).getWidth() >> 1) - (getCachedImage(56).getWidth() >> 4), baseY - getCachedImage(42).getHeight() - (getCachedImage(54).getHeight() >> 1), tripleFrame * (getCachedImage(54).getWidth() / 3), 0, getCachedImage(54).getWidth() / 3, getCachedImage(54).getHeight());
            }
        }

        if (GameScreen.scenePhase == 41 || GameScreen.scenePhase >= 50) {
            paintEffects(g);
        }

        if (GameScreen.rightIcon == 0) {
            paintFooter(g);
        }
    }

    private void paintCurrentScene(Graphics g)
            throws Throwable {
        // currentScene 10 and 11 show the menus, 21 the stage picker, 43 the stage info, 50 an
        // in-game scene chosen by sceneKind, 70 game over and 84 the ending. Other values leave
        // the screen as it was apart from the fade.
        switch (GameScreen.currentScene) {
            case 10:
            case 11:
                paintScene(g);
                break;
            case 21:
                paintSelectGame(g);
                break;
            case 43:
                paintStageInfo(g);
                break;
            case 50:
                switch (GameScreen.sceneKind) {
                    case 0:
                        paintJumpGame(g);
                        break;
                    case 1:
                        paintTargetGame(g);
                        break;
                    case 2:
                        paintSequenceGame(g);
                        break;
                    case 3:
                        paintBossGame(g);
                        break;
                    default:
                        paintStoryScene(g);
                        break;
                }
                break;
            case 70:
                paintGameOver(g);
                break;
            case 84:
                paintEnding(g);
                break;
            default:
                break;
        }

        paintFade(g);
    }

    private void paintPause(Graphics g)
            throws Throwable {
        // A black band two lines tall with white edge lines is centred vertically, and text 220 is
        // centred on it.
        int centerY = screenHeight >> 1,
                lineHeight = getLineHeight();
        g.setColor(0);
        fillRectArea(g, 0, centerY - lineHeight, screenWidth, 2 * lineHeight);
        g.setColor(0xffffff);
        drawLineSeg(g, 0, centerY - lineHeight, screenWidth, centerY - lineHeight);
        drawLineSeg(g, 0, centerY + lineHeight, screenWidth, centerY + lineHeight);
        setFont(g, GameScreen.defaultFont);
        drawTextSafe(g, ConfigStore.getText(220), screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Records the index in GameScreen.currentFont and sets the font only on the Graphics passed
     * in, not on bufferGraphics.
     */
    private static void setFont(Graphics g, int fontIndex) {
        GameScreen.currentFont = fontIndex;
        g.setFont(GameScreen.fonts[fontIndex]);
    }

    private void paintBossGame(Graphics g)
            throws Throwable {
        if (GameScreen.scenePhase < 20) {
            return;
        }
        if (GameScreen.scenePhase >= 101) {
            return;
        }

        // The wall sky's row moves vertically with horizonOffset. The sprites below are drawn in
        // order of spriteZ, so the one with the larger depth is drawn later and covers the other.
        paintSky(g, 7, 0, GameScreen.horizonOffset);

        // sprites are drawn back to front by depth
        if (GameScreen.spriteZ[0] <= GameScreen.spriteZ[1]) {
            drawImageAt(g, getCachedImage(35 + GameScreen.playerPose), GameScreen.posX[0] + GameScreen.spriteZ[0] / 8, GameScreen.posY[0] + GameScreen.spriteZ[0], 33);
        }
        if (GameScreen.spriteZ[2] <= GameScreen.spriteZ[1] && GameScreen.laserState == 1) {
            // Lifts the laser head by 14/16 of half its sheet height. Example: a sheet 32 px tall
            // gives 1400 × 16 / 16 / 100 = 14. Its two frames are stacked vertically and switch
            // every two frameTicks.
            int lift = 1400 * (getCachedImage(32).getHeight() >> 1) / 16 / 100;
            drawImageRegion(g, getCachedImage(32), GameScreen.posX[2] - 8, GameScreen.posY[2] + GameScreen.spriteZ[2] - lift, 0, GameScreen.frameTicks / 2 % 2 * (getCachedImage(32).getHeight() >> 1), getCachedImage(32).getWidth(), getCachedImage(32).getHeight() >> 1);
            drawImageAt(g, getCachedImage(44), GameScreen.posX[2], GameScreen.posY[2] + GameScreen.spriteZ[2], 40);
        }

        // The boss is drawn whenever bossPhase is not 0. In phase 3 it is drawn only on even
        // totalTicks, so it flickers.
        if (GameScreen.bossPhase != 0 && (GameScreen.bossPhase != 3 || 3 == GameScreen.bossPhase && (GameScreen.totalTicks & 1) == 0)) {
            drawImageAt(g, getCachedImage(26 + GameScreen.sceneMode), GameScreen.posX[1], GameScreen.posY[1] + GameScreen.spriteZ[1], 3);
        }

        if (GameScreen.spriteZ[0] > GameScreen.spriteZ[1]) {
            drawImageAt(g, getCachedImage(35 + GameScreen.playerPose), GameScreen.posX[0] + GameScreen.spriteZ[0] / 8, GameScreen.posY[0] + GameScreen.spriteZ[0], 33);
        }

        if (GameScreen.spriteZ[2] > GameScreen.spriteZ[1] && GameScreen.laserState == 1) {
            int lift = 1400 * (getCachedImage(32).getHeight() >> 1) / 16 / 100;
            drawImageRegion(g, getCachedImage(32), GameScreen.posX[2] - 8, GameScreen.posY[2] + GameScreen.spriteZ[2] - lift, 0, GameScreen.frameTicks / 2 % 2 * (getCachedImage(32).getHeight() >> 1), getCachedImage(32).getWidth(), getCachedImage(32).getHeight() >> 1);
            drawImageAt(g, getCachedImage(44), GameScreen.posX[2], GameScreen.posY[2] + GameScreen.spriteZ[2], 40);
        }

        paintEffects(g);
        drawBar(g, 0, 12);

        int units;
        if (GameScreen.bossHits >= 10) {
            // Two digits come from square cells of image 16: 37 hits left draw cell 3 at x = 2,
            // then cell 7 one cell to the right.
            int tens = (GameScreen.bossHits - GameScreen.bossHits % 10) / 10;
            drawImageRegion(g, getCachedImage(16), 2, 35, getCachedImage(16).getHeight() * tens, 0, getCachedImage(16).getHeight(), getCachedImage(16).getHeight());
            units = GameScreen.bossHits % 10;
        } else {
            units = GameScreen.bossHits;
        }
        // The units cell always goes in the second slot at x h + 2, so a single digit leaves the
        // first slot empty. The image after the digits is bottom-anchored to line up with them.
        drawImageRegion(g, getCachedImage(16), getCachedImage(16).getHeight() + 2, 35, getCachedImage(16).getHeight() * units, 0, getCachedImage(16).getHeight(), getCachedImage(16).getHeight());
        drawImageAt(g, getCachedImage(0 + GameScreen.selectedLanguage * GameScreen.languageImageStep), getCachedImage(16).getHeight() * 2 + 4, 35 + getCachedImage(16).getHeight(), 36);

        if (GameScreen.scenePhase == 31) {
            paintTitleBanner(g);
        }
        paintOverlayBanner(g);
        paintStatusBar(g);
    }

    private void paintSplash(Graphics g) {
        // The image is loaded again on every paint. If loading fails, image stays null and only
        // the background and prompt are drawn.
        String tip[] = GameScreen.splashProps();
        setPaintColor(g, 0x1f5eb5);
        fillRectArea(g, 0, 0, screenWidth, screenHeight);
        // a tip is either an image (tip[0]) or a text (tip[1])
        if (tip[0] != null) {
            Image image = null;
            try {
                image = ResourceReader.loadImage(tip[0]);
            } catch (Throwable exception) {
            }
            if (image != null) {
                drawImageAt(g, image, 176 - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
            }
        } else {
            String[] lines = GameScreen.wrapParagraphs(tip[1], 176);
            int lineHeight = 1 * getLineHeight();
            // Centres the text block vertically. Example: height 208, line height 12, three lines
            // gives (208 - 24 + 12) >> 1 = 98.
            int rowY = screenHeight - (lineHeight * (lines.length - 1)) + getLineHeight() >> 1;
            setPaintColor(g, 0xffffff);
            for (int i = 0; i < lines.length; i++) {
                drawTextSafe(g, lines[i], 88, rowY, 17);
                rowY += lineHeight;
            }
        }

        // The prompt sits one and a half lines above the bottom edge, at y 190 with 12 px lines.
        int promptY = screenHeight - 3 * getLineHeight() / 2;
        drawText(g, ConfigStore.getText(199), 88, promptY, 17);
    }

    /**
     * An entry in sceneImages takes priority over one with the same index in sharedImages. Both
     * are looked up by a boxed Integer key.
     */
    public static Image getCachedImage(int index) {
        if (GameScreen.sceneImages.get(new Integer(index)) != null) {
            return (Image) GameScreen.sceneImages.get(new Integer(index));
        }
        return (Image) GameScreen.sharedImages.get(new Integer(index));
    }
}
