/*
 * Full-screen canvas that pages through AdConfig.adEntries, where each row holds an icon path, a
 * description and a URL. It wraps the text to the screen width, lets the user scroll it, and after
 * a warning page asks the platform to open the URL. run serves two threads: the screen thread
 * shows the canvas and repaints until finished, and after a URL request a second thread started on
 * this same object waits and then destroys the midlet. Hiding the canvas pauses GameCanvas.player
 * and raises an exit prompt band, drawn instead of the entry until the left soft key, fire or 5
 * dismisses it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ad screen: shows the configured ad entries (icon, description) and a
 * warning before leaving the game, and opens the selected URL externally.
 */
public final class SkipAdScreen extends BaseCanvas
        implements Runnable, javax.microedition.lcdui.CommandListener {

    /**
     * While exitPrompt is true, paint draws only the band and keyPressed only watches for the
     * dismiss keys; exitRequested is raised by onPause and turned into exitPrompt by the run loop.
     */
    public boolean exitPrompt = false;
    public boolean exitRequested = false;
    public boolean shown = true;

    private String[] textLines;
    private Image iconImage;
    /**
     * A strip of square frames, each as wide as the sheet is tall; paint picks frame n by clipping
     * to one square and drawing the sheet shifted left by n times that size, using frames 0 to 4.
     */
    private Image iconSheet;
    private Font textFont;
    private Image backImage;
    private Image getImage;

    private boolean finished = false;
    /**
     * Row of adEntries on show; it wraps around at both ends.
     */
    private int index = 0;
    /**
     * Zero shows the top of the content and -maxScroll the bottom; when the content fits, it holds
     * a positive offset that centres it instead.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private boolean launchUrl = false;

    /**
     * Page 1 shows the warning text; select on page 1 with a URL sets launchUrl and finished,
     * which run reads after its loop.
     */
    private int page = 0; // 0: entry, 1: launch warning

    private void loadImages() {
        try {
            backImage = Image.createImage("/ad_sk_back.png");
        } catch (IOException e) {
e.printStackTrace();
        }
        try {
            getImage = Image.createImage("/ad_sk_get.png");
        } catch (IOException e) {
e.printStackTrace();
        }
    }

    public SkipAdScreen() {
        try {
            iconSheet = Image.createImage("/ad_icons.png");
        } catch (IOException e) {
            // no arrow icons
        }
        textFont = Font.getDefaultFont();
    }

    public final void run() {
        try {
 System.currentTimeMillis();
            // The follow-up thread is stored in AdConfig.adThread before it starts, so only that
            // thread takes the second branch.
            if (Thread.currentThread() != AdConfig.adThread) {
                // screen thread: load images, show and loop until finished
                loadImages();
                Display display = Display.getDisplay(AdConfig.midlet);
                display.setCurrent(this);
refreshEntry();
                // The loop has no sleep; serviceRepaints waits for the pending paint, which paces
                // it. Clearing AdConfig.ready on every pass lets onPause act from then on.
                while (!finished) {
                    shown = isShown();
                    System.out.println("oko");

                    // A request raised in hideNotify becomes the prompt on the next pass and is
                    // then cleared by clearRepaint.
                    if (exitRequested) {
                        exitPrompt = true;
                    }
                    if (exitPrompt) {
clearRepaint();

                    }
                    repaint();
serviceRepaints();
                    AdConfig.ready = false;
                }
 System.currentTimeMillis();
                // If platformRequest throws, the exit thread is never started and the midlet keeps
                // running.
                if (launchUrl) {
                    try {
                        AdConfig.midlet.platformRequest(AdConfig.adEntries[index][2]);
                        AdConfig.adThread = new Thread(this);
                        AdConfig.adThread.start();
                    } catch (Exception e) {
                        // browser launch failed: ignore
                    }
                }
                if (finished) {
                    releaseImages();
                }
            } else {
                // thread started after the browser request: wait, then exit
 System.currentTimeMillis();
                try {
                    Thread.sleep(1500L);
                    AdConfig.midlet.notifyDestroyed();
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
e.printStackTrace();
        }
    }

    /**
     * Dropping iconSheet also stops paint from drawing the arrows, the back image and the get
     * image, as all of them sit inside its null check.
     */
    private void releaseImages() {
        iconImage = null;
        iconSheet = null;
    }

    /**
     * Only page 0 changes entry: with three entries, index 0 wraps to 2.
     */
    private void selectPrevious() {
        if (page == 0) {
            index--;
            if (index < 0) {
                index = AdConfig.adEntries.length - 1;
            }
            refreshEntry();
        }
    }

    private void selectNext() {
        if (page == 0) {
            index++;
            if (index >= AdConfig.adEntries.length) {
                index = 0;
            }
            refreshEntry();
        }
    }

    private void refreshEntry() {
        iconImage = null;
        textLines = null;
        // The old icon and text are dropped before the call so they can be reclaimed before the
        // next icon is decoded.
        GameCanvas.freeMemory();
        if (page == 0) {
            try {
                if (AdConfig.adEntries[index][1] != null
                        && getWidth() > 0) {
                    // Lines are wrapped to seven eighths of the width, so a canvas 176 wide gives
                    // 154.
                    textLines = wrapText(AdConfig.adEntries[index][1], textFont, getWidth() * 7 / 8);
                }
            } catch (Exception e) {
            }
            try {
                if (AdConfig.adEntries[index][0] != null) {
                    iconImage = Image.createImage(AdConfig.adEntries[index][0]);
                }
            } catch (IOException e) {
                // icon failed
            }
        } else if (page == 1) {
            textLines = wrapText(AdConfig.localized(4),
                    textFont, getWidth() * 7 / 8);
        }
        // Runs on both pages and on failure, so the scroll range always matches whatever is now
        // loaded.
        layoutText();
    }

    private void scrollDown() {
        if (maxScroll > 0) {
            // Moves the content down toward its top by a tenth of the view height, for example 20
            // on a canvas 208 high, and stops at 0. Centred content (maxScroll 0) is never moved.
            scrollOffset += viewHeight() / 10;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
    }

    private void scrollUp() {
        if (maxScroll > 0) {
            scrollOffset -= viewHeight() / 10;
            if (scrollOffset < -maxScroll) {
                scrollOffset = -maxScroll;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (exitPrompt) {
            // Every key is consumed while the prompt is up; the three listed keys resume the
            // paused player and drop the band.
            if (keyCode == AdConfig.leftSoftKey || keyCode == AdConfig.fireKey || keyCode == KEY_NUM5) {
GameCanvas.player.resume();
                exitPrompt = false;
            }
            return;
        }
        if (keyCode == KEY_NUM4) {
            selectPrevious();
            return;
        }
        if (keyCode == KEY_NUM6) {
            selectNext();
            return;
        }
        if (keyCode == KEY_NUM2) {
            scrollDown();
            return;
        }
        if (keyCode == KEY_NUM8) {
            scrollUp();
            return;
        }
        // This test comes before the left soft key test, so a fire key equal to the left soft key
        // selects rather than going back.
        if (keyCode == AdConfig.rightSoftKey || keyCode == AdConfig.fireKey || keyCode == KEY_NUM5) {
            select();
            return;
        }
        if (keyCode == AdConfig.leftSoftKey) {
            goBack();
            return;
        }
        // fall back to game-action dispatch
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            selectPrevious();
        }
        if (action == RIGHT) {
            selectNext();
        }
        if (action == UP) {
            scrollDown();
        }
        if (action == DOWN) {
            scrollUp();
        }
        // A fire game action selects only if the configured fireKey code equals the FIRE constant.
        if (action == FIRE && (AdConfig.fireKey == FIRE)) {
            select();
        }
    }

    private void goBack() {
        if (page == 0) {
            // On page 0 back ends the run loop and tells GameCanvas the ad screen is over; on page
            // 1 it returns to the entry.
            finished = true;
GameCanvas.adScreenActive = false;
GameCanvas.adScreenClosed = true;
        } else {
            page--;
            refreshEntry();
        }
    }

    private void select() {
        // Entries without a URL ignore select. The first press shows the warning page, and the
        // second press on that page launches.
        if (AdConfig.adEntries[index][2] != null) {
            if (page == 1) {
                launchUrl = true;
                finished = true;
            } else {
                page = 1;
                refreshEntry();
            }
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }

    // naive text wrapping on word boundaries with '_' explicit breaks
    public final String[] wrapText(String text, Font font, int maxWidth) {
        // Two passes share the same breaking rules: the first counts lines to size the array, the
        // second fills it. nextSpace marks the end of the text that fits, and the local page holds
        // the next space. Once the text up to that space reaches maxWidth, the line is cut at
        // nextSpace, or at the space itself if not even one word fits. An underscore inside the
        // cut line moves the cut to the underscore. With a width that fits "aa bb" but not "aa bb
        // cc", the result is "aa bb" and "cc".
        String[] result = new String[] { "" };
        try {
            // Text that fits whole has its underscores turned into spaces instead of forcing
            // breaks.
            if (font.stringWidth(text) <= maxWidth) {
                result = new String[1];
                result[0] = replaceUnderscores(text);
            } else {
                // count lines
                int lineCount = 0;
                int nextSpace = 0;
                int lineStart = 0;
                int page;
                while (nextSpace < text.length()) {
                    page = text.indexOf(' ', nextSpace + 1);
                    if (page == -1) {
                        page = text.length();
                    }
                    if (font.substringWidth(text, lineStart, page - lineStart) >= maxWidth) {
                        if (nextSpace <= lineStart) {
                            nextSpace = page;
                        }
                        int underscore = text.substring(lineStart, nextSpace).indexOf('_');
                        if (underscore != -1) {
                            nextSpace = lineStart + underscore;
                        }
                        // Skips the space or underscore at the cut, so neither starts the next
                        // line.
                        nextSpace++;
                        lineStart = nextSpace;
                        lineCount++;
                    } else {
                        nextSpace = page;
                    }
                }
                if (lineStart < text.length()) {
                    lineCount++;
                }
                result = new String[lineCount];
                int idx = 0;
                nextSpace = 0;
                lineStart = 0;
                while (nextSpace < text.length()) {
                    page = text.indexOf(' ', nextSpace + 1);
                    if (page == -1) {
                        page = text.length();
                    }
                    if (font.substringWidth(text, lineStart, page - lineStart) >= maxWidth) {
                        if (nextSpace <= lineStart) {
                            nextSpace = page;
                        }
                        result[idx] = text.substring(lineStart, nextSpace);
                        int underscore = result[idx].indexOf('_');
                        if (underscore != -1) {
                            nextSpace = lineStart + underscore;
                            result[idx] = text.substring(lineStart, nextSpace);
                        }
                        nextSpace++;
                        lineStart = nextSpace;
                        idx++;
                    } else {
                        nextSpace = page;
                    }
                }
                // Only this last piece gets its remaining underscores turned into spaces; lines
                // cut earlier keep any after their first.
                if (lineStart < text.length()) {
                    result[idx] = replaceUnderscores(text.substring(lineStart));
                }
            }
        } catch (NullPointerException e) {
        }
        // A null text or font ends in NullPointerException, which leaves the single empty line.
        return result;
    }

    private static String replaceUnderscores(String text) {
        int pos;
        // Replaces every underscore, so "a_b_c" becomes "a b c".
        while ((pos = text.indexOf('_')) != -1) {
            String before = pos > 0 ? text.substring(0, pos) : "";
            text = before + " " + text.substring(pos + 1);
        }
        return text;
    }

    // draws the pause band with its message
    private void drawSkipScreen(Graphics g) {
        // The band is centred vertically and is 2 * bandHalfHeight tall. Its width is fixed at 176
        // and the text is centred at x 88, half of that.
        int midY = GameScreen.screenHeight >> 1;
        int halfBar = GameScreen.bandHalfHeight();
        g.setColor(0x000000);
        g.fillRect(0, midY - halfBar, 176, halfBar * 2);
        g.setColor(0xFFFFFF);
        g.drawLine(0, midY - halfBar, 176, midY - halfBar);
        g.drawLine(0, midY + halfBar, 176, midY + halfBar);
        g.drawImage(backImage, 0, GameScreen.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(g, ResourceData.text(228), 88, midY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void paint(Graphics g) {
        long timer = System.currentTimeMillis();
        g.setColor(0x1F5EB5);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        int h = getHeight();
        int w = getWidth();
        if (!exitPrompt) {
            if (iconImage != null) {
                // The icon is centred at the top of the content, and the text lines follow
                // directly below it.
                g.drawImage(iconImage, w / 2 - (iconImage.getWidth() / 2), scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (textLines != null) {
                for (int i = 0; i < textLines.length; i++) {
                    int textW = textFont.stringWidth(textLines[i]);
                    g.drawString(textLines[i], w / 2 - (textW / 2),
                            scrollOffset + (iconImage != null ? iconImage.getHeight() : 0)
                            + (i * textFont.getHeight()), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (maxScroll > 0) {
                int yVisible = getHeight();
                // The thumb is sized and placed in proportion to the visible part: with height 208
                // and maxScroll 104 it is 138 high, and at offset -104 it starts at y 70.
                int scrollH = yVisible * yVisible / (maxScroll + yVisible);
                int scrollY = yVisible * (-scrollOffset) / (maxScroll + yVisible) + 1;
                int trackX = getWidth() - 2;
                g.setClip(0, 0, getWidth(), yVisible);
                g.setColor(0x3388);
                g.fillRect(trackX, 0, 2, yVisible);
                g.setColor(0xBBFF);
                g.fillRect(trackX, scrollY, 2, scrollH);
            }
            g.setColor(0xFFFFFF);
            if (iconSheet != null) {
                int arrowSize = iconSheet.getHeight();
                if (page == 0 && AdConfig.adEntries.length > 1) {
                    // Bit 10 of the time toggles about every 1024 ms and nudges both side frames
                    // by one pixel; the added 500 shifts the phase.
                    int t = (int) timer + 500;
                    int leftX = 1 - (t >> 10 & 1);
                    int midY = h / 2;
                    // The right frames move 2 pixels left when the scrollbar strip is shown.
                    int topX = w - (maxScroll > 0 ? 2 : 0) - 0;
                    int rightX = topX - arrowSize - 1 + (t >> 10 & 1);
                    g.setClip(0, midY - arrowSize, arrowSize, arrowSize * 2);
                    g.drawImage(iconSheet, leftX - 0 * arrowSize, midY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(iconSheet, 0 - 1 * arrowSize, midY - arrowSize, Graphics.TOP | Graphics.LEFT);
                    topX -= arrowSize;
                    g.setClip(topX, midY - arrowSize, arrowSize, arrowSize * 2);
                    g.drawImage(iconSheet, rightX - 2 * arrowSize, midY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(iconSheet, topX - 3 * arrowSize, midY - arrowSize, Graphics.TOP | Graphics.LEFT);
                }
                if (AdConfig.adEntries[index][2] != null) {
                    // The bottom frame blinks with a 333 ms half period, only for entries that
                    // have a URL.
                    if ((timer / 333 % 2) == 0) {
                        int bottomX = (getWidth() - arrowSize) / 2;
                        int bottomY = getHeight() - arrowSize;
                        g.setClip(bottomX, bottomY, arrowSize, arrowSize);
                        g.drawImage(iconSheet, bottomX - 4 * arrowSize, bottomY, Graphics.TOP | Graphics.LEFT);
                    }
                }
// Restores the full clip after the frame clips above.
g.setClip(0, 0, getWidth(), getHeight());
                if (backImage != null) {
                    g.drawImage(backImage, 0, h - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if (getImage != null) {
                    // The get image appears at the bottom right only for entries that have a URL.
                    if (AdConfig.adEntries[index][2] != null) {
                        g.drawImage(getImage, w - getImage.getWidth(),
                                h - getImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
drawSkipScreen(g);
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Rewraps text and recomputes scrolling for the new width and height.
        refreshEntry();
    }

    private void layoutText() {
        scrollOffset = 0;
        int contentH = (iconImage != null ? iconImage.getHeight() : 0)
                + (textLines != null ? textLines.length * textFont.getHeight() : 0);
        maxScroll = contentH - viewHeight();
        if (maxScroll < 0) {
            maxScroll = 0;
            // Centres short content, so content 100 high on a view 208 high starts at y 54.
            scrollOffset = (viewHeight() - contentH) / 2;
        }
    }

    private int viewHeight() {
        return getHeight();
    }

    public final void onPause() {
        // Ignored while AdConfig.ready is still set; the run loop clears it on its first pass.
        if (AdConfig.ready) {
            return;
        }
GameCanvas.player.pause();
        requestRepaint();
    }

    private void requestRepaint() {
        // An existing prompt is not requested again.
        if (!exitPrompt) {
            exitRequested = true;
        }
    }

    private void clearRepaint() {
        if (exitRequested) {
            exitRequested = false;
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // goBack clears adScreenActive, so hiding the canvas after the screen has closed pauses
        // nothing.
        if (!GameCanvas.adScreenActive) {
            return;
        }
        onPause();
    }
}
