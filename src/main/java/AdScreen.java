/*
 * Shows PromoBanner.banners as a full-screen carousel, one item at a time, with its image above
 * its wrapped description, and handles the keys for it. paint() draws a frame and then calls
 * run(), whose update loads the item, applies a pending pause and calls canvas.repaint(), so each
 * frame schedules the next. Selecting an item with a URL twice sets exitRequested; the next run()
 * starts PromoBanner.thread with this same object, and on that thread run() opens the URL and ends
 * the MIDlet. A platform pause becomes a prompt that holds keys until it is dismissed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class AdScreen implements Runnable
{
  private String[] descLines;
  private Image mainImage, iconStrip;
  private Font font;
  private Image backImage, getImage;
  GameScreen canvas;
  private boolean releaseRequested = false;
  public boolean pausePrompt = false, pausePending = false;
  private int currentIndex = 0;
  /**
   * Vertical offset of the content. It runs from -maxScroll to 0 when the content is taller than
   * the 208-pixel view, or is a positive centring margin when it is shorter.
   */
  private int scrollY = 0;
  private int maxScroll = 0;
  private boolean exitRequested = false;
  /**
   * 0 shows the current item; 1 shows the text at offset 4 of PromoBanner.getString, where a
   * second select confirms.
   */
  private int detailMode = 0;
  /**
   * Static, so updates stop for every instance once the URL thread starts: paint() calls run()
   * only while this is false.
   */
  public static boolean threadRunning = false;
  public boolean shown = true;

  private void loadImages()
  {
    try
    {
      backImage = Image.createImage("/ad_sk_back.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    try
    {
      getImage = Image.createImage("/ad_sk_get.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public AdScreen(GameScreen canvas)
  {
    this.canvas = canvas;
    threadRunning = false;
    try
    {
      iconStrip = Image.createImage("/ad_icons.png");
    }
    catch (IOException e)
    {
    }
    font = Font.getDefaultFont();
  }

  public final void run()
  {
    try
    {
      long startTime = System.currentTimeMillis();

      // The same Runnable plays two roles. On PromoBanner.thread it opens the current item's URL and
      // ends the MIDlet. On any other thread it is the per-frame update that paint() calls.
      if (Thread.currentThread() == PromoBanner.thread)
      {
        startTime = System.currentTimeMillis();
        try
        {
          PromoBanner.game.platformRequest(PromoBanner.banners[currentIndex][2]);
          Thread.sleep(1500L);
        }
        catch (Exception e)
        {
          return;
        }
        finally
        {
          // Runs after the return in the catch too, so a failed browser request still destroys the
          // MIDlet and clears GameScreen.running.
          PromoBanner.game.destroyApp(false);
          PromoBanner.game.notifyDestroyed();
          GameScreen.running = false;
        }
      }
      else
      {
        loadImages();
        if (PromoBanner.loadPending)
        {
          // loadPending marks the first update after the screen is shown; it is cleared below, so
          // this load happens only once.
          loadCurrent();
        }
        shown = canvas.isShown();
        if (pausePending)
        {
          pausePrompt = true;
        }
        if (pausePrompt)
        {
          clearPausePending();
        }
        if (!exitRequested)
        {
          canvas.repaint();
        }
        PromoBanner.loadPending = false;
        startTime = System.currentTimeMillis();
        if (exitRequested)
        {
          try
          {
            // Set before start() so that the paint() calls that follow stop re-entering run() for
            // updates.
            threadRunning = true;
            // A second thread opens the browser and then exits the MIDlet
            PromoBanner.thread = new Thread(this);
            PromoBanner.thread.start();
          }
          catch (Exception e)
          {
          }
        }
        if (!releaseRequested)
        {
          return;
        }
        releaseImages();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void releaseImages()
  {
    mainImage = null;
    iconStrip = null;
  }

  private void showPrevious()
  {
    // Item switching is blocked on the confirmation page. Indices wrap: with three items, previous
    // from 0 goes to 2, and next from 2 goes to 0.
    if (detailMode != 0)
    {
      return;
    }
    currentIndex -= 1;
    if (currentIndex < 0)
    {
      currentIndex = (PromoBanner.banners.length - 1);
    }
    loadCurrent();
  }

  private void showNext()
  {
    if (detailMode != 0)
    {
      return;
    }
    currentIndex += 1;
    if (currentIndex >= PromoBanner.banners.length)
    {
      currentIndex = 0;
    }
    loadCurrent();
  }

  private void loadCurrent()
  {
    mainImage = null;
    descLines = null;
    GameScreen.collectGarbage();
    if (detailMode == 0)
    {
      // A failed wrap or image load leaves that field null, and paint() and updateScrollLimits()
      // treat null as absent.
      try
      {
        if (PromoBanner.banners[currentIndex][1] != null)
        {
          descLines = wrapText(PromoBanner.banners[currentIndex][1], font, 154);
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (PromoBanner.banners[currentIndex][0] != null)
        {
          mainImage = Image.createImage(PromoBanner.banners[currentIndex][0]);
        }
      }
      catch (IOException e)
      {
      }
    }
    else if (detailMode == 1)
    {
      descLines = wrapText(PromoBanner.getString(PromoBanner.language, 4), font, 154);
    }
    updateScrollLimits();
  }

  private void scrollUp()
  {
    if (maxScroll > 0)
    {
      // Each step is a tenth of the view, 208 / 10 = 20 pixels; scrolling up moves scrollY toward
      // 0, which is the top.
      scrollY += getViewHeight() / 10;
      if (scrollY > 0)
      {
        scrollY = 0;
      }
    }
  }

  private void scrollDown()
  {
    if (maxScroll > 0)
    {
      scrollY -= getViewHeight() / 10;
      if (scrollY < -maxScroll)
      {
        scrollY = -maxScroll;
      }
    }
  }

  public final void handleKey(int key)
  {
    // While the prompt shows, every key is swallowed; only back, fire or '5' resume the sound and
    // close it.
    if (pausePrompt)
    {
      if ((key != PromoBanner.backKey) && (key != PromoBanner.fireKey) && (key != '5'))
      {
        return;
      }
      GameScreen.soundPlayer.resume();
      pausePrompt = false;
      return;
    }
    // Keypad digits are checked before getGameAction(), so 2, 4, 6 and 8 switch and scroll
    // whatever game action the device maps them to; each handled key returns at once.
    if (key == '4')
    {
      showPrevious();
      return;
    }
    if (key == '6')
    {
      showNext();
      return;
    }
    if (key == '2')
    {
      scrollUp();
      return;
    }
    if (key == '8')
    {
      scrollDown();
      return;
    }
    if ((key == PromoBanner.selectKey) || (key == PromoBanner.fireKey) || (key == '5'))
    {
      selectItem();
      return;
    }
    if (key == PromoBanner.backKey)
    {
      goBack();
      return;
    }
    int gameAction;
    if ((gameAction = canvas.getGameAction(key)) == GameCanvas.LEFT)
    {
      showPrevious();
    }
    if (gameAction == GameCanvas.RIGHT)
    {
      showNext();
    }
    if (gameAction == GameCanvas.DOWN)
    {
      scrollDown();
    }
    if (gameAction == GameCanvas.UP)
    {
      scrollUp();
    }
    // FIRE selects only when PromoBanner.fireKey equals GameCanvas.FIRE.
    if (gameAction == GameCanvas.FIRE && PromoBanner.fireKey == GameCanvas.FIRE)
    {
      selectItem();
    }
  }

  private void goBack()
  {
    // On the item page, back leaves the ad screen: GameScreen.promoActive is cleared, and the next
    // run() releases the images. On the confirmation page it returns to the item.
    if (detailMode == 0)
    {
      releaseRequested = true;
      GameScreen.promoActive = false;
      GameScreen.forceRepaint = true;
      return;
    }
    detailMode -= 1;
    loadCurrent();
  }

  private void selectItem()
  {
    // Items without a URL ignore select. The first select opens the confirmation page; a second
    // one sets exitRequested, and the next run() starts the thread that opens the URL.
    if (PromoBanner.banners[currentIndex][2] != null)
    {
      if (detailMode == 1)
      {
        exitRequested = true;
        releaseRequested = true;
        return;
      }
      detailMode = 1;
      loadCurrent();
    }
  }

  /**
   * Two passes use the same break rules: the first counts lines, and the second fills an array of
   * exactly that size, so both loops must stay identical. A line ends at the last space before the
   * text from lineStart reaches maxWidth; a single word wider than that becomes its own line.
   */
  public final String[] wrapText(String s, Font font, int maxWidth)
  {
    String[] result = { "" };
    try
    {
      if (font.stringWidth(s) <= maxWidth)
      {
        result = new String[1];
        result[0] = replaceUnderscores(s);
        return result;
      }
      int pos = 0;
      int lineStart = 0;
      int lineCount = 0;
      while (pos < s.length())
      {
        int nextSpace = s.indexOf(' ', pos + 1);
        if (nextSpace == -1)
        {
          nextSpace = s.length();
        }
        if (font.substringWidth(s, lineStart, nextSpace - lineStart) >= maxWidth)
        {
          if (pos <= lineStart)
          {
            pos = nextSpace;
          }
          // Within a line that would overflow, the first underscore ends it early, and lineStart =
          // ++pos drops it. Text that fits on one line never reaches this; its underscores become
          // spaces instead.
          int us = s.substring(lineStart, pos).indexOf('_');
          if (us != -1)
          {
            pos = lineStart + us;
          }
          lineStart = ++pos;
          lineCount++;
        }
        else
        {
          pos = nextSpace;
        }
      }
      if (lineStart < s.length())
      {
        lineCount++;
      }
      result = new String[lineCount];
      int idx = 0;
      pos = 0;
      lineStart = 0;
      while (pos < s.length())
      {
        int nextSpace = s.indexOf(' ', pos + 1);
        if (nextSpace == -1)
        {
          nextSpace = s.length();
        }
        if (font.substringWidth(s, lineStart, nextSpace - lineStart) >= maxWidth)
        {
          if (pos <= lineStart)
          {
            pos = nextSpace;
          }
          result[idx] = s.substring(lineStart, pos);
          int us = result[idx].indexOf('_');
          if (us != -1)
          {
            pos = lineStart + us;
            result[idx] = s.substring(lineStart, pos);
          }
          lineStart = ++pos;
          idx++;
        }
        else
        {
          pos = nextSpace;
        }
      }
      if (lineStart < s.length())
      {
    	  result[idx] = replaceUnderscores(s.substring(lineStart));
      }
    }
    catch (NullPointerException e)
    {
    }
    // A null s throws in the first width call, so the initial one-element array holding "" is
    // returned.
    return result;
  }

  private static String replaceUnderscores(String s)
  {
    int pos = 0;
    while ((pos = s.indexOf('_')) != -1)
    {
      s = (pos > 0 ? s.substring(0, pos) : "") + " " + s.substring(pos + 1);
    }
    return s;
  }

  private void paintPausePrompt(Graphics g)
  {
    int center = SceneRenderer.screenHeight >> 1;
    int h = SceneRenderer.getLineHeight();
    g.setColor(0);
    g.fillRect(0, center - h, 176, 2 * (h));
    g.setColor(0xFFFFFF);
    g.drawLine(0, center - h, 176, center - h);
    g.drawLine(0, center + h, 176, center + h);
    g.drawImage(backImage, 0, SceneRenderer.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    SceneRenderer.textFont.drawString(g, ConfigStore.getText(220), 176>>1, center, 3);
  }

  public final void paint(Graphics g)
  {
    long time = System.currentTimeMillis();
    g.setColor(0x1F5EB5);
    g.fillRect(0, 0, 176, 208);
    g.setColor(0xFFFFFF);
    if (!pausePrompt)
    {
      if (mainImage != null)
      {
        g.drawImage(mainImage, (176>>1) - mainImage.getWidth()/2, scrollY, Graphics.TOP | Graphics.LEFT);
      }
      if (descLines != null)
      {
        for (int i = 0; i < descLines.length; i++)
        {
          int wd = font.stringWidth(descLines[i]);
          g.drawString(descLines[i], (176>>1) - wd/2, scrollY +
        		  (mainImage != null ? mainImage.getHeight() : 0) +
        		  i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
      }
      if (maxScroll > 0)
      {
        // The thumb's size and position are proportional to the view over the total height. With
        // maxScroll 208, barH = 208 * 208 / 416 = 104, and at scrollY -208, barY = 105, which is
        // the bottom half.
        int barH = 208 * 208 / (208 + maxScroll);
        int barY = 208 * -scrollY / (208 + maxScroll) + 1;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x003388);
        g.fillRect(174,0,2,208);
        g.setColor(0x00BBFF);
        g.fillRect(174,barY,2,barH);
      }
      g.setColor(0xFFFFFF);
      if (iconStrip != null)
      {
        // iconStrip is read as cells iconH wide; drawing it at x - k * iconH inside a one-cell
        // clip shows cell k. Cells 0 and 1 go on the left, 2 and 3 on the right, and 4 is the
        // cursor.
        int iconH = iconStrip.getHeight();
        if (detailMode == 0)
        {
          if (PromoBanner.banners.length > 1)
          {
            // Left and right arrows, nudged by one pixel about every second
            int shift = 1 - ((int)(time+500) >> 10 & 1);
            int xOff = 0;
            int xMax = 176 - (maxScroll > 0 ? 2 : 0) - iconH;
            // Both arrows step together. When bit 10 of time+500 is 0, the left arrow sits at x 1
            // and the right one at xMax - 1, one pixel inward; when it is 1, they move back to 0
            // and xMax.
            int rightX = xMax - 1 + ((int)(time+500) >> 10 & 1);
            g.setClip(0, 104 - iconH, iconH, iconH*2);
            g.drawImage(iconStrip, shift - 0 * iconH, 104, Graphics.TOP | Graphics.LEFT);
            g.drawImage(iconStrip, xOff - 1 * iconH, 104 - iconH, Graphics.TOP | Graphics.LEFT);
            g.setClip(xMax, 104 - iconH, iconH, iconH*2);
            g.drawImage(iconStrip, rightX - 2 * iconH, 104, Graphics.TOP | Graphics.LEFT);
            g.drawImage(iconStrip, xMax - 3 * iconH, 104 - iconH, Graphics.TOP | Graphics.LEFT);
          }
        }
        // The cursor shows only for items with a URL, and it blinks, visible while time / 333 is
        // even, so about a third of a second on and a third off.
        if (PromoBanner.banners[currentIndex][2] != null && time / 333 % 2 == 0)
        {
          int cursorX = (176 - iconH) / 2;
          int cursorY = 208 - iconH;
          g.setClip(cursorX, cursorY, iconH, iconH);
          g.drawImage(iconStrip, cursorX - 4 * iconH, cursorY, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setClip(0, 0, 176, 208);
        // Draw action buttons (Back and Get)
        if (backImage != null)
        {
          g.drawImage(backImage, 0, 208 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (getImage != null)
        {
          if (PromoBanner.banners[currentIndex][2] != null)
          {
            g.drawImage(getImage, 176 - getImage.getWidth(), 208 - getImage.getHeight(), Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    else
    {
      paintPausePrompt(g);
    }
    if (!threadRunning)
    {
      run();
    }
  }

  private void updateScrollLimits()
  {
    // Content taller than the view starts at the top. Shorter content is centred: with 108 pixels
    // of content, maxScroll becomes 0 and scrollY = (208 - 108) / 2 = 50.
    scrollY = 0;
    int contentHeight = (mainImage != null ? mainImage.getHeight() : 0 ) + (descLines != null ? descLines.length : 0) * font.getHeight();
    maxScroll = contentHeight - getViewHeight();
    if (maxScroll < 0)
    {
      maxScroll = 0;
      scrollY = (getViewHeight() - contentHeight) / 2;
    }
  }

  private static int getViewHeight()
  {
    return 208;
  }

  public final void onPause()
  {
    // PromoBanner.loadPending stays true until the first run(), so a pause before then is ignored.
    if (PromoBanner.loadPending)
    {
      return;
    }
    GameScreen.soundPlayer.pause();
    markPausePending();
  }

  private void markPausePending()
  {
    if (!pausePrompt)
    {
      pausePending = true;
    }
  }

  private void clearPausePending()
  {
    if (pausePending)
    {
      pausePending = false;
    }
  }
}
